/*
 * Reads and writes one message kind, chosen by a leading type byte. readFrom fills elements, while
 * writeTo takes its values from params. Types with no case are read or written as the type byte
 * alone.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class PayloadMessage extends Message {
	   /**
	    * Type 4 yields two strings and a Byte, type 5 a string and a length-prefixed byte field as
	    * a string, and type 7 one blob as a string. Any other type leaves elements empty.
	    */
	   public final Message readFrom(InputStream in) throws IOException {
	        type = (byte) in.read();
	        elements = new Vector();

	        switch (type) {
	            case 4:
	                elements.addElement(StringUtil.fromBytes(StreamUtil.readString(in)));
	                elements.addElement(StringUtil.fromBytes(StreamUtil.readString(in)));
	                elements.addElement(new Byte((byte) in.read()));
	                break;

	            case 5:
	                elements.addElement(StringUtil.fromBytes(StreamUtil.readString(in)));
	                elements.addElement(StringUtil.fromBytes(StreamUtil.readBytes(in)));
	                break;

	            case 7:
	                elements.addElement(StringUtil.fromBytes(StreamUtil.readBlob(in)));
	        }
	        return this;
	    }

	    public final void writeTo(OutputStream out) throws IOException {
	        out.write(type);
	        switch (type) {
	            // Type 3 writes a 1 byte and then three strings. The first is the product name,
	            // vendor id and version joined with dots, where a missing vendor id or version
	            // passes through StringUtil.safe. The default part and the platform follow.
	            case 3:
	                out.write(1);
	                StreamUtil.writeBytes(out, StringUtil.toBytes(
	                    Strings.productName + "." + 
	                    StringUtil.safe(MORANGE.instance.vendorId) + "." +
	                    StringUtil.safe(MORANGE.instance.version)));
	                StreamUtil.writeBytes(out, StringUtil.toBytes(StringUtil.DEFAULT_PART));
	                StreamUtil.writeBytes(out, StringUtil.toBytes(MORANGE.instance.platform));
	                break;

	            // Expects params to hold a String at index 0 and a byte[] at index 1.
	            case 7:
	                StreamUtil.writeBytes(out, StringUtil.toBytes((String) params.elementAt(0)));
	                StreamUtil.writeBlob(out, (byte[]) params.elementAt(1));
	                break;
	        }
	    }

}
