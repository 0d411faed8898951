package com.pelmera.tools;

/**
 * Maps an asset path to the SoundPool sample id it was loaded as.
 */
class SoundEffect {
	final SoundManager owner; // reference to the owning manager
	
	String path;
	int soundId;
	
	SoundEffect(SoundManager owner, String path, int soundId) {
		this.owner = owner;
		this.path = path;
		this.soundId = soundId;
	}
}
