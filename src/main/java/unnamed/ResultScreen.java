/*
 * Shows the game's result: activation stops audio and sets result 0 if the first player is knocked
 * out, 1 otherwise. paint centres the matching label on black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Win/lose result screen. */
public final class ResultScreen extends Panel {
  private int result;
  private int frames;

  public ResultScreen(ScriptEngine engine) {
		super(engine);
  }

  public final void onActiveChanged(boolean active) {
		AudioPlayer.getInstance().stop();
    if (active) {
		 Fighter fighter;
		if ((fighter = (Fighter) owner.players.elementAt(0)).knockedOut) {
			result = 0;
		}
      if (!fighter.knockedOut) {
		result = 1;
      }
    }
  }

  public final void update() {
	// frames equals 32 on only one update, so the reset is enqueued once per count.
	if (result == 0 && frames == 32) {
		owner.enqueue(new String[]{"reset"}, true);
	}
	if (result == 1 && frames == 32) {
		owner.enqueue(new String[]{"reset"}, true);
	}
    frames++;
  }

  public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
	if (result == 0) {
    graphics.setColor(16777215);
		 String label = "\u6e38\u620f\u7ed3\u675f";
		graphics.drawString(label, (240 - GameUtils.textWidth(label)) / 2, 151, 0);
    }
	if (result == 1) {
    graphics.setColor(16777215);
		 String label = "\u6e38\u620f\u901a\u5173";
		graphics.drawString(label, (240 - GameUtils.textWidth(label)) / 2, 151, 0);
    }
  }
}
