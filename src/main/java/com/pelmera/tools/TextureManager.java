package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

// does the various OpenGL calls required for textures
public class TextureManager
{
    private Context context=null;	// main Android context (for texture loading)
    private Logger logger=null;
	
    private PhoneAbilities abilities=null;		// phone abilities
    private GL10 gl=null;	// GL of the last bind, handed to the Texture objects of getTexture

	/**
	 * Index into textures of the texture last bound through bindTextureIndex; -1 until the first
	 * bind. The switchTo* methods compare against it to skip a repeated glBindTexture.
	 */
	private int currentIndex=-1;
	
	/**
	 * Entries are addressed by list index, so removing one shifts the index of every later entry
	 * down by one.
	 */
	Vector<TextureInfo> textures = new Vector<TextureInfo>();   // array for all of our textures
	
	// returns index of texture id, if couldn't find it, throws Exception
	// user needs to distiguish between looking for resource or looking for "name"
	private int findTextureIndex(boolean isResource, int resourceId, String name) throws Exception
	{
		int texarrsize=textures.size();
		for(int i=0; i<texarrsize; i++)
		{
			// && binds tighter than ||, so this reads (resource mode and resource id match) or
			// (name mode and name matches). In name mode a resource entry also matches by its
			// generated "resource_id:<hex>" name.
			if(isResource && textures.get(i).fromResource && textures.get(i).resourceId==resourceId || !isResource && textures.get(i).name.equals(name))
			{
				return i;
			}				
		}
		// Callers rely on this exception; a missing texture never yields -1.
		throw new Exception("TextureManager: "+"Couldn't find texture for ressource_id: "+resourceId);
	}
	
	// constructor:
	public TextureManager(Context c, Logger l, PhoneAbilities a, int verbose)
	{
		// initialize members
		context=c;
		logger=l;
		abilities=a;
		logger.setTagLevel("TEXMGR", verbose);
	}
	
	// add texture from assets folder or from resource folder
	// use "name" for assets/folder and "ressource_id" for resource folder images. (set other one to null/-1 each)
	// use "reduce" for 32 to 16 bit texture conversion (powered by Android Hardware. if that's not available, the plain image will be loaded)
	//
	// on OutOfMemoryError the texture is loaded again at 50% resolution
	private int addTextureAutoReduce(GL10 gl, int resource_id, String name, boolean mipmap, boolean alpha, boolean reduce) throws InterruptedException
	{
		//if we get what we want - great - if not, there's trouble!
		int returnval=-1;
		// Only OutOfMemoryError triggers the retry. The second attempt is not caught, so a second
		// OutOfMemoryError reaches the caller. Sample size 2 halves each side, e.g. 1024x1024
		// becomes 512x512, a quarter of the pixels.
		try
		{
			//try to load it the first way... (may fail because of OutOfMemoryError)
			// 1 means "no downscaled loading"
			returnval=addTextureInternal(gl, resource_id, name, mipmap, alpha, reduce, 1);
		}		
		catch (OutOfMemoryError ooe)
		{
			logger.log(1, "TextureManager.addTextureHighresAutoReduce_internal()"+
					" catched OutOfMemoryError, trying to load texture again at 50% resolution after GC. Current "+MiscUtils.memoryInfo()+
					"\nCatched OutOfMemoryError was: "+ooe);

			//try to free some memory and CAREFULLY try again...
			System.gc();
			
			//short pause before trying again
			Thread.sleep(1000);
			
			// 2 means "try reloading highres texture at 50% resolution"
			returnval=addTextureInternal(gl, resource_id, name, mipmap, alpha, reduce, 2);
		}
		return returnval;
	}
	
