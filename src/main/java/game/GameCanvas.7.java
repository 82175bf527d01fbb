package game;

import logic.GameState;
import logic.Slot;
import com.dralatec.pub.TextLines;

import javax.microedition.lcdui.Canvas;

/**
 * Per-frame input handler for the canvas. update() dispatches first on state, then on subState,
 * and for state 2 also on page. Each case reads lastKey through GameScreen.mapKey and reacts to
 * it. Negative key codes are the soft and direction keys. 48 to 57 are the digit keys '0' to '9',
 * 35 is '#' and 42 is '*'.
 */
public final class GameBoard extends Canvas implements Runnable {
    private GameScreen screen;
    private int state;
    private static int subState;
    public static int page;
    private static int frameTick;
    private static int blinkTick;
    private static int scrollTick;
    private static int delayTick;
    private static int waitTicks;
    private static int progress;
    private static int resultType;
    private Slot[] slots;
    public static Slot currentSlot;
    public static int handCursor;
    private int autoTimer;
    private byte playerLevel;
    byte mode;
    private byte fadeStep;
    private int optionCount;
    int selectedLevel;
    private int menuCursor;
    private int choiceIndex;
    int stateTimer;
    private int dialogType;
    private int tutorialStep;
    int offsetX;
    int offsetY;
    public static int globalFlags;
    private int recordPage;
    private int optionIndex;
    private int promptState;
    private int confirmChoice;
    int selection;
    public boolean rewardPending;
    int currentLevel;
    int coins;
    int levelCount;
    int assistCount;
    int roundNumber;
    int unlockedMask;
    byte lastAction;
    int tutorialStage;
    private int confirmResult;
    private boolean tutorialLocked;
    boolean showingRules;
    private boolean showingDialog;
    private boolean busyDealing;
    private boolean busyMoving;
    private boolean messageShown;
    private boolean busyClaiming;
    private boolean levelConfirm;
    private boolean busyDrawing;
    private boolean recordsEmpty;
    private boolean inputLocked;
    private boolean busyScoring;
    private boolean gameOver;
    private boolean menuDisabled;
    private boolean noticeShown;
    private boolean quitConfirm;
    private boolean softKeyLocked;
    private boolean debugView;
    public static boolean optionChosen;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    private static boolean recordSaved;
    private static boolean saveNoticeShown;
    private static boolean recordsFull;
    TextLines textLines;
    private boolean resultReady;
    public static boolean gamePaused;
    private int previousPage;
    private int winnerIndex;
    private boolean savedFlag;
    private int savedScore;
    private boolean discarded;
    private long waitMask;
    private int[] recordInfo;
    private int[] replayData;
    private int recordCount;
    public static int[][] optionIcons;

