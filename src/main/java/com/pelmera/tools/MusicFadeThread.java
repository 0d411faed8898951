/*
 * Fades the current music out on its own thread, then starts the next song from the music/ assets
 * on the same player. SoundManager sets fading before starting it, so getMixVolume leaves the
 * volume alone; run lowers the volume every 100 ms, then clears fading and calls startStream.
 */
package com.pelmera.tools;

class MusicFadeThread extends Thread {
	final SoundManager manager; // reference to the owning manager
	private final float fadeDuration;
	private final String nextSong;
	private final boolean loop;
	
	MusicFadeThread(SoundManager manager, float pFade, String nextSong, boolean loop) {
		this.manager = manager;
		this.fadeDuration = pFade;
		this.nextSong = nextSong;
		this.loop = loop;
	}
	
	@Override
	public void run() {
		// Ten steps a second over fadeDuration seconds: volume 1 with a 2-second fade gives steps
		// of 0.05, about 20 sleeps.
		float fade = (this.manager.musicVolume / this.fadeDuration) / 10;
		// a zero step (silent music) would never finish fading
		for(float volume = this.manager.musicVolume;volume >=0 && fade > 0;volume -= fade) {
			if(volume < 0) volume = 0;
			if(this.manager.musicPlayer != null) {
				try {
					if(this.manager.musicPlayer.isPlaying()) {
						this.manager.musicPlayer.setVolume(this.manager.musicVolumeScale * volume, this.manager.musicVolumeScale * volume);
					}
					Thread.sleep(100);
				} catch(Exception e) {
				}
			} else {
				break;
			}
		}
		this.manager.fading = false;
		this.manager.startStream(this.manager.musicPlayer, "music/" + this.nextSong, this.loop, 1);
	}
}
