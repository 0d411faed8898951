package com.pelmera.tools;

//
// GuiImage
//
// Simple one-tile image.
//

public class GuiImage extends GuiMesh {

	// -- FUNCTIONS ---------------------
	
	//
	// Constructor
	//
	
	public GuiImage (Logger logger, PhoneAbilities settings, float textureSize, float left, float bottom, float widthParam, float heightParam, float depth,
										float xuv, float yuv, float widthuv, float heightuv, Color color_Param)  {
		super(logger, settings);
		
		try  {
			
			// One quad exactly; a further addQuad on this mesh would throw.
			setupArray(1);
			
			// Texel to UV conversion: xuv 256 with textureSize 512 gives 0.5.
			float u = xuv / textureSize;
			float v = yuv / textureSize;
			
			// Now you have to do the orientation of the TriangleSoup to the camera, for the triangles to be visible (in most cases)
			addQuad(left, bottom, depth, left + widthParam, bottom + heightParam,
					            u, v + (heightuv / textureSize), u + (widthuv / textureSize), v);

			// Color
			setCornerColors(color_Param, color_Param, color_Param, color_Param);   // direct color

			// Create VBOs, free memory
			createVbos();
		}
		catch (Exception e)  {
			// Failures are reported, not rethrown, so the object still exists even if building
			// failed.
			new ErrorLog("GuiImage::GuiImage()", "Exception", e);
		}
	}
}
