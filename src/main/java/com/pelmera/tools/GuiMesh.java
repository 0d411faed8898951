/*
 * GuiMesh adds quad-building helpers to BasicMesh, which holds the vertex, texture-coordinate and
 * index arrays and their counts. Each add method writes four corners into the shared arrays, with
 * three floats per position and two per UV. It then appends six indices that form two triangles
 * and advances vertexCount and indexCount. Capacity must be reserved with setupArray before any
 * quad is added. Once all quads are in, callers such as GuiImage, GuiGroup and GuiMeshBatch call
 * createVbos. Failures are rethrown unchecked rather than logged here.
 */
package com.pelmera.tools;

import android.util.FloatMath;

public class GuiMesh extends BasicMesh {

	public GuiMesh (Logger logger, PhoneAbilities settings) {
		super(logger, settings);
	}

	//
	// AddQuad_xyCenterRadius_uvUser ()
	//

	public void addCenteredQuad (float xcenter, float ycenter, float z, float xyradius, float u0, float v0, float u1, float v1)  {
		// This builds a square with sides of 2*xyradius. For example, center (10,10) with radius 2
		// gives the corners (8,8) and (12,12) for the same UVs.
		addQuad(xcenter - xyradius, ycenter - xyradius, z,
				  xcenter + xyradius, ycenter + xyradius, u0, v0, u1, v1);
	}

	//
	// AddQuad_xyLeftUpRightDown_uvUser ()
	// Parameters like in a font letter description.
	//

	public void addQuad (float left, float top, float z, float right, float bottom,
                       					  float u0, float v0, float u1, float v1)  {
		try {
				
			changed = true;
	
			// Shift texture coordinates by 1/512 on displays below 480 pixels
			if (settings.getMinDimension() < 480)  {
				// On such displays all four UVs move 1/512 (about 0.00195) toward the texture
				// origin. For example, u0 of 0.5 becomes about 0.498.
				float ofs = 1.0f / 512.0f;
				u0 += -ofs;
				u1 += -ofs;
				v0 += -ofs;
				v1 += -ofs;
			}
			
			
			// A quad needs four free vertex slots. With room for one quad (vertexCapacity 4), the
			// first call passes because 0 > 0 is false, but the second fails because 4 > 0.
			if (vertexCount > vertexCapacity - 4)
				throw new Exception("GuiMesh: Can't call addQuad(), not enough Quads reserved by SetupArray(): " + vertexCapacity / 4);
	
			// == vertices
			// --- top left ---
			int firstVertex = vertexCount; 
			// Position data uses stride 3 and UV data uses stride 2, both indexed by vertexCount.
			// Vertex n's x is therefore at vertices[3n] and its u at texCoords[2n].
			vertices[vertexCount * 3 + 0] = left; vertices[vertexCount * 3 + 1] = top; vertices[vertexCount * 3 + 2] = z;   // lowest index = text top left corner
			texCoords[vertexCount * 2 + 0] = u0; texCoords[vertexCount * 2 + 1] = v0;
			vertexCount += 1;
	
			// --- top right ---
			vertices[vertexCount * 3 + 0] = right; vertices[vertexCount * 3 + 1] = top; vertices[vertexCount * 3 + 2] = z;
			texCoords[vertexCount * 2 + 0] = u1; texCoords[vertexCount * 2 + 1] = v0;
			vertexCount += 1;
	
			// --- bottom left ---
	
			vertices[vertexCount * 3 + 0] = left; vertices[vertexCount * 3 + 1] = bottom; vertices[vertexCount * 3 + 2] = z;
			texCoords[vertexCount * 2 + 0] = u0; texCoords[vertexCount * 2 + 1] = v1;
			vertexCount += 1;
	
			// --- bottom right ---
			vertices[vertexCount * 3 + 0] = right; vertices[vertexCount * 3 + 1] = bottom; vertices[vertexCount * 3 + 2] = z;
			texCoords[vertexCount * 2 + 0] = u1; texCoords[vertexCount * 2 + 1] = v1;
			// The indices are offset by firstVertex so that each quad stacked in one mesh points
			// only at its own corners. For example, the third quad uses vertices 8 to 11.
			vertexCount += 1;
	
			// == indices
			// -- first triangle --
			indices[indexCount] = (short)(firstVertex + 0); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 1); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 2); indexCount += 1;
			
