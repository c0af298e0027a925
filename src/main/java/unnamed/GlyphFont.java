/*
 * Parses a packed glyph file into named glyphs and draws one path of a glyph at a time through a
 * GlyphPainter. The constructor splits the bytes into names, offsets, chunk file names and one
 * byte slice per glyph. drawGlyph looks a glyph up by name, places the requested path between two
 * anchor points and passes each piece to painter. Nothing in this class assigns painter; while it
 * is null, drawGlyph still returns its status but paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

//기호글자의 객체화

public final class GlyphFont {
	public short[] offsets;
	public String[] names;
	public byte[][] glyphData;
	public GlyphPainter painter;
	public String[] chunkFiles;

	static {
		CalraRel.classLoaded("cq");
	}

	public GlyphFont(byte[] fileData, String containerName) {
		// Byte 2 is the glyph count and byte 3 the chunk file count; from byte 4 come 4-byte
		// names, then 2-byte little-endian offsets, one of each per glyph.
		byte glyphCount = fileData[2];
		byte totChunkFiles = fileData[3];
		names = new String[glyphCount];
		int pos = 4;
		for (int i = 0; i < glyphCount; i++) {
			names[i] = new String(fileData, 4+4*i, 4);
			names[i] = names[i].trim();
			pos += 4;
		}
		offsets = new short[glyphCount];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = (short)((fileData[pos] & 0xff) + ((fileData[pos+1] & 0xff)<<8));
			pos += 2;
		}
		
		// Skips 6 bytes per glyph, and an odd count adds 2 padding bytes: 3 glyphs give 4+18 = 22,
		// padded to 24.
		pos = 4 + 6*glyphCount;
		if (glyphCount%2 == 1) {//padding
			pos += 2;
		}
		chunkFiles = new String[totChunkFiles];
		int strBegin = pos;
		for (int i = 0; i < totChunkFiles; i++) {
			while (fileData[pos] != 0) pos++;
			byte[] strbuf = new byte[pos-strBegin];
			System.arraycopy(fileData, strBegin, strbuf, 0, pos-strBegin);
			chunkFiles[i] = (new String(strbuf)) + ".ch";
			strBegin = ++pos;
		}

		glyphData = new byte[glyphCount][];
		// Glyph i spans from its offset to the next glyph's offset, and the last glyph runs to the
		// end of the file.
		for (int i = 0; i < glyphCount - 1; i++) {
			byte[] sub = new byte[offsets[i+1] - offsets[i]];
			System.arraycopy(fileData, offsets[i], sub, 0, sub.length);
			glyphData[i] = sub;
		}
		byte[] sub = new byte[fileData.length - offsets[glyphCount - 1]];
		System.arraycopy(fileData, offsets[glyphCount - 1], sub, 0, sub.length);
		glyphData[glyphCount - 1] = sub;
	}
	/**
	 * Returns -1 when nthPath lies before yPointer, 1 when it is past the glyph's path count, else
	 * 0. Glyph byte 0 is the path count and byte 1 allows mirroring. From byte 2, each path is a
	 * run of 4-byte pieces (terminator check byte, frame, dx, dy) closed by a -1 byte.
	 */
	public final byte drawGlyph(Graphics g, String gname, byte mirror, int tx, int ty, int bx, int by, int yPointer, int nthPath) {
		nthPath -= yPointer;
		if (nthPath < 0) return -1;
		int i;
		for (i = 0; i < names.length; i++) {
			if (gname.equals(names[i])) {
				break;
			}
		}
		if (i >= names.length) i = 17;//unknown names fall back to glyph 17
		byte[] glyph = glyphData[i];
		byte pathCnt = glyph[0];
		if (nthPath > pathCnt) return 1;
		int x1 = 0, y1 = 0;
		int sx, sy;
		if (nthPath != pathCnt) {
			// The anchor nears (bx,by) as nthPath nears pathCnt: with tx 0, bx 120 and pathCnt 4,
			// path 0 gets 30, path 2 gets 60, and paths 3 and 4 get 120.
			sx = (bx-tx)/(pathCnt-nthPath) + tx;
			sy = (by-ty)/(pathCnt-nthPath) + ty;
		} else {
			sx = bx; sy = by;
		}
		int pos = 2;
		while (nthPath > 0) {
			while (glyph[pos] != -1) {
				pos += 2*2;
			}
			pos++;
			nthPath--;
		}
		// Skipping all pathCnt paths can land exactly at the array end, so the bound is checked
		// before reading.
		if (pos < glyph.length) {
			while (glyph[pos] != -1) {
				int cx, frame;
				if (mirror == 1 && glyph[1] != 0) {
					cx = sx - glyph[pos+2];
					frame = glyph[pos+1] + 1;
				} else {
					cx = sx + glyph[pos+2];
					frame = glyph[pos+1];
				}
				int cy = sy + glyph[pos+3];
				if (painter != null) painter.drawPiece(g, cx, cy, frame);
				pos += 2*2;
			}
		}
		return 0;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cq");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
