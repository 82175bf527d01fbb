package game;

import logic.GameState;
import logic.Slot;
import com.dralatec.pub.TextLines;
import com.dralatec.pub.GameCanvas;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameBoard extends Canvas
    implements Runnable
{
    private GameScreen resources;
    private int state;
    private static int screenId;
    public static int sceneId;
    private int moveCount;
    private int nextState;
    private static int animFrame;
    private static int blinkTimer;
    private static int flags;
    private static int bonus;
    private static int gameMode;
    private Calendar calendar;
    private Image[] images;
    private static boolean[] cellFlags;
    private Slot[] slots;
    public static Slot player;
    public static int cursor3;
    private int fadeLevel2;
    private boolean muted;
    private int[] cardX;
    private int[] cardY;
    private int[] cardSize;
    private int[][] grid;
    private int[][] pointsB;
    private int[][] collision;
    private int[][] flippedSparksB;
    private int[] columnX;
    private int[] heights;
    private int[][] frames;
    private int[] counts;
    private byte[] buffer;
    private byte cursor2;
    byte mode; 
    int level;
    private int cursorRow;
    private int hoverSlot;
    private int colCount;
    private int pickIndex;
    private int elapsed;
    int bonus2;
    private int direction;
    private int bounceCount;
    private int animCount;
    private int animFrame4;
    int comboCount;
    public static int bonus3;
    private int dialogIndex;
    private int bonusAmount;
    private int goldAmount;
    private int bulletCount;
    boolean animDone;
    int bonusCount;
    private int decoy;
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
    private int loadProgress;
    private int bonusLeft;
    private boolean awaitingDiscard;
    private boolean flash;
    private boolean introDone;
    private boolean awaitingInput;
    private boolean animating;
    private boolean blink;
    private boolean isLocked;
    private boolean hurry;
    private boolean bossPending;
    private boolean cursorLocked;
    public static boolean soundOn;
    public static boolean paused;
    private static boolean bonusArmed;
    private boolean[] done;
    private TextLines imageSetA;
    private TextLines imageSetB;
    private TextLines banner;
    TextLines textRenderer;
    private TextLines fontSmall;
    private TextLines deck;
    private boolean hasBackground;
    private int frameIndex;
    private byte grade;
    private int bgColor;
    private byte[] discards;
    private long[][] recordTable;
    private int cursorIndexB;
    private int cursorIndexA;
    private int[] delays;
    private boolean cleared;
    private int charIndex;
    private boolean autoPlay;
    private long deadline;
    private int frameRate;
    private boolean armed;
    private int menuColumn;
    private int[] costs;
    private int[] cellValues;
    private int cellCount;
    private int[] menuItems;
    private int[] indexMap;
    private int dialogWidth;
    private int column;
    private static int lastError;
    private byte[] lineLengths;
    private String caption;
    private int choice;
    private static int[] baseX;
    private static int[] baseY;
    private int boardLeft;
    private int boardTop;
    private static int[] itemIds = {
        2000, 3000, 5000, 8000, 12000, 20000, 30000
    };

    public GameBoard(GameScreen screen)
    {
        moveCount = -1;
        nextState = -1;
        images = new Image[4];
        autoTimer = -1;
        cardX = new int[15];
        cardY = new int[15];
        cardSize = new int[15];
        upperRightPath = new int[2][14];
        lowerLeftPath = new int[2][14];
        upperLeftPath = new int[2][14];
        moveToPrevStage = new int[2][14];
        columnX = new int[13];
        heights = new int[13];
        frames = new int[4][2];
        bulletSteps = new int[3];
        cellFlags = new boolean[136];
        buffer = (new byte[] {
            1, 1, 1, 1
        });
        level = 0;
        cursorPosition = 0;
        rankIndex = -1;
        colCount = 0;
        pickIndex = -1;
        bonus2 = 0;
        direction = 3;
        bonusAmount = 0;
        goldAmount = 0;
        confirmChoice = 0;
        bonusCount = 0;
        decoy = 0;
        score = 1000;
        bonus4 = 0;
        menuLevel = -1;
        bonusMask = 1;
        clickSound = 0;
        first = 0;
        last = 0;
        bonusLeft = -1;
        awaitingDiscard = false;
        introDone = true;
        awaitingInput = false;
        animating = false;
        isLocked = false;
        hurry = false;
        done = new boolean[6];
        hasBackground = true;
        frameIndex = 0;
        grade = 0;
        bgColor = 0;
        discards = new byte[4];
        handBits = new long[4][4];
        effectSeat = 0;
        cursorIndexA = 0;
        delays = new int[4];
        charIndex = 0;
        autoPlay = true;
        deadline = -1L;
        frameRate = 0;
        armed = false;
        menuColumn = 0;
        costs = new int[6];
        cellValues = new int[20];
        cellCount = 0;
        // These values are in descending order.
        menuItems = (new int[] {
            168, 158, 108, 88, 64, 48, 32, 24, 16, 12, 
            8, 6, 4, 2, 1
        });
        // These values are in ascending order.
        indexMap = (new int[] {
            0, 1, 2, 3, 10, 16, 18, 21, 30, 36, 
            41, 50, 57, 61, 71, 83
        });
        dialogWidth = 0;
        column = 0;
        lineLengths = null;
        caption = null;
        // level is set to 0 above, so the board origin always starts from entry 0 of baseX and
        // baseY.
        boardLeft = baseX[level] + 15;
        boardTop = baseY[level] - 18;
        resources = screen;
        calendar = Calendar.getInstance();
        slots = new Slot[4];
        for(byte b0 = 0; b0 < 4; b0++)
            slots[b0] = new Slot(this, b0);

        // Slot 1 is the player's seat.
        player = slots[1];
        // Load failures are swallowed, and any set not loaded stays null. The resource file is
        // closed whether or not the loads succeed.
        try
        {
            imageSetA = new TextLines(GameScreen.txtSheet.getData(2));
            imageSetB = new TextLines(GameScreen.txtSheet.getData(19));
            banner = new TextLines(GameScreen.txtSheet.getData(3));
            textRenderer = new TextLines(GameScreen.txtSheet.getData(9));
            deck = new TextLines(GameScreen.txtSheet.getData(18));
        }
        catch(Exception exception) { }
        GameScreen.txtSheet.close();
    }

    /** Applies the state queued by {@code setNextState()} and runs the
     *  entry logic of the new state.
     */
    public final void advanceState()
    {
        // Nothing is queued, so repeated calls are harmless.
        if(nextState < 0)
            return;
        // The previous state is kept in moveCount before the switch, so entry logic can still tell
        // where it came from.
        moveCount = state;
        state = nextState;
        nextState = -1;
        // When hasBackground is false, one change is applied without running the entry logic
        // below, and the flag is set back to true. The state has already switched at this point.
        if(!hasBackground)
        {
            hasBackground = true;
            return;
        }

        // These counters are reset on every real state entry, before the per-state logic runs.
        animFrame = 0;
        blinkTimer = 0;
        dialogType = -1;
        switch(state)
        {
        case 0: // '\0'
            clearAll();
            GameState.dealer = 0;
            loadProgress = level;
            // The stages in last are taken in order. Each stage needs a score threshold from
            // itemIds, an exact loadProgress (the current level) and animDone. When it passes,
            // last moves on and state 106 is entered instead of the normal next state. Stage 4
            // always goes to 106, and stage 3 never does.
            switch (last) {
                case 0:
                    if (score>=itemIds[0+1] && loadProgress==1+1 && animDone)
                    {
                        last++;
                        changeState(106);
                        return;
                    }
                    break;
                case 1:
                    if (score>=itemIds[1+2] && loadProgress==2+2 && animDone)
                    {
                        last++;
                        changeState(106);
                        return;
                    }
                    break;
                case 2:
                    if (score>=itemIds[2+3] && loadProgress==3+3 && animDone)
                    {
                        last++;
                        changeState(106);
                        return;
                    }
                    break;
                case 4:
                    changeState(106);
                    return;
                case 5:
                    if (score>=itemIds[5+1] && loadProgress==6+1 && !paused && animDone)
                    {
                        last++;
                        bonus = 0;
                        changeState(106);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // This advances only when the finished level equals bonus4 and the score reaches
            // itemIds[level-1]. Levels 6 and 7 are excluded here. Level 6 moves on only through
            // the check below, once stage 5 is reached.
            if((level > 0) && animDone && score >= itemIds[level-1] && bonus4 == level && bonus4 != 6 && bonus4 != 7)
            {
                nextRound();
            }
            if(last == 5 && bonus4 == 6)
            {
                nextRound();
            }
            // flash is set by nextRound on odd levels, so those rounds open with state 104 rather
            // than 100.
            if(flash)
                changeState(104);
            else
                changeState(100);
            break;
        case 1: // '\001'
            GameScreen.buildSheet.freeImages();
            GameScreen.cheatSheet.freeImages();
            // Bit 0 of eventFlags clear means the first text set (19) is shown and a round is
            // started. Bits 1 and 2 of first select text set 20 or 21, only for menuLevel 0 or 1
            // respectively.
            if ((sound & 1) == 0) {
                loadSet(19);
                changeState(111);
                nextRound();
            } else if ((((first >> 1) &1) > 0 && menuLevel==0) || (((first >> 2) & 1) > 0 && menuLevel==1)) {
                if ((((first >> 1) &1) > 0 && menuLevel==0)) {
                    loadSet(20);
                } else {
                    loadSet(21);
                }
                changeState(111);
            } else {
                changeState(110);
            }
            select = 0;
            GameCanvas.playSfx(resources.sound2);
            break;
        case 2: // '\002'
            clearAll();
            for(int i = 0; i < cellFlags.length; i++)
                cellFlags[i] = false;

            for(int j = 0; j < 4; j++)
            {
                slots[j].announced = false;
                slots[j].locked = false;
                slots[j].timer = 1;
                slots[j].unlocked = 0;
                discards[j] = 0;
            }

            // A random line index from deck, in the range 0 to lineCount-1.
            dialogIndex = GameCanvas.randomRange(0, deck.lineCount - 1);
            deadline = -1L;
            images[0] = GameScreen.playerSheet.getImage(4);
            // Level 7 uses sprite 0 here, and every other level uses sprite 11. images[3] is set
            // only for levels 1 to 7. Other levels keep whatever it held before.
            images[1] = GameScreen.playerSheet.getImage(level != 7 ? 11 : 0);
            images[2] = GameScreen.playerSheet.getImage(8);
            switch(level)
            {
            case 1: // '\001'
                images[3] = GameScreen.playerSheet.getImage(7);
                break;

            case 2: // '\002'
                images[3] = GameScreen.playerSheet.getImage(9);
                break;

            case 3: // '\003'
                images[3] = GameScreen.playerSheet.getImage(1);
                break;

            case 4: // '\004'
                images[3] = GameScreen.playerSheet.getImage(3);
                break;

            case 5: // '\005'
                images[3] = GameScreen.playerSheet.getImage(10);
                break;

            case 6: // '\006'
                images[3] = GameScreen.playerSheet.getImage(6);
                break;

            case 7: // '\007'
                images[3] = GameScreen.playerSheet.getImage(2);
                break;

            default:
                break;
            }
            gameMode = 0;
            bonusLeft = -1;
            dealFinished = false;
            direction = 0;
            GameState.pendingMove = -1;
            GameState.currentSeat = GameState.dealer;
            recordSaved = false;
            blink = false;
            flags = 0;
            introDone = true;
            cleared = false;
            awaitingDiscard = false;
            cursorLocked = false;
            cursor2 = -1;
            player.timer = 1;
            // decoy follows the level only when the previous screen was state 6. Otherwise it is
            // 7.
            decoy = GameScreen.lastState == 6 ? level : 7;
            changeState(120);
            break;

        default:
            break;
        }
    }

    /** Chooses a draw-pile index, preferring cards that fit next to a
     *  random card of the player's hand.
     */
    private static int pickCard()
    {
        // The hand-matching search runs only while the player holds fewer than 4 melds. Each meld
        // removes 3 cards, so 13 - count*3 is the last hand index, where a joker may sit.
        if(GameBoard.player.meldCount < 4)
        {
            int i;
            int k;
            int j;
            // This redraws a random hand index until it differs from cursor3, the card being
            // excluded.
            for(i = GameCanvas.randomRange(1, 13 - GameBoard.player.meldCount * 3 - 1); i == cursor3; i = GameCanvas.randomRange(1, 13 - GameBoard.player.meldCount * 3 - 1));
            // The neighbours k and j step over cursor3 by one more place when possible.
            k = i + 1 != cursor3 ? i + 1 : (i + 2 <= 13 ? i + 2 : i + 1);
            j = i - 1 != cursor3 ? i - 1 : (i - 2 >= 0 ? i - 2 : i - 1);
            byte byte1 = GameState.hand[i];
            byte byte0;
            // At the last hand index, the joker value stands in for the stored card.
            if(GameState.drawnTile > 0 && k == 13 - GameBoard.player.meldCount * 3)
                byte0 = GameState.drawnTile;
            else
                byte0 = GameState.hand[k];
            byte byte2 = GameState.hand[j];
            // Cards hold a group in the high nibble and a rank in the low nibble. Only groups
            // below 3 are checked for runs. Here the two same-group cards have ranks two apart.
            if(byte1 >> 4 == byte0 >> 4 && byte1 >> 4 < 3 && Math.abs((byte1 & 0xf) - (byte0 & 0xf)) == 2)
            {
                for(int k1 = GameState.first; k1 <= GameState.last; k1++)
                    if(GameState.pile[k1] == byte1 + ((byte0 & 0xf) - (byte1 & 0xf)) + 1 && GameState.pile[k1] >> 4 == byte1 >> 4)
                        return k1;

            }
            if(byte1 >> 4 == byte2 >> 4 && byte1 >> 4 < 3 && Math.abs((byte1 & 0xf) - (byte2 & 0xf)) == 2)
            {
                for(int l1 = GameState.first; l1 <= GameState.last; l1++)
                    if(GameState.pile[l1] == byte1 + ((byte2 & 0xf) - (byte1 & 0xf)) + 1 && GameState.pile[l1] >> 4 == byte1 >> 4)
                        return l1;

            }
            // The same check with adjacent ranks. The pile card sought is derived from byte1, and
            // the neighbour must not be cursor3.
            if(byte1 >> 4 == byte0 >> 4 && byte1 >> 4 < 3 && Math.abs((byte1 & 0xf) - (byte0 & 0xf)) == 1)
            {
                for(int i2 = GameState.first; i2 <= GameState.last; i2++)
                    if(GameState.pile[i2] == byte1 - (byte0 & 0xf) + byte1 && GameState.pile[i2] >> 4 == byte1 >> 4 && k != cursor3)
                        return i2;

            }
            if(byte1 >> 4 == byte2 >> 4 && byte1 >> 4 < 3 && Math.abs((byte1 & 0xf) - (byte2 & 0xf)) == 1)
            {
                for(int j2 = GameState.first; j2 <= GameState.last; j2++)
                    if(GameState.pile[j2] == byte1 - (byte2 & 0xf) + byte1 && GameState.pile[j2] >> 4 == byte1 >> 4 && j != cursor3)
                        return j2;

            }
            // Fallback: any pile card equal to one of the three chosen hand cards.
            for(int k2 = GameState.first; k2 <= GameState.last; k2++)
                if(GameState.pile[k2] == byte2 || GameState.pile[k2] == byte1 || GameState.pile[k2] == byte0)
                    return k2;

            // Next fallback: any pile card matching any hand card, or the joker at the last index,
            // other than the excluded card.
            for(int l2 = GameState.first; l2 <= GameState.last; l2++)
                for(int j1 = 0; j1 <= 13 - GameBoard.player.meldCount * 3; j1++)
                    if(j1 == 13 - GameBoard.player.meldCount * 3 && GameState.drawnTile > 0 && GameState.pile[l2] == GameState.drawnTile && cursor3 != 13 - GameBoard.player.meldCount * 3)
                        return l2;
                    else if(GameState.pile[l2] == GameState.hand[j1] && GameState.pile[l2] != GameState.hand[cursor3])
                        return l2;

        }
        // Used when nothing matched or the player holds 4 or more melds. This is any index from
        // first to last inclusive.
        return GameCanvas.randomRange(GameState.first, GameState.last);
    }

    /** Loads a text resource and prepares its first line for display. */
    private void loadSet(int which)
    {
        try
        {
            // If opening fails, the previous imageSetB stays in use.
            imageSetB = new TextLines(GameScreen.txtSheet.getData(which));
        }
        catch(Exception exception) { }
        dialogWidth = 0;
        // Each line starts with a two-digit number, parsed into choice. The rest of the line is
        // the caption.
        lastError = GameScreen.soundOn ? 2 : 3;
        column = 0;
        animCount = 0;
        caption = imageSetB.getLine(column).substring(2);
        // The margin is 32 with sound on and 12 otherwise. With sound on, the width is 173-64 =
        // 109 and the line count is (210-64)/18 = 8. Otherwise the width is 149 and the line count
        // is 149/18 = 8.
        lineLengths = TextLines.wrapText(caption, 173 - ((GameScreen.soundOn ? 32 : 12) << 1), ((GameScreen.soundOn ? 210 : 173) - ((GameScreen.soundOn ? 32 : 12) << 1)) / 18);
        choice = Integer.parseInt(imageSetB.getLine(animCount).substring(0, 2));
    }

    /** Advances to the next level. */
    private void nextRound()
    {
        animDone = false;
        bossPending = false;
        // level and colCount always mirror bonus4 after a round advance.
        bonus4++;
        level = bonus4;
        colCount = bonus4;
        updateSlotLayout();
        // Odd levels set flash, so the next entry of state 0 goes to state 104.
        switch (bonus4) {
            case 1:
            case 3:
            case 5:
            case 7:
                flash = true;
                GameCanvas.playSfx(resources.sound3);
                break;
        }
        // Two levels share each pickIndex value: 1 and 2 give 0, 3 and 4 give 1, and 7 gives 3.
        pickIndex = (bonus4 - 1) / 2;
        // The state is saved after every level change.
        saveState();
    }

    public final void clearAll()
    {
        GameScreen.mapSheet.freeImages();
        GameScreen.buildSheet.freeImages();
        GameScreen.playerSheet.freeImages();
        GameScreen.shopSheet.freeImages();
        GameScreen.mjSheet.freeImages();
        GameScreen.cheatSheet.freeImages();
        GameScreen.faceSheet.freeImages();
        GameScreen.menuSheet.freeImages();
    }

    private void resetSelection()
    {
        sceneId = -1;
        screenId = -1;
        state = -1;
    }

    private void loadBanner()
    {
        animFrame4 = 0;
        try
        {
            fontSmall = new TextLines(GameScreen.txtSheet.getData(GameScreen.soundOn ? 17 : 16));
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /** Queues a state change that {@code advanceState()} applies. */
    public final void setNextState(int i)
    {
        // The change is only queued here. It takes effect when advanceState is called.
        int j = 1;
        int k = i;
        GameBoard gamecanvas = this;
        // Setting hasBackground forces the next advanceState to run the full entry logic.
        hasBackground = true;
        gamecanvas.nextState = k;
    }

}
