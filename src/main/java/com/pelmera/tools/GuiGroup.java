package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

//
// GuiGroup
//
// Simple Gui element made up of several GuiImage-Tiles.
//

public class GuiGroup extends GuiBase {

	// -- VARIABLES ---------------------

	// General
	private Logger logger = null;
	private PhoneAbilities settings = null;

	// Graphics
	private TextureManager textureManager = null;
	private int textureIndex = -1;
	private String textureName = null;
	
	GuiMesh mesh = null;
	GuiMeshBatch batch = null;
	
	boolean enabled2 = true;
	
	boolean disableBlend = false;
	boolean blendAlways = true;
	
	boolean hidden = false;

	int lastIndex = -1;

	float textureSize = 512;
	float cornerScale = 1;
	
	// -- FUNCTIONS ---------------------
	
	//
	// Constructor
	//

	public GuiGroup (Logger logger, PhoneAbilities settings, float textureSize, GuiMeshBatch batch, GuiBase parent, 
					 float offsetLeft, float offsetBottom, float width, float height, float depth, float alpha, boolean setDefaultColor)  {
		try  {
			// Rejects sizes at or below 0.001 before any field is assigned, so nothing of the
			// group is set up on failure.
			if (width <= 0.001f || height <= 0.001f)
				throw new Exception("GuiGroup::GuiGroup() passed width or height are zero (or really tiny). Chances are this GuiGroup will not be visible!");
		
			this.logger = logger;
			this.settings = settings;
			this.textureSize = textureSize;
			this.batch = batch;
			
			// Parent must be non-null because textScale, color and the bounds below are all taken from
			// it.
			if (parent == null)
				throw new Exception("GuiGroup::GuiGroup() passed GuiBase-parent-parameter is NULL!");
	
			this.parent = parent;
	
			textScale = this.parent.textScale;
	
			color.set(this.parent.color);
	
			// Bounds are absolute. For example, parent left 10, offsetLeft 5 and width 20 give
			// left 15 and right 35.
			left = this.parent.left + offsetLeft;
			bottom = this.parent.bottom + offsetBottom;
			right = left + width;
			top = bottom + height;
			
			this.depth = depth;
			
			// Clamp
			if (alpha < 0)
				alpha = 0;
			else if (alpha > 1)
				alpha = 1;
			
			// Alpha is stored after clamping to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
			this.alpha = alpha;
		
			// setColor builds the frame at once through addFrame, so textureSize, batch, the
			// bounds and depth must already be assigned above.
			if (setDefaultColor)
				setColor(alpha, 1, 1, 1);
		}
	
		catch (Exception e)  {
			// Rethrows the original exception unchanged, so callers see its own type and message.
			throw rethrowUnchecked(e);
		}
	}
	
	public static final Color defaultColor = null;
	
	protected float alpha;
	float depth;
	
	public void addGuiImage (float xuv, float yuv, float widthuv, float heightuv, boolean isSolidButTransparentTexture, Color colorParam)  {
		
		// White if no color is given; the alpha-value always comes from the GuiGroup (or is 1 for solid textures)
		if (colorParam == defaultColor)
			colorParam = new Color(1, 1, 1, 1);
		
		// The passed Color object is changed in place; its alpha is overwritten with the group's
		// alpha.
		colorParam.alpha = this.alpha;
		
		if (isSolidButTransparentTexture)
			colorParam.alpha = 1;
		
					
		// xuv..heightuv are in texels and GuiImage divides them by textureSize. The image sits at
		// depth-0.5, while the frame uses depth and its fill uses depth-0.2.
		mesh = new GuiImage(logger, settings, textureSize, left, bottom, right-left, top-bottom,
							  depth-0.5f, xuv, yuv, widthuv, heightuv, colorParam);
		
		// Once handed to the batch, the group drops its reference, so draw() and destroy() skip
		// this mesh.
		if (batch != null)  {
			batch.onMeshReady(mesh, null);
			mesh = null;
		}
	}
	
	/**
	 * Only the name is stored and textureIndex stays -1, so draw() switches textures by name.
	 */
	public void addTexturedImage (TextureManager textureManager, String textureName, float xuv, float yuv, float widthuv, float heightuv, boolean isSolid, Color colorParam)  {
		this.textureManager = textureManager;
		this.textureName = textureName;
		
		addGuiImage(xuv, yuv, widthuv, heightuv, isSolid, colorParam);
	}

	//
	// addFrame ()
	// Builds the frame mesh: a fill quad plus 4 corners and 4 line pieces around it.
	//

