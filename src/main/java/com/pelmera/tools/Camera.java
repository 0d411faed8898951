/*
 * Keeps a current position and a target page position. apply both advances the easing and loads an
 * orthographic projection centred on the current position, so it must run once per frame for the
 * camera to move. The returned CameraData is one reused object, overwritten on every apply.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

/**
 * Orthographic camera over pages one screen apart: page (px, py) is centred at world position
 * (px * screen width, py * (screen height + 1)), y growing upwards. scrollToPage eases the camera
 * there a fifth of the way per frame, each step limited by setLimits.
 */
public class Camera
{
	private final Vector2 position = new Vector2();
	private final Vector2 target = new Vector2();
	private float minStepX = -99999, maxStepX = 99999, minStepY = -99999, maxStepY = 99999;
	/**
	 * Both start at 1 until setScreenSize, so apply works before the surface size is known.
	 */
	private float width = 1, height = 1;
	private final CameraData view = new CameraData();

	/** True while the camera eases towards its page. */
	public boolean moving = false;

	/** Smallest and largest step per frame, in pixels, along x and along y. */
	public void setLimits(float minStepX, float maxStepX, float minStepY, float maxStepY)
	{
		this.minStepX = minStepX;
		this.maxStepX = maxStepX;
		this.minStepY = minStepY;
		this.maxStepY = maxStepY;
	}

	public void setScreenSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public void scrollToPage(float pageX, float pageY)
	{
		// Example: on a 480x800 screen, page (2, 1) targets (960, 801).
		target.set(pageX * width, pageY * (height + 1));
		moving = true;
	}

	public Vector2 getPosition()
	{
		return position;
	}

	private static float step(float distance, float min, float max)
	{
		// A fifth of the remaining distance, clamped to the step limits; a distance of 100 with
		// limits 5..40 moves 20.
		float step = MiscUtils.clampFloat(Math.abs(distance) * 0.2f, min, max);
		// Under one pixel the camera jumps the rest of the way, and no step is longer than the
		// distance left, so a large minimum cannot overshoot. A distance of 3 with a minimum of 5
		// moves exactly 3, which lets the exact equality test in apply end the movement.
		return Math.abs(distance) < 1 ? distance : Math.signum(distance) * Math.min(step, Math.abs(distance));
	}

	/** Moves one step towards the page, sets the projection and returns what is seen. */
	public CameraData apply(GL10 gl)
	{
		if (moving) {
			position.x += step(target.x - position.x, minStepX, maxStepX);
			position.y += step(target.y - position.y, minStepY, maxStepY);
			moving = position.x != target.x || position.y != target.y;
		}
		view.left = position.x - width / 2;
		view.right = position.x + width / 2;
		view.bottom = position.y - height / 2;
		view.top = position.y + height / 2;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		setOrtho(gl, view.left, view.right, view.bottom, view.top, -100, 100, false);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		return view;
	}

	public void setupProjection(GL10 gl, int width, int height)
	{
		setScreenSize(width, height);
		apply(gl);
	}

	/** glOrthof; flipY puts y = top at the bottom of the screen. */
	public static void setOrtho(GL10 gl, float left, float right, float bottom, float top, float near, float far, boolean flipY)
	{
		if (flipY) gl.glOrthof(left, right, top, bottom, near, far);
		else gl.glOrthof(left, right, bottom, top, near, far);
	}
}
