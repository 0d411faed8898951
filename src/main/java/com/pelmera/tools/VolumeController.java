/*
 * getMixVolume must be called with rising game time, because it both computes the target and moves
 * the stored volume toward it. onTouch only records when the last touch happened.
 */
package com.pelmera.tools;

/**
 * Mix volume of the music over game time: full while the player touches the screen, easing down
 * to a fifth once no touch came for a stretch (quietAfter seconds, over fadeTime seconds), and
 * back up within recoverTime seconds after the next touch.
 */
public class VolumeController {
	private static final float quietVolume = 0.2f;

	private final Logger logger;
	/** quietAfter, fadeTime and recoverTime, in seconds. */
	final float[] settings;
	private float lastTouch;
	private float lastTime;
	private float volume = 1;

	public VolumeController(Logger logger, float time, int quietAfter, int fadeTime, float recoverTime) {
		this.logger = logger;
		this.settings = new float[] { quietAfter, fadeTime, recoverTime };
		this.lastTouch = time;
		this.lastTime = time;
	}

	public void applySettings(float[] settings) {
		System.arraycopy(settings, 0, this.settings, 0, this.settings.length);
		logger.log(2, "VolumeController: quiet after " + settings[0] + "s, fading " + settings[1] + "s, back in " + settings[2] + "s");
	}

	/** Seconds without a touch before the music eases down. */
	public void setMixLevel(float quietAfter) {
		settings[0] = quietAfter;
	}

	/** Seconds the music takes to ease down. */
	public void setMixFade(float fadeTime) {
		settings[1] = fadeTime;
	}

	public void onTouch(float time) {
		lastTouch = time;
	}

	public float getMixVolume(float time) {
		float quiet = time - lastTouch - settings[0];
		// Example: quietAfter 10, fadeTime 5, last touch at 0 and time 12.5 give quiet = 2.5, so
		// the target is 1 - 0.5 × 0.8 = 0.6. The 0.001 floor avoids dividing by zero.
		float target = quiet <= 0 ? 1 : Math.max(quietVolume, 1 - quiet / Math.max(settings[1], 0.001f) * (1 - quietVolume));
		// Lowering is immediate, while raising climbs by elapsed time over recoverTime; with
		// recoverTime 2, that is 0.25 per half second.
		if (target < volume) volume = target;
		else volume = Math.min(target, volume + (time - lastTime) / Math.max(settings[2], 0.001f));
		lastTime = time;
		return volume;
	}
}
