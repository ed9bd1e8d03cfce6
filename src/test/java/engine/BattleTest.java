/*
 * Plays battles through GameDriver and checks their outcome on the engine's fields: a scripted
 * fight won with its rewards, a random encounter using magic, items and flight, an enemy working
 * through its move list, critical hits and misses forced by editing stats, and a lost practice
 * fight. Each test reaches a fight by walking or talking in the field, and calls stop in a finally
 * block so the canvas loop ends even when an assertion fails.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Scripted and random battles. */
public class BattleTest {
	@Test
	public void scriptedFightIsWonWithExperienceMoneyDropsLevelAndMagic() {
		GameDriver game = GameDriver.toField();
		try {
			game.hold(GameDriver.RIGHT, 20);
			game.talk(0);
			// In these tests, activeScreen 3 is the battle screen and 4 the map.
			game.waitFor("the battle", () -> game.engine("activeScreen").equals(3));
			Object screen = game.screen(3);
			assertEquals("music for a fight with messages", "4.mid", game.audio("currentFile"));
			game.waitFor("the leader's first line", () -> {
				// Pending log messages are dismissed with FIRE until the leader's line opens as a
				// dialog.
				if ((Integer) game.get(screen, "logMessages.size") > 0) {
					game.press(GameDriver.FIRE);
				}
				return game.dialogOpen() && "头目：嗷呜！".equals(game.engine("dialog.text"));
			});
			Object hero = game.player(0);
			int money = (Integer) game.engine("money");
			int herbs = (Integer) game.get(game.item(1), "count");
			// Records whether the effect sprite was loaded on any pass of the loop below, since it
			// may show for only a few frames.
			boolean animated = false;
			game.command(0);
			game.press(GameDriver.FIRE);
			while (game.engine("activeScreen").equals(3) && !(Boolean) game.get(screen, "battleEnded")) {
				animated |= game.get(screen, "effectFrames") != null
						&& game.get(screen, "loadedSprites").toString() != null
						&& "effect_1".equals(game.call(game.get(screen, "loadedSprites"), "peek", 0));
				// On the hero's own turn in phase 0, FIRE is pressed twice to act; open dialogs
				// are answered with the first option, and otherwise the loop waits a frame.
				if (game.get(screen, "selectedActor") == hero && game.get(screen, "phase").equals(0)) {
					game.press(GameDriver.FIRE);
					game.press(GameDriver.FIRE);
				} else if (game.dialogOpen()) {
					game.talk(0);
				} else {
					game.ticks(1);
				}
			}
			assertTrue("the attack plays its effect animation", animated);
			assertEquals(1, game.engine("result"));
			assertEquals("3.mid", game.audio("currentFile"));
			// battle() plays out whatever is left after the win until the battle screen closes.
			game.battle();
			assertEquals(money + 25, game.engine("money"));
			assertEquals(herbs + 1, game.get(game.item(1), "count"));
			assertEquals(2, game.stat(hero, 0, 0));
			// Stat 1, slot 4 holds the experience left over: 40 gained less the 30 of level 1
			// leaves 10.
			assertEquals("40 exp less the 30 of level 1", 10, game.stat(hero, 1, 4));
			assertTrue(Arrays.toString((short[]) game.get(hero, "moves")).startsWith("[21, 22,"));
			game.idle();
			assertEquals(4, game.engine("activeScreen"));
			// The leader's sprite, number 7, is taken off the map after the fight.
			assertEquals("the leader is gone", null, game.call(game.engine("mapView"), "getSprite", 7));
		} finally {
			game.stop();
		}
	}

	@Test
	public void randomFightWithMagicItemsTargetsAndFleeing() {
		GameDriver game = GameDriver.toField();
		try {
			game.press(GameDriver.RIGHT);
			while (game.engine("activeScreen").equals(4)) {
				// Walks up and down around row 5 until a random encounter leaves the map screen.
				game.hold(game.heroY() < 5 ? GameDriver.DOWN : GameDriver.UP, 10);
			}
			game.waitFor("the battle", () -> game.engine("activeScreen").equals(3));
			assertEquals("2.mid", game.audio("currentFile"));
			Object screen = game.screen(3);
			Object menu = game.get(screen, "menu");
			Object hero = game.player(0);
			((int[][]) game.get(hero, "stats"))[2][3] = 999;
			((int[][]) game.get(hero, "stats"))[3][0] = 900;

			game.command(1);
			assertEquals("the magic list", 1, game.call(menu, "columnOf", 1));
			game.press(GameDriver.FIRE);
			assertEquals("targets on the hero's side", 3, game.call(menu, "columnOf", 2));
			game.press(GameDriver.FIRE);
			// Waits until stat 5, slot 0 of the hero reads 25 once the spell has been paid for.
			game.waitFor("the spell and its cost", () -> game.stat(hero, 5, 0) == 25);

			game.command(2);
			assertEquals("the item list", 2, game.call(menu, "columnOf", 1));
			game.press(GameDriver.FIRE);
			game.press(GameDriver.FIRE);
			game.waitFor("the item used up", () -> game.get(game.item(1), "count").equals(2));

			// Flight is retried until the battle ends; each try waits until fleeing starts or the
			// turn passes to another actor.
			while (!(Boolean) game.get(screen, "battleEnded")) {
				game.command(3);
				game.waitFor("the flight", () -> (Boolean) game.get(screen, "fleeing") || game.get(screen, "selectedActor") != hero);
			}
			// Result 0 after fleeing, as opposed to 1 for the win above.
			assertEquals(0, game.engine("result"));
			game.battle();
			assertEquals(4, game.engine("activeScreen"));
			assertEquals("the scene's music again", "5.mid", game.audio("currentFile"));
		} finally {
			game.stop();
		}
	}

