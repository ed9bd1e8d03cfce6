/*
 * Walks to two NPCs on the field: the first talk runs a halt, which stops its script with the map
 * screen still up and no result screen. The second runs the ending, whose ResultScreen shows
 * result 1 before the title menu returns with its submenu open and the party emptied.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Halt, the closing event, the result screen and the return to the title. */
public class EndingTest {
	@Test
	public void haltStopsTheScriptThenTheEndingShowsCompletedAndReturnsToTitle() {
		GameDriver game = GameDriver.toField();
		try {
			game.press(GameDriver.DOWN);
			game.hold(GameDriver.LEFT, 10);
			game.talk(1);
			assertEquals("halt: no result screen", 4, game.engine("activeScreen"));
			game.hold(GameDriver.LEFT, 10);
			game.talk(0);
			game.waitFor("the result screen", () -> "ResultScreen".equals(game.screenName()));
			assertEquals("游戏通关", 1, game.get(game.get(game.screen(0), "current"), "result"));
			game.waitFor("the title menu", () -> "OptionsScreen".equals(game.screenName()));
			assertTrue((Boolean) game.getStatic("unnamed.OptionsScreen", "inSubmenu"));
			// Returning to the title clears the players list.
			assertEquals(0, ((java.util.Vector<?>) game.engine("players")).size());
		} finally {
			game.stop();
		}
	}
}
