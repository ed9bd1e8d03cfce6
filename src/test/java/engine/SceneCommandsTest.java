/*
 * Steps onto a script region and samples the map and engine state on every tick while the scene
 * and sprite commands run. Some effects, such as the camera pan, the hidden sprite and the faster
 * speed, are undone before the script ends, which is why they are sampled as they happen. Flags
 * record what was seen. Once the driver is quiet and the hero is back at x 5, the final state of
 * the sprites, tiles and scripts is checked. The test then waits for another sprite's own script
 * to finish, and the hero leaves for scene 1.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scene and sprite commands, run by the region at 6,7. */
public class SceneCommandsTest {
	@Test
	public void spritesAreMadeMovedShownPushedAndRemovedAndTheCameraPans() {
		GameDriver game = GameDriver.newGame();
		try {
			Object map = game.engine("mapView");
			game.press(GameDriver.DOWN);
			game.press(GameDriver.RIGHT);
			boolean panned = false;
			boolean hidden = false;
			boolean faster = false;
			while (!(game.quiet() && game.heroX() == 5)) {
				// The |= operator keeps each flag true once it has been set, even after the effect
				// is undone.
				panned |= (Integer) game.get(map, "offsetX") < -32;
				faster |= game.engine("moveSpeed").equals((byte) 3);
				Object still = game.call(map, "getSprite", 20);
				// Sprite 20 may already have been removed, so a null result is skipped before
				// visible is read.
				hidden |= still != null && !(Boolean) game.get(still, "visible");
				game.ticks(1);
			}
			game.idle();
			assertTrue("pcenter pans the camera", panned);
			assertTrue("show hides a sprite", hidden);
			assertNull("dsprite removes it", game.call(map, "getSprite", 20));
			Object crate = game.call(map, "getSprite", 22);
			assertEquals("push moves the crate away from the hero", (short) 9, game.get(crate, "tileY"));
			assertEquals(0, game.get(game.get(map, "focus"), "spriteId"));
			assertEquals("backward steps the hero back", 7, game.heroY());
			// Both layers are read at the same index, 2 * 20 + 2 = 42.
			assertEquals(3, ((byte[]) game.get(map, "layerBase"))[2 * 20 + 2]);
			assertEquals(7, ((byte[]) game.get(map, "layerCollision"))[2 * 20 + 2]);
			Object hero = game.hero();
			assertEquals("sprite_0", game.get(hero, "spriteName"));
			assertEquals("4*2*3", game.engine("animName"));
			assertTrue("cspeed changes the hero's speed", faster);
			assertNull("dserial clears the stored scripts", ((Object[]) game.engine("actionData"))[1]);

			Object crane = game.call(map, "getSprite", 21);
			// The wait ends only when both hold at once: needsRefresh is true and lastDirection is
			// -1.
			game.waitFor("the crane's serial script ends", () -> (Boolean) game.get(crane, "needsRefresh")
					&& game.get(crane, "lastDirection").equals((byte) -1));
			game.idle();
			assertEquals((short) 10, game.get(crane, "tileX"));
			assertEquals((short) 8, game.get(crane, "tileY"));
			assertEquals("aspeed in the serial script", (byte) 2, game.get(crane, "frameCount"));

			game.walk(GameDriver.DOWN, 2);
			game.press(GameDriver.LEFT);
			game.waitForScene(1);
			assertEquals(2, game.heroX());
			assertEquals(2, game.heroY());
		} finally {
			game.stop();
		}
	}
}
