package com.jalleria.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.StringTokenizer;

/** A collection of utility routines containing static methods.<p>
*
*	Includes properties loading, string escaping, etc.
*/
public class Util {

	/** loadPropertyFile.<p>
	*
	*	Loads a properties file with the specified name. The properties files
	*	can be placed in any of the directories in the current classpath and will
	*	be found automatically. Specifically, the search order is:<p>
	*	<ol>
	*	<li>In each of the directories making up the current classpath.
	*	<li>In the directory: <java.home>/jreal
	*	</ol>
	*/
	public static Properties loadPropertyFile(String name)
							throws IOException {

		String filePath = locateFile(name);
		FileInputStream fis = new FileInputStream(filePath);
		/* Load the Properties */
		Properties p = new Properties();
		try {
			p.load(fis); }
		finally {
			fis.close(); }
		fis = null;						// for gc
		return p; }

	public static String locateFile(String name) throws IOException  {
		/* First add a path for the real-time implementation directory */
		String path = System.getProperty("java.class.path");
		String pathSep = System.getProperty("path.separator");
		String fileSep = System.getProperty("file.separator");
		// The jreal directory is appended last, so classpath entries win, and the first file that
		// opens is returned.
		path += pathSep + System.getProperty("java.home") + fileSep + "jreal";
		StringTokenizer st = new StringTokenizer(path, pathSep);
		FileInputStream fis = null;
		/* Look for the properties list file in each directory in the classpath */
		String filePath = null;
		while ( st.hasMoreTokens() ) {
			filePath = st.nextToken() + fileSep + name;
			try {
				fis = new FileInputStream(filePath);
				fis.close(); }
			catch ( IOException ignore ) {
				continue; }
			break; }
		// fis stays null only when no candidate could be opened; after a break it holds the closed
		// stream of the match.
		if ( fis == null ) {
			throw new IOException("Properties file "+name+" not found"); }
		fis = null;						// for gc
		return filePath; }
		
	/** unescape.<p>
	*
	*	Decodes hex escape codes replacing them with the relevant character.
	*/
	public static String unescape(String str) {
				
		StringBuffer decoded = new StringBuffer(str.length());
			
		for ( int i=0; i<str.length() ; i++ ) {
			char ch = str.charAt(i);
			// Decode hexadecimal character
			if ( ch == '%' ) {
				// get 2 more chars as the character code
				int code = Integer.decode("0x"+str.substring(i+1,i+3)).intValue();
				// A code of 0 keeps the '%' and does not skip the two digits, so "%00" passes
				// through unchanged. Every '%' must be followed by two hex digits, or substring or
				// decode throws.
				if ( code == 0 ) decoded.append(ch);
				else {
					decoded.append((char)code);
					i += 2; } }
			else {
				decoded.append(ch); } }
				
		return decoded.toString(); }
		
	/** escape.<p>
	*
	*	Encodes special characters in a string replacing them with codes.
	*/
	public static String escape(String str) {
						
		StringBuffer encoded = new StringBuffer(str.length());
					
		for ( int i=0; i<str.length() ; i++ ) {
			char ch = str.charAt(i);
			switch (ch) {
			// Escape codes
			case ';' :
			case '%' :
			case ',' :
			case ' ' :
			case '\r' :
			case '\n' :
			// Only these characters reach the byte cast, and all are below 0x80, so nothing is
			// truncated. For example ';' becomes "%3B", and since none encodes as "%00", unescape
			// restores them.
			case '\t' :	encoded.append("%"+toHex((byte)ch)); break; 				
			default: encoded.append(ch); } }
				
		return encoded.toString(); }
											
	/** toHex.<p>
	*
	*	Converts a byte to a two-digit hex representation of the number
	*/
	public static String toHex(byte i) {
		StringBuffer buf = new StringBuffer(2);
		for ( int n=1 ; n>=0 ; n-- ) {
			// High nibble first, then low; the 0xf mask drops the sign-extension bits, so (byte)-1
			// gives "FF" and '\n' (10) gives "0A".
			byte slot = (byte)((i>>>(n*4))&0xf);
			buf.append(slot>9?(char)('A'+(slot-10)):(char)('0'+slot) ); }
		return buf.toString(); }
			
	/** getBytes.<p>
	*
	*	Method to convert a string into bytes.
	*	@param input the string to convert.
	*	@return a byte array representing the input string
	*/
	public static byte[] getBytes(String input) {

		int len = input.length();
		byte []array = new byte[len];
		for ( int i=0 ; i<len ; i++ ) {
			// Keeps only the low byte of each char, matching ISO-8859-1 as read back by toString.
			array[i] = (byte)(input.charAt(i)&0xff); }
		return array; }

	/** Converts bytes to a string using ISO-8859-1. */
	public static String toString(byte []b) {
		
		try { return new String(b,"ISO8859_1"); }
		catch ( UnsupportedEncodingException ex ) { return "junk"; } }
					
	}
