/*
 * Drives the game through Phone key by key from an empty in-memory record store, checking
 * GameScreen states, the menu cursor, volumes, board fields and saved bits. Before each test,
 * freshInstall deletes the store and resets the static fields that carry over between tests. boot
 * then answers the sound prompt and reaches the main menu (state 2), and pick moves the cursor to
 * a menu item and waits for its panel. Arrow codes come from the current layout, because landscape
 * remaps them. Some tests set fields by reflection (owned styles, the random seed, saved bits) to
 * reach branches that play alone would take long to reach.
 */
package com.dralatec.pub;

import static org.junit.Assert.*;

import game.GameBoard;
import game.GameScreen;
import logic.GameState;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The start, menus and screens around the game, key by key. */
public class ScreensTest {

    /**
     * The arrow codes depend on the layout: landscape reads each direction as a different code, so
     * up is -4 there and -1 in portrait.
     */
    static boolean land() { return GameScreen.landscape; }
    static int up() { return land() ? -4 : -1; }
    static int down() { return land() ? -3 : -2; }
    static int left() { return land() ? -1 : -3; }
    static int right() { return land() ? -2 : -4; }
    /** The soft key read as -7 (back; save on the result screen) where landscape swaps them. */
    static int back() { return land() ? -6 : -7; }

    /** Each test starts as a first install. */
    @Before public void freshInstall() {
        // TestDevice.init sets up only once per JVM, so the in-memory store and statics survive
        // from earlier tests; the steps below undo them.
        game.TestDevice.init();
        // Deleting a store that does not exist throws, so the exception is ignored.
        try { RecordStore.deleteRecordStore("qsmj_v2"); } catch (Exception e) { }
        Phone.set(GameScreen.class, null, "rotateNoticeDone", Boolean.FALSE);
        // The cursor is static, so without this reset a test would start on the item the previous
        // test left selected.
        GameScreen.cursorIndex = 0;
    }

    /** Starts, answers the sound prompt, skips the title. */
    static Phone boot(int soundKey) {
        // In startPauseAndQuit, state 4 is the sound prompt and state 0 the title; -7 skips the
        // title to the main menu, state 2.
        Phone p = new Phone();
        p.runTo(4, 200);
        p.press(soundKey);
        assertTrue(p.runTo(0, 40));
        p.press(-7);
        assertTrue(p.runTo(2, 5));
        return p;
    }

    /** Picks an item of menu 2 or 21 and waits for its panel. */
    static void pick(Phone p, int item) {
        // Moves the cursor at most six steps each way, stopping as soon as cursorIndex equals
        // item, so a cursor already on item takes no presses.
        for (int i = 0; i < 6 && GameScreen.cursorIndex > item; i++) p.press(up());
        for (int i = 0; i < 6 && GameScreen.cursorIndex < item; i++) p.press(down());
        int s = p.state();
        p.press(-5);
        // Waits until both the state has changed and menuState is 2, for at most 40 frames.
        for (int i = 0; i < 40 && (p.state() == s || screenInt(p, "menuState") != 2); i++) p.frames(1);
    }

    static int screenInt(Phone p, String name) { return ((Number) Phone.get(GameScreen.class, p.screen(), name)).intValue(); }
    /**
     * A null or non-Boolean field value reads as false.
     */
    static boolean screenFlag(Phone p, String name) { return Boolean.TRUE.equals(Phone.get(GameScreen.class, p.screen(), name)); }

