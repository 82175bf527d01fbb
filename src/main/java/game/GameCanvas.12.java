package game;

import com.dralatec.pub.Gamelet;
import com.dralatec.pub.TextLines;
import com.dralatec.pub.GameCanvas;

import logic.GameState;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameBoard extends Canvas implements Runnable {
	
	private static int flags = (0 & 0x0ff) | (0 & 0x0ff) << 8 | (0 & 0x0ff) << 16 | (0 & 0x0ff) << 24;
	
	int bonus2;
	
	private int animCount;
	
	int cellCount2;
	
	int comboCount;
	
	public static int bonus3;
	
	public boolean dirty2;
	
	int cellCount1;
	
	private boolean dirty;
	
	private boolean ready;
	
	public static boolean soundOn2;
	
	private TextLines imageSetB;
	
	TextLines tmpTlines;
	
	private boolean cleared;
	
	private int [] menuItems,mapFlags;
	
	private int dialogX,dialogY;
	
	private int dialogWidth;
	
	private int column;
	
	private static int lastError;
	
	private byte lineLengths[];
	
	private String caption;
	
	private int choice;
	
	private static String blob[];
	
	private static byte[] data;
	
	private int decodeIndex = 0;
	
	private int frameDelay = 64;
	
	private long maxTime = 2048;
	
	private static long elapsedTime = 0;
	
	private static MIDlet midlet;
	
	private Image logoImage;
	
	private byte fileVersion = 2;
	
	private final byte[] fileBuffer = new byte[256];
	
	private int fileOffset;
	
	private int fileLength;
	
	private int fileChecksum;
	
	private int fileFlags;
	
	private int fileMode;
	
	private int fileSlot;
	
	private int fileStep;
	
	private long fileTime;
	
	private int fileCount;
	
	private byte[] fileNames;
	
	private int[] fileSizes;
	
	private static int cursor;
	
	private static int checksum8 = -746064438;
	
	private static long checksum11 = -745015639;
	
	private static int checksum18 = 163930757;
	
	/**
	 * The layout depends on dialogX: 0 is a two-column list of 16 entries, 1 is a list of lines
	 * within a range, 2 is a detail page. Coordinates shift when GameScreen.soundOn is set.
	 */
	public final void drawScreen(Graphics g)
	{
		dirty = true;
		Image imagePlayerStart = GameScreen.menuSheet.getImage(10);
		Image imageTranslucent = GameScreen.menuSheet.getImage(30);
		Image imageX = GameScreen.menuSheet.getImage(18);
		Image imageNumber = GameScreen.faceSheet.getImage(15);
		switch(dialogX)
		{
		case 0:
			GameScreen.drawClipped(imageTranslucent, (GameScreen.soundOn ? 41 : 0)+42+41, 0, 0, 85, 101,17);
			GameScreen.drawClipped(imageX, (GameScreen.soundOn ? 288 : 4), (GameScreen.soundOn ? 225 : 305), 0, 140, 28,14);
			drawScrollBar(g, 23, (GameScreen.soundOn ? 194 : 274), 9 + 6);
			// The left column shows menuItems[0..7] and the right column menuItems[8..15].
			// cellCount2 selects across both columns, so values 8..15 highlight the right column.
			for(int i = 0; i < 8; i++)
			{
				drawOutlinedText(g, ""+menuItems[i]+"番", 30+(GameScreen.soundOn ? 41 : 0), 30 + i * (18+(GameScreen.soundOn ? 5 : 10)) + (GameScreen.soundOn ? -4 : 0), Graphics.LEFT|Graphics.TOP, 0x2F4E7D, 0x082544);
				if(i + 8 < menuItems.length)
					drawOutlinedText(g, ""+menuItems[i + 8]+"番", 140+(GameScreen.soundOn ? 41 : 0), 30 + i * (18+(GameScreen.soundOn ? 5 : 10)) + (GameScreen.soundOn ? -4 : 0), Graphics.LEFT|Graphics.TOP, 0x2F4E7D, 0x082544);
				if(cellCount2 == i)
				{
					g.drawImage(imagePlayerStart, 20+(GameScreen.soundOn ? 41 : 0), 30 + i * (18+(GameScreen.soundOn ? 5 : 10)) + 4+(GameScreen.soundOn ? -4 : 0), Graphics.LEFT|Graphics.TOP);
					drawOutlinedText(g, ""+menuItems[i]+"番", 30+(GameScreen.soundOn ? 41 : 0), 30 + i * (18+(GameScreen.soundOn ? 5 : 10)) + (GameScreen.soundOn ? -4 : 0), Graphics.LEFT|Graphics.TOP, 0xE1F286, 0x263100);
				}
				else if(cellCount2 == i + 8)
				{
					g.drawImage(imagePlayerStart, 130 + (GameScreen.soundOn ? 41 : 0), 30 + i * (18+(GameScreen.soundOn ? 5 : 10)) + 4+(GameScreen.soundOn ? -4 : 0), Graphics.LEFT|Graphics.TOP);
					drawOutlinedText(g, ""+menuItems[i + 8]+"番",140+(GameScreen.soundOn ? 41 : 0), 30 + i * (18+(GameScreen.soundOn ? 5 : 10)) + (GameScreen.soundOn ? -4 : 0), Graphics.LEFT|Graphics.TOP,  0xE1F286, 0x263100);
				}
			}
		break;
		case 1:
			GameScreen.drawClipped(imageTranslucent, 79+41 + (GameScreen.soundOn ? 41 : 0), 0, 0, 17, 101,17);
			drawNumber(imageNumber, menuItems[cellCount2], 93+(GameScreen.soundOn ? 41 : 0), 1, imageNumber.getWidth() / 10, imageNumber.getHeight(), imageNumber.getWidth() / 10);
			GameScreen.drawClipped(imageX, (GameScreen.soundOn ? 288 : 4), (GameScreen.soundOn ? 225 : 305), 0, 140, 28,14);
			drawScrollBar(g, 20, (GameScreen.soundOn ? 194 : 274),indexMap[cellCount2 + 1] - indexMap[cellCount2]);
			// mapFlags[cellCount2] to mapFlags[cellCount2 + 1] bounds the entries of the selected
			// item. The window moves 8 rows down once comboCount is 8 or more past the range
			// start.
			int i = (comboCount < indexMap[cellCount2] + 8) ? dialogY : dialogY + 8;
			int lineY = 0;
			for(int y = 0; i <= indexMap[cellCount2 + 1] && y <8 ; i++, y++)
			{
				if(i == (comboCount + 1))
				{
					g.drawImage(imagePlayerStart, (GameScreen.screenWidth() / 2) - 50 - 5, lineY + 25 + 4, Graphics.LEFT|Graphics.TOP);
					// tmpTlines holds 4 lines per entry, so entry i - 1 starts at line (i - 1) *
					// 4.
					drawOutlinedText(g, textRenderer.getLine(0+((i - 1) << 2)), GameScreen.screenWidth() / 2, lineY + 25, Graphics.TOP|Graphics.HCENTER, 0xE1F286, 0x263100);
				}
				else
				{
					drawOutlinedText(g, textRenderer.getLine(0+((i - 1) << 2)), GameScreen.screenWidth() / 2, lineY + 25, Graphics.TOP|Graphics.HCENTER, 0x2F4E7D, 0x082544);
				}
				lineY += 18 + (GameScreen.soundOn ? 3 : 10);
			}
		break;
		case 2:
			GameScreen.drawClipped(imageTranslucent, 55+41 + (GameScreen.soundOn ? 41 : 0), 0, 0, 102, 101,17);
			drawScrollBar(g, 20, (GameScreen.soundOn ? 194 : 274),1);
			g.setColor(0xADDEFF);
			g.drawString(textRenderer.getLine(0 + (comboCount << 2)), GameScreen.screenWidth() / 2, 24, Graphics.TOP|Graphics.HCENTER);
			String line = textRenderer.getLine(1 + (comboCount << 2));
			byte[] indices = TextLines.wrapText(line, (GameScreen.soundOn ? 250 : 190), 8);
			int y = 0, len, y2 = 48;
			// indices[0] is the number of wrapped lines and indices[1..] are their character
			// counts.
			for(i = 1; i <= indices[0]; i ++, y2 += 18)
			{
				g.drawSubstring(line, y, indices[i], (GameScreen.soundOn ? 32 : 24), y2, Graphics.LEFT|Graphics.TOP);
				y += indices[i];
			}
			line = textRenderer.getLine(2 + (comboCount << 2));
			len = line.length();
			y = y2 + 10;
			int x = (GameScreen.soundOn ? 34 : 24);
			loadImageSet((byte)(GameScreen.soundOn ? 3 : 2));
			// Symbols are layout codes. '#' and '&' step back 16 px and up 4 px, '*' steps down 4
			// px, and '/' either adds a gap or starts a new row. Any other char is drawn as glyph
			// c - 64.
			for(i = 0; i < len; i++)
			{
				char c = line.charAt(i);
				switch(c)
				{
				case '#':
					x -= 16;
					y -= 4;
					GameScreen.drawClipped(GameState.tileSheet, x, y, 0, 25 * bonus2, 16, 25);
					x += 16;
					y += 4;
				break;
				case '-':
				break;
				case '/':
					if(GameScreen.soundOn)
						x += 5;
					else
					{
						x = 24;
						y += 33;
					}
				break;
				case '&':
					x -= 16;
					y -= 4;
				break;
				case '*':
					y += 4;
				break;
				case '0':
					x += (GameScreen.soundOn ? 5 : 16);
				break;
				default:
					GameState.drawTile((c - 64), x, y);
					x += 16;
				break;
				}
			}
		break;
		}
		GameScreen.drawClipped(imageX, (GameScreen.soundOn ? 288 : 208), (GameScreen.soundOn ? 2 : 305), 0, 42, 28,14);
		g.drawImage(GameScreen.menuSheet.getImage(11), 0, 160 + (GameScreen.soundOn ? -40 : 0), Graphics.TOP|Graphics.LEFT);
		GameCanvas.drawSpriteMirrored(GameScreen.menuSheet.getImage(11), 320 - 100 + (GameScreen.soundOn ? 80 : 0), 160 + (GameScreen.soundOn ? -40 : 0), Graphics.TOP|Graphics.LEFT);
	}

	private void drawTextLines(Graphics g, int offx, int offy)
	{
		int x = 0, i, len;
		// Draws at most lastError lines per page, starting at wrapped line dialogWidth. column
		// holds the character offset of that first line.
		for(i = 0; i < lastError && dialogWidth + i < lineLengths[0]; i ++)
		{
			if(i == 0)
				x = column;
			else 
				x += lineLengths[dialogWidth+i];
			if(dialogWidth + i + 1 >= lineLengths[0])
				len = caption.length();
			else 
				len = x + lineLengths[dialogWidth+i+1];
			if(len >= caption.length())
				len = caption.length();
			g.setColor(0xFFFFFF);
			g.drawString(caption.substring(x, len), offx, offy + i * 16, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	private boolean advanceText()
	{
		switch(GameScreen.mapKey(GameCanvas.lastKey,false))
		{
		case -6:
		case 53:
		case -5:
			int i;
			// Moves column past the lines just shown, then pages forward. Past the last wrapped
			// line, the next text line from imageSetB is loaded.
			for(i = 1; i <= lastError; i++)
				if(dialogWidth + i < lineLengths[0])
					column += lineLengths[dialogWidth + i];
			dialogWidth += lastError;
			if(dialogWidth >= lineLengths[0])
			{
				animCount ++;
				if(animCount < imageSetB.lineCount)
				{
					// Each line starts with a two-digit number that goes to choice; the text
					// follows it.
					caption = imageSetB.getLine(animCount).substring(2);
					choice = Integer.parseInt(imageSetB.getLine(animCount).substring(0, 2));
					column = 0;
					// The wrap width is 210 - 64 = 146 px with sound on, or 173 - 24 = 149 px with
					// sound off. The line limit is width / 18, giving 8 in both cases.
					lineLengths = TextLines.wrapText(caption, (GameScreen.soundOn ? 210 : 175-2) - ((GameScreen.soundOn ? 32 : 12) << 1), ((GameScreen.soundOn ? 210 : 175-2) - ((GameScreen.soundOn ? 32 : 12) << 1))/18);
					dialogWidth = 0;				
				}
				else
				{
					// Returns true only after the last text line has been paged past.
					return true;
				}
			}
		break;
		}
		return false;
	}
	
	public final void drawNumber(Image img, int val, int x, int y, int w, int h, int d)
	{
		String str = val+"";
		char c;
		for(int i = 0; i < str.length(); i ++)
		{
			c = str.charAt(i);
			// Each decimal digit selects a w-wide cell from the strip of digit images.
			GameScreen.drawClipped(img, x, y, Integer.parseInt(c+"") * w, 0, w, h);
			x += d;
		}
	}
	
	public static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int ref1, int ref2)
	{
		// Drawing the text in ref2 at the four one-pixel offsets and then in ref1 on top gives an
		// outlined look.
		g.setColor(ref2);
		g.drawString(str,x - 1, y, anchor);
		g.drawString(str,x + 1, y, anchor);
		g.drawString(str,x, y - 1, anchor);
		g.drawString(str,x, y + 1, anchor);
		g.setColor(ref1);
		g.drawString(str, x, y, anchor);
	}

	// RC4 key setup
	private void initRc4(byte[] key)
	{
		int i, j = 0, t;
		for(i = 0; i < 256; i ++)
			fileBuffer[i] = (byte)i;
		for(i = 0; i < 256; i ++)
		{
			// Bytes in fileBuffer are signed, so the sum can be negative; masking with 0xff wraps
			// j back into 0..255 before it is used as an index.
			j = ((j + fileBuffer[i] + key[i % key.length]) & 0x0ff);
			t = fileBuffer[i];
			fileBuffer[i] = fileBuffer[j];
			fileBuffer[j] = (byte)t;
		}
		fileOffset = 0;
		fileLength = 0;
	}

	private final static int hashString(String str)
	{
		byte[] bytes = str.getBytes();
		// Walks the bytes from last to first, multiplying by 0x93 and then XOR-ing in each signed
		// byte. Overflow simply wraps.
		int times = 0x093;
		try
		{
			
			for(int i = bytes.length;i > 0;)
			{
				i --;
				times *= 0x093;
				times ^= ((int) bytes[i]);
			}
		}
		catch(Exception e)
		{
		};
		return times;
	}
	
	public static long getTime()
	{
		return cursor >= 1 ? System.currentTimeMillis() : 0;
	}
	
	public static InputStream getResourceStream(Class clas, String str)
	{
		if(cursor < 1)
			return null;
		if(clas != null)
			return clas.getResourceAsStream(str);
		return (str.startsWith("/") ? "" : "/").getClass().getResourceAsStream((str.startsWith("/") ? "" : "/")+str);
	}
	
	private String decodeString(String str)
	{
		char[] data = new char[str.length()];
		str.getChars(0, str.length(), data, 0);
		char extra = (char)0;
		// Each char has 1 subtracted and is then XOR-ed with its position. The position is a char,
		// so it wraps after 65535.
		for(int i = 0; i < data.length; i++, extra ++)
			data[i] = (char)(data[i] - 1 ^ extra);
		return new String(data);
	}

	// RC4 keystream applied to len bytes
	private void rc4Crypt(byte[] src, int from, byte[] dst, int to, int len)
	{
		// The i and j indices are resumed from fileOffset and fileLength and stored back at the
		// end, so consecutive calls continue one keystream instead of restarting it.
		int i = fileOffset, j = fileLength, k, t;
		for(int n = 0; n < len; n++)
		{
			i = (i + 0x001) & 0x0ff;
			j = (j + fileBuffer[i]) & 0x0ff;
			t = fileBuffer[i];
			fileBuffer[i] = fileBuffer[j];
			fileBuffer[j] = (byte)t;
			// The sum of two signed bytes ranges from -256 to 254; the mask on the next line keeps
			// the index inside the 256-entry table.
			k = fileBuffer[i] + fileBuffer[j];
			dst[to + n] = (byte)(src[from + n] ^ fileBuffer[k & 0x0ff]);
		}
		fileOffset = i;
		fileLength = j;
	}
	
	// SHA-1 initial state
	private final void initHash() {
		fileChecksum = 0x67452301;
		fileFlags = 0xEFCDAB89;
		fileMode = 0x98BADCFE;
		fileSlot = 0x10325476;
		fileStep = 0xC3D2E1F0;
		fileTime = 0;
		fileCount = 0;
		
		fileStep = -1009589776;
		fileNames = new byte[64];
		fileSizes = new int[80];
	}

	private static void writeInt(byte[] dst, int off, int val)
	{
		dst[off] = (byte) (val >>> 24);
		dst[off + 1] = (byte) (val >>> 16);
		dst[off + 2] = (byte) (val >>> 8);
		dst[off + 3] = (byte) val;
	}
	
	private void hashBlock(byte[] data, int off)
	{
		int[] w = fileSizes;
		for (int t = 0; t < 16; t++)
		{
			// The first byte is not masked because its sign-extension bits are shifted out by the
			// << 24.
			w[t] = (data[off]) << 24 | (data[off + 1] & 0xFF) << 16
					| (data[off + 2] & 0xFF) << 8
					| (data[off + 3] & 0xFF);
			off += 4;
		}
		int t, a, b, c, d, e, tmp;
		for (t = 16; t < 80; t++)
		{
			tmp = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = (tmp << 1 | tmp >>> 31);
		}
		
		a = fileChecksum;
		b = fileFlags;
		c = fileMode;
		d = fileSlot;
		e = fileStep;
		
		t = 0;
		for(; t < 20; t ++)
		{
			tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 0x5A827999;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = tmp;
		}
		for(; t < 40; t++)
		{
			tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = tmp;
		}
		for(; t < 60; t++)
		{
			// -0x70E44324 and -0x359D3E2A are the int forms of the SHA-1 round constants
			// 0x8F1BBCDC and 0xCA62C1D6.
			tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 0x70E44324;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = tmp;
		}
		for(; t < 80; t++)
		{
			tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 0x359D3E2A;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = tmp;
		}
		fileChecksum += a;
		fileFlags += b;
		fileMode += c;
		fileSlot += d;
		fileStep += e;
		// fileTime counts message bits already hashed, 512 for each 64-byte block.
		fileTime += 512;
	}

	private final void finishHash(byte[] dst, int off) {
		byte[] fin = fileNames;
		if (fin != null) {
			int n = fileCount;
			// The total bit length is the hashed blocks plus the pending bytes times 8. It is
			// captured before padding is appended.
			long bits = fileTime + (n << 3);
			fin[n++] = (byte) 0x80;
			// When the 0x80 marker leaves fewer than 8 bytes for the length field, the block is
			// zero-filled and hashed, and the length goes into one more block.
			if (n > 56) {
				while (n < 64) {
					fin[n++] = 0;
				}
				hashBlock(fin, 0);
				n = 0;
			}
			for (; n < 56; n++) {
				fin[n] = 0;
			}
			writeInt(fin, 56, (int) (bits >> 32));
			writeInt(fin, 60, (int) (bits));
			hashBlock(fin, 0);
			// Releasing the buffers makes a second call skip padding and only write out the final
			// state again. A new hash needs initHash first.
			fileNames = null;
			fileSizes = null;
		}
		writeInt(dst, off, fileChecksum);
		writeInt(dst, off + 4, fileFlags);
		writeInt(dst, off + 8, fileMode);
		writeInt(dst, off + 12, fileSlot);
		writeInt(dst, off + 16, fileStep);
	}

	private final byte[] digest()
	{
		byte[] result = new byte[20];
		finishHash(result, 0);
		return result;
	}

	private final void hashUpdate(byte[] data, int off, int len) {
		// Bytes that did not fill a 64-byte block wait in fileNames, with fileCount saying how
		// many. They are completed and hashed first, then whole blocks are hashed straight from
		// data.
		if (fileCount > 0) {
			int n = 64 - fileCount;
			if (len >= n) {
				System.arraycopy(data, off, fileNames, fileCount, n);
				hashBlock(fileNames, 0);
				fileCount = 0;
				off += n;
				len -= n;
			}
		}
		while (len >= 64) {
			hashBlock(data, off);
			off += 64;
			len -= 64;
		}
		System.arraycopy(data, off, fileNames, fileCount, len);
		fileCount += len;
	}
	
	public static Displayable getCurrentDisplayable()
	{
		return Display.getDisplay(midlet).getCurrent() == null ? null : (cursor < 1 ? null : Display.getDisplay(midlet).getCurrent());
	}

	private void incrementUnlock()
	{
		cursor ++;
	}
	
	private static int readInt(byte[] src, int offset)
	{
		return ((src[offset]) & 0x0ff) << 24 |
		((src[offset + 1] & 0x0ff) << 16) |
		((src[offset + 2] & 0x0ff) << 8) | (src[offset + 3] & 0x0ff);
	}

	// Decrypts the packed data and checks its SHA-1 digest
	private byte[] unpack(byte[] key, byte[] src)
	{
		byte[] data, pwd;
		int cLen = src.length;
		// Packed layout: byte 0 is the version, bytes 1..7 are a header, then the ciphertext,
		// whose last 20 decrypted bytes are a SHA-1 digest. 36 bytes is the minimum accepted
		// length.
		if (cLen >= 36 && src[0] == fileVersion)
		{
			initHash();
			// The RC4 key is the SHA-1 of header bytes 1..7 followed by the caller's key, so the
			// same key with a different header gives a different keystream.
			hashUpdate(src, 1, 7);
			hashUpdate(key, 0, key.length);
			pwd = digest();
			initRc4(pwd);
			data = new byte[cLen - 8];
			rc4Crypt(src, 8, data, 0, data.length);
			// The integrity digest covers the full 8-byte header plus the plaintext, excluding the
			// trailing 20 digest bytes themselves.
			initHash();
			hashUpdate(src, 0, 8);
			hashUpdate(data, 0, data.length - 20);
			pwd = digest();
			// Any single differing digest byte throws; loadData turns every exception into a null
			// result.
			for (cLen = 0; cLen < 20; cLen++)
			{
				if (pwd[cLen] != data[data.length + cLen - 20])
				{
					throw new IllegalArgumentException();
				}
			}
			int dictLen = readInt(data, 0);
			int overline = readInt(data, 4);
			byte[] dX = new byte[dictLen];
			if (overline == 0xFFFFFFFF) {
				
			// Copies the body after the two 8-byte leading ints and before the 20-byte digest (8 +
			// 20 = 28). For example, a 100-byte src gives 92 decrypted bytes, of which 64 are
			// copied.
			System.arraycopy(data, 8, dX, 0, data.length - 28);
				return dX;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}
	
	private byte[] loadData()
	{
		try
		{
			byte[] pwd = new byte[16];
			System.arraycopy(decodeString("3d;b=dhd").getBytes(), 0, pwd, 0, 8);
			System.arraycopy(decodeString("22<gh57e").getBytes(), 0, pwd, 8, 8);
			return unpack(pwd, data);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private void loadResources()
	{
		try
		{
			data = loadData();
			int off = 0;
			for(int i = 0; i < blob.length; i ++)
			{
				// Each blob entry becomes the decimal text of a big-endian int taken 4 bytes at a
				// time from the start of the unpacked data.
				blob[i] = ""+(((data[off] & 0x0ff) << 24) | ((data[off+1] & 0x0ff) << 16) |
					((data[off+2] & 0x0ff) << 8) | (data[off+3] & 0x0ff));
				off += 4;
			}
			// The image bytes begin at offset 80, after the leading ints.
			logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if(logoImage == null)
				midlet.notifyDestroyed();
		}
		catch(Exception e)
		{
			data = null;
			midlet.notifyDestroyed();
		}
	}
	
	private static final void DrawEffect(Graphics g, String txt, int x, int y)
	{
		g.setColor(0x000000);
		g.drawString(txt, x, y - 1, Graphics.TOP|Graphics.LEFT);
		g.drawString(txt, x - 1, y, Graphics.TOP|Graphics.LEFT);
		g.drawString(txt, x + 1, y, Graphics.TOP|Graphics.LEFT);
		g.drawString(txt, x, y + 1, Graphics.TOP|Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(txt, x, y, Graphics.TOP|Graphics.LEFT);
	}

	public void stopGamelet() throws Exception {
		((Gamelet) midlet).onDestroyRequest(); 
		((Gamelet) midlet).onResume();
	}
	
	private void tick()
	{
	}
	
	public GameBoard(MIDlet ml, int keycode)
	{
		elapsedTime = 0;
		midlet = ml;
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	public void run() {
		long before, lengthTo;
		// elapsedTime only advances while the canvas is shown, by frameDelay per frame. With the
		// defaults, that is 2048 / 64 = 32 shown frames before the loop ends.
		while (elapsedTime < maxTime) {
			if (isShown()) {
				before = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				lengthTo = (int) (System.currentTimeMillis() - before);
				if (lengthTo < frameDelay) {
					try
					{
						Thread.sleep(frameDelay - lengthTo);
					}
					catch(Exception e)
					{
					}
					elapsedTime += frameDelay;
				} else {
					elapsedTime += frameDelay;
				}
			}
		}
		// Raising cursor to 1 or more switches getTime, getResourceStream and
		// getCurrentDisplayable from their 0/null results to real values, and stops paint from
		// drawing.
		incrementUnlock();
		try
		{
			stopGamelet();
		}
		catch(Exception e)
		{}
	}

	public void startThread()
	{
		new Thread(this).start();
	}

	 public void paint(Graphics g)
	{
		// Once cursor is set, this canvas draws nothing more.
		if (cursor >= 1)
			return;
		// Decodes one blob entry per paint, at most the first 20.
		if (decodeIndex < 20)
		{
			blob[decodeIndex] = decodeString(blob[decodeIndex]);
			decodeIndex++;
		}
		g.setColor(0x000000);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(0xFFFFFF);
		if (logoImage != null)
			g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
	}
	
	/**
	 * Returns true when the stored value differs from the hash of the entry minus elapsedTime. The
	 * result therefore depends on how far run has advanced elapsedTime.
	 */
	public static boolean checkChecksum11()
	{
		return checksum11 != (hashString(blob[11]) - elapsedTime);
	}

	public static boolean checkChecksum18()
	{
		return checksum18 != (hashString(blob[18]) - elapsedTime);
	}
	
	public static boolean checkChecksum8()
	{
		return checksum8 != (hashString(blob[8]) - elapsedTime);
	}
	
}
