/*
 * A plain record filled by TextureManager; its fields are package-private, so only the tools
 * package writes them.
 */
package com.pelmera.tools;

/**
 * One texture that TextureManager loaded: where it came from, its GL name in ids[0], its side in
 * texels, and the GL format and type it was uploaded with (glFormat and glType, set by setFormat).
 */
public class TextureInfo
{
	/**
	 * The manager that loaded this texture.
	 */
	final TextureManager owner;
	boolean fromResource;
	int resourceId;
	String name;
	/**
	 * A one-element array, because glGenTextures writes texture names into an array.
	 */
	int[] ids = new int[1];
	int side;
	int glFormat;
	int glType;
	boolean reduced;
	boolean hasAlpha;

	TextureInfo(TextureManager owner, boolean fromResource, int resourceId, String name, int side, int height)
	{
		this.owner = owner;
		this.fromResource = fromResource;
		this.resourceId = resourceId;
		this.name = name;
		this.side = side;
	}

	void setFormat(int format, int type, boolean reduced, boolean hasAlpha, boolean mipmap)
	{
		this.glFormat = format;
		this.glType = type;
		this.reduced = reduced;
		this.hasAlpha = hasAlpha;
	}

	/** The side of the texture in texels. */
	public int getSide()
	{
		return side;
	}
}