    @Test public void startPauseAndQuit() {
        Phone p = new Phone();
        assertTrue("intro logo, then loading", p.runTo(5, 40));
        assertTrue(p.runTo(4, 200));
        p.press(-7);
        // -7 at the sound prompt turns both volumes off, so their sum is 0.
        assertEquals(0, GameCanvas.sfxVolume + GameCanvas.musicVolume);
        assertTrue("first run is landscape: rotate notice", p.runTo(20, 3) && land());
        assertTrue(p.runTo(0, 30));
        // The title runs for 120 frames before the select key is pressed.
        p.frames(120);
        p.press(-5);
        assertTrue("title slides out to the main menu", p.runTo(2, 30));

        // While hidden, key presses are dropped, so the down press and the select leave the cursor
        // at 0.
        p.canvas.hideNotify();
        p.press(down());
        p.press(-5);
        p.frames(5);
        assertEquals("paused: keys are dropped", 0, GameScreen.cursorIndex);
        // After -6, the next down press is read and moves the cursor to 1.
        p.press(-6);
        p.press(down());
        assertEquals(1, GameScreen.cursorIndex);
        // Hiding and then showing again resumes without a key press, so the cursor moves on to 2.
        p.canvas.hideNotify();
        p.canvas.showNotify();
        p.press(down());
        assertEquals(2, GameScreen.cursorIndex);

        // Item 4 sets the static stop flag that the next assertion reads.
        pick(p, 4);
        p.frames(3);
        assertTrue((Boolean) Phone.get(GameCanvas.class, null, "stop"));
        // With stop set, run is called on a fresh Gamelet instance, and the test only completes if
        // run returns.
        Gamelet.instance = new Gamelet();
        p.canvas.run();
    }

    @Test public void optionsSavedAndReadBackAtNextStart() {
        Phone p = boot(-6);
        // -6 at the sound prompt turns sound on with both volumes at 80, and a first run is in
        // landscape.
        assertTrue(land() && GameCanvas.sfxVolume == 80 && GameCanvas.musicVolume == 80);
        pick(p, 1);
        GameBoard b = p.board();
        // These results fit volume levels of 0, 27, 53 and 80: four lefts from 80 bring sfx to 0,
        // and one right raises it to 27; one left on music takes it from 80 to 53.
        p.press(new int[] {left(), left(), left(), left(), right()}, 0);
        assertEquals(27, GameCanvas.sfxVolume);
        p.press(new int[] {down(), left()}, 0);
        assertEquals(53, GameCanvas.musicVolume);
        // The journey's progress: tile styles 0, 2, 5 owned, journey cleared.
        Phone.set(GameBoard.class, b, "progressFlags", new Integer(1));
        // 0x25 is binary 100101, with bits 0, 2 and 5 set, one for each owned tile style;
        // progressFlags and journeyCleared open the options that depend on progress.
        Phone.set(GameBoard.class, b, "ownedStyles", new Byte((byte) 0x25));
        GameBoard.journeyCleared = true;
        // Saving here makes the planted progress part of the stored state that the second boot
        // reads.
        b.saveState();
        // Two downs reach the tile-style row; right jumps from style 0 to style 2, skipping the
        // styles not owned.
        p.press(new int[] {down(), down(), right()}, 0);
        assertEquals(2, p.boardInt("tileStyle"));
        p.press(new int[] {right(), right()}, 0);
        assertEquals("wraps over the owned styles", 0, p.boardInt("tileStyle"));
        // Left from 0 wraps backward to the highest owned style, 5.
        p.press(left());
        assertEquals(5, p.boardInt("tileStyle"));
        p.press(new int[] {down(), right()}, 0);
        assertTrue(GameScreen.tricksOn);
        // Two ups reach the layout row, and right switches the layout to portrait.
        p.press(new int[] {up(), up(), right()}, 1);
        assertFalse("portrait now", land());

        // A new Phone reads the store again, so the layout, style, owned styles and switches saved
        // before must come back.
        p = boot(-6);
        assertFalse(land());
        assertEquals(5, p.boardInt("tileStyle"));
        assertEquals(0x25, p.boardInt("ownedStyles"));
        assertTrue(GameScreen.tricksOn && GameBoard.journeyCleared);

        pick(p, 1);
        // Up then select opens the reset confirmation dialog.
        p.press(new int[] {up(), -5}, 10);
        p.press(-7);
        assertTrue("back is ignored in the dialog", screenFlag(p, "showConfirm"));
        // Select on the dialog's first choice answers 'no'.
        p.press(new int[] {-5}, 10);
        assertEquals("'no' keeps the progress", 5, p.boardInt("tileStyle"));
        // Select reopens the dialog, down moves to the other choice, and select confirms the
        // reset.
        p.press(new int[] {-5, down(), -5}, 10);
        assertFalse(screenFlag(p, "showConfirm"));
        assertEquals(0, p.boardInt("tileStyle"));
        assertFalse(GameScreen.tricksOn || GameBoard.journeyCleared);
        p = boot(-6);
        // After the reset only style 0 is still owned (bit 0), and the layout stays portrait.
        assertEquals(1, p.boardInt("ownedStyles"));
        assertFalse(land() || GameScreen.tricksOn);
    }

