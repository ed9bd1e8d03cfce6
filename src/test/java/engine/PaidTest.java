/*
 * Plays a game through key presses and checks that each paid offer ends with the refusal text and
 * changes nothing: the offer from a script, a locked save slot, revival after the party is wiped
 * out, and breaking the level cap. Each test builds its own GameDriver, reads engine fields and
 * statics by name, and stops the driver in a finally block so that a failed assertion does not
 * leave the game running. The SkillChecker shown here returns its static paid flag, which these
 * tests leave at its default of false.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Paid features ask, are refused by the billing stand-in, and grant nothing. */
public class PaidTest {
	@Test
	public void paymentAndLockedSlotsAreRefused() {
		GameDriver game = GameDriver.newGame();
		try {
			game.press(GameDriver.UP);
			game.press(GameDriver.RIGHT);
			// The refusal dialog is awaited rather than read straight away, because it appears
			// only after the script has run for some ticks.
			game.waitFor("the refusal", () -> "支付未完成".equals(game.engine("dialog.text")));
			assertEquals(false, game.engine("checkPassed"));
			game.talk(0);
			// After the dialog is dismissed, verifyCount is still 0, so the refused check left
			// that counter untouched.
			assertEquals(0, game.engine("verifyCount"));

			game.press(GameDriver.SOFT_RIGHT);
			game.walk(GameDriver.DOWN, 5);
			game.press(GameDriver.FIRE);
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			game.waitFor("the offer", () -> game.dialogOpen() && "该存档位未开启，可以花费2元开启。".equals(game.engine("dialog.text")));
			// The condition presses FIRE on each poll that finds no options, which advances the
			// offer text until the question with its choices is shown.
			game.waitFor("the question", () -> {
				if (game.engine("dialog.options") == null) {
					game.press(GameDriver.FIRE);
				}
				return game.dialogOpen() && game.engine("dialog.options") != null;
			});
			game.waitForOptions();
			game.press(GameDriver.SOFT_LEFT);
			game.waitFor("the refusal", () -> game.dialogOpen() && "支付未完成".equals(game.engine("dialog.text")));
			// unlockedSlots stays at 0 and loadStore returns null for record2, which shows the
			// refusal neither opened the slot nor wrote its record.
			assertEquals(0, game.getStatic("unnamed.GameCanvas", "unlockedSlots"));
			game.waitFor("closed", () -> !game.dialogOpen());
			assertEquals(null, game.call(game.type("unnamed.GameUtils"), "loadStore", "record2"));

			game.press(GameDriver.SOFT_RIGHT);
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			// The locked-slot message is read right after the FIRE press, with no wait.
			assertEquals("存档未开启", game.engine("dialog.text"));
		} finally {
			game.stop();
		}
	}

	@Test
	public void revivalIsRefusedThenTheGameIsOver() {
		GameDriver game = GameDriver.toField();
		try {
			game.press(GameDriver.RIGHT);
			game.press(GameDriver.RIGHT);
			game.press(GameDriver.UP);
			List<Object> seen = new ArrayList<>();
			// The texts shown during play go into seen, so their order can be checked once the
			// result screen appears.
			game.playUntil(seen, () -> "ResultScreen".equals(game.screenName()));
			// The assertion message names the expected outcome, and result 0 is the value the
			// result screen holds for it.
			assertEquals("游戏结束", 0, game.get(game.get(game.screen(0), "current"), "result"));
			game.waitFor("the title menu", () -> "OptionsScreen".equals(game.screenName()));
			assertTrue(seen.toString(), seen.contains("队伍全灭，可以花费2元复活全体成员。"));
			// If the refusal never appeared, indexOf would return -1 and the comparison would
			// fail, so this check also proves that the refusal was shown.
			assertTrue(seen.toString(), seen.indexOf("支付未完成") > seen.indexOf("是否复活？"));
		} finally {
			game.stop();
		}
	}

	@Test
	public void levelCapBreakIsRefused() {
		GameDriver game = GameDriver.newGame();
		try {
			game.hold(GameDriver.LEFT, 10);
			game.talk(0);
			game.press(GameDriver.RIGHT);
			game.walk(GameDriver.DOWN, 3);
			game.press(GameDriver.LEFT);
			game.waitForScene(1);
			game.hold(GameDriver.RIGHT, 20);
			List<Object> seen = new ArrayList<>();
			game.talk(0);
			// Play continues until activeScreen is 4, the same value ShopTest sees after leaving
			// the shop.
			game.playUntil(seen, () -> game.engine("activeScreen").equals(4));
			assertTrue(seen.toString(), seen.contains("等级已达上限，可以花费2元突破到5级。"));
			assertTrue(seen.toString(), seen.indexOf("支付未完成") > seen.indexOf("是否突破？"));
			assertFalse((Boolean) game.call(game.type("unnamed.DataCache"), "isEventOn", 4));
			// The second member's stat stays at 3, the cap, and event 4 stays off, so the cap was
			// not broken.
			assertEquals(3, game.stat(game.player(1), 0, 0));
		} finally {
			game.stop();
		}
	}
}
