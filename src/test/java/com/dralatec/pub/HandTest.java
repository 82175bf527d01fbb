package com.dralatec.pub;

import static org.junit.Assert.*;

import game.GameBoard;
import game.GameScreen;
import logic.GameState;
import logic.Slot;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A hand of mode 19 (mode menu item 0) against the three computer seats, as the board plays it. */
public class HandTest {

    private static final String DEAD = "ADGQTWadgqrst";
    private Phone p;
    private Slot[] sl;

    /** Key for a right arrow or a swapped soft key: the landscape layout rotates keys. */
    private static int key(int k) {
        // Portrait keeps the code. Landscape turns -4 into -2 and swaps the soft keys through -13
        // - k, so -6 becomes -7 and -7 becomes -6.
        return !GameScreen.landscape ? k : k == -4 ? -2 : -13 - k;
    }

    /** To the dealer's first turn; hands in glyphs (computer seats ready: they discard their draws), then the draws. */
    private void start(String[] hands, String draws) {
        try {
            // A fresh record each run; the exception when no store exists is ignored.
            RecordStore.deleteRecordStore("qsmj_v2");
        } catch (Exception e) {
        }
        GameScreen.cursorIndex = 0;
        GameState.dealer = 0;
        p = new Phone();
        // A fixed seed makes the deal repeatable. It is set before the record loads and the menus
        // run.
        Phone.set(GameCanvas.class, null, "random", new Random(5));
        GameCanvas.loadRecord();
        // Each state is waited for in turn, then its key pressed, ending in mode 19.
        int[] states = {4, 0, 2, 21, 19}, keys = {-6, -7, -5, -5, -6};
        for (int i = 0; i < 5; i++) {
            assertTrue(p.runTo(states[i], 300));
            p.press(new int[] {keys[i]}, 8);
        }
        untilScene(300, -1);
        sl = (Slot[]) Phone.get(GameBoard.class, p.board(), "slots");
        for (int s = 0; hands != null && s < 4; s++) {
            java.util.Arrays.fill(sl[s].hand, 0);
            for (int i = 0; i < hands[s].length(); i++) {
                // A glyph minus 64 is the tile, and t >> 4 picks which of the four masks holds it.
                // For example 'A' (65) gives tile 1 in mask 0.
                int t = hands[s].charAt(i) - 64;
                sl[s].hand[t >> 4] = GameState.addTile(sl[s].hand[t >> 4], t);
            }
            // Seats other than the human are locked and announced, so each discards its own draw
            // and the test hands stay as set.
            sl[s].locked = sl[s].announced = s != 1;
        }
        // This runs after the masks are replaced, so the human's tile list is rebuilt from the new
        // masks.
        GameState.rebuildHand(sl[1].hand);
        // These overwrite the next wall tiles from the front, so each glyph becomes the next draw
        // in turn.
        for (int i = 0; i < draws.length(); i++) GameState.pile[GameState.first + i] = (byte) (draws.charAt(i) - 64);
    }

    private void untilScene(int scene, int seat) {
        for (int i = 0; i < 3000 && !(GameBoard.sceneId == scene && (seat < 0 || GameState.currentSeat == seat)); i++) p.frames(1);
        assertEquals(scene, GameBoard.sceneId);
        assertTrue(seat < 0 || GameState.currentSeat == seat);
    }

    /** Prompts 301 (claim) and 325 (own turn): option 0 chow, 1 pung, 2 kong, 3 ready, 4 win, 5 pass. */
    private void choose(int option) {
        // At most six right presses go round all six options.
        for (int i = 0; i < 6 && p.boardInt("actionIndex") != option; i++) p.press(key(-4));
        assertEquals(option, p.boardInt("actionIndex"));
        p.press(-5);
    }

    /** Seeded: the human discards each drawn tile (key 3), passes each prompt; 136 tiles, turns go to seat - 1. */
    @Test
    public void playsAHandFromTheMenu() {
        start(null, "");
        int draws = 0;
        while (GameBoard.sceneId != 303 && GameBoard.sceneId != 305) {
            boolean drawn = GameState.drawnTile > 0;
            p.frames(1);
            if (!drawn && GameState.drawnTile > 0) {
                draws++;
                // At every draw the wall, the drawn tile, all hands, all melds and the unclaimed
                // discards add up to 136 tiles.
                assertEquals(136, tiles());
                int e = GameState.moveLog[Math.max(0, GameState.moveLogSize - 1)];
                // A log entry without bit 64 is a discard by seat e & 15, and the turn passes to
                // that seat minus one mod 4 (seat 0 gives 3). With bit 64 it is a claim, and bits
                // 4-5 name the claiming seat, which takes the turn.
                if (GameState.moveLogSize > 0) assertEquals((e & 64) == 0 ? (e & 15) + 3 & 3 : e >> 4 & 3, GameState.currentSeat);
            }
            if (GameBoard.sceneId == 300 && GameState.currentSeat == 1 && GameState.phase == 1 && GameState.drawnTile > 0) p.press(51);
            if (GameBoard.sceneId == 301 || GameBoard.sceneId == 325) p.press(-7);
            if (GameBoard.sceneId == 311) p.press(-5);
            // No more draws than tiles.
            assertTrue(draws < 137);
        }
        assertTrue(draws > 4);
        assertEquals(GameBoard.sceneId == 303, GameState.winnerSeat == -1);
        // On a drawn hand or a win by seat 0 the deal stays with seat 0; any other winner moves it
        // to seat 3.
        int dealer = GameState.winnerSeat > 0 ? 3 : 0;
        nextHand();
        assertEquals(dealer, GameState.dealer);
    }

