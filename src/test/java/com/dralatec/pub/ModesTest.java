package com.dralatec.pub;

import static org.junit.Assert.*;

import game.GameBoard;
import game.GameScreen;
import logic.GameState;
import logic.Slot;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Modes 19 and 9 (mode menu items 0 and 2) from the start, in portrait; the board plays the hands. */
public class ModesTest {

    private Phone p;

    @Before
    public void freshStart() {
        try {
            RecordStore.deleteRecordStore("qsmj_v2");
        } catch (Exception e) {
        }
        GameScreen.cursorIndex = 0;
        p = new Phone();
        Phone.set(GameCanvas.class, null, "random", new Random(7));
        // The emptied store is loaded, giving default values in memory.
        GameCanvas.loadRecord();
    }

    /** Intro, sound prompt and title, to the main menu. */
    private void title() {
        assertTrue(p.runTo(4, 300));
        p.press(-6);
        assertTrue(p.runTo(0, 100));
        // Portrait is forced so the raw key codes below need no mapping.
        GameScreen.landscape = false;
        p.press(-7);
        assertTrue(p.runTo(2, 50));
    }

    /** From the main menu to the mode menu's item. */
    private void mode(int item, int state) {
        p.press(new int[] {-5}, 3);
        assertTrue(p.runTo(21, 50));
        for (int i = 0; i < item; i++) p.press(-2);
        p.press(new int[] {-5}, 3);
        assertTrue(p.runTo(state, 50));
    }

    private void enter(int item, int state) {
        title();
        mode(item, state);
    }

    private int scene() {
        return p.boardInt("sceneId");
    }

    private boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    private Object get(String name) {
        return Phone.get(GameBoard.class, p.board(), name);
    }

    /** Plays as a user who deals, discards each drawn tile and declines all offers, until the scene (300: the human's turn). */
    private void playTo(int scene) {
        // calm counts frames in a row in the target scene, and five end the loop, so a scene
        // passed through briefly does not stop it. For 300, only the human's discard turn counts.
        for (int i = 0, calm = 0; i < 20000 && calm < 5; i++) {
            int s = scene();
            boolean mine = s == 300 && GameState.phase == 1 && GameState.currentSeat == 1;
            calm = s == scene && (scene != 300 || mine) ? calm + 1 : 0;
            // 400 and 303 go on with the left soft key, offers are declined with the right one,
            // and on the human's turn '3' discards the drawn tile.
            p.press(calm > 0 ? 0 : s == 400 || s == 303 ? -6 : s == 301 || s == 325 ? -7 : s == 311 ? -5 : mine ? 51 : 0);
        }
        assertEquals(scene, scene());
    }

    private void nextHand() {
        for (int i = 0; i < 100 && scene() == 305; i++) p.press(-6);
    }

