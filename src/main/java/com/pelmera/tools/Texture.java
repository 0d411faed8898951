/*
 * Pairs a GL texture name with the GL10 interface used to bind it; assign changes both and keeps
 * the stored size.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

public class Texture
{
	private int textureId = -1;
	private GL10 gl = null;
	private int height = -1;
	private int width = -1;
	
	public Texture(GL10 gl, int textureId, int width, int height)
	{
		this.gl = gl;
		this.textureId = textureId;
		this.width = width;
		this.height = height;
	}
	
	public void bind()
	{
		gl.glBindTexture(gl.GL_TEXTURE_2D, textureId);
	}
	
	public void assign(GL10 gl, int textureId)
	{
		this.gl = gl;
		this.textureId = textureId;
	}
}
