/*
 * Walks the field menu's entries one by one from a new game, after a talk that adds a second hero.
 * The menu's open list at depth 1 is read by columnOf: 7 attributes, 1 equipment, 3 magic, 2
 * items, 10 volume and 6 exit, with SOFT_RIGHT backing out after each. Equipping, casting and
 * using an item are checked on the heroes' stats and the item count.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The field menu's attributes, equipment, magic, items, volume and exit. */
public class FieldMenuTest {
	@Test
	public void attributesEquipmentMagicItemsVolumeAndExit() {
		GameDriver game = GameDriver.newGame();
		try {
			game.hold(GameDriver.LEFT, 10);
			game.talk(0);
			Object hero = game.player(0);
			Object lin = game.player(1);
			game.press(GameDriver.SOFT_RIGHT);
			Object screen = game.screen(1);
			Object menu = game.get(screen, "menuState");

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals("attributes", 7, game.call(menu, "columnOf", 1));
			game.press(GameDriver.RIGHT);
			assertEquals("the next hero", 1, game.get(screen, "selectedHero"));
			// SOFT_RIGHT closes the list and returns to the menu's entries, so each section below
			// starts one DOWN further.
			game.press(GameDriver.SOFT_RIGHT);

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals("equipment slots", 1, game.call(menu, "columnOf", 1));
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals("the clothes that fit", 4, game.call(menu, "columnOf", 2));
			game.press(GameDriver.DOWN);
			assertEquals("布衣", game.get(game.call(menu, "itemAt", 2), "name"));
			// Index 8 of compareStats shows the defence the cloth would give, 4, against 0 worn
			// now.
			assertEquals("compared: defence 0 now, 4 with it", 4, ((int[]) game.get(screen, "compareStats"))[8]);
			int defence = game.stat(hero, 8, 3);
			game.press(GameDriver.FIRE);
			// Equipment slot 1 now holds item 12, the cloth, and defence rises by its 4.
			assertEquals(12, ((short[]) game.get(hero, "equipment"))[1]);
			assertEquals(defence + 4, game.stat(hero, 8, 3));
			game.press(GameDriver.SOFT_RIGHT);

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals("magic", 3, game.call(menu, "columnOf", 1));
			assertEquals("回春术", game.get(game.call(menu, "itemAt", 1), "name"));
			game.press(GameDriver.FIRE);
			assertEquals("its targets", 5, game.call(menu, "columnOf", 2));
			int mp = game.stat(hero, 5, 0);
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals(50, game.stat(lin, 3, 0));
			// The healing spell puts the second hero at 50 HP and costs the caster 5 MP.
			assertEquals("the spell's cost", mp - 5, game.stat(hero, 5, 0));
			game.press(GameDriver.SOFT_RIGHT);

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals("items", 2, game.call(menu, "columnOf", 1));
			assertEquals("金创药", game.get(game.call(menu, "itemAt", 1), "name"));
			game.press(GameDriver.RIGHT);
			// The equipment tab is empty because every piece held is worn.
			assertEquals("the equipment tab: all of it worn", 0, ((Vector<?>) game.call(menu, "itemsOf", 1)).size());
			game.press(GameDriver.LEFT);
			game.press(GameDriver.FIRE);
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			// The herb raises the second hero from 50 to 70 HP and leaves 2 in the bag.
			assertEquals(70, game.stat(lin, 3, 0));
			assertEquals(2, game.get(game.item(1), "count"));
			game.press(GameDriver.SOFT_RIGHT);

			// Three DOWNs pass the entries between items and volume.
			game.walk(GameDriver.DOWN, 3);
			game.press(GameDriver.FIRE);
			assertEquals("volume", 10, game.call(menu, "columnOf", 1));
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			// Level 1 sets the volume to 1 times 33.
			assertEquals(1, game.getStatic("unnamed.GameCanvas", "soundSetting"));
			assertEquals(33, game.audio("volume"));
			// Music the scene asked for while sound was off starts once sound is turned on.
			assertNotNull("the scene's music, asked for with the sound off, starts", game.audio("player"));

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertTrue(game.call(menu, "columnOf", 1).equals(6));
			game.press(GameDriver.FIRE);
			// Confirming exit clears the canvas's running flag, ending its loop.
			game.waitFor("exit", () -> Boolean.FALSE.equals(game.get(game.canvas, "running")));
		} finally {
			game.stop();
		}
	}
}