    @Test public void optionBranchesBeforeProgress() {
        // -7 at the sound prompt turns sound off.
        Phone p = boot(-7);
        pick(p, 1);
        // Three downs reach the tile-style row; with one style owned, right shows a note and the
        // style stays 0.
        p.press(new int[] {down(), down(), down(), right()}, 0);
        assertTrue("one style owned: note", screenFlag(p, "showNote"));
        assertEquals(0, p.boardInt("tileStyle"));
        // The 40 frames give the note time to close before the next keys.
        p.frames(40);
        p.press(new int[] {down(), right()}, 0);
        assertTrue("switch closed before the journey is cleared", screenFlag(p, "showInfo"));
        assertFalse(GameScreen.tricksOn);
        p.frames(40);
        p.press(back());
        assertTrue(p.runTo(2, 30));
    }

    /**
     * Help (item 3) is state 8; the rule list (item 2) has 6 pages in landscape and 4 in portrait,
     * and paging stops at both ends instead of wrapping.
     */
    @Test public void helpAndRulesInBothLayouts() {
        Phone p = boot(-6);
        for (int layout = 0; layout < 2; layout++) {
            pick(p, 3);
            assertEquals(8, p.state());
            p.press(back());
            assertTrue(p.runTo(2, 30));
            pick(p, 2);
            GameScreen s = p.screen();
            int pages = land() ? s.listPagesLandscape : s.listPagesPortrait;
            assertEquals(land() ? 6 : 4, pages);
            for (int i = 0; i < pages + 1; i++) p.press(down());
            assertEquals("stops at the last page", pages - 1, s.listPage);
            for (int i = 0; i < pages + 1; i++) p.press(up());
            assertEquals(0, s.listPage);
            p.press(back());
            assertTrue(p.runTo(2, 30));
            // Toggling the layout makes the second pass run the same checks in the other
            // orientation.
            p.board().toggleLayout();
        }
    }

    /**
     * Item 0 opens menu 21, and its item 4 opens the fan reference, state 17.
     */
    @Test public void fanReference() {
        Phone p = boot(-6);
        for (int layout = 0; layout < 2; layout++) {
            pick(p, 0);
            pick(p, 4);
            assertEquals(17, p.state());
            p.press(new int[] {down(), down(), right(), -5}, 0);
            assertEquals("the 8-fan value: fans 41..49", 41, p.boardInt("fanIndex"));
            assertEquals(1, p.boardInt("fanPage"));
            p.press(new int[] {up(), down(), -5}, 0);
            assertEquals(2, p.boardInt("fanPage"));
            TextLines fans = (TextLines) Phone.get(GameBoard.class, p.board(), "fanTexts");
            assertEquals("推不倒", fans.getLine(p.boardInt("fanIndex") << 2));
            for (int i = 0; i < 8; i++) p.press(right());
            assertEquals("fan pages wrap within the value", 41, p.boardInt("fanIndex"));
            // Three back presses return to menu 21; back again and item 5 lead to the main menu.
            p.press(new int[] {-7, -7, -7}, 0);
            assertTrue(p.runTo(21, 30));
            p.press(-7);
            pick(p, 5);
            assertTrue(p.runTo(2, 30));
            p.board().toggleLayout();
        }
    }

