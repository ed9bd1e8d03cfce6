/*
 * Decodes an image from a stream into the shared GameUtils.readBuffer. It can slice the image into
 * equal frames numbered in row-major order. drawFrame clips to one frame rectangle and shifts the
 * whole image so that frame lands at the given point.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public Image image;
	private boolean tiled;
	private int frameWidth;
	private int frameHeight;
	private short[] frameX;
	private short[] frameY;

	/**
	 * For example, a 64x32 image with 16x16 frames has 4 columns and 2 rows, and frame 5 sits at
	 * (16,16). Any leftover right or bottom strip is not a frame.
	 */
	private void buildFrameOffsets() {
		int columns = image.getWidth() / frameWidth;
		int rows = image.getHeight() / frameHeight;
		frameX = new short[columns * rows];
		frameY = new short[columns * rows];
		int index = 0;

		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < columns; ++col) {
				frameX[index] = (short) (col * frameWidth);
				frameY[index] = (short) (row * frameHeight);
				++index;
			}
		}

	}

	public SpriteSheet(DataInputStream stream, int length) {
		image = loadImage(stream, length);
	}

	public SpriteSheet(DataInputStream stream, int length, int frameWidth, int frameHeight) {
		tiled = true;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		image = loadImage(stream, length);
		buildFrameOffsets();
	}

	/**
	 * Treats the image as a horizontal strip of frameCount frames, each the full image height.
	 */
	public SpriteSheet(DataInputStream stream, int length, int frameCount) {
		tiled = true;
		image = loadImage(stream, length);
		frameWidth = image.getWidth() / frameCount;
		frameHeight = image.getHeight();
		buildFrameOffsets();
	}

	private static Image loadImage(DataInputStream stream, int length) {
		int bytesRead = 0;

		try {
			// A positive length reads exactly that many bytes. Otherwise the method reads until
			// end of stream or until the buffer is full. If reading fails, the bytes gathered so
			// far are still decoded.
			if (length > 0) {
				stream.readFully(GameUtils.readBuffer, 0, bytesRead = length);
			} else {
				int read;
				while ((read = stream.read(GameUtils.readBuffer, bytesRead, GameUtils.readBuffer.length - bytesRead)) > 0) {
					bytesRead += read;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Image.createImage(GameUtils.readBuffer, 0, bytesRead);
	}

	public final int getWidth() {
		// Tiled sheets report the size of one frame rather than the whole image.
		return tiled ? frameWidth : image.getWidth();
	}

	public final int getHeight() {
		return tiled ? frameHeight : image.getHeight();
	}

	public final void draw(Graphics graphics, int x, int y) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(image, x, y, 0);
	}

	public final void drawFrame(Graphics graphics, int frame, int x, int y) {
		// The clip is left set to the frame, so callers reset it before later drawing.
		graphics.setClip(x, y, frameWidth, frameHeight);
		graphics.drawImage(image, x - frameX[frame], y - frameY[frame], 0);
	}
}
