package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameConfig;

/**
 * MIDlet entry class for the game. Instantiates the engine and starts it up.
 */
public class GameMIDlet extends MIDlet {

	private static GameMIDlet instance;

	private GameCanvas canvas;

	// Returns the value of an application property/manifest attribute, or null.
	public static String readAppProperty(String name) {
		if (instance != null) {
			return instance.getAppProperty(name);
		} else {
			return null;
		}
	}

	public GameMIDlet() {
		// The latest instance is used by readAppProperty()
		instance = this;
	}

	public void startApp() {
		// startApp runs again after each resume, so an existing canvas means the game is already
		// running and no second canvas or thread is started.
		if (canvas != null) {
			return;
		}
		try {
			// Read game constant values
			GameConfig.load();
			// Create the rendering canvas
			canvas = new GameCanvas(this);
			// Hand control over to the canvas
			Display.getDisplay(this).setCurrent(canvas);
			// Start the canvas thread
			new Thread(canvas).start();
		} catch (Exception e) {
			// Any start-up failure ends the MIDlet instead of leaving it running with no screen.
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void pauseApp() {
		// Pausing is ignored
	}

	public void destroyApp(boolean unconditional) {
		// Let the canvas worry about its own cleanup
		canvas.shutdown();
	}

}
