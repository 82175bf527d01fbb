/*
 * Tests the static GameState rules engine on hands written as glyph strings, which the helper h
 * turns into four per-suit tile masks. Some tests call engine methods directly on masks. Others
 * first build a dealt table of four Slot seats with table(), then change hands or GameState fields
 * and check the fields that checkWin, scoreWin and drawFromWall set. Because GameState keeps its
 * state in static fields, clear() resets seats, the move log and the claim flags before each test.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Hands are glyph strings (tile = char - 64): A-I 万, Q-Y 条, a-i 饼, q-t 东南西北, u 中 v 發 w 白. */
public class GameStateTest {

    /**
     * Each glyph minus 64 gives the tile, and its high nibble picks the suit mask: 'Q' is 81 - 64
     * = 0x11, so it goes into m[1] with rank 1.
     */
    static long[] h(String s) {
        long[] m = new long[4];
        for (int i = 0; i < s.length(); i++) {
            int t = s.charAt(i) - 64;
            m[t >> 4] = GameState.addTile(m[t >> 4], t);
        }
        return m;
    }

    /**
     * Seeds the canvas's static Random only when it is still null, so the wall is only
     * reproducible for the first test to run; later assertions use wall positions and counts
     * rather than fixed tiles.
     */
    static Slot[] table() throws Exception {
        Field f = com.dralatec.pub.GameCanvas.class.getDeclaredField("random");
        f.setAccessible(true);
        if (f.get(null) == null) f.set(null, new Random(5));
        Slot[] s = new Slot[4];
        for (int i = 0; i < 4; i++) s[i] = new Slot(null, i);
        GameState.reset();
        GameState.dealer = 0;
        GameState.deal(s, 0, null, -1);
        return s;
    }

    @Before
    public void clear() {
        GameState.seats = null;
        GameState.moveLogSize = GameState.claimFlags = 0;
    }

    /**
     * A nonzero claimResult after checkWin counts as a win.
     */
    private static boolean wins(String hand, char tile) {
        GameState.checkWin(h(hand), tile - 64, 31);
        return GameState.claimResult != 0;
    }

    @Test
    public void masksAreUnaryCounts() {
        // Rank r uses the four bits at 4*r as a unary count, so five adds of 0x13 stop at 0xF <<
        // 12, and removing 3 or 0x23 clears a rank-3 bit the same way.
        long m = 0;
        for (int i = 0; i < 5; i++) m = GameState.addTile(m, 0x13);
        assertEquals(0xFL << 12, m);
        assertEquals(0x3L << 12, GameState.removeTile(GameState.removeTile(m, 3), 0x23));
        // "BCDCC" holds ranks 2, 3 and 4, with rank 3 three times; removing one of each through
        // 0x111 << 8 leaves two rank-3 bits, 0x3 << 12.
        assertEquals(0x3L << 12, GameState.removeTiles(h("BCDCC")[0], 0x111L << 8));
        // With 2, 3, 5 and 6 held, tile 4 completes runs starting at 2, 3 and 4.
        assertEquals(1 << 2 | 1 << 3 | 1 << 4, GameState.chowStarts(h("BCEF")[0], 4));
        assertEquals(0, GameState.chowStarts(h("AI")[0], 5));
    }

    @Test
    public void winDetection() {
        // Fourteen tiles plus the 'a' make fifteen, which is asserted not to win, while eleven
        // tiles forming three runs and a pair do.
        assertFalse(wins("ABCDEFGHIQQQaa", 'a'));
        assertTrue(wins("ABCDEFGHIQ", 'Q'));
    }

    @Test
    public void winNeedsEightFans() throws Exception {
        Slot[] s = table();
        GameState.currentSeat = 3;
        s[2].hand = h("BCDEFGRSTdefr");
        // A complete shape of four runs and a pair still gives 0 here; setting heavenlyReady on
        // that seat makes the same check return 1.
        GameState.checkWin(s[2].hand, 'r' - 64, 31);
        assertEquals(0, GameState.claimResult);
        s[2].heavenlyReady = 1;
        GameState.checkWin(s[2].hand, 'r' - 64, 31);
        assertEquals(1, GameState.claimResult);
        s[0].hand = h("ABCDEFGHIBBBE");
        GameState.checkWin(s[0].hand, 'E' - 64, 31);
        assertEquals(1, GameState.claimResult);
    }

