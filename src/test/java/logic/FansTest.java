/*
 * Checks Fans.complete and Fans.score on hands written as glyph strings. h packs a string into
 * four longs, one per tile group (t >> 4), with a 4-bit field for each rank. fansAt places the
 * melds from ms[1], scores the hand with the winning tile, flags, seat and round, and returns the
 * fan ids counted, each repeated once per count, after checking that the total equals the sum of
 * count times Fans.VALUES. items and groups are reused by every call, so the assertions read them
 * right after the call they check.
 */
package logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hands are glyph strings (tile = char - 64): A-I 万, Q-Y 条, a-i 饼, q-t 东南西北, u 中 v 發 w 白. */
public class FansTest {
    /**
     * Counts indexed by fan id; fansAt reads ids 1 to 80.
     */
    private final int[] items = new int[81];
    private final int[] groups = new int[5];
    private int total;

    private static long[] h(String s) {
        long[] m = new long[4];
        for (int i = 0; i < s.length(); i++) {
            int t = s.charAt(i) - 64, sh = (t & 15) << 2;
            // Each copy of a tile shifts its 4-bit field up and sets the lowest bit, so counts 0
            // to 4 read as 0, 1, 3, 7, 15. For "AA": t = 1, sh = 4, the field goes 0 to 1 and then
            // to 3, so m[0] = 0x30.
            m[t >> 4] |= ((m[t >> 4] >>> sh & 15) << 1 | 1) << sh;
        }
        return m;
    }

    /** Scores and lists the fans counted, each as often as it counts. */
    private String fansAt(String hand, char tile, int flags, int seat, int round, int... melds) {
        int[] ms = new int[5];
        // Melds fill ms[1] upward and ms[0] stays 0; their number is passed apart from the array.
        System.arraycopy(melds, 0, ms, 1, melds.length);
        // Each meld is a value above 255 ORed with a tile code in its low byte, such as 0x31 for
        // 'q'.
        total = Fans.score(h(hand), ms, melds.length, tile - 64, flags, seat, round, items, groups);
        StringBuilder b = new StringBuilder();
        int sum = 0;
        for (int t = 1; t <= 80; t++) {
            sum += items[t] * Fans.VALUES[t];
            for (int k = 0; k < items[t]; k++) {
                b.append(b.length() > 0 ? " " : "").append(t);
            }
        }
        // The total must equal the sum of the listed fans' values, so no fan is scored without
        // being listed.
        assertEquals(sum, total);
        return b.toString();
    }

    private String fans(String hand, char tile, int flags, int... melds) {
        return fansAt(hand, tile, flags, 1, 1, melds);
    }

    @Test
    public void completeShapes() {
        // The second argument counts melds set aside, so 11 hand tiles complete with 1 where 14
        // tiles need 0.
        assertTrue(Fans.complete(h("ABCDEFGHIqqqrr"), 0));
        assertTrue(Fans.complete(h("DEFGHIqqqrr"), 1));
        assertFalse(Fans.complete(h("ABDEFGHIqqqrrr"), 0));
        assertFalse(Fans.complete(h("ABCDEFGHIqqqr"), 0));
        assertTrue(Fans.complete(h("AABBqqrrQQaauu"), 0));
        assertTrue(Fans.complete(h("AAIQYaiqrstuvw"), 0));
        assertTrue(Fans.complete(h("ADGRUXcfiqrstu"), 0));
        assertTrue(Fans.complete(h("ADGRUXcfiqqqww"), 0));
        assertFalse(Fans.complete(h("ADGRUXcfiww"), 1));
        // A hand that is not complete scores 0.
        assertEquals(0, Fans.score(h("ABDEFGHIqqqrrr"), new int[5], 0, 2, 0, 0, 0, items, groups));
    }

    @Test
    public void eightyEightPointHands() {
        assertEquals("1 49 66 79", fansAt("ssstttEE", 'E', 0, 0, 0, 512 | 0x31, 512 | 0x32));
        assertEquals("2 33 49 62 77", fans("uuuvvvwwwABCDD", 'C', 0));
        assertEquals("3 56 59 66 69", fans("RSTRSTVVVXXvvv", 'X', 1));
        fans("RSTRSTVVVXXXTT", 'X', 1);
        // The product is 1 only if fans 3 and 22 are each counted exactly once.
        assertEquals(1, items[3] * items[22]);
        assertEquals(0, items[49]);
        assertEquals("4 66", fans("AAABCDEFGHIIIE", 'E', 0));
        assertEquals("5 51 73 73 73", fans("ww", 'w', 0, 768 | 0x01, 768 | 0x12, 2816 | 0x33, 768 | 0x29));
        assertEquals("6 80", fans("AABBCCDDEEFFGG", 'G', 1));
        assertEquals("7 58", fans("AIQYaiqrstuvww", 'w', 8));
    }

    @Test
    public void sixtyFourPointHands() {
        assertEquals("8 12 79", fans("AAAIIIQQQYYYaa", 'a', 0));
        assertEquals("9 33 49 55 60 61 62 77", fansAt("qqqrrrsssttABC", 'C', 0, 0, 0));
        assertEquals("10 49 71", fans("vvvwwABCDEF", 'F', 0, 512 | 0x35));
        assertEquals("10 11 12 79 80", fans("qqqsssuuuvvvww", 'w', 1));
        assertEquals("12 18 59 65 75 79", fans("AAAqqqQQQuuuII", 'I', 0));
        assertEquals("13 62 79", fans("ABCABCGHIGHIEE", 'E', 0));
    }