	// add texture from assets folder or from resource id
	// a resource is loaded if no name is given and resource_id is not negative
	private int addTextureInternal(GL10 gl, int resource_id, String name, boolean mipmap, boolean alpha, boolean reduce, int bitmapSampleSize)
	{		
		// load texture:		 
		try 					
		{ 
			// Stored in TextureInfo even for asset loads, where it holds the caller's negative
			// marker such as -9999 or -999.
			int realresid=resource_id;
			StopWatch stopWatch = new StopWatch();	//for performance
			boolean fromResource=false;

			// A non-empty name always selects the assets folder, even when resource_id is valid;
			// only a null or empty name falls back to the resource id.
			if(name==null || name.length()==0)
			{
				if(resource_id>=0)
				{
					fromResource=true;
					// Generated name, e.g. id 0x7f020001 gives "resource_id:7f020001"; it is used
					// in logs and stored as the entry's name.
					name=new String("resource_id:"+Integer.toHexString(resource_id));
				}
				else throw new Exception("TextureManager.addTexture: unexpected resource_id:"+resource_id+" and no filename given!");
			}
			
			logger.log("TEXMGR", 2, "TextureManager.addTexture() before loading of bitmap: "+name+". "+MiscUtils.memoryInfo());
			
			// open the texture from resources or assets
			InputStream is;
			if(fromResource) is = context.getResources().openRawResource(resource_id); 
			else is=(context.getAssets().open(name,AssetManager.ACCESS_STREAMING));
			Bitmap bitmap=null;
			int height;
			int texdimensions;
			TextureInfo tex;
			try
			{
				//debugging/logging
				if(bitmapSampleSize!=1) logger.log("TEXMGR", "TextureManager.addTexture() bitmap: "+name+" trying BitmapFactory.decodeStream with sampleSize="+bitmapSampleSize);
				
				BitmapFactory.Options options=new BitmapFactory.Options();
				// Values above 1 make the decoder subsample, e.g. 2 decodes every second pixel in
				// each direction.
				options.inSampleSize=bitmapSampleSize;	//need to set this for not the full dimensions!
				bitmap=BitmapFactory.decodeStream(is, null, options);
				// A failed decode is thrown as OutOfMemoryError so it goes down the same
				// half-resolution retry path in addTextureAutoReduce.
				if(bitmap==null) throw new OutOfMemoryError("BitmapFactory.decodeStream couldn't decode Image data for bitmap: "+name+". options.inSampleSize="+bitmapSampleSize);
							
				// load valid texture: (symmetrical (square) textures!)
				int width=bitmap.getWidth();
				height=bitmap.getHeight();
				// Only square images are accepted; the manual mipmap chain halves both sides
				// together.
				if(width!=height) throw new Exception("TextureManager.addTexture() non square texture given! bitmap: "+name+" width:"+width+" height:"+height);
				
				//clamp texture dimensions if device doesn't support them					
				texdimensions=abilities.clampToRange(height, 1);				
				// Thrown as OutOfMemoryError so addTextureAutoReduce retries with sample size 2,
				// halving the side, e.g. 2048 to 1024, which may then be within range.
				if(texdimensions!=height) throw new OutOfMemoryError("TextureManager.addTexture() texture size exceeds what is allowed on device! bitmap: "+name+" allowed:"+texdimensions+" given:"+height);
				
				logger.log("TEXMGR", 2, "TextureManager.addTexture() post bitmap load - "+MiscUtils.memoryInfo());

				tex=new TextureInfo(this,fromResource,realresid,name,texdimensions,height);				
					
				// determine alpha and channel handling:
				if(reduce && abilities.isSupported(0))
				{
					//convert image to 16 bit (with or without alpha)
					
					if(alpha){
						// The GL type set next must match the bitmap config, because uploads copy
						// the pixels in that layout: ARGB_4444 goes with
						// GL_UNSIGNED_SHORT_4_4_4_4, RGB_565 with GL_UNSIGNED_SHORT_5_6_5.
						bitmap=bitmap.copy(Bitmap.Config.ARGB_4444, false);
						if(bitmap==null) throw new OutOfMemoryError("TextureManager::addTexture() Error: Bitmap is NULL after trying to CONVERT to 16bit RGBA_4444 with alpha! (bitmap width:"+texdimensions+", height:"+height);
						tex.setFormat(GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4, reduce, alpha, mipmap);
						logger.log("TEXMGR","TextureManager.addTexture() bitmap: "+name+" CONVERTED bitmap to 16bit RGBA_4444 with alpha!");
					} else {
						bitmap=bitmap.copy(Bitmap.Config.RGB_565, false);
						if(bitmap==null) throw new OutOfMemoryError("TextureManager::addTexture() Error: Bitmap is NULL after trying to CONVERT to 16bit RGB_565 without alpha!");
						tex.setFormat(GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, reduce, alpha, mipmap);
					    logger.log("TEXMGR","TextureManager.addTexture() bitmap: "+name+" CONVERTED bitmap to 16bit RGB_565 without alpha!");
					}
				}
				else{
					// Without reduction the bitmap keeps its decoded config and is uploaded with 8
					// bits per channel.
					if(alpha){
						tex.setFormat(GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, reduce, alpha, mipmap);
					} else {
						// The decoded bitmap still holds four bytes a pixel, which manual mipmaps
						// upload as they are.
						tex.setFormat(GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, reduce, alpha, mipmap);
					}
				}			
			}
			finally
			{
				// close InputStream
				try{ 
					// Closed in finally so the stream is released even when decoding or the size
					// checks throw.
					is.close();
				}
				catch (Exception e){ new ErrorLog("TextureManager::addTexture()", "Exception closing stream, bitmap: "+name, e); }
			}	
			
			stopWatch.record("open file + BitmapFactory.decodeStream + bitmap conversion", 1);
			
			// Ask the gl engine for a texture name
			gl.glEnable(GL10.GL_TEXTURE_2D);
			
			try{
				// The generated GL name lands in tex.ids[0], which every later bind and delete
				// uses.
				gl.glGenTextures(1, tex.ids, 0);
					
				// ..and bind it to our array
				gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.ids[0]);		
							    			
				if(mipmap){
					if(abilities.isSupported(1)){
						logger.log("TEXMGR","TextureManager.addTexture() bitmap: "+name+" using automatic GENERATE_MIPMAP.");
						// GENERATE_MIPMAP has to be set before the level 0 upload so that upload
						// fills the lower levels.
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
						stopWatch.record("automatic mipmaps via GLUtils.texImage2D", 1);
					} else {
						logger.log("TEXMGR","TextureManager.addTexture() bitmap: "+name+" calling buildMipmap_Manually() with dimensions: "+texdimensions+"x"+height+" (converting abgr to argb: "+false+")");
						// Reads the GL format and type stored by setFormat above, so setFormat
						// must run before this call.
						buildMipmapsManually(gl,bitmap,false,tex);
						stopWatch.record("buildMipmap_Manually", 1);
					}
					
				} else {
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);			
					stopWatch.record("no mipmaps via GLUtils.texImage2D", 1);
				}	    
			
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
						
				// Linear Filtering
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				// The default minification filter uses mip levels, so a texture without them would
				// be incomplete unless the non-mipmap filter below is set.
				if(mipmap) gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
				else gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
						
				//now that we're done: recycle bitmap for freeing up memory again...
				bitmap.recycle();
	    		    	
				// Replaces any earlier entry with the same name or resource id. The bind below
				// then looks the entry up again, which makes it the current texture.
				registerTexture(tex);
			    	
				if(fromResource) bindResourceTexture(gl, resource_id);
				else bindNamedTexture(gl, name);

				logger.log("TEXMGR", "TextureManager.addTexture() bitmap: "+name+" with: "+PhoneAbilities.glFormatName(tex.glFormat,tex.glType));
    		}
    		catch(Exception e){
    			// Other failures during the GL upload are logged here and rethrown, so no texture id
    			// is returned for a texture that was not registered.
    			int bitmapWidth=-1;
    			int bitmapHeight=-1;
    			boolean bitmapHasAlpha=false;
    			if(bitmap!=null){
    				bitmapWidth=bitmap.getWidth();
    				bitmapHeight=bitmap.getHeight();
    				bitmapHasAlpha=bitmap.hasAlpha();
    			}
       			new ErrorLog("TextureManager::addTexture()", "Error loading bitmap: "+name+", dimensions: "+bitmapWidth+"x"+bitmapHeight+", has alpha: "+bitmapHasAlpha+". Exception", e); 
       			throw e;
    		}
    		catch(OutOfMemoryError ooe){
    			// Rethrown so addTextureAutoReduce can run its half-resolution retry.
    			bitmap.recycle();//might free up some memory before passing the error on
    			throw ooe;
    		}

