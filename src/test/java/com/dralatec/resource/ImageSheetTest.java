/*
 * Checks the bundled resources that the game loads: ImageSheet images and data entries, text
 * entries parsed by TextLines, and sound files. Each sheet resource starts with an unsigned 16-bit
 * entry count, read by storedCount and compared with the count the game code passes. SHEETS gives,
 * for chosen entries, minimum sizes and divisors, so an image cut into equal frames must have a
 * width and height that divide evenly. The device and the launcher gate are set up once, before
 * all tests.
 */
package com.dralatec.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dralatec.pub.TextLines;

import game.TestDevice;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageSheetTest {

    @BeforeClass
    public static void setUp() {
        TestDevice.init();
        TestDevice.openGate();
    }

    @Test
    public void imagesAndDataSurviveCloseAndFree() throws Exception {
        ImageSheet load = new ImageSheet("load", 5, 0);
        // After close, images still load, and getImage returns the same object until freeImages
        // drops it; freeing twice must not fail, and a reload keeps the same width.
        load.close();
        Image a = load.getImage(0);
        assertSame(a, load.getImage(0));
        load.freeImages();
        load.freeImages();
        assertNotNull(load.getImage(4));
        assertEquals(a.getWidth(), load.getImage(0).getWidth());

        ImageSheet logo = new ImageSheet("logo", 0, 0);
        // logo is read in order with nextImage rather than by index.
        assertTrue(logo.nextImage().getWidth() >= 177);
        assertNotNull(logo.nextImage());

        ImageSheet face = new ImageSheet("faceplate", 27, 27);
        face.close();
        DataInputStream in = face.getData(0);
        byte[] b = new byte[100];
        // Entry 0 of faceplate holds 80 bytes, one per fan, so a read of 100 returns 80.
        assertEquals(80, in.read(b, 0, 100));
        // The byte for fan n sits at index n - 1, so fan 3 is at b[2] and fan 80 at b[79].
        assertEquals(88, b[2] & 0xff);   // fan 3, 绿一色
        assertEquals(1, b[79] & 0xff);   // fan 80, 自摸
    }

    // name, entry count passed by the code, then {index, min width, min height, width divisor, height divisor}
    private static final Object[][] SHEETS = {
        {"load", 5, null}, {"shop", 2, null}, {"build", 8, null},
        {"map", 13, new int[][] {{0, 200, 19, 1, 1}, {5, 473, 54, 11, 1}, {6, 132, 22, 1, 1}, {10, 65, 65, 1, 1},
            {11, 342, 47, 1, 1}, {3, 245, 1, 1, 1}, {1, 1, 2, 1, 2}, {4, 2, 1, 2, 1}}},
        {"mj", 20, new int[][] {{3, 13, 120, 1, 6}, {0, 1, 6, 1, 6}, {4, 13, 120, 1, 6}, {6, 16, 150, 1, 6},
            {8, 16, 150, 1, 6}, {10, 21, 198, 1, 6}, {7, 18, 155, 1, 1}, {17, 9, 4, 9, 4}, {18, 9, 4, 9, 4},
            {19, 9, 4, 9, 4}}},
        {"player", 12, new int[][] {{5, 255, 63, 5, 1}}},
        {"faceplate", 27, new int[][] {{1, 106, 300, 1, 1}, {2, 162, 78, 1, 1}, {5, 48, 33, 1, 1}, {6, 1, 7, 1, 7},
            {8, 4, 2, 4, 2}, {11, 3, 3, 3, 3}, {12, 3, 3, 3, 3}, {13, 76, 87, 1, 1}, {14, 21, 33, 1, 1},
            {15, 88, 12, 11, 1}, {16, 85, 17, 1, 1}, {17, 11, 1, 11, 1}, {18, 11, 1, 11, 1}, {20, 44, 6, 1, 1}}},
        {"cheat", 8, new int[][] {{0, 100, 220, 1, 1}, {3, 70, 68, 1, 1}, {5, 84, 23, 1, 1}}},
        {"menu", 31, new int[][] {{4, 43, 38, 1, 1}, {8, 98, 156, 1, 1}, {13, 114, 27, 1, 1}, {14, 2, 300, 2, 1},
            {18, 56, 238, 1, 1}, {19, 42, 40, 1, 1}, {20, 4, 100, 4, 1}, {25, 138, 143, 1, 1}, {26, 1, 5, 1, 5},
            {30, 101, 255, 1, 1}, {1, 1, 2, 1, 2}}},
    };

    @Test
    public void everyImageSheetHoldsTheEntriesAndSizesTheCodeUses() throws Exception {
        for (int s = 0; s < SHEETS.length; s++) {
            String name = (String) SHEETS[s][0];
            int count = ((Integer) SHEETS[s][1]).intValue();
            // The count the code uses must equal the count stored in the resource header.
            assertEquals(name, count, storedCount(name));
            ImageSheet sheet = new ImageSheet(name, count, count);
            // faceplate entry 0 is data, read with getData in the first test, so the image check
            // starts at entry 1.
            for (int i = name.equals("faceplate") ? 1 : 0; i < count; i++)
                assertNotNull(name + " " + i, sheet.getImage(i));
            int[][] sizes = (int[][]) SHEETS[s][2];
            for (int k = 0; sizes != null && k < sizes.length; k++) {
                int[] z = sizes[k];
                Image img = sheet.getImage(z[0]);
                String at = name + " " + z[0] + ": " + img.getWidth() + "x" + img.getHeight();
                // For example, map entry 5 must be at least 473x54, with a width that is a
                // multiple of 11.
                assertTrue(at, img.getWidth() >= z[1] && img.getHeight() >= z[2]);
                assertTrue(at, img.getWidth() % z[3] == 0 && img.getHeight() % z[4] == 0);
            }
        }
    }

    private static int storedCount(String name) throws Exception {
        InputStream is = ImageSheetTest.class.getResourceAsStream("/" + name);
        assertNotNull(name, is);
        // The count is the first two bytes, read big-endian as an unsigned value from 0 to 65535.
        int n = new DataInputStream(is).readUnsignedShort();
        is.close();
        return n;
    }

    private static TextLines text(ImageSheet txt, int i) throws Exception {
        return new TextLines(txt.getData(i));
    }

    @Test
    public void textEntriesHaveTheLinesTheCodeReads() throws Exception {
        assertEquals(22, storedCount("txt"));
        ImageSheet txt = new ImageSheet("txt", 22, 0);
        for (int i = 0; i < 22; i++) assertTrue("txt " + i, text(txt, i).lineCount >= 1);
        // Entry 3 has exactly 6 lines, entries 0 and 1 have at most 13 and 9, and entries 14 to 17
        // have an even number of lines.
        assertEquals(6, text(txt, 3).lineCount);
        assertTrue(text(txt, 0).lineCount <= 13 && text(txt, 1).lineCount <= 9);
        for (int i = 14; i <= 17; i++) assertEquals("txt " + i, 0, text(txt, i).lineCount % 2);
        int[] dialogues = {4, 5, 6, 7, 8, 12, 13, 19, 20, 21};
        for (int d = 0; d < dialogues.length; d++) {
            TextLines t = text(txt, dialogues[d]);
            for (int i = 0; i < t.lineCount; i++) {
                // Each dialogue line begins with a two-digit speaker number from 00 to 02 and has
                // text after it.
                int who = Integer.parseInt(t.getLine(i).substring(0, 2));
                assertTrue("txt " + dialogues[d] + " line " + i, who >= 0 && who <= 2 && t.getLine(i).length() > 2);
            }
        }
        TextLines fans = text(txt, 9);
        // Entry 9 has four lines for each of 83 fans: name, a second non-empty line, a layout, and
        // a deal that is "0" or 13 tile glyphs.
        assertEquals(83 * 4, fans.lineCount);
        int deals = 0;
        for (int f = 0; f < 83; f++) {
            assertTrue("fan " + f, fans.getLine(f << 2).length() > 0 && fans.getLine((f << 2) + 1).length() > 0);
            String layout = fans.getLine((f << 2) + 2);
            for (int i = 0; i < layout.length(); i++)
                assertTrue("fan " + f + " layout", "#&*/0-".indexOf(layout.charAt(i)) >= 0 || isTile(layout.charAt(i)));
            String deal = fans.getLine((f << 2) + 3);
            if (deal.equals("0")) continue;
            assertEquals("fan " + f + " deal", 13, deal.length());
            for (int i = 0; i < deal.length(); i++) assertTrue("fan " + f + " deal", isTile(deal.charAt(i)));
            // Only fans 2 to 35 are counted here, and at least one of them must have a deal.
            if (f >= 2 && f <= 35) deals++;
        }
        assertTrue(deals > 0);

        // A stream that hands over one byte a read gives the same text.
        DataInputStream slow = new DataInputStream(new FilterInputStream(txt.getData(9)) {
            // Returns at most one byte per read, so TextLines must loop over short reads to get
            // the same last fan name.
            public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 1)); }
        });
        assertEquals(fans.getLine(82 << 2), new TextLines(slow).getLine(82 << 2));
    }

    private static boolean isTile(char c) {
        int t = c - 64;
        // t is the glyph minus 64: the high nibble 0 to 2 is a suit, with ranks 1 to 9 in the low
        // nibble, and 0x31 to 0x37 are honours. For example, 'A' gives 1 and 'q' gives 0x31, both
        // tiles, while '#' gives -29, which fails t >= 0.
        return (t >> 4) < 3 ? (t & 15) >= 1 && (t & 15) <= 9 && t >= 0 : t >= 0x31 && t <= 0x37;
    }

    @Test
    public void everySoundTheGameCreatesIsAValidFile() throws Exception {
        // Ids below 100 are MIDI sequences; ids from 100 up are sampled sounds that must be 8000
        // Hz.
        int[] ids = {1, 2, 3, 5, 7, 8, 9, 10, 101, 102, 103, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115};
        for (int i = 0; i < ids.length; i++) {
            InputStream is = ImageSheetTest.class.getResourceAsStream("/a" + ids[i]);
            assertNotNull("/a" + ids[i], is);
            if (ids[i] < 100) assertNotNull(MidiSystem.getSequence(is));
            else assertEquals(8000f, AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(is)).getFormat().getSampleRate(), 0f);
            is.close();
        }
    }
}
