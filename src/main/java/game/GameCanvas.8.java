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
            sceneNo = 1;
            // Choice 0 sets index to -1, which marks the confirmation as declined.
            if(confirmChoice == 0) {
                index = -1;
            } else {
                index = 0;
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
                offsetX = baseX[level] - 20;
                offsetY = baseY[level] + 8;
                break;

            case 1: // '\001'
                markerIndex = level;
                offsetX = baseX[level] + 40;
                offsetY = baseY[level] + 8;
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
        offsetX2 = isFinalSlot ? baseX[level] - 10 : baseX[level] + 15;
        offsetY2 = isFinalSlot ? baseY[level] + 10 : baseY[level] - 18;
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
        if(confirmed && mode == 2) {
            switch(GameScreen.mapKey(GameCanvas.lastKey, true)) {
            default:
                break;

            case -7: 
                GameCanvas.playSfx(resources.confirmSound);
                mode = 1;
                break;

            case -2: // fall through
            case 56: 
                GameCanvas.playSfx(null);
                resources.listPage = GameCanvas.nextIndex(resources.listPage, GameScreen.wideScreen ? resources.listPageCount : resources.pageCount, false);
                break;

            case -1: // fall through
            case 50: 
                GameCanvas.playSfx(null);
                resources.listPage = GameCanvas.prevIndex(resources.listPage, GameScreen.wideScreen ? resources.listPageCount : resources.pageCount, false);
                break;
            }
            return;
        }
        if(inMenu && mode == 2) {
            findSelect();
            switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
            case -6: 
            case -5: 
            case 53: 
                GameCanvas.playSfx(resources.confirmSound);
                mode = 1;
                if(confirmChoice == 0) {
                    index = -1;
                }
                break;
            }
            return;
        }
        switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
        default:
            break;

        case -7: 
            GameCanvas.playSfx(resources.confirmSound);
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
            GameCanvas.playSfx(resources.confirmSound);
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
                index = 0;
                switch(j) {
                case 1: // '\001'
                    changeState(102);
                    break;

                default:
                    inMenu = true;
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
                index = 1;
                switch(j) {
                case 1: // '\001'
                    changeState(102);
                    break;

                default:
                    inMenu = true;
                    break;
                }
                break;

            case 1: // '\001'
                // The value found in row j decides the new setting for all four rows, so the rows
                // are always kept equal at 5 or 10.
                if(moveCount[j][1] == 5) {
                    for(int k = 0; k < 4; k++) {
                        moveCount[k][1] = 10;
                    }

                } else {
                    for(int l = 0; l < 4; l++) {
                        moveCount[l][1] = 5;
                    }

                }
                GameCanvas.toggleSfx(resources.confirmSound);
                break;

            case 2: // '\002'
                // Same toggle for column 2, flipping all rows between 6 and 11.
                if(moveCount[j][2] == 6) {
                    for(int i1 = 0; i1 < 4; i1++) {
                        moveCount[i1][2] = 11;
                    }

                } else {
                    for(int j1 = 0; j1 < 4; j1++) {
                        moveCount[j1][2] = 6;
                    }

                }
                GameCanvas.toggleMusic(resources.bgm);
                break;

            case 4: // '\004'
                confirmed = true;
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
                        GameCanvas.playSfx(resources.alertSound);
                    } else {
                        mode = 1;
                        hurry = true;
                        GameCanvas.playSfx(resources.confirmSound);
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
                    for(int k = GameState.tileCount - 1; k >= 0; k--) {
                        int l = GameState.tiles[k] & 0xf;
                        if(l != 1 || cellModes[k]) {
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
                        GameCanvas.playSfx(resources.alertSound);
                    } else {
                        mode = 1;
                        hurry = true;
                        GameCanvas.playSfx(resources.confirmSound);
                    }
                    break;

                case 2: // '\002'
                    // Choice 2 is allowed only on screen 120 and sounds the alert even when it is
                    // accepted.
                    if(clickSound != 100 || screenId != 120) {
                        isBlocked = true;
                        GameCanvas.playSfx(resources.alertSound);
                    } else {
                        mode = 1;
                        hurry = true;
                        GameCanvas.playSfx(resources.alertSound);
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
            GameCanvas.playSfx(resources.confirmSound);
            passAction();
            actionMenuOpen = false;
            return;

        case -6:
        case -5:
        case 53:
            actionMenuOpen = false;
            switch(actionCursor) {
            case 0:
                if((availableActions & 1) > 0) {
                    // More than one chow option opens a selection state (302); a single option is
                    // claimed directly with the first option.
                    if(GameState.countOptions(chowOptions) > 1) {
                        handleState(302);
                        return;
                    }
                    actionTaken = true;
                    performClaim(playerSlot, GameState.firstOption(chowOptions), 1);
                    return;
                }
                break;

            case 1:
                actionTaken = true;
                if((availableActions & 2) > 0) {
                    performClaim(playerSlot, 0, 2);
                    return;
                }
                break;

            case 2:
                if((availableActions & 4) > 0) {
                    // A kong on another player's discard needs no choice; only on the player's own
                    // turn may several kong options need picking in state 304.
                    if(1 != GameState.currentPlayer) {
                        actionTaken = true;
                        performClaim(playerSlot, 0, 4);
                        return;
                    }
                    if(GameState.countKongOptions(kongOptions) > 1) {
                        handleState(304);
                        return;
                    }
                    actionTaken = true;
                    performClaim(playerSlot, GameState.firstKongOption(kongOptions), 4);
                    return;
                }
                break;

            case 4:
                actionTaken = true;
                if((availableActions & 8) > 0) {
                    GameState.claimPlayer = 1;
                    // Only when no current tile is held and auto play is on and allowed is the
                    // picked tile taken out of the hand and the hand sorted again before the win
                    // is claimed.
                    if(GameState.currentTile <= 0 && autoPlayEnabled && canAutoPlay) {
                        drawnCard = GameState.pickedTiles[selectedCard];
                        // The upper bits of a tile (>> 4) select the hand group it is stored in.
                        playerSlot.hand[GameState.pickedTiles[selectedCard] >> 4] = GameState.removeTile(playerSlot.hand[GameState.pickedTiles[selectedCard] >> 4], GameState.pickedTiles[selectedCard]);
                        GameState.sortHand(playerSlot.hand);
                    }
                    announceAction(drawnCard, 0, GameState.currentPlayer, 1);
                    GameState.analyze(playerSlot.hand, drawnCard, 31);
                    // Claim kind 2 is used when the win is on the player's own turn and 1 when it
                    // is on another player's discard, both combined with claimFlag.
                    GameState.applyClaim(playerSlot, drawnCard, GameState.currentPlayer == 1 ? 2 | GameState.claimFlag : 1 | GameState.claimFlag);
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
                if(actionCursor + i > 5) {
                    actionCursor = firstAction;
                    return;
                }
                if(actionEnabled[actionCursor + i]) {
                    actionCursor += i;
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
                if(actionCursor - i < 0) {
                    actionCursor = 5;
                    return;
                }
                if(actionEnabled[actionCursor - i]) {
                    actionCursor -= i;
                    return;
                }
            }
            break;
        }
    }

    private void passAction() {
        availableActions = 0;
        if(1 != GameState.currentPlayer) {
            // A computer player that still has a discard pending goes to state 308 before any
            // other seat is offered the tile.
            if(slots[GameState.currentPlayer].discardTile > 0) {
                handleState(308);
                return;
            }
            // let the other computer players claim the last tile
            for(int i = 3; i >= 1; i--) {
                // The & 3 wraps seats around four players; from seat 2 the loop visits 1, 0 and 3
                // in that order, and seat 1 is skipped below.
                int next = (GameState.currentPlayer + i) & 3;
                if(next != 1) {
                    GameState.analyze(slots[next].hand, lastCard, 31);
                    if(GameState.claimResult != 0) {
                        GameState.claimPlayer = next;
                        GameState.applyClaim(slots[GameState.claimPlayer], lastCard, 1 | GameState.claimFlag);
                        announceAction(lastCard, 0, GameState.currentPlayer, next);
                        resetSelection();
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
            if(playerSlot.discardTile == -1) {
                resetSelection();
                handleState(300);
                return;
            }
            resetSelection();
            loadSet(playerSlot.discardTile);
        }
    }

    public final void updateState() {
        switch(state) {
        case 2: // '\002'
            switch(screenId) {
            case 125: 
                if(GameState.currentPlayer == 1) {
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
                                if(GameCanvas.randomRange(0, 10) > 8 && slotStates[seat] == 0) {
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
                        if(GameState.currentTile == 0) {
                            if(playerSlot.meldCount < 1) {
                                resetSelection();
                            }
                            slots[GameState.currentPlayer].discardTile = -1;
                            // A waiting human player skips this automatic analysis only during the
                            // first five turns.
                            if(GameState.currentPlayer != 1 || !playerSlot.waiting || turnCount >= 5) {
                                GameState.setPhase((byte)-1);
                                resetSelection();
                                waitTicks = 0;
                                GameState.analyze(slots[GameState.currentPlayer].hand, GameState.currentTile, 31);
                                // A possible win on a drawn tile is taken at once by a computer
                                // player, while the human is offered action 8 in state 301.
                                if(GameState.claimResult != 0) {
                                    if(GameState.currentPlayer != 1) {
                                        GameState.claimPlayer = GameState.currentPlayer;
                                        GameState.applyClaim(slots[GameState.claimPlayer], GameState.currentTile, 2 | GameState.claimFlag);
                                        announceAction(GameState.currentTile, 0, GameState.currentPlayer, GameState.currentPlayer);
                                        return;
                                    }
                                    availableActions = 8;
                                    drawnCard = GameState.currentTile;
                                    handleState(301);
                                    return;
                                }
                            }
                        } else {
                            waitTicks++;
                            if(GameState.currentPlayer == 1) {
                                // The hand is full when handSize plus three per meld reaches 14,
                                // for example 8 tiles and 2 melds.
                                if(GameState.currentPlayer == 1 && (GameState.currentTile != 0 || GameState.handSize + playerSlot.meldCount * 3 == 14)
                                        && !playerSlot.waiting && timeLeft > 0L && playerSlot.credits > 0 && hintCount < 1) {
                                    checkWin();
                                    handleState(325);
                                    return;
                                }
                                if(checkWin()) {
                                    handleState(325);
                                    return;
                                }
                            } else if(waitTicks > 3) {
                                // computer player picks its discard after a short delay
                                slots[GameState.currentPlayer].discardTile = Slot.chooseDiscard(slots[GameState.currentPlayer], GameState.currentTile, 2);
                                // A discard of -1 means the computer player declares with its own
                                // current tile instead of discarding.
                                if(slots[GameState.currentPlayer].discardTile == -1) {
                                    announceAction(GameState.currentTile, Slot.claimMode, GameState.currentPlayer, GameState.currentPlayer);
                                    return;
                                }
                                // Each computer player that has become ready is announced once;
                                // the announced flag keeps it from being reported again.
                                for(int i = 0; i < 4; i++) {
                                    if(i != 1 && slots[i].waiting && !slots[i].announced) {
                                        slots[i].announced = true;
                                        reporterIndex = GameState.currentPlayer;
                                        handleState(323);
                                        return;
                                    }
                                }
                                loadSet(slots[GameState.currentPlayer].discardTile);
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
            GameCanvas.playSfx(resources.alertSound);
            break;

        case 103: 
            // Marks the current level as finished; level 3, for example, sets bit 3 (value 8).
            eventFlags |= 1L << level;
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
                distance2[l] = (GameScreen.wideScreen ? 83 : 33) + l * 12;
                distance1[l] = 38 + l * 14;
            }

            for(int i1 = 0; i1 < 15; i1++) {
                cardY[i1] = GameCanvas.randomRange(91, 115);
                cardSize[i1] = GameCanvas.randomRange(90, 106);
            }

            balloonIndex = -81;
            // Bit 10 of eventFlags unset together with last state 6 sends the game straight to
            // screen 126 once setup is done.
            if((eventFlags >> 10 & 1L) == 0L && GameScreen.lastState == 6) {
                changeState(126);
            }
            break;

        case 122: 
            introSet = false;
            refreshSquares = true;
            GameScreen.introStep = -2;
            GameState.handSize = 0;
            for(int j1 = 0; j1 < 4; j1++) {
                setSlotMode(j1, (byte)3);
            }

            break;

        case 112: 
            // Item n is stored in bit n of buyed, so the selection index is shifted by one; an
            // item already owned is not bought again.
            if((buyed >> select + 1 & 1) != 0) {
                buyed2 = true;
            } else if(eventFlags4 > prices[select + 1]) {
                eventFlags4 -= prices[select + 1];
                buyed |= 1 << select + 1;
                boughtItem = select + 1;
                buyed1 = true;
            } else {
                buyed3 = true;
            }
            break;

        case 113: 
            sceneNo = 0;
            menuLevel++;
            GameCanvas.playSfx(resources.alertSound);
            break;

        case 125: 
            for(int k1 = 0; k1 < 4; k1++) {
                setSlotMode(k1, (byte)0);
            }

            // The dealer opens each round and is remembered as firstPlayer.
            GameState.currentPlayer = GameState.dealer;
            firstPlayer = GameState.currentPlayer;
            handleState(300);
            break;

        case 126: 
            try {
                textRenderer = new TextLines(GameScreen.loader.loadData(GameScreen.wideScreen ? 15 : 14));
            }
            catch(Exception _ex) { }
            costDuration = 0;
            break;

        case 105:
        default:
            break;
        }
    }

}
