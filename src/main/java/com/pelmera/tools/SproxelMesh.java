/*
 * Reads a text voxel file from the app's assets into a point mesh, with one vertex and one RGBA
 * color per voxel. The coordinates are then rescaled into a unit-sized box and optionally swapped
 * and transformed. setTransform must be called before loadFile, because its values are used only
 * while loading. On success the base class fills the buffers used for drawing, and loadedFile
 * records the name.
 */
package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SproxelMesh extends VoxelMesh {	
	public String loadedFile = null;
	public float scale = 1;
	public int textureId = -1; // points are drawn untextured
	
	private boolean has_transform = false;
	private float xoff = 0, yoff = 0, zoff = 0;
	private float xmul = 1, ymul = 1, zmul = 1;
	
	/**
	 * Sets per-axis multipliers and offsets, applied as off + mul*coordinate after normalization
	 * and any Y/Z swap.
	 */
	public void setTransform(float x, float y, float z, float x_off, float y_off, float z_off) {
		has_transform = true;
		xmul = x;
		ymul = y;
		zmul = z;
		xoff = x_off;
		yoff = y_off;
		zoff = z_off;
	}

	/**
	 * Format: a "CubeKingdom" line, a line whose first token is "1", a point count, then "x z y
	 * AARRGGBB" per point. Any failure is logged and loadedFile stays unset.
	 */
	public void loadFile(Context context, String filename, boolean swapYZ, float voxel_size) {
		try (InputStream file = context.getAssets().open("sproxel/"+filename,AssetManager.ACCESS_STREAMING)) {
			BufferedReader stream = new BufferedReader(new InputStreamReader(file), 4096);
			String firstLine = stream.readLine();
			
			// matches() tests the whole line, so only a line exactly equal to "CubeKingdom"
			// passes; a missing line is null and throws, and the catch logs it.
			if (!firstLine.matches("CubeKingdom")) {
				throw new Exception("Error: Trying to read 'CubeKingdom' from first line of file, but got: "+firstLine);
			}
			
			String secondLine = stream.readLine();
			
			
			if (!(secondLine.split(" ")[0]).equals("1")) {
				throw new Exception(".cko File must contain colored voxel defintions! Read aborted");
			}
			
			int pointCount = Integer.parseInt(stream.readLine());
			
			// Sizes vertexData and colorData from the header count before any point is read.
			allocate(pointCount);
			
			float maxx = -99999.9F, maxy = -99999.9F, maxz = -99999.9F;
			float minx = 99999.9F, miny = 99999.9F, minz = 99999.9F;
			
			float x, y, z, a, r, g, b;
			
			String[] tmp;
			
			int p = 0;
			while (p < pointCount) {
				 String line = stream.readLine();
				 if (line == null) throw new Exception(".cko File has less entries ("+p+") than header claims ("+pointCount+")! Read aborted");
				 tmp = line.split(" ");
				 
				 // The file lists x, z, y in that order, and only x and y are multiplied by
				 // voxel_size.
				 x = Integer.parseInt(tmp[0])*voxel_size;
				 z = Integer.parseInt(tmp[1]);
				 y = Integer.parseInt(tmp[2])*voxel_size;
				  
				 
					
				 // Each pair of hex digits is a byte scaled to 0..1. For example, "80FF0000" gives
				 // a=128/255≈0.50, r=1, g=0 and b=0, and the values are stored below in r, g, b, a
				 // order.
				 a = ((float) Integer.parseInt(tmp[3].substring(0,2),16)) / 255;
				 r = ((float) Integer.parseInt(tmp[3].substring(2,4),16)) / 255;
				 g = ((float) Integer.parseInt(tmp[3].substring(4,6),16)) / 255;
				 b = ((float) Integer.parseInt(tmp[3].substring(6,8),16)) / 255;
				 
				 minx = x < minx ? x : minx;
				 miny = y < miny ? y : miny;
				 minz = z < minz ? z : minz;
				 maxx = x > maxx ? x : maxx;
				 maxy = y > maxy ? y : maxy;
				 maxz = z > maxz ? z : maxz;
				 
				 vertexData[(p*3)+0] = x;
				 vertexData[(p*3)+1] = y;
				 vertexData[(p*3)+2] = z;
				 
				 colorData[(p*4)+0] = r;
				 colorData[(p*4)+1] = g;
				 colorData[(p*4)+2] = b;
				 colorData[(p*4)+3] = a;

				 p++;
			}

			// re-center the object, normalized by its larger horizontal extent
			float size_d = (Math.abs(maxx-minx)+1);

			// The divisor is the larger of the x and y spans plus one, never below 10, so small
			// models are not blown up.
			size_d = Math.abs(maxy-miny)+1 > size_d ? Math.abs(maxy-miny)+1 : size_d;
			size_d = size_d < 10 ? 10 : size_d;
			
			// Height relative to the horizontal size.
			scale = (maxz-minz) / size_d;

			for (int i = 0; i < p; i++) {
				
				
				// With x from 0 to 20, size_d is 21, so x=0 maps to 0.5/21-0.5≈-0.476 and x=20 to
				// ≈0.476. This centers x and y on zero, while z starts at 0.
				vertexData[(i*3)+0] = ((vertexData[(i*3)+0]-minx+0.5F)/size_d)-0.5F;
				vertexData[(i*3)+1] = ((vertexData[(i*3)+1]-miny+0.5F)/size_d)-0.5F;
				vertexData[(i*3)+2] = (vertexData[(i*3)+2]-minz)/size_d;
				
				if (swapYZ) {
					float old_y = vertexData[((i)*3)+1];
					vertexData[(i*3)+1] = vertexData[(i*3)+2];
					vertexData[(i*3)+2] = old_y;
				}

				if (has_transform) {
					vertexData[(i*3)+0] = xoff + xmul*vertexData[(i*3)+0];
					vertexData[(i*3)+1] = yoff + ymul*vertexData[(i*3)+1];
					vertexData[(i*3)+2] = zoff + zmul*vertexData[(i*3)+2];
				}
			}

			// Copies the filled arrays into the direct buffers that draw() reads.
			allocateBuffers();
			
			this.loadedFile = filename;
		}
		
		catch (Exception e) {
				new ErrorLog("Sproxel::Sproxel()","Error reading CubeKingdom file: "+filename+". Exception:", e);
		}
	}	
	
}
