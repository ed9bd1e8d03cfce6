/*
 * Polls the first screen slot on every frame until the options screen appears, and records each
 * distinct intro page index in the order it is seen. It then checks the two sound choices and,
 * after the second one is chosen, checks the title menu items and that the sound setting is 0.
 * TitleTest uses names() as well.
 */
package engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Three intro pages, the sound question, the title menu. */
public class StartTest {
	@Test
	public void introPagesThenSoundQuestionThenTitleMenu() {
		GameDriver game = GameDriver.boot();
		try {
			game.waitFor("intro", () -> "IntroScreen".equals(game.screenName()));
			List<Object> pages = new ArrayList<>();
			while (!"OptionsScreen".equals(game.screenName())) {
				Object intro = game.get(((Object[]) game.engine("screens"))[0], "current");
				// The intro screen may have no current page between pages, so null is skipped, and
				// contains stops a page shown for many frames from being added more than once.
				Object page = intro == null ? null : game.get(intro, "pageIndex");
				if (page != null && !pages.contains(page)) {
					pages.add(page);
				}
				game.frames(1);
			}
			assertEquals("[0, 1, 2]", pages.toString());

			Object options = game.get(((Object[]) game.engine("screens"))[0], "current");
			assertEquals("[开启声音, 关闭声音]", names((Vector<?>) game.get(options, "soundItems")));
			assertEquals(false, game.getStatic("unnamed.OptionsScreen", "inSubmenu"));
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			game.waitFor("title menu", () -> Boolean.TRUE.equals(game.getStatic("unnamed.OptionsScreen", "inSubmenu")));
			// DOWN then FIRE picks the second choice, which sets soundSetting to 0; SoundTest sees
			// 1 for the first choice.
			assertEquals(0, game.getStatic("unnamed.GameCanvas", "soundSetting"));
			assertEquals("[开始游戏, 继续游戏, 声音设置, 游戏帮助, 网络连接, 更多游戏, 退出游戏]",
					names((Vector<?>) game.get(options, "titleItems")));
		} finally {
			game.stop();
		}
	}

	/**
	 * Reads the name field of each item through a new GameDriver, used here only for its field
	 * access, and returns the list in its toString form.
	 */
	static String names(Vector<?> items) {
		List<Object> names = new ArrayList<>();
		for (Object item : items) {
			names.add(new GameDriver().get(item, "name"));
		}
		return names.toString();
	}
}
