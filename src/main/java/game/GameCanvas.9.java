package game;

import com.dralatec.pub.TextLines;
import com.dralatec.pub.GameCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import logic.GameState;
import logic.Slot;

/**
 * Full-screen game canvas that switches between scenes by number; handleState does the one-time
 * setup for a scene, and the paint helpers read the fields it leaves behind.
 */
public final class GameBoard extends Canvas implements Runnable {
    private GameScreen resources;
    private int frameTick;
    private static int animFrame;
    public static int sceneId;
    private int viewWidth;
    private int viewHeight;
    private static int blinkTimer;
    private static int blinkFrame;
    private static int timer;
    private static int scrollOffset;
    private static int blinkTick;
    private static int animStep;
    private static int flashStep;
    private static int gameMode;
    private static boolean[] cellFlags;
    private Slot[] slots;
    public static Slot player;
    public static int cursor3;
    private int[][] frames;
    private byte[] buffer;
    private byte cursor2;
    byte mode;
    private byte animState;
    int level;
    private int cursorRow;
    private int rankIndex;
    int roundCount;
    private int direction;
    private int cursorCol;
    private int animCount;
    int pointerX;
    int pointerY;
    public static int bonus3;
    private int albumScroll;
    private int fadeLevel;
    private int levelCount;
    private int bonusAmount;
    private int goldAmount;
    boolean animDone;
    int bonusCount;
    public boolean dirty2;
    int credits;
    int score;
    int bonus4;
    int menuLevel;
    byte bonusMask;
    int clickSound;
    int eventFlags;
    byte first;
    int last;
    private int bonusLeft;
    private boolean awaitingDiscard;
    private boolean awaitingInput;
    private boolean animating;
    private boolean blink;
    private boolean isBlocked;
    boolean confirmed2;
    private boolean isLocked;
    private boolean dead;
    private boolean helpShown;
    private boolean hasOffer;
    private boolean awaitingChoice;
    boolean ready2;
    private boolean bossPending;
    public static boolean soundOn;
    public static boolean paused;
    private boolean[] done;
    private TextLines banner;
    TextLines textRenderer;
    private boolean bgVisible;
    private boolean confirmed;
    private boolean hudDirty;
    private int bounceOffset;
    public static boolean debugMode;
    private int returnScene;
    private int cursorIndexB;
    private int cursorIndexA;
    private int spriteIndex;
    private byte hitLayer;
    private byte alertLayer;
    private boolean doubled;
    private int scoreWeightA;
    private int scoreWeightB;
    private int[] delays;
    private int dealIndex;
    private boolean cleared;
    private int charIndex;
    private int charWidth;
    private long legalMask;
    private int flags2;
    private int legalMaskShort;
    private long deadline;
    private int fadeSpeed;
    private int enemySide;
    private int drawKind;
    private int menuColumn;
    private int[] costs;
    private int[] cellValues;
    private int cellCount;
    private static int[] targetScores;
    private static int[] levelStakes = {10, 20, 30, 40, 50, 60, 70};
    public static int[][] grid;

