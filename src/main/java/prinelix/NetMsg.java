package prinelix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Single network messages sent to and from STEAMiE
 * A NetMsg is a set of elements sent over network
 * and arranged in a single byte array that can be read 
 * back as a single message
 */
public class NetMsg {

	// MsgID is for STEAMiE Internal use only
	protected int msgID = 0;	
	protected DataInputStream is = null;
	protected int payloadLength = 0;
	
	/**
	 * Constructor with byte array that contains message data 
	 * used internally
	 * @param data contents of the message
	 */
	public NetMsg(byte [] data) {
		
		is = new DataInputStream(new ByteArrayInputStream(data));
		// The length counts only the bytes given here; the header was already stripped by the
		// receiver.
		payloadLength = data.length;
		
	}
	
	public String readString() {
		
		try {
			
			StringBuilder s = new StringBuilder();
			byte b = is.readByte();
			// Strings are read as zero-terminated single bytes, each widened to a char; a stream
			// ending before the zero returns null.
			while(b != 0) {
				s.append((char)b);
				b = is.readByte(); 
			}
			
			return s.toString();
			
		} catch(Exception e) {
			
			e.printStackTrace();
			return null;
			
		}
		
	}
	
	/**
	 * Every read returns null instead of throwing on failure or end of data, so callers must check
	 * each value before unboxing.
	 */
	public Integer readInt() {
		
		try {
			
			return is.readInt();
			
		} catch(Exception e) {
			
			e.printStackTrace();
			return null;
			
		}
		
	}
	
	public Float readFloat() {
		
		try {
			
			return is.readFloat();
			
		} catch(Exception e) {
			
			e.printStackTrace();
			return null;
			
		}
		
	}
	
	public Character readChar() {
		
		try {
			
			// readChar consumes two bytes, unlike the one-byte characters of readString.
			return is.readChar();
			
		} catch(Exception e) {
			
			e.printStackTrace();
			return null;
			
		}
		
	}
	
	public Byte readByte() {
		
		try {
			
			return is.readByte();
			
		} catch(Exception e) {
			
			e.printStackTrace();
			return null;
			
		}
		
	}
	
	/**
	 * Get the useful payload in bytes (doesn't count msgID)
	 * @return payload size in bytes
	 */
	public int getPayloadSizeInBytes() { return this.payloadLength; }
	
	/**
	 * The embedded DataInputStream pointer is exposed to allow custom data reads 
	 * @return the underlying DataInputStream
	 */
	public DataInputStream getDataInputStream() { return this.is; }
	
}
