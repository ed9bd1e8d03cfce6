/*
 * Shows three full-screen pages from /other.bin in turn, each centred on a white background.
 * Activation loads the pages and rewinds; deactivation unloads them, so paint needs an active
 * screen. After the last page, update asks the engine for "stage" with arguments "0" and "1".
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Intro screen showing a sequence of full-screen pages. */
public final class IntroScreen extends Panel {
  private int timer;
  private int pageIndex;
  private String[] pageNames = new String[]{"other_0", "other_1", "other_2"};

  public IntroScreen(ScriptEngine engine) {
		super(engine);
  }

  public final void onActiveChanged(boolean active) {
	if (active) {
		for (int i = 0; i < pageNames.length; i++) {
			DataCache.loadMap("/other.bin", pageNames[i]);
		}
		pageIndex = 0;
		timer = 0;
	} else {
		for (int i = 0; i < pageNames.length; i++) {
			DataCache.unloadMap(pageNames[i]);
		}
	}
  }

  public final void update() {
    // the last page stays twice as long
    int i = pageIndex == 2 ? 4 : 2;
    if (timer > 16 * i) {
      if (pageIndex < pageNames.length - 1) {
        pageIndex++;
        timer = 0;
      } else {
		owner.enqueue(new String[]{"stage", "0", "1"}, false);
      }
    }
	timer++;
  }

  public final void paint(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		 SpriteSheet sprite = DataCache.getMap(pageNames[pageIndex]);
		sprite.draw(graphics, (240 - sprite.getWidth()) / 2, (320 - sprite.getHeight()) / 2);
  }
}
