/*
 * Starts a new game and checks the first scene: the hero's start tile, being blocked by a sprite
 * and by a fence, and the camera. It then walks down and samples, for at most 120 ticks, the water
 * flag, a sprite that wanders and a guard on patrol, stopping once each has shown enough movement.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A new game and walking the first scene. */
public class WalkTest {
	@Test
	public void newGameOpensSceneWhereHeroWalksAndIsBlocked() {
		GameDriver game = GameDriver.newGame();
		try {
			assertEquals(true, game.call(game.type("unnamed.DataCache"), "isEventOn", 0));
			assertEquals(0, game.engine("mapView.stageIndex"));
			assertEquals(5, game.heroX());
			assertEquals(6, game.heroY());

			game.hold(GameDriver.DOWN, 20);
			// Holding DOWN from y 6 stops at 9, the tile just above the blocker at 5,10.
			assertEquals("the village chief at 5,10 blocks", 9, game.heroY());
			game.talk(0);

			game.hold(GameDriver.RIGHT, 3);
			// The short hold is followed by a wait for x 6, so the single step is finished before
			// the long hold starts.
			game.waitFor("one step", () -> game.heroX() == 6);
			game.hold(GameDriver.RIGHT, 20);
			assertEquals("the fence at x 8 blocks", 7, game.heroX());
			// Walking sideways leaves offsetY at 0, which gives the camera check below a baseline
			// to compare against.
			assertEquals(0, game.engine("mapView.offsetY"));

			Object wanderer = game.call(game.engine("mapView"), "getSprite", 2);
			Object guard = game.call(game.engine("mapView"), "getSprite", 3);
			Set<Object> water = new HashSet<>();
			Set<String> wandered = new HashSet<>();
			Set<Object> patrol = new HashSet<>();
			game.hold(GameDriver.DOWN, 30);
			// The loop stops early once two wanderer tiles, three water values and a guard x of 16
			// have all been seen, and it never runs more than 120 ticks.
			for (int i = 0; i < 120 && (wandered.size() < 2 || water.size() < 3 || !patrol.contains((short) 16)); i++) {
				water.add(((byte[]) game.engine("mapView.flags"))[1]);
				int x = (Short) game.get(wanderer, "tileX");
				int y = (Short) game.get(wanderer, "tileY");
				// Every sampled tile must lie within 2 of 12,12 on both axes.
				assertTrue("wanders near home", Math.abs(x - 12) <= 2 && Math.abs(y - 12) <= 2);
				wandered.add(x + "," + y);
				patrol.add(game.get(guard, "tileX"));
				game.ticks(1);
			}
			assertTrue("the camera follows", (Integer) game.engine("mapView.offsetY") < 0);
			assertEquals("[4, 5, 6]", water.toString());
			assertTrue("the villager wanders", wandered.size() > 1);
			assertTrue("the guard patrols", patrol.contains((short) 16));
		} finally {
			game.stop();
		}
	}
}