	public void addFrame (Color fillColorParam, Color borderColorParam)  {
		
		// Set up an empty BasicMesh-Container
		mesh = new GuiMesh(logger, settings);
		// Exactly 9 quads are reserved, so a tenth addQuad below would throw.
		mesh.setupArray(9);  // 9 rectangles -> 4 corner boxes, 4 line pieces/segments around the center + 1 fill quad in the center

		// Calculate border size (This thing is a complete hack: it is dependent on the appearance of the used frame-texture!)
		float border = 60;
		// With textureSize 512: borderUV = 60/512 ≈ 0.117 and borderUVbig ≈ 0.12 * 0.117 ≈ 0.0141.
		float borderUV = border / textureSize;
		float bigBorder = 0.12f;
		float borderUVbig = borderUV * bigBorder;
		// 0.114 when cornerScale is 1, and 6.84 when cornerScale is 60.
		float borderScaled = cornerScale*0.114f;
		
		// Fill Quad in background ///////////////
		
		mesh.addQuad(left, bottom, depth-0.2f, right, top, 0.9902344f, 0.9003906f, 0.9902344f, 0.9003906f);

		// Corners ////////////////
		
		mesh.colorLastQuad(fillColorParam);   // fill-Color
		//     upper left
		mesh.addQuad(left, bottom, depth, left+borderScaled, bottom+borderScaled,
				             0, 1-borderUV, borderUVbig, 1-borderUV+borderUVbig);
		// Each colorLastQuad colors the quad added just before it: the call above colored the fill
		// quad, and this one colors the first corner.
		mesh.colorLastQuad(borderColorParam);   // border-Color
		//     upper right
		mesh.addQuad(right-borderScaled, bottom, depth, right, bottom+borderScaled,
				             borderUV-borderUVbig, 1-borderUV, borderUV, 1-borderUV+borderUVbig);
		mesh.colorLastQuad(borderColorParam);   // border-Color
		//     bottom left
		mesh.addQuad(left, top-borderScaled, depth, left+borderScaled, top,
				             0, 1-borderUVbig, borderUVbig, 1);
		mesh.colorLastQuad(borderColorParam);   // border-Color
		//     bottom right
		mesh.addQuad(right-borderScaled, top-borderScaled, depth, right, top,
				             borderUV-borderUVbig, 1-borderUVbig, borderUV, 1);
		
		// Line pieces //////////////
		
		mesh.colorLastQuad(borderColorParam);   // border-Color
		//     BOTTOM
		mesh.addQuad(left+borderScaled, bottom, depth, right-borderScaled, bottom+borderScaled,
				             0+borderUVbig, 1-borderUV, borderUV-borderUVbig, 1-borderUV+borderUVbig);
		mesh.colorLastQuad(borderColorParam);   // border-Color
		//     LEFT SIDE
		mesh.addQuad(left, bottom+borderScaled, depth, left+borderScaled, top-borderScaled,
				             0, 1-borderUV+borderUVbig, borderUVbig, 1-borderUVbig);
		mesh.colorLastQuad(borderColorParam);   // border-Color
		//     RIGHT SIDE
		mesh.addQuad(right-borderScaled, bottom+borderScaled, depth, right, top-borderScaled,
				             borderUV-borderUVbig, 1-borderUV+borderUVbig, borderUV, 1-borderUVbig);
		mesh.colorLastQuad(borderColorParam);   // border-Color
		//     TOP
		mesh.addQuad(left+borderScaled, top-borderScaled, depth, right-borderScaled, top,
				             0+borderUVbig, 1-borderUVbig, borderUV-borderUVbig, 1);
		mesh.colorLastQuad(borderColorParam);   // border-Color

		// Create VBOs, free memory //////////////
		
		mesh.createVbos();
		
		// Same handoff as in addGuiImage: a batched frame is no longer drawn or released by this
		// group.
		if (batch != null)  {
			batch.onMeshReady(mesh, null);
			mesh = null;
		}
	}
	
	//
	// Draw ()
	//

	@Override
	public boolean draw (GL10 gl)  {
		
		// Reset on every call, so a group that is not hovered always returns false.
		needsRedraw = false;
		
		// The own mesh and the children are drawn only while hovered.
		if (hovered)  {
			if (mesh != null)  {
				
				int previousIndex = 0;
				
				// An index takes precedence over a name. With neither set, previousIndex stays -1 and
				// no rebinding happens afterwards.
				if (textureManager != null && (textureIndex != -1 || textureName != null))  {
					try {
					if (textureIndex != -1)
						previousIndex = textureManager.switchToTexture(gl, textureIndex);
					else
						previousIndex = textureManager.switchToNamedTexture(gl, textureName);
					} catch (Exception e) { throw rethrowUnchecked(e); }
				}
				else
					previousIndex = -1;
	
				if (disableBlend)  {
					
					if (blendAlways)  {
						// Blending is switched off only around this mesh and then switched on
						// again unconditionally.
						gl.glDisable(GL10.GL_BLEND);
						mesh.draw(gl);
						gl.glEnable(GL10.GL_BLEND);
					}
				}
				else
					mesh.draw(gl);
				
				// The value returned by the switch call is handed back to bindTextureIndex once
				// the mesh is drawn.
				if (textureManager != null && previousIndex != -1)
					textureManager.bindTextureIndex(gl, previousIndex);
			}
	
			// hidden suppresses only the children drawn by super.draw; the own mesh above is still
			// drawn.
			if (hidden == false)  {
				needsRedraw = super.draw(gl);
			}
		}
		return needsRedraw;
	}
	
	//
	// SetColor ()
	//

	public void setColor (float newAlpha, float r, float g, float b)  {
		alpha = newAlpha;
		
		// Frames 40 units wide or less get a 0.114 border; wider ones get 6.84.
		if (right - left <= 40)
			cornerScale = 1;
		else
			cornerScale = 60;
		
		// Every call builds a new frame: the fill is black at the given alpha and the border is
		// opaque r,g,b.
		addFrame(new Color(0.0f,0.0f,0.0f,alpha), new Color(r,g,b,1.0f));
	}
	
	public void setHidden (boolean hiddenParam)  {
		hidden = hiddenParam;
	}
	
	//
	// Destroy ()
	//

	@Override
	public void destroy ()  {
		// == first, free your own buffers ======
		if (mesh != null)
			mesh.release();
		
		// The own mesh is released first, then the base class cleans up.
		super.destroy();
	}

	// Rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked (Throwable thrown) throws T  {
		// Because of erasure the cast is unchecked, so any Throwable passes through as is.
		throw (T) thrown;
	}
}
