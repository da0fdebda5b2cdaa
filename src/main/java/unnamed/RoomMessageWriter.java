/*
 * Serializes a room message: the type byte first, then a layout chosen by type from params in
 * order. Types 1, 2 and 3 each start with a normalized string written by writeBytes, followed by
 * that type's bytes, blocks and longs. Any other type writes only the type byte.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class RoomMessageWriter extends Message {
    public final void writeTo(OutputStream out) throws IOException {
        out.write(type);

        // params must hold the exact boxed types each case casts to, in order (String, Byte,
        // Long). A mismatch throws ClassCastException, and a short vector throws on elementAt.
        switch (type) {
            case 1:
                StreamUtil.writeBytes(out, StringUtil.toBytes(StringUtil.normalize((String) params.elementAt(0))));
                out.write(((Byte) params.elementAt(1)).byteValue());
                StreamUtil.writeBlock(out, StringUtil.toBytes(StringUtil.normalize((String) params.elementAt(2))));
                StreamUtil.writeLong(out, ((Long) params.elementAt(3)).longValue());
                break;

            case 2:
                StreamUtil.writeBytes(out, StringUtil.toBytes(StringUtil.normalize((String) params.elementAt(0))));
                StreamUtil.writeLong(out, ((Long) params.elementAt(1)).longValue());
                break;

            case 3:
                StreamUtil.writeBytes(out, StringUtil.toBytes(StringUtil.normalize((String) params.elementAt(0))));
                StreamUtil.writeBlock(out, StringUtil.toBytes(StringUtil.normalize((String) params.elementAt(1))));
                out.write(((Byte) params.elementAt(2)).byteValue());
                StreamUtil.writeLong(out, ((Long) params.elementAt(3)).longValue());
                break;
        }
    }
}
