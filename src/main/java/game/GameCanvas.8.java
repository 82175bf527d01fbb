package game;

import com.dralatec.pub.GameCanvas;
import com.dralatec.pub.TextLines;
import logic.GameState;
import logic.Slot;

import javax.microedition.lcdui.Canvas;

public final class GameBoard extends Canvas implements Runnable {

    private GameScreen resources;
    private int state;
    private static int screenId;
    public static int sceneId;
    private int frameTimer;
    private static int timeBasedBonus;
    private static int balloonIndex;
    private static int aiTickCounter;
    private static int fadeStep;
    private static boolean[] cellModes;
    private Slot[] slots;
    public static Slot playerSlot;
    public static int selectedCard;
    private int turnCount;
    private boolean refreshSquares;
    private int cardY[];
    private int cardSize[];
    // x coordinates in [0], y coordinates in [1]
    private int upperRightPath[][];
    private int lowerLeftPath[][];
    private int upperLeftPath[][];
    private int moveToPrevStage[][];
    private int distance2[];
    private int distance1[];
    private int bulletSteps[];
    private byte slotStates[];
    byte mode;
    private byte sceneNo;
    private int bulletCount;
    private int offsetX;
    private int offsetY;
    private int markerIndex;
    int level;
    private int cursorPosition;
    private int levelWidth;
    private int select;
    int boughtItem;
    private int firstPlayer;
    private int mode2;
    private int actionCursor;
    private int index;
    private int costDuration;
    int gainedScore;
    int lostScore;
    public static int bonus3;
    private int levelCount;
    private int confirmChoice;
    boolean running;
    int elapsed;
    int eventFlags4;
    int coinTotal;
    int menuLevel;
    // one bit per bought item
    byte buyed;
    int clickSound;
    // one bit per finished level
    int eventFlags;
    byte difficulty;
    int last;
    private int hintCount;
    private boolean isFinalSlot;
    private boolean isSlotActive;
    private boolean introSet;
    private boolean actionMenuOpen;
    private boolean isBlocked;
    boolean confirmed;
    private boolean inMenu;
    private boolean isLocked;
    private boolean hurry;
    private boolean buyed1;
    private boolean buyed2;
    private boolean buyed3;
    private boolean actionTaken;
    boolean showHelp;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    private boolean actionEnabled[];
    TextLines messageText;
    private TextLines textRenderer;
    private boolean canAutoPlay;
    private boolean autoPlayEnabled;
    public static boolean demoMode;
    private int returnScene;
    private int reporterIndex;
    private int firstAction;
    private long kongOptions;
    // bit mask of the actions offered to the player: 1, 2, 4 and 8
    private int availableActions;
    private int chowOptions;
    private int drawnCard;
    private long timeLeft;
    private int waitTicks;
    private int lastCard;
    private static int baseX[];
    private static int baseY[];
    private int offsetX2;
    private int offsetY2;
    private static int prices[];
    public static int moveCount[][];

    private void handleSelect() {
        findSelect();
        switch(GameCanvas.lastKey) {
        case -6:
        case -5:
        case 53:
            animState = 1;
            // Choice 0 sets index to -1, which marks the confirmation as declined.
            if(confirmChoice == 0) {
                dialogType = -1;
            } else {
                dialogType = 0;
            }
            break;
        }
    }

    public final void updateSlotLayout() {
        // Only levels 1 to 6 show the slot marker; odd levels put it 40 pixels right of the base
        // point and even levels 20 pixels left of it, using the marker of the odd level before
        // them.
        if(level > 0 && level < 7) {
            isSlotActive = true;
            switch(level % 2) {
            case 0: // '\0'
                markerIndex = level - 2;
                drawX = baseX[level] - 20;
                drawY = baseY[level] + 8;
                break;

            case 1: // '\001'
                markerIndex = level;
                drawX = baseX[level] + 40;
                drawY = baseY[level] + 8;
                break;
            }
        } else {
            isSlotActive = false;
        }
        if(level == 7) {
            isFinalSlot = true;
        } else {
            isFinalSlot = false;
        }
        // Level 7 is the last slot and places its second offset 10 left and 10 below the base
        // point instead of 15 right and 18 above it.
        boardLeft = isFinalSlot ? baseX[level] - 10 : baseX[level] + 15;
        boardTop = isFinalSlot ? baseY[level] + 10 : baseY[level] - 18;
        if(level == 0) {
            levelWidth = 0;
            return;
        } else {
            // Two levels share each width step, so levels 1 and 2 give 1 and level 7 gives 4.
            levelWidth = (level + 1) / 2;
            return;
        }
    }

