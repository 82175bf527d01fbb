package game;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dralatec.pub.GameCanvas;

/**
 * 游戏画布类 - 包含游戏状态切换和画面绘制逻辑。
 * 实现了 {@link Canvas} 和 {@link Runnable} 接口。
 */
public final class GameBoard extends Canvas implements Runnable {
    private GameScreen resources;
    private int state;
    private static int screenId;
    public static int sceneId;
    private static int timer;
    /** 提示信息停留计时 */
    private static int animFrame2;
    private static int frameCounter;
    /** 闪烁计时器（0-9循环） */
    private static int blinkTick;
    /** 面板滑入滑出的 Y 轴位移量 */
    private static int cameraY;
    /** 加载图标旋转帧 */
    private static int iconFrame;
    private static int gameMode;
    private Calendar calendar;
    public static logic.Slot player;
    public static int cursor3;
    byte transitionPhase;
    private byte animState;
    int cellCount;
    /** 当前选中项索引 */
    private int cursor;
    private int titleIndex;
    int progress;
    private int menuChoice;
    private int scrollLine;
    int cellCount2;
    int comboCount;
    public static int random;
    private int bonusCount;
    private int choiceIndex;
    int bonusCount2;
    public boolean lifeBet;
    int credits;
    int score;
    int creditsRight;
    int stageIndex;
    boolean confirmed2;
    private boolean flag5;
    private boolean pendingChoice;
    private boolean flag6;
    private boolean flag4;
    private boolean gambleStarted;
    private boolean done2;
    private boolean flag3;
    private boolean flag7;
    private boolean optionHidden;
    private boolean bonused2;
    private boolean inputLocked;
    private com.dralatec.pub.TextLines textLines;
    private com.dralatec.pub.TextLines textLines2;
    private int savedSceneId;
    private int flag;
    private int flag2;
    private static int[][] effectTable = {{10, 160}, {50, 110}, {100, 140}, {140, 70}, {185, 30}};
    private static String[] stickerNames = {"新手村", "竹林小镇", "江南水乡", "塞北荒原", "京城雀馆"};
    private static int[] parserSizes = {7, 7, 8, 8};
    public static int[][] parserMap;
    // Side-panel entry codes per menu (default/500, 101, 321, 501): 0 resume, 1 help, 2 rules,
    // 3 main menu, 4 quit, 7 back to map, 8 ranking; 5/10 and 6/11 are sound and music on/off.
    public static int[][] colorSets = {{0, 5, 6, 1, 2, 3, 4}, {0, 5, 6, 1, 2, 3, 4}, {0, 5, 6, 7, 1, 2, 3, 4}, {0, 5, 6, 8, 1, 2, 3, 4}};

    private void drawTopBar(Graphics g) {
        // When soundOn is set the layout shifts: the bar moves right 23 and up 20, and the source
        // of the bottom image moves from x 22 to 0.
        int bottomX = (GameScreen.soundOn ? 23 : 0);
        int bottomY = (GameScreen.soundOn ? -20 : 0);
        Image bottom = GameScreen.mapSheet.getImage(9);
        GameScreen.drawClipped(bottom, 0, bottomY, GameScreen.soundOn ? 0 : 22, 0, bottom.getWidth(), bottom.getHeight());

        GameScreen.drawClipped(GameScreen.mapSheet.getImage(3), effectTable[0][0] + bottomX, effectTable[0][1] + bottomY, 0, 0, 49, 1000);
        g.drawImage(GameScreen.mapSheet.getImage(1), 2, 1, 20);


        int top;
        // Each title is a 13-pixel row in image 10; indexes outside 0 to 4 show the first title.
        switch (titleIndex) {
            case 0: top = 0; break;
            case 1: top = 13; break;
            case 2: top = 26; break;
            case 3: top = 39; break;
            case 4: top = 52; break;
            default: top = 0; break;
        }
        GameScreen.drawClipped(GameScreen.mapSheet.getImage(10), 8, 4, 0, top, 65, 13);
        int joystickX = (GameScreen.soundOn ? 296 : 215);
        int joystickY = (GameScreen.soundOn ? 116 : 193);

        g.drawImage(GameScreen.mapSheet.getImage(2), joystickX, joystickY, 20);
        int charX = (GameScreen.soundOn ? 304 : 223);
        int charY = (GameScreen.soundOn ? 124 : 202);
        GameScreen.drawClipped(GameScreen.mapSheet.getImage(12), charX, charY, 12 * bonusCount, 0, 12, 64);
        drawActionButtons(g);
        if (bonus4 != 0) {
            // One extra strip is drawn for each two units of creditsRight, rounded up; 3 gives 2
            // strips, from effectTable rows 1 and 2.
            for (int i = 1; i <= (bonus4 + 1) / 2; i++) {
                GameScreen.drawClipped(GameScreen.mapSheet.getImage(3), effectTable[i][0] + bottomX, effectTable[i][1] + bottomY, i * 49, 0, 49, 1000);
            }
        }


        // The do-while counts at least one digit, so a score of 0 still takes one 6-pixel slot;
        // 1234 gives 4 digits and the icon sits 2 + 24 + 8 pixels left of the right edge.
        int numDigits=0;
        int num=score;
        do {
            num /= 10;
            numDigits++;
        } while (num > 0);
        int cx = GameScreen.screenWidth() - 2 - (numDigits * 6) - 8;
        GameScreen.drawClipped(GameScreen.faceSheet.getImage(15), cx, 1, 80, 0, 8, 12);
        drawNumber(GameScreen.faceSheet.getImage(15), score, cx + 8, 1, 8, 12, 6);

    }

