/*
 * Checks that each save stores a timestamp for its slot and that each load puts back the hero's
 * tile and the money that was saved. It does this through the script commands, the field menu and
 * the title menu's continue option. All steps run in one game, in order: each later part depends
 * on the slot an earlier part wrote, and the last part returns to the title and loads slot one
 * from there.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** asave, psave and pload, the title's load, the field menu's save and load, the play time per slot. */
public class SaveTest {
	@Test
	public void saveAndLoadPutTheHeroBackWhereHeWas() {
		GameDriver game = GameDriver.newGame();
		try {
			game.press(GameDriver.UP);
			game.press(GameDriver.RIGHT);
			game.waitFor("asave", () -> "存档成功".equals(game.engine("dialog.text")));
			// After asave, timestamps[0] holds exactly 1 and timestamps[1] holds a positive time.
			assertEquals(1L, ((long[]) game.engine("timestamps"))[0]);
			assertTrue(((long[]) game.engine("timestamps"))[1] > 0);
			game.talk(0);
			assertEquals("pload brings back the money psave kept", 100, game.engine("money"));
			// This time is kept so the next asave can be shown to write a later time into slot 1.
			long saved = ((long[]) game.engine("timestamps"))[1];
			game.press(GameDriver.LEFT);
			game.press(GameDriver.RIGHT);
			game.waitFor("asave after pload", () -> "存档成功".equals(game.engine("dialog.text")));
			assertTrue("asave after psave and pload writes slot 1", ((long[]) game.engine("timestamps"))[1] > saved);
			game.talk(0);

			game.press(GameDriver.LEFT);
			game.press(GameDriver.SOFT_RIGHT);
			Object menu = game.get(game.screen(1), "menuState");
			game.walk(GameDriver.DOWN, 5);
			game.press(GameDriver.FIRE);
			// Before the save is confirmed, the menu is at column 9 at depth 1, and the next two
			// FIRE presses save.
			assertEquals(9, game.call(menu, "columnOf", 1));
			game.press(GameDriver.FIRE);
			game.press(GameDriver.FIRE);
			assertEquals("存档成功", game.engine("dialog.text"));
			String label = ((String[]) game.get(game.screen(1), "saveLabels"))[0];
			// The label at index 0 is formatTime of timestamps[1], so the first label shown
			// follows slot 1's time.
			assertEquals(game.call(game.type("unnamed.GameUtils"), "formatTime", ((long[]) game.engine("timestamps"))[1]), label);
			game.idle();
			game.press(GameDriver.SOFT_RIGHT);
			game.press(GameDriver.SOFT_RIGHT);
			game.waitForScene(0);

			game.press(GameDriver.DOWN);
			// One step down moves the hero to y 6, so the later load can be seen to bring him back
			// to 5,5.
			assertEquals(6, game.heroY());
			game.press(GameDriver.SOFT_RIGHT);
			game.select(menu, 6);
			game.press(GameDriver.FIRE);
			game.press(GameDriver.FIRE);
			game.press(GameDriver.FIRE);
			game.waitForScene(0);
			assertEquals(5, game.heroX());
			assertEquals(5, game.heroY());

			game.walk(GameDriver.DOWN, 4);
			game.press(GameDriver.LEFT);
			game.waitForScene(1);
			game.press(GameDriver.RIGHT);
			game.press(GameDriver.UP);
			game.talk(0);
			game.waitFor("the title menu after reset", () -> "OptionsScreen".equals(game.screenName()));
			Object options = game.get(game.screen(0), "current");
			// Continue is the selected row, and its first slot label equals the one the field menu
			// showed, so both menus read the same saved time.
			assertEquals("continue is picked", 1, game.call(game.get(options, "menu"), "rowOf", 0));
			assertEquals(label, ((String[]) game.get(options, "slotLabels"))[0]);
			game.press(GameDriver.FIRE);
			game.press(GameDriver.FIRE);
			game.waitForScene(0);
			assertEquals(5, game.heroX());
			assertEquals(5, game.heroY());
		} finally {
			game.stop();
		}
	}
}
