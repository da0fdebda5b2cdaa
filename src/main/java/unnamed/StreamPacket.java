/*
 * A Message holding a kind byte, a size and a payload; typeCode 9 maps to kind 1 and back, and any
 * other to 0. readFrom reads kind, an int size and the payload. writeTo writes kind, size, one
 * zero byte, then the payload's own encoding.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamPacket extends Message 
{
	public byte kind;
	public int size;
	public Object payload;
	
	public StreamPacket(int size, int typeCode, Encodable payload) 
    {
		this.size = size;
		switch (typeCode) 
        {
			case 9:
				this.kind = 1;
			break;
			
			default:
				this.kind = 0;
			break;
		}
		this.payload = payload;
	}
	
	public StreamPacket() {}
	
	public final InputStream getStream() 
    {
		return (InputStream)payload;
	}
	
	public final int getTypeCode() 
    {
		switch (kind) 
        {
			case 1:
				return 9;
		}
		return 0;
	}
	
	public final Message readFrom(InputStream input) throws IOException 
    {
		this.kind = (byte)input.read();
		this.size = StreamUtil.readInt(input);
		this.payload = StreamUtil.readPayload(input);
		
		return this;
	}
	
	public final void writeTo(OutputStream output) throws IOException 
    {
		output.write(this.kind);
		StreamUtil.writeInt(output, this.size);
		output.write(0);
		((Encodable)this.payload).writeTo(output);
	}
}
