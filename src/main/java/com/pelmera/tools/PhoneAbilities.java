/*
 * Collects device build details at construction and OpenGL ES details in gatherInfo, keeping them
 * as text lines in four vectors and deriving support flags and two clamp ranges from them. The
 * constructor sets only flag 7; flags 0 to 4, the reliable state and the ranges used by
 * clampToRange stay false or zero until gatherInfo runs with a GL context. getInfoText and the
 * logger dump read the same line vectors. Static helpers turn GL error, format and type numbers
 * into readable names.
 */
package com.pelmera.tools;

import android.os.Build;
import android.util.Log;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class PhoneAbilities {
	
	/**
	 * Category passed to the logger for the device and GL dump at the end of gatherInfo.
	 */
	private int logCategory = 1;
	private boolean isGL11 = false; // OpenGL has been initialized using GL11 or not.
	private boolean gl11Version = false; // GL_VERSION reports 1.1
	
	/**
	 * Starts false and becomes true in gatherInfo only for a GL11 context; renderer or device
	 * matches there clear it again, and flags 1 and 3 depend on it.
	 */
	private boolean reliable = false; // false for devices and renderers known to misbehave
	
	/**
	 * Sum of alpha, red, green and blue bits; it is added to with +=, so each gatherInfo call adds
	 * onto the earlier total.
	 */
	private int colorBits = 0;
	private Logger logger = null;
	private int width = 0;
	private int height = 0;
	private String product = "not yet loaded";
	/**
	 * Replaced by Build.DEVICE in the constructor; gatherInfo may append the custom trigger to it
	 * so its name checks match.
	 */
	private String device = "not yet loaded";
	private int sdkLevel = -1;
	/**
	 * Device lines, GL basics, GL limits and extensions are the lists getInfoText selects with
	 * what = 1, 2, 3 and 4.
	 */
	private Vector deviceInfoLines = new Vector();
	private Vector glBasicLines = new Vector();
	private Vector glLimitLines = new Vector();
	private Vector glExtensions = new Vector();
	
	/**
	 * Read through isSupported with ids 0 to 7; the constructor sets index 7 and gatherInfo sets
	 * indices 0 to 4.
	 */
	private boolean supportFlags[] = new boolean[8];
	/**
	 * Index 0 holds the aliased point size range and index 1 the texture size range; both stay 0
	 * until gatherInfo fills them.
	 */
	private int minValues[] = new int[2];
	private int maxValues[] = new int[2];
	
	public PhoneAbilities(Logger logger, int logCategory) {
		this.logger = logger;
		this.logCategory = logCategory;
		
		// gather device info
		deviceInfoLines.add("BOARD: " + Build.BOARD);
		deviceInfoLines.add("BRAND: " + Build.BRAND);
		deviceInfoLines.add("CPU_ABI: " + Build.CPU_ABI);
		this.device = Build.DEVICE;
		deviceInfoLines.add("DEVICE: " + this.device);
		deviceInfoLines.add("DISPLAY: " + Build.DISPLAY);
		deviceInfoLines.add("ID: " + Build.ID);
		deviceInfoLines.add("MANUFACTURER: " + Build.MANUFACTURER);
		deviceInfoLines.add("MODEL: " + Build.MODEL);
		this.product = Build.PRODUCT;
		deviceInfoLines.add("PRODUCT: " + this.product);
		deviceInfoLines.add("TAGS: " + Build.TAGS);
		deviceInfoLines.add("TYPE: " + Build.TYPE);
		
		this.sdkLevel = Build.VERSION.SDK_INT;
		deviceInfoLines.add("ANDROID VERSION: " + PhoneAbilities.getAndroidVersionName());
		
		// check the supports array for device specific details
		this.supportFlags[7] = true;
		// Upper-casing makes this match case-insensitive and contains accepts any device name
		// holding the code, unlike the case-sensitive checks in gatherInfo.
		if( (this.device.toUpperCase().contains("GT-I9100") ||
				this.device.toUpperCase().contains("SCH-I889") ||
				this.device.toUpperCase().contains("GT-N7000") ||
				this.device.toUpperCase().contains("I777")) &&
				this.sdkLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.supportFlags[7] = false;
			this.logger.log(1,"PhoneAbilities Custom: " + this.device +
					" AND OsVersion>=" + Build.VERSION_CODES.ICE_CREAM_SANDWICH + " (Android 4+ / ICS)");
		}
	}
	
	/**
	 * Maps the running SDK level to a release name; an unlisted level gives the number followed by
	 * "??", so level 17 yields "17??".
	 */
	public static String getAndroidVersionName() {
		String out;
		switch(Build.VERSION.SDK_INT) {
			case Build.VERSION_CODES.CUPCAKE:
				out = "1.5"; // Android 1.5
				break;
			case Build.VERSION_CODES.DONUT:
				out = "1.6"; // Android 1.6
				break;
			case Build.VERSION_CODES.ECLAIR:
				out = "2.0"; // Android 2.0
				break;
			case Build.VERSION_CODES.ECLAIR_0_1:
				out = "2.0.1"; // Android 2.0.1
				break;
			case Build.VERSION_CODES.ECLAIR_MR1:
				out = "2.1"; // Android 2.1
				break;
			case Build.VERSION_CODES.FROYO:
				out = "2.2"; // Android 2.2
				break;
			case Build.VERSION_CODES.GINGERBREAD:
				out = "2.3"; // Android 2.3
				break;
			case Build.VERSION_CODES.GINGERBREAD_MR1:
				out = "2.3.3"; // Android 2.3.3
				break;
			case Build.VERSION_CODES.HONEYCOMB:
				out = "3.0"; // Android 3.0
				break;
			case Build.VERSION_CODES.HONEYCOMB_MR1:
				out = "3.1"; // Android 3.1
				break;
			case Build.VERSION_CODES.HONEYCOMB_MR2:
				out = "3.2"; // Android 3.2
				break;
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
				out = "4.0"; // Android 4.0
				break;
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
				out = "4.0.3"; // Android 4.0.3
				break;
			case Build.VERSION_CODES.JELLY_BEAN:
				out = "4.1"; // Android 4.1
				break;
			case Build.VERSION_CODES.CUR_DEVELOPMENT: // development build
				out = "udb";
				break;
			default:
				out = "" + Build.VERSION.SDK_INT + "??";
		}
		return out;
	}
	
	/**
	 * glGetError returns one pending error and clears it, so this reports at most one error per
	 * call, tagged with the caller's location text.
	 */
	public static void checkGlError(GL10 gl, String at) {
		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			Log.e("com.pelmera.misc", "PhoneAbilities OpenGL Error: "
					+ glErrorName(error) + " at: " + at);
		}
	}
	
	/**
	 * Prefixes the number to the name, so GL_INVALID_ENUM (1280) becomes "1280 GL_INVALID_ENUM".
	 */
	private static String glErrorName(int error) {
		switch (error) {
		case GL10.GL_NO_ERROR:
			return "" + error + " GL_NO_ERROR";
		case GL10.GL_INVALID_ENUM:
			return "" + error + " GL_INVALID_ENUM";
		case GL10.GL_INVALID_VALUE:
			return "" + error + " GL_INVALID_VALUE";
		case GL10.GL_INVALID_OPERATION:
			return "" + error + " GL_INVALID_OPERATION";
		case GL10.GL_STACK_OVERFLOW:
			return "" + error + " GL_STACK_OVERFLOW";
		case GL10.GL_STACK_UNDERFLOW:
			return "" + error + " GL_STACK_UNDERFLOW";
		case GL10.GL_OUT_OF_MEMORY:
			return "" + error + " GL_OUT_OF_MEMORY";
		default:
			return "" + error + " UNKNOWN error number!";
		}
	}
	
	/**
	 * GL_RGBA with GL_UNSIGNED_BYTE gives "format:GL_RGBA, type:GL_UNSIGNED_BYTE"; either
	 * unmatched value becomes "unknown".
	 */
	public static String glFormatName(int format, int type) {
		String out = "format:";
		switch(format) {
			case GL10.GL_ALPHA:
				out += "GL_ALPHA";
				break;
			case GL10.GL_LUMINANCE:
				out += "GL_LUMINANCE";
				break;
			case GL10.GL_LUMINANCE_ALPHA:
				out += "GL_LUMINANCE_ALPHA";
				break;
			case GL10.GL_RGB:
				out += "GL_RGB";
				break;
			case GL10.GL_RGBA:
				out += "GL_RGBA";
				break;
			default:
				out += "unknown";
		}
		
		out += ", type:";
		switch(type) {
			case GL10.GL_UNSIGNED_BYTE:
				out += "GL_UNSIGNED_BYTE";
				break;
			case GL10.GL_UNSIGNED_SHORT_4_4_4_4:
				out += "GL_UNSIGNED_SHORT_4_4_4_4";
				break;
			case GL10.GL_UNSIGNED_SHORT_5_5_5_1:
				out += "GL_UNSIGNED_SHORT_5_5_5_1";
				break;
			case GL10.GL_UNSIGNED_SHORT_5_6_5:
				out += "GL_UNSIGNED_SHORT_5_6_5";
				break;
			default:
				out += "unknown";
		}
		return out;
	}
	
	public static int getDeviceHash() {
		// String.hashCode depends only on the characters, so the same device name always gives the
		// same value.
		return Build.DEVICE.hashCode();
	}
	
	/**
	 * Before gatherInfo both bounds are 0, so any value returns 0. After it, with a max texture
	 * size of 2048, id 1 turns 4096 into 2048 and 1 into 2. Any id other than 0 or 1 throws a
	 * checked Exception through sneakyThrow.
	 */
	public int clampToRange(int value, int id) {
		switch(id) {
			case 0:
			case 1:
				if(value > this.maxValues[id]) {
					return this.maxValues[id];
				} else if(value < this.minValues[id]) {
					return this.minValues[id];
				}
				return value;
			default:
				throw sneakyThrow(new Exception("PhoneAbilities.checkMinMaxValue() unknown id given: " + id));
		}
	}
	
	/***
	 * Returns a String android.util.Log friendly formatted debug info
	 * @param what 1 device, 2 OpenGL basics, 3 OpenGL limits, 4 OpenGL extensions; negative values give all info 
	 */
	public String getInfoText(int what, boolean multiline) {
		// A negative what joins all four lists in the order device, basics, limits, extensions.
		Vector temp = new Vector();
		
		if(what < 0 || what == 1) {
			temp.addAll(this.deviceInfoLines);
		}
		if(what < 0 || what == 2) {
			temp.addAll(this.glBasicLines);
		}
		if(what < 0 || what == 3) {
			temp.addAll(this.glLimitLines);
		}
		if(what < 0 || what == 4) {
			temp.addAll(this.glExtensions);
		}
		
		String out = new String("");
		for(int i=0;i < temp.size();i++) {
			// add the list selected with selector 'what'
			if(this.glExtensions.contains(temp.elementAt(i))) {
				out += ((String)temp.elementAt(i)).replaceAll("GL_","").replaceAll("OES_","").replaceAll("_", " ").toLowerCase() + ", ";
			} else if(multiline) {
				out += (String)temp.elementAt(i) + "\n";
			} else {
				out += (String)temp.elementAt(i) + " ";
			}
		}
		return out;
	}
	
	/**
	 * Stores the view size used by getMinDimension. Lines are appended on every call and never
	 * cleared, so a second call repeats them. custom_trigger must not be null since its length is
	 * read.
	 */
	public void gatherInfo(GL10 gl, int width, int height, String custom_trigger) {
		this.width = width;
		this.height = height;
		this.glBasicLines.add("View Width: " + this.width + " Height: " + this.height);
		
		// With no context only the size line is added and the flags keep their earlier values, but
		// the log dump below still runs.
		if(gl == null) {
			this.glBasicLines.add("OpenGL ES API: not used/present");
	    	// don't set any of the support values, because those need to be retrieved from the GL context!
		} else {
			this.addGlLine(gl, this.glBasicLines, "OpenGL ES API", "1.0 available");
		
			String vendor = gl.glGetString(GL10.GL_VENDOR);
			String rendererModel = gl.glGetString(GL10.GL_RENDERER);
			String version = gl.glGetString(GL10.GL_VERSION);
	
			// WARNING: the following code is used for debugging!!
			if(custom_trigger.length() > 0) {
				// this is a custom trigger, now changing the system values into custom system values!
				Log.e("com.pelmera.misc","WARNING: PhoneAbilities currently running with manually set custom_trigger:" + custom_trigger);
				// Appending the trigger to device and renderer lets the name checks below be
				// tested on any phone.
				this.device += " " + custom_trigger;
				rendererModel += " " + custom_trigger;
			}
			// END of debugging code
	
			this.isGL11 = gl instanceof GL11;
			// gl11Version can be true only for a GL11 context whose version string contains "1.1".
			this.gl11Version = this.isGL11; // if not GL11 than just not gl11Version
			if(this.isGL11) {
				this.gl11Version = version.contains("1.1");
				this.reliable = true; // this should be the default
			}
			
			// Flags 0, 2 and 4 start true for any context; the case-sensitive renderer and device
			// matches below may clear 0 and 4.
			this.supportFlags[0] = true;
			this.supportFlags[2] = true;
			this.supportFlags[4] = true;
			
			if(rendererModel.contains("MSM7500")) {
				this.reliable = false;
				this.logger.log(1, "PhoneAbilities Custom: Renderer==MSM7500");
			}
			
			
			if(this.device.contains("GT-I5700")) {
				this.reliable = false;
				this.logger.log(1, "PhoneAbilities Custom: Device==GT-I5700");
			}
			
			if(rendererModel.contains("PixelFlinger")) {
				this.reliable = false; // it's VERY slow, so reliable==false; definitely do not use any extensions
				this.logger.log(1, "PhoneAbilities Custom: Renderer==PixelFlinger (WARNING: very slow!)");
				this.supportFlags[4] = false;
			}
	
			if(this.device.contains("SPH M910") || this.device.contains("SPH-M910")) {
				this.reliable = false;
				this.logger.log(1, "PhoneAbilities Custom: Device==SPH M910");
			}
			
			if(this.device.contains("aloha")) {
				this.supportFlags[0] = false;
				this.logger.log(1, "PhoneAbilities Custom: Device==aloha");
			}
			
			// Flags 1 and 3 need both a reliable renderer and a 1.1 version, so any match above
			// that clears reliable also clears these.
			this.supportFlags[1] = this.reliable && this.gl11Version;
			this.supportFlags[3] = this.reliable && this.gl11Version;
			
			if(this.isGL11) {
				if(!this.reliable) {
					this.addGlLine(gl, this.glBasicLines, "OpenGL ES API", "1.1 available, but has been tagged as not reliable on this phone!");
				} else if(!this.gl11Version) {
					this.addGlLine(gl, this.glBasicLines, "OpenGL ES API", "1.1 available, but GL Version is not 1.1!");
				} else {
					this.addGlLine(gl, this.glBasicLines, "OpenGL ES API", "1.1 available");
				}
			}
	
			this.addGlLine(gl, this.glBasicLines, "GL Vendor", vendor);
			this.addGlLine(gl, this.glBasicLines, "GL Renderer", rendererModel);
			this.addGlLine(gl, this.glBasicLines, "GL Version", version);
	
			// Two slots because the range queries return a minimum and a maximum.
			int[] temp = new int[2];
			gl.glGetIntegerv(GL10.GL_ALPHA_BITS, temp, 0);
			this.colorBits += temp[0];
			// addGlValue reads glGetError, so it has to follow its query directly; a failed query
			// records an error line instead of the value.
			this.addGlValue(gl, this.glBasicLines, "Alpha Bits", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_RED_BITS, temp, 0);
			this.colorBits += temp[0];
			this.addGlValue(gl, this.glBasicLines, "Red Bits", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_GREEN_BITS, temp, 0);
			this.colorBits += temp[0];
			this.addGlValue(gl, this.glBasicLines, "Green Bits", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_BLUE_BITS, temp, 0);
			this.colorBits += temp[0];
			this.addGlValue(gl, this.glBasicLines, "Blue Bits", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_DEPTH_BITS, temp, 0);
			this.addGlValue(gl, this.glBasicLines, "Depth Bits", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_STENCIL_BITS, temp, 0);
			this.addGlValue(gl, this.glBasicLines, "Stencil Bits", temp[0]);
	
			// the point size range is also kept as clamp limit 0
			gl.glGetIntegerv(GL10.GL_ALIASED_POINT_SIZE_RANGE, temp, 0);
			this.minValues[0] = temp[0];
			this.maxValues[0] = temp[1];
			// The clamp limit for PixelFlinger is capped at 6, while the logged line still shows
			// the range the driver reported.
			if(rendererModel.contains("PixelFlinger")) {
				this.maxValues[0] = 6;
			}
			this.addGlLine(gl, this.glLimitLines, "Aliased Point Size Range", "" + temp[0] + " to " + temp[1]);
	
			gl.glGetIntegerv(GL10.GL_ALIASED_LINE_WIDTH_RANGE, temp, 0);
			this.addGlLine(gl, this.glLimitLines, "Aliased Line Width Range", "" + temp[0] + " to " + temp[1]);
	
			gl.glGetIntegerv(GL10.GL_SMOOTH_POINT_SIZE_RANGE, temp, 0);
			this.addGlLine(gl, this.glLimitLines, "Smooth Point Size Range", "" + temp[0] + " to " + temp[1]);
	
			gl.glGetIntegerv(GL10.GL_SMOOTH_LINE_WIDTH_RANGE, temp, 0);
			this.addGlLine(gl, this.glLimitLines, "Smooth Line Width Range", "" + temp[0] + " to " + temp[1]);
	
			gl.glGetIntegerv(GL10.GL_MAX_LIGHTS, temp, 0);
			this.addGlValue(gl, this.glLimitLines, "Max Lights", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_MAX_MODELVIEW_STACK_DEPTH, temp, 0);
			this.addGlValue(gl, this.glLimitLines, "Max Modelview Stack Depth", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_MAX_PROJECTION_STACK_DEPTH, temp, 0);
			this.addGlValue(gl, this.glLimitLines, "Max Projection Stack Depth", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, temp, 0);
			// Texture sizes are clamped from 2 up to the driver's maximum texture size.
			this.minValues[1] = 2;
			this.maxValues[1] = temp[0];
			this.addGlValue(gl, this.glLimitLines, "Max Texture Size", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_STACK_DEPTH, temp, 0);
			this.addGlValue(gl, this.glLimitLines, "Max Texture Stack Depth", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, temp, 0);
			this.addGlValue(gl, this.glLimitLines, "Max Texture Units", temp[0]);
	
			gl.glGetIntegerv(GL10.GL_MAX_VIEWPORT_DIMS, temp, 0);
			this.addGlValue(gl, this.glLimitLines, "Max Viewport Dimensions", temp[0]);
	
			if(this.isGL11) {
				gl.glGetIntegerv(GL11.GL_MAX_CLIP_PLANES, temp, 0);
				this.addGlValue(gl, this.glLimitLines, "GL11 MAX_CLIP_PLANES", temp[0]);
			}
	
			// The extension string is space-separated; each name is added with no title, so it
			// appears bare in the list.
			String[] extensions = gl.glGetString(GL10.GL_EXTENSIONS).split(" ");
			for(int i = 0;i < extensions.length;i++) {
				this.addGlLine(gl, this.glExtensions, null, extensions[i]);
			}
		}

		// The dump runs only when the logger has this category enabled; extensions are numbered
		// from 1.
		if (this.logger.isLogging(this.logCategory)) {
			// put extensions in separate .log lines
			for (int i = 0; i < this.deviceInfoLines.size(); i++) {
				this.logger.log(this.logCategory, "Phone | " + (String) this.deviceInfoLines.elementAt(i));
			}
			for (int i = 0; i < this.glBasicLines.size(); i++) {
				this.logger.log(this.logCategory, "Phone | " + (String) this.glBasicLines.elementAt(i));
			}
			for (int i = 0; i < this.glLimitLines.size(); i++) {
				this.logger.log(this.logCategory, "Phone | " + (String) this.glLimitLines.elementAt(i));
			}
			for (int i = 0; i < this.glExtensions.size(); i++) {
				this.logger.log(this.logCategory, "Phone | " + (i+1) + ": " + (String) this.glExtensions.elementAt(i));
			}
	
			this.logger.log(this.logCategory,"Phone | Current " + MiscUtils.memoryInfo());
		}
	}
	
	public void addGlValue(GL10 gl, Vector list, String title, int value) {
		this.addGlLine(gl, list, title, "" + value);
	}
	
	/**
	 * Reads glGetError first, so it reports on the GL call made just before it; on error the value
	 * is replaced by the error name, and a null title gives a bare line.
	 */
	public void addGlLine(GL10 gl, Vector list, String title, String value) {
		int error = gl.glGetError();
		if(error == GL10.GL_NO_ERROR) {
			if(title != null) {
				list.add(title + ": " + value);
			} else {
				list.add(value);
			}
	
		} else {
			if(title != null)
				list.add("OpenGL Error while retrieving " + title + ": " + PhoneAbilities.glErrorName(error));
			else
				list.add("OpenGL Error while retrieving " + PhoneAbilities.glErrorName(error));
		}
	}
	
	public boolean isSupported(int id) {
		// Valid ids are 0 to 7; any other id throws a checked Exception without declaring it.
		if(id < 0 || id >= this.supportFlags.length) {
			throw sneakyThrow(new Exception("PhoneAbilities.isSupported() unknown id given: " + id));
		}
	
		return this.supportFlags[id];
	}
	
	public int getMinDimension() {
		// Returns 0 before gatherInfo; a 480 by 800 view gives 480.
		return (this.width < this.height ? this.width : this.height);
	}
	
	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so a checked exception is thrown without a throws
		// clause; the RuntimeException return type only lets callers write throw sneakyThrow(...),
		// since it never returns.
		throw (T) thrown;
	}
}
