/*
 * Vertical anchor of a text block, read by TextLabel's layout.
 */
package com.pelmera.tools;

public enum VerticalAlign
{
	Top, Center, Bottom;
}
