/*
 * Writes and reads small signature records made of "key:value" lines joined by CRLF, pairing a
 * content digest with a modification time, and computes Base64 SHA-1 hashes of strings or file
 * contents. createSigFile produces the text that parseSigFile reads back. parseSigFile hands back
 * the stored time only when the stored digest equals a freshly computed one, which callers can get
 * from the encrypt methods.
 */
package com.selmevia.insight.core.utils;

import de.schlichtherle.io.FileInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SigFileHelper {

	protected static final Log logger = LogFactory.getLog(SigFileHelper.class);

	public static final String DIGEST = "digest";
	public static final String MODTIME = "modtime";
	
	public static long parseSigFile(StringBuffer contents, String newDigest)
	{
		String digest = "";
		long modTime= -1L;
        
		logger.debug("SigFile: parsing:"+contents);
		
		// "digest:abc\r\nmodtime:42\r\n" splits into "digest:abc" and "modtime:42"; split drops
		// the trailing empty string.
		String[] lines = contents.toString().split("\r\n");
		
        for(int i =0 ; i < lines.length; i++){
        	String line = lines[i];
        	if(!line.contains(":")) continue;
        	// Splitting at the first colon lets the value itself contain colons; if a key appears
        	// twice, the later line wins.
        	String key =	line.substring(0, line.indexOf(":"));
        	String val =	line.substring(line.indexOf(":")+1);
        	if(key.equals(DIGEST)) 
        	{
        		digest = val;
        	}
        	if(key.equals(MODTIME)) 
        	{
        		try
        		{
        			modTime = Long.parseLong(val);
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        			// An unparseable time is treated like a mismatch rather than thrown.
        			return -1L;
        		}
        	}
        }
        
        logger.debug("digest:"+digest+"; newDigest:"+newDigest+"("+(digest.trim().equals(newDigest.trim()))+") ; modTime:"+modTime);
       
        // Trimming ignores surrounding whitespace; with a matching digest but no modtime line, the
        // initial -1 is returned.
        if(digest.trim().equals(newDigest.trim()))
        	return modTime;
        
		return -1;
	}
	
	public static String createSigFile(String digest, long modTime){
		String ret = "";
		ret += DIGEST+":"+digest+"\r\n";
		ret += MODTIME+":"+modTime+"\r\n";
    	
    	return ret;
	}
	
	public synchronized static String encrypt(String plaintext) throws NoSuchAlgorithmException {

		MessageDigest md = null;
		try {
		md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
		}
		try {
		md.update(plaintext.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		}

		byte[] raw = md.digest();

		// A 20-byte SHA-1 digest encodes to 28 Base64 characters, below the MIME encoder's
		// 76-character line length, so no line break is inserted.
		return new String(Base64.getMimeEncoder().encode(raw), StandardCharsets.UTF_8);

	}

	/**
	 * Compute a hash for the specified file
	 * @param mfile The file to create a hash for
	 * @return A hash for the file
	 */
	public synchronized static String encrypt(File mfile) throws NoSuchAlgorithmException, FileNotFoundException, IOException 
	{
		InputStream is = null;
		String hash = null;
		 /* Create hash of file */ 

		FileInputStream stream = new FileInputStream(mfile);
		try {
		byte[] buffer = new byte[8192];
		int read;

		MessageDigest digest = null;
		digest = MessageDigest.getInstance("SHA");

		// The file is read in 8192-byte chunks, so large files are never held whole in memory.
		while ((read = stream.read(buffer)) > 0)
			digest.update(buffer, 0, read);

		byte[] raw = digest.digest();

		hash = new String(Base64.getMimeEncoder().encode(raw), StandardCharsets.UTF_8);
		return hash;
		} finally {
			// The stream is closed even when hashing or reading throws.
			stream.close();
		}
	}
}
