package unnamed;

import java.io.IOException;

/**
 * An object whose fields are read from a property list, one (key, value) pair at a time.
 */
public interface Struct {
    public void readFieldValue(byte fieldType, byte[] data) throws IOException;
}
