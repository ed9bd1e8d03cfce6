/*
 * Plays one audio resource at a time through the MIDP Media API, using one lazily created
 * instance. play builds a Player for a file under /audio/, primes it, sets volume and loop count,
 * and starts it. stop releases the player and forgets the file. setVolume keeps the file name and
 * loop count while muted, so a later nonzero volume can replay the same track. pause and resume
 * only stop or start the existing player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer {
	private static AudioPlayer instance;
	private int volume = 100;
	private Player player;
	private VolumeControl volumeControl;
	private int loopCount;
	public String currentFile;
	private boolean playing;

	private AudioPlayer() {
	}

	public static AudioPlayer getInstance() {
		if (instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}

	public final void setVolume(int volume) {
		// Zero volume stops playback, but the file name is kept because stop clears currentFile.
		// This lets a later nonzero volume restart the track.
		if (volume != 0) {
			boolean mute = this.volume == 0;
			this.volume = volume;
			if (volumeControl == null) {
				// volumeControl is null when no player is running. Only a change away from volume
				// 0 replays the remembered track with its saved loop count.
				if (mute && currentFile != null) {
					play(currentFile, loopCount);
				}
			} else {
				volumeControl.setLevel(this.volume);
			}
		} else {
			String file = currentFile;
			stop();
			currentFile = file;
			this.volume = 0;
		}
	}


	public final void play(String trackName, int loops) {
		if (playing) return;
		// If the requested track is already loaded, nothing happens, so calling play every frame
		// does not restart the music.
		if (player == null || currentFile == null || !currentFile.equals(trackName)) {
			playing = true;
			stop();
			currentFile = trackName;
			loopCount = loops;

			// At volume 0 the track and loop count are recorded but no player is built. setVolume
			// uses them later.
			if (volume > 0) {
				try {
					InputStream is = getClass().getResourceAsStream("/audio/" + trackName);

					// Create player based on type
					if (trackName.indexOf(".mid") >= 0) {
						player = Manager.createPlayer(is, "audio/midi");
					} else {
						player = Manager.createPlayer(is, "audio/x-wav");
					}

					// Ensure playback pipeline is primed before start
					if (player.getState() == Player.UNREALIZED) {
						player.realize();
					}
					if (player.getState() == Player.REALIZED) {
						player.prefetch();
					}

					// Configure volume, loop, start
					volumeControl = (VolumeControl) player.getControl("VolumeControl");
					volumeControl.setLevel(this.volume);
					// A loops value of -1 repeats the track without end, as Player.setLoopCount
					// defines.
					player.setLoopCount(loops);
					player.start();
				} catch (Exception e) {
					// Any failure while creating, priming or starting releases the partly built
					// player and clears currentFile.
					stop();
				}
			}
			playing = false;
		}
	}

	public final void stop() {
		currentFile = null;
		volumeControl = null;

		try {
			// The player is stopped or deallocated only from the matching state before it is
			// closed. The fields are cleared whatever happens inside the try.
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}
			player.close();
		} catch (Exception e) {
			// Ignore
		}
		player = null;
		System.gc();
	}

	/**
	 * Pause current playback without releasing the player resources.
	 */
	public final void pause() {
		// Unlike stop, this keeps currentFile and volumeControl, so resume continues the same
		// player.
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resume playback from where it was paused.
	 */
	public final void resume() {
		if (player != null) {
			try {
				player.start();
			} catch (Exception e) {
			}
		}
	}
}