			// -- second triangle --
			indices[indexCount] = (short)(firstVertex + 2); indexCount += 1;
			// Triangles (0,1,2) and (2,1,3) share the top-right/bottom-left diagonal and wind in
			// the same direction, so both faces point the same way.
			indices[indexCount] = (short)(firstVertex + 1); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 3); indexCount += 1;
		
		} catch (Exception e) {
			// The exception escapes as-is, carrying the reserved quad count in its message, so the
			// caller sees the original type and text.
			throw rethrowUnchecked(e);
		}
	}

	//
	// AddRotatedQuad ()
	// Parameters like in a font letter description, plus rotation in degrees (0 - 360).
	//

	public void addRotatedQuad (float centerx, float centery, float z, float size, float degrees, 
														float u0, float v0, float u1, float v1)  {
		try {
			// Degrees are converted to radians with a rounded pi. For example, 90 degrees becomes
			// about 1.5708.
			float angle = degrees / 180.0f * 3.14159f;
			
			float cosAngle = FloatMath.cos(angle);
			float sinAngle = FloatMath.sin(angle);
			
			// Each corner offset is (±cospsin, ±sinpcos) times size. Because (c-s)^2 + (s+c)^2 =
			// 2, every corner stays size*sqrt(2) from the center at any angle.
			float cospsin = cosAngle - sinAngle;
			float sinpcos = sinAngle + cosAngle;
	
			changed = true;
	
			// Shift texture coordinates by 1/512 on displays below 480 pixels
			if (settings.getMinDimension() < 480)  {
				float ofs = 1.0f / 512.0f;
				u0 += -ofs;
				u1 += -ofs;
				v0 += -ofs;
				v1 += -ofs;
			}
			
			if (vertexCount > vertexCapacity - 4)
				throw new Exception("GuiMesh: Can't call addQuad(), not enough Quads reserved by SetupArray(): " + (vertexCapacity / 4));
	
			// == vertices
			// --- top left ---
			int firstVertex = vertexCount; 
			// At 0 degrees both factors are 1, so the corners are (cx-size, cy-size) through
			// (cx+size, cy+size), the same as addCenteredQuad with radius size. At 90 degrees
			// cospsin is -1, so each corner moves one place around the square while its UV stays
			// fixed.
			vertices[vertexCount * 3 + 0] = centerx - cospsin * size; vertices[vertexCount * 3 + 1] = centery - sinpcos * size; vertices[vertexCount * 3 + 2] = z;   // lowest index = text top left corner
			texCoords[vertexCount * 2 + 0] = u0; texCoords[vertexCount * 2 + 1] = v0;
			vertexCount += 1;
	
			// --- top right ---
			vertices[vertexCount * 3 + 0] = centerx + sinpcos * size; vertices[vertexCount * 3 + 1] = centery - cospsin * size; vertices[vertexCount * 3 + 2] = z;
			texCoords[vertexCount * 2 + 0] = u1; texCoords[vertexCount * 2 + 1] = v0;
			vertexCount += 1;
	
			// --- bottom left ---
	
			vertices[vertexCount * 3 + 0] = centerx - sinpcos * size; vertices[vertexCount * 3 + 1] = centery + cospsin * size; vertices[vertexCount * 3 + 2] = z;
			texCoords[vertexCount * 2 + 0] = u0; texCoords[vertexCount * 2 + 1] = v1;
			vertexCount += 1;
	
			// --- bottom right ---
			vertices[vertexCount * 3 + 0] = centerx + cospsin * size; vertices[vertexCount * 3 + 1] = centery + sinpcos * size; vertices[vertexCount * 3 + 2] = z;
			texCoords[vertexCount * 2 + 0] = u1; texCoords[vertexCount * 2 + 1] = v1;
			vertexCount += 1;
	
			// == indices
			// -- first triangle --
			indices[indexCount] = (short)(firstVertex + 0); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 1); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 2); indexCount += 1;
			
			// -- second triangle --
			indices[indexCount] = (short)(firstVertex + 2); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 1); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 3); indexCount += 1;
		
		} catch (Exception e) {
			throw rethrowUnchecked(e);
		}
	}
	
	

	//
	// AddQuad_uvUsedRotatedToRight ()
	// Like in a font letter description: texture always standing upright.
	//

	public void addQuadUvRotated (float left, float top, float z, float right, float bottom, float u0, float v0, float u1, float v1)  {
		try {
				
			changed = true;
	
			// Shift texture coordinates by 1/512 on displays below 480 pixels
			if (settings.getMinDimension() < 480)  {
				float ofs = 1.0f / 512.0f;
				u0 += -ofs;
				u1 += -ofs;
				v0 += -ofs;
				v1 += -ofs;
			}
			
			if (vertexCount > vertexCapacity - 4)
				throw new Exception("GuiMesh: Can't call addQuad_uvUsedRotatedToRight(), not enough Quads reserved by SetupArray(): " + vertexCapacity / 4);
	
			// == vertices
			// --- bottom left ---
			int firstVertex = vertexCount;
			// Positions match addQuad but UVs are swapped, turning the texture a quarter turn:
			// (u0,v1), (u0,v0), (u1,v1), (u1,v0).
			vertices[vertexCount * 3 + 0] = left; vertices[vertexCount * 3 + 1] = top; vertices[vertexCount * 3 + 2] = z;   // lowest index = text top left corner
			texCoords[vertexCount * 2 + 0] = u0; texCoords[vertexCount * 2 + 1] = v1;
			vertexCount += 1;
	
			// --- top left ---
			vertices[vertexCount * 3 + 0] = right; vertices[vertexCount * 3 + 1] = top; vertices[vertexCount * 3 + 2] = z;
			texCoords[vertexCount * 2 + 0] = u0; texCoords[vertexCount * 2 + 1] = v0;
			vertexCount += 1;
	
			// --- bottom right ---
			vertices[vertexCount * 3 + 0] = left; vertices[vertexCount * 3 + 1] = bottom; vertices[vertexCount * 3 + 2] = z;
			texCoords[vertexCount * 2 + 0] = u1; texCoords[vertexCount * 2 + 1] = v1;
			vertexCount += 1;
	
			// --- top right ---
			vertices[vertexCount * 3 + 0] = right; vertices[vertexCount * 3 + 1] = bottom; vertices[vertexCount * 3 + 2] = z;
			texCoords[vertexCount * 2 + 0] = u1; texCoords[vertexCount * 2 + 1] = v0;
			vertexCount += 1;
	
			// == indices
			// -- first triangle --
			indices[indexCount] = (short)(firstVertex + 0); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 1); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 2); indexCount += 1;
			
			// -- second triangle --
			indices[indexCount] = (short)(firstVertex + 2); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 1); indexCount += 1;
			indices[indexCount] = (short)(firstVertex + 3); indexCount += 1;
		} catch (Exception e) {
			throw rethrowUnchecked(e);
		}
	}
	
	public int getQuadCount ()  {
		// This returns the reserved capacity in quads, not the number of quads already added.
		// GuiMeshBatch sizes its merged mesh from this value.
		return vertexCapacity / 4;
	}

	// Rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked (Throwable thrown) throws T  {
		// Because T is inferred as RuntimeException at each call site, checked exceptions pass
		// through without a throws clause. Writing "throw rethrowUnchecked(e)" tells the compiler
		// that the catch block never completes normally.
		throw (T) thrown;
	}
}
