package unnamed;

/**
 * A record kept as a header in one record store and its data in another (see RecordDatabase). The
 * header bytes carry the data id, so setHeader restores it.
 */
public interface DataRecord {
    public byte[] getHeader();

    public void setHeader(byte[] header);

    public byte[] getData();

    public void setData(byte[] data);

    public int getHeaderId();

    public void setHeaderId(int id);

    public int getDataId();

    public void setDataId(int id);
}