    /**
     * Handles one frame of input for the current state and subState. "break outer" leaves the
     * whole dispatch, while a plain return ends the frame early. Both skip any shared code after
     * the inner switch.
     */
    public final void update() {
        outer: switch (state) {
            case 0:
                switch (screenId) {
                    case 100:
                        // Level selection. Left and right wrap selectedLevel over levelCount + 1
                        // entries. Entry 0 is the tutorial or practice slot, and entries
                        // 1..levelCount are the levels.
                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                            case -7:
                                com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                dialogType = 0;
                                changeState(102);
                                break;
                            case -6:
                                com.dralatec.pub.GameCanvas.playSfx(resources.sound8);
                                changeState(101);
                                break outer;
                            case -5:
                            case 53:
                                com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                // While a reward is pending, picking a level other than the
                                // current one first asks for confirmation. fadeStep is reset to 0
                                // so the prompt plays from its start. Pressing again while
                                // levelConfirm is already true does nothing here.
                                if (dirty2 && level > 0 && credits != level) {
                                    if (!debtFlag) {
                                        debtFlag = true;
                                        animState = 0;
                                    }
                                    break;
                                }
                                if (level == 0) {
                                    // At tutorialStage 3, entry 0 moves the stage on and goes to
                                    // state 0 instead of state 1. Any other stage starts state 1.
                                    if (last == 3) {
                                        last++;
                                        setNextState(0);
                                        break;
                                    }
                                    setNextState(1);
                                    break;
                                }
                                // locked levels show a notice instead of starting
                                if ((sound >> level & 1L) == 0L) {
                                    changeState(103);
                                    break;
                                }
                                setNextState(2);
                                break;
                            case -4:
                            case -1:
                            case 50:
                            case 54:
                                com.dralatec.pub.GameCanvas.playSfx(null);
                                // The range is levelCount + 1 because entry 0 sits before the
                                // levels. With 5 levels the cursor wraps over 0..5.
                                level = com.dralatec.pub.GameCanvas.nextIndex(level, bonus4 + 1, true);
                                updateSlotLayout();
                                break;
                            case -3:
                            case -2:
                            case 52:
                            case 56:
                                com.dralatec.pub.GameCanvas.playSfx(null);
                                level = com.dralatec.pub.GameCanvas.prevIndex(level, bonus4 + 1, true);
                                updateSlotLayout();
                                break;
                            default:
                                break outer;
                        }
                        break;
                    case 101:
                        handleMenuKey();
                        break outer;
                    case 103:
                        break outer;
                    case 105:
                        updateSelection();
                        break outer;
                    case 106:
                        // Input is read only while mode is 2. Any key then returns mode to 1.
                        if (mode != 2) {
                            return;
                        }
                        if (advanceText()) {
                            mode = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (screenId) {
                    case 110:
                        // The four-way choice menu reacts only while mode is 2. Up and down wrap
                        // choiceIndex over 0..3. The right soft key (-7) closes the menu and saves
                        // state.
                        if (mode == 2) {
                            switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                case -7:
                                    com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                    mode = 1;
                                    saveState();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                    com.dralatec.pub.GameCanvas.playSfx(resources.sound9);
                                    changeState(112);
                                    break;
                                case -2:
                                case 56:
                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                    select = com.dralatec.pub.GameCanvas.nextIndex(select, 4, true);
                                    return;
                                case -1:
                                case 50:
                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                    select = com.dralatec.pub.GameCanvas.prevIndex(select, 4, true);
                                    return;
                                default:
                                    break;
                            }
                        }
                        break outer;
                    case 111:
                        // Tutorial playback. Leaving it by soft key or any key sets bit 0 of
                        // unlockedMask, so entry 0 counts as done and the tutorial can be skipped
                        // later.
                        if (!animating) {
                            switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                case -7:
                                    if ((sound & 1L) == 0L) {
                                        sound = (int) (sound | 1L);
                                    }
                                    changeState(113);
                                    break outer;
                                default:
                                    if (advanceText()) {
                                        if ((sound & 1L) == 0L) {
                                            sound = (int) (sound | 1L);
                                        }
                                        changeState(113);
                                        break outer;
                                    }
                                    // Until bit 0 is set, tutorial steps 9 and 12 set
                                    // tutorialLocked. From then on this subState ignores keys, so
                                    // those steps cannot be skipped by a key press.
                                    if ((sound & 1L) != 1L) {
                                        switch (animCount) {
                                            case 9:
                                            case 12:
                                                animating = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (screenId) {
                    case 120:
                        switch (sceneId) {
                            case 202:
                                handleActionKey();
                                break;
                            case 400:
                                switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                    case -6:
                                        // While sound is off, the -6 key is ignored until progress
                                        // reaches 6.
                                        if (!GameScreen.soundOn && fadeStep < 6) {
                                            return;
                                        }
                                        com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                        changeState(121);
                                        return;
                                    case 49:
                                        // Key '1' opens the settings page (202) only when the
                                        // current slot is not filled and assistCount is not
                                        // negative. It is not allowed at stage 19 without login.
                                        if (!player.locked && menuLevel >= 0) {
                                            if (GameScreen.lastState == 19 && !GameScreen.flagOn) {
                                                return;
                                            }
                                            com.dralatec.pub.GameCanvas.playSfx(resources.sound8);
                                            handleState(202);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break outer;
                            default:
                                break;
                        }
                        return;
                    case 125:
                        if (!inputLocked) {
                            switch (sceneId) {
                                case 202:
                                    handleActionKey();
                                    return;
                                case 204:
                                    // The option page accepts keys only once animTick reaches 7,
                                    // so a key still held from the previous page is not taken as a
                                    // choice. optionChosen is set once and stays set, so repeated
                                    // confirms play the sound only once.
                                    if (GameScreen.animTick >= 7) {
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                            case -6:
                                            case -5:
                                            case 53:
                                                if (!optionChosen) {
                                                    optionChosen = true;
                                                    com.dralatec.pub.GameCanvas.playSfx(resources.sound9);
                                                }
                                                break;
                                            case -4:
                                            case 54:
                                                com.dralatec.pub.GameCanvas.playSfx(null);
                                                // optionCount must be positive here, because
                                                // nextIndex wraps over it.
                                                optionIndex = com.dralatec.pub.GameCanvas.nextIndex(optionIndex, bulletCount, true);
                                                break outer;
                                            case -3:
                                            case 52:
                                                com.dralatec.pub.GameCanvas.playSfx(null);
                                                optionIndex = com.dralatec.pub.GameCanvas.prevIndex(optionIndex, bulletCount, true);
                                                break outer;
                                            default:
                                                break;
                                        }
                                    }
                                    return;
                                case 303:
                                    if (bgVisible) {
                                        // While the quit confirmation is showing, the selection is
                                        // handled only once fadeStep reaches 2, that is, after the
                                        // fade-in has finished.
                                        if (confirmDialog) {
                                            if (animState == 2) {
                                                handleSelect();
                                            }
                                            break outer;
                                        }
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                            case -7:
                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                if (GameScreen.lastState == 6) {
                                                    setNextState(0);
                                                    break outer;
                                                }
                                                if (!confirmDialog) {
                                                    // Leaving with coins still in hand first asks for
                                                    // confirmation. With no coins, the dialog closes at
                                                    // once.
                                                    if (score > 0) {
                                                        confirmDialog = true;
                                                        break outer;
                                                    }
                                                    closeDialog();
                                                }
                                                break;
                                            case -6:
                                            case -5:
                                            case 53:
                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                advanceTurn();
                                                break outer;
                                            default:
                                                break;
                                        }
                                    }
                                    return;
                                case 305:
                                    if (confirmDialog) {
                                        if (animState == 2) {
                                            handleSelect();
                                        }
                                        break;
                                    }
                                    if (noticeShown) {
                                        if (mode == 2) {
                                            switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                                case -7:
                                                    mode = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    // After a fade, promptState 2 waits for any key and then
                                    // clears the prompt timers.
                                    if (animState == 2) {
                                        if (bonusAmount == 2) {
                                            if (advanceText()) {
                                                bonusAmount = 0;
                                                panelHeight = 0;
                                                animState = 0;
                                            }
                                            break;
                                        }
                                        // A pending reward with no coins left refills coins to
                                        // 10000 on a key press. It also clears rewardPending, so
                                        // the refill happens only once per reward.
                                        if (gameMode == 1 && dirty2 && score <= 0) {
                                            if (advanceText()) {
                                                score = 10000;
                                                bonusAmount = 0;
                                                dirty2 = false;
                                                panelHeight = 0;
                                                animState = 0;
                                            }
                                            break;
                                        }
                                    }
                                    if (confirmNeeded && mode == 2) {
                                        findSelect();
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                            case -6:
                                            case -5:
                                            case 53:
                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                mode = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Table keys are read only when no dealing, moving, claiming,
                                    // drawing or scoring animation is running and animTick has
                                    // reached 20. Otherwise a key could change state in the middle
                                    // of an animation.
                                    if (!hurry && !flag6 && !busyClaiming && !busyDrawing && !busyScoring && GameScreen.animTick == 20) {
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                            case -7:
                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                // State is saved before any exit path, including the
                                                // quit confirmation. If the player backs out of that
                                                // confirmation, the save has still happened.
                                                saveState();
                                                if (GameScreen.lastState == 6) {
                                                    setNextState(0);
                                                    break;
                                                }
                                                if (!awaitingChoice) {
                                                    if (confirmDialog) {
                                                        break;
                                                    }
                                                    if (score > 0) {
                                                        confirmDialog = true;
                                                        break;
                                                    }
                                                }
                                                closeDialog();
                                                break;
                                            case -6:
                                                if (!softKeyLocked) {
                                                    if (awaitingChoice) {
                                                        com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                        noticeShown = true;
                                                        break;
                                                    }
                                                    if (!optionHidden) {
                                                        com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                        advanceTurn();
                                                    }
                                                }
                                                break;
                                            case -5:
                                            case 53:
                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                handleState(307);
                                                break;
                                            // The '#' key switches debugView only while soundOn is
                                            // set.
                                            case 35:
                                                if (GameScreen.soundOn) {
                                                    cursorLocked = !cursorLocked;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 307:
                                    // Record saving. Keys are taken only until the save notice or
                                    // the records-full flag is raised. Each of those flags stays
                                    // set from then on in this code.
                                    if (!errorShown && !albumFull) {
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                            case -7:
                                                // Only a result with turnSide 1 can be saved. The
                                                // store holds at most 100 records. A slot is in use
                                                // when its marker int under key 107217 is greater
                                                // than 0.
                                                if (GameState.selected == 1) {
                                                    com.dralatec.pub.GameCanvas.playSfx(resources.sound9);
                                                    // count the record slots already in use
                                                    int used = 0;
                                                    for (int index = 0; index < 100; index++) {
                                                        if (com.dralatec.pub.GameCanvas.readBits(107217, index) > 0) {
                                                            used++;
                                                        }
                                                    }
                                                    if (used == 100) {
                                                        albumFull = true;
                                                        break outer;
                                                    }
                                                    errorShown = true;
                                                    // recordSaved is static and guards against saving
                                                    // the same result twice, even across canvases. The
                                                    // first slot whose marker is 0 is claimed by writing
                                                    // 1 to it. If none is found, slot stays 0, although
                                                    // the full-store case has already returned before
                                                    // this point.
                                                    if (!recordSaved) {
                                                        recordSaved = true;
                                                        int slot = 0;
                                                        for (int index = 0; index < 100; index++) {
                                                            if (com.dralatec.pub.GameCanvas.readBits(107217, index) == 0) {
                                                                slot = index;
                                                                com.dralatec.pub.GameCanvas.writeBits(1, 107217, index);
                                                                break;
                                                            }
                                                        }
                                                        // Each field is written under its own key with a
                                                        // per-slot index. Five scores use slot * 5 + i and
                                                        // fourteen hand tiles use slot * 14 + i. For slot 2,
                                                        // the scores go to indices 10..14 and the hand to
                                                        // indices 28..41.
                                                        com.dralatec.pub.GameCanvas.writeBits(GameState.handCode, 17, slot);
                                                        for (int index = 0; index < 5; index++) {
                                                            com.dralatec.pub.GameCanvas.writeBits(GameState.rowIcons[index], 1620, slot * 5 + index);
                                                        }
                                                        // each long is stored as two ints, low half first
                                                        for (int index = 0; index < 8; index++) {
                                                            // Four long card masks take eight ints at (slot <<
                                                            // 3) + i. Even i holds the low 32 bits and odd i the
                                                            // high 32 bits of cardMasks[i / 2]. For slot 1, mask
                                                            // 0 goes to indices 8 and 9.
                                                            if (index % 2 == 0) {
                                                                com.dralatec.pub.GameCanvas.writeBits((int) GameState.cardMasks[index / 2], 33620,
                                                                        (slot << 3) + index);
                                                            } else {
                                                                com.dralatec.pub.GameCanvas.writeBits((int) (GameState.cardMasks[index / 2] >> 32), 33620,
                                                                        (slot << 3) + index);
                                                            }
                                                        }
                                                        for (int index = 0; index < 14; index++) {
                                                            com.dralatec.pub.GameCanvas.writeBits(GameState.hand[index], 84817, slot * 14 + index);
                                                        }
                                                        com.dralatec.pub.GameCanvas.writeBits(cursor2, 108817, slot);
                                                        com.dralatec.pub.GameCanvas.writeBits(scoreWeightB, 110420, slot);
                                                        com.dralatec.pub.GameCanvas.writeBits(doubled ? 1 : 0, 116817, slot);
                                                        com.dralatec.pub.GameCanvas.writeBits(cellCount, 246420, slot);
                                                        com.dralatec.pub.GameCanvas.writeBits(player.unlocked, 252817, slot);
                                                        // The replay ints take replayData.length entries per
                                                        // slot. Loading must use the same length, or the
                                                        // slots will overlap.
                                                        for (int index = 0; index < cellValues.length; index++) {
                                                            com.dralatec.pub.GameCanvas.writeBits(cellValues[index], 118420, slot * cellValues.length + index);
                                                        }
                                                        // Writes are buffered until saveRecord persists
                                                        // them. It is called once, after every field of the
                                                        // slot has been written.
                                                        com.dralatec.pub.GameCanvas.saveRecord();
                                                        break outer;
                                                    }
                                                }
                                                break;
                                            case -5:
                                            case 53:
                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                handleState(305);
                                                break outer;
                                            case -2:
                                            case 56:
                                                // The record list shows 5 rows per page when soundOn
                                                // is set, otherwise 8. Paging down is allowed while
                                                // the next page still starts before recordCount. For
                                                // example, with 8 per page and 17 records, pages
                                                // 0..2 exist.
                                                if ((albumScroll + 1) * (GameScreen.soundOn ? 5 : 8) < cellCount) {
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    albumScroll++;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                if (albumScroll > 0) {
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    albumScroll--;
                                                    break outer;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    }
                                    break outer;
                                case 310:
                                    switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                        case -7:
                                            com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                            // Returns to the page that was shown before this
                                            // overlay.
                                            sceneId = returnScene;
                                            return;
                                        default:
                                            return;
                                    }
                                case 311:
                                    if (mode == 2) {
                                        findSelect();
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                            case -6:
                                            case -5:
                                            case 53:
                                                mode = 1;
                                                // The confirmation choice is copied into
                                                // confirmResult when the dialog closes. Values other
                                                // than 0 and 1 leave confirmResult as it was.
                                                switch (confirmChoice) {
                                                    case 0:
                                                        bonusLeft = 0;
                                                        break;
                                                    case 1:
                                                        bonusLeft = 1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 321:
                                case 501:
                                    // Pause menu for pages 321 and 501. It is skipped entirely
                                    // once recordsEmpty has been set.
                                    if (!done2) {
                                        if (noticeShown) {
                                            if (mode == 2) {
                                                switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                                    case -7:
                                                        mode = 1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break outer;
                                        }
                                        if (confirmed2 && mode == 2) {
                                            switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                                case -7:
                                                    com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                    mode = 1;
                                                    break;
                                                case -2:
                                                case 56:
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    // Rules scrolling does not wrap. Its line count
                                                    // depends on soundOn, so the same flag must also
                                                    // choose the count when the rules are drawn.
                                                    resources.listPage = com.dralatec.pub.GameCanvas.nextIndex(resources.listPage, GameScreen.soundOn ? resources.listPageCount : resources.pageCount, false);
                                                    break outer;
                                                case -1:
                                                case 50:
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    resources.listPage = com.dralatec.pub.GameCanvas.prevIndex(resources.listPage, GameScreen.soundOn ? resources.listPageCount : resources.pageCount, false);
                                                    break;
                                                default:
                                                    break outer;
                                            }
                                        } else {
                                            if (showingDialog && mode == 2) {
                                                findSelect();
                                                switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                                    case -6:
                                                    case -5:
                                                    case 53:
                                                        com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                        mode = 1;
                                                        if (confirmChoice == 0) {
                                                            dialogType = -1;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break outer;
                                            }
                                            menuAction: switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                                case -7:
                                                    com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                    handleState(300);
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    {
                                                        // row picks the optionIcons row of this page: 2 for
                                                        // 321, 3 for 500, 0 for any other page.
                                                        int row = 0;
                                                        switch (sceneId) {
                                                            case 321:
                                                                row = 2;
                                                                break;
                                                            case 500:
                                                                row = 3;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        switch (cursorPosition) {
                                                            case 0:
                                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                                                handleState(300);
                                                                break;
                                                            case 1:
                                                                // sound effects on/off icon
                                                                if (colorSets[row][1] == 5) {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        colorSets[index][1] = 10;
                                                                    }
                                                                } else {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        colorSets[index][1] = 5;
                                                                    }
                                                                }
                                                                com.dralatec.pub.GameCanvas.toggleSfx(resources.sound7);
                                                                break;
                                                            case 2:
                                                                // music on/off icon
                                                                if (colorSets[row][2] == 6) {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        colorSets[index][2] = 11;
                                                                    }
                                                                } else {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        colorSets[index][2] = 6;
                                                                    }
                                                                }
                                                                com.dralatec.pub.GameCanvas.toggleMusic(resources.sound111);
                                                                break;
                                                            case 3:
                                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound9);
                                                                switch (sceneId) {
                                                                    case 321:
                                                                        showingDialog = true;
                                                                        dialogType = 2;
                                                                        break;
                                                                    case 501:
                                                                        // Loading records on page 501. recordInfo[0] == 0
                                                                        // means there are no records, and the empty state is
                                                                        // shown instead of the notice.
                                                                        loadCosts();
                                                                        if (costs[0] == 0) {
                                                                            done2 = true;
                                                                            break;
                                                                        }
                                                                        noticeShown = true;
                                                                        break menuAction;
                                                                    default:
                                                                        break menuAction;
                                                                }
                                                                break outer;
                                                            case 4:
                                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound9);
                                                                handleState(402);
                                                                break;
                                                            case 5:
                                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound9);
                                                                confirmed2 = true;
                                                                resources.listPage = 0;
                                                                break outer;
                                                            case 6:
                                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound9);
                                                                showingDialog = true;
                                                                dialogType = 0;
                                                                break;
                                                            case 7:
                                                                com.dralatec.pub.GameCanvas.playSfx(resources.sound9);
                                                                showingDialog = true;
                                                                dialogType = 1;
                                                                break;
                                                            default:
                                                                break outer;
                                                        }
                                                        break;
                                                    }
                                                case -2:
                                                case 56:
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    // The pause menu has 8 entries, 0..7, and the cursor
                                                    // wraps around them.
                                                    cursorPosition = com.dralatec.pub.GameCanvas.nextIndex(cursorPosition, 8, true);
                                                    break outer;
                                                case -1:
                                                case 50:
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    cursorPosition = com.dralatec.pub.GameCanvas.prevIndex(cursorPosition, 8, true);
                                                    break outer;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    return;
                                case 402:
                                    updateSelection();
                                    break;
                                case 500:
                                    handleMenuKey();
                                    return;
                                default:
                                    break;
                            }
                            // Phase 1 on page 300 is the player's turn. These keys run before the
                            // discard keys below. An early return here stops the discard switch
                            // from seeing the same key.
                            if (GameState.phase == 1 && sceneId == 300) {
                                switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                    case -7:
                                        if (!player.locked) {
                                            com.dralatec.pub.GameCanvas.playSfx(resources.sound8);
                                            handleState(310);
                                            return;
                                        }
                                        break outer;
                                    case -6:
                                        if (!player.locked) {
                                            com.dralatec.pub.GameCanvas.playSfx(resources.sound7);
                                            // The in-game menu opened depends on stage: 6 opens
                                            // 321, 9 opens 501 and 19 opens 500. Any other stage
                                            // opens nothing.
                                            switch (GameScreen.lastState) {
                                                case 6:
                                                    handleState(321);
                                                    break;
                                                case 9:
                                                    handleState(501);
                                                    break;
                                                case 19:
                                                    handleState(500);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        break outer;
                                    case 42:
                                        resources.idleCounter++;
                                        break;
                                    case 49:
                                        if (!player.locked && menuLevel >= 0) {
                                            if (GameScreen.lastState == 19 && !GameScreen.flagOn) {
                                                break outer;
                                            }
                                            com.dralatec.pub.GameCanvas.playSfx(resources.sound8);
                                            handleState(202);
                                            break;
                                        }
                                        return;
                                    default:
                                        break;
                                }
                                switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                    case -5:
                                    case -1:
                                    case 50:
                                    case 53:
                                        // Discarding needs an unfilled slot and a drawn tile. A
                                        // negative drawnTile is non-zero and passes this check,
                                        // but then it is not added back to the suits.
                                        if (!player.locked && GameState.drawnTile != 0) {
                                            autoPlay = true;
                                            // the cursor past the hand selects the drawn tile
                                            if (cursor3 == GameState.handSize) {
                                                player.id = GameState.drawnTile;
                                            } else {
                                                player.id = GameState.hand[cursor3];
                                                player.hand[player.id >> 4] = GameState.removeTile(player.hand[player.id >> 4],
                                                        player.id);
                                                if (GameState.drawnTile > 0) {
                                                    player.hand[GameState.drawnSuit] = GameState.addTile(player.hand[GameState.drawnSuit], GameState.drawnTile);
                                                }
                                                GameState.sortSuits(player.hand);
                                            }
                                            // A negative timer means a win check is still pending.
                                            // A winning hand marks the slot filled, reveals
                                            // slots[1] and goes to page 323. Otherwise the timer
                                            // is cleared to 0 before the discard continues.
                                            if (player.timer < 0) {
                                                if (GameState.isWinningHand(player.hand, player.meldCount == 0)) {
                                                    player.locked = true;
                                                    slots[1].visible = true;
                                                    player.timer = 10;
                                                    effectSeat = 1;
                                                    handleState(323);
                                                    return;
                                                }
                                                player.timer = 0;
                                            }
                                            // waitMask -1 forces the waiting tiles to be
                                            // recomputed on a later frame.
                                            deadline = -1L;
                                            player.timer = 1;
                                            setPendingTarget(player.id);
                                            return;
                                        }
                                        break;
                                    case -4:
                                    case 54:
                                        com.dralatec.pub.GameCanvas.playSfx(resources.sound101);
                                        // The cursor range grows by one while a drawn tile is
                                        // held. With 13 tiles and a drawn tile, the cursor wraps
                                        // over 0..13, and 13 selects the drawn tile.
                                        cursor3 = com.dralatec.pub.GameCanvas.nextIndex(cursor3, GameState.handSize + (GameState.drawnTile > 0 ? 1 : 0), true);
                                        return;
                                    case -3:
                                    case 52:
                                        com.dralatec.pub.GameCanvas.playSfx(resources.sound101);
                                        cursor3 = com.dralatec.pub.GameCanvas.prevIndex(cursor3, GameState.handSize + (GameState.drawnTile > 0 ? 1 : 0), true);
                                        return;
                                    case 51:
                                        // discard the drawn tile, or the last tile of the hand
                                        if (GameState.drawnTile > 0) {
                                            player.id = GameState.drawnTile;
                                        } else {
                                            // Index 13 - side * 3 is the last hand tile. Side 0
                                            // gives index 13 and side 1 gives index 10. The else
                                            // branch runs only when drawnTile is not positive, so
                                            // the addTile inside it has no effect.
                                            player.id = GameState.hand[13 - player.meldCount * 3];
                                            player.hand[player.id >> 4] = GameState.removeTile(player.hand[player.id >> 4],
                                                    player.id);
                                            if (GameState.drawnTile > 0) {
                                                player.hand[GameState.drawnSuit] = GameState.addTile(player.hand[GameState.drawnSuit], GameState.drawnTile);
                                            }
                                            GameState.sortSuits(player.hand);
                                        }
                                        if (player.timer < 0) {
                                            if (GameState.isWinningHand(player.hand, player.meldCount == 0)) {
                                                player.locked = true;
                                                slots[1].visible = true;
                                                player.timer = 10;
                                                effectSeat = 1;
                                                handleState(323);
                                                return;
                                            }
                                            player.timer = 0;
                                        }
                                        autoPlay = true;
                                        deadline = -1L;
                                        player.timer = 1;
                                        setPendingTarget(player.id);
                                        return;
                                    default:
                                        // A filled slot discards on its own after 10 frames.
                                        // autoTimer -1 then keeps it from firing again until the
                                        // counter counts back up.
                                        if (player.locked) {
                                            autoTimer++;
                                            if (autoTimer >= 10) {
                                                autoTimer = -1;
                                                if (GameState.drawnTile > 0) {
                                                    player.id = GameState.drawnTile;
                                                    setPendingTarget(GameState.drawnTile);
                                                    return;
                                                }
                                            }
                                            break;
                                        }
                                        // compute the waiting tiles with the drawn tile added temporarily
                                        if (GameState.drawnTile != 0 && deadline <= 0L) {
                                            if (GameState.drawnTile > 0) {
                                                player.hand[GameState.drawnSuit] = GameState.addTile(player.hand[GameState.drawnSuit], GameState.drawnTile);
                                            }
                                            deadline = GameState.findWaits(player.hand, player.meldCount == 0);
                                            if (GameState.drawnTile > 0) {
                                                player.hand[GameState.drawnSuit] = GameState.removeTile(player.hand[GameState.drawnSuit], GameState.drawnTile);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
