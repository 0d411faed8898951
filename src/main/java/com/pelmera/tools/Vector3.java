package com.pelmera.tools;

public class Vector3
{
	public float x=0, y=0, z=0;

	public Vector3()
	{
		x=0;
		y=0;
		z=0;
	}

	// lerp - between this vector and "other" - use argument vector coordinates by percentage (if percentage is 1.0f) or
	// use this vectors coordinates by percentage (if percentage is 0.0f)
	public void lerp(Vector3 other, float percentage)
	{
		float thispercentage =1.0f -percentage;
		// E.g. percentage 0.5 gives the midpoint; values outside 0 to 1 extrapolate.
		x=thispercentage*x +percentage*other.x;
		y=thispercentage*y +percentage*other.y;
		z=thispercentage*z +percentage*other.z;
	}


	public String toString()
	{		
		// Components are truncated to 2 decimals for display, e.g. 1.239 gives 1.23.
		return "x:"+MiscUtils.roundFloat(x,2)+", y:"+MiscUtils.roundFloat(y,2)+", z:"+MiscUtils.roundFloat(z,2);
	}
}
