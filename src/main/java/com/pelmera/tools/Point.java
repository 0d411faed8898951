package com.pelmera.tools;

/**
 * A simple integer point
 */
public class Point
{
	/**
	 * Public and mutable. Without equals/hashCode, two points compare by identity.
	 */
	public int x,y;
	
	public Point(int x, int y){
		this.x=x;
		this.y=y;
	}
}
