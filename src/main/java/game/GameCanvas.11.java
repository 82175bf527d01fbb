package game;
import com.dralatec.pub.GameCanvas;
import logic.GameState;
import logic.Slot;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends Canvas implements Runnable {
    private GameScreen resources;
    public static int sceneId;
    private static int blinkTimer;
    private static int timer;
    private static int animFrame2;
    private static int animFrame3;
    private static int ammo;
    private static int scrollOffset;
    private static int gameMode;
    private static int blinkFrame2;
    private static boolean[] cellFlags;
    private Slot[] slots;
    public static int cursor3;
    private byte cursor2;
    byte mode;
    private byte animState;
    int level;
    int bonus2;
    private int direction;
    private int cursorCol;
    int cellCount2;
    int comboCount;
    public static int bonus3;
    private int albumScroll;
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
    private boolean dirty;
    boolean confirmed2;
    private boolean ready;
    private boolean animating2;
    private boolean confirmNeeded;
    private boolean attacking;
    private boolean dead;
    private boolean boss;
    private boolean hasOffer;
    private boolean confirmDialog;
    boolean ready2;
    private boolean bossPending;
    private boolean cursorLocked;
    public static boolean soundOn;
    public static boolean paused;
    private static boolean errorShown;
    private static boolean albumFull;
    private boolean[] done;
    com.dralatec.pub.TextLines textRenderer;
    private int offsetX;
    private int offsetY;
    private int bgColor;
    private int returnScene;
    private boolean doubled;
    private int gold;
    private int[] delays;
    private int charCount;
    private int cellIndex;
    private int cursorX;
    private int fadeSpeed;
    private int[] costs;
    private int[] cellValues;
    private int cellCount;
    private int[] indexMap;
    private int dialogX;
    private int dialogY;
    private int choice;
    private static int[][] cardPosNormal;
    private static int[][] altDiscardPositions;
    private static int[] itemIds;
    private static int[][] spritePosA = {{176, 136}, {24, 258}, {28, 136}, {104, 66}};
    private static int[][] barPoints = {{112, 24}, {112, 166}, {50, 166}, {50, 24}};
    private static int[][] bonusGrids = {{212, 160}, {64, 262}, {28, 160}, {104, 88}};
    private static int[][] dicePoints = {{112, 44}, {112, 150}, {88, 150}, {88, 44}};

    private void drawStatusBar(Graphics graphics) {
        drawTopBar(graphics, 34);
        drawBottomBar(graphics);
        int soundShift = GameScreen.soundOn ? 41 : 0;
        Image frame = GameScreen.menuSheet.getImage(30);
        Image numbers = GameScreen.faceSheet.getImage(15);
        GameScreen.drawClipped(frame, soundShift + 13 + (this.scoreWeightA > 999 ? -8 : 0), 5, 0, 204, 101, 17);
        // The number strip holds 11 equal cells, so the digit width is width / 11. Gold under 100
        // is pushed one cell right, and gold over 999 moves the frame and the digits 8 pixels
        // left.
        drawNumber(numbers, this.scoreWeightA, 57 + (this.scoreWeightA < 100 ? numbers.getWidth() / 11 : 0) + soundShift + (this.scoreWeightA > 999 ? -8 : 0), 7, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        GameScreen.drawClipped(frame, soundShift + 83, 5, 0, 17, 101, 17);
        GameScreen.drawClipped(frame, soundShift + 168, 5, 0, 51, 101, 17);
        drawNumber(numbers, this.goldAmount, soundShift + 201, 7, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        drawSlotIndicator();
        drawSpinner(GameScreen.soundOn ? 12 : 110, GameScreen.soundOn ? 3 : 151);
        if (GameScreen.soundOn && !this.cursorLocked) {
            // blinkFrame2 alternates between 0 and 1 on every draw, so the button source row flips
            // between rows 15 and 16 of 14-pixel-high rows.
            blinkFrame2 = (blinkFrame2 + 1) % 2;
            Image btn = GameScreen.menuSheet.getImage(18);
            GameScreen.drawClipped(btn, 264, 206, 0, 14 * (15 + blinkFrame2), btn.getWidth(), 14);
        }
        if (GameScreen.soundOn) {
            if (this.cursorLocked) {
                if (GameState.selected == 1) {
                    loadImageSet((byte) 3);
                    GameState.drawTile(this.cursorX, 289, this.charCount);
                } else {
                    int handType = 0;
                    switch (GameState.selected) {
                        case 0:
                            handType = 0;
                            break;
                        case 2:
                            handType = 2;
                            break;
                        case 3:
                            handType = 1;
                            break;
                    }
                    loadImageSet((byte) 1);
                    // Each hand type takes a 22-pixel step from 41: 41, 63 or 85.
                    GameState.drawTile(this.cursorX, 196, 41 + (handType * 22));
                }
            }
        } else {
            loadImageSet((byte) 2);
            switch (GameState.selected) {
                case 0:
                    GameState.drawHand(this.cursorX, 217, 233, false);
                    break;
                case 1:
                    GameState.drawTile(this.cursorX, 221, this.charCount);
                    break;
                case 2:
                    GameState.drawHand(this.cursorX, 3, 233, true);
                    break;
                case 3:
                    loadImageSet((byte) 1);
                    GameState.drawTile(this.cursorX, 189, 34);
                    break;
            }
        }
        Image sprite = GameScreen.faceSheet.getImage(8);
        if (!this.doubled) {
            // The sprite is a 4 by 2 grid. blinkTimer % 2 picks the row, so both markers blink
            // together, and column 1 or 0 picks which marker is drawn.
            GameScreen.drawClipped(sprite, (GameScreen.soundOn ? barPoints[this.fadeSpeed][0] : spritePosA[this.fadeSpeed][0]) + this.offsetX, (GameScreen.soundOn ? barPoints[this.fadeSpeed][1] : spritePosA[this.fadeSpeed][1]) + this.offsetY, sprite.getWidth() / 4, (sprite.getHeight() / 2) * (blinkTimer % 2), sprite.getWidth() / 4, sprite.getHeight() / 2);
            GameScreen.drawClipped(sprite, (GameScreen.soundOn ? barPoints[GameState.selected][0] : spritePosA[GameState.selected][0]) + this.offsetX, (GameScreen.soundOn ? barPoints[GameState.selected][1] : spritePosA[GameState.selected][1]) + this.offsetY, 0, (sprite.getHeight() / 2) * (blinkTimer % 2), sprite.getWidth() / 4, sprite.getHeight() / 2);
        } else {
            // When doubled, only the selected marker is drawn, using column 2.
            GameScreen.drawClipped(sprite, (GameScreen.soundOn ? barPoints[GameState.selected][0] : spritePosA[GameState.selected][0]) + this.offsetX, (GameScreen.soundOn ? barPoints[GameState.selected][1] : spritePosA[GameState.selected][1]) + this.offsetY, (sprite.getWidth() / 4) << 1, (sprite.getHeight() / 2) * (blinkTimer % 2), sprite.getWidth() / 4, sprite.getHeight() / 2);
        }
        Image nums = GameScreen.faceSheet.getImage(17);
        Image highlight = GameScreen.faceSheet.getImage(18);
        int digitW = nums.getWidth() / 11;
        int digitH = nums.getHeight();
        int aLen = 0;
        int aAbs = Math.abs(this.delays[0]);
        // These loops count the decimal digits of delays[0], [2] and [3]. A zero value gives
        // length 0, but zero entries are never drawn.
        while (aAbs > 0) {
            aAbs /= 10;
            aLen++;
        }
        int bLen = 0;
        int cLen = 0;
        int bAbs = Math.abs(this.delays[2]);
        int cAbs = Math.abs(this.delays[3]);
        while (bAbs > 0) {
            bAbs /= 10;
            bLen++;
        }
        while (cAbs > 0) {
            cAbs /= 10;
            cLen++;
        }
        // Returning to scene 307 jumps the count-up straight to its end. It also sets timer to 1,
        // which blocks the one-shot reward checks below.
        if (this.returnScene == 307) {
            GameScreen.animTick = 20;
            timer = 1;
            gameMode = 2;
        }
        for (int i = 0; i < 4; i++) {
            if (this.delays[i] != 0) {
                int maxLen = 0;
                int pointIndex = GameScreen.soundOn ? dicePoints[i][1] : bonusGrids[i][1];
                if (GameScreen.soundOn) {
                    if (i > 1) {
                        // Entries 2 and 3 in this layout, and entry 0 in the other layout, are
                        // right-aligned. The x moves left by the sign cell plus one cell per
                        // digit; for example, 3 digits with digitW 10 move it 40 pixels.
                        maxLen = i == 2 ? dicePoints[i][0] - ((bLen + 1) * digitW) : dicePoints[i][0] - ((cLen + 1) * digitW);
                    } else {
                        maxLen = dicePoints[i][0];
                    }
                } else if (i == 0) {
                    maxLen = bonusGrids[i][0] - ((aLen + 1) * digitW);
                } else {
                    maxLen = bonusGrids[i][0];
                }
                if (this.delays[i] > 0) {
                    // A positive value is drawn from the highlight strip and a negative one from
                    // the plain strip. Cell 10 of each strip is the sign glyph drawn just before
                    // the digits.
                    GameScreen.drawClipped(highlight, maxLen + this.offsetX, pointIndex + this.offsetY, digitW * 10, 0, digitW, digitH);
                    // This counts the value up over the animation. It shows delays[i] * animTick /
                    // 20 while animTick climbs to 20; for example, 150 at tick 10 shows 75.
                    drawNumber(highlight, (this.delays[i] * GameScreen.animTick) / 20, maxLen + digitW + this.offsetX, pointIndex + this.offsetY, digitW, digitH, digitW);
                } else {
                    GameScreen.drawClipped(nums, maxLen + this.offsetX, pointIndex + this.offsetY, digitW * 10, 0, digitW, digitH);
                    // The division happens before Math.abs, so a negative value counts up in size
                    // the same way as a positive one: -150 at tick 10 shows 75.
                    drawNumber(nums, Math.abs((this.delays[i] * GameScreen.animTick) / 20), maxLen + digitW + this.offsetX, pointIndex + this.offsetY, digitW, digitH, digitW);
                }
            }
        }
        // The music loop starts only on the frame where animTick is still 0. That is before the
        // increment below, so it fires once per count-up, and never when returning to scene 307.
        if (this.returnScene != 307 && GameScreen.animTick == 0 && (this.score > 0 || this.delays[1] >= 0)) {
            GameCanvas.playSoundLoop(this.resources.sound10);
        }
        blinkTimer++;
        // animTick stops rising at 20, which is the value every count-up and the dialog block
        // below wait for.
        if (GameScreen.animTick < 20) {
            int animTick = GameScreen.animTick + 1;
            GameScreen.animTick = animTick;
            // The sound is stopped one tick before the count-up ends.
            if (animTick == 19) {
                GameCanvas.stopSound();
            }
        }
        if (GameScreen.animTick == 20) {
            if (this.dead || this.hasOffer) {
                drawDialog(graphics, GameScreen.screenHeight() / 2, 20);
            }
            if (this.confirmDialog) {
                drawDialog(graphics, GameScreen.screenHeight() / 2, 36);
            }
            // Outside state 6 the method returns here. That skips the attack, reward and confirm
            // dialogs and also the ready/animating2 dialog at the end.
            if (GameScreen.lastState != 6) {
                return;
            }
            if (this.attacking) {
                drawDialog(graphics, GameScreen.screenHeight() / 2, 22);
            }
            // Confirmation is needed only when the score is 0 or less, dirty2 is clear, no bonus
            // is pending and delays[1] is negative.
            if (this.score <= 0 && !this.dirty2 && this.bonusAmount == 0 && this.delays[1] < 0) {
                this.confirmNeeded = true;
            }
            if (!this.confirmNeeded) {
                switch (this.level) {
                    case 1:
                    case 2:
                        // Each of levels 1 and 2 has its own bit in first. Setting the bit makes
                        // this reward fire only once per level, and only while seat 1 is selected.
                        if (((this.first >> this.level) & 1) == 0 && GameState.selected == 1) {
                            GameCanvas.playSfx(this.resources.sound8);
                            this.first = (byte) (this.first | (1 << this.level));
                            this.ready = true;
                            break;
                        }
                        break;
                }
                // itemIds is indexed with level - 1, so level must be at least 1 here. These two
                // checks only pass on levels 6 and 7.
                if (this.score >= itemIds[(this.level - 1)] && this.bonus4 == this.level && this.bonus4 == 6 && timer == 0 && this.animDone) {
                    GameCanvas.playSfx(this.resources.sound8);
                    this.ready = true;
                    // Raising timer from 0 lets only one of these rewards fire until timer is
                    // reset.
                    timer++;
                }
                // Level 7 also requires that the game is not paused.
                if (this.score >= itemIds[(this.level - 1)] && this.bonus4 == this.level && this.bonus4 == 7 && timer == 0 && this.animDone && !paused) {
                    GameCanvas.playSfx(this.resources.sound8);
                    this.ready = true;
                    timer++;
                }
                // The boss reward fires only if no other reward was readied this frame.
                if (!this.ready && timer == 0 && this.animDone && this.bossPending) {
                    GameCanvas.playSfx(this.resources.sound8);
                    this.animating2 = true;
                    timer++;
                }
            }
            if (this.bonusAmount == 2 || (gameMode == 1 && this.dirty2 && this.score <= 0 && this.delays[1] < 0)) {
                drawDialog(graphics, GameScreen.screenHeight() / 2, 30);
                if (this.animState == 2) {
                    Image yesNo = GameScreen.playerSheet.getImage(5);
                    int offset = GameScreen.soundOn ? 20 : 26;
                    int centerY = GameScreen.screenHeight() / 2;
                    int arrowX = GameScreen.soundOn ? 254 : 193;
                    int arrowY = (centerY + offset) - 63;
                    int ty = centerY + offset;
                    // choice 0 highlights the right-hand button and choice 1 the left-hand one.
                    // Any other value draws no arrow.
                    switch (this.choice) {
                        case 0:
                            GameScreen.drawClipped(yesNo, arrowX, arrowY + 8, 153, 0, 51, 63);
                            drawSpinner(GameScreen.soundOn ? 246 : 185, ty - 11);
                            break;
                        case 1:
                            GameScreen.drawClipped(yesNo, 7, arrowY + 8, 102, 0, 51, 63);
                            drawSpinner(GameScreen.soundOn ? 71 : 52, ty - 11);
                            break;
                    }
                    // The text x moves 49 pixels for odd choices.
                    drawTextLines(graphics, (GameScreen.soundOn ? 32 : 12) + (49 * (this.choice % 2)), centerY - offset + 2);
                }
            }
            if (this.confirmNeeded) {
                drawTransition(graphics, GameScreen.screenHeight() / 2, 36, (byte) 0);
            }
        }
        if (this.ready || this.animating2) {
            drawDialog(graphics, GameScreen.screenHeight() / 2, 22);
        }
    }

    private void drawSlots() {
        // The discard marker is drawn only for a positive cellIndex while slot 3 is not done.
        if (this.cellIndex > 0 && !this.done[3]) {
            loadImageSet((byte) 3);
            GameState.drawTile(this.cellIndex, this.offsetX + (GameScreen.soundOn ? altDiscardPositions[this.direction][0] : cardPosNormal[this.direction][0]), this.offsetY + (GameScreen.soundOn ? altDiscardPositions[this.direction][1] : cardPosNormal[this.direction][1]));
        }
        int baseX = GameScreen.soundOn ? 28 : 32;
        int y = GameScreen.soundOn ? 75 : 189;
        for (int i = 0; i < 6; i++) {
            // The cursor column is drawn raised 10 pixels from source row 26. Done columns use row
            // 52 and the others use row 0, each cell 27 by 26.
            if (this.cursorCol == i) {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(2), baseX + (i * 27) + this.offsetX, (y - 10) + this.offsetY, i * 27, 26, 27, 26);
            } else if (this.done[i]) {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(2), baseX + (i * 27) + this.offsetX, y + this.offsetY, i * 27, 52, 27, 26);
            } else {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(2), baseX + (i * 27) + this.offsetX, y + this.offsetY, i * 27, 0, 27, 26);
            }
        }
    }

    private void advanceTurn() {
        // steps the turn back by one of the four seats
        if (GameState.selected != GameState.dealer && GameState.selected != -1) {
            // Adding 3 and masking with 3 is (turn - 1) mod 4 for turns 0..3, with no negative
            // result; for example, turn 0 gives 3 & 3 = 3 and turn 2 gives 5 & 3 = 1.
            GameState.dealer += 3;
            GameState.dealer &= 3;
        }
        // The boss flag is raised only in state 9, and only after the step has landed on seat 1.
        if (GameScreen.lastState == 9 && GameState.dealer == 1) {
            this.boss = true;
        }
        // Progress is saved before the switch to state 2. saveState writes nothing unless the last
        // state is 6 or 16.
        saveState();
        setNextState(2);
    }

    private void loadCosts() {
        for (int i = 0; i < 6; i++) {
            this.costs[i] = GameCanvas.readBits(255140, i);
        }
    }

    // writes the progress fields to the record store while in game states 6 or 16
    public final void saveState() {
        // Game states other than 6 and 16 are ignored, so nothing is written or saved.
        if (GameScreen.lastState == 6 || GameScreen.lastState == 16) {
            GameCanvas.writeBits(paused ? 1 : 0, 254449, 0);
            GameCanvas.writeBits(this.bonus4, 254468, 0);
            GameCanvas.writeBits(this.menuLevel, 254532, 0);
            GameCanvas.writeBits(this.bonusMask, 254596, 0);
            GameCanvas.writeBits(this.clickSound, 254660, 0);
            GameCanvas.writeBits(this.sound, 254724, 0);
            GameCanvas.writeBits(this.first, 254785, 0);
            GameCanvas.writeBits(this.last, 254804, 0);
            GameCanvas.writeBits(this.score, 254868, 0);
            GameCanvas.writeBits(this.dirty2 ? 1 : 0, 254929, 0);
            GameCanvas.writeBits(this.credits, 254948, 0);
            GameCanvas.writeBits(this.bonus2, 255012, 0);
            GameCanvas.writeBits(this.bonusCount, 255076, 0);
            GameCanvas.writeBits(this.animDone ? 1 : 0, 255521, 0);
            // The record is written once, after every field has been set.
            GameCanvas.saveRecord();
        }
    }

    public final void saveMode() {
        GameCanvas.writeBits(2, 1, 0);
        GameCanvas.writeBits(GameScreen.soundOn ? 1 : 0, 254417, 0);
        GameCanvas.saveRecord();
    }

    public final void toggleMode() {
        // The new setting is written to the record straight away.
        GameScreen.soundOn = !GameScreen.soundOn;
        saveMode();
    }

    private void drawResultList(Graphics graphics) {
        Image backdrop = GameScreen.menuSheet.getImage(30);
        Image numbers = GameScreen.faceSheet.getImage(15);
        drawBottomBar(graphics);
        drawActionButtons(graphics);
        drawTopBar(graphics, GameState.selected == 1 ? GameScreen.screenHeight() - 16 : GameScreen.screenHeight() - 1);
        int uiShift = GameScreen.soundOn ? 41 : 0;
        int yOffset = GameScreen.soundOn ? 60 : 0;
        GameBoard self = this;
        loadImageSet(GameScreen.soundOn ? (byte) 4 : (byte) 2);
        int cardStep = GameScreen.soundOn ? 62 : 45;
        if (GameState.handCode == 1) {
            if (GameScreen.soundOn) {
                GameState.drawColumn(GameState.rowIcons[0], 266, 34, true);
            } else {
                GameState.drawColumn(GameState.rowIcons[0], 203, 34, true);
            }
            for (int i = 3; i >= 0; i--) {
                GameState.drawColumn(GameState.rowIcons[i + 1], ((GameScreen.soundOn ? 12 : 3) + (i * cardStep)) + 2, 34, true);
            }
        } else {
            GameState.setMasks(GameState.cardMasks);
            for (int i2 = 0; i2 < 14; i2++) {
                GameState.drawTile(GameState.cardIcons[i2], ((GameScreen.soundOn ? 12 : 3) + (i2 * ((GameScreen.soundOn ? 21 : 16) - 1))) + 2, 34);
            }
        }
        GameScreen.drawClipped(backdrop, uiShift + 13 + (this.scoreWeightA > 999 ? -8 : 0), 5, 0, 204, 101, 17);
        drawNumber(numbers, this.scoreWeightA, 57 + (this.scoreWeightA < 100 ? numbers.getWidth() / 11 : 0) + uiShift + (this.scoreWeightA > 999 ? -8 : 0), 7, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        GameScreen.drawClipped(backdrop, uiShift + 83, 5, 0, 17, 101, 17);
        GameScreen.drawClipped(backdrop, uiShift + 168, 5, 0, 51, 101, 17);
        drawNumber(numbers, this.goldAmount, uiShift + 201, 7, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        drawSlotIndicator();
        int boxY = GameScreen.soundOn ? 142 : 265;
        GameScreen.drawClipped(backdrop, uiShift + 45, boxY + yOffset, 0, 221, 101, 17);
        GameScreen.drawClipped(numbers, uiShift + 120, boxY + 2 + yOffset, (numbers.getWidth() / 11) * 10, 0, numbers.getWidth() / 11, numbers.getHeight());
        drawNumber(numbers, this.score > 0 ? this.score : 0, 120 + (numbers.getWidth() / 11) + uiShift, boxY + 2 + yOffset, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        // Page count is (cellCount - 1) / perPage + 1, with 5 or 8 rows per page; for example, 9
        // cells at 8 per page give 2 pages. Integer division makes 0 cells give 1 page.
        drawScrollBar(graphics, 67, GameScreen.soundOn ? 130 : 197, ((this.cellCount - 1) / (GameScreen.soundOn ? 5 : 8)) + 1);
        graphics.setColor(11394815);
        int yOffset2 = 0;
        int c = this.albumScroll * (GameScreen.soundOn ? 5 : 8);
        // A page starts at albumScroll * perPage and stops at the first negative cell value or
        // after perPage rows. cellValues must hold a negative entry or have room past each full
        // page.
        while (c < (this.albumScroll + 1) * (GameScreen.soundOn ? 5 : 8) && this.cellValues[c] >= 0) {
            int type = this.cellValues[c];
            // This reads as (cursor2 < 0 and the slot empty) or c != 0. Only the first cell can
            // take the special row below.
            if (this.cursor2 < 0 && this.slots[GameState.selected].unlocked <= 0 || c != 0) {
                // Each type's text starts at line (type + 2) * 4.
                graphics.drawString(this.textRenderer.getLine(((type + 3) - 1) << 2), uiShift + 8, yOffset2 + 75, 20);
                // Prices are read at (type - 1) * 81, so type must be at least 1.
                graphics.drawString(new StringBuffer().append("").append(GameState.numbers[(type - 1) * 81]).toString(), uiShift + 140, yOffset2 + 75, 24);
            } else {
                boolean showIcon = this.cursor2 >= 0;
                graphics.drawString(showIcon ? this.textRenderer.getLine(this.cursor2 << 2) : "\u5929\u542c", uiShift + 8, 0 + 75, 20);
                // A non-negative cursor2 shows 168, 158 or 108 for cursor values 0 to 2 and 0
                // above that. A negative cursor2 shows 32.
                graphics.drawString(new StringBuffer().append("").append(showIcon ? this.cursor2 == 0 ? 168 : this.cursor2 == 1 ? 158 : this.cursor2 == 2 ? 108 : 0 : 32).toString(), uiShift + 140, 0 + 75, 24);
            }
            graphics.drawString(new StringBuffer().append("x").append(this.doubled ? 3 : 1).toString(), uiShift + 160, yOffset2 + 75, 24);
            graphics.drawString("\u756a", uiShift + 180, yOffset2 + 75, 24);
            // Rows are 24 pixels apart.
            yOffset2 += 24;
            c++;
        }
        drawSpinner(GameScreen.soundOn ? 12 : 110, yOffset + (GameScreen.soundOn ? 145 : 284 + (GameState.selected == 1 ? 0 : 8)));
        if (errorShown) {
            drawDialog(graphics, GameScreen.screenHeight() / 2, 20);
        }
        if (albumFull) {
            drawDialog(graphics, GameScreen.screenHeight() / 2, 20);
        }
    }

    private void drawCardRow(Graphics graphics) {
        if (GameScreen.soundOn) {
            graphics.setColor(this.bgColor);
            graphics.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
            Image backdrop = GameScreen.buildSheet.getImage(1 + ((this.level - 1) / 2));
            int drawOffsetX = 0;
            graphics.drawImage(backdrop, 60, ((320 - backdrop.getHeight()) / 2) - 15, 20);
        } else {
            drawCornerFrame(graphics);
        }
        drawTurnCounter(graphics);
        int baseX = GameScreen.soundOn ? 52 : 32;
        int rowY = GameScreen.soundOn ? 1 : 11;
        int rowStep = GameScreen.soundOn ? 60 : 70;
        int counts0 = -1;
        int counts1 = -1;
        int counts2 = -1;
        int counts3 = -1;
        int typeIndex = 0;
        Image digits = GameScreen.mapSheet.getImage(5);
        int digitW = digits.getWidth() / 11;
        int digitH = digits.getHeight() - 12;
        GameScreen.drawClipped(digits, baseX - 37, rowY + (rowStep * 0), digitW << 3, 0, digitW, digitH);
        // The digit cell chosen is the level number itself.
        GameScreen.drawClipped(digits, baseX - 37, rowY + (rowStep * 1), digitW * this.level, 0, digitW, digitH);
        GameScreen.drawClipped(digits, baseX - 37, rowY + (rowStep * 2), digitW * 9, 0, digitW, digitH);
        GameScreen.drawClipped(digits, baseX - 37, rowY + (rowStep * 3), digitW * 10, 0, digitW, digitH);
        loadImageSet(GameScreen.soundOn ? (byte) 2 : (byte) 3);
        for (int i = 0; i < GameState.moveLogSize; i++) {
            // The low 4 bits pick the row: type 0 goes to row 0, 3 to row 1, 2 to row 2 and 1 to
            // row 3. Other values keep the previous row and count.
            switch (GameState.moveLog[i] & 15) {
                case 0:
                    counts0++;
                    typeIndex = counts0;
                    rowY = (GameScreen.soundOn ? 1 : 11) + (rowStep * 0);
                    break;
                case 1:
                    counts1++;
                    typeIndex = counts1;
                    rowY = (GameScreen.soundOn ? 1 : 11) + (rowStep * 3);
                    break;
                case 2:
                    counts2++;
                    typeIndex = counts2;
                    rowY = (GameScreen.soundOn ? 1 : 11) + (rowStep * 2);
                    break;
                case 3:
                    counts3++;
                    typeIndex = counts3;
                    rowY = (GameScreen.soundOn ? 1 : 11) + (rowStep * 1);
                    break;
            }
            // Each row holds 11 items. Index 11 and above wraps to column 0, moved down by
            // rowOffset.
            GameState.drawTile(GameState.discardTiles[i], baseX + ((typeIndex > 10 ? typeIndex - 11 : typeIndex) * (GameState.tileWidth - 1)), typeIndex > 10 ? rowY + GameState.tileHeight : rowY);
            if (cellFlags[i]) {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(14), baseX + ((typeIndex > 10 ? typeIndex - 11 : typeIndex) * (GameState.tileWidth - 1)), typeIndex > 10 ? (rowY + (GameState.tileHeight - 7)) + GameState.tileHeight : rowY + (GameState.tileHeight - 7), 0, 0, GameState.tileWidth, 7);
            }
        }
    }

    public final void updateSelection() {
        // dialogX is a three-step selector: 0 picks a cell, 1 picks an entry inside it, and 2
        // cycles the entries.
        switch (this.dialogX) {
            case 0:
                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                    case -7:
                        this.dirty = false;
                        GameCanvas.playSfx(this.resources.sound7);
                        if (GameScreen.lastState == 17) {
                            this.resources.menuState = 1;
                            return;
                        }
                        this.mode = 1;
                        return;
                    case -6:
                        break;
                    case -5:
                        break;
                    case -4:
                        GameCanvas.playSfx(null);
                        // The grid is 8 wide over cells 0..14. A row is only added while the cell
                        // is 6 or less, so the result stays at most 14.
                        if (this.cellCount2 <= 6) {
                            this.cellCount2 += 8;
                            return;
                        }
                        return;
                    case -3:
                        GameCanvas.playSfx(null);
                        if (this.cellCount2 >= 8) {
                            this.cellCount2 -= 8;
                            return;
                        }
                        return;
                    case -2:
                        GameCanvas.playSfx(null);
                        this.cellCount2 = GameCanvas.nextIndex(this.cellCount2, 15, true);
                        return;
                    case -1:
                        GameCanvas.playSfx(null);
                        this.cellCount2 = GameCanvas.prevIndex(this.cellCount2, 15, true);
                        return;
                    case 50:
                        GameCanvas.playSfx(null);
                        this.cellCount2 = GameCanvas.prevIndex(this.cellCount2, 15, true);
                        return;
                    case 52:
                        GameCanvas.playSfx(null);
                        if (this.cellCount2 >= 8) {
                            this.cellCount2 -= 8;
                            return;
                        }
                        return;
                    case 53:
                        break;
                    case 54:
                        GameCanvas.playSfx(null);
                        if (this.cellCount2 <= 6) {
                            this.cellCount2 += 8;
                            return;
                        }
                        return;
                    case 56:
                        GameCanvas.playSfx(null);
                        this.cellCount2 = GameCanvas.nextIndex(this.cellCount2, 15, true);
                        return;
                    default:
                        return;
                }
                // Keys -6, -5 and 53 break out of the switch to reach this point and move into
                // step 1.
                this.dialogX = 1;
                // Cell c owns the entries indexMap[c] to indexMap[c+1] - 1, so indexMap needs at
                // least 16 entries.
                this.dialogY = this.indexMap[this.cellCount2] + 1;
                this.comboCount = this.indexMap[this.cellCount2];
                GameCanvas.playSfx(this.resources.sound7);
                return;
            case 1:
                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                    case -7:
                        GameCanvas.playSfx(this.resources.sound7);
                        this.dialogX = 0;
                        return;
                    case -6:
                    case -5:
                        GameCanvas.playSfx(this.resources.sound7);
                        this.dialogX = 2;
                        return;
                    case -4:
                        GameCanvas.playSfx(null);
                        this.cellCount2 = GameCanvas.nextIndex(this.cellCount2, 15, true);
                        this.dialogY = this.indexMap[this.cellCount2] + 1;
                        this.comboCount = this.indexMap[this.cellCount2];
                        return;
                    case -3:
                        GameCanvas.playSfx(null);
                        this.cellCount2 = GameCanvas.prevIndex(this.cellCount2, 15, true);
                        this.dialogY = this.indexMap[this.cellCount2] + 1;
                        this.comboCount = this.indexMap[this.cellCount2];
                        return;
                    case -2:
                        GameCanvas.playSfx(null);
                        this.comboCount++;
                        // In step 1 the entry is clamped at both ends of the cell's range.
                        if (this.comboCount > this.indexMap[this.cellCount2 + 1] - 1) {
                            this.comboCount = this.indexMap[this.cellCount2 + 1] - 1;
                            return;
                        }
                        return;
                    case -1:
                        GameCanvas.playSfx(null);
                        this.comboCount--;
                        if (this.comboCount < this.indexMap[this.cellCount2]) {
                            this.comboCount = this.indexMap[this.cellCount2];
                            return;
                        }
                        return;
                    case 50:
                        GameCanvas.playSfx(null);
                        this.comboCount--;
                        if (this.comboCount < this.indexMap[this.cellCount2]) {
                            this.comboCount = this.indexMap[this.cellCount2];
                            return;
                        }
                        return;
                    case 52:
                        break;
                    case 53:
                        GameCanvas.playSfx(this.resources.sound7);
                        this.dialogX = 2;
                        return;
                    case 54:
                        GameCanvas.playSfx(null);
                        this.cellCount2 = GameCanvas.nextIndex(this.cellCount2, 15, true);
                        this.dialogY = this.indexMap[this.cellCount2] + 1;
                        this.comboCount = this.indexMap[this.cellCount2];
                        return;
                    case 56:
                        GameCanvas.playSfx(null);
                        this.comboCount++;
                        if (this.comboCount > this.indexMap[this.cellCount2 + 1] - 1) {
                            this.comboCount = this.indexMap[this.cellCount2 + 1] - 1;
                            return;
                        }
                        return;
                    default:
                        return;
                }
                // Key 52 in step 1 breaks out of the switch to reach this point, which moves to
                // the previous cell.
                GameCanvas.playSfx(null);
                this.cellCount2 = GameCanvas.prevIndex(this.cellCount2, 15, true);
                this.dialogY = this.indexMap[this.cellCount2] + 1;
                this.comboCount = this.indexMap[this.cellCount2];
                return;
            case 2:
                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                    case -7:
                        GameCanvas.playSfx(this.resources.sound7);
                        this.dialogX = 1;
                        this.dialogY = this.indexMap[this.cellCount2] + 1;
                        return;
                    case -4:
                    case 54:
                        GameCanvas.playSfx(null);
                        // In step 2 the entry wraps: after the last entry comes the first, and
                        // before the first comes the last.
                        if (this.comboCount < this.indexMap[this.cellCount2 + 1] - 1) {
                            this.comboCount++;
                            return;
                        } else {
                            this.comboCount = this.indexMap[this.cellCount2];
                            return;
                        }
                    case -3:
                    case 52:
                        GameCanvas.playSfx(null);
                        if (this.comboCount > this.indexMap[this.cellCount2]) {
                            this.comboCount--;
                            return;
                        }
                        this.comboCount = this.indexMap[this.cellCount2 + 1] - 1;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
