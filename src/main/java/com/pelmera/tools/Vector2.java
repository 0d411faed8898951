package com.pelmera.tools;

public class Vector2{
	public float x,y;
	
	public Vector2(){
		x=0;
		y=0;
	}
	
	public Vector2(float x, float y){
		set(x,y);
	}

	public void normalize(){
		// A zero vector gives 1/0 = Infinity, and 0*Infinity makes both components NaN.
		scale(1.0f/length());
	}
	
	public void scale(float scale){
		x*=scale;
		y*=scale;
	}
	
	public void set(float x, float y){
		this.x=x;
		this.y=y;
	}
	
	public void copyFrom(Vector2 other){
		x=other.x;
		y=other.y;
	}
	
	//lerp - between this vector and "other" - use argument vector coordinates by percentage (if percentage is 1.0f) or
	// use this vectors coordinates by percentage (if percentage is 0.0f)
	public void lerp(Vector2 other, float percentage){
		float thispercentage=1.0f-percentage;
		// E.g. percentage 0.25 keeps 75% of this x. Values outside 0 to 1 extrapolate.
		x=thispercentage*x+percentage*other.x;
		y=thispercentage*y+percentage*other.y;
	}
	
	public float length(){
		return (float) Math.sqrt( (x*x)+(y*y) );
	}
	
	/**
	 * The square root is skipped, which is enough for comparing distances.
	 */
	public float distanceSquared(Vector2 other){
		float diffx=x-other.x;
		float diffy=y-other.y;
		return diffx*diffx + diffy*diffy;
	}
	
	/** angle in degrees (0-360) between this vector and the positive y axis, growing towards positive x
	 */
	public float angle(){
		//getting alfa...
		float newangle = (float) (Math.acos(y/length())/Math.PI*180);
		// acos of y gives 0 to 180; negative x is mirrored to 180 to 360. E.g. (1,0) gives 90,
		// (0,-1) gives 180, (-1,0) gives 270. A zero vector gives NaN.
		if(x<0) newangle=360-newangle;
		return newangle;
	}

	public void add(Vector2 other){
		x+=other.x;
		y+=other.y;
	}
	
	public void subtract(Vector2 other){
		x-=other.x;
		y-=other.y;
	}
		
	public String toString(){
		return "x:"+x+", y:"+y;
	}
}
