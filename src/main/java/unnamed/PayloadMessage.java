package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class PayloadMessage extends Message {
	   public final Message readFrom(InputStream in) throws IOException {
	        type = (byte) in.read();
	        values = new Vector();

	        switch (type) {
	            case 4:
	                values.addElement(StringUtil.fromBytes(StreamUtil.readString(in)));
	                values.addElement(StringUtil.fromBytes(StreamUtil.readString(in)));
	                values.addElement(new Byte((byte) in.read()));
	                break;

	            case 5:
	                values.addElement(StringUtil.fromBytes(StreamUtil.readString(in)));
	                values.addElement(StringUtil.fromBytes(StreamUtil.readBytes(in)));
	                break;

	            case 7:
	                values.addElement(StringUtil.fromBytes(StreamUtil.readBlob(in)));
	        }
	        return this;
	    }

	    public final void writeTo(OutputStream out) throws IOException {
	        out.write(type);
	        switch (type) {
	            case 3:
	                out.write(1);
	                StreamUtil.writeBytes(out, StringUtil.toBytes(
	                    Strings.productName + "." + 
	                    StringUtil.safe(MORANGE.app.vendorId) + "." +
	                    StringUtil.safe(MORANGE.app.version)));
	                StreamUtil.writeBytes(out, StringUtil.toBytes(StringUtil.DEFAULT_PART));
	                StreamUtil.writeBytes(out, StringUtil.toBytes(MORANGE.app.platform));
	                break;

	            case 7:
	                StreamUtil.writeBytes(out, StringUtil.toBytes((String) requestValues.elementAt(0)));
	                StreamUtil.writeBlob(out, (byte[]) requestValues.elementAt(1));
	                break;
	        }
	    }

}
