/*
 * Drives the game from the thread that runs it: each pass advances the ScriptEngine one frame,
 * paints it and waits out a frame of about 50 ms. Key presses and releases are recorded in Flags
 * by key code, and paint draws through the same engine unless paused. resetGame stops audio,
 * clears both caches and swaps in a new engine; shutdown ends the loop by clearing running.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import engine.GameMIDlet;

/** The full-screen canvas: runs the engine's frame loop and passes keys into Flags. */
public final class GameCanvas extends Canvas implements Runnable {
  public static boolean started;
  // Sound level: 0 off, 1 low, 2 high (volume = level * 33)
  public static int soundSetting;
  public static boolean useProxy;
  public static int unlockedSlots;

  private GameMIDlet midlet;
  public ScriptEngine engine;
  private boolean paused;
  private boolean running = true;

  public GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    engine = new ScriptEngine(this);
  }

  public final void run() {
    while (running) {
      long start = System.currentTimeMillis();
      engine.updateFrame();
      repaint();
      // serviceRepaints blocks until the pending paint has run, so the time measured for the frame
      // includes drawing it.
      serviceRepaints();
      // Sleeps what is left of a 50 ms frame, but never less than 10 ms: a frame that took 20 ms
      // waits 30, one that took 45 ms waits 10 rather than 5.
      long wait = 50 - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(wait > 10 ? wait : 10);
      } catch (InterruptedException e) {
      }
    }
  }

  protected final void paint(Graphics graphics) {
    if (!paused) {
      engine.render(graphics);
    }
  }

  protected final void keyPressed(int key) {
    Flags.setFlag(true, key);
  }

  protected final void keyReleased(int key) {
    Flags.setFlag(false, key);
  }

  public final void setPaused(boolean paused) {
    this.paused = paused;
  }

  public final void resetInput() {
    Flags.clearFlags();
  }

  // Back to the title menu with a fresh engine and cleared caches.
  public final void resetGame() {
    AudioPlayer.getInstance().stop();
    DataCache.clearAll();
    FaceCache.clearCache();
    // run reads the engine field on every pass, so the loop goes on with the new engine without
    // restarting.
    engine = new ScriptEngine(this);
  }

  public final void exitGame() {
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  public final void shutdown() {
    // The loop exits after finishing the pass it is in.
    running = false;
    AudioPlayer.getInstance().stop();
  }

  public final boolean hasFlag(String name) {
    return GameMIDlet.readAppProperty(name) != null;
  }

  public final boolean openLink(String url) {
    try {
      return midlet.platformRequest(url);
    } catch (Exception e) {
      // Any exception from the request is reported as false.
      return false;
    }
  }
}
