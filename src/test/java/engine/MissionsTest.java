/*
 * After the chief's request is accepted, the field menu on screen 1 lists one named mission and
 * one still shown as ???, and FIRE opens the mission list, column 8.
 */
package engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Missions added and set by the chief, shown in the field menu. */
public class MissionsTest {
	@Test
	public void missionsShowTheirStateInTheFieldMenu() {
		GameDriver game = GameDriver.newGame();
		try {
			game.hold(GameDriver.DOWN, 20);
			game.talk(0);
			game.press(GameDriver.SOFT_RIGHT);
			assertEquals(1, game.engine("activeScreen"));
			assertEquals("# (消灭村外的妖狼)|# ???", game.get(game.screen(1), "description"));
			game.press(GameDriver.FIRE);
			assertEquals("the mission list", 8, game.call(game.get(game.screen(1), "menuState"), "columnOf", 1));
		} finally {
			game.stop();
		}
	}
}