    @Test
    public void concealedPungsNeedTheWinningTileElsewhereOnADiscard() {
        // The same hand winning on 'I' counts fan 33 but not fan 12 with flag 0, and counts fan 12
        // with flag 1.
        fans("AAAEEEIIIqqqss", 'I', 0);
        assertEquals(0, items[12]);
        assertEquals(1, items[33]);
        fans("AAAEEEIIIqqqss", 'I', 1);
        assertEquals(1, items[12]);
        fans("AAAABCEEEYYYqq", 'A', 0);
        assertEquals(1, items[33]);
    }

    @Test
    public void chowAndPungFamilies() {
        assertEquals("14 49 55 62 79", fans("ABCABCABCABCqq", 'q', 0));
        assertEquals("12 15 49 73 79", fans("AAABBBCCCDDDqq", 'q', 0));
        assertEquals("16 49 62 79", fans("ABCBCDCDEDEFqq", 'q', 0));
        assertEquals("17 32 73 73 73 76", fans("EFGHH", 'E', 0, 768 | 0x01, 768 | 0x11, 2816 | 0x21));
        assertEquals("28 49 62 69 79", fans("ABCDEFGHIABCqq", 'q', 0));
        assertEquals("41 63 70 79", fans("cdecdeAA", 'A', 0, 256 | 0x03, 256 | 0x13));
        assertEquals("39 73 79", fans("TUVghiEEqqq", 'E', 0, 256 | 0x01));
        assertEquals("24 37 48 65 66 73 75 80", fans("CCCRRRTT", 'T', 1, 512 | 0x01, 512 | 0x02));
        assertEquals("32", fans("eeeABCqq", 'A', 0, 512 | 0x05, 512 | 0x15));
    }

    @Test
    public void chowPairsAreCountedOnce() {
        fans("ABCDEFDEFqq", 'q', 0, 256 | 0x01);
        // Together, fans 69 and 71 are counted three times, and each at least once.
        assertEquals(3, items[69] + items[71]);
        assertTrue(items[69] > 0 && items[71] > 0);
        fans("DEFDEFTUVTUVee", 'e', 0);
        assertEquals(1, items[26]);
        assertEquals(3, items[69] + items[70]);
        assertEquals(0, items[68] + items[76]);
    }

    @Test
    public void twentyFourAndSixteenPointHands() {
        assertEquals("21 65", fans("RRRhhhXX", 'h', 0, 512 | 0x02, 512 | 0x04));
        assertEquals("22 28 64 78", fans("ABCEEEGHIBB", 'B', 0, 256 | 0x04));
        assertEquals("29 62 79", fans("ABCGHIQRSWXYee", 'e', 0));
    }

    @Test
    public void specialShapes() {
        assertEquals("19 51", fans("AABBqqrrQQaauu", 'u', 0));
        assertEquals("19 51 80", fans("AABBqqrrQQaauu", 'u', 1));
        assertEquals("19 49", fans("ABCABCDEFDEFqq", 'q', 0));
        assertEquals("20", fans("ADGRUXcqrstuvw", 'c', 0));
        assertEquals("34 35 80", fans("ADGRUXcfiqruvw", 'q', 1));
        assertEquals("35 62 79", fans("ADGRUXcfibcdww", 'w', 0));
        // For these shapes, groups stays all zero.
        assertArrayEquals(new int[5], groups);
    }

    @Test
    public void waitFans() {
        // The same hand scores fan 77, 78, 79 or none of them, depending on which tile wins.
        assertEquals("33 62 73 73 77", fans("ABCEEEaaaYYYqq", 'C', 0));
        assertEquals("33 62 73 73 78", fans("ABCEEEaaaYYYqq", 'B', 0));
        assertEquals("33 62 73 73 79", fans("ABCEEEaaaYYYqq", 'q', 0));
        assertEquals("33 62 73 73", fans("ABCEEEaaaYYYqq", 'A', 0));
        fans("ABCCCaaaYYYqqq", 'C', 0);
        assertEquals(1, items[77]);
        assertEquals(0, items[79]);
    }

    @Test
    public void windPungs() {
        assertEquals("28 49 60 61 62 79", fansAt("ABCDEFGHIqqqrr", 'r', 0, 0, 0));
        // The same hand at seat 2, round 1 loses fans 60 and 61 and gains 73.
        assertEquals("28 49 62 73 79", fansAt("ABCDEFGHIqqqrr", 'r', 0, 2, 1));
    }

    @Test
    public void winTypes() {
        // The same exposed meld is reused, and only the flags change the win-type fan.
        int[] m = {256 | 0x03};
        assertEquals("44 79", fans("DEFUVWbcdqq", 'q', 3, m));
        assertEquals("45 79", fans("DEFUVWbcdqq", 'q', 2, m));
        assertEquals("46 79", fans("DEFUVWbcdqq", 'q', 5, m));
        assertEquals("47 79", fans("DEFUVWbcdqq", 'q', 12, m));
        assertEquals("58 79", fans("DEFUVWbcdqq", 'q', 8, m));
        assertEquals("56 67 79", fans("DEFUVWbcdqq", 'q', 1, 2816 | 0x02));
        assertEquals("62 67 79", fans("DEFUVWbcdqq", 'q', 0, 2816 | 0x02));
        assertEquals("52 73", fans("qq", 'q', 0, 256 | 0x01, 256 | 0x14, 256 | 0x25, 512 | 0x29));
    }

    @Test
    public void chickenHandAndGroups() {
        assertEquals("43", fans("QRSfghuu", 'f', 0, 256 | 0x02, 512 | 0x15));
        // Fan 43 alone gives a total of 8.
        assertEquals(8, total);
        // groups holds the pair tile 'u' (0x35), then the two melds as passed, then the concealed
        // chows tagged 256, starting at 'Q' (0x11) and 'f' (0x26).
        assertArrayEquals(new int[] {0x35, 256 | 0x02, 512 | 0x15, 256 | 0x11, 256 | 0x26}, groups);
    }
}
