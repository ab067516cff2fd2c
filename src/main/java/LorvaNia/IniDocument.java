/*
 * Holds one INI section as an ordered list of entries, plus a map from lower-cased key to entry
 * position. Each entry is a key-value pair (type 0), a comment (type 1) or a blank line (type 2).
 * parseLine appends lines as they are read, setValue and addComment edit the list, and serialize
 * writes the section header and the entries back in order. Key lookups ignore case, and the map
 * must stay in step with positions whenever entries are inserted or removed.
 */
package LorvaNia;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

class IniDocument {
	private String name;
	/**
	 * Maps each lower-cased key to its position in entries; for a key parsed twice, the later
	 * position wins.
	 */
	private HashMap<String, Integer> indexByKey;
	private Vector<IniEntry> entries;
	
	
	public IniDocument( String name ) {
		this.name = null;
		indexByKey = new HashMap<String, Integer>();
		entries = new Vector<IniEntry>();
		this.name = name;
	}
	
	
	public String getName() {
		return name;
	}


	/**
	 * Returns keys in their original case and file order. An empty filter or * returns every key;
	 * otherwise the wildcard match ignores case.
	 */
	public Vector<String> findKeys( String filter ) {
		Vector<String> keys = new Vector<String>();
		for( int i = 0; i < entries.size(); i++ ) {
			IniEntry e = entries.get( i );
			if( e.type != 0 ) continue;
			if( StringUtils.isEmpty( filter ) 
					|| filter.equals( "*" ) 
					|| WildcardMatcher.matches( e.key.toLowerCase(), filter.toLowerCase() ) )
				keys.add( e.key );
		}
		return keys;
	}

	public boolean hasKey( String key ) {
		if( key == null ) key = "";
		return indexByKey.containsKey( key.toLowerCase() );
	}

	public String getValue( String key ) {
		if( key == null ) key = "";
		String k = key.toLowerCase();
		if( !indexByKey.containsKey( k ) )
			return null;

		return entries.get( indexByKey.get( k ).intValue() ).value;
	}
	
	public void setValue( String key, String value ) {
		if( key == null ) key = "";

		String k = key.toLowerCase();
		IniEntry entry = null;

		if( !indexByKey.containsKey( k ) ) {

			// Add?
			if( value != null ) {
				entry = new IniEntry();

				entry.type = 0;
				entry.key = key;
				entry.value = value;
				
				// Put the value before the blank lines at the end.
				int i = entries.size() - 1;
				// Stepping back over trailing blank lines keeps them at the end; since blank
				// entries are not indexed, inserting before them shifts no recorded position.
				while( i >= 0 ) {
					IniEntry e = entries.get( i );
					if( e.type == 2 )
						i--;
					else
						break;
				}
				indexByKey.put( k, i + 1 );
				entries.insertElementAt( entry, i + 1 );
			}
		} else {
			// Removing shifts every later index down by one: with a at 0, b at 1 and c at 2,
			// removing b moves c to 1. A null value for an unknown key does nothing.
			int n = indexByKey.get( k ).intValue();
			if( value == null ) {
				entries.removeElementAt( n );

				indexByKey.remove( k );
				Enumeration en = StringUtils.keys( indexByKey );
				while( en.hasMoreElements() ) {
					String s = (String)en.nextElement();
					int i = indexByKey.get( s ).intValue();
					if( i > n )
						indexByKey.put( s, i - 1 );
				}
			} else {
				entry = entries.get( n );
			}
		}

		if( value != null )
			entry.value = value;
	}
	
	/**
	 * Comments are appended at the very end, after any trailing blank lines, and are never
	 * indexed.
	 */
	public void addComment( String line ) {
		if( line == null ) return;
		
		line = "; " + line;
		
		IniEntry entry = new IniEntry();

		entry.type = 1;
		entry.value = line;
		
		entries.add( entry );
	}
	

	public String serialize() {
		StringBuffer sb = new StringBuffer();
		
		if( !StringUtils.isEmpty( name ) ) {
			sb.append( "[" ).append( name ).append( "]" );
			sb.append( StringUtils.NEW_LINE );
		}

		IniEntry lastEntry = null;
		for( int i = 0; i < entries.size(); i++ ) {
			lastEntry = entries.get( i );
			switch( lastEntry.type ) {
			case 0:
				sb.append( EscapeUtils.escape( lastEntry.key ) );
				if( lastEntry.value != null ) {
					sb.append( " " ).append( '=' );
					if( lastEntry.value.length() > 0 )
						sb.append( " " ).append( EscapeUtils.escape( lastEntry.value ) );
				}
				break;
			default:
				sb.append( lastEntry.value );
				break;
			}
			sb.append( StringUtils.NEW_LINE );
		}
		// A closing blank line is added unless the document already ends with one; a key with an
		// empty value is written as key = with nothing after it.
		if( lastEntry != null && lastEntry.type != 2 )
			sb.append( StringUtils.NEW_LINE );
			
		return sb.toString();
	}
	
	public void parseLine( String line ) {
		line = StringUtils.trim( line );
		
		IniEntry e = new IniEntry();
		
		// Blank?
		if( StringUtils.isEmpty( line ) ) {
			e.type = 2;
			e.value = line;
		}
		// Comment?
		else if( line.startsWith( ";" )
				|| line.startsWith( "#" ) )
		{
			e.type = 1;
			e.value = line;
		}
		// Value.
		else {
			e.type = 0;
			
			// Seek to the end of the key, handling quoted text.
			int i = 0;
			// A leading quote makes separators inside the quoted part count as key text, and a
			// backslash skips the next character. For the line "a=b" = c, the scan therefore stops
			// at the equals sign after the closing quote.
			boolean inQuotes = line.startsWith( "\"" )
					|| line.startsWith( "'" );
			char qc = line.charAt( 0 );
			if( inQuotes )
				i++;
			while( i < line.length() ) {
				char c = line.charAt( i );
				if( c == '\\' && i < line.length() - 1 )
					i++;
				else if( inQuotes && c == qc )
					inQuotes = false;
				else if( !inQuotes && (c == '=' || c == ':') )
					break;
				
				i++;
			}
			e.key = EscapeUtils.unescape( StringUtils.trim( 
					line.substring( 0, i ) ) );
			
			// With no = or : on the line, the value stays null, and serialize then writes the key
			// alone.
			if( i < line.length() )
				e.value = EscapeUtils.unescape( StringUtils.trim( 
						line.substring( i + 1 ) ) );

			// Add to the index.
			indexByKey.put( e.key.toLowerCase(), entries.size() );
		}
		
		entries.add( e );
	}
}
