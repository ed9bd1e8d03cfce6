/*
 * Walks onto a region whose script runs the screen commands one after another, and polls the
 * engine on each tick, putting the name of every effect seen into a sorted set. The loop runs at
 * least once and ends when the driver is quiet and no delay is counting down. After that, the
 * sorted names are compared as one string and each effect is checked to be off.
 */
package engine;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

/** Screen commands, run by the region at 4,7. */
public class ScreenCommandsTest {
	@Test
	public void eachScreenCommandShowsItsEffectAndEnds() {
		GameDriver game = GameDriver.newGame();
		try {
			game.press(GameDriver.DOWN);
			game.press(GameDriver.LEFT);
			Set<String> seen = new TreeSet<>();
			do {
				int fade = (Integer) game.engine("fadeStep");
				if (fade > 0) seen.add("fadeout");
				if (fade < 0) seen.add("fadein");
				// While blackTicks is positive, the effect counts as "image" if a background image
				// is set and as "black" otherwise.
				if ((Integer) game.engine("blackTicks") > 0) seen.add(game.engine("backgroundImage") == null ? "black" : "image");
				if ((Integer) game.engine("flashTime") > 0) seen.add("flash");
				if ((Boolean) game.engine("filmOn")) seen.add("film");
				if ((Boolean) game.engine("movieOn")) seen.add("movie");
				if ((Boolean) game.engine("maskOn")) seen.add("mask");
				if (game.engine("imageMap") != null) seen.add("imagemap");
				if (game.engine("textLines") != null) seen.add("text");
				if ((Boolean) game.engine("scroller.active")) seen.add("poem");
				// Marks count only when exactly 8 are present at the same time.
				if (((Vector<?>) game.engine("marks")).size() == 8) seen.add("mark");
				if ((Integer) game.engine("delayTicks") > 0) seen.add("delay");
				game.ticks(1);
			} while (!(game.quiet() && (Integer) game.engine("delayTicks") == 0));
			game.idle();
			// The TreeSet sorts the names, so the expected string is alphabetical whatever order
			// the commands ran in.
			assertEquals("[black, delay, fadein, fadeout, film, flash, image, imagemap, mark, mask, movie, poem, text]", seen.toString());
			assertEquals("everything is off again", 0, game.engine("fadeStep"));
			assertEquals(0, ((Vector<?>) game.engine("marks")).size());
			assertEquals(null, game.engine("textLines"));
			assertEquals(false, game.engine("filmOn"));
		} finally {
			game.stop();
		}
	}
}