    public final void drawSpinner(int i, int i2) {
        Image loadingIcon = GameScreen.mapSheet.getImage(4);
        // The icon is two frames side by side; iconFrame runs 0 to 3 and is halved, so each frame
        // shows for two calls.
        GameScreen.drawClipped(loadingIcon, i, i2, loadingIcon.getWidth() / 2 * (iconFrame / 2), 0, loadingIcon.getWidth() / 2, loadingIcon.getHeight());
        iconFrame = ++iconFrame % 4;
    }

    private void drawActionButtons(Graphics g) {
        Image buttonImage = GameScreen.menuSheet.getImage(18);
        int buttonY=(GameScreen.soundOn ? 225 : 305);
        switch (screenId) {
            case 100:
                if(GameScreen.soundOn){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 0, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 0, 28, 14);
                }
                break;
            case 101:
                if(GameScreen.soundOn){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 0, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 0, 28, 14);
                }
                break;
            case 102:
                if(GameScreen.soundOn){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 0, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 0, 28, 14);
                }
                break;
            case 110:
                if(GameScreen.soundOn){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 154, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 154, 28, 14);
                }
                break;
            case 111:
                if(GameScreen.soundOn){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 140, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 140, 28, 14);
                }
                break;
            case 112:
                if(GameScreen.soundOn){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 154, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 154, 28, 14);
                }
                break;
            case 120:
                switch (sceneId) {
                    case 400:
                        // timer cycles 0 to 3, so the hint switches between rows 9 and 13 every
                        // two frames.
                        timer = ++timer % 4;
                        if(GameScreen.soundOn){
                            GameScreen.drawClipped(buttonImage, 260, 225, 0, 14 * (timer < 2 ? 9 : 13), 56, 14);
                        }else{
                            GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 14 * (timer < 2 ? 9 : 13), 56, 14);
                        }
                        break;
                }
                break;
            case 125:

                switch (sceneId) {
                    case 303:
                        if(GameScreen.soundOn){
                            GameScreen.drawClipped(buttonImage, 260, 2, 0, 84, 56, 14);
                        }else{
                            GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 84, 56, 14);
                        }
                        break;
                    case 305:
                        if (!inputLocked && GameScreen.animTick > 0) {
                            if (awaitingChoice || flag3) {
                                if(GameScreen.soundOn){
                                    GameScreen.drawClipped(buttonImage, 260, 36, 0, 196, 56, 14);
                                }else{
                                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 196, 56, 14);
                                }
                            } else if (!optionHidden) {
                                if(GameScreen.soundOn){
                                    GameScreen.drawClipped(buttonImage, 260, 36, 0, 84, 56, 14);
                                }else{
                                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 84, 56, 14);
                                }
                            }
                        }
                        break;
                }

                // This small marker shows only at stage 1 in scene 300 while the player is not
                // ready; it is placed at the right or left bottom corner by soundOn.
                if (logic.GameState.phase == 1 && sceneId == 300 && !player.locked) {
                    g.setColor(14807686);
                    if(GameScreen.soundOn){
                        g.fillTriangle(GameScreen.screenWidth() - 7, GameScreen.screenHeight(), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 3, GameScreen.screenWidth() - 1, GameScreen.screenHeight());
                    }else{
                        g.fillTriangle(1, GameScreen.screenHeight(), 4, GameScreen.screenHeight() - 3, 7, GameScreen.screenHeight());
                    }
                }
                break;
        }

        int patternX=(GameScreen.soundOn ? 288 : 208);
        int patternY=(GameScreen.soundOn ? 260 : 180);
        switch (screenId) {
            case 100:
                if(GameScreen.soundOn){
                    GameScreen.drawClipped(buttonImage, 288, 14, 0, 42, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, patternX, buttonY, 0, 42, 28, 14);
                }
                break;
            case 101:
                if(GameScreen.soundOn){
                    GameScreen.drawClipped(buttonImage, 288, 14, 0, 42, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, patternX, buttonY, 0, 42, 28, 14);
                }
                break;
            case 102:
                if(GameScreen.soundOn){
                    GameScreen.drawClipped(buttonImage, 288, 14, 0, 42, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, patternX, buttonY, 0, 42, 28, 14);
                }
                break;
            case 110:
            case 112:
                if(GameScreen.soundOn){
                    if (mode == 2)
                        GameScreen.drawClipped(buttonImage, 260, 2, 0, 70, 56, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, patternY, buttonY, 0, 70, 56, 14);
                }
                break;
            case 125:
                switch (sceneId) {
                    case 303:
                        if (GameScreen.lastState == 6){
                            if(GameScreen.soundOn){
                                GameScreen.drawClipped(buttonImage, 260, 225, 0, 70, 56, 14);
                            }else{
                                GameScreen.drawClipped(buttonImage, patternY, buttonY, 0, 70, 56, 14);
                            }
                        } else {
                            if(GameScreen.soundOn){
                                GameScreen.drawClipped(buttonImage, 260, 225, 0, 98, 56, 14);
                            }else{
                                GameScreen.drawClipped(buttonImage, patternY, buttonY, 0, 98, 56, 14);
                            }
                        }
                        break;
                    case 305:
                        // No hint is drawn here once the balance reaches 0.
                        if (GameScreen.animTick > 0)
                            if (GameScreen.lastState == 6){
                                if(GameScreen.soundOn){
                                    GameScreen.drawClipped(buttonImage, 260, 225, 0, 70, 56, 14);
                                }else{
                                    GameScreen.drawClipped(buttonImage, patternY, buttonY, 0, 70, 56, 14);
                                }
                            } else {
                                if(GameScreen.soundOn){
                                    GameScreen.drawClipped(buttonImage, 260, 225, 0, 98, 56, 14);
                                }else{
                                    GameScreen.drawClipped(buttonImage, patternY, buttonY, 0, 98, 56, 14);
                                }
                            }
                        break;
                    case 307:
                        if (logic.GameState.selected == 1)
                            GameScreen.drawClipped(buttonImage, patternY, buttonY, 0, 112, 56, 14);
                        break;
                    case 310:
                        GameScreen.drawClipped(buttonImage, patternX, buttonY, 0, 42, 28, 14);
                        break;
                }
                break;
        }

        if (state == 1) {
            if (mode == 2) {
                Image imageTmp = GameScreen.faceSheet.getImage(15);
                // Image 15 holds eleven equal glyphs: digits in slots 0 to 9 and a prefix sign in
                // slot 10.
                int charW = imageTmp.getWidth() / 11;
                int charH = imageTmp.getHeight();
                int chargePatternX =(GameScreen.soundOn ? 70 : 45);
                GameScreen.drawClipped(imageTmp, chargePatternX + 31, buttonY, charW * 10, 0, charW, charH);
                drawNumber(imageTmp, score, chargePatternX + charW + 31, buttonY, charW, charH, charW);
            }
        }
    }

    private void drawSidePanel(Graphics g) {
        int panelX =(GameScreen.soundOn ? GameScreen.screenWidth() - 71 : 0);
        int bgIdx = 0;
        Image bgTile = GameScreen.mapSheet.getImage(0);
        int DIRECT = 0;
        // DIRECT selects which row of parserSizes and parserMap lists the panel entries; screens
        // and scenes not listed here use row 0.
        switch (screenId) {
            case 101:
                DIRECT = 1;
                break;
            case 125:

                switch (sceneId) {
                    case 321:
                        DIRECT = 2;
                        break;
                    case 500:
                        break;
                    case 501:
                        DIRECT = 3;
                        break;
                }

                break;
        }
        // The panel height grows by 16 pixels per entry past two; with parserSizes 4 the top is
        // screenHeight - (38 + 32) = screenHeight - 70.
        int DIRECTx = GameScreen.screenHeight() - (38 + ((parserSizes[DIRECT] - 2) << 4));
        g.drawImage(bgTile, panelX + 0, DIRECTx + 1, 20);
        com.dralatec.graphics.ImageUtil.drawRegion(bgTile, panelX + 0, DIRECTx + 19 + ((parserSizes[DIRECT] - 2) << 4), 0, 0, 200, 19, 1);
        for (int i = 0; i < parserSizes[DIRECT] - 2; i++)
            GameScreen.drawClipped(bgTile, panelX + 0, DIRECTx + 19 + (i << 4) + 1, 0, 19, 1000, 1000);
        g.setColor(32459);
        g.fillRoundRect(panelX+4, DIRECTx + (16 * cursorPosition) + 4, 64, 15, 4, 4);
        for (int i = 0; i < parserSizes[DIRECT]; i++) {
            // Icon values above 9 move back 5 rows in the icon strip, so values 10 and up share
            // rows 5 and up with lower values.
            if (colorSets[DIRECT][i] > 9) {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(9), panelX + 5, DIRECTx + i * 16 + 5, 0, 16 * (colorSets[DIRECT][i] - 5), 1000, 16);
            } else {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(9), panelX + 5, DIRECTx + i * 16 + 5, 0, 16 * colorSets[DIRECT][i], 1000, 16);
            }
            if (i == cursorPosition) {
                // Column 0 of the label image is the highlighted look and column 49 the normal
                // look; each row is 13 pixels high, indexed by the entry value.
                GameScreen.drawClipped(GameScreen.menuSheet.getImage(8), panelX + 18, DIRECTx + 16 * cursorPosition + 5, 0, colorSets[DIRECT][cursorPosition] * 13, 49, 13);
            } else {
                GameScreen.drawClipped(GameScreen.menuSheet.getImage(8), panelX + 18, DIRECTx + i * 16 + 5, 49, colorSets[DIRECT][i] * 13, 49, 13);
            }
        }
        int DIRECTx2 = DIRECTx + 1;
        // 面板顶部的时钟
        Graphics graphics = g;
        GameBoard _this = this;
        int istime=(GameScreen.soundOn ? GameScreen.screenWidth() - 71 : 0), leftX;
        _this.calendar.setTime(new Date());
        // Calendar field 11 is HOUR_OF_DAY and 12 is MINUTE.
        int h = _this.calendar.get(1 + 10);
        // After this reduction h is always 0 to 11, so the test below never finds h > 11 and
        // always draws the first indicator frame.
        h = h > 11 ? h - 12 : h;
        int m = _this.calendar.get(1 + 11);
        graphics.drawImage(GameScreen.faceSheet.getImage(19), leftX = istime + 5, DIRECTx2 - 16, 20);
        if (h > 11)
            GameScreen.drawClipped(GameScreen.faceSheet.getImage(3), leftX + 22, DIRECTx2 - 11, 0 + 11, 0, 11, 1000);
        else
            GameScreen.drawClipped(GameScreen.faceSheet.getImage(3), leftX + 22, DIRECTx2 - 11, 0, 0, 11, 1000);
        // Each digit is 4 by 6 pixels taken from image 20; hours and minutes are drawn as two
        // fixed digits each, so 9:05 shows as 09 05.
        _this.drawNumber(GameScreen.faceSheet.getImage(20), h / 10, leftX + 36, DIRECTx2 - 11, 0 + 4, 0 + 6, 5);
        _this.drawNumber(GameScreen.faceSheet.getImage(20), h % 10, leftX + 41, DIRECTx2 - 11, 0 + 4, 0 + 6, 5);
        _this.drawNumber(GameScreen.faceSheet.getImage(20), m / 10, leftX + 50, DIRECTx2 - 11, 0 + 4, 0 + 6, 5);
        _this.drawNumber(GameScreen.faceSheet.getImage(20), m % 10, leftX + 55, DIRECTx2 - 11, 0 + 4, 0 + 6, 5);
        // The colon shows on one frame in ten, since blinkTick runs 0 to 9.
        if ((blinkTick = ++blinkTick % 10) < 1)
            GameScreen.drawClipped(GameScreen.faceSheet.getImage(20), leftX + 45, DIRECTx2 - 11, 0 + 4 * 10, 0, 0 + 4, 0 + 6);
        if (confirmed2) {
            drawTransition(g, GameScreen.screenHeight() / 2, GameScreen.screenHeight() / 2 - GameScreen.menuSheet.getImage(21).getHeight(), (byte) 1);
            if (mode == 2) {
                resources.drawList(g);
            }
        }
        if (showingDialog) {
            drawTransition(g, GameScreen.screenHeight() / 2, 36, (byte) 0);
        }
        if (done2) {
            drawDialog(g, GameScreen.screenHeight() / 2, 20);
        }

    }

    private void drawMessageList(Graphics g, int x) {
        int y = 0;
        // Two lines are shown starting at scrollLine; a line whose index equals lineCount is
        // skipped and no space is left for it.
        for (int i = this.animFrame4; i < this.animFrame4 + 2; i++) {
            if (i != fontSmall.lineCount) {
                g.drawString(fontSmall.getLine(i), 1, x - 18 - 1 + y, 20);
                y += 20;
            }
        }
        GameScreen.drawClipped(GameScreen.playerSheet.getImage(5), (GameScreen.soundOn ? 274 : 194) + 4, (GameScreen.soundOn ? 175 : 255), 9 * 17, 0, 51, 2 * 30 + 3);
        int setX=(GameScreen.soundOn ? 274 : 194) - 5;
        Image spinner = GameScreen.mapSheet.getImage(4);
        drawSpinner(setX + 4, GameScreen.screenHeight() - 2 - spinner.getHeight());
    }

    /** 面板过渡：阶段 0 展开，阶段 1 收起并执行后续动作，阶段 2 显示面板内容 */
    private void drawTransition(Graphics g, int x, int y, byte indices) {
        // cameraY is shared by every panel, so phase 1 must run until it returns to 0 before
        // another panel opens, or the new one starts part open.
        switch (mode) {
            case 0:
                // choiceIndex is cleared on every opening frame, so each Yes/No prompt starts on
                // "No" (index 0).
                if (drawSlideBar(g, x, y, (byte) 0, indices))
                    mode = 2;
                confirmChoice = 0;
                break;
            case 1:
                // All panel flags and counters are cleared only after the close animation ends;
                // the follow-up action then depends on screenId and sceneId as they were when the
                // close began.
                if (drawSlideBar(g, x, y, (byte) 1, indices)) {
                    mode = 0;
                    confirmed2 = false;
                    showingDialog = false;
                    cellCount2 = 0;
                    comboCount = 0;
                    dialogX = 0;
                    dialogY = 0;
                    confirmNeeded = false;
                    noticeShown = false;
                    switch (screenId) {
                        case 102:
                            // The state is saved before the menu choice runs, so both "continue"
                            // (0) and "stop" (1) keep the current progress.
                            saveState();
                            switch (dialogType) {
                                case 0:
                                    GameScreen.setPendingState(2);
                                    resetSelection();
                                    GameScreen.cursorIndex = 0;
                                    resources.scrollRow = 0;
                                    break;
                                case 1:
                                    GameCanvas.requestStop();
                                    break;
                            }
                            break;
                        case 103:
                            setNextState(2);
                            break;
                        case 104:
                            changeState(100);
                            break;
                        case 105:
                            changeState(100);
                            break;
                        case 106:
                            timer++;
                            // Reaching stageIndex 4 ends the run: the stage moves past 4 and the
                            // next state is set to 0, in place of giving another bonus.
                            if (last != 4) {
                                flag6 = true;
                                bonusCount++;
                            } else if (last == 4) {
                                flag6 = false;
                                last++;
                                setNextState(0);
                            }
                            saveState();
                            break;
                        case 110:

                            setNextState(0);
                            break;
                        case 112:
                            changeState(110);
                            break;
                        case 125:

                            switch (sceneId) {
                                case 305:
                                    // choiceIndex 0 is the "No" line of the bet prompt drawn in
                                    // phase 2; any other value takes the "Yes" branch that starts
                                    // the gamble.
                                    if (confirmChoice == 0) {
                                        dirty2 = false;
                                        bonusAmount = 2;
                                        score = 1000;
                                        loadSet(13);
                                        break;
                                    }
                                    adjustRating(100);

                                    dirty2 = true;
                                    credits = level;

                                    bonusAmount = 1;
                                    gameMode = 1 + 1;
                                    gambleStarted = true;
                                    animState = 0;
                                    GameCanvas.playSfx(resources.sound3);

                                    break;
                                case 311:
                                    handleState(300);
                                    break;
                                case 321:
                                case 500:
                                case 501:
                                    switch (dialogType) {
                                        case -1:
                                            handleState(300);
                                            break;
                                        case 0:
                                            saveState();
                                            GameScreen.setPendingState(2);
                                            resetSelection();
                                            GameScreen.cursorIndex = 0;
                                            resources.scrollRow = 0;
                                            break;
                                        case 1:
                                            GameCanvas.requestStop();
                                            break;
                                        case 2:
                                            setNextState(0);
                                            break;
                                    }
                                    break;
                                case 324:
                                    sceneId = returnScene;
                                    break;
                            }

                            break;
                        case 126:
                            changeState(120);
                            break;
                    }
                    // This second switch runs after the screenId switch, so a sceneId changed
                    // there (for example restored to savedSceneId) is the one tested here.
                    switch (sceneId) {
                        case 202:
                            // pendingChoice sends control to one of three scenes chosen by random;
                            // if random is not 0, 1 or 2, nothing is done and pendingChoice stays
                            // cleared.
                            if (hurry) {
                                hurry = false;
                                switch (bonus3) {
                                    case 0:
                                        handleState(203);

                                        break;
                                    case 1:
                                        handleState(204);

                                        break;
                                    case 2:
                                        handleState(206);
                                        break;
                                }
                            } else
                                sceneId = returnScene;
                            break;
                        case 402:
                            sceneId = returnScene;
                            break;
                    }
                }
                break;
            case 2:
                drawSlideBar(g, x, y, (byte) 2, indices);
                g.setColor(16777215);
                switch (state) {
                    case 0:
                        switch (screenId) {
                            case 102:

                                g.drawString("自动保存成功", GameScreen.screenWidth() / 2, x - 9, 17);
                                tickMessage();
                                break;
                            case 103:

                                g.drawString(imageSetA.getLine(level - 1), GameScreen.screenWidth() / 2, x - 8, 17);
                                tickMessage();
                                break;
                            case 104:

                                g.drawString(stickerNames[(bonus4 + 1) / 2] + "已解锁",
                                        GameScreen.screenWidth() / 2, x - 8, 17);
                                tickMessage();
                                break;
                        }
                        break;
                    case 2:
                        switch (screenId) {
                            case 126:
                                drawMessageList(g, x);
                                break;
                        }
                        switch (sceneId) {
                            case 305:
                                if (confirmNeeded) {
                                    g.drawString("钱已输光，是否赌命？", GameScreen.screenWidth() / 2, x - 27, 17);
                                    g.drawString("否", GameScreen.screenWidth() / 2, x, 17);
                                    // The Yes line is y/2 below No, and the cursor moves by y/2
                                    // per choiceIndex, so the cursor lines up with the two choices
                                    // only for indices 0 and 1.
                                    g.drawString("是", GameScreen.screenWidth() / 2, x + y / 2, 17);
                                    drawPointer(g, GameScreen.screenWidth() / 2 - 18, x + 5 + y / 2 * confirmChoice);
                                }
                                break;
                            case 311:
                                g.drawString("不再弹出听牌指令", GameScreen.screenWidth() / 2, x - 27, 17);
                                g.drawString("否", GameScreen.screenWidth() / 2, x, 17);
                                g.drawString("是", GameScreen.screenWidth() / 2, x + y / 2, 17);
                                drawPointer(g, GameScreen.screenWidth() / 2 - 18, x + 5 + y / 2 * confirmChoice);
                                break;
                            case 321:
                            case 500:
                            case 501:

                                if (showingDialog) {
                                    if (GameScreen.lastState == 9) {
                                        g.drawString("游戏下次将重新", GameScreen.screenWidth() / 2, x - y, 17);
                                        g.drawString("开局，无法延续", GameScreen.screenWidth() / 2, x - y / 2, 17);
                                    } else {
                                        g.drawString("当前牌阵将不被保存，", GameScreen.screenWidth() / 2, x - y, 17);
                                        g.drawString("是否继续？", GameScreen.screenWidth() / 2, x - y / 2, 17);
                                    }
                                    g.drawString("否", GameScreen.screenWidth() / 2, x, 17);
                                    g.drawString("是", GameScreen.screenWidth() / 2, x + y / 2, 17);
                                    drawPointer(g, GameScreen.screenWidth() / 2 - 18, x + 5 + y / 2 * confirmChoice);
                                }
                                break;
                            case 324:
                                drawMessageList(g, x);

                                break;
                        }
                        break;
                }
                break;
        }
    }

    /** 提示信息停留计时，超过 20 帧后开始收起面板 */
    private void tickMessage() {
        // The message stays for 21 frames; the counter is reset at once so the next message gets
        // the same time.
        if (++animFrame2 > 20) {
            animFrame2 = 0;
            mode = 1;
        }
    }

    /** 绘制上下滑动的面板边框，滑到目标位置时返回 true */
    private boolean drawSlideBar(Graphics g, int x, int halfHeight, byte alpha, byte lineWidth) {
        g.setColor(0);
        // The two fills black out the band between the upper and lower borders, which grows by
        // cameraY each frame, so the panel opens outward from the centre line x.
        g.fillRect(0, x - 2 - cameraY, GameScreen.screenWidth(), cameraY + 2);
        g.fillRect(0, x, GameScreen.screenWidth(), cameraY + 2);
        g.setColor(1189966);
        g.drawLine(0, x - 1 - cameraY, GameScreen.screenWidth(), x - 1 - cameraY);
        g.drawLine(0, x + 1 + cameraY, GameScreen.screenWidth(), x + 1 + cameraY);
        g.setColor(49391);
        g.drawLine(0, x - 2 - cameraY, GameScreen.screenWidth(), x - 2 - cameraY);
        g.drawLine(0, x + 2 + cameraY, GameScreen.screenWidth(), x + 2 + cameraY);
        Image clipImageTmp = GameScreen.menuSheet.getImage(21);
        // A lineWidth of 2 uses frame image 22 and any other value uses image 21; only values 1
        // and 2 draw the corner pieces in the switch below.
        if (lineWidth == 2) {
            clipImageTmp = GameScreen.menuSheet.getImage(22);
        }
        int h = clipImageTmp.getHeight();
        int w = clipImageTmp.getWidth();
        switch (lineWidth) {
            case 1:
                g.setColor(6193);
                g.fillRect(0, x + 3 + cameraY, GameScreen.screenWidth(), h);
                g.fillRect(0, x - 2 - cameraY - h, GameScreen.screenWidth(), h);
                g.drawImage(clipImageTmp, 0, x + 2 + cameraY, 20);

                GameCanvas.drawSpriteMirrored(clipImageTmp, GameScreen.screenWidth() - w, x + 2 + cameraY, 20);


                com.dralatec.graphics.ImageUtil.drawTransformed(clipImageTmp, GameScreen.screenWidth() - w, x - 1 - cameraY - h, 2 + 5);


                GameCanvas.drawSpriteRotated(clipImageTmp, 0, x - 1 - cameraY - h, 20);
                break;
            case 2:
                g.drawImage(clipImageTmp, 0, x - 2 - cameraY, 20);

                GameCanvas.drawSpriteMirrored(clipImageTmp, GameScreen.screenWidth() - w, x - 2 - cameraY, 20);


                GameCanvas.drawSpriteRotated(clipImageTmp, 0, x + 3 + cameraY - h, 20);


                GameCanvas.drawSprite(clipImageTmp, GameScreen.screenWidth() - w, x + 3 + cameraY - h, 2 + 1);


                break;
        }
        // Phase 0 (open) adds 10 per frame and phase 1 (close) subtracts 10; phase 2 leaves
        // cameraY alone, so the panel stays at its open size while its content is shown.
        if (alpha == 0)
            cameraY += 10;
        else if (alpha == 1) {
            cameraY -= 10;
        }
        // Clamping makes the open size exactly halfHeight - 2 even when the step of 10 overshoots;
        // with halfHeight 36, cameraY goes 10, 20, 30, 40 and is set back to 34.
        if (cameraY >= halfHeight - 2 && alpha == 0) {
            cameraY = halfHeight - 2;
            return true;
        }
        // Closing stops at 0, not below, so the next opening always starts from a closed bar.
        if (cameraY <= 0 && alpha == 1) {
            cameraY = 0;
            return true;
        }
        return false;
    }

}
