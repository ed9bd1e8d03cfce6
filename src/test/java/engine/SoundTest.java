/*
 * Boots the game to the sound question and turns sound on. It then checks the file and volume the
 * audio player reports on the title screen, in scene 0, and after the sound script commands. Last,
 * it calls the player directly to mute it and then raise the volume.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Title music, scene music and the sound commands, heard through a null sound card. */
public class SoundTest {
	@Test
	public void titleMusicThenPsoundSsoundCsound() {
		GameDriver game = GameDriver.boot();
		try {
			game.waitFor("sound question", () -> "OptionsScreen".equals(game.screenName()));
			game.press(GameDriver.FIRE);
			assertEquals(1, game.getStatic("unnamed.GameCanvas", "soundSetting"));
			game.waitFor("title music", () -> "0.mid".equals(game.audio("currentFile")));
			// The title screen plays at volume 33; the csound command later sets the volume to 66.
			assertEquals(33, game.audio("volume"));
			game.press(GameDriver.FIRE);
			game.waitForScene(0);
			assertEquals("5.mid", game.audio("currentFile"));
			assertEquals("5.mid", game.engine("soundName"));

			game.press(GameDriver.UP);
			game.press(GameDriver.LEFT);
			game.idle();
			assertEquals("csound sets the volume", 66, game.audio("volume"));
			assertEquals("psound after ssound plays again", "5.mid", game.audio("currentFile"));
			assertEquals(-1, game.engine("soundVolume"));

			Object audio = game.call(game.type("unnamed.AudioPlayer"), "getInstance");
			game.call(audio, "setVolume", 0);
			game.call(audio, "setVolume", 66);
			// After the volume goes from 0 to 66, a player object exists again, so raising the
			// volume from mute starts the music again.
			assertNotNull("muted, then louder: the scene's music plays again", game.audio("player"));
		} finally {
			game.stop();
		}
	}
}
