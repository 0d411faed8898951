/*
 * World-space bounds filled by Camera.apply; the same instance is overwritten every frame.
 */
package com.pelmera.tools;

/**
 * The world rectangle a camera shows.
 */
public class CameraData
{
	public float left, right, bottom, top;
}