    @Test
    public void waitsAndTenpai() {
        assertTrue(GameState.isReadyHand(h("ABCDEFGHIBBBE"), true));
        assertFalse(GameState.isReadyHand(h("ABDEGHQRTUacq"), true));
        // Bit t of the result marks tile t as a discard that leaves a ready hand: 'w' is 0x37, and
        // dropping 'A' (bit 1) does not work.
        long w = GameState.findReadyDiscards(h("ABCDEFGHIBBBEw"), true);
        assertTrue((w >>> 0x37 & 1) != 0);
        assertEquals(0, w >>> 1 & 1);
    }

    @Test
    public void kongsAreFound() {
        Slot s = new Slot(null, 1);
        s.hand = h("AAAAQQQQbcw");
        // Meld slots are used from index 1; code 512 with a tile is the form a claimed pung of
        // that tile takes in SlotTest.
        s.melds[s.meldCount = 1] = 512 | 'w' - 64;
        assertEquals(1L << 1 | 1L << 0x11, GameState.findConcealedKongs(s));
        assertEquals(2, GameState.findAddedKongs(s, 0));
        s.hand = h("AAAAQQQQbc");
        assertEquals(0, GameState.findAddedKongs(s, 0));
    }

    @Test
    public void wallDealAndDraw() throws Exception {
        Slot[] s = table();
        int[] n = new int[56];
        // Every valid tile code appears exactly four times among the 136 wall tiles, and invalid
        // codes never appear.
        for (int i = 0; i < 136; i++) n[GameState.pile[i]]++;
        for (int t = 1; t < 56; t++) assertEquals(GameState.valid(t) ? 4 : 0, n[t]);
        for (int i = 0; i < 4; i++) assertEquals(13, GameState.size(s[i].hand));
        // Four 13-tile hands use the first 52 wall tiles.
        assertEquals(52, GameState.first);
        GameState.rebuildHand(s[1].hand);
        assertEquals(13, GameState.handSize);
        GameState.currentSeat = 1;
        GameState.drawFromWall((byte) -1);
        assertEquals(GameState.pile[52], GameState.drawnTile);
        assertEquals(GameState.drawnTile & 15, GameState.drawnRank);
        assertEquals(1, GameState.phase);
        // With claimFlags 4 the draw comes from the wall's far end, and last moves down from 135
        // to 134.
        GameState.claimFlags = 4;
        GameState.drawFromWall((byte) -1);
        assertEquals(GameState.pile[135], GameState.drawnTile);
        assertEquals(134, GameState.last);
        // Once first is past last the wall is empty, and drawnTile stays 0.
        GameState.first = 135;
        GameState.drawnTile = 0;
        GameState.drawFromWall((byte) -1);
        assertEquals(0, GameState.drawnTile);
    }

    @Test
    public void cheatDealForcesSeatOnesTiles() throws Exception {
        Slot[] s = table();
        for (int i = 0; i < 4; i++) s[i] = new Slot(null, i);
        GameState.reset();
        // The first 13 glyphs become seat 1's hand; the test expects the rest at wall positions
        // first + 3 and first + 11.
        GameState.deal(s, 0, "uuuvvvwwwqqrrsstt", 1);
        assertEquals(h("uuuvvvwwwqqrr")[3], s[1].hand[3]);
        assertEquals('s' - 64, GameState.pile[GameState.first + 3]);
        assertEquals('t' - 64, GameState.pile[GameState.first + 11]);
        assertEquals('u' - 64, GameState.hand[0]);
    }

    @Test
    public void applyClaimScoresTheHumansWin() throws Exception {
        Slot[] s = table();
        GameState.currentSeat = GameState.winnerSeat = 1;
        s[1].hand = h("ABCDEFGHIBBBE");
        // The winning tile E (5) is appended to the flat hand at index 13, while winTiles starts
        // with A (1).
        GameState.scoreWin(s[1], 'E' - 64, 2);
        assertEquals(1, GameState.fanCounts[22]);
        assertEquals(1, GameState.fanCounts[56]);
        assertEquals(0, GameState.fanCounts[80]);
        assertEquals(2, GameState.winKind);
        assertEquals(1, GameState.handCode);
        assertEquals(5, GameState.winGroups[0]);
        assertEquals(5, GameState.hand[13]);
        assertEquals(1, GameState.winTiles[0]);
        assertEquals(h("ABCDEFGHIBBBEE")[0], GameState.winMasks[0]);
        // Seven pairs score with handCode 2, and the winning 'w' (0x37) sorts last in winTiles.
        s[2].hand = h("AABBCCDDQQaaw");
        GameState.scoreWin(s[2], 'w' - 64, 1);
        assertEquals(2, GameState.handCode);
        assertEquals(0, GameState.winGroups[0]);
        assertEquals(1, GameState.fanCounts[19]);
        assertEquals(0x37, GameState.winTiles[13]);
    }
}
