/*
 * Base game surface that renders through itself as its own GLSurfaceView renderer, with empty
 * renderer callbacks for subclasses to override. The constructor wires in the activity, sound,
 * logger, device settings, particles and textures, and builds the quad buffers that drawFade uses.
 * It also offers helpers: GL error checks that throw, loading toasts limited to one every two
 * seconds, tilt smoothing, shortest-arc angle interpolation for rotations driven by orientation
 * sensors, and loading the logo mesh. The logger and debugMode are static and shared by every
 * instance.
 */
package com.pelmera.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {
	
	/**
	 * Set inside each constructor call, so the logger of the view built most recently is the one
	 * all instances use.
	 */
	public static Logger logger = null;
	
	/**
	 * Static like logger; the last constructed view's flag wins.
	 */
	public static boolean debugMode = false;
	
	/**
	 * Read only by the constructor: while true the default EGL configuration is kept, and false
	 * requests 8-bit RGBA with a 16-bit depth buffer and no stencil.
	 */
	protected boolean opaque = true;
	
	public Activity activity = null;
	public SoundManager soundManager;
	public TextureManager textureManager = null;
	protected ParticleManager particles = null;
	
	protected SproxelMesh logo = null;
	protected int logoTexture = -1;
	protected boolean errorShown = false;
	
	protected float rotX;
	protected float rotY;
	protected float rotZ;
	
	private FloatBuffer vertexBuffer = null;
	private FloatBuffer colorBuffer = null;

	public int screenWidth;
	public int screenHeight;
	
	/**
	 * updateRotation follows the device orientation only while this holds -3.
	 */
	protected int state = 0;
	/**
	 * Per-axis x, y, z values written by smoothTilt: the filtered tilt, and the part of the latest
	 * reading the filter has not yet caught up with.
	 */
	protected float velocity[] = new float[3];
	protected float smoothed[] = new float[3];
	protected boolean resumed = false;
	
	protected int frame = 0;
	
	protected boolean loading = false;
	
	protected GuiMesh loader = null;
	protected float progress = 0.0f;
	
	protected int min (int a, int b) { return (b <= a) ? b : a; }
	
	// settings
	public PhoneAbilities settings;
	
	/**
	 * Builds a message of the numeric code followed by the GL10 constant's name, so codes not in
	 * the list still show their number.
	 */
	private static String glErrorName (int err)
	{
		String name = "";
		switch (err)
		{
			case GL10.GL_NO_ERROR:
				name = err + " GL_NO_ERROR";
				break;
			case GL10.GL_INVALID_ENUM:
				name = err + " GL_INVALID_ENUM";
				break;
			case GL10.GL_INVALID_VALUE:
				name = err + " GL_INVALID_VALUE";
				break;
			case GL10.GL_INVALID_OPERATION:
				name = err + " GL_INVALID_OPERATION";
				break;
			case GL10.GL_STACK_OVERFLOW:
				name = err + " GL_STACK_OVERFLOW";
				break;
			case GL10.GL_STACK_UNDERFLOW:
				name = err + " GL_STACK_UNDERFLOW";
				break;
			case GL10.GL_OUT_OF_MEMORY:
				name = err + " GL_OUT_OF_MEMORY";
				break;
			default:
				name = err + " UNKNOWN error number!";
			
		}
		return name;
	}
	
	public static void checkGlError(GL10 gl, final String location)
	{
		int err = gl.glGetError();
		// glGetError returns one pending error flag; any non-zero code throws, with location
		// naming the step that was checked.
		if (err != GL10.GL_NO_ERROR) throw new RuntimeException("OpenGL Error: " + glErrorName(err) + " at:" + location);
	}
	
	public void update()
	{
		
	}
	
	/**
	 * Zero lets the first loading toast appear at once.
	 */
	private long lastToastMillis = 0;
	
	/**
	 * At most one toast per 2000 ms. The percentage is truncated, so 3 of 4 loaded gives 75. The
	 * toast is posted with runOnUiThread because Android shows toasts from the UI thread.
	 */
	protected void showLoadingProgress(float loadedObjects, float toLoad)
	{
		// 2 secs
		if (System.currentTimeMillis() - lastToastMillis > 2000)
		{
			lastToastMillis = System.currentTimeMillis();
			activity.runOnUiThread(
				new LoadingToast(this,
						(int)((loadedObjects / toLoad) * 100.0f)));
		}
	}
	
	protected void showError (int severity, String errorTag)
	{
		// errorShown is set for any severity; the sound named by errorTag plays only when severity
		// is positive.
		errorShown = true;
		if (severity > 0) soundManager.playMusic(errorTag, false, 1.5f);
	}
	
	public void smoothTilt (float x, float y, float z)
	{
		// Exponential low-pass filter that keeps 85% of the old value and adds about 15% of the
		// new reading. From smoothed 0 and a reading of 1, smoothed becomes about 0.15 and
		// velocity about 0.85. Velocity therefore shows sudden changes and falls toward 0 while
		// the input holds steady.
		this.smoothed[0] = 0.85f * this.smoothed[0] + 0.14999998f * x;
		this.smoothed[1] = 0.85f * this.smoothed[1] + 0.14999998f * y;
		this.smoothed[2] = 0.85f * this.smoothed[2] + 0.14999998f * z;
		
		this.velocity[0] = x - this.smoothed[0];
		this.velocity[1] = y - this.smoothed[1];
		this.velocity[2] = z - this.smoothed[2];
	}
	
	public void onActivityResult2(int requestCode, int resultCode, Intent data)
	{
		logger.log(1, "GameView.onActivityResult() was called. Did you forget to overwrite it!?");
	}
	
	public void openUrl(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		this.activity.startActivity(intent);
	}
	
	/**
	 * Angles are in degrees. When start and end are 180 or more apart, 360 is added to the smaller
	 * one so the blend crosses 0/360. For example, start 350, end 10 and slide 0.5 turn end into
	 * 370, blend to 360 and wrap to 0, rather than passing through 180.
	 */
	protected float lerpAngle (float start, float end, float slide)
	{
		float targetAngle = 0.0f;
		
		if (Math.abs(start - end) < 180)
		{
			targetAngle = start * (1.0f - slide) + end * slide;
		}
		else
		{
			if (start > end) end += 360;
			else start += 360;
				
			float sa = start * (1.0f - slide) + end * slide;
			
			targetAngle = sa % 360;
		}
		
		return targetAngle;
	}
	
	protected void loadLogo(float scale, float offset)
	{
		logo = new SproxelMesh();
		// Uniform scale of 6.9 times scale and a vertical offset of 2.2 times offset; the texture
		// id is copied only after loadFile has run.
		logo.setTransform (6.9f * scale, 6.9f * scale, 6.9f * scale, 0.0f, 2.2f * offset, 0.0f);
		logo.loadFile (activity, "sproxel_pelmera_logo.cko", true, 1.0f);
		logoTexture = logo.textureId;
	}
	
	/**
	 * With fade held at 1.0, each call clears both the colour and the depth buffer.
	 */
	protected void drawFade(GL10 gl)
	{
		float fade = 1.0f;
		if (fade < 1.0f)
		{
			gl.glClear (GL10.GL_DEPTH_BUFFER_BIT);
			gl.glDisable (GL10.GL_DEPTH_TEST);
			
			if (fade < 0) fade = 0;
			float colors[] = new float[4 * 4];
			for (int i = 0; i < 4; ++ i)
			{
				colors[i * 4 + 0] = 0.0f;
				colors[i * 4 + 1] = 0.0f;
				colors[i * 4 + 2] = 0.0f;
				colors[i * 4 + 3] = fade;
			}
			
			((Buffer) colorBuffer).position(0);
			colorBuffer.put(colors);
			((Buffer) colorBuffer).position(0);
			
			gl.glEnable (GL10.GL_BLEND);
			gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState (GL10.GL_COLOR_ARRAY);
			gl.glDisableClientState (GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable (GL10.GL_TEXTURE_2D);
			
			gl.glVertexPointer (3, GL10.GL_FLOAT, 0, this.vertexBuffer);
			gl.glColorPointer (4, GL10.GL_FLOAT, 0, this.colorBuffer);
			
			gl.glDrawArrays(gl.GL_TRIANGLE_STRIP, 0, 4);
			
			gl.glDisableClientState (GL10.GL_COLOR_ARRAY);
			gl.glDisableClientState (GL10.GL_VERTEX_ARRAY);
			gl.glDisable (GL10.GL_BLEND);
			gl.glEnable (GL10.GL_TEXTURE_2D);
			gl.glEnable (GL10.GL_DEPTH_TEST);
		}
		else
		{
			gl.glClear (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		}
	}
	
	public void updateRotation (float azimuth, float pitch, float roll)
	{
		// Each rotation eases 30% of the remaining angle per call: pitch drives X, negated roll
		// drives Y and azimuth drives Z.
		if (state == -3)
		{
			rotX = lerpAngle (rotX, pitch, 0.3f);
			rotY = lerpAngle (rotY, -roll, 0.3f);
			rotZ = lerpAngle (rotZ, azimuth, 0.3f);
		}
	}
	
	protected void initBuffers()
    {
    	// Corners of a 10 by 20 quad centred on the origin at z = 0, in GL_TRIANGLE_STRIP order:
    	// bottom-right, bottom-left, top-right, top-left.
    	float vertices[] = {
    			1.0f * 5.0f, -2.0f * 5.0f, 0,
	    		-1.0f * 5.0f, -2.0f * 5.0f, 0,
	    		1.0f * 5.0f, 2.0f * 5.0f, 0,
	    		-1.0f * 5.0f, 2.0f * 5.0f, 0
    		};
    	
    	// GL10 pointer calls need direct buffers in native byte order; each float takes 4 bytes.
    	ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
	    vbb.order(ByteOrder.nativeOrder());
	    
	    this.vertexBuffer = vbb.asFloatBuffer();
	    this.vertexBuffer.put(vertices);
	    ((Buffer) this.vertexBuffer).position(0);
	    
	    // Room for four RGBA colours (16 floats), one per corner; drawFade fills it before each
	    // use.
	    ByteBuffer vbb2 = ByteBuffer.allocateDirect(16 * 4);
	    vbb2.order(ByteOrder.nativeOrder());
		
	    this.colorBuffer = vbb2.asFloatBuffer();
    }
	
	/**
	 * The view registers itself as renderer, so these empty callbacks are where subclasses draw
	 * and react to surface changes.
	 */
	public void onDrawFrame(GL10 gl) {}
	public void onSurfaceChanged(GL10 gl, int width, int height) {}
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
	
	public void onResume()
	{
		super.onResume();
		// Set after GLSurfaceView resumes its render thread; nothing shown here clears it.
		resumed = true;
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		logger.log(1, "Leaving GameView... (GameView.surfaceDestroyed) ======================================= ");
		
		super.surfaceDestroyed(holder);
	}
    
	public GameView(Activity activity, SoundManager audio, Logger logger, boolean debug)
    {
    	super(activity);
    	
    	// Static, so it is set before the try and kept even when setup fails.
    	GameView.debugMode = debug;
    	
    	try
    	{
    		GameView.logger = logger;
    		this.activity = activity;
    		this.soundManager = audio;
    		this.settings = new PhoneAbilities(logger, 2);
			
			// GLSurfaceView needs the config chooser before setRenderer, and setRenderer may be
			// called only once.
			if (!this.opaque) this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			this.setRenderer(this);
			this.requestFocus();
			this.setFocusableInTouchMode(true);
			
			{
				// Times ParticleManager construction and logs the result at level 2.
				StopWatch elapser = new StopWatch();
				this.particles = new ParticleManager(this.activity, logger, this.settings);
				logger.log(2, "performance: loading particlemanager library took " + elapser.elapsedMillis() +" ms.");
				elapser.restart();
			}
			
			this.initBuffers();
			this.textureManager = new TextureManager(activity, logger, settings, 2);
    	}
    	catch(Exception e) {
    		// Any failure is only logged, so fields assigned after the failing step keep their
    		// defaults, such as a null textureManager.
    		new ErrorLog("GameView::GameView()", "Exception", e);
    	}
    }
	
}
