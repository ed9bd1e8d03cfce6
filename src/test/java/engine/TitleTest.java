/*
 * Adds a listener for emulator messages before booting, then goes down the title menu one row at a
 * time. The rows are: load from an empty slot, the sound setting, help, the connection, the link
 * entry and quit. Each row is reached by a single DOWN press from the row before, so the steps
 * must stay in this order. The listener captures the text that the link entry produces.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The title menu's commands. */
public class TitleTest {
	@Test
	public void loadSoundHelpConnectionLinkAndQuit() {
		List<String> messages = new ArrayList<>();
		// The listener is added before the game starts, so the message from the link entry cannot
		// arrive before it is listening.
		Message.addListener((level, title, text, error) -> messages.add(title + " " + text));
		GameDriver game = GameDriver.toTitle();
		try {
			Object options = game.get(((Object[]) game.engine("screens"))[0], "current");
			Object menu = game.get(options, "menu");

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals(1, game.call(menu, "columnOf", 1));
			assertEquals("[存档一, 存档二, 存档三]", StartTest.names((Vector<?>) game.get(options, "slotItems")));
			game.press(GameDriver.FIRE);
			// No slot has been saved in this new game, so loading slot one gives the invalid-save
			// message.
			assertEquals("无效存档", game.engine("dialog.text"));
			game.idle();
			game.press(GameDriver.SOFT_RIGHT);
			assertEquals(0, game.get(menu, "depth"));

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals(3, game.call(menu, "columnOf", 1));
			game.press(GameDriver.DOWN);
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			// Two DOWN presses select the third sound choice, which sets soundSetting to 2; the
			// first two choices set it to 1 and 0.
			assertEquals(2, game.getStatic("unnamed.GameCanvas", "soundSetting"));
			assertEquals(0, game.get(menu, "depth"));

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals(2, game.call(menu, "columnOf", 1));
			assertTrue(((String) game.get(options, "helpText")).startsWith("(操作说明)"));
			game.hold(GameDriver.DOWN, 12);
			// Holding DOWN for 12 makes scrollOffset negative, which shows that the help text has
			// scrolled.
			assertTrue("the help page scrolls", (Integer) game.get(options, "scrollOffset") < 0);
			game.press(GameDriver.FIRE);
			assertEquals(0, game.get(menu, "depth"));

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			assertEquals(4, game.call(menu, "columnOf", 1));
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			// In the connection column, the second item sets useProxy.
			assertEquals(true, game.getStatic("unnamed.GameCanvas", "useProxy"));

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			game.waitFor("the link", () -> messages.toString().contains("http://127.0.0.1/"));

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			// Quitting shows up as the canvas's running field turning false.
			game.waitFor("quit", () -> Boolean.FALSE.equals(game.get(game.canvas, "running")));
		} finally {
			game.stop();
		}
	}
}