    private static byte[] record() throws Exception {
        // Record 1 holds the whole save and is compared byte for byte.
        RecordStore rs = RecordStore.openRecordStore("qsmj_v2", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    /** Key '1' opens the tricks menu; fires the trick at the index. */
    private void trick(int index) {
        p.press(new int[] {49}, 10);
        assertEquals(202, scene());
        // The cursor is set back with -3 first, then moved index times with -4.
        p.press(new int[] {-3, -3}, 0);
        for (int i = 0; i < index; i++) p.press(-4);
        p.press(new int[] {-5}, 10);
    }

    /** Waits for the ranking panel that follows the notice in scene 305, and closes it. */
    private void closeRankingPanel() {
        // The panel comes up only after the notice, within 110 frames.
        for (int i = 0; i < 110 && !(flag("rankingShown") && p.boardInt("mode") == 2); i++) p.frames(1);
        p.press(new int[] {-7}, 20);
        assertFalse(flag("rankingShown"));
    }

    @Test
    public void mode19PlaysAHandToItsResultAndQuitsWithoutSaving() throws Exception {
        enter(0, 19);
        byte[] before = record();
        assertEquals(100000, p.boardInt("score"));
        // Tricks stay locked here until the journey is cleared (GameScreen.tricksOn).
        p.press(new int[] {49}, 2);
        // '1' had no effect: the scene is still 400.
        assertEquals(400, scene());
        playTo(305);
        assertTrue(GameState.winnerSeat >= 0);
        assertEquals(210, p.boardInt("stakePerFan"));
        // The human's payout is applied to the score.
        assertEquals(100000 + ((int[]) get("payouts"))[1], p.boardInt("score"));
        p.frames(20);
        p.press(new int[] {-7}, 6);
        assertTrue(flag("confirmDialog"));
        // Down then fire confirms the quit; the record must stay as it was.
        p.press(new int[] {-2, -5}, 0);
        assertTrue(p.runTo(2, 30));
        assertArrayEquals(before, record());
    }

    @Test
    public void mode9PlaysUntilTheHumanLosesTheDealThenRanksAndQuits() {
        enter(2, 9);
        assertEquals(100000, p.boardInt("score"));
        // Each computer win moves the deal on (0, 3, 2, 1); the human's lost deal ends the round.
        while (true) {
            nextHand();
            playTo(305);
            // The round ends only when the human deals and another seat wins.
            if (GameState.dealer == 1 && GameState.winnerSeat != 1) break;
            assertFalse(flag("rankResultShown"));
        }
        assertTrue(flag("rankResultShown"));
        assertEquals(0, p.boardInt("rankIndex"));
        GameCanvas.loadRecord();
        // The score was written to storage, not just kept in memory.
        assertEquals(p.boardInt("score"), GameCanvas.readBits(255140, 0));
        closeRankingPanel();
        p.press(new int[] {-7, -2, -5}, 6);
        assertTrue(p.runTo(2, 30));
    }

    /** With the ranking preset, plays one hand the human deals and a computer wins. */
    private int[] rankOneHand(int[] old) {
        // The preset ranking is saved before the game reads the record.
        for (int i = 0; i < 6; i++) GameCanvas.writeBits(old[i], 255140, i);
        GameCanvas.saveRecord();
        enter(2, 9);
        // The human deals, so a computer win ends the round and ranks the score.
        GameState.dealer = 1;
        playTo(305);
        assertNotEquals(1, GameState.winnerSeat);
        assertTrue(flag("rankResultShown"));
        int[] now = new int[6];
        for (int i = 0; i < 6; i++) now[i] = GameCanvas.readBits(255140, i);
        return now;
    }

    @Test
    public void rankingInsertsTheScoreInOrderAndDropsTheSixth() {
        int[] now = rankOneHand(new int[] {200000, 150000, 50000, 40000, 30000, 20000});
        assertEquals(2, p.boardInt("rankIndex"));
        // The score goes in third, and 20000 drops out.
        assertArrayEquals(new int[] {200000, 150000, p.boardInt("score"), 50000, 40000, 30000}, now);
        // The in-game menu 501, item 3, shows the same six.
        closeRankingPanel();
        nextHand();
        playTo(300);
        p.press(new int[] {-6}, 3);
        assertEquals(501, scene());
        p.press(new int[] {-2, -2, -2, -5}, 0);
        assertTrue(flag("rankingShown"));
        assertArrayEquals(now, (int[]) get("topScores"));
    }

    @Test
    public void scoreBelowTheSixBestIsNotRanked() {
        int[] old = {900000, 800000, 700000, 600000, 500000, 400000};
        assertArrayEquals(old, rankOneHand(old));
        assertEquals(-1, p.boardInt("rankIndex"));
    }

    @Test
    public void mode19EndsWhenTheMoneyRunsOut() {
        enter(0, 19);
        // With 10 gold, one losing hand empties the purse.
        Phone.set(GameBoard.class, p.board(), "score", Integer.valueOf(10));
        for (int hand = 0; hand < 8 && !flag("bankrupt"); hand++) {
            nextHand();
            playTo(305);
        }
        assertEquals(0, p.boardInt("score"));
        assertTrue(flag("awaitingChoice"));
        // After the notice the left soft key shows the ranking; the right one leaves at once.
        for (int i = 0; i < 80 && flag("bankrupt"); i++) p.frames(1);
        p.press(new int[] {-6}, 20);
        assertTrue(flag("rankingShown"));
        p.press(new int[] {-7}, 20);
        p.press(-7);
        assertTrue(p.runTo(2, 5));
    }

    /** A saved journey, as GameScreen.loadSettings reads it back. */
    private static void savedJourney(int score, int tricks, boolean cleared) {
        GameCanvas.writeBits(1, 254724, 0);
        GameCanvas.writeBits(score, 254868, 0);
        GameCanvas.writeBits(tricks, 254532, 0);
        GameCanvas.writeBits(cleared ? 1 : 0, 254449, 0);
        GameCanvas.saveRecord();
    }

    @Test
    public void mode9MenuLeavesTheSavedJourneyAloneAndItContinuesAfterwards() throws Exception {
        savedJourney(5000, 1, false);
        enter(2, 9);
        assertEquals(100000, p.boardInt("score"));
        assertEquals(1, p.boardInt("trickLevel"));
        byte[] before = record();
        playTo(300);
        // Menu 501, item 3 with no scores yet: a notice, then play goes on.
        p.press(new int[] {-6}, 3);
        assertEquals(501, scene());
        p.press(new int[] {-2, -2, -2, -5}, 0);
        assertTrue(flag("rankingEmpty"));
        for (int i = 0; i < 40 && scene() != 300; i++) p.frames(1);
        assertEquals(300, scene());
        // Item 6: back to the main menu ("the game starts over next time").
        p.press(new int[] {-6}, 3);
        p.press(new int[] {-2, -2, -2, -2, -2, -2, -5}, 0);
        // One idle frame, then down and fire confirm.
        p.press(new int[] {0, -2, -5}, 10);
        assertTrue(p.runTo(2, 30));
        assertArrayEquals(before, record());
        // The journey still shows its saved 5000.
        mode(1, 6);
        assertEquals(5000, p.boardInt("score"));
    }

    @Test
    public void mode19TricksNeedTheJourneyClearedTheLearnedTrickAndAFullGauge() {
        savedJourney(5000, 0, true);
        title();
        // Options, button 4: the tricks switch, allowed once the journey is cleared.
        p.press(new int[] {-2, -5}, 3);
        assertTrue(p.runTo(16, 20));
        // One idle frame, four downs, then -4 flips the switch.
        p.press(new int[] {0, -2, -2, -2, -2, -4}, 4);
        assertTrue(GameScreen.tricksOn);
        p.press(-7);
        assertTrue(p.runTo(2, 40));
        p.press(-1);
        mode(0, 19);
        playTo(300);
        trick(1);
        // Only the first trick is learned, and the gauge is at 50 of 100.
        assertEquals(0, Phone.get(GameBoard.class, null, "trickIndex"));
        assertTrue(flag("isBlocked"));
        assertEquals(202, scene());
    }

    @Test
    public void tricksDealAFanSwapWithTheWallAndTakeBackADiscard() {
        savedJourney(5000, 2, false);
        enter(2, 9);
        // A full gauge allows a trick.
        Phone.set(GameBoard.class, p.board(), "spiritGauge", Integer.valueOf(100));
        p.frames(1);
        Object blink = Phone.get(GameBoard.class, null, "blinkPhase");
        p.frames(1);
        assertNotEquals("a full gauge blinks", blink, Phone.get(GameBoard.class, null, "blinkPhase"));
        // Trick 2 before the deal: the human is dealt a fan's tiles from the text table.
        trick(2);
        // The deal is complete once first reaches 52, 4 seats × 13 tiles.
        for (int i = 0; i < 200 && (p.boardInt("screenId") != 122 || GameState.first != 52); i++) p.frames(1);
        String line = ((TextLines) get("fanTexts")).getLine((p.boardInt("dealIndex") << 2) + 3);
        byte[] want = new byte[13], got = Arrays.copyOf(GameState.hand, 13);
        for (int i = 0; i < 13; i++) want[i] = (byte) (line.charAt(i) - 64);
        // Both are sorted, because the dealt order may differ from the text.
        Arrays.sort(want);
        Arrays.sort(got);
        assertArrayEquals(want, got);
        // A trick empties the gauge.
        assertEquals(0, p.boardInt("spiritGauge"));
        // Trick 0: the tile under the cursor goes into the wall, a wall tile takes its place.
        for (int i = 0; i < 3; i++) {
            playTo(300);
            p.press(51);
        }
        playTo(300);
        byte out = GameState.hand[(Integer) Phone.get(GameBoard.class, null, "tileCursor")];
        // The gauge is refilled before every trick.
        Phone.set(GameBoard.class, p.board(), "spiritGauge", Integer.valueOf(100));
        trick(0);
        for (int i = 0; i < 60 && scene() == 203; i++) p.frames(1);
        assertEquals(out, GameState.pile[p.boardInt("swapWallIndex")]);
        assertHandMatchesMasks();
        // Trick 1: one of the human's discards comes back in place of the tile under the cursor.
        playTo(300);
        out = GameState.hand[(Integer) Phone.get(GameBoard.class, null, "tileCursor")];
        Phone.set(GameBoard.class, p.board(), "spiritGauge", Integer.valueOf(100));
        trick(1);
        assertEquals(204, scene());
        int k = ((int[]) get("discardPicks"))[0];
        // The offered discard was thrown by seat 1.
        assertEquals(1, GameState.moveLog[k] & 15);
        // One idle frame, then fire takes the first offer.
        p.press(new int[] {0, -5}, 10);
        assertNotEquals(204, scene());
        assertEquals(out, GameState.discardTiles[k]);
        assertHandMatchesMasks();
    }

    private void assertHandMatchesMasks() {
        Slot human = ((Slot[]) get("slots"))[1];
        long[] m = new long[4];
        // The tile list holds 13 - 3 × meldCount tiles, and its masks must equal the slot's.
        for (int i = 0; i < 13 - human.meldCount * 3; i++) m[GameState.hand[i] >> 4] = GameState.addTile(m[GameState.hand[i] >> 4], GameState.hand[i]);
        assertArrayEquals(m, human.hand);
    }
}
