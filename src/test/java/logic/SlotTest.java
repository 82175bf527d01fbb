/*
 * Tests the computer seat's choices made by Slot's static methods, checking that each one updates
 * the seat's own hand and melds. chooseDiscard and findClaim return the tile discarded, or -1 when
 * no tile leaves the hand. In that case, and after a claim, they record the action in the static
 * claimCode. The tests take their tables and hand masks from GameStateTest.
 */
package logic;

import static logic.GameStateTest.h;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The computer seats keep their own hands: every choice is applied to the slot. */
public class SlotTest {

    @Test
    public void discardsKeepTheHandWhole() throws Exception {
        Slot[] s = GameStateTest.table();
        // Seats take turns by turn & 3 for at most 40 turns, stopping once first passes last and
        // the wall is empty.
        for (int turn = 0; turn < 40 && GameState.first <= GameState.last; turn++) {
            Slot p = s[turn & 3];
            GameState.currentSeat = p.seat;
            GameState.drawFromWall((byte) -1);
            long[] before = p.hand.clone();
            int d = Slot.chooseDiscard(p, GameState.drawnTile, 2);
            // A -1 result means a kong was declared instead of a discard; its claimCode high byte
            // is 3 or 11, and the hand is not compared on that turn.
            if (d == -1) {
                assertTrue(Slot.claimCode >> 8 == 3 || Slot.claimCode >> 8 == 11);
                continue;
            }
            // Expected hand is the hand before the draw plus the drawn tile, less the discard,
            // e.g. drawing 'B' and discarding 'w' keeps B and drops one w.
            long[] all = GameStateTest.h("");
            for (int i = 0; i < 4; i++) all[i] = before[i];
            all[GameState.drawnSuit] = GameState.addTile(all[GameState.drawnSuit], GameState.drawnTile);
            assertTrue(GameState.count(all, d) > 0);
            all[d >> 4] = GameState.removeTile(all[d >> 4], d);
            assertArrayEquals(all, p.hand);
            // Each meld counts as three tiles, so the loose tiles and melds always add up to 13
            // after a discard.
            assertEquals(13, GameState.size(p.hand) + 3 * p.meldCount);
        }
    }

    @Test
    public void loneHonourGoesFirstAndKongsAreDeclared() throws Exception {
        GameStateTest.table();
        Slot p = new Slot(null, 0);
        p.hand = h("ABCDEFQRSccde");
        // The drawn north wind is discarded at once and never enters the hand, so the hand is
        // unchanged.
        assertEquals('r' - 64, Slot.chooseDiscard(p, 'r' - 64, 2));
        assertArrayEquals(h("ABCDEFQRSccde"), p.hand);
        p = new Slot(null, 0);
        p.hand = h("ABCDEFQRSuuuc");
        // Three held 'u' plus the drawn one make a concealed kong, code 11 << 8 with 0x35; the
        // three held 'u' leave the hand.
        assertEquals(-1, Slot.chooseDiscard(p, 'u' - 64, 2));
        assertEquals(2816 | 0x35, Slot.claimCode);
        assertEquals(2816 | 0x35, p.melds[1]);
        assertArrayEquals(h("ABCDEFQRSc"), p.hand);
    }

    @Test
    public void claimsApplyTheMeld() throws Exception {
        GameStateTest.table();
        Slot p = new Slot(null, 2);
        p.hand = h("ABCDEFGHwwBBQ");
        // Claiming the 'w' makes a pung (512 | 0x37) from the two held, and the returned discard Q
        // also leaves the hand.
        assertEquals('Q' - 64, Slot.findClaim(p, 'w' - 64, 33));
        assertEquals(512 | 0x37, Slot.claimCode);
        assertEquals(1, p.meldCount);
        assertArrayEquals(h("ABCDEFGHBB"), p.hand);
        p = new Slot(null, 2);
        p.hand = h("ABCDEFGwwwBBQ");
        // Claiming H with F and G held makes a run stored as 256 | 6, the start rank.
        assertEquals('Q' - 64, Slot.findClaim(p, 'H' - 64, 49));
        assertEquals(256 | 6, p.melds[1]);
        assertArrayEquals(h("ABCDEwwwBB"), p.hand);
        assertEquals(-1, Slot.findClaim(p, 'a' - 64, 33));
        assertEquals(0, Slot.claimCode);
        // A locked seat claims nothing, even a B it holds a pair of.
        p.locked = true;
        assertEquals(-1, Slot.findClaim(p, 'B' - 64, 33));
        assertEquals(0, Slot.claimCode);
    }
}
