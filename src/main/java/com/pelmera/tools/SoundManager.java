/*
 * Plays streamed music on one MediaPlayer and short effects on a SoundPool made on first use, both
 * read from the assets. playStreamedMusic either starts a song at once or hands the switch to
 * MusicFadeThread, which shares musicPlayer, musicVolume, musicVolumeScale and fading with this
 * class. prepareStream records currentSong and looping so onResume can restart the song. Effects
 * load on demand under "sound/" and are cached by path. setLogger has to come before
 * playStreamedMusic or onResume, since both log without a null check.
 */
package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Vector;

/***
 * Plays streamed music and pooled sound effects from the assets.
 */
@SuppressWarnings("unchecked")
public class SoundManager {

	private AudioManager audioManager = null;
	/**
	 * Package-private so MusicFadeThread can read and change this player.
	 */
	MediaPlayer musicPlayer = null;
	private int streamId = SoundManager.defaultState;

	private MediaPlayer auxPlayerOne = null;
	private MediaPlayer auxPlayerTwo = null;
	private MediaPlayer auxPlayerThree = null;
	/**
	 * Gets the music player only when it is empty; clearPlayers stops, releases and empties it.
	 */
	private Vector players = new Vector();
	/**
	 * All 35 entries are set to 1 in the constructor.
	 */
	private float channelVolumes[] = new float[35];
	private int activePlayerCount = 0;

	private SoundPool soundPool = null;
	private Logger logger = null;
	private Context context = null;
	private Vector soundEffects = new Vector();
	private boolean soundDisabled = false;
	private boolean musicBlocked = false;
	private float effectsVolume = 1;
	/**
	 * The user's factor from 0 to 1, multiplied into every volume set on the music player.
	 */
	float musicVolumeScale = 1;
	/**
	 * True while a MusicFadeThread runs; getMixVolume then leaves the player volume alone.
	 */
	boolean fading = false;
	float musicVolume = 1;
	/**
	 * Full "music/" path of a song asked for while the player already existed, compared so a
	 * repeated request is skipped.
	 */
	private String pendingSong = null;
	private boolean looping = false;
	private VolumeController volumeController = null;

	private String currentSong;
	private boolean musicEnabled = true;
	public static int defaultState = 0;
	private boolean paused = false;
	private long timestamp = 0;
	
	public SoundManager(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		for(int i=0;i<channelVolumes.length;i++) {
			channelVolumes[i] = 1;
		}
	}
	
	/**
	 * The player volume is musicVolume times musicVolumeScale times volume, so 0.5, 0.8 and 1 give
	 * 0.4. Failures are logged through ErrorLog and not rethrown, and a failed prepare leaves the
	 * player reset.
	 */
	private void prepareStream(MediaPlayer player, String path, boolean loop, float volume) {
		if (player != null) {
			try {
				AssetFileDescriptor afd = context.getAssets().openFd(path);
				// Set once the asset opens but before prepare, so onResume() can restart this
				// path even if prepare fails.
				this.currentSong = path;
				this.looping = loop;

				player.reset();
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close(); // the player keeps its own descriptor
				player.prepare();
				player.setLooping(loop);
				player.setVolume(musicVolume * musicVolumeScale * volume, musicVolume
						* musicVolumeScale * volume);
			} catch (Exception e) {
				new ErrorLog("MediaManager::prepareMusicStream()", "Can't play: " + path + ". Exception", e);
			}
		}
	}

	/**
	 * Package-private so MusicFadeThread can start the next song after its fade.
	 */
	final void startStream(MediaPlayer player, String path, boolean loop, float volume) {
		if (player != null) {
			try {
				this.prepareStream(player, path, loop, volume);
				player.start();
			} catch(Exception e) {
				new ErrorLog("MediaManager::startMusicStream()", "Can't play: " + path + ". Exception", e);
			}
		}
	}

