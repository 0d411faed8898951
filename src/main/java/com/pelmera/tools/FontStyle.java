/*
 * Its ordinal becomes the Typeface style in Font, so Plain gives Typeface.NORMAL.
 */
package com.pelmera.tools;

/**
 * Style a Font draws its glyphs in.
 */
public enum FontStyle
{
	Plain;
}
