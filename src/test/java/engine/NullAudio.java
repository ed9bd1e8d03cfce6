/*
 * Gives Java Sound a mixer provider whose single mixer is also its own output line: every line
 * request returns the same Card object, and writes sleep for as long as the audio would play. The
 * line format is 44.1 kHz, 16-bit, stereo, signed little-endian, so one frame is 4 bytes.
 */
package engine;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for test machines that have none: a mixer whose one output line plays into
 * nothing at the speed of real audio, so that the game's MIDI music can start.
 */
public class NullAudio extends MixerProvider {
	public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {Card.INFO}; }
	/**
	 * Each call builds a new Card, so open state and frame count belong to that mixer object.
	 */
	public Mixer getMixer(Mixer.Info info) { return new Card(); }

	static class Card implements Mixer, SourceDataLine {
		/**
		 * An anonymous subclass is used because Mixer.Info's constructor is protected.
		 */
		private static final Mixer.Info INFO = new Mixer.Info("null", "tests", "plays nothing", "1") { };
		private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));
		/**
		 * Starts as the line's one advertised format; open(format) replaces it and write then
		 * paces by the new frame size and rate.
		 */
		private AudioFormat format = ((DataLine.Info) LINE).getFormats()[0];
		private boolean open;
		private boolean running;
		private long frames;

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		/**
		 * Lists the line only when the asked-for info matches it.
		 */
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return LINE.matches(info); }
		/**
		 * Hands back this same object for any info, without checking it.
		 */
		public Line getLine(Line.Info info) { return this; }
		public int getMaxLines(Line.Info info) { return 1; }
		public Line[] getSourceLines() { return new Line[] {this}; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

		public Line.Info getLineInfo() { return LINE; }
		public void open() { open = true; }
		public void open(AudioFormat format) { this.format = format; open = true; }
		public void open(AudioFormat format, int bufferSize) { open(format); }
		/**
		 * Closing also stops the line, so isRunning and isActive read false.
		 */
		public void close() { open = false; running = false; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		/**
		 * No controls are offered, so any request for one throws.
		 */
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }

		public int write(byte[] b, int off, int len) {
			// Whole frames only: 4096 bytes make 1024 frames, and the sleep is 1024 * 1000 /
			// 44100, cut to 23 ms; leftover bytes short of a frame are counted in the returned
			// length but not in frames.
			int count = len / format.getFrameSize();
			frames += count;
			try {
				Thread.sleep((long) (count * 1000 / format.getFrameRate()));
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set for the caller; the write still reports all bytes
				// taken.
				Thread.currentThread().interrupt();
			}
			return len;
		}

		public void drain() { }
		public void flush() { }
		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return 4096; }
		/**
		 * Always reports 4096 bytes free, so the caller never waits on available and the pacing
		 * comes only from the sleep in write.
		 */
		public int available() { return 4096; }
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		/**
		 * Microseconds follow from frames and rate: 44100 frames at 44.1 kHz give 1,000,000.
		 */
		public long getMicrosecondPosition() { return (long) (frames * 1000000 / format.getFrameRate()); }
		public float getLevel() { return 0; }
	}
}
