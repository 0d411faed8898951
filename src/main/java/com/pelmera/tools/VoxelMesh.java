/*
 * Holds a point cloud as parallel float arrays of positions (xyz) and colors (rgba) and draws it
 * as GL points. A subclass calls allocate() with the point count, fills vertexData and colorData,
 * and then calls allocateBuffers(). draw() can show all the points or only a leading part of them.
 */
package com.pelmera.tools;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class VoxelMesh {
	public FloatBuffer vertexBuffer;
	protected FloatBuffer colorBuffer;
	public int vertexCount = 0;
	private int drawCount = -1;

	protected float vertexData[] = null;
	protected float colorData[] = null;
	
	public int draw (GL10 gl, int count) {
		drawCount = count;
        // A negative or too-large count draws all the points; with 100 points, a count of 150
        // draws 100.
        if(drawCount < 0 || drawCount > vertexBuffer.capacity() / 3) drawCount = vertexBuffer.capacity() / 3;
		((Buffer) colorBuffer).position(0);
		((Buffer) vertexBuffer).position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glDrawArrays(GL10.GL_POINTS, 0, drawCount);
		
		return drawCount;
	}
	
	public int drawAdvance (GL10 gl, boolean advance) {
		// Each advancing call shows one more point, until the clamp in draw() holds the count at
		// the full total.
		if(advance) drawCount++;
		
		return this.draw(gl, drawCount);
	}

	protected void allocateBuffers() {
		// Four bytes per float, in native byte order as OpenGL expects.
		ByteBuffer vbb = ByteBuffer.allocateDirect(this.vertexCount * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertexData);
		((Buffer)vertexBuffer).position(0);

		ByteBuffer cbb = ByteBuffer.allocateDirect(this.vertexCount * 4 * 4);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		colorBuffer.put(colorData);
		((Buffer)colorBuffer).position(0);
	}
	
	protected void allocate(int count) {
		vertexCount = count;
		vertexData = new float[this.vertexCount * 3];
		colorData = new float[this.vertexCount * 4];
	}
}
