package game;

import com.dralatec.pub.GameCanvas;
import com.dralatec.pub.TextLines;
import logic.GameState;
import logic.Slot;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends Canvas implements Runnable {
    private GameScreen resources;
    private int state;
    private static int screenId;
    public static int sceneId;
    private static int animFrame, blinkTimer, timer;
    private static int animFrame3, scrollOffset, flags;
    private static int ringFrame, animStep, blinkPhase;
    private static int flashStep, fadeStep, bonus, pulseStep, burstFrame;
    private Image[] images;
    private Slot[] slots;
    public static Slot player;
    public static int cursor3;
    private byte[] buffer;
    byte mode;
    private byte animState;
    private int drawX, drawY, markerIndex;
    int level;
    private int colCount, pickIndex, shopCursor;
    int bonus2;
    private int direction, animCount;
    int cellCount, comboCount;
    public static int scoreBonus;
    boolean animDone;
    int bonusCount;
    public boolean showMarker;
    int credits, score, markedLevel, menuLevel;
    byte bonusMask;
    int progress, eventFlags;
    byte first;
    int last;
    private boolean awaitingDiscard, markerVisible, flash, introDone;
    boolean dialogOpen;
    private boolean hintVisible, debtFlag, helpShown, burstActive, ended,
            confirmDialog;
    boolean hasDrawn;
    public static boolean soundOn;
    public static boolean paused;
    TextLines textRenderer;
    private int offsetX, offsetY;
    private boolean bgVisible;
    private int bgColor;
    private byte[] discards;
    private int effectSeat;
    private int dealIndex;
    private int charCount;
    private boolean autoPlay;
    private int flags2, legalMaskShort;
    private long deadline;
    private int animLeft, advanceCount;
    private boolean armed;
    private byte lastDiscardTile, chosenTile;
    private int cursorX, moveCode, drawKind, menuColumn, choice;
    private static int[] cursorXs, cursorYs;
    private static int[] baseX, baseY, pickXs, pickYs;
    private static int[][] altPositions, leftPoints, spritePositions;
    private static int[] spriteWidths;
    private static int[][] effectPoints;
    private static int[][] effectPointsWide;
    private static int[][] discardPos;
    private static int[][] discardPosWide;
    private int boardLeft, boardTop;
    private static String[] menuLabels;
    private static int[] costTable;
    private static String[] helpLabels;
    public static int[][] colorSets;
    private static int[][] discardOffsets;
    private static int[][] altDiscardOffsets;

    public final void render(Graphics graphics) {
        // Three top-level states: 0 draws the map and its overlays, 1 the shop list, 2 the table
        // and the per-scene overlays. Any other state draws nothing.
        switch (state) {
            case 0:
                // The map overlays are drawn only when the screen's last state was 6; with any
                // other value state 0 paints nothing at all.
                if (GameScreen.lastState == 6) {
                    drawTopBar(graphics);
                    // This inner switch tests the same field as the outer one, so only its case 0
                    // can be reached here.
                    switch (state) {
                        case 0:
                            switch (screenId) {
                                case 101:
                                    drawSidePanel(graphics);
                                    if (dialogOpen) {
                                        drawTransition(graphics,
                                                GameScreen.screenHeight() / 2,
                                                GameScreen.screenHeight() / 2 - GameScreen.textBank.getImage(21).getHeight(),
                                                (byte) 1);
                                        if (mode == 2) resources.drawList(graphics);
                                    }
                                    break;
                                case 100: {
                                    // In landscape the map is shifted 23 right and 20 up; every
                                    // sprite in this case adds h1 and k1 so the whole layout moves
                                    // as a unit.
                                    int h1 = GameScreen.landscape ? 23 : 0;
                                    int k1 = GameScreen.landscape ? -20 : 0;
                                    // The cursor frame counts 0 to 3, and dividing by 2 picks one
                                    // of two 43-pixel-wide frames, so each frame stays for two
                                    // paints. For example, animFrame 3 gives source x 43.
                                    animFrame = ++animFrame % 4;
                                    GameScreen.drawClipped(GameScreen.mainBank.getImage(7), cursorXs[colCount] + h1,
                                            cursorYs[colCount] + k1, (animFrame / 2) * 43, 0, 43, 15);
                                    graphics.setColor(0xe1f286);
                                    // The level picks a 43-pixel column from the strip of level
                                    // icons. For example, level 2 reads from source x 86.
                                    GameScreen.drawClipped(GameScreen.mainBank.getImage(5),
                                            baseX[level] + h1, baseY[level] + k1, level * 43, 0, 43, 42);
                                    if (markerVisible)
                                        GameScreen.drawClipped(GameScreen.mainBank.getImage(6),
                                                drawX + h1, drawY + k1, markerIndex * 22, 0, 22, 22);
                                    // The extra badge is drawn only on levels 1, 3 and 5, and only
                                    // when that level is the marked one.
                                    switch (level) {
                                        case 1:
                                        case 3:
                                        case 5:
                                            if (markedLevel == level)
                                                graphics.drawImage(GameScreen.mainBank.getImage(8),
                                                        baseX[level] + 40 + h1, baseY[level] + 8 + k1, 20);
                                            break;
                                    }
                                    drawPointer(boardLeft + h1, boardTop + k1);
                                    if (debtFlag)
                                        drawDialog(graphics,
                                                GameScreen.screenHeight() / 2, 22);
                                    break;
                                }
                                case 102:
                                    drawTransition(graphics, GameScreen.screenHeight() / 2,
                                            15, (byte) 0);
                                    break;
                                case 103: {
                                    int h3 = GameScreen.landscape ? 23 : 0;
                                    int k3 = GameScreen.landscape ? -20 : 0;
                                    drawPointer(boardLeft + h3, boardTop + k3);
                                    GameScreen.drawClipped(GameScreen.mainBank.getImage(5),
                                            baseX[level] + h3, baseY[level] + k3, level * 43, 0, 43, 42);
                                    drawTransition(graphics, baseY[level] + 42 + 15 + k3,
                                            16, (byte) 0);
                                    break;
                                }
                                case 104: {
                                    // Here the offsets are named the other way round: h2 is the
                                    // vertical shift and k2 the horizontal one, matching how they
                                    // are added to pickYs and pickXs below.
                                    int h2 = GameScreen.landscape ? -20 : 0;
                                    int k2 = GameScreen.landscape ? 23 : 0;
                                    if (flash) {
                                        // The flash strip has 57-pixel frames. The timer runs 0 to
                                        // 5, then resets and clears the flash, so six frames play
                                        // before the transition is drawn again.
                                        GameScreen.drawClipped(GameScreen.mainBank.getImage(11),
                                                pickXs[pickIndex] + k2,
                                                pickYs[pickIndex] + h2, timer * 57, 0, 57, 47);
                                        timer++;
                                        if (timer > 5) {
                                            timer = 0;
                                            flash = false;
                                        }
                                    } else {
                                        drawTransition(graphics,
                                                GameScreen.screenHeight() / 2, 16, (byte) 0);
                                    }
                                    break;
                                }
                                case 105: {
                                    int k = GameScreen.landscape ? 100 : 140;
                                    drawTransition(graphics,
                                            GameScreen.screenHeight() / 2, k, (byte) 1);
                                    if (mode == 2) drawScreen(graphics);
                                    break;
                                }
                                case 106: {
                                    Image image = GameScreen.uiBank.getImage(5);
                                    int h = GameScreen.landscape ? 20 : 26;
                                    int k = GameScreen.screenHeight() / 2;
                                    int backX = GameScreen.landscape ? 254 : 193;
                                    int backY1 = k + h - 63;
                                    int backY2 = k + h - 17;
                                    // The transition is drawn only while the timer is 0, so the
                                    // back panel is not painted over when the timer runs.
                                    if (timer == 0)
                                        drawTransition(graphics, k, h, (byte) 0);
                                    if (mode == 2) {
                                        // Choice 0 and choice 2 put the pointer at the same
                                        // right-hand x and differ only in which source column is
                                        // drawn; choice 1 uses the left button.
                                        switch (choice) {
                                            case 0:
                                                GameScreen.drawClipped(image, backX, backY1,
                                                        153, 0, 51, 63);
                                                drawPointer(GameScreen.landscape ? 246 : 185, backY2);
                                                break;
                                            case 1:
                                                GameScreen.drawClipped(image, 7, backY1, 0, 0, 51, 63);
                                                drawPointer(GameScreen.landscape ? 71 : 52, backY2);
                                                break;
                                            case 2:
                                                GameScreen.drawClipped(image,
                                                        GameScreen.screenWidth() - 51,
                                                        backY1, 204, 0, 51, 63);
                                                drawPointer(GameScreen.landscape ? 246 : 185, backY2);
                                                break;
                                            default:
                                                break;
                                        }
                                        drawTextLines(graphics,
                                                (GameScreen.landscape ? 32 : 12) + 49 * (choice % 2),
                                                k - h + 2);
                                    }
                                    // The hint dialog is skipped when last equals 4, but a bonus
                                    // of 1 or 2 still draws the same dialog on its own.
                                    if (hintVisible && last != 4)
                                        drawDialog(graphics, GameScreen.screenHeight() / 2, 20);
                                    if (bonus > 0 && bonus < 3)
                                        drawDialog(graphics, GameScreen.screenHeight() / 2, 20);
                                    // From bonus 3 up, the curtain intro runs, and state 0 is set
                                    // again only on the paint where the intro reports that it has
                                    // finished.
                                    if (bonus > 2 && drawCurtainIntro(graphics))
                                        setNextState(0);
                                    break;
                                }
                            }
                    }
                }
                break;
            case 1:
                // The top bar is drawn only in mode 1; the shop body below is drawn only in mode
                // 2.
                if (mode == 1)
                    drawTopBar(graphics);
                drawTransition(graphics, GameScreen.screenHeight() / 2,
                        GameScreen.screenHeight() / 2 - GameScreen.textBank.getImage(21).getHeight(), (byte) 1);
                if (mode == 2) {
                    int h = GameScreen.landscape ? 41 : 10;
                    int k = GameScreen.landscape ? -5 : 0;
                    int dY = GameScreen.landscape ? 0 : 16;
                    GameScreen.drawClipped(GameScreen.textBank.getImage(30), 90 + h,
                            0, 0, 119, 101, 17);
                    drawScrollBar(graphics, 23, GameScreen.landscape ? 130 : 170, 4);
                    // Rows are 32 pixels apart starting at 28, so the hand pointer moves with
                    // shopCursor from 0 to 3. In portrait dY adds 16.
                    graphics.drawImage(GameScreen.handBank.getImage(0), h + 5, shopCursor * 32 + 28 + k + dY, 20);
                    for (int i = 0; i < 4; i++) {
                        // Each shop icon takes a 31-pixel-tall slice of the card strip starting at
                        // row i + 1, so the slice at source y 0 is never used here.
                        GameScreen.drawClipped(GameScreen.cardBank.getImage(7), h + 14,
                                i * 32 + 28 + k + dY, 0, 31 * (i + 1), 18, 31);
                        boolean selected = i == shopCursor;
                        // Bit i + 1 of bonusMask marks item i as sold; bit 0 is never tested,
                        // which matches the tables being indexed from i + 1.
                        boolean sold = ((bonusMask >> (i + 1)) & 1) > 0;
                        // A selected row uses a light fill with no outline colour; any other row
                        // uses a dark blue fill with a darker outline.
                        drawOutlinedText(graphics, menuLabels[i + 1], h + 40,
                                i * 32 + 33 + k + dY, 20, selected ? 0xe1f286 : 0x2f4e7d,
                                selected ? 0 : 0x082544);
                        drawOutlinedText(graphics, sold ? "已售" :
                                        new StringBuffer().append("￥ ").append(costTable[i + 1]).toString(),
                                h + 110, i * 32 + 33 + k + dY, 20,
                                selected ? 0xe1f286 : 0x2f4e7d, selected ? 0 : 0x082544);
                    }
                    graphics.setColor(0x1831);
                    if (GameScreen.landscape)
                        graphics.fillRect(26, 160, 268, 50);
                    else
                        graphics.fillRect(6, 224, 228, 65);
                    graphics.setColor(0xc0ef);
                    if (GameScreen.landscape)
                        graphics.drawRect(26, 160, 268, 50);
                    else
                        graphics.drawRect(6, 224, 228, 65);
                    Image image = GameScreen.uiBank.getImage(5);
                    int backX = GameScreen.landscape ? 254 : 193;
                    int backY = GameScreen.landscape ? 147 : 226;
                    switch (screenId) {
                        case 110:
                        case 112:
                        case 113:
                            int textY = GameScreen.landscape ? 165 : 238;
                            graphics.setColor(0xffffff);
                            // Each shop item has two help lines, stored as a pair at indexes
                            // 2·shopCursor and 2·shopCursor + 1. For example, cursor 3 uses lines
                            // 6 and 7.
                            graphics.drawString(helpLabels[shopCursor << 1], h + 14,
                                    textY, 20);
                            graphics.drawString(helpLabels[(shopCursor << 1) + 1], h + 14,
                                    textY + 19, 20);
                            GameScreen.drawClipped(image, backX, backY, 153, 0, 51, 63);
                            // Screens 112 and 113 lay a dialog over the help text; screen 110
                            // shows the text alone.
                            if (screenId != 110)
                                drawDialog(graphics, GameScreen.screenHeight() / 2, 16);
                            break;
                        case 111:
                            int textY2 = GameScreen.landscape ? 192 : 271;
                            int cursorX = GameScreen.landscape ? 26 : 7;
                            if (choice == 1) {
                                // At animCount 12 the left button alternates between two 51-pixel
                                // frames on the parity of animStep. The height of 1000 only bounds
                                // the clip.
                                if (animCount == 12)
                                    GameScreen.drawClipped(image, cursorX, backY, 51 * (animStep % 2), 0, 51, 1000);
                                else
                                    GameScreen.drawClipped(image, cursorX, backY, 0, 0, 51, 63);
                                drawPointer(GameScreen.landscape ? 71 : 52, textY2);
                            } else {
                                GameScreen.drawClipped(image, backX, backY, 153, 0, 51, 63);
                                drawPointer(GameScreen.landscape ? 246 : 185, textY2);
                            }
                            drawTextLines(graphics,
                                    (GameScreen.landscape ? 32 : 12) + 49 * choice,
                                    GameScreen.landscape ? 164 : 226);
                            // animCount 9 and 12 swap which of the two arrow images is drawn
                            // first; any other count draws no arrows.
                            switch (animCount) {
                                case 9:
                                    drawArrowPair(GameScreen.screenWidth() / 2 - 9,
                                            GameScreen.landscape ? 169 : 240, 53, 54);
                                    break;
                                case 12:
                                    drawArrowPair(GameScreen.screenWidth() / 2 - 9,
                                            GameScreen.landscape ? 169 : 240, 54, 53);
                                    break;
                            }
                            GameScreen.drawSoundIcon();
                            break;
                    }
                    drawActionButtons(graphics);
                    break;
                }
                break;
            case 2:
                offsetX = GameScreen.landscape ? 45 : 0;
                offsetY = GameScreen.landscape ? 40 : 0;
                // Levels are paired to share a background colour. A level outside 1 to 7 keeps the
                // previous colour.
                switch (level) {
                    case 1:
                    case 2:
                        bgColor = 0x37270f;
                        break;
                    case 3:
                    case 4:
                        bgColor = 0x681300;
                        break;
                    case 5:
                    case 6:
                        bgColor = 0x4f5a;
                        break;
                    case 7:
                        bgColor = 0x7b2a0b;
                        break;
                }
                if (GameScreen.landscape) {
                    graphics.setColor(bgColor);
                    graphics.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
                    // The coin image index is 1 + (level - 1) / 2, so levels 1 and 2 use image 1
                    // and level 7 uses image 4. The y centres it on a 320-pixel height and lifts
                    // it 15.
                    Image img = GameScreen.coinBank.getImage(1 + (level - 1) / 2);
                    graphics.drawImage(img, 60, (320 - img.getHeight()) / 2 - 15, 20);
                } else
                    drawCornerFrame(graphics);
                if (GameScreen.landscape) {
                    graphics.drawImage(GameScreen.coinBank.getImage(5), 43 + offsetX, 59 + offsetY, 20);
                    GameCanvas.drawMirrored(GameScreen.coinBank.getImage(5), 126 + offsetX,
                            57 + offsetY, 20);
                    GameScreen.drawClipped(images[0],
                            spritePositions[0][0] + offsetX, spritePositions[0][1] + offsetY,
                            spriteWidths[0] * 14, 0, spriteWidths[0], 1000);
                    // For the current level, row level in spritePositions and entry 2 + level in
                    // spriteWidths are used. Column 14 of each sprite strip is drawn.
                    GameScreen.drawClipped(images[3],
                            spritePositions[1 + level - 1][0] + offsetX,
                            spritePositions[1 + level - 1][1] + offsetY,
                            spriteWidths[3 + level - 1] * 14, 0, spriteWidths[3 + level - 1], 1000);
                    graphics.drawImage(GameScreen.coinBank.getImage(7), 42 + offsetX,
                            71 + offsetY, 20);
                    Image image = GameScreen.effectBank.getImage(22);
                    if (slots[0].visible)
                        GameCanvas.drawMirrored(image, 108 + offsetX, 75 + offsetY, 20);
                    // The player's marker shows while the player is out or the phase is negative,
                    // not by a visible flag like the other seats.
                    if (player.over || player.phase < 0)
                        graphics.drawImage(image, 109 + offsetX, 122 + offsetY, 20);
                    if (slots[2].visible)
                        GameCanvas.drawMirrored(image, 92 + offsetX, 123 + offsetY, 20);
                    if (slots[3].visible)
                        graphics.drawImage(image, 92 + offsetX, 74 + offsetY, 20);
                    if (buffer[0] == 1) drawParticles();
                    drawSparks();
                    drawRevealedParticles();
                    drawSlots2(graphics);
                    GameCanvas.drawMirrored(GameScreen.coinBank.getImage(6), 50 + offsetX,
                            105 + offsetY, 20);
                    graphics.drawImage(GameScreen.coinBank.getImage(6), 119 + offsetX,
                            105 + offsetY, 20);
                }
                drawTrailCards();
                if (!GameScreen.landscape && screenId == 120) {
                    // In portrait, screen 120 slides a seven-row image down in 6 steps. The y is
                    // 150 · fadeStep / 6; for example step 3 gives y 75 and source row 3. The
                    // sound plays once, on step 1.
                    if (screenId == 120 && fadeStep < 6) fadeStep++;
                    if (fadeStep == 1) GameCanvas.playSound(resources.sound);
                    Image image = GameScreen.effectBank.getImage(6);
                    int width = image.getWidth();
                    int clipHeight = image.getHeight() / 7;
                    GameScreen.drawClipped(image, 74, 150 * fadeStep / 6,
                            0, clipHeight * fadeStep, width, clipHeight);
                }
                // The blink phase cycles 0 to 3 only while progress is 100; at any other value it
                // is held at 0 so the bar stays yellow.
                if (progress == 100) blinkPhase = ++blinkPhase % 4;
                else blinkPhase = 0;
                // The intro counts paints until the counter passes 12, then stops; the counter is
                // not reset here.
                if (!introDone) flags++;
                if (flags > 12) introDone = true;
                setPendingTarget((byte) (GameScreen.landscape ? 3 : 2));
                // charCount is recomputed on every paint from the screen height minus 16 and the
                // shared margin.
                charCount = GameScreen.screenHeight() - 16 - GameState.margin;
                if (helpShown) {
                    // The help pulse runs ten paints, with a rating change of +5 each time, then
                    // clears itself.
                    pulseStep++;
                    adjustRating(5);
                    if (pulseStep > 9) {
                        pulseStep = 0;
                        helpShown = false;
                    }
                }
                if (sceneId != 305) {
                    if (screenId == 125) {
                        int dX = GameScreen.landscape ? altPositions[direction][0] :
                                leftPoints[direction][0];
                        int dY = GameScreen.landscape ? altPositions[direction][1] :
                                leftPoints[direction][1];
                        Image img = GameScreen.effectBank.getImage(16);
                        int cardW = img.getWidth() / 5;
                        int cardH = img.getHeight();
                        // The dealer's seat shows a fixed 17×17 mark at source x 68 in place of
                        // its direction card. The nested checks repeat the outer conditions and
                        // are always true here.
                        if (direction == GameState.dealerSeat) {
                            if (sceneId != 305) {
                                if (GameScreen.landscape)
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(16),
                                            altPositions[GameState.dealerSeat][0],
                                            altPositions[GameState.dealerSeat][1], 68, 0, 17, 17);
                                else if (screenId == 125)
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(16),
                                            leftPoints[GameState.dealerSeat][0],
                                            leftPoints[GameState.dealerSeat][1], 68, 0, 17, 17);
                            }
                        } else
                            GameScreen.drawClipped(img, dX, dY, direction * cardW, 0, cardW, cardH);
                    }
                }
                updateSlotLayout();
                switch (sceneId) {
                    case 303:
                    case 305:
                    case 307:
                        break;
                    default:
                        // In state 19 the progress bar is shown only while the screen flag is on;
                        // scenes 303, 305 and 307 never show it.
                        if (GameScreen.lastState == 19 && !GameScreen.flagOn) break;

                        if (blinkPhase % 2 == 0) graphics.setColor(0xffff00);
                        else graphics.setColor(0x0d28cb);
                        int h3 = GameScreen.landscape ? 162 : 137;
                        int k3 = GameScreen.landscape ? 146 : 274;
                        // The fill scales progress from 0–100 onto the 26-pixel frame. For
                        // example, progress 50 fills 13 pixels.
                        graphics.fillRect(h3 + offsetX, k3 + offsetY,
                                progress * 26 / 100, 4);
                        graphics.setColor(0x0);
                        graphics.drawRect(h3 + offsetX, k3 + offsetY, 26, 4);
                        break;
                }
                boolean drawRing;
                // The ring is drawn only when progress is full: either in the assistant scene at
                // menu level 2, or on the player's turn in scene 300 while the player is not out.
                if ((GameScreen.lastState != 19 || GameScreen.flagOn) &&
                        menuLevel >= 0) {
                    if (menuLevel == 2 && sceneId == 400 &&
                            progress == 100) {
                        drawRing = true;
                    } else if (GameState.turn == 1 && !GameBoard.player.over) {
                        switch (sceneId) {
                            case 300:
                                drawRing = progress == 100;
                                break;
                            default:
                                drawRing = false;
                                break;
                        }
                    } else drawRing = false;
                } else drawRing = false;
                if (drawRing) {
                    ringFrame = ++ringFrame % 2;
                    int h = GameScreen.landscape ? 163 : 138;
                    int k = GameScreen.landscape ? 114 : 237;
                    GameScreen.drawClipped(GameScreen.effectBank.getImage(5),
                            h + offsetX, k + offsetY, ringFrame * 24, 0, 24, 33);
                }
                if (!GameScreen.landscape && screenId == 125) {
                    Image image = GameScreen.mainBank.getImage(5);
                    // The piece strip has 11 columns. Seats take columns 8, 10, the current level
                    // and 9, and the height is cut by 12 pixels.
                    int pieceW = image.getWidth() / 11;
                    int pieceH = image.getHeight() - 12;
                    // Scene 305 swaps to the alternate discard-marker table so the markers clear
                    // the status bar.
                    boolean selectTable = sceneId == 305;
                    GameScreen.drawClipped(image,
                            selectTable ? altDiscardOffsets[0][0] : discardOffsets[0][0],
                            selectTable ? altDiscardOffsets[0][1] : discardOffsets[0][1],
                            (pieceW << 3), 0, pieceW, pieceH);
                    GameScreen.drawClipped(image,
                            selectTable ? altDiscardOffsets[1][0] : discardOffsets[1][0],
                            selectTable ? altDiscardOffsets[1][1] : discardOffsets[1][1],
                            (pieceW << 3) + (pieceW << 1), 0, pieceW, pieceH);
                    GameScreen.drawClipped(image,
                            selectTable ? altDiscardOffsets[2][0] : discardOffsets[2][0],
                            selectTable ? altDiscardOffsets[2][1] : discardOffsets[2][1],
                            pieceW * level, 0, pieceW, pieceH);
                    GameScreen.drawClipped(image,
                            selectTable ? altDiscardOffsets[3][0] : discardOffsets[3][0],
                            selectTable ? altDiscardOffsets[3][1] : discardOffsets[3][1],
                            (pieceW << 3) + pieceW, 0, pieceW, pieceH);
                }
                drawBackground(graphics);

                // Screen 121 scrolls the rows in by 9 pixels per paint from a negative offset.
                // Once it passes 0 it is clamped to 0 and the screen moves to 122.
                if (screenId == 121 && (scrollOffset += 9) > 0) {
                    scrollOffset = 0;
                    changeState(122);
                }
                if (GameScreen.landscape) drawCardRows(graphics, scrollOffset);
                switch (screenId) {
                    case 125:
                        switch (sceneId) {
                            case 207:
                                drawButtons();
                                break;
                        }
                        break;
                }
                drawTurnCounter(graphics);
                if (showMarker && sceneId != 305 &&
                        GameScreen.lastState == 6) {
                    Image img = GameScreen.effectBank.getImage(8);
                    GameScreen.drawClipped(img, 24, GameScreen.landscape ? 128 : 261,
                            img.getWidth() / 4 * 3, 0, img.getWidth() / 4,
                            img.getHeight());
                }

                drawStatePanel(graphics);
                drawHints(graphics);
                switch (screenId) {
                    case 126:
                        drawTransition(graphics,
                                GameScreen.screenHeight() - 22, 20, (byte) 0);
                        checkKeys();
                        break;
                }
                switch (sceneId) {
                    case 202:
                        paintMenu(graphics);
                        break;
                    case 203:
                        drawSequence(graphics);
                        break;
                    case 204:
                        drawCardPick(graphics);
                        break;
                    case 206:
                        adjustRating(-10);
                        // The rating change of -10 is applied on every paint of this scene. The
                        // -100 applies only once the curtain has finished and the animation state
                        // is 2.
                        if (drawCurtainIntro(graphics)) {
                            drawDialog(graphics,
                                    GameScreen.screenHeight() / 2, 20);
                            if (animState == 2) {
                                graphics.setColor(0xe1f286);
                                graphics.drawString(new StringBuffer("将获得 ").
                                                append(dealIndex > 2 ? textRenderer.getLine(dealIndex << 2) : "天听").
                                                append(" 牌型").toString(),
                                        GameScreen.screenWidth() / 2,
                                        GameScreen.screenHeight() / 2 - 9, 17);
                                adjustRating(-100);
                            }
                        }
                        break;
                    case 301:
                        handleTargetKey();
                        drawSlots();
                        break;
                    case 302:
                        drawPieceSelector(graphics);
                        break;
                    case 303:
                        if (!bgVisible)
                            drawBanner(graphics, 34);
                        int backF;
                        int k2 = GameScreen.landscape ? 41 : 0;
                        Image image = GameScreen.effectBank.getImage(13);
                        // The title flashes through three 29-pixel rows for steps 0 to 3. Step 4
                        // takes the else branch but draws nothing, and step 5 shows both halves
                        // closed.
                        if (flashStep < 4)
                            GameScreen.drawClipped(image, k2 + 77, 4, 0,
                                    29 * (flashStep % 3), 76, 29);
                        else {
                            int backX2 = k2 + 82;
                            int backX3 = k2 + 110;
                            Image img = GameScreen.effectBank.getImage(1);
                            if (flashStep == 5) {
                                GameScreen.drawClipped(image, backX2, 4, 0, 0, 38, 29);
                                GameScreen.drawClipped(image, backX3, 4, 38, 0, 38, 29);
                            } else {
                                // From step 6 on, the halves part by 10 pixels per step (backF =
                                // flashStep − 4). Once the left half is fully off screen the
                                // banner is hidden.
                                backF = flashStep - 5 + 1;
                                GameScreen.drawClipped(image, backX2 - 10 * backF, 4, 0,
                                        0, 38, 29);
                                GameScreen.drawClipped(image, backX3 + 10 * backF, 4, 38,
                                        0, 38, 29);
                                GameScreen.drawClipped(img, k2 + 63, -20, 0, 75 * backF, 106, 75);
                                if (backX2 - 10 * backF + 38 < 0) bgVisible = true;
                            }
                        }
                        flashStep++;
                        drawBottomBar(graphics);
                        if (confirmDialog)
                            drawDialog(graphics,
                                    GameScreen.screenHeight() / 2, 36);
                        break;
                    case 304:
                        drawCursorMenu(graphics);
                        break;
                    case 305:
                        drawStatusBar(graphics);
                        break;
                    case 306:
                        // An opponent's tile is drawn flying to that seat's discard spot; the
                        // player's own discard skips this drawing.
                        if (GameState.turn != 1) {
                            setPendingTarget((byte) 3);
                            GameState.placeTile(chosenTile,
                                    (GameScreen.landscape ? discardPosWide[GameState.turn][0] : discardPos[GameState.turn][0]) + offsetX,
                                    (GameScreen.landscape ? discardPosWide[GameState.turn][1] : discardPos[GameState.turn][1]) + offsetY);
                        }
                        timer++;
                        // The commit waits one extra paint in portrait. At that point the chosen
                        // tile becomes the seat's discard and stops the wait.
                        if (timer > (GameScreen.landscape ? 0 : 1)) {
                            timer = 0;
                            discards[GameState.turn] = chosenTile;
                            awaitingDiscard = false;
                            slots[GameState.turn].tile = chosenTile;
                            if (GameState.turn != 1 && GameState.pendingMove == -1) {
                                byte tile = chosenTile;
                                // offset is 16 × ((1 − turn) mod 4). It is 48 only when turn is 2,
                                // so only that seat's discard is tested for a run. The & binds
                                // after the subtraction.
                                int offset = (1 - GameState.turn & 3) << 4;
                                flags2 = 0;
                                GameState.recordTile(player.hand, tile, 31);
                                if (GameState.extraFlag != 0)
                                    flags2 |= 8;
                                if (!player.over) {
                                    // Tiles pack a suit row in the high nibble and a rank in the
                                    // low nibble. Each rank takes 4 bits in player.hand[row],
                                    // holding a count.
                                    int row = tile >> 4;
                                    int col = tile & 0xf;
                                    switch (offset) {
                                        case 48:
                                            if (row < 3) {
                                                // Runs are tested only for suit rows below 3. A
                                                // positive result sets bit 1 and is kept in
                                                // legalMaskShort.
                                                legalMaskShort = GameState.countRun(player.hand[row], col);
                                                if (legalMaskShort > 0)
                                                    flags2 |= 1;
                                            }
                                            break;
                                    }
                                    // Mask 3 at the rank's nibble sets bit 2 when the hand holds
                                    // two or more of that tile. Mask 7 sets bit 4 for three or
                                    // more.
                                    long mask = 0x3L << (col << 2);
                                    if ((player.hand[row] & mask) == mask)
                                        flags2 |= 2;
                                    mask = 0x7L << (col << 2);
                                    if ((player.hand[row] & mask) == mask)
                                        flags2 |= 4;
                                }
                            }
                            lastDiscardTile = chosenTile;
                            // The discard log and the per-suit seen masks are updated for every
                            // discard, including the player's, before any claim is offered.
                            GameState.discardTiles[GameState.discardIndex] = lastDiscardTile;
                            GameState.discardSeats[GameState.discardIndex] = (byte) GameState.turn;
                            GameState.discardIndex++;
                            GameState.seatMasks[lastDiscardTile >> 4] =
                                    GameState.addTile(GameState.seatMasks[lastDiscardTile >> 4],
                                            lastDiscardTile);
                            animLeft = 3;
                            advanceCount = 3;
                            armed = true;
                            // Past the discard limit no claim window opens, and every flag but bit
                            // 8 is cleared.
                            if (GameState.discardCount > GameState.discardLimit) {
                                advanceCount = 0;
                                armed = false;
                                flags2 &= 8;
                            }
                            setScene(308);
                        }
                        break;
                    case 307:
                        drawMessageList(graphics);
                        break;
                    case 308:
                        if (!advanceMoveState()) {
                            // When no move is pending, the turn passes to the previous seat, mod
                            // 4. For example, turn 0 becomes 3.
                            GameState.turn = --GameState.turn & 3;
                            direction = GameState.turn;
                            beginTurn(GameState.turn);
                        }
                        break;
                    case 309:
                        // Steps 0 to 3 play a four-row 106×75 burst centred on the seat. Steps 4
                        // and 5 show a 27×26 icon from column menuColumn; steps 6 to 15 draw no
                        // effect.
                        switch (animStep) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                if (GameScreen.landscape) {
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(1),
                                            effectPointsWide[effectSeat][0] - 53,
                                            effectPointsWide[effectSeat][1] - 37, 0, 75 * animStep, 106, 75);
                                } else {
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(1),
                                            effectPoints[effectSeat][0] - 53,
                                            effectPoints[effectSeat][1] - 37, 0, 75 * animStep, 106, 75);
                                }
                                break;
                            case 4:
                            case 5:
                                if (GameScreen.landscape) {
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(2),
                                            effectPointsWide[effectSeat][0] - 13,
                                            effectPointsWide[effectSeat][1] - 13, menuColumn * 27, 26, 27, 26);
                                } else {
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(2),
                                            effectPoints[effectSeat][0] - 13,
                                            effectPoints[effectSeat][1] - 13, menuColumn * 27, 26, 27, 26);
                                }
                                break;
                        }
                        setPendingTarget((byte) 3);
                        switch (drawKind) {
                            case 3:
                            case 4:
                                // Draw kinds 3 and 4 show a whole seat group; any other kind shows
                                // the single move tile.
                                if (GameScreen.landscape)
                                    GameState.showSeat(cursorX, 80 + GameState.pileOffset + offsetX, 80 + offsetY);
                                else
                                    GameState.showSeat(cursorX, 88 + GameState.pileOffset, 130);
                                break;
                            default:
                                if (GameScreen.landscape)
                                    GameState.showTile(moveCode, 80 + offsetX, 80 + offsetY, false);
                                else
                                    GameState.showTile(moveCode, 88, 130, false);
                                break;
                        }
                        // After 16 steps the claim is applied and auto-play is armed. In
                        // landscape, resolveClaim runs only when that seat's buffer entry is 0.
                        if (++animStep > 15) {
                            flags2 = 0;
                            deadline = -1L;
                            animStep = 0;
                            player.phase = 1;
                            autoPlay = true;
                            if (!GameScreen.landscape || buffer[effectSeat] == 0)
                                resolveClaim();
                        }
                        break;
                    case 310:
                        drawCardRow(graphics);
                        break;
                    case 311:
                        drawTransition(graphics,
                                GameScreen.screenHeight() / 2, 36, (byte) 0);
                        break;
                    case 321:
                    case 500:
                    case 501:
                        drawSidePanel(graphics);
                        break;
                    case 323:
                        // Same burst as scene 309, but the icon is fixed at source x 81. The tile
                        // is selected only once animStep passes 5 and the same landscape buffer
                        // check holds.
                        switch (animStep) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                if (GameScreen.landscape) {
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(1),
                                            effectPointsWide[effectSeat][0] - 53,
                                            effectPointsWide[effectSeat][1] - 37, 0, 75 * animStep, 106, 75);
                                } else {
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(1),
                                            effectPoints[effectSeat][0] - 53,
                                            effectPoints[effectSeat][1] - 37, 0, 75 * animStep, 106, 75);
                                }
                                break;
                            case 4:
                            case 5:
                                if (GameScreen.landscape) {
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(2),
                                            effectPointsWide[effectSeat][0] - 13,
                                            effectPointsWide[effectSeat][1] - 13, 81, 26, 27, 26);
                                } else {
                                    GameScreen.drawClipped(GameScreen.effectBank.getImage(2),
                                            effectPoints[effectSeat][0] - 13,
                                            effectPoints[effectSeat][1] - 13, 81, 26, 27, 26);
                                }
                                break;
                        }

                        if (++animStep > 5 && (!GameScreen.landscape || buffer[effectSeat] == 0)) {
                            animStep = 0;
                            selectTile(slots[GameState.turn].tile);
                        }
                        break;
                    case 324:
                        drawTransition(graphics, GameScreen.screenHeight() -
                                22, 20, (byte) 0);
                        checkKeys();
                        break;
                    case 325:
                        handleMenuKey2();
                        drawSlots();
                        // Scene 325 returns early, so the action buttons, burst and end overlay
                        // are not drawn on top of its slots.
                        return;
                    case 400:
                        drawAssistant(graphics);
                        break;
                    case 402:
                        drawTransition(graphics, GameScreen.screenHeight() / 2,
                                GameScreen.landscape ? 100 : 140, (byte) 1);
                        if (mode == 2)
                            drawScreen(graphics);
                        break;
                }
                drawActionButtons(graphics);
                if (burstActive) {
                    int h = GameScreen.landscape ? 60 : 74;
                    int k = GameScreen.landscape ? 80 : 148;
                    int backX = h + offsetX;
                    int backY = k + offsetY;
                    // The burst sheet is three by three. The frame counter advances every paint
                    // and the pose changes every two. It stops after the pose index passes 11,
                    // after 24 paints.
                    Image image = GameScreen.effectBank.getImage(hasDrawn ? 12 : 11);
                    int imgWidth = image.getWidth() / 3;
                    int imgHeight = image.getHeight() / 3;
                    switch (burstFrame / 2) {
                        case 0:
                        case 2:
                            GameScreen.drawClipped(image, backX + imgWidth, backY,
                                    imgWidth, imgHeight, imgWidth, imgHeight);
                            break;
                        case 1:
                            GameScreen.drawClipped(image, backX + imgWidth, backY,
                                    imgWidth, imgHeight << 1, imgWidth, imgHeight);
                            break;
                        case 3:
                            GameScreen.drawClipped(image, backX + imgWidth, backY,
                                    imgWidth, 0, imgWidth, imgHeight);
                            break;
                        case 4:
                            GameScreen.drawClipped(image, backX + imgWidth, backY,
                                    imgWidth, 0, imgWidth, imgHeight);
                            GameScreen.drawClipped(image, backX - imgWidth, backY,
                                    0, imgHeight, imgWidth, imgHeight);
                            GameScreen.drawClipped(image, backX + imgWidth * 3, backY,
                                    imgWidth << 1, imgHeight, imgWidth, imgHeight);
                            break;
                        case 5:
                            GameScreen.drawClipped(image, backX + imgWidth, backY,
                                    imgWidth, 0, imgWidth, imgHeight);
                            GameScreen.drawClipped(image, backX - imgWidth / 2, backY,
                                    0, 0, imgWidth, imgHeight);
                            GameScreen.drawClipped(image, backX + imgWidth * 3 - imgWidth / 2,
                                    backY, imgWidth << 1, 0, imgWidth, imgHeight);
                            break;
                        case 6:
                            GameScreen.drawClipped(image, backX, backY - imgHeight / 2, 0,
                                    0, imgWidth * 3, imgHeight);
                            break;
                        case 7:
                        case 9:
                            GameScreen.drawClipped(image, backX, backY,
                                    0, 0, imgWidth * 3, imgHeight);
                            break;
                        case 8:
                            GameScreen.drawClipped(image, backX, backY,
                                    0, imgHeight, imgWidth * 3, imgHeight);
                            break;
                        default:
                            GameScreen.drawClipped(image, backX, backY,
                                    0, 0, imgWidth * 3, imgHeight);
                            break;
                    }
                    burstFrame++;
                    if (burstFrame / 2 > 11) {
                        burstFrame = 0;
                        burstActive = false;
                    }
                }
                if (ended) {
                    int k = GameScreen.landscape ? 100 : 140;
                    drawTransition(graphics,
                            GameScreen.screenHeight() / 2, k, (byte) 1);
                    // The end panel shows the deadline only in mode 2.
                    if (mode == 2)
                        drawDeadline();
                }
                break;
        }
    }
}