    private void handleState(int n) {
        // The old scene is stored before the switch so later code (scene 305 checks for 307) can
        // tell which scene it came from.
        returnScene = sceneId;
        sceneId = n;
        switch (n) {
            case 202:
                bonus3 = 0;
                levelCount = 0;
                isLocked = false;
                break;
            case 203:
                clearAll();
                GameScreen.animTick = 0;
                hudDirty = true;
                alertLayer = GameState.drawnTile;
                spriteIndex = GameCanvas.randomRange(GameState.first, GameState.last);
                hitLayer = GameState.pile[spriteIndex];
                if (deadline > 0L) {
                    // pick the first wall tile that completes the hand, if any
                    long[] arrl = new long[player.hand.length];
                    if (GameState.drawnTile <= 0) {
                        // Copies only suits 0 to 3. The array is sized from player.suits, so it
                        // must have at least four entries.
                        for (int i = 0; i < 4; i++) {
                            arrl[i] = player.hand[i];
                        }
                        byte by = GameState.hand[cursor3];
                        // The high nibble of a tile byte selects its suit row, so the chosen hand
                        // tile is taken out of that row before each wall tile is tried.
                        arrl[by >> 4] = GameState.removeTile(arrl[by >> 4], by);
                        for (int i = GameState.first; i <= GameState.last; ++i) {
                            GameState.checkWin(arrl, GameState.pile[i], 31);
                            if (GameState.claimResult == 0) continue;
                            spriteIndex = i;
                            hitLayer = GameState.pile[spriteIndex];
                            // Returning here leaves the first winning wall tile chosen and skips
                            // the random pick below.
                            return;
                        }
                    } else {
                        // When cursor3 is the last hand index (13 minus three per meld), no tile
                        // is taken out; the hand is tested as it stands.
                        if (cursor3 != 13 - player.meldCount * 3) {
                            for (int i = 0; i < 4; i++) {
                                arrl[i] = player.hand[i];
                            }
                            byte by = GameState.hand[cursor3];
                            arrl[by >> 4] = GameState.removeTile(arrl[by >> 4], by);
                            // With a wild tile in play, the wild is added to its suit in place of
                            // the removed tile before the wall is scanned.
                            arrl[GameState.drawnSuit] = GameState.addTile(arrl[GameState.drawnSuit], GameState.drawnTile);
                            for (int i = GameState.first; i <= GameState.last; ++i) {
                                GameState.checkWin(arrl, GameState.pile[i], 31);
                                if (GameState.claimResult == 0) continue;
                                spriteIndex = i;
                                hitLayer = GameState.pile[spriteIndex];
                                return;
                            }
                        } else {
                            for (int i = 0; i < 4; i++) {
                                arrl[i] = player.hand[i];
                            }
                            for (int i = GameState.first; i <= GameState.last; ++i) {
                                GameState.checkWin(arrl, GameState.pile[i], 31);
                                if (GameState.claimResult == 0) continue;
                                spriteIndex = i;
                                hitLayer = GameState.pile[spriteIndex];
                                return;
                            }
                        }
                    }
                }
                // Reached only when no wall tile completes the hand, or when the search was
                // skipped.
                spriteIndex = pickCard();
                hitLayer = GameState.pile[spriteIndex];
                break;
            case 204:
                clearAll();
                hudDirty = true;
                GameScreen.animTick = 0;
                GameScreen.frameCounter = 0;
                optionIndex = 0;
                break;
            case 306:
                GameCanvas.playSfx(resources.sound101);
                setSlotMode(direction, (byte) 4);
                break;
            case 300:
                if (GameState.currentSeat == 1) {
                    awaitingDiscard = true;
                    // Bit 11 of eventFlags suppresses the banner scene. The nested call overwrites
                    // returnScene and sceneId with 324.
                    if (GameScreen.lastState == 6 && (sound >> 11 & 1) == 0) {
                        handleState(324);
                    }
                }
                hudDirty = false;
                confirmed = false;
                break;
            case 324:
                loadBanner();
                break;
            case 400:
                if (GameScreen.soundOn) {
                    GameCanvas.playSfx(resources.sound2);
                }
                break;
            case 501:
            case 500:
            case 321:
                cursorPosition = 0;
                break;
            case 206:
                clearAll();
                // The slide-in starts one full screen width to the left.
                bounceOffset = -GameScreen.screenWidth();
                GameScreen.animTick = 0;
                GameScreen.frameCounter = 0;
                do {
                    dealIndex = GameCanvas.randomRange(2, 35);
                } while ("0".equals(textRenderer.getLine((dealIndex << 2) + 3)));
                cleared = true;
                break;
            case 307:
                albumScroll = 0;
                // Cell 0 holds cursor2 when it is set, or 3 when the main slot is unlocked; every
                // other cell is cleared to -1.
                for (int i = 0; i < cellValues.length; ++i) {
                    if (i == 0) {
                        if (cursor2 >= 0) {
                            cellValues[i] = cursor2;
                            continue;
                        }
                        if (slots[GameState.selected].unlocked > 0) {
                            cellValues[i] = 3;
                            continue;
                        }
                    }
                    cellValues[i] = -1;
                }
                // Owned items are listed after cell 0, or from cell 0 when it was left empty.
                // cellValues must hold up to 81 entries.
                cellCount = cursor2 < 0 && slots[GameState.selected].unlocked <= 0 ? 0 : 1;
                for (int i = 1; i <= 80; ++i) {
                    if (GameState.items[i] <= 0) continue;
                    cellValues[cellCount] = i;
                    ++cellCount;
                }
                break;
            case 301:
                awaitingInput = true;
                GameCanvas.playSfx(resources.sound102);
                for (int i = 0; i < 6; ++i) {
                    done[i] = false;
                }
                // The low bits of flags2 enable options 0, 1, 2 and 4. Option 5 is always enabled,
                // so the cursor search below always finds a column.
                if ((flags2 & 1) > 0) {
                    done[0] = true;
                }
                if ((flags2 & 2) > 0) {
                    done[1] = true;
                }
                if ((flags2 & 4) > 0) {
                    done[2] = true;
                }
                if ((flags2 & 8) > 0) {
                    done[4] = true;
                }
                done[5] = true;
                // The cursor starts on the first enabled option.
                for (int i = 0; i < 6; ++i) {
                    if (!done[i]) continue;
                    cursorCol = i;
                    charIndex = i;
                    break;
                }
                break;
            case 325:
                GameCanvas.playSfx(resources.sound102);
                awaitingInput = true;
                for (int i = 0; i < 6; ++i) {
                    done[i] = false;
                }
                done[5] = true;
                if ((flags2 & 4) > 0) {
                    done[2] = true;
                }
                // Option 3 is offered only when the player is not locked, no bonus is left and
                // deadline is positive.
                if (!player.locked && bonusLeft < 1 && deadline > 0L) {
                    done[3] = true;
                }
                for (int i = 0; i < 6; ++i) {
                    if (!done[i]) continue;
                    cursorCol = i;
                    charIndex = i;
                    break;
                }
                break;
            case 302:
                GameScreen.cursorIndex = 0;
                awaitingInput = true;
                // Starts at 0 and steps backwards with wrap until it reaches a bit set in
                // legalMaskShort. An all-zero mask would loop forever.
                do {
                    GameScreen.cursorIndex = GameCanvas.prevIndex(GameScreen.cursorIndex, 8, true);
                } while ((legalMaskShort & 1 << GameScreen.cursorIndex) == 0);
                break;
            case 304:
                GameScreen.cursorIndex = 0;
                // Same search over 56 bits of legalMask; the long shift keeps bits above 31
                // reachable.
                do {
                    GameScreen.cursorIndex = GameCanvas.prevIndex(GameScreen.cursorIndex, 56, true);
                } while ((legalMask & 1L << GameScreen.cursorIndex) == 0L);
                awaitingInput = true;
                break;
            case 309:
                GameScreen.cursorIndex = 0;
                // Maps fadeSpeed and enemySide 0 to 3 onto slot indices. Any other value keeps the
                // previous index.
                switch (fadeSpeed) {
                    case 0: {
                        cursorIndexA = 0;
                        break;
                    }
                    case 1: {
                        cursorIndexA = 1;
                        break;
                    }
                    case 2: {
                        cursorIndexA = 2;
                        break;
                    }
                    case 3: {
                        cursorIndexA = 3;
                    }
                }
                setSlotMode(cursorIndexA, (byte) GameCanvas.randomRange(8, 9));
                switch (enemySide) {
                    case 0: {
                        effectSeat = 0;
                        break;
                    }
                    case 1: {
                        effectSeat = 1;
                        break;
                    }
                    case 2: {
                        effectSeat = 2;
                        break;
                    }
                    case 3: {
                        effectSeat = 3;
                    }
                }
                setSlotMode(effectSeat, (byte) 7);
                // When the two sides differ, the latest discard is marked. discardCount must be at
                // least 1 here.
                if (fadeSpeed != enemySide) {
                    cellFlags[GameState.moveLogSize - 1] = true;
                }
                // Slot 3 winning on level 1 or 3 uses the alternate music set.
                boolean bl = effectSeat == 3 && (level == 1 || level == 3);
                switch (drawKind) {
                    case 0: {
                        if (!bl) {
                            GameCanvas.playMusic(resources.sound106);
                        } else {
                            GameCanvas.playMusic(resources.sound111);
                        }
                        menuColumn = 0;
                        break;
                    }
                    case 1: {
                        if (!bl) {
                            GameCanvas.playMusic(resources.sound107);
                        } else {
                            GameCanvas.playMusic(resources.sound112);
                        }
                        menuColumn = 1;
                        break;
                    }
                    case 2: {
                        if (!bl) {
                            GameCanvas.playMusic(resources.sound108);
                        } else {
                            GameCanvas.playMusic(resources.sound113);
                        }
                        menuColumn = 2;
                        break;
                    }
                    case 3: {
                        if (!bl) {
                            GameCanvas.playMusic(resources.sound109);
                        } else {
                            GameCanvas.playMusic(resources.sound114);
                        }
                        // drawKind 3 and 4 both use column 4; column 3 is never chosen here.
                        menuColumn = 4;
                        break;
                    }
                    case 4: {
                        if (!bl) {
                            GameCanvas.playMusic(resources.sound110);
                        } else {
                            GameCanvas.playMusic(resources.sound115);
                        }
                        menuColumn = 4;
                    }
                }
                break;
            case 323:
                if (GameState.currentSeat == 1) {
                    blink = true;
                }
                GameCanvas.playSfx(resources.sound103);
                int n2 = 0;
                for (int i = 0; i < GameState.moveLogSize; ++i) {
                    int n3;
                    // The low nibble of a discard gives the slot that made it. The slot unlocks
                    // only if it has made no discards.
                    if ((n3 = GameState.moveLog[i] & 0xF) != GameState.currentSeat) continue;
                    ++n2;
                }
                if (n2 == 0) {
                    slots[GameState.currentSeat].unlocked = 1;
                }
                if (GameState.currentSeat == 1) {
                    helpShown = true;
                }
                setSlotMode(GameState.currentSeat, (byte) 7);
                break;
            case 303:
                clearAll();
                GameCanvas.playMusic(resources.sound3);
                blink = true;
                flashStep = 0;
                bgVisible = false;
                break;
            case 305:
                blink = true;
                GameScreen.animTick = 0;
                blinkFrame = 0;
                timer = 0;
                bonusAmount = 0;
                boolean stageMode = GameScreen.lastState == 6;
                // Returning from the album scene (307) keeps the stake and the slot state from
                // before.
                if (returnScene != 307) {
                    clearAll();
                    // Stage mode uses the per-level stake. Otherwise it is 10 per started 5000
                    // points, capped at 9999. For example, score 12000 gives (2+1)*10 = 30.
                    goldAmount = stageMode ? levelStakes[level - 1] : (score / 5000 + 1) * 10 > 9999 ? 9999 : (score / 5000 + 1) * 10;
                }
                doubled = (GameState.itemMask & 2) != 0 || GameState.items[80] > 0 || GameState.items[44] > 0
                        || GameState.items[46] > 0 || GameState.items[56] > 0;
                // Weight A is tripled when doubled is set; weight B is never multiplied.
                scoreWeightA = (doubled ? 3 : 1) * GameState.matchCount;
                scoreWeightB = GameState.matchCount;
                int n4 = 0;
                int n5 = 0;
                int n6 = 0;
                for (int i = 0; i < GameState.moveLogSize; ++i) {
                    int n7;
                    if ((n7 = GameState.moveLog[i] & 0xF) == GameState.selected) {
                        ++n4;
                        continue;
                    }
                    if (n7 != GameState.dealer) continue;
                    ++n5;
                }
                int n8 = 1;
                // n8 stays 1 only when none of the four slots holds a meld.
                for (int i = 0; i < 4; ++i) {
                    if (slots[i].meldCount <= 0) continue;
                    n8 = 0;
                    break;
                }
                if (n4 == 0 && n8 != 0) {
                    if (doubled && GameState.selected == GameState.dealer) {
                        cursor2 = 0;
                        // Special hands set cursor2, which scene 307 later shows in cell 0, and
                        // add fixed weights to both sides.
                        scoreWeightA += 504;
                        scoreWeightB += 168;
                    }
                    if (doubled && GameState.selected != GameState.dealer && player.meldCount == 0) {
                        cursor2 = 1;
                        scoreWeightA += 474;
                        scoreWeightB += 158;
                    }
                }
                if (n5 == 1 && fadeSpeed == GameState.dealer) {
                    cursor2 = 2;
                    scoreWeightA += 108;
                    scoreWeightB += 108;
                }
                if (slots[GameState.selected].unlocked > 0) {
                    scoreWeightA += 32;
                    scoreWeightB += 32;
                }
                // When the two sides match, the main slot collects from the other three. Otherwise
                // only the fadeSpeed slot pays, and the remaining entries are zeroed first.
                if (fadeSpeed == enemySide) {
                    delays[GameState.selected] = scoreWeightA * goldAmount;
                    for (int i = 0; i < 4; ++i) {
                        if (i == GameState.selected) continue;
                        delays[i] = -scoreWeightB * goldAmount;
                    }
                } else {
                    for (int i = 0; i < 4; ++i) {
                        delays[i] = 0;
                    }
                    delays[GameState.selected] = scoreWeightA * goldAmount;
                    delays[fadeSpeed] = -scoreWeightB * goldAmount;
                }
                // gameMode 0 means this result has not been applied yet. It is set to 1 below, so
                // re-entering the scene does not add the score twice.
                if (gameMode == 0) {
                    score += delays[1];
                    if (score > 0) {
                        dirty2 = false;
                    }
                    if (GameScreen.lastState == 9 && GameState.dealer == 1 && GameState.selected != 1) {
                        loadCosts();
                        rankIndex = -1;
                        // The table is kept in descending order. The first entry beaten is where
                        // the new score goes, lower entries shift down, and the last one drops
                        // off.
                        for (int i = 0; i < 6; ++i) {
                            if (score > costs[i]) {
                                rankIndex = i;
                                break;
                            }
                        }
                        boolean bl2 = false;
                        if (rankIndex >= 0) {
                            bl2 = true;
                            for (int i = 5; i > rankIndex; --i) {
                                costs[i] = costs[i - 1];
                            }
                            costs[rankIndex] = score;
                        }
                        if (bl2) {
                            for (int i = 0; i < 6; ++i) {
                                // Six scores are written one after another in the persisted record
                                // and saved. They are then read back so costs matches what was
                                // stored.
                                GameCanvas.writeBits(costs[i], 255140, i);
                            }
                            GameCanvas.saveRecord();
                            loadCosts();
                        }
                        hasOffer = true;
                    }
                    // Score is floored at 0. Outside stage mode, reaching zero ends the run and
                    // waits for a choice.
                    if (score < 0) {
                        score = 0;
                        GameCanvas.playSfx(resources.sound5);
                        if (GameScreen.lastState != 6) {
                            dead = true;
                            awaitingChoice = true;
                        }
                    }
                    gameMode = 1;
                    if (GameState.selected == 1 && GameState.dealer == 1) {
                        ready2 = true;
                    }
                }
                if (GameScreen.lastState == 6) {
                    if (gameMode == 1 && dirty2 && score <= 0 && delays[1] < 0) {
                        loadSet(12);
                    }
                    // The boss is armed only when the level target is met, bonus4 equals the
                    // current level, level 6 is not reached and the game is not paused.
                    if (score >= itemIds[level - 1] && bonus4 == level && bonus4 != 6 && !GameBoard.paused) {
                        bossPending = true;
                    }
                    if (GameState.selected != 1 || level != bonus4) break;
                    animDone = true;
                    break;
                }
                break;
            case 311:
                mode = 0;
        }
    }

