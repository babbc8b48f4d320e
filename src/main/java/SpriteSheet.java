/*
 * Loads and draws sprite sheets of two sorts. For kinds 142 and 141, read loads a run-length
 * packed file whose frames are decoded on demand into RGB images through one of seven 16-entry
 * color maps. Every other kind uses a resource image plus rectangle and part tables, and draws
 * each piece by clipping the whole image. Both sorts then read a frame table of packed id and
 * offset pairs. Color tables, color maps, bit depth and the pixel buffer are static and shared;
 * the color maps are filled only when the player sheet (kind 142) is read.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	public static SpriteSheet[] sheets;
	/**
	 * Indexed by kind minus 136, so sheets of the same kind share one loaded image.
	 */
	public static Image[] imageCache = new Image[16];
	public static SpriteSheet playerSheet;
	public int variant;
	private int kind;
	private int imageIndex;
	private short width;
	private short height;
	/**
	 * Four values per sprite: x, y, width and height within the image.
	 */
	private short[] sourceRects;
	/**
	 * For each part, groups of four shorts: sprite index, flip flags (bit 0 x, bit 1 y), x offset
	 * and y offset.
	 */
	private short[][] parts;
	/**
	 * Four bytes per frame: unsigned width and height, then signed x and y draw offsets.
	 */
	private byte[] frameBounds;
	private byte[] pixelData;
	private int[] dataOffsets;
	/**
	 * Filled only for the goalkeeper file; an entry of -1 means the frame has no patch.
	 */
	private short[] patchOffsets;
	private byte[] patchData;
	private Image[] frontCache;
	private Image[] backCache;
	public short[][] frameTable;
	/**
	 * Set by whichever packed file was loaded last, and used by every decode.
	 */
	private static int bitDepth;
	private static int pixelMask;
	private static int[][] colorTables;
	private static int[][] colorMaps = new int[7][16];
	/**
	 * Shared ARGB output for buildImage, so a frame's width times height must fit in its 768
	 * entries.
	 */
	private static int[] paletteBuffer = new int[768];

	public final void read(DataInputStream stream) throws Exception {
		kind = stream.readUnsignedShort();
		// Kinds 141 and 142 use the packed-file path, so imageIndex is used only by the other
		// kinds.
		imageIndex = kind - 136;
		if (kind == 142) {
			loadFile("/player2005.gli");
			playerSheet = this;
			initColorMaps();
		} else if (kind == 141) {
			loadFile("/goalkeeper2005.gli");
		} else {
			if (imageCache[imageIndex] == null) {
				imageCache[imageIndex] = Image.createImage(new StringBuffer().append("/").append(GameCanvas.texts[kind]).toString());
			}
			width = (short) imageCache[imageIndex].getWidth();
			height = (short) imageCache[imageIndex].getHeight();
			int spriteCount = stream.readUnsignedShort();
			sourceRects = new short[spriteCount * 4];
			for (int index = 0; index < spriteCount; index++) {
				sourceRects[index * 4] = (short) stream.readUnsignedShort();
				sourceRects[index * 4 + 1] = (short) stream.readUnsignedShort();
				sourceRects[index * 4 + 2] = (short) stream.readUnsignedByte();
				sourceRects[index * 4 + 3] = (short) stream.readUnsignedByte();
			}
			int partCount = stream.readUnsignedShort();
			parts = new short[partCount][];
			for (int index = 0; index < partCount; index++) {
				// Two bytes of each part header are skipped and not used.
				stream.skipBytes(2);
				int entryCount = stream.readUnsignedByte();
				parts[index] = new short[entryCount * 4];
				for (int entry = 0; entry < entryCount * 4; entry++) {
					parts[index][entry] = (short) stream.readUnsignedShort();
				}
			}
		}
		int frameCount = stream.readUnsignedShort();
		frameTable = new short[frameCount][];
		// Read for every kind, after the kind-specific data, so the stream must hold this table
		// last.
		for (int index = 0; index < frameCount; index++) {
			stream.skipBytes(1);
			int entryCount = stream.readUnsignedByte();
			frameTable[index] = new short[entryCount];
			for (int entry = 0; entry < entryCount; entry++) {
				int low = stream.readUnsignedByte();
				int high = stream.readUnsignedByte();
				// Stored low byte first, unlike DataInputStream's big-endian order. For example,
				// bytes 0x05 then 0x0C give 0x0C05.
				frameTable[index][entry] = (short) ((high << 8) + low);
			}
		}
	}

	private void loadFile(String path) throws Exception {
		// Looked up as an absolute resource path, so the leading slash is needed.
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		stream.skipBytes(4);
		bitDepth = stream.readUnsignedByte();
		// Keeps the low bitDepth bits. For example, depth 4 gives 255 >> 4 = 15.
		pixelMask = 255 >> 8 - bitDepth;
		int dataSize = stream.readInt();
		int tableCount = stream.readUnsignedByte();
		int tableLength = stream.readUnsignedByte();
		// Tables are built only from the first packed file loaded. Later files still read past
		// their tables so the stream stays aligned for the pixel data.
		if (colorTables == null) {
			colorTables = new int[tableCount][];
			for (int table = 0; table < tableCount; table++) {
				colorTables[table] = new int[tableLength];
				for (int entry = 0; entry < tableLength; entry++) {
					short color = (short) stream.readUnsignedShort();
					// A color whose top four bits are zero becomes 0, which buildImage treats as a
					// pixel to leave untouched.
					if ((color & 0xF000) == 0) {
						color = 0;
					}
					colorTables[table][entry] = GameCanvas.paletteColor(color);
				}
			}
		} else {
			for (int table = 0; table < tableCount; table++) {
				for (int entry = 0; entry < tableLength; entry++) {
					stream.readUnsignedShort();
				}
			}
		}
		pixelData = new byte[dataSize];
		stream.readFully(pixelData);
		int count = stream.readUnsignedShort();
		frameBounds = new byte[count * 4];
		stream.readFully(frameBounds);
		dataOffsets = new int[count];
		for (int index = 0; index < count; index++) {
			dataOffsets[index] = stream.readInt();
		}
		if (path.equals("/goalkeeper2005.gli")) {
			patchOffsets = new short[count];
			for (int index = 0; index < count; index++) {
				patchOffsets[index] = stream.readShort();
			}
			patchData = new byte[stream.readShort()];
			stream.readFully(patchData);
		}
		stream.close();
	}

	private static void initColorMaps() {
		setColorMap(0, 0, 0, 0, 0);
		setColorMap(1, 4, 4, 4, 4);
		setColorMap(2, 6, 6, 6, 6);
		setColorMap(3, 23, 23, 23, 23);
		setColorMap(4, 25, 25, 25, 25);
		setColorMap(5, 24, 24, 24, 24);
		setColorMap(6, 26, 26, 26, 26);
	}

	/**
	 * Builds one map from four source tables by slot. B supplies slots 0 and 2-4, C supplies 12,
	 * 13 and 15, D supplies 10 and 11, and A supplies 1, 5-9 and 14, so all 16 slots are set.
	 */
	public static void setColorMap(int map, int sourceA, int sourceB, int sourceC, int sourceD) {
		colorMaps[map][0] = colorTables[sourceB][0];
		colorMaps[map][2] = colorTables[sourceB][2];
		colorMaps[map][3] = colorTables[sourceB][3];
		colorMaps[map][4] = colorTables[sourceB][4];
		colorMaps[map][15] = colorTables[sourceC][15];
		colorMaps[map][13] = colorTables[sourceC][13];
		colorMaps[map][12] = colorTables[sourceC][12];
		colorMaps[map][11] = colorTables[sourceD][11];
		colorMaps[map][10] = colorTables[sourceD][10];
		colorMaps[map][14] = colorTables[sourceA][14];
		colorMaps[map][1] = colorTables[sourceA][1];
		colorMaps[map][7] = colorTables[sourceA][7];
		colorMaps[map][6] = colorTables[sourceA][6];
		colorMaps[map][5] = colorTables[sourceA][5];
		colorMaps[map][9] = colorTables[sourceA][9];
		colorMaps[map][8] = colorTables[sourceA][8];
	}

	/**
	 * Matches the MIDP Sprite transforms: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 (a vertical
	 * flip) and 3 is TRANS_ROT180 (both flips).
	 */
	public static int flipMode(boolean flipX, boolean flipY) {
		if (flipX) {
			if (flipY) {
				return 3;
			}
			return 2;
		}
		if (flipY) {
			return 1;
		}
		return 0;
	}

	public static void blit(Graphics graphics, Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	public static void blitRegion(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor) {
		graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, x, y, anchor);
	}

	/**
	 * For packed sheets, frame indexes frameBounds and layer selects the color map and overlay.
	 * For other sheets, frame is a part index and flipY is honoured.
	 */
	public final void paint(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame, int layer) {
		if (kind == 142 || kind == 141) {
			paintFrame(graphics, x, y, flipX, frame, layer);
		} else {
			paintParts(graphics, x, y, flipX, flipY, frame);
		}
	}

	private void paintParts(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int part) {
		Image image = imageCache[imageIndex];
		short[] entries = parts[part];
		for (int p = 0; p < entries.length; p += 4) {
			// Multiplied by four to index the start of that sprite's four entries in sourceRects.
			int r = (entries[p] & 65535) << 2;
			int flags = entries[p + 1] & 65535;
			short sx = sourceRects[r];
			short sy = sourceRects[r + 1];
			short sw = sourceRects[r + 2];
			short sh = sourceRects[r + 3];
			// Rectangles that run past the image edge are trimmed, and empty results are skipped.
			if (sx + sw > width) {
				sw = (short) (width - sx);
			}
			if (sy + sh > height) {
				sh = (short) (height - sy);
			}
			if (sw > 0 && sh > 0) {
				boolean fx = (flipX ^ (flags & 1) != 0);
				boolean fy = (flipY ^ (flags & 2) != 0);
				int dx;
				// Under a whole-part mirror the offset is subtracted. The extra shift by sw below
				// keeps a flipped piece on the same side of its anchor.
				if (flipX) {
					dx = x - entries[p + 2];
				} else {
					dx = x + entries[p + 2];
				}
				int dy;
				if (flipY) {
					dy = y - entries[p + 3];
				} else {
					dy = y + entries[p + 3];
				}
				if (fx) {
					dx -= sw;
				}
				if (fy) {
					dy -= sh;
				}
				int transform = flipMode(fx, fy);
				// Only pieces that overlap the 132x176 screen are drawn. Their clip is trimmed to
				// the screen.
				if (dx + sw >= 0 && dx < 132 && dy + sh >= 0 && dy < 176) {
					int cx = dx;
					int cy = dy;
					int cw = sw;
					int ch = sh;
					if (cy < 0) {
						ch += cy;
						cy = 0;
					}
					if (cy + ch > 176) {
						ch = 176 - cy;
					}
					if (cx < 0) {
						cw += cx;
						cx = 0;
					}
					if (cx + cw > 132) {
						cw = 132 - cx;
					}
					graphics.setClip(cx, cy, cw, ch);
					// The whole image is drawn so that the wanted region lands under the clip.
					// Unflipped, sx 10 drawn at dx 50 puts the image origin at 40. Mirrored in an
					// image 64 wide, that region with width 8 starts at 64-10-8 = 46.
					int ox = dx - (fx ? width - sx - sw : sx);
					int oy = dy - (fy ? height - sy - sh : sy);
					if (transform == 0) {
						graphics.drawImage(image, ox, oy, 20);
					} else {
						graphics.drawRegion(image, 0, 0, width, height, transform, ox, oy, 20);
					}
				}
			}
		}
		// Restores the full-screen clip that each piece narrowed.
		graphics.setClip(0, 0, 132, 176);
	}

	private void paintFrame(Graphics graphics, int x, int y, boolean flipX, int frame, int layer) {
		int frameW = frameBounds[frame * 4] & 255;
		int frameH = frameBounds[frame * 4 + 1] & 255;
		byte offX = frameBounds[frame * 4 + 2];
		byte offY = frameBounds[frame * 4 + 3];
		// Mirroring reflects the frame around x. With width 20 and offset 3, it covers x-23 to x-3
		// instead of x+3 to x+23.
		int drawX = x + (flipX ? -frameW - offX : offX);
		int drawY = y + offY;
		// Frames wholly off screen return before any decoding.
		if (drawX + frameW < 0 || drawX >= 132) {
			return;
		}
		if (drawY + frameH < 0 || drawY >= 176) {
			return;
		}
		if (kind == 142) {
			if (layer == 0 && frontCache != null && frontCache[frame] != null) {
				if (flipX) {
					graphics.drawRegion(frontCache[frame], 0, 0, frameW, frameH, 2, drawX, drawY, 0);
				} else {
					graphics.drawImage(frontCache[frame], drawX, drawY, 0);
				}
				return;
			}
			if (layer == 1 && backCache != null && backCache[frame] != null) {
				if (flipX) {
					graphics.drawRegion(backCache[frame], 0, 0, frameW, frameH, 2, drawX, drawY, 0);
				} else {
					graphics.drawImage(backCache[frame], drawX, drawY, 0);
				}
				return;
			}
		}
		Image image = buildImage(frame, layer, frameW, frameH);
		if (flipX) {
			graphics.drawRegion(image, 0, 0, frameW, frameH, 2, drawX, drawY, 0);
		} else {
			graphics.drawImage(image, drawX, drawY, 0);
		}
		if (kind == 142 && canCache()) {
			if (layer == 0) {
				frontCache[frame] = image;
			} else if (layer == 1) {
				backCache[frame] = image;
			}
		}
	}

	private static boolean isCacheable(int frame) {
		if (frame >= 0 && frame <= 4 || frame >= 80 && frame <= 119) {
			return true;
		}
		return false;
	}

	private static boolean canCache() {
		return false;
	}

	private Image buildImage(int frame, int variantFlags, int w, int h) {
		// Bit 7 of the layer value requests the overlay patch, and the remaining bits pick the
		// color map.
		int overlay = (variantFlags & 128) != 0 ? 1 : 0;
		int colorMap = variantFlags & ~128;

		// The buffer is first reset from GameCanvas.basePalette, so runs whose color is 0 keep
		// those base values.
		System.arraycopy(GameCanvas.basePalette, 0, paletteBuffer, 0, 768);
		int pos = 0;
		int total = w * h;
		int[] map = colorMaps[colorMap];
		int offset = dataOffsets[frame];

		// Run-length decoding: the high bits hold the run length, the low bits the color index.
		while (pos < total) {
			int run = pixelData[offset++] & 255;
			// With depth 4, byte 0x53 is a run of (0x53 >> 4) + 1 = 6 pixels of map index 3.
			int count = (run >> bitDepth) + 1;
			int color = map[run & pixelMask];
			if (color != 0) {
				int end = pos + count;
				while (pos < end) {
					paletteBuffer[pos++] = color;
				}
			} else {
				pos += count;
			}
		}

		// The patch writes a 4x4 block of map colors. It starts at the pixel index read from the
		// patch's first two bytes, and adding w - 4 moves to the next row of the block.
		if (variant == 1 && overlay != 0 && patchOffsets[frame] != -1) {
			int patch = patchOffsets[frame];
			int dst = GameCanvas.readShort(patchData, patch);
			patch += 2;
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 4; col++) {
					paletteBuffer[dst++] = map[patchData[patch++]];
				}
				dst += w - 4;
			}
		}

		return Image.createRGBImage(paletteBuffer, w, h, true);
	}

	/**
	 * Pre-builds frames 0-4 and 80-119 (the frames isCacheable accepts) for layers 0 and 1. The
	 * pass number serves as the layer value, so it selects color map 0 or 1 with no overlay.
	 */
	public final void cacheImages() {
		frontCache = new Image[dataOffsets.length];
		backCache = new Image[dataOffsets.length];
		for (int pass = 0; pass < 2; pass++) {
			for (int index = dataOffsets.length - 1; index >= 0; index--) {
				if (isCacheable(index)) {
					int w = frameBounds[index * 4] & 255;
					int h = frameBounds[index * 4 + 1] & 255;
					if (pass == 0) {
						frontCache[index] = buildImage(index, pass, w, h);
					} else {
						backCache[index] = buildImage(index, pass, w, h);
					}
				}
			}
		}
	}

	public final void clearCache() {
		if (frontCache != null) {
			for (int index = frontCache.length - 1; index >= 0; index--) {
				frontCache[index] = null;
				backCache[index] = null;
			}
			frontCache = null;
			backCache = null;
		}
	}

	public final int getFrameId(int frame, int part) {
		// The top 6 bits hold the id. For example, 0x0C05 gives 3.
		return (frameTable[frame][part] & 65535) >> 10;
	}

	public final int getFrameOffset(int frame, int part) {
		// The low 10 bits hold the offset. For example, 0x0C05 gives 5.
		return frameTable[frame][part] & 1023;
	}

	public final int getFrameSize(int frame) {
		return frameTable[frame].length;
	}
}
