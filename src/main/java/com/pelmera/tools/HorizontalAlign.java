/*
 * Values only; TextLabel decides how each anchor positions a line.
 */
package com.pelmera.tools;

/**
 * Horizontal anchor that TextLabel uses to place each line.
 */
public enum HorizontalAlign
{
	Left, Center, Right;
}
