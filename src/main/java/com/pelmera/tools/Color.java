/*
 * A mutable RGBA value; set copies the four parts of another colour rather than sharing it.
 */
package com.pelmera.tools;

/** An RGBA colour, each part from 0 to 1. */
public class Color {
	public float red, green, blue, alpha;

	public Color(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public void set(Color other) {
		red = other.red;
		green = other.green;
		blue = other.blue;
		alpha = other.alpha;
	}
}
