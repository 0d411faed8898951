package com.pelmera.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import java.util.Random;
import java.util.zip.Deflater;

public class MiscUtils
{
	/**
	 * The fixed seed repeats the same random sequence on every run.
	 */
	public static Random random = new Random(1980); //fixed seed
	  
	//returns 0-9, A-Z or a-z
	public static char randomAlphanumericChar()
	{
		// 62 values: 10 digits, 26 upper case and 26 lower case letters.
		int r=randomInt(0,61);
		if(r<10) return (char)('0'+r); // 0-9
		r-=10;
		if(r<26) return (char)('A'+r); // A-Z
		r-=26;
		return (char)('a'+r);          // a-z
	}

	public static float randomFloat(float low, float high)
	{
		// Result lies in [low, high), because nextFloat never returns 1.
		return (random.nextFloat()*(high-low))+low;
	}
	
	public static float clampFloat(float value, float lower, float upper)
	{
		float retvalue=value;
		if(value<lower) retvalue=lower;
		else if(value>upper) retvalue=upper;
		return retvalue;
	}
	
	public static float roundFloat(float f, int digits)
	{
			// Truncates toward zero rather than rounding, e.g. (2.789, 2) gives 278.9, then 278,
			// then 2.78; -2.789 gives -2.78.
			float intermediary = (float) Math.pow(10.0,digits);
			//nullstellen erzeugen
			intermediary*=f;
			//nur noch den int behalten
			intermediary=(int)intermediary;
			//jetzt wieder in nullstellen teilen...
			intermediary/=(float) Math.pow(10.0,digits);
			return intermediary;
	}
	
	// returns a value from lower to upper (both inclusive)
	public static int randomInt(int lower, int upper)
	{
		int ranint = upper+1-lower;
		// For lower > upper it returns upper, since nextInt rejects a bound that is not positive.
		if (upper>=lower) return lower +random.nextInt(ranint); // normal case (lower <= upper)
		else return upper; 											// lower > upper: return upper
	}
	
	
	public static int clampInt(int value, int lower, int upper)
	{
		if(value<lower) return lower; 
		if(value>upper) return upper; 
		return value;
	}
	
	public static String formatTime(int seconds, boolean addlargerunits)
	{
		// E.g. 3725 gives "1:02:05", 65 gives "1:05", 5 gives "5", or "0:05" with addlargerunits.
		String retv = new String("");
		boolean hashours=false;
		boolean hasminutes=false;
		if(seconds>=3600)
		{
			hashours=true;
			int hours = seconds/3600;
			retv+=hours +":";
			seconds-=hours*3600;
		}
		if(seconds>=60 || addlargerunits)
		{
			hasminutes=true;
			int minutes = seconds/60;
			seconds-=minutes*60;
			if(hashours && minutes<10) retv+="0";
			retv+=minutes +":";
		}
		if(hasminutes && seconds<10) retv+="0";
		retv+=seconds;
		return retv;
	}
	