	@Test
	public void enemyCastsAttacksAndFleesByItsMoveList() {
		GameDriver game = GameDriver.toField();
		try {
			game.walk(GameDriver.DOWN, 4);
			game.talk(0);
			game.waitFor("the battle", () -> game.engine("activeScreen").equals(3));
			Object screen = game.screen(3);
			// tree is the actor that peek(1) gives on the battle screen's actor list.
			Object tree = game.call(game.get(screen, "actors"), "peek", 1);
			while (game.engine("activeScreen").equals(3) && !(Boolean) game.get(screen, "battleEnded")) {
				game.command(1);
				game.press(GameDriver.FIRE);
				game.press(GameDriver.FIRE);
				// Each round waits until the phase leaves 2 or the tree has fled, so the loop ends
				// with its flight.
				game.waitFor("the turn", () -> !game.get(screen, "phase").equals(2) || (Boolean) game.get(tree, "fled"));
			}
			assertTrue("the tree demon fled", (Boolean) game.get(tree, "fled"));
			// Its move list has been stepped through up to index 5 by the time it flees.
			assertEquals("after its spell, its attack and its random pick of two", 5, game.get(tree, "moveIndex"));
			assertTrue(game.stat(tree, 3, 0) > 0);
			game.battle();
		} finally {
			game.stop();
		}
	}

	@Test
	public void criticalHitsAndMissesFollowTheStats() {
		GameDriver game = GameDriver.toField();
		try {
			game.hold(GameDriver.RIGHT, 20);
			game.talk(0);
			game.waitFor("the battle", () -> game.engine("activeScreen").equals(3));
			Object screen = game.screen(3);
			Object hero = game.player(0);
			Object wolf = game.call(game.get(screen, "actors"), "peek", 1);
			((int[][]) game.get(hero, "stats"))[7][3] = 200;
			((int[][]) game.get(hero, "stats"))[11][3] = 100;
			// With the hero's stats 7 and 11 in slot 3 set to 200 and 100 just above, the attack
			// should land as a critical hit.
			game.command(0);
			game.press(GameDriver.FIRE);
			game.waitFor("the blow", () -> game.stat(wolf, 3, 0) < 30);
			// The wolf starts at 30, so a critical hit must leave it at 7 or less, a drop of 23 or
			// more.
			assertTrue("a critical hit does double: more than a plain hit's 11", 30 - game.stat(wolf, 3, 0) >= 23);

			((int[][]) game.get(hero, "stats"))[7][3] = 0;
			((int[][]) game.get(wolf, "stats"))[12][3] = 100;
			// Stat 7 back at 0 and the wolf's stat 12 at 100 give a sure miss; its HP is kept to
			// compare after the hero's turn.
			int hp = game.stat(wolf, 3, 0);
			game.command(0);
			game.press(GameDriver.FIRE);
			game.waitFor("the wolf's turn", () -> game.get(screen, "activeActor") == wolf);
			assertEquals("a sure miss", hp, game.stat(wolf, 3, 0));
		} finally {
			game.stop();
		}
	}

	@Test
	public void lostPracticeFightReturnsToTheMap() {
		GameDriver game = GameDriver.toField();
		try {
			game.walk(GameDriver.DOWN, 4);
			game.talk(1);
			// The practice fight is lost; result 0 and the trainer's line show the map resumed.
			game.battle();
			assertEquals(4, game.engine("activeScreen"));
			assertEquals(0, game.engine("result"));
			game.waitFor("the trainer", () -> game.dialogOpen() && "(教头：)再练练吧。".equals(game.engine("dialog.text")));
		} finally {
			game.stop();
		}
	}
}