    private void findSelect() {
        switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
        case -2:
        case -1:
        case 50:
        case 56:
            GameCanvas.playSfx(null);
            // With two choices the confirm cursor simply toggles between 0 and 1, and the wrap
            // flag keeps it inside that range.
            confirmChoice = GameCanvas.nextIndex(confirmChoice, 2, true);
            break;
        }
    }

    private void handleMenuKey() {
        if(confirmed2 && mode == 2) {
            switch(GameScreen.mapKey(GameCanvas.lastKey, true)) {
            default:
                break;

            case -7: 
                GameCanvas.playSfx(resources.sound7);
                mode = 1;
                break;

            case -2: // fall through
            case 56: 
                GameCanvas.playSfx(null);
                resources.listPage = GameCanvas.nextIndex(resources.listPage, GameScreen.soundOn ? resources.listPageCount : resources.pageCount, false);
                break;

            case -1: // fall through
            case 50: 
                GameCanvas.playSfx(null);
                resources.listPage = GameCanvas.prevIndex(resources.listPage, GameScreen.soundOn ? resources.listPageCount : resources.pageCount, false);
                break;
            }
            return;
        }
        if(showingDialog && mode == 2) {
            findSelect();
            switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
            case -6: 
            case -5: 
            case 53: 
                GameCanvas.playSfx(resources.sound7);
                mode = 1;
                if(confirmChoice == 0) {
                    dialogType = -1;
                }
                break;
            }
            return;
        }
        switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
        default:
            break;

        case -7: 
            GameCanvas.playSfx(resources.sound7);
            // Back from this menu returns to play (state 300) when it was opened from state 19,
            // and to screen 100 otherwise.
            if(GameScreen.lastState == 19) {
                handleState(300);
            } else {
                changeState(100);
            }
            break;

        case -6: // fall through
        case -5: // fall through
        case 53: 
            GameCanvas.playSfx(resources.sound7);
            int j = 0;
            // j is 1 only when the menu belongs to screen 101 and is 0 for every other screen.
            switch(screenId) {
            case 101: 
                j = 1;
                break;

            case 125: 
                switch(sceneId) {
                case 500: 
                    j = 0;
                    break;
                }
                break;
            }
            switch(cursorPosition) {
            case 0: // '\0'
                switch(j) {
                case 1: // '\001'
                    changeState(100);
                    break;

                default:
                    handleState(300);
                    break;
                }
                break;

            case 5: // '\005'
                dialogType = 0;
                switch(j) {
                case 1: // '\001'
                    changeState(102);
                    break;

                default:
                    showingDialog = true;
                    break;
                }
                break;

            case 3: // '\003'
                switch(j) {
                case 1: // '\001'
                    changeState(105);
                    break;

                default:
                    handleState(402);
                    break;
                }
                break;

            case 6: // '\006'
                dialogType = 1;
                switch(j) {
                case 1: // '\001'
                    changeState(102);
                    break;

                default:
                    showingDialog = true;
                    break;
                }
                break;

            case 1: // '\001'
                // The value found in row j decides the new setting for all four rows, so the rows
                // are always kept equal at 5 or 10.
                if(colorSets[j][1] == 5) {
                    for(int k = 0; k < 4; k++) {
                        colorSets[k][1] = 10;
                    }

                } else {
                    for(int l = 0; l < 4; l++) {
                        colorSets[l][1] = 5;
                    }

                }
                GameCanvas.toggleSfx(resources.sound7);
                break;

            case 2: // '\002'
                // Same toggle for column 2, flipping all rows between 6 and 11.
                if(colorSets[j][2] == 6) {
                    for(int i1 = 0; i1 < 4; i1++) {
                        colorSets[i1][2] = 11;
                    }

                } else {
                    for(int j1 = 0; j1 < 4; j1++) {
                        colorSets[j1][2] = 6;
                    }

                }
                GameCanvas.toggleMusic(resources.sound111);
                break;

            case 4: // '\004'
                confirmed2 = true;
                resources.listPage = 0;
                break;
            }
            break;

        case -2: // fall through
        case 56: 
            GameCanvas.playSfx(null);
            // Seven entries, with the cursor wrapping at both ends.
            cursorPosition = GameCanvas.nextIndex(cursorPosition, 7, true);
            break;

        case -1: // fall through
        case 50: 
            GameCanvas.playSfx(null);
            cursorPosition = GameCanvas.prevIndex(cursorPosition, 7, true);
            break;
        }
    }

    private void handleActionKey() {
        if(isLocked || isBlocked) {
            return;
        }
        switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
        default:
            break;

        case -6: // fall through
        case -5: 
        case 53: 
            switch(levelCount) {
            case 0: // '\0'
                switch(bonus3) {
                case 0: // '\0'
                    if(clickSound != 100 || returnScene != 300) {
                        isBlocked = true;
                        GameCanvas.playSfx(resources.sound9);
                    } else {
                        mode = 1;
                        hurry = true;
                        GameCanvas.playSfx(resources.sound7);
                    }
                    break;

                case 1: // '\001'
                    bulletCount = 0;
                    for(int i = 0; i < 3; i++) {
                        bulletSteps[i] = -1;
                    }

                    // collect up to three matching tiles, starting from the last one
                    int j = 0;
                    // Scans tiles from the highest index down and keeps at most three whose low
                    // four bits equal 1 and whose cellModes entry is false; bulletSteps entries
                    // beyond bulletCount stay -1.
                    for(int k = GameState.moveLogSize - 1; k >= 0; k--) {
                        int l = GameState.moveLog[k] & 0xf;
                        if(l != 1 || cellFlags[k]) {
                            continue;
                        }
                        bulletSteps[j] = k;
                        j++;
                        bulletCount++;
                        // Stops after the third match, so bulletSteps (size three here) is never
                        // indexed past 2.
                        if(j > 2) {
                            break;
                        }
                    }

                    // With no matching tile found, bulletCount is 0 and the action is refused with
                    // the alert sound, just as outside screen 100 or scene 300.
                    if(clickSound != 100 || returnScene != 300 || bulletCount == 0) {
                        isBlocked = true;
                        GameCanvas.playSfx(resources.sound9);
                    } else {
                        mode = 1;
                        hurry = true;
                        GameCanvas.playSfx(resources.sound7);
                    }
                    break;

                case 2: // '\002'
                    // Choice 2 is allowed only on screen 120 and sounds the alert even when it is
                    // accepted.
                    if(clickSound != 100 || screenId != 120) {
                        isBlocked = true;
                        GameCanvas.playSfx(resources.sound9);
                    } else {
                        mode = 1;
                        hurry = true;
                        GameCanvas.playSfx(resources.sound9);
                    }
                    break;
                }
                break;

            case 1: // '\001'
                isLocked = true;
                break;

            case 2: // '\002'
                mode = 1;
                break;
            }
            break;

        case -4: // fall through
        case 54: 
            GameCanvas.playSfx(null);
            // The range grows with menuLevel, so menuLevel plus one choices are offered, without
            // wrapping.
            bonus3 = GameCanvas.nextIndex(bonus3, menuLevel + 1, false);
            break;

        case -3: // fall through
        case 52: 
            GameCanvas.playSfx(null);
            bonus3 = GameCanvas.prevIndex(bonus3, menuLevel + 1, false);
            break;

        case -2: // fall through
        case 56: 
            GameCanvas.playSfx(null);
            levelCount = GameCanvas.nextIndex(levelCount, 3, true);
            break;

        case -1: // fall through
        case 50: 
            GameCanvas.playSfx(null);
            levelCount = GameCanvas.prevIndex(levelCount, 3, true);
            break;
        }
    }

    private void handleActionMenuKey() {
        switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
        case -7:
            GameCanvas.playSfx(resources.sound7);
            passAction();
            awaitingInput = false;
            return;

        case -6:
        case -5:
        case 53:
            awaitingInput = false;
            switch(cursorCol) {
            case 0:
                if((flags2 & 1) > 0) {
                    // More than one chow option opens a selection state (302); a single option is
                    // claimed directly with the first option.
                    if(GameState.countOptions(legalMaskShort) > 1) {
                        handleState(302);
                        return;
                    }
                    helpShown = true;
                    applySlotMove(player, GameState.firstOption(legalMaskShort), 1);
                    return;
                }
                break;

            case 1:
                helpShown = true;
                if((flags2 & 2) > 0) {
                    applySlotMove(player, 0, 2);
                    return;
                }
                break;

            case 2:
                if((flags2 & 4) > 0) {
                    // A kong on another player's discard needs no choice; only on the player's own
                    // turn may several kong options need picking in state 304.
                    if(1 != GameState.currentSeat) {
                        helpShown = true;
                        applySlotMove(player, 0, 4);
                        return;
                    }
                    if(GameState.countOptions(legalMask) > 1) {
                        handleState(304);
                        return;
                    }
                    helpShown = true;
                    applySlotMove(player, GameState.firstOption(legalMask), 4);
                    return;
                }
                break;

            case 4:
                helpShown = true;
                if((flags2 & 8) > 0) {
                    GameState.selected = 1;
                    // Only when no current tile is held and auto play is on and allowed is the
                    // picked tile taken out of the hand and the hand sorted again before the win
                    // is claimed.
                    if(GameState.drawnTile <= 0 && autoPlayEnabled && canAutoPlay) {
                        cellIndex = GameState.hand[cursor3];
                        // The upper bits of a tile (>> 4) select the hand group it is stored in.
                        player.hand[GameState.hand[cursor3] >> 4] = GameState.removeTile(player.hand[GameState.hand[cursor3] >> 4], GameState.hand[cursor3]);
                        GameState.sortSuits(player.hand);
                    }
                    queueMove(cellIndex, 0, GameState.currentSeat, 1);
                    GameState.checkWin(player.hand, cellIndex, 31);
                    // Claim kind 2 is used when the win is on the player's own turn and 1 when it
                    // is on another player's discard, both combined with claimFlag.
                    GameState.applyClaim(player, cellIndex, GameState.currentSeat == 1 ? 2 | GameState.claimFlags : 1 | GameState.claimFlags);
                }
                break;

            case 5:
                passAction();
                return;
            }
            break;

        case -4:
        case 54:
            GameCanvas.playSfx(null);
            // move to the next enabled action, wrapping to the first one
            for(int i = 1; i < 6; i++) {
                // Running past index 5 jumps back to firstAction rather than to 0, so the cursor
                // only wraps onto the first action that is offered.
                if(cursorCol + i > 5) {
                    cursorCol = charIndex;
                    return;
                }
                if(done[cursorCol + i]) {
                    cursorCol += i;
                    return;
                }
            }
            break;

        case -3:
        case 52:
            GameCanvas.playSfx(null);
            // move to the previous enabled action, wrapping to the last one
            for(int i = 1; i < 6; i++) {
                // Running below index 0 jumps to 5, the last action slot, whether or not that slot
                // is enabled.
                if(cursorCol - i < 0) {
                    cursorCol = 5;
                    return;
                }
                if(done[cursorCol - i]) {
                    cursorCol -= i;
                    return;
                }
            }
            break;
        }
    }

    private void passAction() {
        flags2 = 0;
        if(1 != GameState.currentSeat) {
            // A computer player that still has a discard pending goes to state 308 before any
            // other seat is offered the tile.
            if(slots[GameState.currentSeat].id > 0) {
                handleState(308);
                return;
            }
            // let the other computer players claim the last tile
            for(int i = 3; i >= 1; i--) {
                // The & 3 wraps seats around four players; from seat 2 the loop visits 1, 0 and 3
                // in that order, and seat 1 is skipped below.
                int next = (GameState.currentSeat + i) & 3;
                if(next != 1) {
                    GameState.checkWin(slots[next].hand, lastDiscardTile, 31);
                    if(GameState.claimResult != 0) {
                        GameState.selected = next;
                        GameState.applyClaim(slots[GameState.selected], lastDiscardTile, 1 | GameState.claimFlags);
                        queueMove(lastDiscardTile, 0, GameState.currentSeat, next);
                        findCursorColumn();
                        return;
                    }
                    // Reached for each computer seat that cannot claim, so handleState(300) may
                    // run more than once in one pass.
                    handleState(300);
                }
            }
        } else {
            // A discardTile of -1 marks that the player has no discard waiting, so play returns to
            // scene 300 instead of loading a set.
            if(player.id == -1) {
                findCursorColumn();
                handleState(300);
                return;
            }
            findCursorColumn();
            setPendingTarget(player.id);
        }
    }

    public final void updateState() {
        switch(state) {
        case 2: // '\002'
            switch(screenId) {
            case 125: 
                if(GameState.currentSeat == 1) {
                    switch(sceneId) {
                    case 300: 
                        // Computer players get a chance to change mode only on every fourth tick
                        // while the human holds the turn.
                        if(++aiTickCounter > 3) {
                            aiTickCounter = 0;
                            for(int i = 0; i < 3; i++) {
                                int seat = 0;
                                switch(i) {
                                case 0:
                                    seat = 2;
                                    break;

                                case 1:
                                    seat = 3;
                                    break;

                                case 2:
                                    seat = 0;
                                    break;
                                }
                                // Roughly one chance in ten per eligible seat, and only for seats
                                // whose slot state is 0.
                                if(GameCanvas.randomRange(0, 10) > 8 && buffer[seat] == 0) {
                                    setSlotMode(seat, (byte)6);
                                }
                            }
                        }
                        break;
                    }
                } else {
                    aiTickCounter = 0;
                }
                switch(sceneId) {
                case 300: 
                    if(sceneId == 300) {
                        if(GameState.drawnTile == 0) {
                            if(player.meldCount < 1) {
                                findCursorColumn();
                            }
                            slots[GameState.currentSeat].id = -1;
                            // A waiting human player skips this automatic analysis only during the
                            // first five turns.
                            if(GameState.currentSeat != 1 || !player.locked || autoTimer >= 5) {
                                GameState.setPhase((byte)-1);
                                findCursorColumn();
                                waitTicks = 0;
                                GameState.checkWin(slots[GameState.currentSeat].hand, GameState.drawnTile, 31);
                                // A possible win on a drawn tile is taken at once by a computer
                                // player, while the human is offered action 8 in state 301.
                                if(GameState.claimResult != 0) {
                                    if(GameState.currentSeat != 1) {
                                        GameState.selected = GameState.currentSeat;
                                        GameState.applyClaim(slots[GameState.selected], GameState.drawnTile, 2 | GameState.claimFlags);
                                        queueMove(GameState.drawnTile, 0, GameState.currentSeat, GameState.currentSeat);
                                        return;
                                    }
                                    flags2 = 8;
                                    cellIndex = GameState.drawnTile;
                                    handleState(301);
                                    return;
                                }
                            }
                        } else {
                            waitTicks++;
                            if(GameState.currentSeat == 1) {
                                // The hand is full when handSize plus three per meld reaches 14,
                                // for example 8 tiles and 2 melds.
                                if(GameState.currentSeat == 1 && (GameState.drawnTile != 0 || GameState.handSize + player.meldCount * 3 == 14)
                                        && !player.locked && deadline > 0L && player.timer > 0 && bonusLeft < 1) {
                                    prepareLegalMoves();
                                    handleState(325);
                                    return;
                                }
                                if(prepareLegalMoves()) {
                                    handleState(325);
                                    return;
                                }
                            } else if(waitTicks > 3) {
                                // computer player picks its discard after a short delay
                                slots[GameState.currentSeat].id = Slot.chooseDiscard(slots[GameState.currentSeat], GameState.drawnTile, 2);
                                // A discard of -1 means the computer player declares with its own
                                // current tile instead of discarding.
                                if(slots[GameState.currentSeat].id == -1) {
                                    queueMove(GameState.drawnTile, Slot.claimCode, GameState.currentSeat, GameState.currentSeat);
                                    return;
                                }
                                // Each computer player that has become ready is announced once;
                                // the announced flag keeps it from being reported again.
                                for(int i = 0; i < 4; i++) {
                                    if(i != 1 && slots[i].locked && !slots[i].announced) {
                                        slots[i].announced = true;
                                        effectSeat = GameState.currentSeat;
                                        handleState(323);
                                        return;
                                    }
                                }
                                setPendingTarget(slots[GameState.currentSeat].id);
                            }
                        }
                    }
                    return;

                default:
                    return;
                }

            default:
                return;
            }

        default:
            break;
        }
    }

    private void changeState(int i) {
        screenId = i;
        switch(i) {
        case 106: 
            timeBasedBonus = 0;
            // Results 1 to 5 load sets 4 to 8, and result 6 also loads set 8.
            if(last == 6) {
                loadSet(8);
            } else {
                loadSet(4 + last - 1);
            }
            GameCanvas.playSfx(resources.sound9);
            break;

        case 103: 
            // Marks the current level as finished; level 3, for example, sets bit 3 (value 8).
            sound |= 1L << level;
            mode = 0;
            break;

        case 101: 
            cursorPosition = 0;
            break;

        case 102: 
            mode = 0;
            break;

        case 120: 
            fadeStep = 0;
            refreshSquares = false;
            handleState(400);
            for(int j = 0; j < 4; j++) {
                setSlotMode(j, (byte)1);
            }

            mode2 = -1;
            // Builds four 14-step paths that move two pixels in x and one in y for each step, for
            // example the upper right path from (112, 81) to (138, 94).
            for(int k = 0; k < 14; k++) {
                upperRightPath[0][k] = 112 + k * 2;
                upperRightPath[1][k] = 81 + k * 1;
                moveToPrevStage[0][k] = 140 - k * 2;
                moveToPrevStage[1][k] = 103 + k * 1;
                lowerLeftPath[0][k] = 68 + k * 2;
                lowerLeftPath[1][k] = 103 + k * 1;
                upperLeftPath[0][k] = 96 - k * 2;
                upperLeftPath[1][k] = 81 + k * 1;
            }

            for(int l = 0; l < 13; l++) {
                // Slot spacing is 12 pixels starting at x 83 on wide screens and at 33 otherwise;
                // distance1 uses a 14-pixel step from 38.
                columnX[l] = (GameScreen.soundOn ? 83 : 33) + l * 12;
                heights[l] = 38 + l * 14;
            }

            for(int i1 = 0; i1 < 15; i1++) {
                cardY[i1] = GameCanvas.randomRange(91, 115);
                cardSize[i1] = GameCanvas.randomRange(90, 106);
            }

            scrollOffset = -81;
            // Bit 10 of eventFlags unset together with last state 6 sends the game straight to
            // screen 126 once setup is done.
            if((sound >> 10 & 1L) == 0L && GameScreen.lastState == 6) {
                changeState(126);
            }
            break;

        case 122: 
            introDone = false;
            refreshSquares = true;
            GameScreen.animTick = -2;
            GameState.handSize = 0;
            for(int j1 = 0; j1 < 4; j1++) {
                setSlotMode(j1, (byte)3);
            }

            break;

        case 112: 
            // Item n is stored in bit n of buyed, so the selection index is shifted by one; an
            // item already owned is not bought again.
            if((bonusMask >> select + 1 & 1) != 0) {
                imageLoaded = true;
            } else if(score > prices[select + 1]) {
                score -= prices[select + 1];
                bonusMask |= 1 << select + 1;
                bonus2 = select + 1;
                buySuccess = true;
            } else {
                hasSave = true;
            }
            break;

        case 113: 
            animState = 0;
            menuLevel++;
            GameCanvas.playSfx(resources.sound9);
            break;

        case 125: 
            for(int k1 = 0; k1 < 4; k1++) {
                setSlotMode(k1, (byte)0);
            }

            // The dealer opens each round and is remembered as firstPlayer.
            GameState.currentSeat = GameState.dealer;
            direction = GameState.currentSeat;
            handleState(300);
            break;

        case 126: 
            try {
                fontSmall = new TextLines(GameScreen.txtSheet.getData(GameScreen.soundOn ? 15 : 14));
            }
            catch(Exception _ex) { }
            animFrame4 = 0;
            break;

        case 105:
        default:
            break;
        }
    }

}
