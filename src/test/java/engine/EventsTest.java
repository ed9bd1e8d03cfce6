/*
 * Checks NPC scripts through their dialogs: paging a long line two lines at a time, answering a
 * question and seeing the compact info that follows, and a condition script whose tests all pass
 * and add money.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** NPC and region scripts, conditions, dialogs. */
public class EventsTest {
	@Test
	public void sayPagesTwoLinesChooseSetsChoiceInfoClosesItself() {
		GameDriver game = GameDriver.newGame();
		try {
			game.hold(GameDriver.DOWN, 20);
			game.waitFor("the chief talks", game::dialogOpen);
			assertTrue(((String) game.engine("dialog.text")).startsWith("(村长：)少年"));
			assertEquals(1, game.engine("dialog.iconId"));
			// typingDone reads false once the first page of two lines is shown, while part of the
			// text is still hidden.
			game.waitFor("the first two lines", () -> !(Boolean) game.engine("dialog.typingDone"));
			int shown = (Integer) game.engine("dialog.visibleChars");
			assertTrue(shown < ((String) game.engine("dialog.text")).length());
			game.press(GameDriver.FIRE);
			// After FIRE the caret moves on to the next page, to at least the last shown
			// character.
			game.waitFor("the next two lines", () -> (Integer) game.engine("dialog.caretPos") >= shown - 1);
			while (game.engine("dialog.options") == null) {
				game.press(GameDriver.FIRE);
			}
			assertEquals(2, ((Vector<?>) game.engine("dialog.optionList")).size());
			game.waitForOptions();
			// RIGHT moves from option 0 to option 1 and SOFT_LEFT confirms it, which sets the
			// engine's choice to 1.
			game.press(GameDriver.RIGHT);
			assertEquals(1, game.engine("dialog.selectedOption"));
			game.press(GameDriver.SOFT_LEFT);
			assertEquals(1, game.engine("choice"));
			game.waitFor("the info", () -> "村长叹了口气".equals(game.engine("dialog.text")) && game.dialogOpen());
			assertEquals(true, game.engine("dialog.compact"));
			game.idle();
			// Refusing the chief leaves the missions list empty.
			assertEquals("no mission when refused", 0, ((Vector<?>) game.engine("missions")).size());
		} finally {
			game.stop();
		}
	}

	@Test
	public void conditionsTestEveryOperandAndOperator() {
		GameDriver game = GameDriver.newGame();
		try {
			// Money starts at 100; the NPC at row 5 adds 12 only when its conditions all pass,
			// giving 112.
			assertEquals(100, game.engine("money"));
			game.hold(GameDriver.UP, 10);
			assertEquals(5, game.heroY());
			game.talk(0);
			assertEquals(112, game.engine("money"));
		} finally {
			game.stop();
		}
	}
}
