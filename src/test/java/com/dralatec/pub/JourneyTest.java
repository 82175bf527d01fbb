package com.dralatec.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.GameBoard;
import game.GameScreen;
import logic.GameState;
import logic.Slot;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The journey (mode menu item 1, GameScreen state 6): map, shop, levels, story, bet, record.
 * Hands are ended by the board's own win code: the test only sets the winner's tiles and the
 * wall tile it draws next (glyph chars, tile + 64); the board finds, scores and pays the win.
 */
public class JourneyTest {

    /**
     * Thirteen glyphs for the hand, then the wall tile that completes it.
     */
    static final String NINE_GATES = "AAABCDEFGHIIIE", PURE_STRAIGHT = "ABCDEFGHIQQQRR";
    Phone p;

    @Before
    public void freshRecord() {
        try { RecordStore.deleteRecordStore("qsmj_v2"); } catch (Exception e) { }
        // Statics as a new start of the MIDlet leaves them.
        GameScreen.cursorIndex = 0;
        GameScreen.landscape = false;
        // Statics outlive each Phone, so every test resets them.
        Phone.set(GameBoard.class, null, "bonus", Integer.valueOf(0));
        p = new Phone();
        Phone.set(GameCanvas.class, null, "random", new java.util.Random(7));
    }

    int b(String field) {
        // Fields ending in "Id" are static and are read with no instance. Booleans come back as 1
        // or 0.
        Object v = Phone.get(GameBoard.class, field.endsWith("Id") ? null : p.board(), field);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Physical key for a logical direction or a swapped soft key (landscape, GameScreen.mapKey). */
    int key(int k) {
        // Only directions -1 to -4 and the soft keys -6 and -7 map correctly: -5 would become -8.
        // Directions map as -1 to -4, -2 to -3, -3 to -1 and -4 to -2.
        return !GameScreen.landscape ? k : k < -4 ? -13 - k : new int[] {-4, -3, -1, -2}[-1 - k];
    }

    void keys(int framesAfter, int... k) {
        p.press(k, framesAfter);
    }

    void step(int k) {
        if (k == 0) p.frames(1);
        else p.press(k);
    }

    void until(String field, int value, int max) {
        for (int i = 0; i < max && b(field) != value; i++) p.frames(1);
        assertEquals(field, value, b(field));
    }

    /** Main menu, mode menu item 1, then through the story intro and the shop onto the map. */
    void enterJourney(boolean firstTime) {
        for (int i = 0; i < 40 && p.state() != 21; i++) keys(25, -5);
        keys(5, key(-2), -5);
        assertTrue(p.runTo(6, 20));
        if (!firstTime) return;
        shop(-5);
        keys(60, -7);
    }

    /** Key k and fire (from the map: to the shop), then through the shopkeeper's dialogue. */
    void shop(int k) {
        keys(20, k, -5);
        // Fire pages the shopkeeper's dialogue (111) until the shop (110) shows.
        for (int i = 0; i < 10 && b("screenId") == 111; i++) keys(10, -5);
        until("screenId", 110, 60);
    }

    /** From the map: starts the chosen level and deals. */
    void startLevel() {
        keys(30, -5);
        // Fire pages 126 until the start screen 120; the left soft key deals.
        for (int i = 0; i < 10 && b("screenId") == 126; i++) keys(5, -5);
        until("screenId", 120, 100);
        keys(1, -6);
    }

    /** Plays on to seat's next draw (-1: to the player's turn), passing help pages and claims. */
    void playTo(int seat) {
        for (int i = 0; i < 3000; i++) {
            int scene = b("sceneId");
            boolean turn = scene == 300 && GameState.phase == 1;
            // A seat is met before its draw (no drawn tile yet). The player's turn is scene 300 in
            // phase 1.
            if (seat < 0 ? turn : (scene == 300 || scene == 324) && GameState.currentSeat == seat && GameState.drawnTile == 0) return;
            // Fire pages help and discards at the player's turn; the right soft key passes every
            // claim.
            step(scene == 324 || turn ? -5 : scene == 301 || scene == 325 ? -7 : 0);
        }
        // Fails when the scene is not reached in 3000 steps.
        assertTrue(false);
    }

    /** At seat's next draw, gives it 13 tiles that the drawn tile completes; runs to 305. */
    void win(int seat, String tiles) {
        playTo(seat);
        Slot s = ((Slot[]) Phone.get(GameBoard.class, p.board(), "slots"))[seat];
        // The hand is replaced before the draw, and only seat 1 keeps a separate tile list to
        // rebuild.
        s.hand = new long[4];
        for (int i = 0; i < 13; i++) {
            int t = tiles.charAt(i) - 64;
            s.hand[t >> 4] = GameState.addTile(s.hand[t >> 4], t);
        }
        if (seat == 1) GameState.rebuildHand(s.hand);
        // The wall's front becomes the 14th glyph, so the seat's next draw completes the hand.
        GameState.pile[GameState.first] = (byte) (tiles.charAt(13) - 64);
        // Fire takes the win offered at 301.
        for (int i = 0; i < 600 && b("sceneId") != 305; i++) step(b("sceneId") == 301 || b("sceneId") == 324 ? -5 : 0);
        assertEquals(305, b("sceneId"));
        assertEquals(seat, GameState.winnerSeat);
        p.frames(60);
    }

    /** Result screen to map, through the story and title dialogs. */
    void toMap() {
        keys(30, key(-7));
        // Fire pages dialogs until state 0 shows screen 100 in mode 0.
        for (int i = 0; i < 60 && !(b("state") == 0 && b("screenId") == 100 && b("mode") == 0); i++) keys(10, -5);
        assertEquals(100, b("screenId"));
    }

    @Test
    public void journeyFromStartIntoALevel() {
        enterJourney(true);
        assertEquals(0, b("trickLevel"));
        startLevel();
        win(1, NINE_GATES);
        assertTrue(b("score") > 1000);
        toMap();
        assertEquals(2, b("highestLevel"));
        // The record holds the same level.
        assertEquals(2, GameCanvas.readBits(254468, 0));
    }

    /** Level icon of the map (43x42, shifted 23/-20 in landscape) lies on the screen. */
    void assertIconOnScreen() {
        int l = b("level"), land = GameScreen.landscape ? 1 : 0;
        int x = ((int[]) Phone.get(GameBoard.class, null, "baseX"))[l] + 23 * land, y = ((int[]) Phone.get(GameBoard.class, null, "baseY"))[l] - 20 * land;
        assertTrue(x >= 0 && x + 43 <= GameScreen.screenWidth() && y >= 0 && y + 42 <= GameScreen.screenHeight());
    }

    @Test
    public void levelsUnlockAtTheirTargetsUpToTheEnding() {
        enterJourney(true);
        startLevel();
        // A discard first: a win with none would add the board's 158 for a first-draw win.
        playTo(-1);
        p.press(-5);
        win(1, PURE_STRAIGHT);
        assertTrue(b("score") < 2000);
        toMap();
        assertEquals(1, b("highestLevel"));
        startLevel();
        win(1, NINE_GATES);
        toMap();
        assertEquals(2, b("highestLevel"));
        assertEquals(2, b("trickRewardBits"));
        // The level-1 reward: the shopkeeper teaches the second trick at the next visit.
        shop(key(-4));
        assertEquals(1, b("trickLevel"));
        keys(60, -7);
        // The story stage expected after each level is won.
        int[] stories = {0, 0, 1, 1, 2, 2, 3, 6};
        for (int level = 2; level <= 7; level++) {
            // When the cursor sits on level 0, one key(-3) reaches the newly opened level.
            if (b("level") == 0) keys(2, key(-3));
            assertEquals(level, b("level"));
            assertIconOnScreen();
            assertTrue(((TextLines) Phone.get(GameBoard.class, p.board(), "levelNames")).getLine(level - 1).length() > 0);
            startLevel();
            if (level == 7) {
                // '*' at the player's turn switches to the portrait layout.
                playTo(-1);
                keys(2, 42);
                assertTrue(!GameScreen.landscape);
            }
            win(1, NINE_GATES);
            toMap();
            assertEquals(stories[level], b("storyStage"));
            if (level == 6) {
                assertEquals(6, b("highestLevel"));
                // The story goes on at the shop, then level 7 opens.
                keys(20, key(-4), -5);
                toMap();
                assertEquals(5, b("storyStage"));
            }
            // The highest level stops at 7.
            assertEquals(Math.min(level + 1, 7), b("highestLevel"));
        }
        assertEquals(4, b("titleCount"));
        assertTrue(GameBoard.journeyCleared);
        assertEquals(0x20, b("ownedStyles") & 0x20);
        // Eight presses cycle through every level icon, and each must lie on the screen.
        for (int level = 0; level < 8; level++) {
            keys(2, key(-4));
            assertIconOnScreen();
        }
    }

    void loseEverything() {
        win(0, NINE_GATES);
        // Seat 0's win takes all the player's money, and mode 2 asks the question.
        assertEquals(0, b("score"));
        until("mode", 2, 60);
        assertEquals(1, b("confirmNeeded"));
    }

    void pageText() {
        for (int i = 0; i < 20 && b("animState") == 2; i++) keys(3, -5);
        assertEquals(0, b("lifeDebt"));
        assertEquals(0, b("lifeBetAnswer"));
    }

    @Test
    public void shopAndTheBetWhenMoneyRunsOut() {
        enterJourney(true);
        startLevel();
        loseEverything();
        keys(10, -5); // 否: the shopkeeper lends 1000
        until("animState", 2, 30);
        pageText();
        assertEquals(1000, b("score"));
        keys(30, key(-6)); // next hand
        p.press(-6);
        win(1, NINE_GATES);
        toMap();
        int money = b("score");
        shop(key(-4));
        // Styles 3 (5000) and 2 (2000); 4 (10000) is too dear, 2 is sold already.
        keys(30, key(-2), key(-2), -5);
        keys(30, key(-1), -5);
        keys(30, key(-2), key(-2), -5);
        keys(30, key(-1), key(-1), -5);
        // 5000 + 2000.
        assertEquals(money - 7000, b("score"));
        // Style 0 plus the two bought: bits 1, 4 and 8.
        assertEquals(1 | 4 | 8, b("ownedStyles"));
        assertEquals(2, b("tileStyle"));
        keys(60, -7, key(-3));
        assertEquals(2, b("level"));
        startLevel();
        loseEverything();
        keys(10, key(-2), -5); // 是: the life is at stake on this level
        assertEquals(1, b("lifeDebt"));
        assertEquals(2, b("debtLevel"));
        toMap();
        // A life debt keeps every other level closed.
        keys(2, key(-3), -5);
        assertEquals(1, b("debtFlag"));
        assertEquals(100, b("screenId"));
        p.frames(40);
        keys(2, key(-4));
        startLevel();
        win(0, NINE_GATES);
        until("animState", 2, 30);
        pageText();
        assertEquals(10000, b("score"));
    }

    @Test
    public void progressIsSavedAndContinuedAtTheNextStart() {
        enterJourney(true);
        startLevel();
        win(1, NINE_GATES);
        toMap();
        int money = b("score");
        keys(40, -7);
        assertTrue(p.runTo(2, 20));
        // A new Phone starts over with the stored record kept.
        p = new Phone();
        enterJourney(false);
        until("screenId", 100, 30);
        assertEquals(2, b("highestLevel"));
        assertEquals(money, b("score"));
        assertEquals(0, b("trickLevel"));
        assertEquals(1, b("progressFlags") & 1);
    }

    @Test
    public void sidePanelMenusOnTheMapAndAtTheTable() {
        enterJourney(true);
        keys(2, -6, key(-2), -5);
        for (int r = 0; r < 4; r++) assertEquals(10, GameBoard.panelEntries[r][1]);
        keys(20, -5, key(-2), key(-2), -5);
        assertEquals(105, b("screenId"));
        keys(20, -7);
        keys(20, -6, key(-1), key(-1), key(-1), -5);
        assertEquals(1, b("rulesOpen"));
        keys(2, key(-2));
        assertEquals(1, ((Integer) Phone.get(GameScreen.class, p.screen(), "listPage")).intValue());
        keys(20, key(-7), key(-1), key(-1), key(-1), key(-1), -5);
        assertEquals(100, b("screenId"));
        startLevel();
        playTo(-1);
        // '1': the tricks learned (one), refused until the spirit bar is full.
        keys(20, 49, key(-4), -5);
        assertEquals(0, b("trickIndex"));
        assertEquals(1, b("isBlocked"));
        until("isBlocked", 0, 60);
        keys(20, key(-2), key(-2), -5);
        assertEquals(300, b("sceneId"));
        keys(20, -6, key(-2), key(-2), key(-2), -5);
        assertEquals(321, b("sceneId"));
        keys(30, key(-2), -5);
        assertEquals(0, b("state"));
    }
}
