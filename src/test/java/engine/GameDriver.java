package engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game in MicroEmulator's Headless runner, as its start command does, and drives
 * it by keys. The game's classes live in MicroEmulator's MIDlet class loader, so they are
 * reached by reflection.
 */
public class GameDriver {
	/**
	 * Negative key codes, as the emulator's display passes them to keyPressed.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public Object midlet;
	public Object canvas;
	/** No test plays longer than this, so a loop that waits on play cannot hang the run. */
	private final long deadline = System.currentTimeMillis() + 300000;

	public static GameDriver boot() {
		Headless.main(new String[] {"engine.GameMIDlet"});
		GameDriver game = new GameDriver();
		game.midlet = MIDletBridge.getCurrentMIDlet();
		// The canvas is created after the MIDlet starts, so it is polled for.
		game.waitFor("canvas", () -> game.get(game.midlet, "canvas") != null);
		game.canvas = game.get(game.midlet, "canvas");
		return game;
	}

	public void stop() {
		call(canvas, "shutdown");
	}

	/** Boots to the title menu with sound off. */
	public static GameDriver toTitle() {
		GameDriver game = boot();
		game.waitFor("sound question", () -> "OptionsScreen".equals(game.screenName()));
		// DOWN then FIRE takes the second answer to the sound question: sound off.
		game.press(DOWN);
		game.press(FIRE);
		game.waitFor("title menu", () -> Boolean.TRUE.equals(game.getStatic("unnamed.OptionsScreen", "inSubmenu")));
		return game;
	}

	/** Starts a new game from the title menu and waits for the first scene. */
	public static GameDriver newGame() {
		GameDriver game = toTitle();
		game.press(FIRE);
		game.waitForScene(0);
		return game;
	}

	/** From a new game, walks out of the village into the field. */
	public static GameDriver toField() {
		GameDriver game = newGame();
		game.walk(DOWN, 3);
		game.press(LEFT);
		game.waitForScene(1);
		return game;
	}

	/** Waits until a scene is shown, its opening script done; its frames count only once it has loaded. */
	public void waitForScene(int scene) {
		// A scene is ready when the map screen is active, its stage index matches and the hero
		// sprite exists; 20 frames and idle then let the opening script finish.
		waitFor("scene " + scene, () -> engine("activeScreen").equals(4) && engine("mapView.stageIndex").equals(scene)
				&& hero() != null);
		ticks(20);
		idle();
	}

	/** Fights until the battle screen closes: attacks with each hero, answers dialogs with the first option. */
	public void battle() {
		playUntil(new java.util.ArrayList<>(), () -> !engine("activeScreen").equals(3));
	}

