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
                switch (subState) {
                    case 100:
                        // Level selection. Left and right wrap selectedLevel over levelCount + 1
                        // entries. Entry 0 is the tutorial or practice slot, and entries
                        // 1..levelCount are the levels.
                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                            case -7:
                                com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                dialogType = 0;
                                changeState(102);
                                break;
                            case -6:
                                com.dralatec.pub.GameCanvas.playSfx(screen.cancelSfx);
                                changeState(101);
                                break outer;
                            case -5:
                            case 53:
                                com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                // While a reward is pending, picking a level other than the
                                // current one first asks for confirmation. fadeStep is reset to 0
                                // so the prompt plays from its start. Pressing again while
                                // levelConfirm is already true does nothing here.
                                if (rewardPending && selectedLevel > 0 && currentLevel != selectedLevel) {
                                    if (!levelConfirm) {
                                        levelConfirm = true;
                                        fadeStep = 0;
                                    }
                                    break;
                                }
                                if (selectedLevel == 0) {
                                    // At tutorialStage 3, entry 0 moves the stage on and goes to
                                    // state 0 instead of state 1. Any other stage starts state 1.
                                    if (tutorialStage == 3) {
                                        tutorialStage++;
                                        setNextState(0);
                                        break;
                                    }
                                    setNextState(1);
                                    break;
                                }
                                // locked levels show a notice instead of starting
                                if ((unlockedMask >> selectedLevel & 1L) == 0L) {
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
                                selectedLevel = com.dralatec.pub.GameCanvas.nextIndex(selectedLevel, levelCount + 1, true);
                                updateLevelPreview();
                                break;
                            case -3:
                            case -2:
                            case 52:
                            case 56:
                                com.dralatec.pub.GameCanvas.playSfx(null);
                                selectedLevel = com.dralatec.pub.GameCanvas.prevIndex(selectedLevel, levelCount + 1, true);
                                updateLevelPreview();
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
                        updateHelp();
                        break outer;
                    case 106:
                        // Input is read only while mode is 2. Any key then returns mode to 1.
                        if (mode != 2) {
                            return;
                        }
                        if (anyKeyPressed()) {
                            mode = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (subState) {
                    case 110:
                        // The four-way choice menu reacts only while mode is 2. Up and down wrap
                        // choiceIndex over 0..3. The right soft key (-7) closes the menu and saves
                        // state.
                        if (mode == 2) {
                            switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                case -7:
                                    com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                    mode = 1;
                                    saveState();
                                    return;
                                case -6:
                                case -5:
                                case 53:
                                    com.dralatec.pub.GameCanvas.playSfx(screen.confirmSfx);
                                    changeState(112);
                                    break;
                                case -2:
                                case 56:
                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                    choiceIndex = com.dralatec.pub.GameCanvas.nextIndex(choiceIndex, 4, true);
                                    return;
                                case -1:
                                case 50:
                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                    choiceIndex = com.dralatec.pub.GameCanvas.prevIndex(choiceIndex, 4, true);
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
                        if (!tutorialLocked) {
                            switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                case -7:
                                    if ((unlockedMask & 1L) == 0L) {
                                        unlockedMask = (int) (unlockedMask | 1L);
                                    }
                                    changeState(113);
                                    break outer;
                                default:
                                    if (anyKeyPressed()) {
                                        if ((unlockedMask & 1L) == 0L) {
                                            unlockedMask = (int) (unlockedMask | 1L);
                                        }
                                        changeState(113);
                                        break outer;
                                    }
                                    // Until bit 0 is set, tutorial steps 9 and 12 set
                                    // tutorialLocked. From then on this subState ignores keys, so
                                    // those steps cannot be skipped by a key press.
                                    if ((unlockedMask & 1L) != 1L) {
                                        switch (tutorialStep) {
                                            case 9:
                                            case 12:
                                                tutorialLocked = true;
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
                switch (subState) {
                    case 120:
                        switch (page) {
                            case 202:
                                updateSettings();
                                break;
                            case 400:
                                switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                    case -6:
                                        // While sound is off, the -6 key is ignored until progress
                                        // reaches 6.
                                        if (!GameScreen.soundOn && progress < 6) {
                                            return;
                                        }
                                        com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                        changeState(121);
                                        return;
                                    case 49:
                                        // Key '1' opens the settings page (202) only when the
                                        // current slot is not filled and assistCount is not
                                        // negative. It is not allowed at stage 19 without login.
                                        if (!currentSlot.filled && assistCount >= 0) {
                                            if (GameScreen.stage == 19 && !GameScreen.login) {
                                                return;
                                            }
                                            com.dralatec.pub.GameCanvas.playSfx(screen.cancelSfx);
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
                            switch (page) {
                                case 202:
                                    updateSettings();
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
                                                    com.dralatec.pub.GameCanvas.playSfx(screen.confirmSfx);
                                                }
                                                break;
                                            case -4:
                                            case 54:
                                                com.dralatec.pub.GameCanvas.playSfx(null);
                                                // optionCount must be positive here, because
                                                // nextIndex wraps over it.
                                                optionIndex = com.dralatec.pub.GameCanvas.nextIndex(optionIndex, optionCount, true);
                                                break outer;
                                            case -3:
                                            case 52:
                                                com.dralatec.pub.GameCanvas.playSfx(null);
                                                optionIndex = com.dralatec.pub.GameCanvas.prevIndex(optionIndex, optionCount, true);
                                                break outer;
                                            default:
                                                break;
                                        }
                                    }
                                    return;
                                case 303:
                                    if (resultReady) {
                                        // While the quit confirmation is showing, the selection is
                                        // handled only once fadeStep reaches 2, that is, after the
                                        // fade-in has finished.
                                        if (quitConfirm) {
                                            if (fadeStep == 2) {
                                                handleSelect();
                                            }
                                            break outer;
                                        }
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                            case -7:
                                                com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                if (GameScreen.stage == 6) {
                                                    setNextState(0);
                                                    break outer;
                                                }
                                                if (!quitConfirm) {
                                                    // Leaving with coins still in hand first asks for
                                                    // confirmation. With no coins, the dialog closes at
                                                    // once.
                                                    if (coins > 0) {
                                                        quitConfirm = true;
                                                        break outer;
                                                    }
                                                    closeDialog();
                                                }
                                                break;
                                            case -6:
                                            case -5:
                                            case 53:
                                                com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                advanceTurn();
                                                break outer;
                                            default:
                                                break;
                                        }
                                    }
                                    return;
                                case 305:
                                    if (quitConfirm) {
                                        if (fadeStep == 2) {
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
                                    if (fadeStep == 2) {
                                        if (promptState == 2) {
                                            if (anyKeyPressed()) {
                                                promptState = 0;
                                                waitTicks = 0;
                                                fadeStep = 0;
                                            }
                                            break;
                                        }
                                        // A pending reward with no coins left refills coins to
                                        // 10000 on a key press. It also clears rewardPending, so
                                        // the refill happens only once per reward.
                                        if (resultType == 1 && rewardPending && coins <= 0) {
                                            if (anyKeyPressed()) {
                                                coins = 10000;
                                                promptState = 0;
                                                rewardPending = false;
                                                waitTicks = 0;
                                                fadeStep = 0;
                                            }
                                            break;
                                        }
                                    }
                                    if (messageShown && mode == 2) {
                                        scrollMenu();
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                            case -6:
                                            case -5:
                                            case 53:
                                                com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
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
                                    if (!busyDealing && !busyMoving && !busyClaiming && !busyDrawing && !busyScoring && GameScreen.animTick == 20) {
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                            case -7:
                                                com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                // State is saved before any exit path, including the
                                                // quit confirmation. If the player backs out of that
                                                // confirmation, the save has still happened.
                                                saveState();
                                                if (GameScreen.stage == 6) {
                                                    setNextState(0);
                                                    break;
                                                }
                                                if (!gameOver) {
                                                    if (quitConfirm) {
                                                        break;
                                                    }
                                                    if (coins > 0) {
                                                        quitConfirm = true;
                                                        break;
                                                    }
                                                }
                                                closeDialog();
                                                break;
                                            case -6:
                                                if (!softKeyLocked) {
                                                    if (gameOver) {
                                                        com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                        noticeShown = true;
                                                        break;
                                                    }
                                                    if (!menuDisabled) {
                                                        com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                        advanceTurn();
                                                    }
                                                }
                                                break;
                                            case -5:
                                            case 53:
                                                com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                handleState(307);
                                                break;
                                            // The '#' key switches debugView only while soundOn is
                                            // set.
                                            case 35:
                                                if (GameScreen.soundOn) {
                                                    debugView = !debugView;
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
                                    if (!saveNoticeShown && !recordsFull) {
                                        switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                            case -7:
                                                // Only a result with turnSide 1 can be saved. The
                                                // store holds at most 100 records. A slot is in use
                                                // when its marker int under key 107217 is greater
                                                // than 0.
                                                if (GameState.turnSide == 1) {
                                                    com.dralatec.pub.GameCanvas.playSfx(screen.confirmSfx);
                                                    // count the record slots already in use
                                                    int used = 0;
                                                    for (int index = 0; index < 100; index++) {
                                                        if (com.dralatec.pub.GameCanvas.readRecordInt(107217, index) > 0) {
                                                            used++;
                                                        }
                                                    }
                                                    if (used == 100) {
                                                        recordsFull = true;
                                                        break outer;
                                                    }
                                                    saveNoticeShown = true;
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
                                                            if (com.dralatec.pub.GameCanvas.readRecordInt(107217, index) == 0) {
                                                                slot = index;
                                                                com.dralatec.pub.GameCanvas.writeRecordInt(1, 107217, index);
                                                                break;
                                                            }
                                                        }
                                                        // Each field is written under its own key with a
                                                        // per-slot index. Five scores use slot * 5 + i and
                                                        // fourteen hand tiles use slot * 14 + i. For slot 2,
                                                        // the scores go to indices 10..14 and the hand to
                                                        // indices 28..41.
                                                        com.dralatec.pub.GameCanvas.writeRecordInt(GameState.handCode, 17, slot);
                                                        for (int index = 0; index < 5; index++) {
                                                            com.dralatec.pub.GameCanvas.writeRecordInt(GameState.scores[index], 1620, slot * 5 + index);
                                                        }
                                                        // each long is stored as two ints, low half first
                                                        for (int index = 0; index < 8; index++) {
                                                            // Four long card masks take eight ints at (slot <<
                                                            // 3) + i. Even i holds the low 32 bits and odd i the
                                                            // high 32 bits of cardMasks[i / 2]. For slot 1, mask
                                                            // 0 goes to indices 8 and 9.
                                                            if (index % 2 == 0) {
                                                                com.dralatec.pub.GameCanvas.writeRecordInt((int) GameState.cardMasks[index / 2], 33620,
                                                                        (slot << 3) + index);
                                                            } else {
                                                                com.dralatec.pub.GameCanvas.writeRecordInt((int) (GameState.cardMasks[index / 2] >> 32), 33620,
                                                                        (slot << 3) + index);
                                                            }
                                                        }
                                                        for (int index = 0; index < 14; index++) {
                                                            com.dralatec.pub.GameCanvas.writeRecordInt(GameState.hand[index], 84817, slot * 14 + index);
                                                        }
                                                        com.dralatec.pub.GameCanvas.writeRecordInt(playerLevel, 108817, slot);
                                                        com.dralatec.pub.GameCanvas.writeRecordInt(savedScore, 110420, slot);
                                                        com.dralatec.pub.GameCanvas.writeRecordInt(savedFlag ? 1 : 0, 116817, slot);
                                                        com.dralatec.pub.GameCanvas.writeRecordInt(recordCount, 246420, slot);
                                                        com.dralatec.pub.GameCanvas.writeRecordInt(currentSlot.score, 252817, slot);
                                                        // The replay ints take replayData.length entries per
                                                        // slot. Loading must use the same length, or the
                                                        // slots will overlap.
                                                        for (int index = 0; index < replayData.length; index++) {
                                                            com.dralatec.pub.GameCanvas.writeRecordInt(replayData[index], 118420, slot * replayData.length + index);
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
                                                com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                handleState(305);
                                                break outer;
                                            case -2:
                                            case 56:
                                                // The record list shows 5 rows per page when soundOn
                                                // is set, otherwise 8. Paging down is allowed while
                                                // the next page still starts before recordCount. For
                                                // example, with 8 per page and 17 records, pages
                                                // 0..2 exist.
                                                if ((recordPage + 1) * (GameScreen.soundOn ? 5 : 8) < recordCount) {
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    recordPage++;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                if (recordPage > 0) {
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    recordPage--;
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
                                            com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                            // Returns to the page that was shown before this
                                            // overlay.
                                            page = previousPage;
                                            return;
                                        default:
                                            return;
                                    }
                                case 311:
                                    if (mode == 2) {
                                        scrollMenu();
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
                                                        confirmResult = 0;
                                                        break;
                                                    case 1:
                                                        confirmResult = 1;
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
                                    if (!recordsEmpty) {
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
                                        if (showingRules && mode == 2) {
                                            switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, true)) {
                                                case -7:
                                                    com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                    mode = 1;
                                                    break;
                                                case -2:
                                                case 56:
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    // Rules scrolling does not wrap. Its line count
                                                    // depends on soundOn, so the same flag must also
                                                    // choose the count when the rules are drawn.
                                                    screen.rulesLine = com.dralatec.pub.GameCanvas.nextIndex(screen.rulesLine, GameScreen.soundOn ? screen.rulesLineCountAlt : screen.rulesLineCount, false);
                                                    break outer;
                                                case -1:
                                                case 50:
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    screen.rulesLine = com.dralatec.pub.GameCanvas.prevIndex(screen.rulesLine, GameScreen.soundOn ? screen.rulesLineCountAlt : screen.rulesLineCount, false);
                                                    break;
                                                default:
                                                    break outer;
                                            }
                                        } else {
                                            if (showingDialog && mode == 2) {
                                                scrollMenu();
                                                switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                                    case -6:
                                                    case -5:
                                                    case 53:
                                                        com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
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
                                                    com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                    handleState(300);
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    {
                                                        // row picks the optionIcons row of this page: 2 for
                                                        // 321, 3 for 500, 0 for any other page.
                                                        int row = 0;
                                                        switch (page) {
                                                            case 321:
                                                                row = 2;
                                                                break;
                                                            case 500:
                                                                row = 3;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        switch (menuCursor) {
                                                            case 0:
                                                                com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                                                handleState(300);
                                                                break;
                                                            case 1:
                                                                // sound effects on/off icon
                                                                if (optionIcons[row][1] == 5) {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        optionIcons[index][1] = 10;
                                                                    }
                                                                } else {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        optionIcons[index][1] = 5;
                                                                    }
                                                                }
                                                                com.dralatec.pub.GameCanvas.toggleSfx(screen.clickSfx);
                                                                break;
                                                            case 2:
                                                                // music on/off icon
                                                                if (optionIcons[row][2] == 6) {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        optionIcons[index][2] = 11;
                                                                    }
                                                                } else {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        optionIcons[index][2] = 6;
                                                                    }
                                                                }
                                                                com.dralatec.pub.GameCanvas.toggleMusic(screen.music);
                                                                break;
                                                            case 3:
                                                                com.dralatec.pub.GameCanvas.playSfx(screen.confirmSfx);
                                                                switch (page) {
                                                                    case 321:
                                                                        showingDialog = true;
                                                                        dialogType = 2;
                                                                        break;
                                                                    case 501:
                                                                        // Loading records on page 501. recordInfo[0] == 0
                                                                        // means there are no records, and the empty state is
                                                                        // shown instead of the notice.
                                                                        loadRecords();
                                                                        if (recordInfo[0] == 0) {
                                                                            recordsEmpty = true;
                                                                            break;
                                                                        }
                                                                        noticeShown = true;
                                                                        break menuAction;
                                                                    default:
                                                                        break menuAction;
                                                                }
                                                                break outer;
                                                            case 4:
                                                                com.dralatec.pub.GameCanvas.playSfx(screen.confirmSfx);
                                                                handleState(402);
                                                                break;
                                                            case 5:
                                                                com.dralatec.pub.GameCanvas.playSfx(screen.confirmSfx);
                                                                showingRules = true;
                                                                screen.rulesLine = 0;
                                                                break outer;
                                                            case 6:
                                                                com.dralatec.pub.GameCanvas.playSfx(screen.confirmSfx);
                                                                showingDialog = true;
                                                                dialogType = 0;
                                                                break;
                                                            case 7:
                                                                com.dralatec.pub.GameCanvas.playSfx(screen.confirmSfx);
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
                                                    menuCursor = com.dralatec.pub.GameCanvas.nextIndex(menuCursor, 8, true);
                                                    break outer;
                                                case -1:
                                                case 50:
                                                    com.dralatec.pub.GameCanvas.playSfx(null);
                                                    menuCursor = com.dralatec.pub.GameCanvas.prevIndex(menuCursor, 8, true);
                                                    break outer;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    return;
                                case 402:
                                    updateHelp();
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
                            if (GameState.phase == 1 && page == 300) {
                                switch (GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false)) {
                                    case -7:
                                        if (!currentSlot.filled) {
                                            com.dralatec.pub.GameCanvas.playSfx(screen.cancelSfx);
                                            handleState(310);
                                            return;
                                        }
                                        break outer;
                                    case -6:
                                        if (!currentSlot.filled) {
                                            com.dralatec.pub.GameCanvas.playSfx(screen.clickSfx);
                                            // The in-game menu opened depends on stage: 6 opens
                                            // 321, 9 opens 501 and 19 opens 500. Any other stage
                                            // opens nothing.
                                            switch (GameScreen.stage) {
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
                                        screen.idleCounter++;
                                        break;
                                    case 49:
                                        if (!currentSlot.filled && assistCount >= 0) {
                                            if (GameScreen.stage == 19 && !GameScreen.login) {
                                                break outer;
                                            }
                                            com.dralatec.pub.GameCanvas.playSfx(screen.cancelSfx);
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
                                        if (!currentSlot.filled && GameState.drawnTile != 0) {
                                            discarded = true;
                                            // the cursor past the hand selects the drawn tile
                                            if (handCursor == GameState.handSize) {
                                                currentSlot.id = GameState.drawnTile;
                                            } else {
                                                currentSlot.id = GameState.hand[handCursor];
                                                currentSlot.suits[currentSlot.id >> 4] = GameState.removeTile(currentSlot.suits[currentSlot.id >> 4],
                                                        currentSlot.id);
                                                if (GameState.drawnTile > 0) {
                                                    currentSlot.suits[GameState.drawnSuit] = GameState.addTile(currentSlot.suits[GameState.drawnSuit], GameState.drawnTile);
                                                }
                                                GameState.sortSuits(currentSlot.suits);
                                            }
                                            // A negative timer means a win check is still pending.
                                            // A winning hand marks the slot filled, reveals
                                            // slots[1] and goes to page 323. Otherwise the timer
                                            // is cleared to 0 before the discard continues.
                                            if (currentSlot.timer < 0) {
                                                if (GameState.isWinningHand(currentSlot.suits, currentSlot.side == 0)) {
                                                    currentSlot.filled = true;
                                                    slots[1].revealed = true;
                                                    currentSlot.timer = 10;
                                                    winnerIndex = 1;
                                                    handleState(323);
                                                    return;
                                                }
                                                currentSlot.timer = 0;
                                            }
                                            // waitMask -1 forces the waiting tiles to be
                                            // recomputed on a later frame.
                                            waitMask = -1L;
                                            currentSlot.timer = 1;
                                            discardTile(currentSlot.id);
                                            return;
                                        }
                                        break;
                                    case -4:
                                    case 54:
                                        com.dralatec.pub.GameCanvas.playSfx(screen.moveSfx);
                                        // The cursor range grows by one while a drawn tile is
                                        // held. With 13 tiles and a drawn tile, the cursor wraps
                                        // over 0..13, and 13 selects the drawn tile.
                                        handCursor = com.dralatec.pub.GameCanvas.nextIndex(handCursor, GameState.handSize + (GameState.drawnTile > 0 ? 1 : 0), true);
                                        return;
                                    case -3:
                                    case 52:
                                        com.dralatec.pub.GameCanvas.playSfx(screen.moveSfx);
                                        handCursor = com.dralatec.pub.GameCanvas.prevIndex(handCursor, GameState.handSize + (GameState.drawnTile > 0 ? 1 : 0), true);
                                        return;
                                    case 51:
                                        // discard the drawn tile, or the last tile of the hand
                                        if (GameState.drawnTile > 0) {
                                            currentSlot.id = GameState.drawnTile;
                                        } else {
                                            // Index 13 - side * 3 is the last hand tile. Side 0
                                            // gives index 13 and side 1 gives index 10. The else
                                            // branch runs only when drawnTile is not positive, so
                                            // the addTile inside it has no effect.
                                            currentSlot.id = GameState.hand[13 - currentSlot.side * 3];
                                            currentSlot.suits[currentSlot.id >> 4] = GameState.removeTile(currentSlot.suits[currentSlot.id >> 4],
                                                    currentSlot.id);
                                            if (GameState.drawnTile > 0) {
                                                currentSlot.suits[GameState.drawnSuit] = GameState.addTile(currentSlot.suits[GameState.drawnSuit], GameState.drawnTile);
                                            }
                                            GameState.sortSuits(currentSlot.suits);
                                        }
                                        if (currentSlot.timer < 0) {
                                            if (GameState.isWinningHand(currentSlot.suits, currentSlot.side == 0)) {
                                                currentSlot.filled = true;
                                                slots[1].revealed = true;
                                                currentSlot.timer = 10;
                                                winnerIndex = 1;
                                                handleState(323);
                                                return;
                                            }
                                            currentSlot.timer = 0;
                                        }
                                        discarded = true;
                                        waitMask = -1L;
                                        currentSlot.timer = 1;
                                        discardTile(currentSlot.id);
                                        return;
                                    default:
                                        // A filled slot discards on its own after 10 frames.
                                        // autoTimer -1 then keeps it from firing again until the
                                        // counter counts back up.
                                        if (currentSlot.filled) {
                                            autoTimer++;
                                            if (autoTimer >= 10) {
                                                autoTimer = -1;
                                                if (GameState.drawnTile > 0) {
                                                    currentSlot.id = GameState.drawnTile;
                                                    discardTile(GameState.drawnTile);
                                                    return;
                                                }
                                            }
                                            break;
                                        }
                                        // compute the waiting tiles with the drawn tile added temporarily
                                        if (GameState.drawnTile != 0 && waitMask <= 0L) {
                                            if (GameState.drawnTile > 0) {
                                                currentSlot.suits[GameState.drawnSuit] = GameState.addTile(currentSlot.suits[GameState.drawnSuit], GameState.drawnTile);
                                            }
                                            waitMask = GameState.findWaits(currentSlot.suits, currentSlot.side == 0);
                                            if (GameState.drawnTile > 0) {
                                                currentSlot.suits[GameState.drawnSuit] = GameState.removeTile(currentSlot.suits[GameState.drawnSuit], GameState.drawnTile);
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