    private void setSlotMode(int n, byte by) {
        // Indexes above 3 are clamped to slot 3. Each mode change restarts that slot's two frame
        // counters.
        buffer[n > 3 ? 3 : n] = by;
        frames[n > 3 ? 3 : n][0] = 0;
        frames[n > 3 ? 3 : n][1] = 0;
    }

    private void adjustRating(int n) {
        // Rating is clamped to the range 0 to 100.
        clickSound += n;
        if (clickSound > 100) {
            clickSound = 100;
        }
        if (clickSound < 0) {
            clickSound = 0;
        }
    }

    private void drawSequence(int n, int n2, int n3, int n4) {
        this.loadImageSet((byte) 3);
        if (animating) {
            // Each phase lasts 3 frames: the first card for 9 frames, then three 75-pixel strips
            // for 9, then the second card for 9. Frames 27 and 28 draw nothing, and the reset
            // comes after frame 24, so the last phase is cut short.
            switch (++animStep / 3) {
                case 0: 
                case 1: 
                case 2: {
                    GameState.drawTile(n3, n, n2);
                    break;
                }
                case 3: 
                case 4: 
                case 5: {
                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(1), n - 48, n2 - 27, 0, 75 * (animStep / 3 - 3), 106, 75);
                    break;
                }
                case 6: 
                case 7: 
                case 8: {
                    GameState.drawTile(n4, n, n2);
                }
            }
            if (animStep > 24) {
                ++animCount;
                animStep = 0;
                animating = false;
            }
        }
    }

    private void paintMenu(Graphics graphics) {
        this.drawTransition(graphics, GameScreen.screenWidth() / 2, GameScreen.soundOn ? 58 : 68, (byte) 2);
        if (mode != 2) {
            return;
        }
        Image image = GameScreen.menuSheet.getImage(30);
        Image image2 = GameScreen.cheatSheet.getImage(3);
        Image image3 = GameScreen.menuSheet.getImage(18);
        int n = GameScreen.soundOn ? 40 : 0;
        int n2 = GameScreen.soundOn ? -37 : 0;
        // Large screens shift the menu 40 px right and 37 px up.
        GameScreen.drawClipped(image, 91 + n, 102 + n2, 0, 17 * (9 + bonus3), 101, 17);
        for (int i = 0; i < 3; ++i) {
            if (menuLevel >= i) {
                // Only unlocked options (up to menuLevel) blink when selected; locked ones use the
                // grey strip at row 51.
                if (bonus3 == i) {
                    GameScreen.drawClipped(image2, 55 + i * 45 + n, 128 + n2, blinkTick % 2 * 35, i * 17, 35, 17);
                } else {
                    GameScreen.drawClipped(image2, 55 + i * 45 + n, 128 + n2, 35, i * 17, 35, 17);
                }
            } else {
                GameScreen.drawClipped(image2, 55 + i * 45 + n, 128 + n2, 0, 51, 35, 17);
            }
            GameScreen.drawClipped(image3, 104 + n, 163 + i * 18 + n2, 0, 14 * (i + 1), 28, 14);
        }
        Image image4 = GameScreen.cheatSheet.getImage(4);
        graphics.drawImage(image4, 95 + n, 163 + levelCount * 18 + n2, 20);
        GameScreen.drawClipped(GameScreen.cheatSheet.getImage(5), 51 + bonus3 * 45 + n, 125 + n2, 42 * (blinkTick % 2), 0, 42, 23);
        ++blinkTick;
        if (isLocked) {
            this.drawDialog(graphics, GameScreen.screenWidth() / 2 + 10, 45);
            if (animState == 2) {
                graphics.setColor(11394815);
                for (int i = 0; i < 2; ++i) {
                    // Each option owns two banner lines, starting at bonus3*2. Lines past the end
                    // are skipped.
                    if (i + (bonus3 << 1) > banner.lineCount - 1) continue;
                    graphics.drawString(banner.getLine(i + (bonus3 << 1)), 30 + n, 127 + i * 20 + n2, 20);
                }
                GameScreen.drawClipped(image3, 104 + n, 195 + n2, 0, 42, 28, 14);
                graphics.drawImage(image4, 95 - image4.getWidth() + n, 195 + n2, 20);
                switch (GameCanvas.lastKey) {
                    // The two soft keys and the 5 key dismiss the dialog.
                    case -6: 
                    case -5: 
                    case 53: {
                        animState = 1;
                    }
                }
            }
        }
        if (isBlocked) {
            this.drawDialog(graphics, GameScreen.screenWidth() / 2, 16);
        }
    }

    /**
     * Tile values above 48, 32 and 16 give zones 0, 1 and 2; everything else is zone 3.
     */
    private static int zoneOf(int n) {
        if (GameState.hand[n] > 48) {
            return 0;
        }
        if (GameState.hand[n] > 32) {
            return 1;
        }
        if (GameState.hand[n] > 16) {
            return 2;
        }
        return 3;
    }

    // Scans the hand from the right for the first tile that does not fit with its neighbour.
    private void findCursorColumn() {
        // With four melds only one tile is left, so the cursor is the first slot.
        if (player.meldCount == 4) {
            cursor3 = 0;
            return;
        }
        charWidth = 0;
        // Scans from the last loose tile down to index 1. charWidth counts the length of the
        // current run of linked tiles.
        for (int i = 12 - player.meldCount * 3; i > 0; --i) {
            switch (GameBoard.zoneOf(i)) {
                case 0: {
                    // Zone 0 tiles link only when equal or wild. Other zones also link when the
                    // values differ by one.
                    if (GameBoard.zoneOf(i) == GameBoard.zoneOf(i - 1)) {
                        if (GameState.hand[i] == GameState.hand[i - 1] || GameState.hand[i] == GameState.drawnTile) {
                            ++charWidth;
                            break;
                        }
                        // The first unlinked tile with no run behind it is chosen; a run only
                        // resets the count.
                        if (charWidth == 0) {
                            cursor3 = i;
                            return;
                        }
                        charWidth = 0;
                        break;
                    }
                    if (charWidth == 0) {
                        cursor3 = i;
                        return;
                    }
                    charWidth = 0;
                    break;
                }
                case 1: 
                case 2: 
                case 3: {
                    if (GameBoard.zoneOf(i) == GameBoard.zoneOf(i - 1)) {
                        if (Math.abs(GameState.hand[i] - GameState.hand[i - 1]) <= 1 || Math.abs(GameState.hand[i] - GameState.drawnTile) <= 1) {
                            ++charWidth;
                            break;
                        }
                        if (charWidth == 0) {
                            cursor3 = i;
                            return;
                        }
                        charWidth = 0;
                        break;
                    }
                    if (charWidth == 0) {
                        cursor3 = i;
                        return;
                    }
                    charWidth = 0;
                }
            }
            // This reset runs after every step that does not return, so when no tile is picked the
            // cursor ends at 0.
            cursor3 = 0;
        }
    }

}
