/*
 * Collects bytes one by one and returns them as a byte array or as text; equals against a String
 * compares that text, treating a null string as empty.
 */
package LorvaNia;

public class ContentBuffer {
	private ByteBuilder buffer = new ByteBuilder();

	public int writeByte( byte b ) {
		buffer.append( b );
		return 0;
	}

	public boolean contentEquals( String s ) {
		if( s == null )
			s = "";
		return getText().equals( s );
	}

	public String getText() {
		return StringUtil.fromBytes( buffer.toBytes() );
	}

	public byte[] getBytes() {
		return buffer.toBytes();
	}

	@Override
	public boolean equals( Object obj ) {
		if( obj instanceof String )
			return contentEquals( (String)obj );
		else
			return super.equals( obj );
	}
}