    @Test public void savedHandListedOpenedAndDeleted() {
        Phone p = boot(-6);
        pick(p, 0);
        // Item 3 of menu 21 lists saved hands; with none saved, a notice shows for fewer than 30
        // frames and the state stays 21.
        p.press(new int[] {down(), down(), down(), -5}, 3);
        assertEquals("none saved: notice, no list", 21, p.state());
        assertTrue(screenFlag(p, "showNoneSaved"));
        p.frames(30);
        assertFalse(screenFlag(p, "showNoneSaved"));

        pick(p, 2);
        // A fixed seed makes the deals repeat from run to run, so the same scenes come in the same
        // order.
        Phone.set(GameCanvas.class, null, "random", new Random(7));
        // The loop plays for at most 400 frames until the saved-hand flag at 107217 is set,
        // pressing keys only in the scenes listed and only on every fifth frame for most of them.
        for (int i = 0; i < 400 && GameCanvas.readBits(107217, 0) == 0; i++) {
            int scene = p.boardInt("sceneId");
            if (scene == 400) p.press(-6);
            // When it is seat 1's turn and no tile has been drawn, the hand is rigged so that the
            // next draw wins.
            if (scene == 300 && GameState.currentSeat == 1 && GameState.drawnTile == 0) nineGates();
            if (i % 5 == 0 && scene == 301) p.press(GameState.currentSeat == 1 ? -5 : -7);
            if (i % 5 == 0 && scene == 305) p.press(-5);
            if (i % 5 == 0 && scene == 307) p.press(back());
            p.frames(1);
        }
        // The fans and the payer's value are read before the new boot, then compared with what the
        // saved-hand screen shows.
        int[] fans = (int[]) Phone.get(GameBoard.class, p.board(), "handFans");
        int value = p.boardInt("payerFans");
        assertEquals("saved after the win", 1, GameCanvas.readBits(107217, 0));
        // The five winning groups are stored in order at offset 1620.
        for (int i = 0; i < 5; i++) assertEquals(GameState.winGroups[i], GameCanvas.readBits(1620, i));

        p = boot(-6);
        pick(p, 0);
        // 20 fans: four landscape pages, three portrait ones (the third only half full).
        GameCanvas.writeBits(20, 246420, 0);
        for (int layout = 0; layout < 2; layout++) {
            pick(p, 3);
            // Exactly one saved hand is listed, and select opens its details (subMenu 1).
            assertEquals(1, screenInt(p, "itemCount"));
            p.press(-5);
            p.frames(2);
            assertEquals(1, screenInt(p, "subMenu"));
            assertEquals(value, screenInt(p, "savedFanTotal"));
            assertArrayEquals(fans, (int[]) Phone.get(GameScreen.class, p.screen(), "savedFanIds"));
            p.press(new int[] {down(), down(), down(), down()}, 1);
            // Four downs page past the end and stop on the last page: index 3 in landscape, index
            // 2 in portrait.
            assertEquals("the last page is drawn", land() ? 3 : 2, screenInt(p, "pageIndex"));
            p.press(new int[] {back(), back()}, 0);
            assertTrue(p.runTo(21, 30));
            p.board().toggleLayout();
        }
        pick(p, 3);
        // The delete key differs by layout: -7 in landscape and -6 in portrait.
        p.press(land() ? -7 : -6);
        assertEquals(0, GameCanvas.readBits(107217, 0));
        // Deleting the only saved hand clears the flag, and the list closes back to menu 21.
        assertTrue("the emptied list closes", p.runTo(21, 80));
    }

    /** Seat 1 holds 1112345678999 characters and will draw the 5: a self-drawn win. */
    static void nineGates() {
        // Clears all four suit masks before rebuilding seat 1's hand, so that no tile is left from
        // the deal.
        long[] m = GameBoard.player.hand;
        m[0] = m[1] = m[2] = m[3] = 0;
        // Each glyph minus 64 is a rank in suit 0, so 'A' adds a 1 and 'I' adds a 9.
        for (int i = 0; i < 13; i++) m[0] = GameState.addTile(m[0], "AAABCDEFGHIII".charAt(i) - 64);
        GameState.rebuildHand(m);
        // A 5 at the pile's first position is the tile the hand waits on.
        GameState.pile[GameState.first] = 5;
    }
}