		    stopWatch.record("post upload + finish", 1);
		    long duration=stopWatch.elapsedMillis();
		    // Only loads slower than 150 ms are logged at the default level.
		    if(duration>150) logger.log("TEXMGR", "TextureManager.addTexture() bitmap: "+name+" performance: took "+duration);
		    if(logger.isLogging(2)) stopWatch.report(logger,"load texture: "+name);
		    
		    return tex.getSide();
		}
		catch (Exception e){ 
			// Rethrows checked exceptions unchanged without a throws clause. OutOfMemoryError is
			// not an Exception, so it passes this catch untouched.
			throw sneakyThrow(e);
		}
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
		// return type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
	
	/**
	 * Uploads one full mip level to the bound texture. Bytes per pixel follow the GL type, e.g.
	 * 256x256 with RGB_565 needs 256*256*2 = 131072 bytes. The type must agree with the bitmap
	 * config so the buffer holds exactly its pixels.
	 */
	private static void uploadBitmapLevel(GL10 gl, Bitmap bitmap, int level, int format, int type)
	{
		// find out how many bytes we need for texture:
		int w=bitmap.getWidth();
		int h=bitmap.getHeight();
		int bytesPerPixel=4;
		// if we use 16bit textures, we only need 2 bytes per pixel:
		if(type==GL10.GL_UNSIGNED_SHORT_5_6_5 || type==GL10.GL_UNSIGNED_SHORT_4_4_4_4 || type==GL10.GL_UNSIGNED_SHORT_5_5_5_1) bytesPerPixel=2;
	    ByteBuffer textureBuffer = ByteBuffer.allocateDirect(w*h*bytesPerPixel);
	    // Native order, so the packed 16-bit values are read by GL as written.
	    textureBuffer.order(ByteOrder.nativeOrder());						    
		// Copy the data from the bitmap into the buffer
	    bitmap.copyPixelsToBuffer(textureBuffer); 
	    // copyPixelsToBuffer advances the position, and GL reads from the current position.
	    textureBuffer.position(0);
	    
	    // format serves as both internal and pixel format; OpenGL ES 1.x requires the two to be
	    // equal.
	    gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, format, w, h, 0, format, type, textureBuffer);			
	}
	
	private void deleteTexture(GL10 gl, int index)
	{
		// The GL name is deleted first, while the entry can still be reached by this index.
		gl.glDeleteTextures(1,textures.get(index).ids,0);
		textures.remove(index);
		// Later entries move down by one, the current one too; a deleted one is bound no more.
		if(index<currentIndex) currentIndex--;
		else if(index==currentIndex) currentIndex=-1;
	}
	
	public int getTextureId(String name) throws Exception
	{
		int index=findTextureIndex(false, -1, name);	
		return textures.get(index).ids[0];
	}
	
	//bind resource texture. returns index of previously bound texture
	public int switchToTexture(GL10 gl, int resource_id) throws Exception
	{
		int previousIndex=currentIndex;
		int index=findTextureIndex(true, resource_id, null);
		// The bind is skipped when the texture is already current, which holds only if every bind
		// goes through bindTextureIndex.
		if(index!=previousIndex) bindTextureIndex(gl,index);	
		return previousIndex;
	}
	
	// add asset texture
	// use "name" for assets/folder
	// use "reduce" for 32 to 16 bit texture conversion (powered by Android Hardware. if that's not available, the plain image will be loaded)
	public int addTexture(GL10 gl, String name, boolean mipmap, boolean alpha, boolean reduce) throws InterruptedException{
		// -9999 means "no texture from resources at all, i want to load asset texture now!"
		return addTextureAutoReduce(gl,-9999,name,mipmap,alpha,reduce);
	}
	
	// add asset texture
	// use "name" for assets/folder
	// use "reduce" for 32 to 16 bit texture conversion (powered by Android Hardware. if that's not available, the plain image will be loaded)
	// use "sampleSize" for automatically reducing texture size by applying the given bitmapSampleSize on load (will result in lower res textures)
	public int addTextureSampled(GL10 gl, String name, boolean mipmap, boolean alpha, boolean reduce, int bitmapSampleSize){
		// Unlike addTexture there is no OutOfMemoryError retry here; -999 only marks "not a
		// resource", since a name is expected.
		return addTextureInternal(gl,-999,name,mipmap,alpha,reduce,bitmapSampleSize);
	}

	//adds texture to vector. replaces previous texture with same name or ressource id implicitly!
	//call this AFTER the texture has been loaded to register it
	public void registerTexture(TextureInfo tex)
	{			
		// search for previous existing texture of same name:
		if(tex.fromResource)
		{
			for(int i=0; i<textures.size(); i++)
			{
				if(textures.elementAt(i).fromResource && textures.elementAt(i).resourceId==tex.resourceId) textures.remove(i);
			}
		}
		else
		{
			for(int i=0; i<textures.size(); i++)
			{
				if(!textures.elementAt(i).fromResource && textures.elementAt(i).name.equals(tex.name)) textures.remove(i);
			}
		}
		
		// Appended last, so the new entry's index is textures.size()-1.
		textures.add(tex);
	}
	
	/**
	 * Writes into the currently bound texture at the given offset, with the same buffer sizing as
	 * uploadBitmapLevel.
	 */
	public void uploadSubImage(GL10 gl, Bitmap bitmap, int level, int xoffset, int yoffset, int format, int type)
	{
		// find out how many bytes we need for texture:
		int w=bitmap.getWidth();
		int h=bitmap.getHeight();
		int bytesPerPixel=4;
		// if we use 16bit textures, we only need 2 bytes per pixel:
		if(type==GL10.GL_UNSIGNED_SHORT_5_6_5 || type==GL10.GL_UNSIGNED_SHORT_4_4_4_4 || type==GL10.GL_UNSIGNED_SHORT_5_5_5_1) bytesPerPixel=2;
	    ByteBuffer textureBuffer = ByteBuffer.allocateDirect(w*h*bytesPerPixel);
	    textureBuffer.order(ByteOrder.nativeOrder());						    
		// Copy the data from the bitmap into the buffer
	    bitmap.copyPixelsToBuffer(textureBuffer); 
	    textureBuffer.position(0);
	    
	    gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, level, xoffset, yoffset, w, h, format, type, textureBuffer);			
	}
	
	public void buildMipmapsManually(
			GL10 gl, Bitmap bitmap, boolean swap_abgr_to_argb, TextureInfo texinfo
			) throws Exception
	{
		try{
			// After the square check both are the same side length.
			int height=bitmap.getHeight();
			int width=bitmap.getWidth();
			if(height!=width) throw new Exception("TextureManager::buildMipmap() given bitmap is not of square size. it's height:"+height+" is not equal to it's width:"+width);
			
			if(swap_abgr_to_argb){
				try{
					//convert abgr to argb
					int[] abgr_pixels=new int[width*height];
					// Stride width is the row width, so the rows are read back to back.
					bitmap.getPixels(abgr_pixels, 0, width, 0, 0, width, height);
					// Swaps the red and blue bytes, e.g. 0xFF112233 gives 0xFF002200 | 0x330000 |
					// 0x11 = 0xFF332211. Masking before >> keeps the sign bit out of the shift.
					for(int i=0; i<abgr_pixels.length; i++){
						int abgr_pixel=abgr_pixels[i];
						// ABGR =
						// 0xAABBGGRR & 0xAA00FF00 //
						//----------------------
						// 0xAA00FF00 replace red with blue and vice versa:
						// 0x000000FF >> 16
						// 0x00FF0000 << 16
						//______________
						//0xAARRGGBB
						abgr_pixels[i] = (abgr_pixel & (0xff00ff00) 
								| ((abgr_pixel & 0x000000ff) << 16)
								| ((abgr_pixel & 0x00ff0000) >> 16));
					}

					//re-create a bitmap with abgr_byte_buffer as image data and correct parameters for it's config, width, ...
					bitmap = Bitmap.createBitmap(abgr_pixels,0,width,width,height,bitmap.getConfig());
				}
				catch(Exception e){
					// Only the message of e is kept in the new exception.
					throw new Exception("TextureManager::buildMipmap() Exception while converting ABGR to ARGB: "+e);
				}
			}
			
			logger.log("TEXMGR", 2, "buildMipmap_Manually with: "+PhoneAbilities.glFormatName(texinfo.glFormat,texinfo.glType));
			int level=0;
			// Ends through the break at side 1; each pass uploads one level, then halves. E.g.
			// side 64 gives levels 0 to 6 (64, 32, 16, 8, 4, 2, 1).
			while(height>=1 || width>=1)
			{
	            uploadBitmapLevel(gl, bitmap, level, texinfo.glFormat, texinfo.glType);
	
				if(height==1 || width==1) break;
		
				// set up next lower res bitmap
				level++;
				height/=2;
				width/=2;
		
				// The scaled copy is converted back to the config matching the GL type from
				// setFormat, so uploadBitmapLevel's byte count fits.
				Bitmap lowresbitmap=Bitmap.createScaledBitmap(bitmap, width, height, false);
				
				//free up previous bitmap memory
				bitmap.recycle();
				
				//create bitmap with corrected colors again:
				if(texinfo.reduced)
				{
					if(texinfo.hasAlpha) bitmap=lowresbitmap.copy(Bitmap.Config.ARGB_4444, false);
					else bitmap=lowresbitmap.copy(Bitmap.Config.RGB_565, false);
				} else {
					bitmap=lowresbitmap;
				}
			}
		}
		catch(Exception e){
			// Rethrows unchanged.
			throw e; 
		}
	}
	
	// draws the given bitmap onto the currently bound texture at the given position,
	// also onto the lower mipmap levels unless mipmaps are generated automatically
	public void drawOnMipMaps(GL10 gl, PhoneAbilities abilities, Bitmap bitmap, int xoffset, int yoffset)
	{
		//query support for android glUtils.texSubImage2D support...
		boolean glUtils_texSubImage2D = false;
        boolean autoMipmapsSupported=false;
        
        try{
       		autoMipmapsSupported=this.abilities.isSupported(1);
       		glUtils_texSubImage2D = abilities.isSupported(2);
       	} catch (Exception e) {
       		new ErrorLog("TextureManager.drawOnMipMaps","Problem with PhoneAbilities:",e);
        }
		
		//get format of the currently bound texture
        TextureInfo texinfo=textures.get(currentIndex);      
		logger.log("TEXMGR", 2, "drawOnMipMaps with: "+PhoneAbilities.glFormatName(texinfo.glFormat,texinfo.glType));
		
		int level=0;
		int h=bitmap.getHeight();
		int w=bitmap.getWidth();
		// Draws at most 5 levels (0 to 4), stopping earlier once a side reaches 1.
		while (h>=1 && w>=1 && level<5)
		{
			if(texinfo.reduced){
				if(texinfo.hasAlpha){ 
					bitmap=bitmap.copy(Bitmap.Config.ARGB_4444, false);
				}
				else{
					bitmap=bitmap.copy(Bitmap.Config.RGB_565, false);
				} 
			}
			else if(!texinfo.hasAlpha) logger.log("TEXMGR", 0, "drawOnMipMaps with: "+PhoneAbilities.glFormatName(texinfo.glFormat,texinfo.glType)+". Trying to draw on NON alpha texture. NOT YET IMPLEMENTED. might crash on some phones!");
			
			if(glUtils_texSubImage2D) GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, level, xoffset, yoffset, bitmap);
			else uploadSubImage(gl, bitmap, level, xoffset, yoffset, texinfo.glFormat, texinfo.glType);
			
			PhoneAbilities.checkGlError(gl,"TextureManager.drawOnMipMaps() after texSubImage2D ("+glUtils_texSubImage2D+") for bitmap level:"+level+", drawing pos x:"+xoffset+" y:"+yoffset+", bitmap width:"+w+" height:"+h);
			
			// With automatic mipmaps only level 0 is drawn; GL regenerates the lower levels from
			// it.
			if(h<=1 || w<=1 || autoMipmapsSupported) break;
			// set up next lower res bitmap
			level++;	
			// don't screw up drawing position
			if(h>1) h/=2;
			if(w>1) w/=2;
			// Offsets are halved with the level so the patch lands at the same relative place,
			// e.g. x 100 becomes 50, then 25.
			xoffset/=2;
			yoffset/=2;
			
			//create a smaller version of our bitmap
			bitmap=Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
	}

	/**
	 * -9999 is ignored, because lookup runs in name mode.
	 */
	public void removeTexture(GL10 gl, String name) throws Exception{
		// -9999 means "no texture from resources at all"
		deleteTexture(gl, findTextureIndex(false,-9999,name));
	}
	
	//bind asset texture. returns index of previously bound texture
	public int switchToNamedTexture(GL10 gl, String name) throws Exception
	{
		int previousIndex=currentIndex;
		int index=findTextureIndex(false,-1,name);
		if(index!=previousIndex) bindTextureIndex(gl,index);	
		return previousIndex;
	}
	
	//bind resource texture 
	public void bindResourceTexture(GL10 gl, int ressourceid) throws Exception
	{
		int index=findTextureIndex(true,ressourceid,null);
	    bindTextureIndex(gl,index);
	}
	
	//bind texture by index and remember it as the current one
	public void bindTextureIndex(GL10 gl, int index)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.get(index).ids[0]);
		this.gl=gl;
       	// Keeps currentIndex in step with the GL binding; binding elsewhere makes the switchTo*
       	// skip check wrong.
       	currentIndex=index;
	}
	
	// the loaded asset texture as a Texture, e.g. for a Font drawing into it
	public Texture getTexture(String name)
	{
		try
		{
			TextureInfo tex=textures.get(findTextureIndex(false,-1,name));
			return new Texture(gl, tex.ids[0], tex.getSide(), tex.getSide());
		}
		catch (Exception e){ throw sneakyThrow(e); }
	}
	
	//bind asset texture
	public void bindNamedTexture(GL10 gl, String name) throws Exception
	{
		bindTextureIndex(gl, findTextureIndex(false,-9999,name));
	}
}