	public static String compressToString(String uncompressed_string)
	{
		try{
			// get byte representation of our string:
			byte[] uncompressed = uncompressed_string.getBytes();

			//compress array
			Deflater compressor=new Deflater(Deflater.BEST_COMPRESSION,false); // true -> nowrap
			compressor.setInput(uncompressed);
			compressor.finish();

			// buffer of twice the byte length plus room for the zlib header and checksum,
			// compressor.finished() returns "false" if it was too small
			int uncompressedlength = uncompressed.length;
			byte[] compressed = new byte[uncompressedlength*2+16];
			int compressedlength = compressor.deflate(compressed);
			// If the output does not fit into the buffer, finished() stays false and the call
			// throws instead of returning partial data.
			if(!compressor.finished()) throw new Exception("compressHighscores() failed to do it in one go, most likely because byte array was not large enough!");
			compressor.end();

			//base64 encoding
			String data_as_base64 = Base64.encode(compressed,0,compressedlength,Base64.URL_SAFE);
			
			//but remove trailing "="
			while(data_as_base64.endsWith("=")) data_as_base64=data_as_base64.substring(0, data_as_base64.length()-1);

			//debug:
			if(data_as_base64.length()>1900) Log.d("com.pelmera.misc", "compressHighscores() WARNING: resulting url is longer than 1900 characters!");

			// Returned without '=' padding; a decoder must pad it back to a multiple of 4
			// characters.
			return data_as_base64;
		}
		catch(Throwable t){
			// Any Throwable, including the size check above, leaves unchanged without a throws
			// clause.
			throw sneakyThrow(t);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	// wraps text into rows of rowwidth characters, cutting at spaces; '~' and '\n' force a new row
	public static String wrapText(String stringtowrap, int rowwidth)
	{	
		int charcounter = stringtowrap.length() <= rowwidth ? 0 : -1;

		int oldspaceposi = 0;

		String returnstring = "";

		int i=0;
		for(; i<stringtowrap.length(); i++)
		{   
			charcounter++;
			boolean thischarisnewline = (stringtowrap.charAt(i)=='\n');
			// '~' is treated like a newline: both force a cut at this position. A ' ' is only
			// remembered as the next cut point.
			boolean thischarforcescut = (stringtowrap.charAt(i)=='~' || thischarisnewline);
			boolean cutnow = (charcounter > rowwidth || thischarforcescut);

			if (cutnow)
			{
				if(thischarforcescut) oldspaceposi = i;
				int linestart = i - charcounter;
				if(linestart>0) linestart++;
				int linelength = oldspaceposi - linestart;
				
				try
				{
					if(linestart<0)
						returnstring+=stringtowrap.substring(0,linestart+linelength)+'\n';
					else
						returnstring+=stringtowrap.substring(linestart,linelength+linestart)+'\n';
				}
				catch(Exception e){}
				// Characters after the last cut point carry over into the next row's count.
				charcounter = i - oldspaceposi;
			}
			
			// remember positions of spaces for later cutting
			if (stringtowrap.charAt(i) == ' ') oldspaceposi = i;
		}
		
		//letzten String bit ohne \n returnen:
		int substrstart=i-charcounter;
		int substrlength=stringtowrap.length()-substrstart;
		// The rest after the last cut is appended without a trailing newline.
		returnstring+=stringtowrap.substring(substrstart,substrstart+substrlength);
		return returnstring;
	}

	// opens a chooser with the given title to send an e-mail
	public static void sendEmail(Context c, String title, String recipient_email, String subject, String message)
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient_email});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		// The chooser lets the user pick which app sends the mail.
		c.startActivity(Intent.createChooser(emailIntent, title));
	}
	
	public static boolean isAdjacent(int x1, int y1, int x2, int y2){
		// True only for orthogonal neighbours one step apart; diagonals and the same cell give
		// false.
		if(Math.abs(x1-x2)+Math.abs(y1-y2)==1) return true;
		return false;
	}
	
	public static String memoryInfo(){
		float MBPRECISION=1;
		// Converts bytes to MB, e.g. 3145728 bytes gives 3.0.
		float b2mb = (float) 0.00000095367432; // 1/1048576
		// Values are truncated to one decimal by roundFloat.
		float NativeUsedMB = roundFloat(Debug.getNativeHeapAllocatedSize()*b2mb,(int)MBPRECISION);
		float NativeTotalMB = roundFloat(Debug.getNativeHeapSize()*b2mb,(int)MBPRECISION);
		float NativeFreeMB = roundFloat(Debug.getNativeHeapFreeSize()*b2mb,(int)MBPRECISION);
		return
			   " MemUsed: "
			+ roundFloat(Runtime.getRuntime().totalMemory()*b2mb,(int)MBPRECISION)+" MB total / "
			+ roundFloat(Runtime.getRuntime().maxMemory()*b2mb,(int)MBPRECISION)+" MB max"
			+" ( "+roundFloat(Runtime.getRuntime().freeMemory()*b2mb,(int)MBPRECISION)+"MB free)"
			+", Native: "+NativeUsedMB+" MB alloc"
			+" / "+NativeTotalMB+" MB size ("+NativeFreeMB+" MB free)";
	}
}
