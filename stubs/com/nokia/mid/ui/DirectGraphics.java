/*
 * Stand-in for the Nokia UI API's DirectGraphics (the phone's own API, served by no registry):
 * reads and draws pixel arrays in the ARGB 4444 format, 4 bits a channel in one short.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Reads the pixels of the mutable image behind the Graphics.
	 */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		// The format argument is ignored and ARGB 4444 is always used, whereas the Nokia class
		// also handles its other pixel formats.
		int[] argb = new int[width * height];
		((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 0xF) << 8 | (p >> 12 & 0xF) << 4 | (p >> 4 & 0xF));
			}
		}
	}

	/**
	 * Draws the pixels at (x, y), blending by their alpha when transparency is set. manipulation
	 * (flips and rotations) is not supported; the game passes 0.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				argb[row * width + col] = (p >> 12 & 0xF) * 0x11000000 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
			}
		}
		g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