    /** Seat 2's discard: the win pass (seats 1, 0, 3) comes before the human's pung; the discarder pays. */
    @Test
    public void aWinOnADiscardComesBeforeAPung() {
        start(new String[] {"ABCDEFGHIqqqu", "uuQRSTUVWXYab", DEAD, DEAD}, "vvu");
        for (int i = 0; i < 500 && GameBoard.sceneId != 305; i++) {
            assertTrue(GameBoard.sceneId != 301);
            p.frames(1);
        }
        assertEquals(0, GameState.winnerSeat);
        // 210 gold per fan. Only the discarder, seat 2, pays.
        int pay = GameState.fanTotal * 210;
        assertArrayEquals(new int[] {pay, 0, -pay, 0}, money());
    }

    /** A pung takes the turn out of order; a chow is offered on the left seat's (2) discard only. */
    @Test
    public void pungAndChowClaims() {
        start(new String[] {DEAD, "uuABDEWadgqrs", DEAD, DEAD}, "uCCCv");
        untilScene(301, 0);
        choose(1);
        assertEquals(512 | 0x35, sl[1].melds[1]);
        assertEquals(16 | 64, GameState.moveLog[0]);
        // 13 tiles less the two that joined the pung; the discard is still to come.
        assertEquals(11, GameState.handSize);
        untilScene(300, 1);
        p.press(51);
        untilScene(301, 2);
        choose(0);
        assertEquals(302, GameBoard.sceneId);
        p.press(-5);
        assertEquals(256 | 0x03, sl[1].melds[2]);
        assertEquals(2 | 16 | 64, GameState.moveLog[GameState.moveLogSize - 1]);
        untilScene(300, 1);
        // 11, less the discard, less the two tiles that joined the chow.
        assertEquals(8, GameState.handSize);
        p.press(51);
        untilScene(300, 0);
        p.frames(1);
        assertEquals(0x36, GameState.drawnTile);
    }

    /** A kong on a discard, then a concealed kong; replacements come from the wall's end; out on one (杠上开花). */
    @Test
    public void kongsDrawFromTheEndAndWinOnTheReplacement() {
        start(new String[] {DEAD, "vvvAAAQRSTUqq", DEAD, DEAD}, "v");
        int last = GameState.last;
        // Kong replacements come from the wall's end: pile[last] comes first, then pile[last - 1].
        GameState.pile[last] = 'A' - 64;
        GameState.pile[last - 1] = 'V' - 64;
        untilScene(301, 0);
        choose(2);
        assertEquals(768 | 0x36, sl[1].melds[1]);
        untilScene(325, 1);
        // One replacement was drawn, so the wall's end moved back by one.
        assertEquals(last - 1, GameState.last);
        assertEquals(4, GameState.claimFlags & 4);
        choose(2);
        assertEquals(2816 | 1, sl[1].melds[2]);
        untilScene(301, 1);
        assertEquals(0x16, GameState.drawnTile);
        choose(4);
        untilScene(305, -1);
        assertEquals(1, GameState.winnerSeat);
        assertEquals(1, GameState.fanCounts[46]);
        int pay = GameState.fanTotal * 210;
        // A self-drawn win: each of the other three seats pays.
        assertArrayEquals(new int[] {-pay, 3 * pay, -pay, -pay}, money());
    }

    /** The human's added kong is robbed (抢杠和) by seat 0, asked first; the human pays. */
    @Test
    public void anAddedKongCanBeRobbed() {
        start(new String[] {"CDQRSTUVWXYaa", "ADGWadgqrs", DEAD, DEAD}, "vvvE");
        // Melds are 1-based; the count is set in the same step as the pung that the drawn tile can
        // extend.
        sl[1].melds[sl[1].meldCount = 1] = 512 | 5;
        untilScene(325, 1);
        choose(2);
        assertEquals(768 | 5, sl[1].melds[1]);
        untilScene(305, -1);
        assertEquals(0, GameState.winnerSeat);
        assertEquals(1, GameState.fanCounts[47]);
        assertEquals(-GameState.fanTotal * 210, money()[1]);
    }

