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
    // Map layout (portrait; landscape adds 23, -20): the 43x42 icon of level 0 (shop) to 7, the
    // frontier cursor under it, and the unlock flash over the route strip that level 2p+1 opens.
    private static int[] cursorXs = {95, 36, 160, 36, 160, 36, 160, 100};
    private static int[] cursorYs = {234, 196, 210, 136, 150, 76, 90, 58};
    private static int[] baseX = {95, 36, 160, 36, 160, 36, 160, 100};
    private static int[] baseY = {196, 158, 172, 98, 112, 38, 52, 20};
    private static int[] pickXs = {46, 96, 136, 181};
    private static int[] pickYs = {110, 140, 70, 30};
    // Per seat: the 17x17 turn card (landscape / portrait), next to the seat's tiles.
    private static int[][] altPositions = {{64, 4}, {12, 185}, {64, 48}, {64, 26}};
    private static int[][] leftPoints = {{163, 48}, {165, 236}, {65, 180}, {65, 26}};
    // Landscape table scene: row 0 seat 0, rows 1-7 seat 3 on levels 1-7, rows 8 and 9 seats 1
    // and 2; frame widths of images[0], [1], [2] and of images[3] on levels 1-7.
    private static int[][] spritePositions = {{128, 28}, {46, 30}, {45, 30}, {44, 30}, {45, 30}, {43, 30},
            {44, 30}, {42, 30}, {120, 88}, {51, 88}};
    private static int[] spriteWidths = {36, 36, 36, 34, 36, 38, 36, 40, 38, 42};
    // Per seat: centre of the claim burst (portrait / landscape).
    private static int[][] effectPoints = {{180, 130}, {120, 236}, {60, 130}, {120, 62}};
    private static int[][] effectPointsWide = {{191, 88}, {183, 148}, {114, 148}, {107, 90}};
    private static int[][] discardPos;
    private static int[][] discardPosWide;
    // Per seat: the discard spot (portrait / landscape, plus offsetX and offsetY).
    private static int[][] cardPosNormal = {{176, 140}, {112, 176}, {48, 140}, {112, 58}};
    private static int[][] altDiscardPositions = {{110, 75}, {110, 101}, {82, 101}, {82, 75}};
    private int boardLeft, boardTop;
    // Shop: tile styles 1 to 4 (bits 1-4 of bonusMask; 0 is the default), prices, two help lines
    // per item.
    private static String[] menuLabels = {"经典", "翠竹", "象牙", "翡翠", "水晶"};
    private static int[] costTable;
    private static int[] prices = {0, 800, 2000, 5000, 10000};
    private static String[] helpLabels = {"翠竹材质：青翠竹纹，", "购买后可在设置中更换", "象牙材质：温润古朴，",
            "购买后可在设置中更换", "翡翠材质：碧绿通透，", "购买后可在设置中更换", "水晶材质：晶莹剔透，",
            "购买后可在设置中更换"};
    public static int[][] colorSets;
    // Portrait avatars (seats 0, 1, 3, 2); scene 305 moves them clear of its status bars.
    private static int[][] discardOffsets = {{182, 48}, {184, 236}, {20, 26}, {20, 180}};
    private static int[][] altDiscardOffsets = {{182, 64}, {150, 234}, {20, 40}, {20, 180}};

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
                                    if (confirmed2) {
                                        drawTransition(graphics,
                                                GameScreen.screenHeight() / 2,
                                                GameScreen.screenHeight() / 2 - GameScreen.menuSheet.getImage(21).getHeight(),
                                                (byte) 1);
                                        if (mode == 2) resources.drawList(graphics);
                                    }
                                    break;
                                case 100: {
                                    // In landscape the map is shifted 23 right and 20 up; every
                                    // sprite in this case adds h1 and k1 so the whole layout moves
                                    // as a unit.
                                    int h1 = GameScreen.soundOn ? 23 : 0;
                                    int k1 = GameScreen.soundOn ? -20 : 0;
                                    // The cursor frame counts 0 to 3, and dividing by 2 picks one
                                    // of two 43-pixel-wide frames, so each frame stays for two
                                    // paints. For example, animFrame 3 gives source x 43.
                                    animFrame = ++animFrame % 4;
                                    GameScreen.drawClipped(GameScreen.mapSheet.getImage(7), cursorXs[colCount] + h1,
                                            cursorYs[colCount] + k1, (animFrame / 2) * 43, 0, 43, 15);
                                    graphics.setColor(0xe1f286);
                                    // The level picks a 43-pixel column from the strip of level
                                    // icons. For example, level 2 reads from source x 86.
                                    GameScreen.drawClipped(GameScreen.mapSheet.getImage(5),
                                            baseX[level] + h1, baseY[level] + k1, level * 43, 0, 43, 42);
                                    if (isSlotActive)
                                        GameScreen.drawClipped(GameScreen.mapSheet.getImage(6),
                                                drawX + h1, drawY + k1, markerIndex * 22, 0, 22, 22);
                                    // The extra badge is drawn only on levels 1, 3 and 5, and only
                                    // when that level is the marked one.
                                    switch (level) {
                                        case 1:
                                        case 3:
                                        case 5:
                                            if (bonus4 == level)
                                                graphics.drawImage(GameScreen.mapSheet.getImage(8),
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
                                    int h3 = GameScreen.soundOn ? 23 : 0;
                                    int k3 = GameScreen.soundOn ? -20 : 0;
                                    drawPointer(boardLeft + h3, boardTop + k3);
                                    GameScreen.drawClipped(GameScreen.mapSheet.getImage(5),
                                            baseX[level] + h3, baseY[level] + k3, level * 43, 0, 43, 42);
                                    drawTransition(graphics, baseY[level] + 42 + 15 + k3,
                                            16, (byte) 0);
                                    break;
                                }
                                case 104: {
                                    // Here the offsets are named the other way round: h2 is the
                                    // vertical shift and k2 the horizontal one, matching how they
                                    // are added to pickYs and pickXs below.
                                    int h2 = GameScreen.soundOn ? -20 : 0;
                                    int k2 = GameScreen.soundOn ? 23 : 0;
                                    if (flash) {
                                        // The flash strip has 57-pixel frames. The timer runs 0 to
                                        // 5, then resets and clears the flash, so six frames play
                                        // before the transition is drawn again.
                                        GameScreen.drawClipped(GameScreen.mapSheet.getImage(11),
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
                                    int k = GameScreen.soundOn ? 100 : 140;
                                    drawTransition(graphics,
                                            GameScreen.screenHeight() / 2, k, (byte) 1);
                                    if (mode == 2) drawScreen(graphics);
                                    break;
                                }
                                case 106: {
                                    Image image = GameScreen.playerSheet.getImage(5);
                                    int h = GameScreen.soundOn ? 20 : 26;
                                    int k = GameScreen.screenHeight() / 2;
                                    int backX = GameScreen.soundOn ? 254 : 193;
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
                                                drawPointer(GameScreen.soundOn ? 246 : 185, backY2);
                                                break;
                                            case 1:
                                                GameScreen.drawClipped(image, 7, backY1, 0, 0, 51, 63);
                                                drawPointer(GameScreen.soundOn ? 71 : 52, backY2);
                                                break;
                                            case 2:
                                                GameScreen.drawClipped(image,
                                                        GameScreen.screenWidth() - 51,
                                                        backY1, 204, 0, 51, 63);
                                                drawPointer(GameScreen.soundOn ? 246 : 185, backY2);
                                                break;
                                            default:
                                                break;
                                        }
                                        drawTextLines(graphics,
                                                (GameScreen.soundOn ? 32 : 12) + 49 * (choice % 2),
                                                k - h + 2);
                                    }
                                    // The hint dialog is skipped when last equals 4, but a bonus
                                    // of 1 or 2 still draws the same dialog on its own.
                                    if (hasDrawn && last != 4)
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
                        GameScreen.screenHeight() / 2 - GameScreen.menuSheet.getImage(21).getHeight(), (byte) 1);
                if (mode == 2) {
                    int h = GameScreen.soundOn ? 41 : 10;
                    int k = GameScreen.soundOn ? -5 : 0;
                    int dY = GameScreen.soundOn ? 0 : 16;
                    GameScreen.drawClipped(GameScreen.menuSheet.getImage(30), 90 + h,
                            0, 0, 119, 101, 17);
                    drawScrollBar(graphics, 23, GameScreen.soundOn ? 130 : 170, 4);
                    // Rows are 32 pixels apart starting at 28, so the hand pointer moves with
                    // shopCursor from 0 to 3. In portrait dY adds 16.
                    graphics.drawImage(GameScreen.shopSheet.getImage(0), h + 5, select * 32 + 28 + k + dY, 20);
                    for (int i = 0; i < 4; i++) {
                        // Each shop icon takes a 31-pixel-tall slice of the card strip starting at
                        // row i + 1, so the slice at source y 0 is never used here.
                        GameScreen.drawClipped(GameScreen.mjSheet.getImage(7), h + 14,
                                i * 32 + 28 + k + dY, 0, 31 * (i + 1), 18, 31);
                        boolean selected = i == select;
                        // Bit i + 1 of bonusMask marks item i as sold; bit 0 is never tested,
                        // which matches the tables being indexed from i + 1.
                        boolean sold = ((bonusMask >> (i + 1)) & 1) > 0;
                        // A selected row uses a light fill with no outline colour; any other row
                        // uses a dark blue fill with a darker outline.
                        drawOutlinedText(graphics, menuLabels[i + 1], h + 40,
                                i * 32 + 33 + k + dY, 20, selected ? 0xe1f286 : 0x2f4e7d,
                                selected ? 0 : 0x082544);
                        drawOutlinedText(graphics, sold ? "已售" :
                                        new StringBuffer().append("￥ ").append(prices[i + 1]).toString(),
                                h + 110, i * 32 + 33 + k + dY, 20,
                                selected ? 0xe1f286 : 0x2f4e7d, selected ? 0 : 0x082544);
                    }
                    graphics.setColor(0x1831);
                    if (GameScreen.soundOn)
                        graphics.fillRect(26, 160, 268, 50);
                    else
                        graphics.fillRect(6, 224, 228, 65);
                    graphics.setColor(0xc0ef);
                    if (GameScreen.soundOn)
                        graphics.drawRect(26, 160, 268, 50);
                    else
                        graphics.drawRect(6, 224, 228, 65);
                    Image image = GameScreen.playerSheet.getImage(5);
                    int backX = GameScreen.soundOn ? 254 : 193;
                    int backY = GameScreen.soundOn ? 147 : 226;
                    switch (screenId) {
                        case 110:
                        case 112:
                        case 113:
                            int textY = GameScreen.soundOn ? 165 : 238;
                            graphics.setColor(0xffffff);
                            // Each shop item has two help lines, stored as a pair at indexes
                            // 2·shopCursor and 2·shopCursor + 1. For example, cursor 3 uses lines
                            // 6 and 7.
                            graphics.drawString(helpLabels[select << 1], h + 14,
                                    textY, 20);
                            graphics.drawString(helpLabels[(select << 1) + 1], h + 14,
                                    textY + 19, 20);
                            GameScreen.drawClipped(image, backX, backY, 153, 0, 51, 63);
                            // Screens 112 and 113 lay a dialog over the help text; screen 110
                            // shows the text alone.
                            if (screenId != 110)
                                drawDialog(graphics, GameScreen.screenHeight() / 2, 16);
                            break;
                        case 111:
                            int textY2 = GameScreen.soundOn ? 192 : 271;
                            int cursorX = GameScreen.soundOn ? 26 : 7;
                            if (choice == 1) {
                                // At animCount 12 the left button alternates between two 51-pixel
                                // frames on the parity of animStep. The height of 1000 only bounds
                                // the clip.
                                if (animCount == 12)
                                    GameScreen.drawClipped(image, cursorX, backY, 51 * (animStep % 2), 0, 51, 1000);
                                else
                                    GameScreen.drawClipped(image, cursorX, backY, 0, 0, 51, 63);
                                drawPointer(GameScreen.soundOn ? 71 : 52, textY2);
                            } else {
                                GameScreen.drawClipped(image, backX, backY, 153, 0, 51, 63);
                                drawPointer(GameScreen.soundOn ? 246 : 185, textY2);
                            }
                            drawTextLines(graphics,
                                    (GameScreen.soundOn ? 32 : 12) + 49 * choice,
                                    GameScreen.soundOn ? 164 : 226);
                            // animCount 9 and 12 swap which of the two arrow images is drawn
                            // first; any other count draws no arrows.
                            switch (animCount) {
                                case 9:
                                    drawSequence(GameScreen.screenWidth() / 2 - 9,
                                            GameScreen.soundOn ? 169 : 240, 53, 54);
                                    break;
                                case 12:
                                    drawSequence(GameScreen.screenWidth() / 2 - 9,
                                            GameScreen.soundOn ? 169 : 240, 54, 53);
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
                offsetX = GameScreen.soundOn ? 45 : 0;
                offsetY = GameScreen.soundOn ? 40 : 0;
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
                if (GameScreen.soundOn) {
                    graphics.setColor(bgColor);
                    graphics.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
                    // The coin image index is 1 + (level - 1) / 2, so levels 1 and 2 use image 1
                    // and level 7 uses image 4. The y centres it on a 320-pixel height and lifts
                    // it 15.
                    Image img = GameScreen.buildSheet.getImage(1 + (level - 1) / 2);
                    graphics.drawImage(img, 60, (320 - img.getHeight()) / 2 - 15, 20);
                } else
                    drawCornerFrame(graphics);
                if (GameScreen.soundOn) {
                    graphics.drawImage(GameScreen.buildSheet.getImage(5), 43 + offsetX, 59 + offsetY, 20);
                    GameCanvas.drawSpriteMirrored(GameScreen.buildSheet.getImage(5), 126 + offsetX,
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
                    graphics.drawImage(GameScreen.buildSheet.getImage(7), 42 + offsetX,
                            71 + offsetY, 20);
                    Image image = GameScreen.faceSheet.getImage(22);
                    if (slots[0].visible)
                        GameCanvas.drawSpriteMirrored(image, 108 + offsetX, 75 + offsetY, 20);
                    // The player's marker shows while the player is out or the phase is negative,
                    // not by a visible flag like the other seats.
                    if (player.locked || player.timer < 0)
                        graphics.drawImage(image, 109 + offsetX, 122 + offsetY, 20);
                    if (slots[2].visible)
                        GameCanvas.drawSpriteMirrored(image, 92 + offsetX, 123 + offsetY, 20);
                    if (slots[3].visible)
                        graphics.drawImage(image, 92 + offsetX, 74 + offsetY, 20);
                    if (buffer[0] == 1) drawParticles();
                    drawSparks();
                    drawRevealedParticles();
                    drawSlots2(graphics);
                    GameCanvas.drawSpriteMirrored(GameScreen.buildSheet.getImage(6), 50 + offsetX,
                            105 + offsetY, 20);
                    graphics.drawImage(GameScreen.buildSheet.getImage(6), 119 + offsetX,
                            105 + offsetY, 20);
                }
                drawTrailCards();
                if (!GameScreen.soundOn && screenId == 120) {
                    // In portrait, screen 120 slides a seven-row image down in 6 steps. The y is
                    // 150 · fadeStep / 6; for example step 3 gives y 75 and source row 3. The
                    // sound plays once, on step 1.
                    if (screenId == 120 && fadeStep < 6) fadeStep++;
                    if (fadeStep == 1) GameCanvas.playSfx(resources.sound2);
                    Image image = GameScreen.faceSheet.getImage(6);
                    int width = image.getWidth();
                    int clipHeight = image.getHeight() / 7;
                    GameScreen.drawClipped(image, 74, 150 * fadeStep / 6,
                            0, clipHeight * fadeStep, width, clipHeight);
                }
                // The blink phase cycles 0 to 3 only while progress is 100; at any other value it
                // is held at 0 so the bar stays yellow.
                if (credits == 100) blinkPhase = ++blinkPhase % 4;
                else blinkPhase = 0;
                // The intro counts paints until the counter passes 12, then stops; the counter is
                // not reset here.
                if (!introDone) flags++;
                if (flags > 12) introDone = true;
                loadImageSet((byte) (GameScreen.soundOn ? 3 : 2));
                // charCount is recomputed on every paint from the screen height minus 16 and the
                // shared margin.
                charCount = GameScreen.screenHeight() - 16 - GameState.tileHeight;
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
                        int dX = GameScreen.soundOn ? altPositions[direction][0] :
                                leftPoints[direction][0];
                        int dY = GameScreen.soundOn ? altPositions[direction][1] :
                                leftPoints[direction][1];
                        Image img = GameScreen.faceSheet.getImage(16);
                        int cardW = img.getWidth() / 5;
                        int cardH = img.getHeight();
                        // The dealer's seat shows a fixed 17×17 mark at source x 68 in place of
                        // its direction card. The nested checks repeat the outer conditions and
                        // are always true here.
                        if (direction == GameState.dealer) {
                            if (sceneId != 305) {
                                if (GameScreen.soundOn)
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(16),
                                            altPositions[GameState.dealer][0],
                                            altPositions[GameState.dealer][1], 68, 0, 17, 17);
                                else if (screenId == 125)
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(16),
                                            leftPoints[GameState.dealer][0],
                                            leftPoints[GameState.dealer][1], 68, 0, 17, 17);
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
                        int h3 = GameScreen.soundOn ? 162 : 137;
                        int k3 = GameScreen.soundOn ? 146 : 274;
                        // The fill scales progress from 0–100 onto the 26-pixel frame. For
                        // example, progress 50 fills 13 pixels.
                        graphics.fillRect(h3 + offsetX, k3 + offsetY,
                                credits * 26 / 100, 4);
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
                            credits == 100) {
                        drawRing = true;
                    } else if (GameState.currentSeat == 1 && !GameBoard.player.locked) {
                        switch (sceneId) {
                            case 300:
                                drawRing = credits == 100;
                                break;
                            default:
                                drawRing = false;
                                break;
                        }
                    } else drawRing = false;
                } else drawRing = false;
                if (drawRing) {
                    ringFrame = ++ringFrame % 2;
                    int h = GameScreen.soundOn ? 163 : 138;
                    int k = GameScreen.soundOn ? 114 : 237;
                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(5),
                            h + offsetX, k + offsetY, ringFrame * 24, 0, 24, 33);
                }
                if (!GameScreen.soundOn && screenId == 125) {
                    Image image = GameScreen.mapSheet.getImage(5);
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
                if (GameScreen.soundOn) drawCardRows(graphics, scrollOffset);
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
                if (dirty2 && sceneId != 305 &&
                        GameScreen.lastState == 6) {
                    Image img = GameScreen.faceSheet.getImage(8);
                    GameScreen.drawClipped(img, 24, GameScreen.soundOn ? 128 : 261,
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
                        handleActionMenuKey();
                        drawSlots();
                        break;
                    case 302:
                        drawPieceSelector(graphics);
                        break;
                    case 303:
                        if (!bgVisible)
                            drawTopBar(graphics, 34);
                        int backF;
                        int k2 = GameScreen.soundOn ? 41 : 0;
                        Image image = GameScreen.faceSheet.getImage(13);
                        // The title flashes through three 29-pixel rows for steps 0 to 3. Step 4
                        // takes the else branch but draws nothing, and step 5 shows both halves
                        // closed.
                        if (flashStep < 4)
                            GameScreen.drawClipped(image, k2 + 77, 4, 0,
                                    29 * (flashStep % 3), 76, 29);
                        else {
                            int backX2 = k2 + 82;
                            int backX3 = k2 + 110;
                            Image img = GameScreen.faceSheet.getImage(1);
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
                        if (GameState.currentSeat != 1) {
                            loadImageSet((byte) 3);
                            GameState.drawTile(chosenTile,
                                    (GameScreen.soundOn ? altDiscardPositions[GameState.currentSeat][0] : cardPosNormal[GameState.currentSeat][0]) + offsetX,
                                    (GameScreen.soundOn ? altDiscardPositions[GameState.currentSeat][1] : cardPosNormal[GameState.currentSeat][1]) + offsetY);
                        }
                        timer++;
                        // The commit waits one extra paint in portrait. At that point the chosen
                        // tile becomes the seat's discard and stops the wait.
                        if (timer > (GameScreen.soundOn ? 0 : 1)) {
                            timer = 0;
                            discards[GameState.currentSeat] = chosenTile;
                            awaitingDiscard = false;
                            slots[GameState.currentSeat].id = chosenTile;
                            if (GameState.currentSeat != 1 && GameState.pendingMove == -1) {
                                byte tile = chosenTile;
                                // offset is 16 × ((1 − turn) mod 4). It is 48 only when turn is 2,
                                // so only that seat's discard is tested for a run. The & binds
                                // after the subtraction.
                                int offset = (1 - GameState.currentSeat & 3) << 4;
                                flags2 = 0;
                                GameState.checkWin(player.hand, tile, 31);
                                if (GameState.claimResult != 0)
                                    flags2 |= 8;
                                if (!player.locked) {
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
                            GameState.discardTiles[GameState.moveLogSize] = lastDiscardTile;
                            GameState.moveLog[GameState.moveLogSize] = (byte) GameState.currentSeat;
                            GameState.moveLogSize++;
                            GameState.seatMasks[lastDiscardTile >> 4] =
                                    GameState.addTile(GameState.seatMasks[lastDiscardTile >> 4],
                                            lastDiscardTile);
                            animLeft = 3;
                            advanceCount = 3;
                            armed = true;
                            // Past the discard limit no claim window opens, and every flag but bit
                            // 8 is cleared.
                            if (GameState.first > GameState.last) {
                                advanceCount = 0;
                                armed = false;
                                flags2 &= 8;
                            }
                            handleState(308);
                        }
                        break;
                    case 307:
                        drawResultList(graphics);
                        break;
                    case 308:
                        if (!tryAutoMoves()) {
                            // When no move is pending, the turn passes to the previous seat, mod
                            // 4. For example, turn 0 becomes 3.
                            GameState.currentSeat = --GameState.currentSeat & 3;
                            direction = GameState.currentSeat;
                            beginTurn(GameState.currentSeat);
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
                                if (GameScreen.soundOn) {
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(1),
                                            effectPointsWide[effectSeat][0] - 53,
                                            effectPointsWide[effectSeat][1] - 37, 0, 75 * animStep, 106, 75);
                                } else {
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(1),
                                            effectPoints[effectSeat][0] - 53,
                                            effectPoints[effectSeat][1] - 37, 0, 75 * animStep, 106, 75);
                                }
                                break;
                            case 4:
                            case 5:
                                if (GameScreen.soundOn) {
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(2),
                                            effectPointsWide[effectSeat][0] - 13,
                                            effectPointsWide[effectSeat][1] - 13, menuColumn * 27, 26, 27, 26);
                                } else {
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(2),
                                            effectPoints[effectSeat][0] - 13,
                                            effectPoints[effectSeat][1] - 13, menuColumn * 27, 26, 27, 26);
                                }
                                break;
                        }
                        loadImageSet((byte) 3);
                        switch (drawKind) {
                            case 3:
                            case 4:
                                // Draw kinds 3 and 4 show a whole seat group; any other kind shows
                                // the single move tile.
                                if (GameScreen.soundOn)
                                    GameState.drawTile(cursorX, 80 + GameState.pileOffset + offsetX, 80 + offsetY);
                                else
                                    GameState.drawTile(cursorX, 88 + GameState.pileOffset, 130);
                                break;
                            default:
                                if (GameScreen.soundOn)
                                    GameState.drawColumn(moveCode, 80 + offsetX, 80 + offsetY, false);
                                else
                                    GameState.drawColumn(moveCode, 88, 130, false);
                                break;
                        }
                        // After 16 steps the claim is applied and auto-play is armed. In
                        // landscape, resolveClaim runs only when that seat's buffer entry is 0.
                        if (++animStep > 15) {
                            flags2 = 0;
                            deadline = -1L;
                            animStep = 0;
                            player.timer = 1;
                            autoPlay = true;
                            if (!GameScreen.soundOn || buffer[effectSeat] == 0)
                                advanceMoveState();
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
                                if (GameScreen.soundOn) {
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(1),
                                            effectPointsWide[effectSeat][0] - 53,
                                            effectPointsWide[effectSeat][1] - 37, 0, 75 * animStep, 106, 75);
                                } else {
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(1),
                                            effectPoints[effectSeat][0] - 53,
                                            effectPoints[effectSeat][1] - 37, 0, 75 * animStep, 106, 75);
                                }
                                break;
                            case 4:
                            case 5:
                                if (GameScreen.soundOn) {
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(2),
                                            effectPointsWide[effectSeat][0] - 13,
                                            effectPointsWide[effectSeat][1] - 13, 81, 26, 27, 26);
                                } else {
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(2),
                                            effectPoints[effectSeat][0] - 13,
                                            effectPoints[effectSeat][1] - 13, 81, 26, 27, 26);
                                }
                                break;
                        }

                        if (++animStep > 5 && (!GameScreen.soundOn || buffer[effectSeat] == 0)) {
                            animStep = 0;
                            setPendingTarget(slots[GameState.currentSeat].id);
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
                                GameScreen.soundOn ? 100 : 140, (byte) 1);
                        if (mode == 2)
                            drawScreen(graphics);
                        break;
                }
                drawActionButtons(graphics);
                if (burstActive) {
                    int h = GameScreen.soundOn ? 60 : 74;
                    int k = GameScreen.soundOn ? 80 : 148;
                    int backX = h + offsetX;
                    int backY = k + offsetY;
                    // The burst sheet is three by three. The frame counter advances every paint
                    // and the pose changes every two. It stops after the pose index passes 11,
                    // after 24 paints.
                    Image image = GameScreen.faceSheet.getImage(ready2 ? 12 : 11);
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
                if (noticeShown) {
                    int k = GameScreen.soundOn ? 100 : 140;
                    drawTransition(graphics,
                            GameScreen.screenHeight() / 2, k, (byte) 1);
                    // The end panel shows the deadline only in mode 2.
                    if (mode == 2)
                        drawDeadline();
                }
                break;
        }
    }

    // The yes/no pointer: map image 4, two frames side by side, each kept for two calls as in
    // drawSpinner.
    static void drawPointer(Graphics g, int x, int y) {
        Image img = GameScreen.mapSheet.getImage(4);
        int w = img.getWidth() / 2;
        g.setClip(x, y, w, img.getHeight());
        g.drawImage(img, x - w * (iconFrame / 2), y, 20);
        g.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        iconFrame = ++iconFrame % 4;
    }

    private void drawPointer(int x, int y) {
        drawPointer(GameCanvas.graphics, x, y);
    }

    // Slides a dark curtain over the screen from bounceOffset (minus the screen height at 106,
    // minus the width at 206) by 20 pixels a paint: over the table from the left, over the map
    // from the top. True once it covers the screen.
    private boolean drawCurtainIntro(Graphics graphics) {
        if ((bounceOffset += 20) > 0) bounceOffset = 0;
        graphics.setColor(0x1831);
        if (state == 2)
            graphics.fillRect(bounceOffset, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        else
            graphics.fillRect(0, bounceOffset, GameScreen.screenWidth(), GameScreen.screenHeight());
        return bounceOffset == 0;
    }

    // Portrait table background: the level colour with build image 0 in the four corners.
    private void drawCornerFrame(Graphics graphics) {
        int w = GameScreen.screenWidth(), h = GameScreen.screenHeight();
        Image img = GameScreen.buildSheet.getImage(0);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, w, h);
        graphics.drawImage(img, 0, 0, 20);
        GameCanvas.drawSpriteMirrored(img, w - img.getWidth(), 0, 20);
        GameCanvas.drawSpriteRotated(img, 0, h - img.getHeight(), 20);
        GameCanvas.drawSprite(img, w - img.getWidth(), h - img.getHeight(), 3);
    }

    // Landscape table, while the seats are in mode 1 (from screen 120 until the deal): the 15
    // tiles changeState(120) scattered on the table (x in cardSize, y in cardY) are shuffled, one
    // moves each paint.
    private void drawParticles() {
        int i = GameCanvas.randomRange(0, 14);
        cardSize[i] = GameCanvas.randomRange(90, 106);
        cardY[i] = GameCanvas.randomRange(91, 115);
        GameCanvas.graphics.setColor(0x2f7d4e);
        for (i = 0; i < 15; i++)
            GameCanvas.graphics.fillRect(cardSize[i] + offsetX, cardY[i] + offsetY, 5, 4);
    }

    // Landscape: a four-ray star flickers above each seat that claims or wins (mode 7).
    private void drawSparks() {
        GameCanvas.graphics.setColor(0xffff00);
        for (int s = 0; s < 4; s++) {
            if (buffer[s] != 7) continue;
            int x = effectPointsWide[s][0], y = effectPointsWide[s][1] - 24;
            int r = 4 + frames[s][1] % 3 * 3;
            GameCanvas.graphics.drawLine(x - r, y, x + r, y);
            GameCanvas.graphics.drawLine(x, y - r, x, y + r);
        }
    }

    // Landscape: the latest 15 discards lie face up on the table, at the spots of the shuffle.
    private void drawRevealedParticles() {
        if (buffer[0] == 1) return;
        for (int i = GameState.moveLogSize > 15 ? GameState.moveLogSize - 15 : 0; i < GameState.moveLogSize; i++) {
            GameCanvas.graphics.setColor(0xf0f0e0);
            GameCanvas.graphics.fillRect(cardSize[i % 15] + offsetX, cardY[i % 15] + offsetY, 5, 4);
            GameCanvas.graphics.setColor(0x404040);
            GameCanvas.graphics.drawRect(cardSize[i % 15] + offsetX, cardY[i % 15] + offsetY, 5, 4);
        }
    }

    // Landscape: the seated players. A strip has 15 frames: 14 is the body (seats 0 and 3 sit
    // behind the table and are drawn before it, seats 1 and 2 here, backs turned), 0-13 the arms,
    // two frames per seat mode (1 shuffle, 3 deal, 4 discard, 6 idle, 7 claim, 8 and 9 react).
    // Modes 1 and 3 loop until the screen changes them; the others end after 12 paints.
    private void drawSlots2(Graphics graphics) {
        for (int s = 0; s < 4; s++) {
            int row = s == 0 ? 0 : s == 3 ? level : s + 7;
            int w = spriteWidths[s == 3 ? level + 2 : s];
            int x = spritePositions[row][0] + offsetX, y = spritePositions[row][1] + offsetY;
            int m = buffer[s];
            if (s == 1 || s == 2)
                GameScreen.drawClipped(images[s], x, y, w * 14, 0, w, 1000);
            if (m == 0) continue;
            GameScreen.drawClipped(images[s], x, y, w * ((m < 3 ? 0 : m < 6 ? m - 2 : m - 3) * 2 + frames[s][0]), 0, w, 1000);
            if (++frames[s][1] % 2 == 0) frames[s][0] ^= 1;
            if (m > 3 && frames[s][1] > 11) buffer[s] = 0;
        }
    }

    // Landscape: the four walls along the table edges (the 14-step paths of changeState(120), one
    // per seat), as many stacks as the wall still holds tiles (first..last of 136).
    private void drawTrailCards() {
        if (!GameScreen.soundOn || buffer[0] == 1) return;
        int[][][] walls = {upperRightPath, moveToPrevStage, lowerLeftPath, upperLeftPath};
        for (int k = 56 - (GameState.last - GameState.first + 1) * 56 / 136; k < 56; k++) {
            int x = walls[k / 14][0][k % 14] + offsetX, y = walls[k / 14][1][k % 14] + offsetY;
            GameCanvas.graphics.setColor(0xf0f0e0);
            GameCanvas.graphics.fillRect(x, y, 4, 4);
            GameCanvas.graphics.setColor(0x2f7d4e);
            GameCanvas.graphics.drawLine(x, y, x + 3, y);
        }
    }

    // The tray behind the player's hand row (y 287 in portrait, 204 in landscape).
    private void drawBackground(Graphics graphics) {
        int y = GameScreen.screenHeight() - (GameScreen.soundOn ? 40 : 37);
        graphics.setColor(0x1831);
        graphics.fillRect(0, y, GameScreen.screenWidth(), GameScreen.screenHeight() - y);
        graphics.setColor(0xc0ef);
        graphics.drawLine(0, y, GameScreen.screenWidth(), y);
    }

    // Landscape: the panel behind the opponents' rows (seats 0, 3, 2 at y 3, 25, 47); screen 121
    // slides it down from -81.
    private void drawCardRows(Graphics graphics, int offset) {
        graphics.setColor(0x1831);
        graphics.fillRect(81, offset, 161, 70);
        graphics.setColor(0xc0ef);
        for (int r = 0; r < 3; r++)
            graphics.drawRect(81, offset + 1 + 22 * r, 160, 22);
    }

    // Scene 207 (set nowhere) shows the action buttons as the claim menus do.
    private void drawButtons() {
        drawSlots();
    }

    // Tiles left in the wall (from the deal on), at the top right, in the 8x12 digits of face
    // image 15.
    private void drawTurnCounter(Graphics graphics) {
        int n = GameState.last - GameState.first + 1;
        if (!refreshSquares) return;
        if (n < 0) n = 0;
        drawNumber(GameScreen.faceSheet.getImage(15), n, GameScreen.screenWidth() - 2 - 6 * String.valueOf(n).length(),
                GameScreen.soundOn ? 4 : 26, 8, 12, 6);
    }

    // Player's turn: 听 beside the large tile when discarding it leaves the hand ready (its bit in
    // the mask findWaits left in deadline).
    private void drawHints(Graphics graphics) {
        if (sceneId != 300 || GameState.phase != 1 || player.locked || deadline <= 0L) return;
        int tile = GameState.drawnTile > 0 && cursor3 == 13 - player.meldCount * 3 ? GameState.drawnTile : GameState.hand[cursor3];
        if (tile > 0 && (deadline >> tile & 1L) != 0L)
            drawOutlinedText(graphics, "听", (GameScreen.soundOn ? 216 : 113) + GameState.tileWidth + offsetX,
                    (GameScreen.soundOn ? 114 : 211) + offsetY, 20, 0xe1f286, 0x082544);
    }

    // Scene 204: the player's last unclaimed discards (log indexes in bulletSteps) with an arrow
    // over optionIndex. The chosen one swaps places with the tile under the hand cursor.
    private void drawCardPick(Graphics graphics) {
        loadImageSet((byte) 3);
        if (GameScreen.animTick < 7) GameScreen.animTick++;
        int step = GameState.tileWidth + 4, x = GameScreen.screenWidth() / 2 - bulletCount * step / 2;
        int y = GameScreen.soundOn ? 99 : 129;
        for (int i = 0; i < bulletCount; i++)
            GameState.drawTile(GameState.discardTiles[bulletSteps[i]], x + i * step, y);
        Image arrow = GameScreen.faceSheet.getImage(10);
        graphics.drawImage(arrow, x + optionIndex * step + (GameState.tileWidth - arrow.getWidth()) / 2,
                y - arrow.getHeight(), 20);
        if (!optionChosen) return;
        optionChosen = false;
        int k = bulletSteps[optionIndex];
        byte tile = GameState.discardTiles[k], out;
        if (GameState.drawnTile > 0 && cursor3 == 13 - player.meldCount * 3) {
            out = GameState.drawnTile;
            GameState.drawnSuit = (GameState.drawnTile = tile) >> 4;
            GameState.drawnRank = tile & 0xf;
        } else {
            out = GameState.hand[cursor3];
            player.hand[out >> 4] = GameState.removeTile(player.hand[out >> 4], out);
            player.hand[tile >> 4] = GameState.addTile(player.hand[tile >> 4], tile);
            GameState.sortSuits(player.hand);
        }
        GameState.discardTiles[k] = out;
        GameState.seatMasks[tile >> 4] = GameState.removeTile(GameState.seatMasks[tile >> 4], tile);
        GameState.seatMasks[out >> 4] = GameState.addTile(GameState.seatMasks[out >> 4], out);
        if (discards[1] == tile) discards[1] = out;
        adjustRating(-100);
        deadline = -1L;
        autoPlay = true;
        handleState(300);
    }

    // The ranking panel: the six best scores (costs); in scene 305 the one just entered
    // (rankIndex) is highlighted.
    private void drawDeadline() {
        int x = GameScreen.screenWidth() / 2, y = GameScreen.screenHeight() / 2 - (GameScreen.soundOn ? 84 : 112);
        int step = GameScreen.soundOn ? 24 : 32;
        GameCanvas.graphics.setColor(0xe1f286);
        GameCanvas.graphics.drawString("排行榜", x, y, 17);
        for (int i = 0; i < 6; i++) {
            GameCanvas.graphics.setColor(i == rankIndex && sceneId == 305 ? 0xe1f286 : 0xffffff);
            GameCanvas.graphics.drawString((i + 1) + ".  " + costs[i], x, y + step * (i + 1), 17);
        }
    }
}
