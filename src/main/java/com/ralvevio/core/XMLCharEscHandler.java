package com.ralvevio.core;

/**
 * 
 * Escapes characters in text data that
 * would otherwise cause the XML parser to fail.
 *
 */
public class XMLCharEscHandler {

	public static String parseTextNode( Object txt ){
		String str = null;
		// A null argument stays null, and replace turns it into an empty string.
		if ( txt != null ) str = txt.toString();
		return parseTextNode( str );
	}

	public static String parseTextNode( String txt ){

		// The ampersand must be replaced first; otherwise the & in &lt; and &gt; would be escaped
		// again. For example, a<b becomes a&lt;b.
		String[] spl = { "&","<",">" };
		String[] repl = { "&amp;","&lt;","&gt;" };
			
		int sz = spl.length;
		for (int i = 0; i < sz; i++){
			txt = replace( txt, spl[i], repl[i] );
		}		
				
		return txt;
	}
	
	
	/**
	 * 
	 * Replaces every occurrence of whatStr in inStr with withStr.
	 * A null inStr yields an empty string.
	 * 
	 */
	public static String replace( String inStr, String whatStr, String withStr ) {
		StringBuffer sb = new StringBuffer();
		if( inStr != null ){
			
			int pos = 0;
			int len = inStr.length();
			int idx = 0;
			
			while ( pos >= 0 && pos < len ) {
				idx = inStr.indexOf( whatStr, pos );
				if ( idx < 0 ) {
					sb.append( inStr.substring( pos ) );
					pos = idx;
				}else{
					if ( idx > 0 ){
						sb.append( inStr.substring( pos, idx ) );
					}
					sb.append( withStr );
					// Advancing by at least one keeps an empty whatStr from looping forever.
					pos = idx + Math.max( whatStr.length(), 1 );
				}
			}
		}
		return sb.toString();
	}
}