    /** Ready (听) at the first discard (天听 +32), then draws and discards by itself to a self-drawn win; saved, read back. */
    @Test
    public void readyHandWinsBySelfDrawAndIsSaved() throws Exception {
        start(new String[] {DEAD, "ABCDEFGHIqqrr", DEAD, DEAD}, "vvvsvvvwvvvq");
        untilScene(325, 1);
        choose(3);
        p.press(51);
        assertTrue(sl[1].locked && GameBoard.sceneId == 323);
        untilScene(301, 1);
        choose(4);
        untilScene(305, -1);
        int fan = GameState.fanTotal, gold = 210;
        assertArrayEquals(new int[] {-(fan + 32) * gold, (3 * fan + 32) * gold, -(fan + 32) * gold, -(fan + 32) * gold}, money());
        // The human starts from 100000.
        assertEquals(100000 + (3 * fan + 32) * gold, p.boardInt("score"));
        for (int i = 0; i < 100 && GameBoard.sceneId == 305; i++) p.press(-5);
        assertEquals(307, GameBoard.sceneId);
        int[] cells = (int[]) Phone.get(GameBoard.class, p.board(), "handFans");
        assertEquals(3, cells[0]);
        p.press(key(-7));
        assertEquals(1, GameCanvas.readBits(17, 0));
        for (int i = 0; i < 14; i++) assertEquals(GameState.hand[i], GameCanvas.readBits(84817, i));
        for (int i = 0; i < 5; i++) assertEquals(GameState.winGroups[i], GameCanvas.readBits(1620, i));
        // The saved hand is read back through the private loadSavedHand by reflection.
        java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("loadSavedHand", int.class);
        load.setAccessible(true);
        load.invoke(p.screen(), Integer.valueOf(0));
        assertEquals(fan + 32, ((Integer) Phone.get(GameScreen.class, p.screen(), "savedFanTotal")).intValue());
        assertArrayEquals(cells, (int[]) Phone.get(GameScreen.class, p.screen(), "savedFanIds"));
        for (int i = 0; i < 200 && GameBoard.sceneId == 307; i++) p.press(-5);
        nextHand();
        assertEquals(3, GameState.dealer);
    }

    /** Seat 0 adds a held tile to its pung; the human, waiting on it, robs it. */
    @Test
    public void theHumanRobsAComputerSeatsKong() {
        start(new String[] {"EQRSTUVWXY", "CDabcdefghiqq", DEAD, DEAD}, "v");
        // Unlocked so seat 0 acts on its draw instead of just discarding it.
        sl[0].locked = false;
        sl[0].melds[sl[0].meldCount = 1] = 512 | 5;
        GameState.discardTiles[GameState.moveLogSize++] = 5;
        // Entry 0 is a claim (bit 64) by seat 0 (bits 4-5 zero), so the log agrees with the pung
        // set above.
        GameState.moveLog[0] = 3 | 64;
        untilScene(301, 0);
        assertEquals(768 | 5, sl[0].melds[1]);
        choose(4);
        untilScene(305, -1);
        assertEquals(1, GameState.winnerSeat);
        assertEquals(1, GameState.fanCounts[47]);
        assertEquals(-GameState.fanTotal * 210, money()[0]);
    }

    /** From the result (303/305) to the next hand's start screen. */
    private void nextHand() {
        // A drawn hand (303) leaves on fire, a win on the left soft key; screen 120 starts the
        // next hand.
        for (int i = 0; i < 300 && GameBoard.sceneId != 400; i++) p.press(GameBoard.sceneId == 303 ? -5 : key(-6));
        assertEquals(120, p.boardInt("screenId"));
    }

    private int tiles() {
        // The wall runs from first to last inclusive, and one more is counted while a drawn tile
        // sits outside the hands. For example first 52 and last 135 give 84.
        int n = GameState.last - GameState.first + (GameState.drawnTile > 0 ? 2 : 1);
        for (int s = 0; s < 4; s++) {
            for (int i = 0; i < 4; i++) n += Long.bitCount(sl[s].hand[i]);
            // Melds are 1-based. Both 0x300 bits set (768, 2816) count as a kong of four, any
            // other meld as three.
            for (int i = 1; i <= sl[s].meldCount; i++) n += (sl[s].melds[i] & 0x300) == 0x300 ? 4 : 3;
        }
        // Claim entries (bit 64) add no tile, because the claimed discard is already in a meld.
        for (int i = 0; i < GameState.moveLogSize; i++) n += (GameState.moveLog[i] & 64) == 0 ? 1 : 0;
        return n;
    }

    private int[] money() {
        return (int[]) Phone.get(GameBoard.class, p.board(), "payouts");
    }
}
