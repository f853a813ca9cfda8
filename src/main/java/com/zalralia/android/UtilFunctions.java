/*
 * Static helpers: SHA-1 hashing to lowercase hex, two byte-to-hex encoders, a millisecond
 * timestamp string, file-type checks by name suffix, and a fixed relative storage path. sha1
 * passes its digest to toHex, and the other helpers stand alone.
 */
package com.zalralia.android;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class UtilFunctions {
	
	
	/**
	 * Hashes the string's bytes in the platform default charset. SHA-1 gives 20 bytes, so the
	 * result is 40 lowercase hex characters.
	 */
	public static String sha1(String str) throws NoSuchAlgorithmException, IOException
    {
        MessageDigest shaDigest = MessageDigest.getInstance("SHA-1");
        byte[] digest = shaDigest.digest(str.getBytes());
        return toHex(digest);
    }
	
	 private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	    public static String asHex(byte[] buf)
	    {
	        char[] chars = new char[2 * buf.length];
	        for (int i = 0; i < buf.length; ++i)
	        {
	            // Masking before the unsigned shift keeps the index within 0..15, so byte 0xAB
	            // gives 'a' then 'b'.
	            chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
	            chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
	        }
	        return new String(chars);
	    }	
	 
	   private static final char[] hexc = {
           '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
       };

       static String toHex (byte [] data) {
           StringBuffer sb = new StringBuffer(data.length*2);
           for (int i = 0; i < data.length; i++) {
               // The arithmetic shift copies the sign bit, so the mask comes after it. Byte 0xAB
               // (-85) shifts to -6, which masks to 10 and gives 'a'. The output matches asHex.
               sb.append(hexc[(data[i] >> 4) & 0x0F]);
               sb.append(hexc[data[i] & 0x0F]);
           }
           return sb.toString();
       }	    
	   
	   
	   public static String Timestamp()
	   {	
		   Calendar cal = Calendar.getInstance();
		   // Milliseconds since the epoch, as a decimal string.
		   return String.valueOf(cal.getTime().getTime());
	   }
	   
	   public static boolean isSupportedMusicFile(String afileName)
	   {
	    	String fileExtn;
	    	// Only the last five characters are searched, lowercased, so "Song.MP3" gives "g.mp3",
	    	// which contains ".mp3". Because contains is used, "x.mp3a" also matches. Names under
	    	// five characters are searched whole.
	    	if( afileName.length() < 5)
	    	{
	    		fileExtn = afileName.toLowerCase();
	    	}
	    	else
	    	{
	    		fileExtn =afileName.substring(afileName.length()-5).toLowerCase();
	    	}
	       	
	     	if(fileExtn.contains(".mp3") || fileExtn.contains(".m4a") || fileExtn.contains(".wma") || 
	    	   fileExtn.contains(".flac") || fileExtn.contains(".aac"))
	    	{
	    		return true;
	    	}
	     	return false;
	   }

	   
   public static boolean isSupportedImageFile(String afileName)
   {
	   String fileExtn;
	   if(afileName.length() < 5)
	   {
		   fileExtn = afileName.toLowerCase();   
		   
	   }
	   else
	   {
		   fileExtn = afileName.substring(afileName.length()-5).toLowerCase();}
	   // Same five-character tail test as isSupportedMusicFile, so "photo.JPEG" gives ".jpeg".
	   if(fileExtn.contains(".jpg") || fileExtn.contains(".jpeg") ||  fileExtn.contains(".png"))
	   {
		   return true;
	   }
	   return false;
   }
   
   public static String FilePath()
   {
	   return "android/data/com.zalralia.tonido/";
   }
}