	/** Waits for a hero's turn in battle, then picks a row of the command bar. */
	public void command(int row) {
		Object screen = screen(3);
		waitFor("a hero's turn", () -> {
			Object hero = get(screen, "selectedActor");
			if (dialogOpen() || (Integer) get(screen, "logMessages.size") > 0) {
				// A dialog with options is answered with SOFT_LEFT; a plain dialog or a log
				// message takes FIRE. Returning false keeps waiting.
				press(dialogOpen() ? (engine("dialog.options") == null ? FIRE : SOFT_LEFT) : FIRE);
				return false;
			}
			// A selected actor that is not mirrored, in phase 0, is taken as a hero awaiting a
			// command.
			return hero != null && !(Boolean) get(hero, "mirrored") && get(screen, "phase").equals(0)
					|| (Boolean) get(screen, "battleEnded") || !engine("activeScreen").equals(3);
		});
		if ((Boolean) get(screen, "battleEnded") || !engine("activeScreen").equals(3)) {
			return;
		}
		Object menu = get(screen, "menu");
		// Loops until the row is reached; if it never is, ticks stops the run at the deadline.
		while (!call(menu, "rowOf", 0).equals(row)) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Moves a menu's current list to a row. */
	public void select(Object menu, int row) {
		while (!call(menu, "rowOf", get(menu, "depth")).equals(row)) {
			press(DOWN);
		}
	}

	/** Plays on until the condition holds: attacks on each hero's turn, takes the first option, notes every dialog. */
	public void playUntil(java.util.List<Object> dialogs, Condition done) {
		// Capped at 2 minutes; past that, a waitFor that never holds fails after 30 s and lists
		// the dialogs seen.
		long end = System.currentTimeMillis() + 120000;
		while (!done.holds()) {
			if (System.currentTimeMillis() > end) {
				waitFor("the end of play after " + dialogs, () -> false);
			}
			if (dialogOpen()) {
				// Each dialog text is noted once.
				if (!dialogs.contains(engine("dialog.text"))) {
					dialogs.add(engine("dialog.text"));
				}
				press(engine("dialog.options") == null ? FIRE : SOFT_LEFT);
				continue;
			}
			Object screen = screen(3);
			Object hero = get(screen, "selectedActor");
			if (engine("activeScreen").equals(3) && (Integer) get(screen, "logMessages.size") > 0) {
				press(FIRE);
			} else if (engine("activeScreen").equals(3) && hero != null && !(Boolean) get(hero, "mirrored") && get(screen, "phase").equals(0)) {
				press(FIRE);
				press(FIRE);
			} else {
				ticks(1);
			}
		}
	}

	public void walk(int key, int steps) {
		for (int i = 0; i < steps; i++) {
			press(key);
		}
	}

	public Object screen(int index) {
		return ((Object[]) engine("screens"))[index];
	}

	public Object player(int index) {
		return ((java.util.Vector<?>) engine("players")).elementAt(index);
	}

	public int stat(Object fighter, int index, int slot) {
		return (Integer) call(fighter, "getStat", index, slot);
	}

	public Object item(int id) {
		return call(type("unnamed.DataCache"), "getItemDef", id);
	}

	public Object audio(String field) {
		return get(call(type("unnamed.AudioPlayer"), "getInstance"), field);
	}

	public Object engine(String path) {
		return get(get(canvas, "engine"), path);
	}

	public Object hero() {
		return call(engine("mapView"), "getSprite", 0);
	}

	public int heroX() {
		return (Short) get(hero(), "tileX");
	}

	public int heroY() {
		return (Short) get(hero(), "tileY");
	}

	/** The screen that the ScreenHolder shows, or null. */
	public String screenName() {
		Object current = get(((Object[]) engine("screens"))[0], "current");
		return current == null ? null : current.getClass().getSimpleName();
	}

	public void press(int key) {
		hold(key, 3);
	}

	/** Holds a key down for a number of the game's own frames. */
	public void hold(int key, int frames) {
		DisplayAccess display = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
		// One tick first, so the key press lands in a fresh frame.
		ticks(1);
		display.keyPressed(key);
		long end = System.currentTimeMillis() + 300;
		// Key events reach the game asynchronously, so this waits up to 300 ms for Flags to see
		// the key.
		while (((Number) call(type("unnamed.Flags"), "firstSetFlag")).intValue() < 0 && System.currentTimeMillis() < end) {
			frames(1);
		}
		ticks(frames);
		display.keyReleased(key);
		// Two ticks after the release, so the game sees the key go up.
		ticks(2);
	}

	/** Waits for the active screen to update a number of times; a new screen counts from its own start. */
	public void ticks(int n) {
		if (System.currentTimeMillis() > deadline) {
			throw new AssertionError("the test played past its time: screen " + engine("activeScreen"));
		}
		// One-element arrays, so the lambda can update them.
		long[] last = {Long.MIN_VALUE};
		long[] seen = {0};
		waitFor("frames", () -> {
			long now = tick();
			if (last[0] != Long.MIN_VALUE && now != last[0]) {
				// Forward counts the difference, so 10 to 13 counts 3. A counter that goes back,
				// from a new screen starting over, counts as one frame.
				seen[0] += now > last[0] ? now - last[0] : 1;
			}
			last[0] = now;
			// Also stops once the canvas has stopped running, so waits after exit do not time out.
			return seen[0] >= n || Boolean.FALSE.equals(get(canvas, "running"));
		});
	}

	private long tick() {
		Object screen = ((Object[]) engine("screens"))[(Integer) engine("activeScreen")];
		// ScreenHolder wraps the screen that actually updates.
		if (screen.getClass().getSimpleName().equals("ScreenHolder")) {
			screen = get(screen, "current");
		}
		// Screens name their frame counter differently; the first readable number is used.
		for (String name : new String[] {"frameCounter", "frameCount", "frame", "animTick", "timer", "frames"}) {
			try {
				return ((Number) get(screen, name)).longValue();
			} catch (RuntimeException e) {
				// another screen
			}
		}
		throw new IllegalStateException();
	}

	public void frames(int n) {
		try {
			// One game frame is 50 ms, as in the canvas loop.
			Thread.sleep(n * 50L);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean dialogOpen() {
		return !(Boolean) call(engine("dialog"), "isClosed");
	}

	/** Answers every dialog on the map with the option at the given row until the scripts are done. */
	public void talk(int option) {
		while (true) {
			// Done when no dialog is open, the map screen has been left, or no script is running.
			waitFor("a dialog or rest", () -> dialogOpen() || !engine("activeScreen").equals(4) || quiet());
			if (!dialogOpen()) {
				ticks(1);
				return;
			}
			if (engine("dialog.options") == null) {
				press(FIRE);
			} else {
				waitForOptions();
				// The option is picked by pressing RIGHT from the first one.
				for (int i = 0; i < option; i++) {
					press(RIGHT);
				}
				press(SOFT_LEFT);
			}
		}
	}

	/** Waits until a question is typed out: only then do its options take keys. */
	public void waitForOptions() {
		waitFor("the options", () -> dialogOpen() && engine("dialog.options") != null && !(Boolean) engine("dialog.typingDone"));
	}

	/** Waits until no script runs and no dialog or overlay is open, and the frame that took the last command is over. */
	public void idle() {
		waitFor("idle", this::quiet);
		ticks(1);
	}

	/** No script runs and no dialog or overlay is open. */
	public boolean quiet() {
		return ((Integer) engine("overlayCount")) == 0 && (Integer) get(engine("commands"), "size") == 0;
	}

	public void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + ": screen " + engine("activeScreen") + ", dialog "
						+ (dialogOpen() ? engine("dialog.text") : null) + ", battle phase " + get(screen(3), "phase")
						+ ", turn " + get(screen(3), "selectedActor") + ", log " + get(screen(3), "logMessages.size"));
			}
			frames(1);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public Object get(Object target, String path) {
		// Dotted paths walk fields: "dialog.text" reads the text field of the dialog field.
		for (String name : path.split("\\.")) {
			target = field(target.getClass(), name, target);
		}
		return target;
	}

	/** A game class, as the MIDlet's class loader holds it. */
	public Class<?> type(String className) {
		try {
			// Game classes must come from the MIDlet's loader; a class loaded by the test's own
			// loader would not match the game's objects.
			return midlet.getClass().getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public Object getStatic(String className, String name) {
		return field(type(className), name, null);
	}

	public void set(Object target, String name, Object value) {
		try {
			Field f = findField(target.getClass(), name);
			f.set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method; a Class as target calls its static method. */
	public Object call(Object target, String name, Object... args) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method with a matching name and argument count wins; overloads are not
				// told apart by type.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						// With a Class as target, the receiver is null, so only static methods
						// work.
						return m.invoke(target instanceof Class ? null : target, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException("no method " + name);
	}

	private static Object field(Class<?> type, String name, Object target) {
		try {
			return findField(type, name).get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		// Walks up the superclasses, so inherited private fields are found too.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}
}