	/**
	 * Needs soundPool to exist, which loadSound makes sure of. Returns the pool's sample id, or -1
	 * if loading failed, in which case nothing is cached and the next request tries again.
	 */
	private int addSoundEffect(String path) {
		int index = -1;
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(path);
			index = soundPool.load(afd, 1);
			afd.close(); // the pool keeps its own descriptor
			soundEffects.add(new SoundEffect(this, path, index));
		} catch (Exception e) {
			new ErrorLog("MediaManager::addSoundEffect()", "Exception", e);
		}
		return index;
	}

	/**
	 * Device music volume as a fraction of its maximum, times effectsVolume: 10 of 15 with
	 * effectsVolume 0.6 gives 0.4.
	 */
	private float getEffectiveVolume() {
		float streamVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxStreamVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float effectiveVolume = (streamVolume / maxStreamVolume)
				* effectsVolume;
		return effectiveVolume;
	}

	/**
	 * The path is compared with each stored path as it is. The last match wins, and an unknown
	 * path is loaded on demand.
	 */
	private int findSoundId(String path) {
		int size = this.soundEffects.size();
		int soundId = -1;

		for (int i = 0; i < size; i++) {
			soundId = ((SoundEffect) this.soundEffects.get(i)).path
					.equals(path) ? ((SoundEffect) this.soundEffects.get(i)).soundId
					: soundId;
		}

		if (soundId == -1) {
			soundId = addSoundEffect(path);
		}

		return soundId;
	}

	public int playResource(int resId) {
		return playResource(resId, 1.0f);
	}
	
	public int playResource(int resId, float pitch) {
		String path = this.context.getString(resId);
		return playSoundEffect(path, pitch);
	}

	public int loadSound(String path) {
		int soundId = -1;

		if (!this.soundDisabled && path.length() > 0) {
			if (this.soundPool == null) {
				// Made on first use with up to 4 streams on the music stream; release sets it back
				// to null so it is made again.
				this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			}

			soundId = findSoundId(path);
		}

		return soundId;
	}

	public int playSoundEffect(String path, float pitch) {
		try {
			if (!this.soundDisabled && path.length() > 0) {
				// Callers give names relative to the sound/ folder; the prefix is added here.
				int soundId = loadSound("sound/" + path);
				float volume;
				int id = -1;
				
				if (soundId > -1) {
					volume = getEffectiveVolume();

					int counter = 0;
					do {
						id = -1;
						if (this.soundPool != null) {
	
							// SoundPool takes play rates from 0.5 to 2.0.
							pitch = MiscUtils.clampFloat(pitch, 0.5f, 2.0f);
							id = soundPool.play(soundId, volume, volume, 1, 0,
									pitch);
						}
						// SoundPool.play returns 0 while the sample is still loading
						if (id == 0) {
							// Polling every 100 ms blocks the caller for up to about 4 seconds;
							// the timeout exception is caught below and 0 is returned.
							Thread.sleep(100);
							counter += 100;
							if (counter > 4000) {
								throw new Exception("Couldn't SoundPool.play soundId" + soundId + ", waited 4 seconds. See Log for status");
							}
						}
						
					} while (id == 0);

				
					return id;
				}
			}
		} catch (Exception e) {
			new ErrorLog("MediaManager::playSoundEffect()", "Exception", e);
		}

		// Reached when sound is off, the path is empty, loading failed or playing threw.
		return 0;
	}

	public void onResume() {
		try {
			this.logger.log(2, "MediaManager.onResume() current song:" + this.currentSong);
			
			// Clearing currentSong and pendingSong first keeps playStreamedMusic from skipping the
			// same song as a duplicate.
			if (this.currentSong != null && this.currentSong.length() > 0) {
				String filename = this.currentSong;
				this.currentSong = null;
				this.pendingSong = null;
				if (filename.startsWith("music/")) {
					// playStreamedMusic adds the "music/" prefix again.
					filename = filename.substring(6);
				}
				if (this.musicPlayer == null || !this.musicPlayer.isPlaying()) {
					this.playMusic(filename, this.looping, 1);
				}
			}
		} catch(Exception e) {
			this.logger.logException("MediaManager", "onResume() trying to play streamed music song: " + this.currentSong, e);
		}
	}

	/* Sets the volume of the sound effects.
	 * 
	 * 0 to 1.0
	 */
	public void setEffectsVolume(float volume) {
		if (volume < 0) {
			volume = 0;
		} else if (volume > 1) {
			volume = 1;
		}
		this.effectsVolume = volume;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setVolumeController(VolumeController volumeController) {
		// The first controller is kept; later ones only pass their settings to it until reset
		// clears it.
		if(this.volumeController == null) {
			this.volumeController = volumeController;
		} else {
			this.volumeController.applySettings(volumeController.settings);
		}
	}
	
	public void playMusic(String path, boolean loop, float fadetime) {
		playStreamedMusic(path, loop, fadetime, -1);
	}

	/*
	 * Plays a song from the music/ assets. 'volume' in the range 0.0 - 1.0
	 * sets the music volume; a negative value uses the device music volume.
	 */
	public void playStreamedMusic(String path, boolean loop, float fadetime, float volume) {

		this.logger.log(2, "playStreamedMusic:" + path + " fade=" + fadetime);
		// Starts only when music is not blocked and either the song differs from both the current
		// and the pending one, or the player exists but is idle; asking for the song already
		// playing does nothing, but asking after it stopped restarts it.
		if (!this.musicBlocked && (!("music/" + path).equals(this.currentSong) && !("music/" + path).equals(this.pendingSong) || this.musicPlayer != null && !this.musicPlayer.isPlaying())) {
			if (musicPlayer == null) {
				this.musicPlayer = new MediaPlayer();
				if (players.size() == 0) {
  					players.add(musicPlayer);
				}
				
				if(volume >= 0) {
					this.musicVolume = MiscUtils.clampFloat(volume, 0.0f, 1.0f);
				} else {
					// A negative volume uses the device music level, for example 7 of 15 gives
					// about 0.47.
					this.musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				}
				startStream(musicPlayer, "music/" + path, loop, 1);
			} else {
				this.pendingSong = "music/" + path;
				if(volume >= 0) {
					this.musicVolume = MiscUtils.clampFloat(volume, 0.0f, 1.0f);
				} else {
					this.musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				}
				// Fades only when there is a fade time and something is playing; otherwise the
				// song switches at once. fading is set before the thread starts so getMixVolume
				// stops changing the volume right away.
				if (fadetime > 0 && this.musicPlayer.isPlaying()) {
					this.fading  = true;
					new MusicFadeThread(this, fadetime, path, loop).start();
				} else {
					startStream(this.musicPlayer, "music/" + path, loop, 1);
				}
			}
		}
	}

	public void stopMusic(boolean stop) {
		// musicEnabled is cleared even when stop is false and the player keeps playing.
		this.musicEnabled = false;
		if (stop && musicPlayer != null) {
			musicPlayer.stop();
		}
	}

	public int playSound(String path) {
		return playSoundEffect(path, 1);
	}

	/**
	 * Players are set to null so a later playStreamedMusic makes a new one; cached effect ids are
	 * dropped with the pool they belong to.
	 */
	public void release() {
		this.stopMusic(true);
		if(this.musicPlayer != null) {
			this.musicPlayer.release();
			this.musicPlayer = null;
		}
		if(this.auxPlayerOne != null) {
			this.auxPlayerOne.release();
			this.auxPlayerOne = null;
		}
		if(this.auxPlayerTwo != null) {
			this.auxPlayerTwo.release();
			this.auxPlayerTwo = null;
		}
		if(this.auxPlayerThree != null) {
			this.auxPlayerThree.release();
			this.auxPlayerThree = null;
		}
		this.clearPlayers();
		
		if (this.soundPool != null) {
			this.soundPool.release();
			this.soundPool = null;
			this.soundEffects.clear();
		}
	}

	/*
	 * Sets the song volume as a factor of the device music volume, 
	 * between 0 and 1.
	 */
	public void setMusicVolume(float volume) {
		this.musicVolumeScale = MiscUtils.clampFloat(volume, 0.0f, 1.0f);
		if(this.musicPlayer != null) {
			// Sets the player to the scale alone, without musicVolume or the mix volume; the next
			// prepareStream or getMixVolume call sets the combined value again.
			this.musicPlayer.setVolume(this.musicVolumeScale, this.musicVolumeScale);
		}
	}
	
	public void clearPlayers() {
		for(int i=0;i<this.players.size();i++) {
			MediaPlayer mediaPlayer = (MediaPlayer)this.players.elementAt(i);
			if(mediaPlayer != null) {
				// Errors from an invalid player are ignored so the remaining players are still
				// released.
				try {
					if(mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
				} catch(Exception e) {
					// just in case the player was not valid we don't want the error to halt the execution
				}
				this.players.set(i, null);
			}
		}
		this.players.clear();
		// Counters go back to 0 along with the emptied list.
		this.activePlayerCount = 0;
		this.streamId = 0;
	}

	/** Drops the volume controller, so the next one given is kept instead of only passing its settings. */
	public void reset() {
		this.volumeController = null;
	}

	/** Inactive stops the music. */
	public void setActive(boolean active) {
		if (!active) this.stopMusic(true);
	}

	public void onTouch(float time) {
		if (this.volumeController != null) {
			this.volumeController.onTouch(time);
		}
	}

	public void setMixLevel(float audioMix) {
		if(this.volumeController != null) {
			this.volumeController.setMixLevel(audioMix);
		}
	}

	public void setMixFade(float audioFade) {
		if(this.volumeController != null) {
			this.volumeController.setMixFade(audioFade);
		}
	}
	
	/**
	 * Returns the controller's volume for the given time and applies scale times that volume to
	 * the player unless a fade is running; without a controller it returns 1 and changes nothing.
	 */
	public float getMixVolume(float time) {
		float volume;
		if(this.volumeController != null) {
			volume = this.volumeController.getMixVolume(time);
			
			if(this.musicPlayer != null && !this.fading) {
				this.musicPlayer.setVolume(this.musicVolumeScale * volume, this.musicVolumeScale * volume);
			}
		} else {
			volume = 1;
		}
		
		return volume;
	}

}
