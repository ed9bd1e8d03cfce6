/*
 * Holds one screen built fresh from the inherited state each time it activates: an intro, options
 * or result screen. It forwards update and paint to that screen and drops it on deactivation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenHolder extends Panel {
	private Panel current;

	public ScreenHolder(ScriptEngine engine) {
		super(engine);
	}

	public final void onActiveChanged(boolean isActive) {
		if (isActive) {
			switch (state) {
				case 0:
					current = new IntroScreen(owner);
					break;
				case 1:
					current = new OptionsScreen(owner);
					break;
				case 2:
					current = new ResultScreen(owner);
			}

			current.onActiveChanged(true);
		} else {
			current.onActiveChanged(false);
			current = null;
			System.gc();
		}

	}

	public final void update() {
		Panel screen;
		// Does nothing while no screen is held, for example after deactivation.
		if ((screen = this.current) != null) {
			screen.update();
		}

	}

	public final void paint(Graphics graphics) {
		Panel screen;
		if ((screen = this.current) != null) {
			screen.paint(graphics);
		}

	}
}
