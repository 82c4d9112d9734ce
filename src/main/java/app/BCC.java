/*
 * Acts as the MIDlet and central resource store for the game, with bitmap-font text wrapping and
 * animated sprite drawing built on that store. On first start it reads a "/res" index of asset
 * paths and type codes into parallel arrays, shows three splash images, then hands control to the
 * canvas on its own thread. Images, sounds and sprite groups are loaded lazily by resource index
 * and cached in those arrays until unloaded. Sprite groups are Object[3] of entry count, sheet
 * image and a short table whose per-entry frame counters drawEntryRaw advances in place, so every
 * drawer of a group shares its playback state. Tile records of seven shorts in a growable array
 * let callers draw and measure either plain images or sprite entries through one pointer.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.ByteArrays;

public class BCC extends MIDlet {
	/**
	 * Created in the constructor; loadSound, the text routines and unloadImage reach game state
	 * through canvas.logic, so the canvas must exist before any of them run.
	 */
	GameCanvas canvas;
	/**
	 * Set on the first startApp call so a later resume does not reload the index or replay the
	 * splashes.
	 */
	private boolean firstTime = false;
	/**
	 * Replaced by each splash image in turn before the canvas is repainted.
	 */
	public Image splash = null;
	private Thread systemThread;
	/**
	 * Parallel arrays indexed by resource index: types[i] is 0 for an image, 1 to 3 for a sound
	 * with a MIME type and 9 for a packed sprite table; images and groups are the caches loadImage
	 * and getSprite fill.
	 */
	private Object[][] groups;
	private Image[] images;
	private String[] paths;
	private byte[] types;
	private int[] gameKeys;

	public static int visibleEntries = 6;
	short[] animIds;
	/**
	 * Single-bit key masks set in startApp (up 1, down 2, left 4, right 8, fire 16, soft keys 32
	 * and 64), so several can be OR'd into one state word.
	 */
	public static int keyFire;
	public static int keySoftLeft;
	public static int keySoftRight;
	public static int keyLeft;
	public static int keyRight;
	public static int keyUp;
	public static int keyDown;
	/**
	 * The whole string table as one byte block; textOffsets[i] is where string i starts, textCount
	 * the number of strings and textSize the block length.
	 */
	private byte[] dataText;
	private int[] textOffsets;
	private int textCount;
	private int textSize;
	public boolean isPause = false;
	/**
	 * startApp always stores the longer canvas side here and the shorter in screenHeight, whatever
	 * the device orientation.
	 */
	public int screenWidth;
	public int screenHeight;
	public int posX;
	public int posY;
	public byte[] byteCert;

	/**
	 * The fixed seed makes randomInt yield the same sequence on every run.
	 */
	private Random rnd = new Random(1000L);

	/**
	 * Advance widths per glyph, indexed by character code minus 33; getGlyphWidths only ever
	 * returns set A.
	 */
	private byte[] atlasWidthsA;
	private byte[] atlasWidthsB;
	private byte[] atlasWidthsC;
	private byte[] atlasWidthsD;
	private byte[] atlasWidthsE;
	private int fontSpacingA;

	/**
	 * Glyph cell layout of the font atlas: cell width is image width / columns and cell height is
	 * image height / rows.
	 */
	private int gridColsA;
	private int gridRowsA;

	private int gridColsB;
	private int gridRowsB;
	private int gridColsC;
	private int gridRowsC;
	private int gridColsD;
	private int gridRowsD;
	private int gridColsE;
	private int gridRowsE;

	/**
	 * Records of seven shorts: [0] resource index, [1] sheet image index for a sprite or -1 for a
	 * plain image, [2] entry index or flag, [3..6] a source region or -1; tileCount is the next
	 * free slot in shorts.
	 */
	private short[] tiles;
	private short tileCount;
	private short tileCapacity;

	public BCC() {
		canvas = new GameCanvas(this);
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		if (!firstTime) {
			firstTime = true;

			Display.getDisplay(this).setCurrent(canvas);
			// For example a 240x320 canvas gives screenWidth 320 and screenHeight 240.
			if (canvas.getWidth() > canvas.getHeight()) {
				screenWidth = canvas.getWidth();
				screenHeight = canvas.getHeight();
			} else {
				screenWidth = canvas.getHeight();
				screenHeight = canvas.getWidth();
			}
			// drawAnchoredText compares x against posX to detect text centred on the screen.
			posX = screenWidth / 2;
			posY = screenHeight / 2;

			fontSpacingA = 3;
			gridColsA = 19;
			gridRowsA = 8;
			// The table has cols*rows slots (152 for font A); the copy loop throws if the width
			// list is longer, and unlisted slots stay 0.
			atlasWidthsA = new byte[gridColsA * gridRowsA];

			int[] fontDataA = { 2, 4, 6, 4, 8, 6, 2, 3, 3, 5, 6, 2, 3, 2, 3, 6, 2, 5, 5, 6,
					5, 6, 6, 4, 5, 2, 2, 3, 4, 3, 4, 7, 6, 5, 5, 5, 4, 4, 5, 5, 2, 5, 5, 4, 7,
					6, 5, 5, 5, 5, 4, 5, 5, 6, 8, 5, 5, 4, 3, 3, 3, 3, 9, 2, 5, 5, 4, 5, 5, 5, 4,
					5, 2, 4, 5, 2, 6, 5, 5, 5, 5, 4, 4, 4, 6, 5, 7, 4, 5, 3, 4, 2, 4, 4, 0, 6, 6,
					5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 4, 2, 6, 6, 4, 8, 8, 5, 5, 5, 6, 6, 5, 5, 5, 5,
					5, 5, 5, 5, 5, 2, 5, 6, 5, 6, 5, 5, 4 };
			for (int i = 0; i < fontDataA.length; i++) {
				atlasWidthsA[i] = (byte) fontDataA[i];
			}

			gridColsB = 19;
			gridRowsB = 5;
			atlasWidthsB = new byte[gridColsB * gridRowsB];
			int[] fontDataB = { 4, 7, 9, 7, 13, 11, 4, 4, 4, 7, 8, 4, 6, 3, 5, 9, 3, 8, 8, 9, 8, 9, 8,
					9, 9, 3, 4, 4, 6, 4, 8, 12, 10, 8, 8, 8, 7, 7, 8, 8, 3, 8, 9, 7, 12, 9, 9, 8, 10, 9,
					8, 8, 9, 10, 13, 9, 8, 7, 4, 5, 4, 7, 16, 3, 8, 7, 7, 7, 8, 7, 8, 8, 3, 6, 7, 3,
					11, 7, 8, 7, 7, 6, 6, 5, 7, 8, 11, 9, 8, 6, 6, 2, 6, 4 };
			for (int i = 0; i < fontDataB.length; i++) {
				atlasWidthsB[i] = (byte) fontDataB[i];
			}

			gridColsC = 19;
			gridRowsC = 5;
			atlasWidthsC = new byte[gridColsC * gridRowsC];
			int[] fontDataC = { 4, 5, 9, 7, 13, 11, 3, 4, 4, 7, 9, 3, 5, 4, 4, 9, 4, 8, 8, 9, 8, 9, 8,
					9, 9, 3, 3, 4, 6, 4, 8, 12, 10, 8, 8, 8, 7, 7, 8, 8, 3, 7, 9, 7, 11, 9, 9, 8, 9, 8,
					8, 9, 8, 9, 13, 10, 9, 8, 4, 4, 4, 7, 16, 3, 8, 7, 7, 7, 8, 7, 7, 8, 3, 6, 8, 3,
					11, 7, 8, 8, 8, 6, 7, 5, 8, 8, 11, 9, 9, 6, 6, 2, 6, 5 };
			for (int i = 0; i < fontDataC.length; i++) {
				atlasWidthsC[i] = (byte) fontDataC[i];
			}

			gridColsD = 19;
			gridRowsD = 5;
			atlasWidthsD = new byte[gridColsD * gridRowsD];
			int[] fontDataD = { 3, 5, 7, 8, 10, 8, 3, 5, 5, 5, 7, 4, 5, 3, 6, 8, 6, 8, 7, 7, 7, 8,
					7, 8, 7, 3, 4, 8, 8, 8, 7, 10, 9, 8, 8, 9, 8, 8, 9, 9, 4, 7, 8, 7, 10, 8, 9, 9, 9,
					9, 8, 8, 9, 9, 12, 8, 8, 8, 4, 6, 4, 7, 8, 4, 7, 8, 7, 8, 8, 6, 8, 8, 4, 5, 7, 4,
					10, 7, 8, 8, 7, 5, 7, 6, 7, 8, 10, 7, 7, 7, 5, 3, 5, 8 };
			for (int i = 0; i < fontDataD.length; i++) {
				atlasWidthsD[i] = (byte) fontDataD[i];
			}

			gridColsE = 19;
			gridRowsE = 5;
			atlasWidthsE = new byte[gridColsE * gridRowsE];

			int[] fontDataE = { 3, 5, 7, 8, 10, 8, 3, 5, 5, 5, 7, 4, 5, 3, 6, 8, 6, 8, 7, 7, 7,
					8, 7, 8, 7, 3, 4, 8, 8, 8, 7, 10, 9, 8, 8, 9, 8, 8, 9, 9, 4, 7, 8, 7, 10, 8, 9, 9, 9,
					9, 8, 8, 9, 9, 12, 8, 8, 8, 4, 6, 4, 7, 8, 4, 7, 8, 7, 8, 8, 6, 8, 8, 4, 5, 7, 4, 10,
					7, 8, 8, 7, 5, 7, 6, 7, 8, 10, 7, 7, 7, 5, 3, 5, 8 };
			for (int i = 0; i < fontDataE.length; i++) {
				atlasWidthsE[i] = (byte) fontDataE[i];
			}

			byteCert = getAppProperty("MIDlet-Version").getBytes();
			try {
				// "/res" layout: a signed count byte, count name lengths, the names, then count
				// type bytes; signed reads cap the count and each name length at 127.
				DataInputStream dis = new DataInputStream(
						getClass().getResourceAsStream("/res"));
				int count = dis.readByte();
				byte[] sizes = new byte[count];
				dis.read(sizes);
				paths = new String[count];
				groups = new Object[count][];
				images = new Image[count];
				for (int i = 0; i < count; i++) {
					byte[] name = new byte[sizes[i]];
					dis.read(name);
					paths[i] = new String(name);
					groups[i] = null;
					images[i] = null;
				}
				types = new byte[count];
				dis.read(types);
				dis.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			gameKeys = new int[7];
			gameKeys[0] = Canvas.UP;
			gameKeys[1] = Canvas.DOWN;
			gameKeys[2] = Canvas.LEFT;
			gameKeys[3] = Canvas.RIGHT;
			gameKeys[4] = Canvas.FIRE;
			gameKeys[5] = Canvas.GAME_A;
			gameKeys[6] = Canvas.KEY_NUM0;

			// Masks are distinct powers of two so the game logic can test them with bitwise AND.
			keyFire = 16;
			keySoftLeft = 32;
			keySoftRight = 64;
			keyUp = 1;
			keyDown = 2;
			keyLeft = 4;
			keyRight = 8;
			animIds = new short[33];
			animIds[0] = 0;
			animIds[1] = 1;
			animIds[2] = 88;
			animIds[3] = 155;
			animIds[4] = 150;
			animIds[5] = 141;
			animIds[6] = 164;
			animIds[7] = 96;
			animIds[8] = 0;
			animIds[9] = 1;
			animIds[10] = 2;
			animIds[11] = 3;
			animIds[12] = 4;
			animIds[13] = 5;
			animIds[14] = 6;
			animIds[15] = 54;
			animIds[16] = 9;
			animIds[17] = 10;
			animIds[18] = 42;
			animIds[19] = 3;
			animIds[20] = 0;
			animIds[21] = 56;
			animIds[22] = 27;
			animIds[23] = 2;
			animIds[24] = 6;
			animIds[25] = 0;
			animIds[26] = 1;
			animIds[27] = 3;
			animIds[28] = 4;
			animIds[29] = 5;
			animIds[30] = 7;
			animIds[31] = 8;
			animIds[32] = 9;
			// repaint plus serviceRepaints forces each splash to be painted before the pause;
			// startApp only returns after all three pauses, and the splash images stay cached in
			// images.
			splash = loadImage(5);
			canvas.repaint();
			canvas.serviceRepaints();
			sleepMillis(2000);

			splash = loadImage(6);
			canvas.repaint();
			canvas.serviceRepaints();
			sleepMillis(2000);

			splash = loadImage(7);
			canvas.repaint();
			canvas.serviceRepaints();
			sleepMillis(2000);

			// Started only after the index is built, since the canvas loop loads resources through
			// it.
			systemThread = new Thread(canvas);
			systemThread.start();
		}
	}

	private static void sleepMillis(int ms) {
		// An interrupt is printed and swallowed, so the pause can end early.
		try {
			Thread.sleep(2000L);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	final Image loadImage(int index) {
		// Only type 0 entries are decoded; for any other type the cached slot is returned as is,
		// which is null unless set elsewhere.
		if (images[index] == null) {
			if ((types[index] == 0)) {
				try {
					images[index] = Image.createImage(paths[index]);
				} catch (IOException e) {
					e.printStackTrace();
					// The slot stays null on failure, so the next call tries to decode again.
					return null;
				}
			}
		}
		return images[index];
	}

	final Player loadSound(int index) {
		String mime = null;
		// Types 1, 2 and 3 map to a MIME type; any other type gives no player.
		switch (types[index]) {
			case 1:
				mime = "audio/midi";
				break;
			case 2:
				mime = "audio/X-wav";
				break;
			case 3:
				mime = "audio/mpeg";
				break;
		}
		if (mime != null) {
			try {
				// Cleared first so a failed creation leaves musicPlayer null; every call builds a
				// new Player, none is cached.
				canvas.logic.musicPlayer = null;
				InputStream in = "".getClass().getResourceAsStream(paths[index]);
				canvas.logic.musicPlayer = Manager.createPlayer(in, mime);
				return canvas.logic.musicPlayer;
			} catch (IOException e) {
				return null;
			} catch (MediaException e) {
				return null;
			}
		}
		return null;
	}

	// Builds the sprite table: five shorts per animation entry, then seven shorts per frame
	// (anchor, cell, tile, width, height, source x, source y).
	private Object[] loadSprite(int spriteIndex, int imageIndex) {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(paths[spriteIndex]));
		Object[] group = null;
		byte[] rule;
		int[] arrays;
		try {
			// File layout: two skipped shorts, a byte count turned into an int count by >> 2,
			// twelve rule bytes, then the packed ints.
			dis.readShort();
			dis.readShort();
			int size = dis.readInt();
			size >>= 2;

			rule = new byte[12];
			for (int i = 0; i < 12; i++) {
				rule[i] = dis.readByte();
			}

			arrays = new int[size];
			for (int i = 0; i < size; i++) {
				arrays[i] = dis.readInt();
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		Image img = loadImage(imageIndex);

		// Each read below advances its bit position by the matching rule byte, so the rule bytes
		// act as field widths; rule[4] is the frame-count field, rule[7..9] the frame fields, and
		// rule[11] the entry count read as unsigned.
		int frameBits = rule[7] + rule[8] + rule[9];
		int cellBits = rule[0] + rule[1] + rule[2] + rule[3] + rule[5] + rule[6];
		int entryCount = rule[11];
		if (entryCount < 0) {
			entryCount += 256;
		}
		// Each entry starts with a 16-bit pointer at bit j*16, so cell records begin after all
		// pointers; 10 entries put the first cell at bit 160.
		int cellBase = entryCount << 4;
		// A first pass sizes the table exactly: one slot, five per entry and seven per frame, e.g.
		// 3 entries with 2, 4 and 1 frames need 1 + 15 + 49 = 65 shorts.
		int count = 1 + entryCount * 5;
		int i = 0;
		while (i < entryCount) {
			count += LayoutScreen.readBits(arrays, LayoutScreen.readBits(arrays, i << 4, 16), rule[4]) * 7;
			i++;
		}
		short[] table = new short[count];
		// Frame records are written after every five-short entry header, and each header's third
		// slot records where its frames begin.
		int framePos = entryCount * 5;
		int entryPos = 0;
		int j = 0;
		while (j < entryCount) {
			int frames = LayoutScreen.readBits(arrays, LayoutScreen.readBits(arrays, j << 4, 16), rule[4]);
			table[entryPos++] = (short) frames;
			table[entryPos++] = 0;
			table[entryPos++] = (short) framePos;
			table[entryPos++] = 0;
			table[entryPos++] = 0;
			int k = 0;
			while (k < frames) {
				int frameList = LayoutScreen.readBits(arrays, j << 4, 16);
				// Frame k sits after the count field at pointer + rule[4] + k * frameBits.
				int bit = frameList + k * frameBits;
				bit += rule[4];

				int anchor = LayoutScreen.readBits(arrays, bit, rule[7]);
				bit += rule[7];
				int cell = LayoutScreen.readBits(arrays, bit, rule[8]);
				bit += rule[8];
				int tile = LayoutScreen.readBits(arrays, bit, rule[9]);

				// The frame's cell number picks a cell record; its tile index is split over the
				// cell's column count, e.g. columns 4, tile 6, 16x16 cells at origin (0, 32) give
				// col 2, row 1 and source (32, 48). A zero column count throws.
				int cellBit = cellBase + cellBits * cell;

				int ox = LayoutScreen.readBits(arrays, cellBit, rule[0]);
				cellBit += rule[0];
				int oy = LayoutScreen.readBits(arrays, cellBit, rule[1]);
				cellBit += rule[1];
				int cw = LayoutScreen.readBits(arrays, cellBit, rule[2]);
				cellBit += rule[2];
				int ch = LayoutScreen.readBits(arrays, cellBit, rule[3]);
				cellBit += rule[3];
				int columns = LayoutScreen.readBits(arrays, cellBit, rule[5]);

				int col = tile % columns;
				int row = tile / columns;
				int srcX = ox + (col * cw);
				int srcY = oy + (row * ch);

				table[framePos++] = (short) anchor;
				table[framePos++] = (short) cell;
				table[framePos++] = (short) tile;
				table[framePos++] = (short) cw;
				table[framePos++] = (short) ch;
				table[framePos++] = (short) srcX;
				table[framePos++] = (short) srcY;

				k++;
			}
			j++;
			// The group is built inside the entry loop, so a rule with zero entries returns null;
			// group[1] is null if the sheet image failed to load.
			group = new Object[3];
			group[0] = new short[] { (short) entryCount };
			group[1] = img;
			group[2] = table;
		}
		return group;
	}

	public final Object[] getSprite(int id, int imageIndex) {
		// Built once per id; the sheet index of the first successful call is fixed for the cached
		// group, and non-sprite ids or non-image sheets return the cached slot or null.
		if (this.groups[id] == null) {
			if ((types[id] == 9)) {
				if (types[imageIndex] == 0) {
					this.groups[id] = loadSprite(id, imageIndex);
				}
			}
		}
		return this.groups[id];
	}

	public final int getImageWidth(int ptr) {
		int width = 0;
		// Sprite tiles use half the current frame's width of entry tiles[ptr+2] (a 24-pixel frame
		// gives 12); plain tiles use a positive stored width, else the decoded image width.
		if (tiles[ptr + 1] > -1) {
			Object[] group = getSprite(tiles[ptr], tiles[ptr + 1]);
			width = getFrameWidth(group, tiles[ptr + 2], ((short[]) group[2])[tiles[ptr + 2] * 5 + 1]) / 2;
		} else if (tiles[ptr + 5] > 0) {
			width = tiles[ptr + 5];
		} else {
			width = loadImage(tiles[ptr]).getWidth();
		}
		return width;
	}

	public final int getImageHeight(int ptr) {
		int height = 0;
		if (tiles[ptr + 1] > -1) {
			Object[] group = getSprite(tiles[ptr], tiles[ptr + 1]);
			height = getFrameHeight(group, tiles[ptr + 2], ((short[]) group[2])[tiles[ptr + 2] * 5 + 1]) / 2;
		} else if (tiles[ptr + 6] > 0) {
			height = tiles[ptr + 6];
		} else {
			height = loadImage(tiles[ptr]).getHeight();
		}
		return height;
	}

	public final int randomInt(int range) {
		// Zero returns 0 because nextInt rejects a zero bound; negative ranges use their
		// magnitude, giving 0 to |range| - 1, but Integer.MIN_VALUE stays negative under abs and
		// makes nextInt throw.
		return (range != 0) ? this.rnd.nextInt(Math.abs(range)) : 0;
	}

	public final Image getTileImage(int ptr) {
		return loadImage(tiles[ptr]);
	}

	public static int readInt(byte[] data, int offset) {
		// Big-endian; the masks strip sign extension from each byte, e.g. bytes 12 34 56 78 (hex)
		// give 0x12345678. Needs four bytes from offset.
		return 0 | (data[offset++] << 24 & 0xFF000000)
				| (data[offset++] << 16 & 0x00FF0000)
				| (data[offset++] << 8 & 0x0000FF00)
				| (data[offset] & 0x000000FF);
	}

	/**
	 * Inverse of readInt: most significant byte first.
	 */
	public static byte[] intToBytesBE(int value) {
		byte[] data = new byte[4];
		data[0] = (byte) (value >>> 24);
		data[1] = (byte) (value >> 16);
		data[2] = (byte) (value >> 8);
		data[3] = (byte) (value);
		return data;
	}

	public static byte[] shortToBytesBE(short value) {
		byte[] data = new byte[2];
		data[0] = (byte) (value >> 8);
		data[1] = (byte) (value);
		return data;
	}

	/**
	 * Pairs with shortToBytesBE; bytes FF 80 (hex) give (short) 0xFF80, which is -128.
	 */
	public static short readShort(byte[] data, int offset) {
		return (short) (0 | (data[offset++] << 8 & 0x0000FF00)
				| (data[offset] & 0x000000FF));
	}

	final void drawImageById(Graphics g, int ptr, int x, int y, int anchor) {
		// A sheet index of -1 selects the plain-image branch, and -1 at ptr+3 means draw the whole
		// image or current frame rather than a region.
		if (tiles[ptr + 1] > -1) {
			Object[] group = getSprite(tiles[ptr], tiles[ptr + 1]);
			if (tiles[ptr + 3] == -1) {
				drawEntry(g, group, tiles[ptr + 2], x, y, anchor);
			} else {
				drawEntryClipped(g, group, tiles[ptr + 2], -1, tiles[ptr + 3], tiles[ptr + 4], tiles[ptr + 5], tiles[ptr + 6], x, y, anchor);
			}
		} else {
			Image img = loadImage(tiles[ptr]);
			if (tiles[ptr + 3] == -1) {
				g.drawImage(img, x, y, anchor);
			} else {
				g.drawRegion(img, tiles[ptr + 3], tiles[ptr + 4], tiles[ptr + 5], tiles[ptr + 6], 0, x, y, anchor);
			}
		}
	}

	final void drawTileImage(Graphics g, int ptr, int x, int y, int anchor) {
		// Here ptr is a resource index, not a tile record; the image is drawn with TOP|LEFT
		// (0x14).
		if (loadImage(ptr) != null) {
			g.drawImage(loadImage(ptr), x, y, 0x14);
		}
	}

	public final byte[] getTextBytes(int ptr) {
		// The last string ends at textSize; e.g. offsets {0, 5, 12}, textSize 20 and ptr 1 copy
		// bytes 5 to 11 into an 8-byte array whose final byte is 0. loadTextData must have run
		// first.
		int start = textOffsets[ptr];
		int end = ptr + 1 < textCount ? textOffsets[ptr + 1] : textSize;
		byte[] output = new byte[end - start + 1];
		System.arraycopy(dataText, start, output, 0, end - start);
		output[end - start] = 0;
		return output;
	}

	private int getCellCols(Image img) {
		// Only the current font tile image is recognised, by reference; any other image gives -1
		// or null and breaks the text routines, so callers must pass that exact Image.
		if (img == getTileImage(this.canvas.logic.fontTile)) {
			return gridColsA;
		}
		return -1;
	}

	final int getCellRows(Image img) {
		if (img == getTileImage(this.canvas.logic.fontTile)) {
			return gridRowsA;
		}
		return -1;
	}

	private byte[] getGlyphWidths(Image img) {
		if (img == getTileImage(this.canvas.logic.fontTile)) {
			return atlasWidthsA;
		}
		return null;
	}

	private int measureLine(Image img, byte[] buffer, int start, int end, int maxWidth) {
		int maxGlyph = (getCellCols(img) * getCellRows(img));
		int len = 0;
		for (int i = start; i < end; i++) {
			// Bytes are read unsigned and mapped to glyph index code - 33 ('A', 65, becomes 32);
			// spaces use the space width and other codes outside the table add nothing.
			int c = buffer[i];
			if (c == 32) {
				len += getSpaceWidth(img);
				continue;
			}
			if (c < 0) {
				c += 256;
			}
			c -= 33;
			if (c < 0 || c >= maxGlyph) continue;
			len += getGlyphWidths(img)[c];
		}
		// Clamped so a caller's width limit is never exceeded.
		return len > maxWidth ? maxWidth : len;
	}

	private int getSpaceWidth(Image img) {
		if (img == getTileImage(this.canvas.logic.fontTile)) {
			return fontSpacingA;
		}
		return -1;
	}

	/**
	 * Runs the same greedy word wrap as drawWrappedText without drawing and returns the widest
	 * resulting line.
	 */
	final int measureWrapped(Image img, byte[] buffer, int maxWidth) {
		int maxGlyph = (getCellCols(img) * getCellRows(img));
		byte[] widths = getGlyphWidths(img);
		int len = ByteArrays.length(buffer);
		int off = 0;
		int wordStart = -1;
		int wrapStart = 0;
		int maxUsed = 0;
		for (int i = 0; i < len; i++) {
			int t = buffer[i];
			byte off2 = 0;
			if (t < 0) {
				t += 256;
			}
			if (t >= 33) {
				off2 = 33;
			}
			t -= off2;
			if (t >= 0 && t < maxGlyph) {
				off += widths[t];
			}
			byte c = buffer[i];
			// A line breaks when the running width plus one reaches the limit or at CR/LF, at the
			// last space seen after the current line start; the finished line is remeasured
			// exactly with measureLine.
			if (off + 1 >= maxWidth || c == 10 || c == 13) {
				if (c == 10 || c == 13) {
					wordStart = i;
				}
				if (wordStart > wrapStart || c == 10 || c == 13) {
					int start = wrapStart;
					wrapStart = wordStart + 1;
					off = measureLine(img, buffer, start, wrapStart, maxWidth);
					if (maxUsed < off) {
						maxUsed = off;
					}
				}
			}
			if (c == 32) {
				wordStart = i;
			}
		}
		// The tail after the last break is measured too, so single-line text still yields its
		// width.
		off = measureLine(img, buffer, wrapStart, len, maxWidth);
		if (maxUsed < off) {
			maxUsed = off;
		}
		return maxUsed;
	}

	// Draws one line of glyphs from the font atlas; chopT/chopB cut rows off a partly visible line.
	final void drawTextRun(Graphics g, Image img, byte[] buffer, int start, int len, int x, int y, int anchor, int chopT, int chopB) {
		// The clip is reset to the full screen, with sides swapped when the logic is in portrait,
		// so earlier clipping does not hide text.
		if (this.canvas.logic.portrait) {
			g.setClip(0, 0, this.screenHeight, this.screenWidth);
		} else {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
		int wImg = img.getWidth();
		int colsImg = getCellCols(img);
		int rowsImg = getCellRows(img);
		int maxGlyph = colsImg * rowsImg;
		int wGlyph = wImg / colsImg;

		int hImg = img.getHeight();
		int hGlyph = hImg / rowsImg;

		int end = start + len;
		int runWidth = measureLine(img, buffer, start, end, 999999);
		int deltaChopT = 0;
		// With chopB set, only the bottom chopB rows are drawn (hGlyph 10, chopB 4: source offset
		// 6, height 4, at y + 6); otherwise the top hGlyph - chopT rows are drawn (chopT 3 keeps 7
		// rows).
		if (chopB != 0) {
			deltaChopT = chopB - (hGlyph - chopT);
			chopB = hGlyph - chopB;
		}
		// Unless LEFT (4) is set, RIGHT (8) shifts left by the run width and HCENTER (1) by half;
		// unless TOP (16) is set, BOTTOM (32) or BASELINE (64) shifts up one cell and VCENTER (2)
		// half a cell.
		if ((anchor & 0x4) <= 0) {
			if ((anchor & 0x8) > 0) {
				x -= runWidth;
			} else if ((anchor & 0x1) > 0) {
				x -= runWidth >> 1;
			}
		}
		if ((anchor & 0x10) <= 0) {
			if ((anchor & 0x20) > 0 || (anchor & 0x40) > 0) {
				y -= hGlyph;
			} else if ((anchor & 0x2) > 0) {
				y -= hGlyph >> 1;
			}
		}
		int spaceW = getSpaceWidth(img);
		for (int i = 0; i < len; i++) {
			int c = buffer[start + i];
			if (c == 32) {
				x += spaceW;
				continue;
			}
			if (c < 0) {
				c += 256;
			}
			c -= 33;
			if (c < 0 || c >= maxGlyph) continue;
			// Glyphs are cut from a fixed-size cell but advanced by their own table width, so
			// narrow glyphs overlap the spare cell area.
			int srcX = (c % colsImg) * wGlyph;
			int srcY = (c / colsImg) * hGlyph;
			g.drawRegion(img, srcX, srcY + chopB, wGlyph, hGlyph - chopT + deltaChopT, 0, x, y + chopB, 0x14);
			x += getGlyphWidths(img)[c];
		}
	}

	final void drawTextAt(Graphics g, Image img, int idx, int x, int y, int anchor) {
		int w = 0;
		int h = 0;
		// The box is twice the distance to the nearer side edge so centred text fits, e.g. x 100
		// on a 320 screen gives 200 and x 250 gives 140; text is laid out TOP|HCENTER (17).
		w = x > this.screenWidth - x ? 2 * (this.screenWidth - x) : x * 2;
		h = this.screenHeight - y;
		drawWrappedText(g, img, getTextBytes(idx), x, y, w, h, 0, 17, true);
	}

	final void drawAnchoredText(Graphics g, Image img, byte[] buffer, int x, int y, int anchor) {
		int w = 0;
		int h = 0;
		// HCENTER uses the distance to the nearer edge, except at the screen centre, where the
		// panel interior width comes from the background, edge image and panel sprite frame; when
		// no horizontal or vertical bit matches, that limit stays 0.
		if ((anchor & 0x1) == 1) {
			if (x != this.posX) {
				w = x > this.screenWidth - x ? this.screenWidth - x : x;
			} else {
				w = this.canvas.logic.backgroundImage.getWidth()
						- (this.canvas.logic.edgeImage.getWidth() << 1)
						- (getFrameWidth(this.canvas.logic.panelSprites, 9, 0) << 1) + 2;
			}
		} else if ((anchor & 0x4) == 4) {
			w = this.screenWidth - x;
		} else if ((anchor & 0x8) == 8) {
			w = x;
		}
		if ((anchor & 0x2) == 2) {
			h = y > this.screenHeight - y ? this.screenHeight - y : y;
		} else if ((anchor & 0x10) == 16) {
			h = this.screenHeight - y;
		} else if ((anchor & 0x20) == 32) {
			h = y;
		}
		drawWrappedText(g, img, buffer, x, y, w, h, 0, anchor, true);
	}

	/**
	 * Returns the number of wrapped lines; with render false it only counts, which the measuring
	 * methods rely on. wrapOfs scrolls the text up by that many pixels.
	 */
	final int drawWrappedText(Graphics g, Image img, byte[] buffer, int x, int y, int maxW, int maxH, int wrapOfs, int anchor, boolean render) {
		int colsImg = getCellCols(img);
		int rowsImg = getCellRows(img);
		int maxGlyph = colsImg * rowsImg;

		int wImg = img.getWidth();
		int wGlyph = wImg / colsImg;

		int hImg = img.getHeight();
		int hGlyph = hImg / rowsImg;

		byte[] widths = getGlyphWidths(img);
		int len = ByteArrays.length(buffer);

		int top = y;
		int bottom = y + maxH;
		int totalLineW = 0;
		int wordStart = -1;
		int wrapStart = 0;
		int lineCount = 0;
		int lineY = y - wrapOfs;
		for (int k = 0; k < len; k++) {
			int dy1 = 0;
			int dy2 = 0;
			int t = buffer[k];
			byte off = 0;
			if (t < 0) {
				t += 256;
			}
			if (t >= 33) {
				off = 33;
			}
			t -= off;
			if (t >= 0 && t < maxGlyph) {
				totalLineW += widths[t];
			}
			byte c = buffer[k];
			if (totalLineW + 1 >= maxW || c == 10 || c == 13) {
				if (c == 10 || c == 13) {
					wordStart = k;
				}
				// Lines wholly outside top - hGlyph to bottom are skipped but still counted; edge
				// lines are trimmed, e.g. hGlyph 10, bottom 50 and lineY 45 give dy1 5 (top 5
				// rows), and top 0 with lineY -4 gives dy2 6 (bottom 6 rows at y 0).
				if (lineY > top - hGlyph && lineY < bottom) {
					if (lineY > bottom - hGlyph) {
						dy1 = lineY - (bottom - hGlyph);
					} else if (lineY < top) {
						dy2 = lineY - (top - hGlyph);
					}
					if (render && wordStart > wrapStart) {
						drawTextRun(g, img, buffer, wrapStart, wordStart - wrapStart, x, lineY - 1, anchor, dy1, dy2);
					}
				}
				// With no space or newline after the line start, no break happens and the word
				// keeps growing past maxW.
				if (wordStart > wrapStart) {
					lineY += hGlyph;
					wrapStart = wordStart + 1;
					// The carried width of the next line is estimated as full cell widths for the
					// characters already passed since the break.
					totalLineW = (k - wrapStart) * wGlyph;
					if (totalLineW < 0) {
						totalLineW = 0;
					}
					lineCount++;
				}
			}
			if (c == 32) {
				wordStart = k;
			}
		}
		int dy1 = 0;
		int dy2 = 0;
		// The text after the last break is drawn and counted here.
		if (wrapStart < len) {
			if (lineY >= top - hGlyph && lineY <= bottom) {
				if (lineY > bottom - hGlyph) {
					dy1 = lineY - (bottom - hGlyph);
				} else if (lineY < top) {
					dy2 = lineY - (top - hGlyph);
				}
				if (render) {
					drawTextRun(g, img, buffer, wrapStart, len - wrapStart, x, lineY, anchor, dy1, dy2);
				}
			}
			lineCount++;
		}
		return lineCount;
	}

	final int drawText(Graphics g, Image img, int idx, int x, int y, int maxW, int maxH, int wrapOfs, int anchor) {
		// This index takes its text from the current item of GameScreen's event queue instead of
		// the string table.
		if (idx == 387) {
			return drawWrappedText(g, img, GameScreen.eventQueue.elementAt(GameScreen.currentIconIndex).toString().getBytes(), x, y, maxW, maxH, wrapOfs, anchor, true);
		}
		return drawWrappedText(g, img, this.getTextBytes(idx), x, y, maxW, maxH, wrapOfs, anchor, true);
	}

	final int drawText(Graphics g, Image img, byte[] buffer, int x, int y, int maxW, int maxH, int wrapOfs, int anchor) {
		return drawWrappedText(g, img, buffer, x, y, maxW, maxH, wrapOfs, anchor, true);
	}

	final int getRowCount(Image img) {
		// Gives the glyph cell height in pixels, not a line count.
		return img.getHeight() / getCellRows(img);
	}

	final int textHeightForScreen(Image img, byte[] buffer) {
		return measureHeight(img, buffer, this.screenWidth, this.screenHeight);
	}

	final int measureHeight(Image img, byte[] buffer, int maxW, int maxH) {
		// Cell height times the counted lines, e.g. 3 lines of 10-pixel cells give 30.
		return img.getHeight() / getCellRows(img) * drawWrappedText(null, img, buffer, 0, 0, maxW, maxH, 0, 20, false);
	}

	final int textHeightFlag(Image img, byte[] buffer, int maxW, int maxH, boolean render) {
		return img.getHeight() / getCellRows(img) * drawWrappedText(null, img, buffer, 0, 0, maxW, maxH, 0, 20, false);
	}

	public final String getImagePath(int imageIndex) {
		return this.paths[imageIndex];
	}

	public final void clearTextData() {
		// Dropping the table lets loadTextData read a new file; the yield and gc give the runtime
		// a chance to reclaim it at once.
		this.dataText = null;
		Thread.yield();
		System.gc();
	}

	public final void loadTextData(String assetPath) {
		if (this.dataText == null) {
			// Format: a skipped int, the total size, the string count, then per string a short
			// length and its bytes; the header is 12 + 2*count bytes, so size 112 with 10 strings
			// leaves 80 data bytes, which the lengths must not exceed.
			DataInputStream dis = new DataInputStream(assetPath.getClass().getResourceAsStream(assetPath));
			try {
				dis.readInt();
				int size = dis.readInt();
				int count = dis.readInt();
				int headerSize = 12 + (count << 1);
				this.dataText = new byte[size - headerSize];
				this.textOffsets = new int[count];
				this.textCount = count;
				this.textSize = size - headerSize;
				int offset = 0;
				int i = 0;
				while (i < count) {
					short len = dis.readShort();
					int j = 0;
					while (j < len) {
						this.dataText[offset + j] = dis.readByte();
						j++;
					}
					this.textOffsets[i] = offset;
					offset += len;
					i++;
				}
				dis.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void unloadImage(int imageIndex) {
		if (this.images[imageIndex] != null) {
			if ((types[imageIndex] == 0)) {
				// Up to 32 actor slots whose sprite uses this image are cleared entirely, so
				// actors never keep drawing a dropped image.
				int i = 0;
				while (i < 32) {
					if ((this.canvas.logic.actors[i] != null)
							&& (this.canvas.logic.actors[i].sprite != null)
							&& (this.canvas.logic.actors[i].sprite.getImageData() != null)
							&& (this.canvas.logic.actors[i].sprite.getImageData() == this.images[imageIndex])) {
						this.canvas.logic.actors[i].sprite.setImageData(null);
						this.canvas.logic.actors[i].sprite.setImage(null);
						this.canvas.logic.actors[i].sprite = null;
						this.canvas.logic.actors[i] = null;
					}
					i++;
				}
				this.images[imageIndex] = null;
			}
		}
		if ((types[imageIndex] == 1)
				|| (types[imageIndex] == 3)
				|| (types[imageIndex] == 2)) {
			this.groups[imageIndex] = null;
		}
		// Sprite groups are simply dropped; the next getSprite rebuilds them from the file.
		if ((types[imageIndex] == 9)) {
			this.groups[imageIndex] = null;
		}
	}

	public static void setEntryFlag(Object[] group, int index, boolean flag) {
		if (index < 0) {
			return;
		}
		short[] data = (short[]) group[2];
		// The play field is slot 4 of the entry's five-short header; clearing it also rewinds the
		// current frame (slot 1) to 0. Negative indexes are ignored.
		int ptr = index * 5;
		int e = flag ? 1 : 0;
		data[ptr + 4] = (short) e;
		if (!flag) {
			data[ptr + 1] = 0;
		}
	}

	public static int getFrameWidth(Object group, int entry, int frame) {
		Object[] d = (Object[]) group;
		short[] arr = (short[]) d[2];
		// Slot 2 of the entry header gives the start of its frames; width is field 3 and height
		// field 4 of a seven-short frame record.
		return arr[(arr[entry * 5 + 2] + frame * 7) + 3];
	}

	public static int getFrameHeight(Object group, int entry, int frame) {
		Object[] d = (Object[]) group;
		short[] arr = (short[]) d[2];
		return arr[(arr[entry * 5 + 2] + frame * 7) + 4];
	}

	public static byte[] intToBytes(int value) {
		// Decimal text with no terminator, e.g. -42 gives the bytes of "-42".
		return new StringBuffer().append(value).toString().getBytes();
	}

	public static byte[] concatBytes(byte[] left, byte[] right) {
		int capacity = ByteArrays.length(left) + ByteArrays.length(right);
		// One extra byte holds a trailing 0 after both parts.
		byte[] output = new byte[capacity + 1];
		System.arraycopy(left, 0, output, 0, ByteArrays.length(left));
		System.arraycopy(right, 0, output, ByteArrays.length(left), ByteArrays.length(right));
		output[capacity] = 0;
		return output;
	}

	public final int getTileFlag(int ptr) {
		return tiles[ptr + 2];
	}

	public static int getFrameCount(Object[] g, int index) {
		return ((short[]) g[2])[index * 5];
	}

	public final void drawEntry(Graphics g, Object[] group, int index, int x, int y, int anchor) {
		drawEntryClipped(g, group, index, -1, x, y, -1, -1, -1, -1, anchor);
	}

	public final void drawEntryFrame(Graphics g, Object[] group, int index, int frame, int x, int y, int anchor) {
		drawEntryRaw(g, group, index, frame, x, y, -1, -1, -1, -1, anchor, 0);
	}

	public final void drawEntryTransformed(Graphics g, Object[] group, int index, int frame, int x, int y, int anchor, int transform) {
		drawEntryRaw(g, group, index, frame, x, y, -1, -1, -1, -1, anchor, transform);
	}

	public final void drawEntryClipped(Graphics g, Object[] group, int index, int frame, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
		drawEntryRaw(g, group, index, frame, x, y, clipX, clipY, clipW, clipH, anchor, 0);
	}

	// Draws one frame of an animation entry and advances it when the entry is playing.
	private static void drawEntryRaw(Graphics g, Object[] group, int index, int frame, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, int transform) {
		int clampW = -1;
		int clampY = -1;
		Image sheet = (Image) group[1];
		short[] header = (short[]) group[2];
		int entryOffset = (index * 5);
		// Header slots: 0 frame count, 1 current frame, 2 frame data offset, 3 loop flag, 4 play
		// flag. A frame of -1 uses the stored current frame and an anchor of -1 the frame's own
		// anchor.
		int loopMode = header[entryOffset + 3] == 1 ? 1 : 0;
		int playFlag = header[entryOffset + 4] == 1 ? 1 : 0;
		short groupCount = header[entryOffset];
		int currentFrame = frame;
		if (currentFrame == -1) {
			currentFrame = header[entryOffset + 1];
		}
		int dataIndex = header[entryOffset + 2] + currentFrame * 7;
		int cellWidth = header[dataIndex + 3];
		int cellHeight = header[dataIndex + 4];
		int cellX = header[dataIndex + 5];
		int cellY = header[dataIndex + 6];
		int effectiveAnchor = anchor;
		if (effectiveAnchor == -1) {
			effectiveAnchor = header[dataIndex];
		}
		if ((effectiveAnchor & 0x8) > 0) {
			x -= cellWidth;
		} else if ((effectiveAnchor & 0x1) > 0) {
			x -= cellWidth >> 1;
		}
		if ((effectiveAnchor & 0x20) > 0) {
			y -= cellHeight;
		} else if ((effectiveAnchor & 0x2) > 0) {
			y -= cellHeight >> 1;
		}
		// clipX and clipY trim from the left and top and move the source origin, while clipW and
		// clipH act as right and bottom edge coordinates, e.g. x 10, width 20, clipX 15 and clipW
		// 30 leave x 15, source shifted 5, width 15.
		if (clipX != -1 && x < clipX) {
			clampW = clipX - x;
			cellWidth -= clampW;
			cellX += clampW;
			x = clipX;
		}
		if (clipW != -1 && x + cellWidth > clipW) {
			cellWidth = clipW - x;
		}
		if (clipY != -1 && y < clipY) {
			clampY = clipY - y;
			cellHeight -= clampY;
			cellY += clampY;
			y = clipY;
		}
		if (clipH != -1 && y + cellHeight > clipH) {
			cellHeight = clipH - y;
		}
		if (cellWidth > 0 && cellHeight > 0) {
			g.drawRegion(sheet, cellX, cellY, cellWidth, cellHeight, transform, x, y, 20);
		}
		// Playback advances once per draw, so speed follows the draw rate; on the last frame a
		// looping entry wraps to 0 and a non-looping one rewinds and stops.
		if (playFlag != 0) {
			if (loopMode == 0 && currentFrame == groupCount - 1) {
				header[entryOffset + 1] = 0;
				header[entryOffset + 4] = 0;
				return;
			}
			header[entryOffset + 1] = (short) (currentFrame == groupCount - 1 ? 0 : currentFrame + 1);
		}
	}

	public static boolean isEntryEnabled(Object[] g, int index) {
		return ((short[]) g[2])[index * 5 + 4] == 1;
	}

	public final void unloadAll() {
		int i = 0;
		while (i < this.groups.length) {
			unloadImage(i);
			i++;
		}
	}

	public final void initTiles() {
		this.tileCount = 0;
		// 70 shorts hold exactly ten records; all fields start at -1.
		this.tileCapacity = 70;
		this.tiles = new short[this.tileCapacity];
		ByteArrays.fill(this.tiles, (short) -1, this.tileCapacity);
	}

	final int getTileCount(int index) {
		// Adds a record for resource index 0x16 (22) with every other field -1 and returns its
		// pointer.
		return addTile(0x16, -1, -1, -1, -1, -1, -1);
	}

	final int addTileSimple(int imageIndex, int packedIndex, int flags) {
		return addTile(imageIndex, packedIndex, -1, -1, -1, -1, flags);
	}

	private int addTile(int imageIndex, int packedIndex, int paletteIndex, int x, int y, int w, int h) {
		// Capacity starts at 70 and doubles, staying a multiple of 7 so a record never straddles
		// the end; as shorts, count and capacity only stay valid below 32767.
		if (this.tileCount >= this.tileCapacity) {
			short newCap = (short) (this.tileCapacity << 1);
			short[] old = new short[this.tileCapacity];
			ByteArrays.copy(old, this.tiles, this.tileCapacity);
			this.tiles = new short[newCap];
			ByteArrays.fill(this.tiles, (short) -1, newCap);
			ByteArrays.copy(this.tiles, old, this.tileCapacity);
			this.tileCapacity = newCap;
		}
		this.tiles[this.tileCount] = (short) imageIndex;
		this.tiles[this.tileCount + 1] = (short) packedIndex;
		// Field 2 takes the last argument, which addTileSimple fills with its flags.
		this.tiles[this.tileCount + 2] = (short) h;
		this.tiles[this.tileCount + 3] = -1;
		this.tiles[this.tileCount + 4] = -1;
		this.tiles[this.tileCount + 5] = -1;
		this.tiles[this.tileCount + 6] = -1;
		// Returns the pointer to the record just written and advances the count by one record.
		return (this.tileCount += 7) - 7;
	}
}
