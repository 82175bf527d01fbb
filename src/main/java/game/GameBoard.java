package game;

import java.util.Calendar;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import logic.Slot;
import com.dralatec.pub.TextLines;
import logic.GameState;
import com.dralatec.pub.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import java.util.Date;
import com.dralatec.graphics.ImageUtil;
import com.dralatec.pub.Gamelet;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Main canvas for the game.
 * 游戏画布类 - 包含游戏状态切换和画面绘制逻辑。
 * 实现了 {@link Canvas} 和 {@link Runnable} 接口。
 * Full-screen game canvas that switches between scenes by number; enterScene does the one-time
 * setup for a scene, and the paint helpers read the fields it leaves behind.
 */
public final class GameBoard extends Canvas implements Runnable {

    private GameScreen gameScreen;
    private int state;
    /**
     * Static, unlike state and nextState, so this value is shared by every GameBoard rather than
     * held per instance.
     */
    private static int screenId;
    /**
     * Public and static, so any class can read or change the current scene without a canvas
     * reference. Code that keys off it cannot assume only this class writes it.
     */
    public static int sceneId;
    private int previousState;
    private int nextState;

    private static int animFrame;
    private static int blinkTimer;
    private static int timer;
    /** 提示信息停留计时 */
    private static int messageTicks;
    private static int animFrame3;
    private static int ammo;
    private static int scrollOffset;
	
	private static int introColumns;
    private static int blinkFrame;
    private static int hintCount;
    private static int animStep;
    private static int height;
    /** 闪烁计时器（0-9循环） */
    private static int blinkTick;
    /** 面板滑入滑出的 Y 轴位移量 */
    private static int slideBarHeight;
    private static int panelHeight;
    private static int swapStep;
    private static int targetX;
    private static int flashStep;
    private static int slideStep;
    private static int bonus;
    /** 加载图标旋转帧 */
    private static int iconFrame;
    private static int resultPhase;
    private static int bannerTicks;
    private static int selection;
    private static int blinkTick2;
    private static int buttonBlink;

    private Calendar calendar;
    private Image[] images;
    /**
     * Static array reference starting out null. It must be assigned before any element is read, or
     * reads throw NullPointerException.
     */
    private static boolean[] claimedDiscards;
    private Slot[] slots;
    /**
     * Public static and mutable, so the player slot is one shared object across all canvases.
     * Replacing it affects every reader at once.
     */
    public static Slot player;
    public static int tileCursor;
    private int moveTile;
    private boolean highlighted;
    private boolean muted;

    private int[] cardX;
    private int[] tableTileY;
    private int[] tableTileX;
    private int[][] grid;
    private int[][] pointsB;
    private int[][] collision;
    private int[][] flippedSparksB;
    private int[] columnX;
    private int[] columnY;
    private int[][] frames;
    private int[] counts;

    private byte[] seatModes;
    private byte specialFan;
    byte grade;
    private int swapWallIndex;

    private int dataOffset;
    private int mapPointerX;
    private int mapPointerY;
    private int takingSeat;
    int roundCount;
    int debtLevel;
    int progressFlags;
    private int trickMenuRow;
    private int frontierLevel;
    private int handFanCount;
    int level;
    int stage;
    private int returnScene;
    private int offeredTile;
    private int fanPage;
    private int fanListStart;
    private int captionLine;
    private int dialogHeight;
    int fanGroup;
    int fanIndex;
    public static int trickIndex;
    int tileStyle;
    private int claimChance;
    private int gold;
    private int tipIndex;
    private int firstActionIndex;
    private int resultHandY;
    private int actionIndex;
    boolean rankingEmpty;
    int cursorRow;
    private int captionOffset;
    public boolean introDone;
    int routeFlashIndex;
    int turnSeat;
    int claimChecksLeft;
    int mapMarkerX;
    byte swapWallTile;
    int moveKind;
    int payerFans;
    byte swapDrawnTile;
    int bounceCount;
    private int scriptLine;
    private int length;

    private boolean doubled;
    private boolean debtFlag;
    private boolean autoPlay;
    private boolean menuOpen;
    private boolean dialogOpen;
    private boolean ratingPulse;
    private boolean dealing;
    private boolean matching;
    private boolean gameOver;
    private boolean levelCleared;
    boolean awaitingInput;
    private boolean redraw;
    private boolean scrolling;
    private boolean fading;
    private boolean flashing;
    private boolean shaking;
    private boolean bonusActive;
    private boolean comboActive;
    private boolean hintVisible;
    private boolean cursorVisible;
    private boolean selecting;
    private boolean swapping;
    private boolean discarding;
    private boolean winning;
    private boolean losing;
    private boolean saving;
    private boolean loading;
    private boolean confirmShown;
    private boolean alertShown;
    private boolean bannerShown;
    private boolean bonusShown;
    private boolean scoreShown;
    boolean isBoss;
    private boolean keyHeld;
    private boolean keyReleased;

    /**
     * These flags are public static and start false, so sound is off and play is unpaused until
     * something sets them. They are shared process-wide, not per canvas.
     */
    public static boolean soundOn;
    public static boolean cursorTileShown;
    public static boolean journeyCleared;
    private static boolean bonusArmed;
    private static boolean albumSaved;
    private static boolean albumFull;
    private boolean[] actionOffered;

    private TextLines levelNames;
    private TextLines scriptText;
    private TextLines trickHelp;
    TextLines eventText;
    private TextLines tips;
    private TextLines labels;

    private boolean dragging;
    private int dragX;
    private int dragY;
    private boolean dragged;
    private int dragCount;
    private boolean touched;
    private boolean released;
    private static int frameCount;
    byte ownedStyles;
    private int bonusX;
    private int bonusY;
    private byte[] bonusLetters;
    /**
     * Public static and false by default, so any class can switch it on.
     */
    public static boolean markMelds;
    private long[][] times;
	// Face glyph offset (x, y) inside the tile body per image set 1..4 (GameState.initFrames a, b):
	// sets 1-3 are 13x20, 16x25, 16x25 tiles and set 4 is 21x33, showing a 14x19 glyph of sheet mj 19.
	private static int[] glyphOffsetX = {0, 1, 1, 1, 3};
    private static int[] offsetTableY;
    private int offsetX;
    private int offsetY;
    private int clipWidth;
    private int clipHeight;
    private byte topLayer;
    private byte bottomLayer;
    private boolean clipped;
    private int scrollX;
    private int scrollY;
    private int[] handFans;
    private int valueCount;
    private boolean valuesReady;
    private int waitTicks;
    private int waitTarget;
    private int waitState;
    private boolean timing;
    private long startTime;
    private int hours;
    private int minutes;
    private int seconds;
    private long lastTime;
    private int fps;
    private int frameTicks;
    private int sleepTime;
    private boolean running;
    private byte inputMode;
    private byte lastInput;
    private int touchX;
    private int touchY;
    private int pressX;
    private int pressY;
    private int releaseX;
    private int releaseY;
    private int[] pathX;
    private int[] pathY;
    private int pathLength;
    private int[] markX;
    private int[] markY;
    private int markCount;
    private int markIndex;
    private int textX;
    private int textY;
    private static int lineHeight;
    private byte[] textBytes;
    private String message;
    private int messageWidth;
    // Map layout (portrait; landscape adds 23, -20): the 43x42 icon of level 0 (shop) to 7, the
    // frontier cursor under it, and the unlock flash over the route strip that level 2p+1 opens.
    private static int[] cursorXs = {95, 36, 160, 36, 160, 36, 160, 100};
    private static int[] colOffsets;
    private static int[] baseX = {95, 36, 160, 36, 160, 36, 160, 100};
    private static int[] baseY = {196, 158, 172, 98, 112, 38, 52, 20};
    private static int[] routeFlashX = {46, 96, 136, 181};
    private static int[] routeFlashY = {110, 140, 70, 30};
    // Per seat: the 17x17 turn card (landscape / portrait), next to the seat's tiles.
    private static int[][] turnCardPosWide = {{64, 4}, {12, 185}, {64, 48}, {64, 26}};
    private static int[][] turnCardPos = {{163, 48}, {165, 236}, {65, 180}, {65, 26}};
    private static int[][] markerPos;
    private static int[][] hitTable;
    private static int[][] animTable;
    private static int[] scoreTable;
    private static int[][] bonusPoints;
    private static int[][] altSeatPositions;
    private static int[][] routePos = {{10, 160}, {50, 110}, {100, 140}, {140, 70}, {185, 30}};
    // Per seat: the discard spot (portrait / landscape, plus offsetX and offsetY).
    private static int[][] cardPosNormal = {{176, 140}, {112, 176}, {48, 140}, {112, 58}};
    private static int[][] altDiscardPositions = {{110, 75}, {110, 101}, {82, 101}, {82, 75}};
    private int tableIndex;
    private int tableRow;
    private static String[] titleNames = {"雀坛新秀", "麻将好手", "牌桌高手", "雀坛名家", "一代雀圣"};
    // Shop: tile styles 1 to 4 (bits 1-4 of ownedStyles; 0 is the default), prices, two help lines
    // per item.
    private static String[] styleNames = {"经典", "翠竹", "象牙", "翡翠", "水晶"};
    private static int[] rewardScores = {
        2000, 3000, 5000, 8000, 12000, 20000, 30000
    };
    private static int[] costTable;
    private static String[] styleHelp = {"翠竹材质：青翠竹纹，", "购买后可在设置中更换", "象牙材质：温润古朴，",
            "购买后可在设置中更换", "翡翠材质：碧绿通透，", "购买后可在设置中更换", "水晶材质：晶莹剔透，",
            "购买后可在设置中更换"};
    private static int[] helpIndexes;
    private static String[] trickNames = {"偷天换日", "移花接木", "天赐良牌"};
    private static int[] colorIndexes;
    // Side-panel entry codes per menu (default/500, 101, 321, 501): 0 resume, 1 help, 2 rules,
    // 3 main menu, 4 quit, 7 back to map, 8 ranking; 5/10 and 6/11 are sound and music on/off.
    public static int[][] panelEntries = {{0, 5, 6, 1, 2, 3, 4}, {0, 5, 6, 1, 2, 3, 4}, {0, 5, 6, 7, 1, 2, 3, 4}, {0, 5, 6, 8, 1, 2, 3, 4}};
    private static String[] tipNames;
    private static int[][] hintPos;
    private static int[][] resultMarkerPos = {{176, 136}, {24, 258}, {28, 136}, {104, 66}};
    private static int[][] resultMarkerPosWide = {{112, 24}, {112, 166}, {50, 166}, {50, 24}};
    private static int[][] scoreChangePos = {{212, 160}, {64, 262}, {28, 160}, {104, 88}};
    private static int[][] scoreChangePosWide = {{112, 44}, {112, 150}, {88, 150}, {88, 44}};
    private static int[][] buttonPos;
    private static int[][] chipPoints;
    private static int[][] resultAvatarPos = {{182, 64}, {150, 234}, {20, 40}, {20, 180}};
    private static String[] labelNames;
    private static byte[] data;

    /**
     * Starts at 0 explicitly. Fields without initializers also default to 0, null or false, which
     * is what the rest of this class starts from.
     */
    private int checkIndex = 0;
    private int fileOffset;
    private long startStamp;
    private static long loadTime;
    private static MIDlet midlet;
    private Image logoImage;
    /**
     * The only byte field given a nonzero starting value. Any code comparing against it sees 2
     * unless it is reassigned.
     */
    private byte fileVersion = 2;
    /**
     * Final, so the reference always points at this one 256-byte array. Its contents can still
     * change, and nothing larger than 256 bytes fits without a separate array.
     */
    private final byte[] fileBuffer = new byte[256];
    private int fileLength;
    private int fileChecksum;
    private int fileFlags;
    private int fileMode;
    private int fileSlot;
    private int fileStep;
    private int fileIndex;
    private long fileTime;
    private int fileCount;
    private byte[] fileNames;
    private int[] fileSizes;
    private static int fileTotal;
    private static int cursor;

    /**
     * These static values alternate between int and long fields. The int values stay within 32-bit
     * range, so the long fields hold the same numbers, just widened. Some values repeat:
     * -1597112596 appears at checkValue1 and checkValue6, 183730398 at checkValue10 and
     * checkValue12, and -624049017 at checkValue15 and checkValue19.
     */
    private static int checkValue0 = 408513641;
    private static long checkValue1 = -1597112596;
    private static int checkValue2 = -118880052;
    private static long checkValue3 = 466737406;
    private static int checkValue4 = 1319798952;
    private static long checkValue5 = 333655046;
    private static int checkValue6 = -1597112596;
    private static long checkValue7 = 19526;
    private static int checkValue8 = -746064438;
    private static long checkValue9 = -150754113;
    private static int checkValue10 = 183730398;
    private static long checkValue11 = -745015639;
    private static int checkValue12 = 183730398;
    private static long checkValue13 = -598366446;
    private static int checkValue14 = -106482985;
    private static long checkValue15 = -624049017;
    private static int checkValue16 = -282501177;
    private static long checkValue17 = -1620181059;
    private static int checkValue18 = 163930757;
    private static long checkValue19 = -624049017;
    private int fadeLevel2;
    byte mode; 
    private int hoverSlot;
    private int elapsed;
    private int messageLine;
    private int lifeBetAnswer;
    private int stakePerFan;
    private int discardPickCount;
    boolean highestLevelWon;
    int titleCount;
    public boolean lifeDebt;
    int score;
    int highestLevel;
    int trickLevel;
    int spiritGauge;
    int eventFlags;
    byte trickRewardBits;
    int storyStage;
    private int playedLevel;
    private int readyPromptAnswer;
    private boolean awaitingDiscard;
    private boolean flash;
    private boolean animating;
    private boolean handsRevealed;
    private boolean trickInfoOpen;
    private boolean trickConfirmed;
    private boolean bossPending;
    private boolean tableShown;
    TextLines fanTexts;
    private boolean runEntryLogic;
    private int frameIndex;
    private int bgColor;
    private byte[] discards;
    private long[][] recordTable;
    private int cursorIndexB;
    private int reactingSeat;
    private int[] payouts;
    private boolean riggedDeal;
    private long readyDiscardMask;
    private int frameRate;
    private boolean armed;
    private int menuColumn;
    private int[] topScores;
    private int[] menuItems;
    private int[] indexMap;
    private static int linesPerPage;
    private byte[] lineLengths;
    private String caption;
    private int speaker;
    private static int ringFrame, blinkPhase;
    private static int pulseStep, burstFrame;
    private byte animState;
    private int drawY, markerIndex;
    private int shopCursor;
    public static int scoreBonus;
    public boolean showMarker;
    int markedLevel;
    int progress;
    private boolean markerVisible;
    private boolean burstActive, ended, confirmDialog;
    boolean titleAwarded;
    private boolean bannerHidden;
    private int effectSeat;
    private int dealIndex;
    private int offeredActions, chowMask;
    private int winChecksLeft;
    private byte lastDiscardTile, chosenTile;
    private int moveCode;
    private static int[] cursorYs = {234, 196, 210, 136, 150, 76, 90, 58};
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
    private static int[] prices = {0, 800, 2000, 5000, 10000};
    // Portrait avatars (seats 0, 1, 3, 2); scene 305 moves them clear of its status bars.
    private static int[][] avatarPositions = {{182, 48}, {184, 236}, {20, 26}, {20, 180}};
    private static int frameCounter;
    byte transitionPhase;
    private int titleIndex;
    private int menuChoice;
    private int scrollLine;
    public static int random;
    private int choiceIndex;
    int bonusCount2;
    public boolean lifeBet;
    int creditsRight;
    int stageIndex;
    boolean rulesOpen;
    private boolean flag5;
    private boolean pendingChoice;
    private boolean flag6;
    private boolean flag4;
    private boolean gambleStarted;
    private boolean flag3;
    private boolean flag7;
    private boolean optionHidden;
    private boolean bonused2;
    private boolean inputLocked;
    private TextLines textLines;
    private TextLines textLines2;
    private int savedSceneId;
    private int flag;
    private int flag2;
    // Map areas: 0 the home town with the shop, 1 to 4 opened with levels 1, 3, 5 and 7.
    private static String[] areaNames = {"京城雀馆", "新手村", "竹林小镇", "江南水乡", "塞北荒原"};
    private static int[] panelEntryCounts = {7, 7, 8, 8};
    public static int[][] parserMap;
    int tick;
    private int fanListPage;
    int total;
    int index;
    private boolean isBlocked;
    private boolean customScroll;
    boolean optionsOpen;
    private boolean buySuccess;
    private boolean soldOut;
    private boolean notEnoughMoney;
    private boolean shopInviteShown;
    private boolean bossUnlockShown;
    private boolean spiritFullShown;
    private boolean bankrupt;
    private boolean rankResultShown;
    private boolean awaitingChoice;
    boolean waiting;
    public static boolean bonusUnlocked;
    private boolean confirmed;
    private int curtainOffset;
	private static int cursorIndex3;
	public static int cursorIndex2;
	private boolean active;
	private boolean dealFinished;
	int subState;
	private int m_layout;
	int menuItem;
	int subMenuItem;
	int mapPhase;
	int selectedItem;
	byte lastDrawState;
	int scrollPos;
	int cursorPos;
	private boolean revealAll;
	private boolean showPanels;
	public static boolean pendingHeld;
	public static boolean pendingShown;
	public static boolean extraMode;
	
	private int frameDelay = 64;
	private long[][] handBits;
	private static int[] faceOffsetsY = {0, 1, 2, 2, 5};
    private GameScreen screen;
    public static int page;
    private static int frameTick;
    private static int scrollTick;
    private static int delayTick;
    private static int resultType;
    public static Slot currentSlot;
    public static int handCursor;
    private int autoTimer;
    private byte playerLevel;
    private int optionCount;
    int selectedLevel;
    private int menuCursor;
    int stateTimer;
    private int dialogType;
    private int tutorialStep;
    public static int globalFlags;
    private int recordPage;
    private int optionIndex;
    private int promptState;
    private int confirmChoice;
    public boolean rewardPending;
    int currentLevel;
    int coins;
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
    private boolean busyScoring;
    private boolean menuDisabled;
    private boolean rankingShown;
    private boolean quitConfirm;
    private boolean softKeyLocked;
    private boolean debugView;
    public static boolean optionChosen;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    private static boolean recordSaved;
    private static boolean saveNoticeShown;
    private static boolean recordsFull;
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
    private int frameTimer;
    private static int timeBasedBonus;
    private static int balloonIndex;
    private static int aiTickCounter;
    private static boolean[] cellModes;
    public static Slot playerSlot;
    public static int selectedCard;
    private int turnCount;
    private boolean dealStarted;
    // x coordinates in [0], y coordinates in [1]
    private int upperRightPath[][];
    private int lowerLeftPath[][];
    private int upperLeftPath[][];
    private int lowerRightPath[][];
    private int distance2[];
    private int distance1[];
    private int discardPicks[];
    private byte slotStates[];
    private byte sceneNo;
    private int cursorPosition;
    private int levelWidth;
    private int shopSelection;
    int boughtItem;
    private int firstPlayer;
    private int mode2;
    private int actionCursor;
    private int costDuration;
    int gainedScore;
    int lostScore;
    int eventFlags4;
    int coinTotal;
    // one bit per bought item
    byte buyed;
    byte difficulty;
    private boolean isFinalLevel;
    private boolean levelMarkerShown;
    private boolean introSet;
    private boolean actionMenuOpen;
    private boolean inMenu;
    private boolean buyed1;
    private boolean buyed2;
    private boolean buyed3;
    private boolean actionTaken;
    boolean showHelp;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    private boolean actionEnabled[];
    TextLines messageText;
    private boolean canAutoPlay;
    private boolean autoPlayEnabled;
    public static boolean demoMode;
    private int reporterIndex;
    private int firstAction;
    private long kongOptions;
    // bit mask of the actions offered to the player: 1, 2, 4 and 8
    private int availableActions;
    private int chowOptions;
    private int drawnCard;
    private long timeLeft;
    private int lastCard;
    private int offsetX2;
    private int offsetY2;
    private int viewWidth;
    private int viewHeight;
    private int rankIndex;
    int pointerX;
    int pointerY;
    private int fadeLevel;
    boolean wonAsDealer;
    private boolean hudDirty;
    private int winnerFans;
    private int runLength;
    private long kongMask;
    private int fromSeat;
    private static int[] targetScores;
    private static int[] levelStakes = {10, 20, 30, 40, 50, 60, 70};
    private int aiSkill;
    private boolean fanTableShown;
    private boolean confirmNeeded;
    private boolean boss;
	
	int cellCount1;
	
	TextLines tmpTlines;
    private int [] mapFlags;
	
	private static String blob[];
	
	private int decodeIndex = 0;
	
	private long maxTime = 2048;
	
	private static long elapsedTime = 0;
	
	private static int checksum8 = -746064438;
	
	private static long checksum11 = -745015639;
	
	private static int checksum18 = 163930757;

    public GameBoard(GameScreen screen)
    {
        previousState = -1;
        nextState = -1;
        images = new Image[4];
        autoTimer = -1;
        cardX = new int[15];
        tableTileY = new int[15];
        tableTileX = new int[15];
        upperRightPath = new int[2][14];
        lowerLeftPath = new int[2][14];
        upperLeftPath = new int[2][14];
        lowerRightPath = new int[2][14];
        columnX = new int[13];
        columnY = new int[13];
        frames = new int[4][2];
        discardPicks = new int[3];
        claimedDiscards = new boolean[136];
        seatModes = (new byte[] {
            1, 1, 1, 1
        });
        level = 0;
        cursorPosition = 0;
        rankIndex = -1;
        frontierLevel = 0;
        routeFlashIndex = -1;
        tileStyle = 0;
        turnSeat = 3;
        lifeBetAnswer = 0;
        stakePerFan = 0;
        confirmChoice = 0;
        titleCount = 0;
        claimChance = 0;
        score = 1000;
        highestLevel = 0;
        trickLevel = -1;
        ownedStyles = 1;
        spiritGauge = 0;
        trickRewardBits = 0;
        storyStage = 0;
        readyPromptAnswer = -1;
        awaitingDiscard = false;
        introDone = true;
        awaitingInput = false;
        animating = false;
        trickInfoOpen = false;
        trickConfirmed = false;
        actionOffered = new boolean[6];
        runEntryLogic = true;
        frameIndex = 0;
        grade = 0;
        bgColor = 0;
        discards = new byte[4];
        handBits = new long[4][4];
        effectSeat = 0;
        reactingSeat = 0;
        payouts = new int[4];
        firstActionIndex = 0;
        autoPlay = true;
        readyDiscardMask = -1L;
        frameRate = 0;
        armed = false;
        menuColumn = 0;
        topScores = new int[6];
        handFans = new int[20];
        handFanCount = 0;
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
        captionLine = 0;
        captionOffset = 0;
        lineLengths = null;
        caption = null;
        // level is set to 0 above, so the board origin always starts from entry 0 of baseX and
        // baseY.
        mapPointerX = baseX[level] + 15;
        mapPointerY = baseY[level] - 18;
        gameScreen = screen;
        calendar = Calendar.getInstance();
        slots = new Slot[4];
        for(byte seat = 0; seat < 4; seat++)
            slots[seat] = new Slot(this, seat);

        // Slot 1 is the player's seat.
        player = slots[1];
        // Load failures are swallowed, and any set not loaded stays null. The resource file is
        // closed whether or not the loads succeed.
        try
        {
            levelNames = new TextLines(GameScreen.txtSheet.getData(2));
            scriptText = new TextLines(GameScreen.txtSheet.getData(19));
            trickHelp = new TextLines(GameScreen.txtSheet.getData(3));
            fanTexts = new TextLines(GameScreen.txtSheet.getData(9));
            tips = new TextLines(GameScreen.txtSheet.getData(18));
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
        // The previous state is kept in previousState before the switch, so entry logic can still tell
        // where it came from.
        previousState = state;
        state = nextState;
        nextState = -1;
        // When runEntryLogic is false, one change is applied without running the entry logic
        // below, and the flag is set back to true. The state has already switched at this point.
        if(!runEntryLogic)
        {
            runEntryLogic = true;
            return;
        }

        // These counters are reset on every real state entry, before the per-state logic runs.
        animFrame = 0;
        blinkTimer = 0;
        dialogType = -1;
        switch(state)
        {
        case 0: // '\0'
            freeSheets();
            GameState.dealer = 0;
            playedLevel = level;
            // The stages in storyStage are taken in order. Each stage needs a score threshold from
            // rewardScores, an exact playedLevel (the current level) and highestLevelWon. When it passes,
            // storyStage moves on and state 106 is entered instead of the normal next state. Stage 4
            // always goes to 106, and stage 3 never does.
            switch (storyStage) {
                case 0:
                    if (score>=rewardScores[0+1] && playedLevel==1+1 && highestLevelWon)
                    {
                        storyStage++;
                        enterScreen(106);
                        return;
                    }
                    break;
                case 1:
                    if (score>=rewardScores[1+2] && playedLevel==2+2 && highestLevelWon)
                    {
                        storyStage++;
                        enterScreen(106);
                        return;
                    }
                    break;
                case 2:
                    if (score>=rewardScores[2+3] && playedLevel==3+3 && highestLevelWon)
                    {
                        storyStage++;
                        enterScreen(106);
                        return;
                    }
                    break;
                case 4:
                    enterScreen(106);
                    return;
                case 5:
                    if (score>=rewardScores[5+1] && playedLevel==6+1 && !journeyCleared && highestLevelWon)
                    {
                        storyStage++;
                        bonus = 0;
                        enterScreen(106);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // This advances only when the finished level equals highestLevel and the score reaches
            // rewardScores[level-1]. Levels 6 and 7 are excluded here. Level 6 moves on only through
            // the check below, once stage 5 is reached.
            if((level > 0) && highestLevelWon && score >= rewardScores[level-1] && highestLevel == level && highestLevel != 6 && highestLevel != 7)
            {
                advanceLevel();
            }
            if(storyStage == 5 && highestLevel == 6)
            {
                advanceLevel();
            }
            // flash is set by advanceLevel on odd levels, so those rounds open with state 104 rather
            // than 100.
            if(flash)
                enterScreen(104);
            else
                enterScreen(100);
            break;
        case 1: // '\001'
            GameScreen.buildSheet.freeImages();
            GameScreen.cheatSheet.freeImages();
            // Bit 0 of progressFlags clear means the first text set (19) is shown and a round is
            // started. Bits 1 and 2 of trickRewardBits select text set 20 or 21, only for trickLevel 0 or 1
            // respectively.
            if ((progressFlags & 1) == 0) {
                loadScript(19);
                enterScreen(111);
                advanceLevel();
            } else if ((((trickRewardBits >> 1) &1) > 0 && trickLevel==0) || (((trickRewardBits >> 2) & 1) > 0 && trickLevel==1)) {
                if ((((trickRewardBits >> 1) &1) > 0 && trickLevel==0)) {
                    loadScript(20);
                } else {
                    loadScript(21);
                }
                enterScreen(111);
            } else {
                enterScreen(110);
            }
            shopSelection = 0;
            GameCanvas.playSfx(gameScreen.sound2);
            break;
        case 2: // '\002'
            freeSheets();
            for(int i = 0; i < claimedDiscards.length; i++)
                claimedDiscards[i] = false;

            for(int j = 0; j < 4; j++)
            {
                slots[j].announced = false;
                slots[j].locked = false;
                slots[j].timer = 1;
                slots[j].heavenlyReady = 0;
                discards[j] = 0;
            }

            // A random line index from tips, in the range 0 to lineCount-1.
            tipIndex = GameCanvas.randomRange(0, tips.lineCount - 1);
            readyDiscardMask = -1L;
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
            resultPhase = 0;
            readyPromptAnswer = -1;
            dealFinished = false;
            turnSeat = 0;
            GameState.pendingMove = -1;
            GameState.currentSeat = GameState.dealer;
            recordSaved = false;
            handsRevealed = false;
            introColumns = 0;
            introDone = true;
            riggedDeal = false;
            awaitingDiscard = false;
            tableShown = false;
            specialFan = -1;
            player.timer = 1;
            // claimChance follows the level only when the previous screen was state 6. Otherwise it is
            // 7.
            claimChance = GameScreen.currentState == 6 ? level : 7;
            enterScreen(120);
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
            // This redraws a random hand index until it differs from tileCursor, the card being
            // excluded.
            for(i = GameCanvas.randomRange(1, 13 - GameBoard.player.meldCount * 3 - 1); i == tileCursor; i = GameCanvas.randomRange(1, 13 - GameBoard.player.meldCount * 3 - 1));
            // The neighbours k and j step over tileCursor by one more place when possible.
            k = i + 1 != tileCursor ? i + 1 : (i + 2 <= 13 ? i + 2 : i + 1);
            j = i - 1 != tileCursor ? i - 1 : (i - 2 >= 0 ? i - 2 : i - 1);
            byte card = GameState.hand[i];
            byte nextCard;
            // At the last hand index, the joker value stands in for the stored card.
            if(GameState.drawnTile > 0 && k == 13 - GameBoard.player.meldCount * 3)
                nextCard = GameState.drawnTile;
            else
                nextCard = GameState.hand[k];
            byte prevCard = GameState.hand[j];
            // Cards hold a group in the high nibble and a rank in the low nibble. Only groups
            // below 3 are checked for runs. Here the two same-group cards have ranks two apart.
            if(card >> 4 == nextCard >> 4 && card >> 4 < 3 && Math.abs((card & 0xf) - (nextCard & 0xf)) == 2)
            {
                for(int pileIndex = GameState.first; pileIndex <= GameState.last; pileIndex++)
                    if(GameState.pile[pileIndex] == card + ((nextCard & 0xf) - (card & 0xf)) / 2 && GameState.pile[pileIndex] >> 4 == card >> 4)
                        return pileIndex;

            }
            if(card >> 4 == prevCard >> 4 && card >> 4 < 3 && Math.abs((card & 0xf) - (prevCard & 0xf)) == 2)
            {
                for(int pileIndex = GameState.first; pileIndex <= GameState.last; pileIndex++)
                    if(GameState.pile[pileIndex] == card + ((prevCard & 0xf) - (card & 0xf)) / 2 && GameState.pile[pileIndex] >> 4 == card >> 4)
                        return pileIndex;

            }
            // The same check with adjacent ranks. The pile card sought is derived from card, and
            // the neighbour must not be tileCursor.
            if(card >> 4 == nextCard >> 4 && card >> 4 < 3 && Math.abs((card & 0xf) - (nextCard & 0xf)) == 1)
            {
                for(int pileIndex = GameState.first; pileIndex <= GameState.last; pileIndex++)
                    if(GameState.pile[pileIndex] == card - (nextCard & 0xf) + (card & 0xf) && GameState.pile[pileIndex] >> 4 == card >> 4 && k != tileCursor)
                        return pileIndex;

            }
            if(card >> 4 == prevCard >> 4 && card >> 4 < 3 && Math.abs((card & 0xf) - (prevCard & 0xf)) == 1)
            {
                for(int pileIndex = GameState.first; pileIndex <= GameState.last; pileIndex++)
                    if(GameState.pile[pileIndex] == card - (prevCard & 0xf) + (card & 0xf) && GameState.pile[pileIndex] >> 4 == card >> 4 && j != tileCursor)
                        return pileIndex;

            }
            // Fallback: any pile card equal to one of the three chosen hand cards.
            for(int pileIndex = GameState.first; pileIndex <= GameState.last; pileIndex++)
                if(GameState.pile[pileIndex] == prevCard || GameState.pile[pileIndex] == card || GameState.pile[pileIndex] == nextCard)
                    return pileIndex;

            // Next fallback: any pile card matching any hand card, or the joker at the last index,
            // other than the excluded card.
            for(int pileIndex = GameState.first; pileIndex <= GameState.last; pileIndex++)
                for(int handIndex = 0; handIndex <= 13 - GameBoard.player.meldCount * 3; handIndex++)
                    if(handIndex == 13 - GameBoard.player.meldCount * 3 && GameState.drawnTile > 0 && GameState.pile[pileIndex] == GameState.drawnTile && tileCursor != 13 - GameBoard.player.meldCount * 3)
                        return pileIndex;
                    else if(GameState.pile[pileIndex] == GameState.hand[handIndex] && GameState.pile[pileIndex] != GameState.hand[tileCursor])
                        return pileIndex;

        }
        // Used when nothing matched or the player holds 4 or more melds. This is any index from
        // first to last inclusive.
        return GameCanvas.randomRange(GameState.first, GameState.last);
    }

    /** Loads a text resource and prepares its first line for display. */
    private void loadScript(int which)
    {
        try
        {
            // If opening fails, the previous scriptText stays in use.
            scriptText = new TextLines(GameScreen.txtSheet.getData(which));
        }
        catch(Exception exception) { }
        captionLine = 0;
        // Each line starts with a two-digit number, parsed into speaker. The rest of the line is
        // the caption.
        linesPerPage = GameScreen.landscape ? 2 : 3;
        captionOffset = 0;
        scriptLine = 0;
        caption = scriptText.getLine(captionOffset).substring(2);
        // The margin is 32 in landscape and 12 otherwise. In landscape, the width is 173-64 =
        // 109 and the line count is (210-64)/18 = 8. Otherwise the width is 149 and the line count
        // is 149/18 = 8.
        lineLengths = TextLines.wrapText(caption, 173 - ((GameScreen.landscape ? 32 : 12) << 1), ((GameScreen.landscape ? 210 : 173) - ((GameScreen.landscape ? 32 : 12) << 1)) / 18);
        speaker = Integer.parseInt(scriptText.getLine(scriptLine).substring(0, 2));
    }

    /** Advances to the next level. */
    private void advanceLevel()
    {
        highestLevelWon = false;
        bossPending = false;
        // level and frontierLevel always mirror highestLevel after a round advance.
        highestLevel++;
        level = highestLevel;
        frontierLevel = highestLevel;
        updateMapMarkers();
        // Odd levels set flash, so the next entry of state 0 goes to state 104.
        switch (highestLevel) {
            case 1:
            case 3:
            case 5:
            case 7:
                flash = true;
                GameCanvas.playSfx(gameScreen.sound3);
                break;
        }
        // Two levels share each routeFlashIndex value: 1 and 2 give 0, 3 and 4 give 1, and 7 gives 3.
        routeFlashIndex = (highestLevel - 1) / 2;
        // The state is saved after every level change.
        saveState();
    }

    public final void freeSheets()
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

    private void resetScene()
    {
        sceneId = -1;
        screenId = -1;
        state = -1;
    }

    private void loadEventText()
    {
        messageLine = 0;
        try
        {
            eventText = new TextLines(GameScreen.txtSheet.getData(GameScreen.landscape ? 17 : 16));
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /** Queues a state change that {@code advanceState()} applies. */
    public final void setNextState(int newState)
    {
        // The change is only queued here. It takes effect when advanceState is called.
        // Setting runEntryLogic forces the next advanceState to run the full entry logic.
        runEntryLogic = true;
        nextState = newState;
    }

    public final void render(Graphics graphics) {
        // Three top-level states: 0 draws the map and its overlays, 1 the shop list, 2 the table
        // and the per-scene overlays. Any other state draws nothing.
        switch (state) {
            case 0:
                // The map overlays are drawn only when the screen's last state was 6; with any
                // other value state 0 paints nothing at all.
                if (GameScreen.currentState == 6) {
                    drawMapFrame(graphics);
                    // This inner switch tests the same field as the outer one, so only its case 0
                    // can be reached here.
                    switch (state) {
                        case 0:
                            switch (screenId) {
                                case 101:
                                    drawSidePanel(graphics);
                                    if (rulesOpen) {
                                        drawTransition(graphics,
                                                GameScreen.screenHeight() / 2,
                                                GameScreen.screenHeight() / 2 - GameScreen.menuSheet.getImage(21).getHeight(),
                                                (byte) 1);
                                        if (mode == 2) gameScreen.drawList(graphics);
                                    }
                                    break;
                                case 100: {
                                    // In landscape the map is shifted 23 right and 20 up; every
                                    // sprite in this case adds shiftX and shiftY so the whole
                                    // layout moves as a unit.
                                    int shiftX = GameScreen.landscape ? 23 : 0;
                                    int shiftY = GameScreen.landscape ? -20 : 0;
                                    // The cursor frame counts 0 to 3, and dividing by 2 picks one
                                    // of two 43-pixel-wide frames, so each frame stays for two
                                    // paints. For example, animFrame 3 gives source x 43.
                                    animFrame = ++animFrame % 4;
                                    GameScreen.drawClipped(GameScreen.mapSheet.getImage(7), cursorXs[frontierLevel] + shiftX,
                                            cursorYs[frontierLevel] + shiftY, (animFrame / 2) * 43, 0, 43, 15);
                                    graphics.setColor(0xe1f286);
                                    // The level picks a 43-pixel column from the strip of level
                                    // icons. For example, level 2 reads from source x 86.
                                    GameScreen.drawClipped(GameScreen.mapSheet.getImage(5),
                                            baseX[level] + shiftX, baseY[level] + shiftY, level * 43, 0, 43, 42);
                                    if (levelMarkerShown)
                                        GameScreen.drawClipped(GameScreen.mapSheet.getImage(6),
                                                mapMarkerX + shiftX, drawY + shiftY, markerIndex * 22, 0, 22, 22);
                                    // The extra badge is drawn only on levels 1, 3 and 5, and only
                                    // when that level is the marked one.
                                    switch (level) {
                                        case 1:
                                        case 3:
                                        case 5:
                                            if (highestLevel == level)
                                                graphics.drawImage(GameScreen.mapSheet.getImage(8),
                                                        baseX[level] + 40 + shiftX, baseY[level] + 8 + shiftY, Graphics.TOP | Graphics.LEFT);
                                            break;
                                    }
                                    drawPointer(mapPointerX + shiftX, mapPointerY + shiftY);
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
                                    int shiftX = GameScreen.landscape ? 23 : 0;
                                    int shiftY = GameScreen.landscape ? -20 : 0;
                                    drawPointer(mapPointerX + shiftX, mapPointerY + shiftY);
                                    GameScreen.drawClipped(GameScreen.mapSheet.getImage(5),
                                            baseX[level] + shiftX, baseY[level] + shiftY, level * 43, 0, 43, 42);
                                    drawTransition(graphics, baseY[level] + 42 + 15 + shiftY,
                                            16, (byte) 0);
                                    break;
                                }
                                case 104: {
                                    // Here shiftY is the vertical shift and shiftX the horizontal
                                    // one, matching how they are added to routeFlashY and routeFlashX below.
                                    int shiftY = GameScreen.landscape ? -20 : 0;
                                    int shiftX = GameScreen.landscape ? 23 : 0;
                                    if (flash) {
                                        // The flash strip has 57-pixel frames. The timer runs 0 to
                                        // 5, then resets and clears the flash, so six frames play
                                        // before the transition is drawn again.
                                        GameScreen.drawClipped(GameScreen.mapSheet.getImage(11),
                                                routeFlashX[routeFlashIndex] + shiftX,
                                                routeFlashY[routeFlashIndex] + shiftY, timer * 57, 0, 57, 47);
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
                                    drawTransition(graphics,
                                            GameScreen.screenHeight() / 2, GameScreen.landscape ? 100 : 140, (byte) 1);
                                    if (mode == 2) drawFanTable(graphics);
                                    break;
                                }
                                case 106: {
                                    Image image = GameScreen.playerSheet.getImage(5);
                                    int h = GameScreen.landscape ? 20 : 26;
                                    int centerY = GameScreen.screenHeight() / 2;
                                    int backX = GameScreen.landscape ? 254 : 193;
                                    int buttonY = centerY + h - 63;
                                    int pointerTop = centerY + h - 17;
                                    // The transition is drawn only while the timer is 0, so the
                                    // back panel is not painted over when the timer runs.
                                    if (timer == 0)
                                        drawTransition(graphics, centerY, h, (byte) 0);
                                    if (mode == 2) {
                                        // Speaker 0 and speaker 2 put the pointer at the same
                                        // right-hand x and differ only in which source column is
                                        // drawn; speaker 1 uses the left button.
                                        switch (speaker) {
                                            case 0:
                                                GameScreen.drawClipped(image, backX, buttonY,
                                                        153, 0, 51, 63);
                                                drawPointer(GameScreen.landscape ? 246 : 185, pointerTop);
                                                break;
                                            case 1:
                                                GameScreen.drawClipped(image, GameScreen.landscape ? 26 : 7, buttonY, 0, 0, 51, 63);
                                                drawPointer(GameScreen.landscape ? 71 : 52, pointerTop);
                                                break;
                                            case 2:
                                                GameScreen.drawClipped(image,
                                                        GameScreen.screenWidth() - 51,
                                                        buttonY, 204, 0, 51, 63);
                                                drawPointer(GameScreen.landscape ? 246 : 185, pointerTop);
                                                break;
                                            default:
                                                break;
                                        }
                                        drawTextLines(graphics,
                                                (GameScreen.landscape ? 32 : 12) + 49 * (speaker % 2),
                                                centerY - h + 2);
                                    }
                                    // The hint dialog is skipped when storyStage equals 4, but a bonus
                                    // of 1 or 2 still draws the same dialog on its own.
                                    if (titleAwarded && storyStage != 4)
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
                    drawMapFrame(graphics);
                drawTransition(graphics, GameScreen.screenHeight() / 2,
                        GameScreen.screenHeight() / 2 - GameScreen.menuSheet.getImage(21).getHeight(), (byte) 1);
                if (mode == 2) {
                    int shiftX = GameScreen.landscape ? 41 : 10;
                    int shiftY = GameScreen.landscape ? -5 : 0;
                    int dY = GameScreen.landscape ? 0 : 16;
                    GameScreen.drawClipped(GameScreen.menuSheet.getImage(30), 90 + shiftX,
                            0, 0, 119, 101, 17);
                    drawScrollBar(graphics, 23, GameScreen.landscape ? 130 : 170, 4);
                    // Rows are 32 pixels apart starting at 28, so the hand pointer moves with
                    // shopCursor from 0 to 3. In portrait dY adds 16.
                    graphics.drawImage(GameScreen.shopSheet.getImage(0), shiftX + 5, shopSelection * 32 + 28 + shiftY + dY, Graphics.TOP | Graphics.LEFT);
                    for (int i = 0; i < 4; i++) {
                        // Each shop icon takes a 31-pixel-tall slice of the card strip starting at
                        // row i + 1, so the slice at source y 0 is never used here.
                        GameScreen.drawClipped(GameScreen.mjSheet.getImage(7), shiftX + 14,
                                i * 32 + 28 + shiftY + dY, 0, 31 * (i + 1), 18, 31);
                        boolean selected = i == shopSelection;
                        // Bit i + 1 of ownedStyles marks item i as sold; bit 0 is never tested,
                        // which matches the tables being indexed from i + 1.
                        boolean sold = ((ownedStyles >> (i + 1)) & 1) > 0;
                        // A selected row uses a light fill with no outline colour; any other row
                        // uses a dark blue fill with a darker outline.
                        drawOutlinedText(graphics, styleNames[i + 1], shiftX + 40,
                                i * 32 + 33 + shiftY + dY, Graphics.TOP | Graphics.LEFT, selected ? 0xe1f286 : 0x2f4e7d,
                                selected ? 0 : 0x082544);
                        drawOutlinedText(graphics, sold ? "已售" :
                                        new StringBuffer().append("￥ ").append(prices[i + 1]).toString(),
                                shiftX + 110, i * 32 + 33 + shiftY + dY, Graphics.TOP | Graphics.LEFT,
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
                    Image image = GameScreen.playerSheet.getImage(5);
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
                            graphics.drawString(styleHelp[shopSelection << 1], shiftX + 14,
                                    textY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(styleHelp[(shopSelection << 1) + 1], shiftX + 14,
                                    textY + 19, Graphics.TOP | Graphics.LEFT);
                            GameScreen.drawClipped(image, backX, backY, 153, 0, 51, 63);
                            // Screens 112 and 113 lay a dialog over the help text; screen 110
                            // shows the text alone.
                            if (screenId != 110)
                                drawDialog(graphics, GameScreen.screenHeight() / 2, 16);
                            break;
                        case 111:
                            int pointerTop = GameScreen.landscape ? 192 : 271;
                            int leftButtonX = GameScreen.landscape ? 26 : 7;
                            if (speaker == 1) {
                                // At scriptLine 12 the left button alternates between two 51-pixel
                                // frames on the parity of animStep. The height of 1000 only bounds
                                // the clip.
                                if (scriptLine == 12)
                                    GameScreen.drawClipped(image, leftButtonX, backY, 51 * (animStep % 2), 0, 51, 1000);
                                else
                                    GameScreen.drawClipped(image, leftButtonX, backY, 0, 0, 51, 63);
                                drawPointer(GameScreen.landscape ? 71 : 52, pointerTop);
                            } else {
                                GameScreen.drawClipped(image, backX, backY, 153, 0, 51, 63);
                                drawPointer(GameScreen.landscape ? 246 : 185, pointerTop);
                            }
                            drawTextLines(graphics,
                                    (GameScreen.landscape ? 32 : 12) + 49 * speaker,
                                    GameScreen.landscape ? 164 : 226);
                            // scriptLine 9 and 12 swap which of the two arrow images is drawn
                            // first; any other count draws no arrows.
                            switch (scriptLine) {
                                case 9:
                                    drawTutorialSwap(GameScreen.screenWidth() / 2 - 9,
                                            GameScreen.landscape ? 169 : 240, 53, 54);
                                    break;
                                case 12:
                                    drawTutorialSwap(GameScreen.screenWidth() / 2 - 9,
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
                    Image img = GameScreen.buildSheet.getImage(1 + (level - 1) / 2);
                    graphics.drawImage(img, 60, (320 - img.getHeight()) / 2 - 15, Graphics.TOP | Graphics.LEFT);
                } else
                    drawCornerFrame(graphics);
                if (GameScreen.landscape) {
                    graphics.drawImage(GameScreen.buildSheet.getImage(5), 43 + offsetX, 59 + offsetY, Graphics.TOP | Graphics.LEFT);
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
                            71 + offsetY, Graphics.TOP | Graphics.LEFT);
                    Image image = GameScreen.faceSheet.getImage(22);
                    if (slots[0].visible)
                        GameCanvas.drawSpriteMirrored(image, 108 + offsetX, 75 + offsetY, 20);
                    // The player's marker shows while the player is out or the phase is negative,
                    // not by a visible flag like the other seats.
                    if (player.locked || player.timer < 0)
                        graphics.drawImage(image, 109 + offsetX, 122 + offsetY, Graphics.TOP | Graphics.LEFT);
                    if (slots[2].visible)
                        GameCanvas.drawSpriteMirrored(image, 92 + offsetX, 123 + offsetY, 20);
                    if (slots[3].visible)
                        graphics.drawImage(image, 92 + offsetX, 74 + offsetY, Graphics.TOP | Graphics.LEFT);
                    if (seatModes[0] == 1) drawShuffleTiles();
                    drawSparks();
                    drawRecentDiscards();
                    drawSeatedPlayers(graphics);
                    GameCanvas.drawSpriteMirrored(GameScreen.buildSheet.getImage(6), 50 + offsetX,
                            105 + offsetY, 20);
                    graphics.drawImage(GameScreen.buildSheet.getImage(6), 119 + offsetX,
                            105 + offsetY, Graphics.TOP | Graphics.LEFT);
                }
                drawWalls();
                if (!GameScreen.landscape && screenId == 120) {
                    // In portrait, screen 120 slides a seven-row image down in 6 steps. The y is
                    // 150 · slideStep / 6; for example step 3 gives y 75 and source row 3. The
                    // sound plays once, on step 1.
                    if (screenId == 120 && slideStep < 6) slideStep++;
                    if (slideStep == 1) GameCanvas.playSfx(gameScreen.sound2);
                    Image image = GameScreen.faceSheet.getImage(6);
                    int width = image.getWidth();
                    int clipHeight = image.getHeight() / 7;
                    GameScreen.drawClipped(image, 74, 150 * slideStep / 6,
                            0, clipHeight * slideStep, width, clipHeight);
                }
                // The blink phase cycles 0 to 3 only while progress is 100; at any other value it
                // is held at 0 so the bar stays yellow.
                if (spiritGauge == 100) blinkPhase = ++blinkPhase % 4;
                else blinkPhase = 0;
                // The intro counts paints until the counter passes 12, then stops; the counter is
                // not reset here.
                if (!introDone) introColumns++;
                if (introColumns > 12) introDone = true;
                loadImageSet((byte) (GameScreen.landscape ? 3 : 2));
                // resultHandY is recomputed on every paint from the screen height minus 16 and the
                // shared margin.
                resultHandY = GameScreen.screenHeight() - 16 - GameState.tileHeight;
                if (ratingPulse) {
                    // The help pulse runs ten paints, with a rating change of +5 each time, then
                    // clears itself.
                    pulseStep++;
                    adjustSpirit(5);
                    if (pulseStep > 9) {
                        pulseStep = 0;
                        ratingPulse = false;
                    }
                }
                if (sceneId != 305) {
                    if (screenId == 125) {
                        int dX = GameScreen.landscape ? turnCardPosWide[turnSeat][0] :
                                turnCardPos[turnSeat][0];
                        int dY = GameScreen.landscape ? turnCardPosWide[turnSeat][1] :
                                turnCardPos[turnSeat][1];
                        Image img = GameScreen.faceSheet.getImage(16);
                        int cardW = img.getWidth() / 5;
                        int cardH = img.getHeight();
                        // The dealer's seat shows a fixed 17×17 mark at source x 68 in place of
                        // its turn card. The nested checks repeat the outer conditions and
                        // are always true here.
                        if (turnSeat == GameState.dealer) {
                            if (sceneId != 305) {
                                if (GameScreen.landscape)
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(16),
                                            turnCardPosWide[GameState.dealer][0],
                                            turnCardPosWide[GameState.dealer][1], 68, 0, 17, 17);
                                else if (screenId == 125)
                                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(16),
                                            turnCardPos[GameState.dealer][0],
                                            turnCardPos[GameState.dealer][1], 68, 0, 17, 17);
                            }
                        } else
                            GameScreen.drawClipped(img, dX, dY, turnSeat * cardW, 0, cardW, cardH);
                    }
                }
                updateMapMarkers();
                switch (sceneId) {
                    case 303:
                    case 305:
                    case 307:
                        break;
                    default:
                        // In state 19 the progress bar is shown only while the screen flag is on;
                        // scenes 303, 305 and 307 never show it.
                        if (GameScreen.currentState == 19 && !GameScreen.tricksOn) break;

                        if (blinkPhase % 2 == 0) graphics.setColor(0xffff00);
                        else graphics.setColor(0x0d28cb);
                        int barX = GameScreen.landscape ? 162 : 137;
                        int barY = GameScreen.landscape ? 146 : 274;
                        // The fill scales progress from 0–100 onto the 26-pixel frame. For
                        // example, progress 50 fills 13 pixels.
                        graphics.fillRect(barX + offsetX, barY + offsetY,
                                spiritGauge * 26 / 100, 4);
                        graphics.setColor(0x0);
                        graphics.drawRect(barX + offsetX, barY + offsetY, 26, 4);
                        break;
                }
                boolean drawRing;
                // The ring is drawn only when progress is full: either in the assistant scene at
                // menu level 2, or on the player's turn in scene 300 while the player is not out.
                if ((GameScreen.currentState != 19 || GameScreen.tricksOn) &&
                        trickLevel >= 0) {
                    if (trickLevel == 2 && sceneId == 400 &&
                            spiritGauge == 100) {
                        drawRing = true;
                    } else if (GameState.currentSeat == 1 && !GameBoard.player.locked) {
                        switch (sceneId) {
                            case 300:
                                drawRing = spiritGauge == 100;
                                break;
                            default:
                                drawRing = false;
                                break;
                        }
                    } else drawRing = false;
                } else drawRing = false;
                if (drawRing) {
                    ringFrame = ++ringFrame % 2;
                    int ringX = GameScreen.landscape ? 163 : 138;
                    int ringY = GameScreen.landscape ? 114 : 237;
                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(5),
                            ringX + offsetX, ringY + offsetY, ringFrame * 24, 0, 24, 33);
                }
                if (!GameScreen.landscape && screenId == 125) {
                    Image image = GameScreen.mapSheet.getImage(5);
                    // The piece strip has 11 columns. Seats take columns 8, 10, the current level
                    // and 9, and the height is cut by 12 pixels.
                    int pieceW = image.getWidth() / 11;
                    int pieceH = image.getHeight() - 12;
                    // Scene 305 swaps to the alternate discard-marker table so the markers clear
                    // the status bar.
                    boolean selectTable = sceneId == 305;
                    GameScreen.drawClipped(image,
                            selectTable ? resultAvatarPos[0][0] : avatarPositions[0][0],
                            selectTable ? resultAvatarPos[0][1] : avatarPositions[0][1],
                            (pieceW << 3), 0, pieceW, pieceH);
                    GameScreen.drawClipped(image,
                            selectTable ? resultAvatarPos[1][0] : avatarPositions[1][0],
                            selectTable ? resultAvatarPos[1][1] : avatarPositions[1][1],
                            (pieceW << 3) + (pieceW << 1), 0, pieceW, pieceH);
                    GameScreen.drawClipped(image,
                            selectTable ? resultAvatarPos[2][0] : avatarPositions[2][0],
                            selectTable ? resultAvatarPos[2][1] : avatarPositions[2][1],
                            pieceW * level, 0, pieceW, pieceH);
                    GameScreen.drawClipped(image,
                            selectTable ? resultAvatarPos[3][0] : avatarPositions[3][0],
                            selectTable ? resultAvatarPos[3][1] : avatarPositions[3][1],
                            (pieceW << 3) + pieceW, 0, pieceW, pieceH);
                }
                drawBackground(graphics);

                // Screen 121 scrolls the rows in by 9 pixels per paint from a negative offset.
                // Once it passes 0 it is clamped to 0 and the screen moves to 122.
                if (screenId == 121 && (scrollOffset += 9) > 0) {
                    scrollOffset = 0;
                    enterScreen(122);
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
                drawWallCount(graphics);
                if (lifeDebt && sceneId != 305 &&
                        GameScreen.currentState == 6) {
                    Image img = GameScreen.faceSheet.getImage(8);
                    GameScreen.drawClipped(img, 24, GameScreen.landscape ? 128 : 261,
                            img.getWidth() / 4 * 3, 0, img.getWidth() / 4,
                            img.getHeight());
                }

                drawTableTiles(graphics);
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
                        drawTrickMenu(graphics);
                        break;
                    case 203:
                        drawTileSwap(graphics);
                        break;
                    case 204:
                        drawCardPick(graphics);
                        break;
                    case 206:
                        adjustSpirit(-10);
                        // The rating change of -10 is applied on every paint of this scene. The
                        // -100 applies only once the curtain has finished and the animation state
                        // is 2.
                        if (drawCurtainIntro(graphics)) {
                            drawDialog(graphics,
                                    GameScreen.screenHeight() / 2, 20);
                            if (animState == 2) {
                                graphics.setColor(0xe1f286);
                                graphics.drawString(new StringBuffer("将获得 ").
                                                append(dealIndex > 2 ? fanTexts.getLine(dealIndex << 2) : "天听").
                                                append(" 牌型").toString(),
                                        GameScreen.screenWidth() / 2,
                                        GameScreen.screenHeight() / 2 - 9, Graphics.TOP | Graphics.HCENTER);
                                adjustSpirit(-100);
                            }
                        }
                        break;
                    case 301:
                        handleActionMenuKey();
                        drawActionMenu();
                        break;
                    case 302:
                        drawPieceSelector(graphics);
                        break;
                    case 303:
                        if (!bannerHidden)
                            drawTopBar(graphics, 34);
                        int partStep;
                        int shiftX = GameScreen.landscape ? 41 : 0;
                        Image image = GameScreen.faceSheet.getImage(13);
                        // The title flashes through three 29-pixel rows for steps 0 to 3. Step 4
                        // takes the else branch but draws nothing, and step 5 shows both halves
                        // closed.
                        if (flashStep < 4)
                            GameScreen.drawClipped(image, shiftX + 77, 4, 0,
                                    29 * (flashStep % 3), 76, 29);
                        else {
                            int leftHalfX = shiftX + 82;
                            int rightHalfX = shiftX + 110;
                            Image img = GameScreen.faceSheet.getImage(1);
                            if (flashStep == 5) {
                                GameScreen.drawClipped(image, leftHalfX, 4, 0, 0, 38, 29);
                                GameScreen.drawClipped(image, rightHalfX, 4, 38, 0, 38, 29);
                            } else {
                                // From step 6 on, the halves part by 10 pixels per step (partStep =
                                // flashStep − 4). Once the left half is fully off screen the
                                // banner is hidden.
                                partStep = flashStep - 5 + 1;
                                GameScreen.drawClipped(image, leftHalfX - 10 * partStep, 4, 0,
                                        0, 38, 29);
                                GameScreen.drawClipped(image, rightHalfX + 10 * partStep, 4, 38,
                                        0, 38, 29);
                                GameScreen.drawClipped(img, shiftX + 63, -20, 0, 75 * partStep, 106, 75);
                                if (leftHalfX - 10 * partStep + 38 < 0) bannerHidden = true;
                            }
                        }
                        flashStep++;
                        drawBottomBar(graphics);
                        if (confirmDialog)
                            drawDialog(graphics,
                                    GameScreen.screenHeight() / 2, 36);
                        break;
                    case 304:
                        drawKongSelector(graphics);
                        break;
                    case 305:
                        drawHandResult(graphics);
                        break;
                    case 306:
                        // An opponent's tile is drawn flying to that seat's discard spot; the
                        // player's own discard skips this drawing.
                        if (GameState.currentSeat != 1) {
                            loadImageSet((byte) 3);
                            GameState.drawTile(chosenTile,
                                    (GameScreen.landscape ? altDiscardPositions[GameState.currentSeat][0] : cardPosNormal[GameState.currentSeat][0]) + offsetX,
                                    (GameScreen.landscape ? altDiscardPositions[GameState.currentSeat][1] : cardPosNormal[GameState.currentSeat][1]) + offsetY);
                        }
                        timer++;
                        // The commit waits one extra paint in portrait. At that point the chosen
                        // tile becomes the seat's discard and stops the wait.
                        if (timer > (GameScreen.landscape ? 0 : 1)) {
                            timer = 0;
                            discards[GameState.currentSeat] = chosenTile;
                            awaitingDiscard = false;
                            slots[GameState.currentSeat].discardTile = chosenTile;
                            if (GameState.currentSeat != 1 && GameState.pendingMove == -1) {
                                byte tile = chosenTile;
                                // offset is 16 × ((1 − turn) mod 4). It is 48 only when turn is 2,
                                // so only that seat's discard is tested for a run. The & binds
                                // after the subtraction.
                                int offset = (1 - GameState.currentSeat & 3) << 4;
                                offeredActions = 0;
                                GameState.checkWin(player.hand, tile, 31);
                                if (GameState.claimResult != 0)
                                    offeredActions |= 8;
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
                                                // chowMask.
                                                chowMask = GameState.chowStarts(player.hand[row], col);
                                                if (chowMask > 0)
                                                    offeredActions |= 1;
                                            }
                                            break;
                                    }
                                    // Mask 3 at the rank's nibble sets bit 2 when the hand holds
                                    // two or more of that tile. Mask 7 sets bit 4 for three or
                                    // more.
                                    long mask = 0x3L << (col << 2);
                                    if ((player.hand[row] & mask) == mask)
                                        offeredActions |= 2;
                                    mask = 0x7L << (col << 2);
                                    if ((player.hand[row] & mask) == mask)
                                        offeredActions |= 4;
                                }
                            }
                            lastDiscardTile = chosenTile;
                            // The discard log and the per-suit seen masks are updated for every
                            // discard, including the player's, before any claim is offered.
                            GameState.discardTiles[GameState.moveLogSize] = lastDiscardTile;
                            GameState.moveLog[GameState.moveLogSize] = (byte) GameState.currentSeat;
                            GameState.moveLogSize++;
                            GameState.discardMasks[lastDiscardTile >> 4] =
                                    GameState.addTile(GameState.discardMasks[lastDiscardTile >> 4],
                                            lastDiscardTile);
                            winChecksLeft = 3;
                            claimChecksLeft = 3;
                            armed = true;
                            // Past the discard limit no claim window opens, and every flag but bit
                            // 8 is cleared.
                            if (GameState.first > GameState.last) {
                                claimChecksLeft = 0;
                                armed = false;
                                offeredActions &= 8;
                            }
                            enterScene(308);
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
                            turnSeat = GameState.currentSeat;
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
                                if (GameScreen.landscape) {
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
                                if (GameScreen.landscape) {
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
                        switch (moveKind) {
                            case 3:
                            case 4:
                                // Draw kinds 3 and 4 show a whole seat group; any other kind shows
                                // the single move tile.
                                if (GameScreen.landscape)
                                    GameState.drawTile(moveTile, 80 + GameState.tileStep + offsetX, 80 + offsetY);
                                else
                                    GameState.drawTile(moveTile, 88 + GameState.tileStep, 130);
                                break;
                            default:
                                if (GameScreen.landscape)
                                    GameState.drawMeld(moveCode, 80 + offsetX, 80 + offsetY, false);
                                else
                                    GameState.drawMeld(moveCode, 88, 130, false);
                                break;
                        }
                        // After 16 steps the claim is applied and auto-play is armed. In
                        // landscape, advanceMoveState runs only when that seat's seatModes entry is 0.
                        if (++animStep > 15) {
                            offeredActions = 0;
                            readyDiscardMask = -1L;
                            animStep = 0;
                            player.timer = 1;
                            autoPlay = true;
                            if (!GameScreen.landscape || seatModes[effectSeat] == 0)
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
                        // is selected only once animStep passes 5 and the same landscape seatModes
                        // check holds.
                        switch (animStep) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                if (GameScreen.landscape) {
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
                                if (GameScreen.landscape) {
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

                        if (++animStep > 5 && (!GameScreen.landscape || seatModes[effectSeat] == 0)) {
                            animStep = 0;
                            startDiscard(slots[GameState.currentSeat].discardTile);
                        }
                        break;
                    case 324:
                        drawTransition(graphics, GameScreen.screenHeight() -
                                22, 20, (byte) 0);
                        checkKeys();
                        break;
                    case 325:
                        handleOwnTurnMenuKey();
                        drawActionMenu();
                        // Scene 325 returns early, so the action buttons, burst and end overlay
                        // are not drawn on top of its slots.
                        return;
                    case 400:
                        drawTip(graphics);
                        break;
                    case 402:
                        drawTransition(graphics, GameScreen.screenHeight() / 2,
                                GameScreen.landscape ? 100 : 140, (byte) 1);
                        if (mode == 2)
                            drawFanTable(graphics);
                        break;
                }
                drawActionButtons(graphics);
                if (burstActive) {
                    int backX = (GameScreen.landscape ? 60 : 74) + offsetX;
                    int backY = (GameScreen.landscape ? 80 : 148) + offsetY;
                    // The burst sheet is three by three. The frame counter advances every paint
                    // and the pose changes every two. It stops after the pose index passes 11,
                    // after 24 paints.
                    Image image = GameScreen.faceSheet.getImage(wonAsDealer ? 12 : 11);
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
                if (rankingShown) {
                    drawTransition(graphics,
                            GameScreen.screenHeight() / 2, GameScreen.landscape ? 100 : 140, (byte) 1);
                    // The end panel shows the deadline only in mode 2.
                    if (mode == 2)
                        drawRanking();
                }
                break;
        }
    }

    // The yes/no pointer: map image 4, two frames side by side, each kept for two calls as in
    // drawPointerIcon.
    static void drawPointer(Graphics g, int x, int y) {
        Image img = GameScreen.mapSheet.getImage(4);
        int w = img.getWidth() / 2;
        g.setClip(x, y, w, img.getHeight());
        g.drawImage(img, x - w * (iconFrame / 2), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        iconFrame = ++iconFrame % 4;
    }

    private void drawPointer(int x, int y) {
        drawPointer(GameCanvas.graphics, x, y);
    }

    // Slides a dark curtain over the screen from curtainOffset (minus the screen height at 106,
    // minus the width at 206) by 20 pixels a paint: over the table from the left, over the map
    // from the top. True once it covers the screen.
    private boolean drawCurtainIntro(Graphics graphics) {
        if ((curtainOffset += 20) > 0) curtainOffset = 0;
        graphics.setColor(0x1831);
        if (state == 2)
            graphics.fillRect(curtainOffset, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        else
            graphics.fillRect(0, curtainOffset, GameScreen.screenWidth(), GameScreen.screenHeight());
        return curtainOffset == 0;
    }

    // Portrait table background: the level colour with build image 0 in the four corners.
    private void drawCornerFrame(Graphics graphics) {
        int w = GameScreen.screenWidth(), h = GameScreen.screenHeight();
        Image img = GameScreen.buildSheet.getImage(0);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, w, h);
        graphics.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawSpriteMirrored(img, w - img.getWidth(), 0, 20);
        GameCanvas.drawSpriteFlippedVertically(img, 0, h - img.getHeight(), 20);
        GameCanvas.drawSprite(img, w - img.getWidth(), h - img.getHeight(), Sprite.TRANS_ROT180);
    }

    // Landscape table, while the seats are in mode 1 (from screen 120 until the deal): the 15
    // tiles enterScreen(120) scattered on the table (x in tableTileX, y in tableTileY) are shuffled, one
    // moves each paint.
    private void drawShuffleTiles() {
        int i = GameCanvas.randomRange(0, 14);
        tableTileX[i] = GameCanvas.randomRange(90, 106);
        tableTileY[i] = GameCanvas.randomRange(91, 115);
        GameCanvas.graphics.setColor(0x2f7d4e);
        for (i = 0; i < 15; i++)
            GameCanvas.graphics.fillRect(tableTileX[i] + offsetX, tableTileY[i] + offsetY, 5, 4);
    }

    // Landscape: a four-ray star flickers above each seat that claims or wins (mode 7).
    private void drawSparks() {
        GameCanvas.graphics.setColor(0xffff00);
        for (int s = 0; s < 4; s++) {
            if (seatModes[s] != 7) continue;
            int x = effectPointsWide[s][0], y = effectPointsWide[s][1] - 24;
            int r = 4 + frames[s][1] % 3 * 3;
            GameCanvas.graphics.drawLine(x - r, y, x + r, y);
            GameCanvas.graphics.drawLine(x, y - r, x, y + r);
        }
    }

    // Landscape: the latest 15 discards lie face up on the table, at the spots of the shuffle.
    private void drawRecentDiscards() {
        if (seatModes[0] == 1) return;
        for (int i = GameState.moveLogSize > 15 ? GameState.moveLogSize - 15 : 0; i < GameState.moveLogSize; i++) {
            GameCanvas.graphics.setColor(0xf0f0e0);
            GameCanvas.graphics.fillRect(tableTileX[i % 15] + offsetX, tableTileY[i % 15] + offsetY, 5, 4);
            GameCanvas.graphics.setColor(0x404040);
            GameCanvas.graphics.drawRect(tableTileX[i % 15] + offsetX, tableTileY[i % 15] + offsetY, 5, 4);
        }
    }

    // Landscape: the seated players. A strip has 15 frames: 14 is the body (seats 0 and 3 sit
    // behind the table and are drawn before it, seats 1 and 2 here, backs turned), 0-13 the arms,
    // two frames per seat mode (1 shuffle, 3 deal, 4 discard, 6 idle, 7 claim, 8 and 9 react).
    // Modes 1 and 3 loop until the screen changes them; the others end after 12 paints.
    private void drawSeatedPlayers(Graphics graphics) {
        for (int s = 0; s < 4; s++) {
            int row = s == 0 ? 0 : s == 3 ? level : s + 7;
            int w = spriteWidths[s == 3 ? level + 2 : s];
            int x = spritePositions[row][0] + offsetX, y = spritePositions[row][1] + offsetY;
            int seatMode = seatModes[s];
            if (s == 1 || s == 2)
                GameScreen.drawClipped(images[s], x, y, w * 14, 0, w, 1000);
            if (seatMode == 0) continue;
            GameScreen.drawClipped(images[s], x, y, w * ((seatMode < 3 ? 0 : seatMode < 6 ? seatMode - 2 : seatMode - 3) * 2 + frames[s][0]), 0, w, 1000);
            if (++frames[s][1] % 2 == 0) frames[s][0] ^= 1;
            if (seatMode > 3 && frames[s][1] > 11) seatModes[s] = 0;
        }
    }

    // Landscape: the four walls along the table edges (the 14-step paths of enterScreen(120), one
    // per seat), as many stacks as the wall still holds tiles (first..last of 136).
    private void drawWalls() {
        if (!GameScreen.landscape || seatModes[0] == 1) return;
        int[][][] walls = {upperRightPath, lowerRightPath, lowerLeftPath, upperLeftPath};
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
        int y = GameScreen.screenHeight() - (GameScreen.landscape ? 40 : 37);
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
        drawActionMenu();
    }

    // Tiles left in the wall (from the deal on), at the top right, in the 8x12 digits of face
    // image 15.
    private void drawWallCount(Graphics graphics) {
        int tilesLeft = GameState.last - GameState.first + 1;
        if (!dealStarted) return;
        if (tilesLeft < 0) tilesLeft = 0;
        drawNumber(GameScreen.faceSheet.getImage(15), tilesLeft, GameScreen.screenWidth() - 2 - 6 * String.valueOf(tilesLeft).length(),
                GameScreen.landscape ? 4 : 26, 8, 12, 6);
    }

    // Player's turn: 听 beside the large tile when discarding it leaves the hand ready (its bit in
    // the mask findReadyDiscards left in readyDiscardMask).
    private void drawHints(Graphics graphics) {
        if (sceneId != 300 || GameState.phase != 1 || player.locked || readyDiscardMask <= 0L) return;
        int tile = GameState.drawnTile > 0 && tileCursor == 13 - player.meldCount * 3 ? GameState.drawnTile : GameState.hand[tileCursor];
        if (tile > 0 && (readyDiscardMask >> tile & 1L) != 0L)
            drawOutlinedText(graphics, "听", (GameScreen.landscape ? 216 : 113) + GameState.tileWidth + offsetX,
                    (GameScreen.landscape ? 114 : 211) + offsetY, Graphics.TOP | Graphics.LEFT, 0xe1f286, 0x082544);
    }

    // Scene 204: the player's last unclaimed discards (log indexes in discardPicks) with an arrow
    // over optionIndex. The chosen one swaps places with the tile under the hand cursor.
    private void drawCardPick(Graphics graphics) {
        loadImageSet((byte) 3);
        if (GameScreen.animTick < 7) GameScreen.animTick++;
        int step = GameState.tileWidth + 4, x = GameScreen.screenWidth() / 2 - discardPickCount * step / 2;
        int y = GameScreen.landscape ? 99 : 129;
        for (int i = 0; i < discardPickCount; i++)
            GameState.drawTile(GameState.discardTiles[discardPicks[i]], x + i * step, y);
        Image arrow = GameScreen.faceSheet.getImage(10);
        graphics.drawImage(arrow, x + optionIndex * step + (GameState.tileWidth - arrow.getWidth()) / 2,
                y - arrow.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (!optionChosen) return;
        optionChosen = false;
        int logIndex = discardPicks[optionIndex];
        byte tile = GameState.discardTiles[logIndex], out;
        if (GameState.drawnTile > 0 && tileCursor == 13 - player.meldCount * 3) {
            out = GameState.drawnTile;
            GameState.drawnSuit = (GameState.drawnTile = tile) >> 4;
            GameState.drawnRank = tile & 0xf;
        } else {
            out = GameState.hand[tileCursor];
            player.hand[out >> 4] = GameState.removeTile(player.hand[out >> 4], out);
            player.hand[tile >> 4] = GameState.addTile(player.hand[tile >> 4], tile);
            GameState.rebuildHand(player.hand);
        }
        GameState.discardTiles[logIndex] = out;
        GameState.discardMasks[tile >> 4] = GameState.removeTile(GameState.discardMasks[tile >> 4], tile);
        GameState.discardMasks[out >> 4] = GameState.addTile(GameState.discardMasks[out >> 4], out);
        if (discards[1] == tile) discards[1] = out;
        adjustSpirit(-100);
        readyDiscardMask = -1L;
        autoPlay = true;
        enterScene(300);
    }

    // The ranking panel: the six best scores (costs); in scene 305 the one just entered
    // (rankIndex) is highlighted.
    private void drawRanking() {
        int x = GameScreen.screenWidth() / 2, y = GameScreen.screenHeight() / 2 - (GameScreen.landscape ? 84 : 112);
        int step = GameScreen.landscape ? 24 : 32;
        GameCanvas.graphics.setColor(0xe1f286);
        GameCanvas.graphics.drawString("排行榜", x, y, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 6; i++) {
            GameCanvas.graphics.setColor(i == rankIndex && sceneId == 305 ? 0xe1f286 : 0xffffff);
            GameCanvas.graphics.drawString((i + 1) + ".  " + topScores[i], x, y + step * (i + 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawMapFrame(Graphics g) {
        // In landscape the layout shifts: the bar moves right 23 and up 20, and the source
        // of the bottom image moves from x 22 to 0.
        int bottomX = (GameScreen.landscape ? 23 : 0);
        int bottomY = (GameScreen.landscape ? -20 : 0);
        Image bottom = GameScreen.mapSheet.getImage(9);
        GameScreen.drawClipped(bottom, 0, bottomY, GameScreen.landscape ? 0 : 22, 0, bottom.getWidth(), bottom.getHeight());

        GameScreen.drawClipped(GameScreen.mapSheet.getImage(3), routePos[0][0] + bottomX, routePos[0][1] + bottomY, 0, 0, 49, 1000);
        g.drawImage(GameScreen.mapSheet.getImage(1), 2, 1, Graphics.TOP | Graphics.LEFT);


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
        int joystickX = (GameScreen.landscape ? 296 : 215);
        int joystickY = (GameScreen.landscape ? 116 : 193);

        g.drawImage(GameScreen.mapSheet.getImage(2), joystickX, joystickY, Graphics.TOP | Graphics.LEFT);
        int charX = (GameScreen.landscape ? 304 : 223);
        int charY = (GameScreen.landscape ? 124 : 202);
        GameScreen.drawClipped(GameScreen.mapSheet.getImage(12), charX, charY, 12 * titleCount, 0, 12, 64);
        drawActionButtons(g);
        if (highestLevel != 0) {
            // One extra strip is drawn for each two units of creditsRight, rounded up; 3 gives 2
            // strips, from routePos rows 1 and 2.
            for (int i = 1; i <= (highestLevel + 1) / 2; i++) {
                GameScreen.drawClipped(GameScreen.mapSheet.getImage(3), routePos[i][0] + bottomX, routePos[i][1] + bottomY, i * 49, 0, 49, 1000);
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

    public final void drawPointerIcon(int x, int y) {
        Image loadingIcon = GameScreen.mapSheet.getImage(4);
        // The icon is two frames side by side; iconFrame runs 0 to 3 and is halved, so each frame
        // shows for two calls.
        GameScreen.drawClipped(loadingIcon, x, y, loadingIcon.getWidth() / 2 * (iconFrame / 2), 0, loadingIcon.getWidth() / 2, loadingIcon.getHeight());
        iconFrame = ++iconFrame % 4;
    }

    private void drawActionButtons(Graphics g) {
        Image buttonImage = GameScreen.menuSheet.getImage(18);
        int buttonY=(GameScreen.landscape ? 225 : 305);
        switch (screenId) {
            case 100:
                if(GameScreen.landscape){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 0, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 0, 28, 14);
                }
                break;
            case 101:
                if(GameScreen.landscape){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 0, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 0, 28, 14);
                }
                break;
            case 102:
                if(GameScreen.landscape){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 0, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 0, 28, 14);
                }
                break;
            case 110:
                if(GameScreen.landscape){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 154, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 154, 28, 14);
                }
                break;
            case 111:
                if(GameScreen.landscape){
                    GameScreen.drawClipped(buttonImage, 288, 225, 0, 140, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 140, 28, 14);
                }
                break;
            case 112:
                if(GameScreen.landscape){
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
                        if(GameScreen.landscape){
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
                        if(GameScreen.landscape){
                            GameScreen.drawClipped(buttonImage, 260, 2, 0, 84, 56, 14);
                        }else{
                            GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 84, 56, 14);
                        }
                        break;
                    case 305:
                        if (!inputLocked && GameScreen.animTick > 0) {
                            if (awaitingChoice || flag3) {
                                if(GameScreen.landscape){
                                    GameScreen.drawClipped(buttonImage, 260, 36, 0, 196, 56, 14);
                                }else{
                                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 196, 56, 14);
                                }
                            } else if (!optionHidden) {
                                if(GameScreen.landscape){
                                    GameScreen.drawClipped(buttonImage, 260, 36, 0, 84, 56, 14);
                                }else{
                                    GameScreen.drawClipped(buttonImage, 5, buttonY, 0, 84, 56, 14);
                                }
                            }
                        }
                        break;
                }

                // This small marker shows only at stage 1 in scene 300 while the player is not
                // ready; it is placed at the right or left bottom corner by the layout.
                if (GameState.phase == 1 && sceneId == 300 && !player.locked) {
                    g.setColor(14807686);
                    if(GameScreen.landscape){
                        g.fillTriangle(GameScreen.screenWidth() - 7, GameScreen.screenHeight(), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 3, GameScreen.screenWidth() - 1, GameScreen.screenHeight());
                    }else{
                        g.fillTriangle(1, GameScreen.screenHeight(), 4, GameScreen.screenHeight() - 3, 7, GameScreen.screenHeight());
                    }
                }
                break;
        }

        int buttonX=(GameScreen.landscape ? 288 : 208);
        int wideButtonX=(GameScreen.landscape ? 260 : 180);
        switch (screenId) {
            case 100:
                if(GameScreen.landscape){
                    GameScreen.drawClipped(buttonImage, 288, 14, 0, 42, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, buttonX, buttonY, 0, 42, 28, 14);
                }
                break;
            case 101:
                if(GameScreen.landscape){
                    GameScreen.drawClipped(buttonImage, 288, 14, 0, 42, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, buttonX, buttonY, 0, 42, 28, 14);
                }
                break;
            case 102:
                if(GameScreen.landscape){
                    GameScreen.drawClipped(buttonImage, 288, 14, 0, 42, 28, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, buttonX, buttonY, 0, 42, 28, 14);
                }
                break;
            case 110:
            case 112:
                if(GameScreen.landscape){
                    if (mode == 2)
                        GameScreen.drawClipped(buttonImage, 260, 2, 0, 70, 56, 14);
                }else{
                    GameScreen.drawClipped(buttonImage, wideButtonX, buttonY, 0, 70, 56, 14);
                }
                break;
            case 125:
                switch (sceneId) {
                    case 303:
                        if (GameScreen.currentState == 6){
                            if(GameScreen.landscape){
                                GameScreen.drawClipped(buttonImage, 260, 225, 0, 70, 56, 14);
                            }else{
                                GameScreen.drawClipped(buttonImage, wideButtonX, buttonY, 0, 70, 56, 14);
                            }
                        } else {
                            if(GameScreen.landscape){
                                GameScreen.drawClipped(buttonImage, 260, 225, 0, 98, 56, 14);
                            }else{
                                GameScreen.drawClipped(buttonImage, wideButtonX, buttonY, 0, 98, 56, 14);
                            }
                        }
                        break;
                    case 305:
                        // No hint is drawn here once the balance reaches 0.
                        if (GameScreen.animTick > 0)
                            if (GameScreen.currentState == 6){
                                if(GameScreen.landscape){
                                    GameScreen.drawClipped(buttonImage, 260, 225, 0, 70, 56, 14);
                                }else{
                                    GameScreen.drawClipped(buttonImage, wideButtonX, buttonY, 0, 70, 56, 14);
                                }
                            } else {
                                if(GameScreen.landscape){
                                    GameScreen.drawClipped(buttonImage, 260, 225, 0, 98, 56, 14);
                                }else{
                                    GameScreen.drawClipped(buttonImage, wideButtonX, buttonY, 0, 98, 56, 14);
                                }
                            }
                        break;
                    case 307:
                        if (GameState.winnerSeat == 1)
                            GameScreen.drawClipped(buttonImage, wideButtonX, buttonY, 0, 112, 56, 14);
                        break;
                    case 310:
                        GameScreen.drawClipped(buttonImage, buttonX, buttonY, 0, 42, 28, 14);
                        break;
                }
                break;
        }

        if (state == 1) {
            if (mode == 2) {
                Image digitImage = GameScreen.faceSheet.getImage(15);
                // Image 15 holds eleven equal glyphs: digits in slots 0 to 9 and a prefix sign in
                // slot 10.
                int charW = digitImage.getWidth() / 11;
                int charH = digitImage.getHeight();
                int scoreX =(GameScreen.landscape ? 70 : 45);
                GameScreen.drawClipped(digitImage, scoreX + 31, buttonY, charW * 10, 0, charW, charH);
                drawNumber(digitImage, score, scoreX + charW + 31, buttonY, charW, charH, charW);
            }
        }
    }

    private void drawSidePanel(Graphics g) {
        int panelX =(GameScreen.landscape ? GameScreen.screenWidth() - 71 : 0);
        int bgIdx = 0;
        Image bgTile = GameScreen.mapSheet.getImage(0);
        int menuRow = 0;
        // menuRow selects which row of panelEntryCounts and parserMap lists the panel entries; screens
        // and scenes not listed here use row 0.
        switch (screenId) {
            case 101:
                menuRow = 1;
                break;
            case 125:

                switch (sceneId) {
                    case 321:
                        menuRow = 2;
                        break;
                    case 500:
                        break;
                    case 501:
                        menuRow = 3;
                        break;
                }

                break;
        }
        // The panel height grows by 16 pixels per entry past two; with panelEntryCounts 4 the top is
        // screenHeight - (38 + 32) = screenHeight - 70.
        int panelTop = GameScreen.screenHeight() - (38 + ((panelEntryCounts[menuRow] - 2) << 4));
        g.drawImage(bgTile, panelX + 0, panelTop + 1, Graphics.TOP | Graphics.LEFT);
        ImageUtil.drawRegion(bgTile, panelX + 0, panelTop + 19 + ((panelEntryCounts[menuRow] - 2) << 4), 0, 0, 200, 19, Sprite.TRANS_MIRROR_ROT180);
        for (int i = 0; i < panelEntryCounts[menuRow] - 2; i++)
            GameScreen.drawClipped(bgTile, panelX + 0, panelTop + 19 + (i << 4) + 1, 0, 19, 1000, 1000);
        g.setColor(32459);
        g.fillRoundRect(panelX+4, panelTop + (16 * cursorPosition) + 4, 64, 15, 4, 4);
        for (int i = 0; i < panelEntryCounts[menuRow]; i++) {
            // Icon values above 9 move back 5 rows in the icon strip, so values 10 and up share
            // rows 5 and up with lower values.
            if (panelEntries[menuRow][i] > 9) {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(9), panelX + 5, panelTop + i * 16 + 5, 0, 16 * (panelEntries[menuRow][i] - 5), 1000, 16);
            } else {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(9), panelX + 5, panelTop + i * 16 + 5, 0, 16 * panelEntries[menuRow][i], 1000, 16);
            }
            if (i == cursorPosition) {
                // Column 0 of the label image is the highlighted look and column 49 the normal
                // look; each row is 13 pixels high, indexed by the entry value.
                GameScreen.drawClipped(GameScreen.menuSheet.getImage(8), panelX + 18, panelTop + 16 * cursorPosition + 5, 0, panelEntries[menuRow][cursorPosition] * 13, 49, 13);
            } else {
                GameScreen.drawClipped(GameScreen.menuSheet.getImage(8), panelX + 18, panelTop + i * 16 + 5, 49, panelEntries[menuRow][i] * 13, 49, 13);
            }
        }
        int clockBaseY = panelTop + 1;
        // 面板顶部的时钟
        int clockX=(GameScreen.landscape ? GameScreen.screenWidth() - 71 : 0), leftX;
        calendar.setTime(new Date());
        // Calendar field 11 is HOUR_OF_DAY and 12 is MINUTE.
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        // The digits show a 12-hour clock; the indicator frame reads the hour of day.
        h = h > 11 ? h - 12 : h;
        int m = calendar.get(Calendar.MINUTE);
        g.drawImage(GameScreen.faceSheet.getImage(19), leftX = clockX + 5, clockBaseY - 16, Graphics.TOP | Graphics.LEFT);
        if (calendar.get(Calendar.HOUR_OF_DAY) > 11)
            GameScreen.drawClipped(GameScreen.faceSheet.getImage(3), leftX + 22, clockBaseY - 11, 0 + 11, 0, 11, 1000);
        else
            GameScreen.drawClipped(GameScreen.faceSheet.getImage(3), leftX + 22, clockBaseY - 11, 0, 0, 11, 1000);
        // Each digit is 4 by 6 pixels taken from image 20; hours and minutes are drawn as two
        // fixed digits each, so 9:05 shows as 09 05.
        drawNumber(GameScreen.faceSheet.getImage(20), h / 10, leftX + 36, clockBaseY - 11, 0 + 4, 0 + 6, 5);
        drawNumber(GameScreen.faceSheet.getImage(20), h % 10, leftX + 41, clockBaseY - 11, 0 + 4, 0 + 6, 5);
        drawNumber(GameScreen.faceSheet.getImage(20), m / 10, leftX + 50, clockBaseY - 11, 0 + 4, 0 + 6, 5);
        drawNumber(GameScreen.faceSheet.getImage(20), m % 10, leftX + 55, clockBaseY - 11, 0 + 4, 0 + 6, 5);
        // The colon shows on one frame in ten, since blinkTick runs 0 to 9.
        if ((blinkTick = ++blinkTick % 10) < 1)
            GameScreen.drawClipped(GameScreen.faceSheet.getImage(20), leftX + 45, clockBaseY - 11, 0 + 4 * 10, 0, 0 + 4, 0 + 6);
        if (rulesOpen) {
            drawTransition(g, GameScreen.screenHeight() / 2, GameScreen.screenHeight() / 2 - GameScreen.menuSheet.getImage(21).getHeight(), (byte) 1);
            if (mode == 2) {
                gameScreen.drawList(g);
            }
        }
        if (showingDialog) {
            drawTransition(g, GameScreen.screenHeight() / 2, 36, (byte) 0);
        }
        if (rankingEmpty) {
            drawDialog(g, GameScreen.screenHeight() / 2, 20);
        }

    }

    private void drawMessageList(Graphics g, int centerY) {
        int lineOffset = 0;
        // Two lines are shown starting at scrollLine; a line whose index equals lineCount is
        // skipped and no space is left for it.
        for (int i = this.messageLine; i < this.messageLine + 2; i++) {
            if (i != eventText.lineCount) {
                g.drawString(eventText.getLine(i), 1, centerY - 18 - 1 + lineOffset, Graphics.TOP | Graphics.LEFT);
                lineOffset += 20;
            }
        }
        GameScreen.drawClipped(GameScreen.playerSheet.getImage(5), (GameScreen.landscape ? 274 : 194) + 4, (GameScreen.landscape ? 175 : 255), 9 * 17, 0, 51, 2 * 30 + 3);
        int spinnerX=(GameScreen.landscape ? 274 : 194) - 5;
        Image spinner = GameScreen.mapSheet.getImage(4);
        drawPointerIcon(spinnerX + 4, GameScreen.screenHeight() - 2 - spinner.getHeight());
    }

    /** 面板过渡：阶段 0 展开，阶段 1 收起并执行后续动作，阶段 2 显示面板内容 */
    private void drawTransition(Graphics g, int centerY, int halfHeight, byte frameStyle) {
        // slideBarHeight is shared by every panel, so phase 1 must run until it returns to 0 before
        // another panel opens, or the new one starts part open.
        switch (mode) {
            case 0:
                // choiceIndex is cleared on every opening frame, so each Yes/No prompt starts on
                // "No" (index 0).
                if (drawSlideBar(g, centerY, halfHeight, (byte) 0, frameStyle))
                    mode = 2;
                confirmChoice = 0;
                break;
            case 1:
                // All panel flags and counters are cleared only after the close animation ends;
                // the follow-up action then depends on screenId and sceneId as they were when the
                // close began.
                if (drawSlideBar(g, centerY, halfHeight, (byte) 1, frameStyle)) {
                    mode = 0;
                    rulesOpen = false;
                    showingDialog = false;
                    fanGroup = 0;
                    fanIndex = 0;
                    fanPage = 0;
                    fanListStart = 0;
                    confirmNeeded = false;
                    rankingShown = false;
                    switch (screenId) {
                        case 102:
                            // The state is saved before the menu choice runs, so both "continue"
                            // (0) and "stop" (1) keep the current progress.
                            saveState();
                            switch (dialogType) {
                                case 0:
                                    GameScreen.setPendingState(2);
                                    resetScene();
                                    GameScreen.cursorIndex = 0;
                                    gameScreen.scrollRow = 0;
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
                            enterScreen(100);
                            break;
                        case 105:
                            enterScreen(100);
                            break;
                        case 106:
                            timer++;
                            // Reaching stageIndex 4 ends the run: the stage moves past 4 and the
                            // next state is set to 0, in place of giving another bonus.
                            if (storyStage != 4) {
                                titleAwarded = true;
                                titleCount++;
                            } else if (storyStage == 4) {
                                titleAwarded = false;
                                storyStage++;
                                setNextState(0);
                            }
                            saveState();
                            break;
                        case 110:

                            setNextState(0);
                            break;
                        case 112:
                            enterScreen(110);
                            break;
                        case 125:

                            switch (sceneId) {
                                case 305:
                                    // choiceIndex 0 is the "No" line of the bet prompt drawn in
                                    // phase 2; any other value takes the "Yes" branch that starts
                                    // the gamble.
                                    if (confirmChoice == 0) {
                                        lifeDebt = false;
                                        lifeBetAnswer = 2;
                                        score = 1000;
                                        loadScript(13);
                                        break;
                                    }
                                    adjustSpirit(100);

                                    lifeDebt = true;
                                    debtLevel = level;

                                    lifeBetAnswer = 1;
                                    resultPhase = 1 + 1;
                                    gambleStarted = true;
                                    animState = 0;
                                    GameCanvas.playSfx(gameScreen.sound3);

                                    break;
                                case 311:
                                    enterScene(300);
                                    break;
                                case 321:
                                case 500:
                                case 501:
                                    switch (dialogType) {
                                        case -1:
                                            enterScene(300);
                                            break;
                                        case 0:
                                            saveState();
                                            GameScreen.setPendingState(2);
                                            resetScene();
                                            GameScreen.cursorIndex = 0;
                                            gameScreen.scrollRow = 0;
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
                            enterScreen(120);
                            break;
                    }
                    // This second switch runs after the screenId switch, so a sceneId changed
                    // there (for example restored to savedSceneId) is the one tested here.
                    switch (sceneId) {
                        case 202:
                            // pendingChoice sends control to one of three scenes chosen by random;
                            // if random is not 0, 1 or 2, nothing is done and pendingChoice stays
                            // cleared.
                            if (trickConfirmed) {
                                trickConfirmed = false;
                                switch (trickIndex) {
                                    case 0:
                                        enterScene(203);

                                        break;
                                    case 1:
                                        enterScene(204);

                                        break;
                                    case 2:
                                        enterScene(206);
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
                drawSlideBar(g, centerY, halfHeight, (byte) 2, frameStyle);
                g.setColor(16777215);
                switch (state) {
                    case 0:
                        switch (screenId) {
                            case 102:

                                g.drawString("自动保存成功", GameScreen.screenWidth() / 2, centerY - 9, Graphics.TOP | Graphics.HCENTER);
                                tickMessage();
                                break;
                            case 103:

                                g.drawString(levelNames.getLine(level - 1), GameScreen.screenWidth() / 2, centerY - 8, Graphics.TOP | Graphics.HCENTER);
                                tickMessage();
                                break;
                            case 104:

                                g.drawString(areaNames[(highestLevel + 1) / 2] + "已解锁",
                                        GameScreen.screenWidth() / 2, centerY - 8, Graphics.TOP | Graphics.HCENTER);
                                tickMessage();
                                break;
                        }
                        break;
                    case 2:
                        switch (screenId) {
                            case 126:
                                drawMessageList(g, centerY);
                                break;
                        }
                        switch (sceneId) {
                            case 305:
                                if (confirmNeeded) {
                                    g.drawString("钱已输光，是否赌命？", GameScreen.screenWidth() / 2, centerY - 27, Graphics.TOP | Graphics.HCENTER);
                                    g.drawString("否", GameScreen.screenWidth() / 2, centerY, Graphics.TOP | Graphics.HCENTER);
                                    // The Yes line is halfHeight/2 below No, and the cursor moves by
                                    // halfHeight/2 per choiceIndex, so the cursor lines up with the two
                                    // choices only for indices 0 and 1.
                                    g.drawString("是", GameScreen.screenWidth() / 2, centerY + halfHeight / 2, Graphics.TOP | Graphics.HCENTER);
                                    drawPointer(g, GameScreen.screenWidth() / 2 - 18, centerY + 5 + halfHeight / 2 * confirmChoice);
                                }
                                break;
                            case 311:
                                g.drawString("不再弹出听牌指令", GameScreen.screenWidth() / 2, centerY - 27, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("否", GameScreen.screenWidth() / 2, centerY, Graphics.TOP | Graphics.HCENTER);
                                g.drawString("是", GameScreen.screenWidth() / 2, centerY + halfHeight / 2, Graphics.TOP | Graphics.HCENTER);
                                drawPointer(g, GameScreen.screenWidth() / 2 - 18, centerY + 5 + halfHeight / 2 * confirmChoice);
                                break;
                            case 321:
                            case 500:
                            case 501:

                                if (showingDialog) {
                                    if (GameScreen.currentState == 9) {
                                        g.drawString("游戏下次将重新", GameScreen.screenWidth() / 2, centerY - halfHeight, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString("开局，无法延续", GameScreen.screenWidth() / 2, centerY - halfHeight / 2, Graphics.TOP | Graphics.HCENTER);
                                    } else {
                                        g.drawString("当前牌阵将不被保存，", GameScreen.screenWidth() / 2, centerY - halfHeight, Graphics.TOP | Graphics.HCENTER);
                                        g.drawString("是否继续？", GameScreen.screenWidth() / 2, centerY - halfHeight / 2, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    g.drawString("否", GameScreen.screenWidth() / 2, centerY, Graphics.TOP | Graphics.HCENTER);
                                    g.drawString("是", GameScreen.screenWidth() / 2, centerY + halfHeight / 2, Graphics.TOP | Graphics.HCENTER);
                                    drawPointer(g, GameScreen.screenWidth() / 2 - 18, centerY + 5 + halfHeight / 2 * confirmChoice);
                                }
                                break;
                            case 324:
                                drawMessageList(g, centerY);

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
        if (++messageTicks > 20) {
            messageTicks = 0;
            mode = 1;
        }
    }

    /** 绘制上下滑动的面板边框，滑到目标位置时返回 true */
    private boolean drawSlideBar(Graphics g, int centerY, int halfHeight, byte phase, byte frameStyle) {
        g.setColor(0);
        // The two fills black out the band between the upper and lower borders, which grows by
        // slideBarHeight each frame, so the panel opens outward from the centre line centerY.
        g.fillRect(0, centerY - 2 - slideBarHeight, GameScreen.screenWidth(), slideBarHeight + 2);
        g.fillRect(0, centerY, GameScreen.screenWidth(), slideBarHeight + 2);
        g.setColor(1189966);
        g.drawLine(0, centerY - 1 - slideBarHeight, GameScreen.screenWidth(), centerY - 1 - slideBarHeight);
        g.drawLine(0, centerY + 1 + slideBarHeight, GameScreen.screenWidth(), centerY + 1 + slideBarHeight);
        g.setColor(49391);
        g.drawLine(0, centerY - 2 - slideBarHeight, GameScreen.screenWidth(), centerY - 2 - slideBarHeight);
        g.drawLine(0, centerY + 2 + slideBarHeight, GameScreen.screenWidth(), centerY + 2 + slideBarHeight);
        Image frameImage = GameScreen.menuSheet.getImage(21);
        // A frameStyle of 2 uses frame image 22 and any other value uses image 21; only values 1
        // and 2 draw the corner pieces in the switch below.
        if (frameStyle == 2) {
            frameImage = GameScreen.menuSheet.getImage(22);
        }
        int h = frameImage.getHeight();
        int w = frameImage.getWidth();
        switch (frameStyle) {
            case 1:
                g.setColor(6193);
                g.fillRect(0, centerY + 3 + slideBarHeight, GameScreen.screenWidth(), h);
                g.fillRect(0, centerY - 2 - slideBarHeight - h, GameScreen.screenWidth(), h);
                g.drawImage(frameImage, 0, centerY + 2 + slideBarHeight, Graphics.TOP | Graphics.LEFT);

                GameCanvas.drawSpriteMirrored(frameImage, GameScreen.screenWidth() - w, centerY + 2 + slideBarHeight, 20);


                ImageUtil.drawTransformed(frameImage, GameScreen.screenWidth() - w, centerY - 1 - slideBarHeight - h, Sprite.TRANS_MIRROR_ROT90);


                GameCanvas.drawSpriteFlippedVertically(frameImage, 0, centerY - 1 - slideBarHeight - h, 20);
                break;
            case 2:
                g.drawImage(frameImage, 0, centerY - 2 - slideBarHeight, Graphics.TOP | Graphics.LEFT);

                GameCanvas.drawSpriteMirrored(frameImage, GameScreen.screenWidth() - w, centerY - 2 - slideBarHeight, 20);


                GameCanvas.drawSpriteFlippedVertically(frameImage, 0, centerY + 3 + slideBarHeight - h, 20);


                GameCanvas.drawSprite(frameImage, GameScreen.screenWidth() - w, centerY + 3 + slideBarHeight - h, Sprite.TRANS_ROT180);


                break;
        }
        // Phase 0 (open) adds 10 per frame and phase 1 (close) subtracts 10; phase 2 leaves
        // slideBarHeight alone, so the panel stays at its open size while its content is shown.
        if (phase == 0)
            slideBarHeight += 10;
        else if (phase == 1) {
            slideBarHeight -= 10;
        }
        // Clamping makes the open size exactly halfHeight - 2 even when the step of 10 overshoots;
        // with halfHeight 36, slideBarHeight goes 10, 20, 30, 40 and is set back to 34.
        if (slideBarHeight >= halfHeight - 2 && phase == 0) {
            slideBarHeight = halfHeight - 2;
            return true;
        }
        // Closing stops at 0, not below, so the next opening always starts from a closed bar.
        if (slideBarHeight <= 0 && phase == 1) {
            slideBarHeight = 0;
            return true;
        }
        return false;
    }

    // Message panel that slides open, shows its text, then slides shut; returns true once it has closed.
    private boolean drawDialog(Graphics graphics, int y, int limit) {
        graphics.setColor(0);
        graphics.fillRect(0, y - 2 - panelHeight, GameScreen.screenWidth(), panelHeight + 2);
        graphics.fillRect(0, y, GameScreen.screenWidth(), panelHeight + 2);
        graphics.setColor(1189966);
        graphics.drawLine(0, y - 1 - panelHeight, GameScreen.screenWidth(), y - 1 - panelHeight);
        graphics.drawLine(0, y + 1 + panelHeight, GameScreen.screenWidth(), y + 1 + panelHeight);
        graphics.setColor(49391);
        graphics.drawLine(0, y - 2 - panelHeight, GameScreen.screenWidth(), y - 2 - panelHeight);
        graphics.drawLine(0, y + 2 + panelHeight, GameScreen.screenWidth(), y + 2 + panelHeight);
        switch (animState) {
            case 0:
                // The panel grows 10 pixels per frame and is clamped at limit - 2. It then
                // switches to state 2, which shows the text.
                if ((panelHeight += 10) >= limit - 2) {
                    panelHeight = limit - 2;
                    animState = 2;
                }
                break;
            case 1:
                // While closing, the panel shrinks by 10 pixels per frame. Once fully shut, every
                // message flag is cleared before the per-screen follow-up, so the next open starts
                // with no leftover text.
                if ((panelHeight -= 10) <= 0) {
                    panelHeight = 0;
                    animState = 0;
                    albumSaved = false;
                    albumFull = false;
                    buySuccess = false;
                    notEnoughMoney = false;
                    soldOut = false;
                    shopInviteShown = false;
                    bossUnlockShown = false;
                    spiritFullShown = false;
                    debtFlag = false;
                    rankingEmpty = false;
                    switch (state) {
                        case 0:
                            switch (screenId) {
                                case 106:
                                    // The value of storyStage decides the follow-up. Below 3 moves on, 3
                                    // changes state, and 6 grants a bonus. On the third bonus a
                                    // reward sound plays and a bounce starts one screen height
                                    // above. The game is saved in every case.
                                    if (storyStage < 3) {
                                        titleAwarded = false;
                                        this.setNextState(0);
                                    } else if (storyStage == 3) {
                                        enterScreen(100);
                                    } else if (storyStage == 6) {
                                        titleAwarded = false;
                                        bonus++;
                                        journeyCleared = true;
                                        ownedStyles |= 0x20;
                                        tileStyle = 5;
                                        bossPending = false;
                                        if (bonus == 3) {
                                            GameCanvas.playSfx(gameScreen.sound8);
                                            curtainOffset = -GameScreen.screenHeight();
                                            GameScreen.animTick = 0;
                                        }
                                    }
                                    saveState();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            enterScreen(110);
                            break;
                        case 2:
                            switch (sceneId) {
                                case 202:
                                    trickInfoOpen = false;
                                    isBlocked = false;
                                    break;
                                case 206:
                                    if (!GameScreen.landscape) {
                                        scrollOffset = 0;
                                    }
                                    enterScene(400);
                                    enterScreen(121);
                                    break;
                                case 303:
                                    // A confirm dialog only tears down the selection when no
                                    // bounce is running.
                                    if (confirmDialog) {
                                        if (dialogType == 0) {
                                            closeDialog();
                                        }
                                        confirmDialog = false;
                                    }
                                    break;
                                case 305:
                                    if (bankrupt) {
                                        bankrupt = false;
                                    }
                                    if (rankResultShown) {
                                        rankResultShown = false;
                                        rankingShown = true;
                                    }
                                    if (confirmDialog) {
                                        if (dialogType == 0) {
                                            closeDialog();
                                        }
                                        confirmDialog = false;
                                    }
                                    break;
                                case 501:
                                    {
                                        // Return to the scene saved before opening the ranking
                                        // screen.
                                        sceneId = returnScene;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // True only on the frame the panel finishes closing. Every other frame returns
                    // false.
                    return true;
                }
                break;
            case 2:
                {
                    graphics.setColor(16777215);
                    // In the wider layout, left-anchored text is pushed 41 pixels right.
                    int offset = GameScreen.landscape ? 41 : 0;
                    switch (state) {
                        case 0:
                            switch (screenId) {
                                case 100:
                                    if (debtFlag) {
                                        graphics.drawString("\u8fd8\u6709\u547d\u503a\u5728\u8eab\uff0c\u56de",
                                                (GameScreen.screenWidth() / 2), y - 20, Graphics.TOP | Graphics.HCENTER);
                                        graphics.drawString("\u53bb\u6253\u5b8c\u518d\u6765\u5427\uff01",
                                                (GameScreen.screenWidth() / 2), y - 20 + 18 + 2, Graphics.TOP | Graphics.HCENTER);
                                        tickDialog();
                                    }
                                    break;
                                case 106:
                                    if (titleAwarded) {
                                        graphics.drawString("获得 " + titleNames[titleCount] + " 称号", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                    } else if (bonus == 1) {
                                        graphics.drawString("获得黄金麻将！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                    } else if (bonus == 2) {
                                        graphics.drawString("“快闪开局”模式下", (GameScreen.screenWidth() / 2), y - 20, Graphics.TOP | Graphics.HCENTER);
                                        graphics.drawString("千术功能解锁！", (GameScreen.screenWidth() / 2), y - 20 + 18 + 2, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    tickDialog();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (screenId) {
                                case 112:
                                    if (buySuccess) {
                                        graphics.drawString("购买成功！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                    } else if (notEnoughMoney) {
                                        graphics.drawString("金钱不够！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                    } else if (soldOut) {
                                        graphics.drawString("已售出！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    tickDialog();
                                    break;
                                case 113:
                                    {
                                        graphics.drawString("习得新千术: " + trickNames[trickLevel], (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                        tickDialog();
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (sceneId) {
                                case 202:
                                    if (isBlocked) {
                                        graphics.drawString("当前无法使用！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                        tickDialog();
                                    }
                                    break;
                                case 206:
                                    tickDialog();
                                    break;
                                case 303:
                                    if (confirmDialog) {
                                        switch (GameScreen.currentState) {
                                            case 9:
                                                graphics.drawString("游戏下次将重新", (GameScreen.screenWidth() / 2), y - limit, Graphics.TOP | Graphics.HCENTER);
                                                graphics.drawString("开局，无法延续", (GameScreen.screenWidth() / 2), y - limit / 2, Graphics.TOP | Graphics.HCENTER);
                                                break;
                                            case 19:
                                                graphics.drawString("当前牌阵将不被保存，", (GameScreen.screenWidth() / 2), y - limit, Graphics.TOP | Graphics.HCENTER);
                                                graphics.drawString("是否继续？", (GameScreen.screenWidth() / 2), y - limit / 2, Graphics.TOP | Graphics.HCENTER);
                                                break;
                                            default:
                                                break;
                                        }
                                        graphics.drawString("否", (GameScreen.screenWidth() / 2), y, Graphics.TOP | Graphics.HCENTER);
                                        graphics.drawString("是", (GameScreen.screenWidth() / 2), y + limit / 2, Graphics.TOP | Graphics.HCENTER);
                                        // The pointer sits beside 否 when discardPickCount is 0 and
                                        // beside 是 when it is 1. Each option is half the limit
                                        // lower.
                                        drawPointer(graphics, (GameScreen.screenWidth() / 2) - 18, (y + 5) + (limit / 2) * confirmChoice);
                                    }
                                    break;
                                case 305:
                                    if (shopInviteShown) {
                                        graphics.drawString("小子，好样的！抽", offset + 25, y - 20, Graphics.TOP | Graphics.LEFT);
                                        graphics.drawString("空来店里找我一趟。", offset + 25, y - 20 + 18 + 2, Graphics.TOP | Graphics.LEFT);
                                        Image image;
                                        // The portrait sheet holds five equal frames across, and
                                        // the fourth frame (index 3) is drawn.
                                        int imageWidth = (image = GameScreen.playerSheet.getImage(5)).getWidth() / 5;
                                        int height = image.getHeight();
                                        GameScreen.drawClipped(image, GameScreen.screenWidth() - imageWidth, y + limit - height, imageWidth * 3, 0, imageWidth, height);
                                        tickDialog();
                                        break;
                                    }
                                    if (bossUnlockShown) {
                                        graphics.drawString("下一BOSS已解锁，返", (GameScreen.screenWidth() / 2), y - 20, Graphics.TOP | Graphics.HCENTER);
                                        graphics.drawString("回大地图进行挑战！", (GameScreen.screenWidth() / 2), y - 20 + 18 + 2, Graphics.TOP | Graphics.HCENTER);
                                        tickDialog();
                                        break;
                                    }
                                    if (spiritFullShown) {
                                        graphics.drawString("精神力高度集中，", (GameScreen.screenWidth() / 2), y - 20, Graphics.TOP | Graphics.HCENTER);
                                        graphics.drawString("精神力槽加满！", (GameScreen.screenWidth() / 2), y - 20 + 18 + 2, Graphics.TOP | Graphics.HCENTER);
                                        tickDialog();
                                        break;
                                    }
                                    if (bankrupt) {
                                        graphics.drawString("钱已输光，游戏结束", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                        tickDialog();
                                        break;
                                    }
                                    if (rankResultShown) {
                                        if (rankIndex == -1) {
                                            graphics.drawString("未入排行榜！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                        } else {
                                            graphics.drawString("恭喜进入排行榜！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                        }
                                        tickDialog();
                                        break;
                                    }
                                    if (confirmDialog) {
                                        switch (GameScreen.currentState) {
                                            case 9:
                                                graphics.drawString("游戏下次将重新", (GameScreen.screenWidth() / 2), y - limit, Graphics.TOP | Graphics.HCENTER);
                                                graphics.drawString("开局，无法延续", (GameScreen.screenWidth() / 2), y - limit / 2, Graphics.TOP | Graphics.HCENTER);
                                                break;
                                            case 19:
                                                graphics.drawString("当前牌阵将不被保存，", (GameScreen.screenWidth() / 2), y - limit, Graphics.TOP | Graphics.HCENTER);
                                                graphics.drawString("是否继续？", (GameScreen.screenWidth() / 2), y - limit / 2, Graphics.TOP | Graphics.HCENTER);
                                                break;
                                            default:
                                                break;
                                        }
                                        graphics.drawString("否", (GameScreen.screenWidth() / 2), y, Graphics.TOP | Graphics.HCENTER);
                                        graphics.drawString("是", (GameScreen.screenWidth() / 2), y + limit / 2, Graphics.TOP | Graphics.HCENTER);
                                        drawPointer(graphics, (GameScreen.screenWidth() / 2) - 18, (y + 5) + (limit / 2) * confirmChoice);
                                    }
                                    break;
                                case 307:
                                    if (albumFull) {
                                        graphics.drawString("图册已满！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                    } else if (albumSaved) {
                                        graphics.drawString("截图已保存至图册！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    tickDialog();
                                    break;
                                case 501:
                                    if (rankingEmpty) {
                                        graphics.drawString("暂无排名！", (GameScreen.screenWidth() / 2), y - 9, Graphics.TOP | Graphics.HCENTER);
                                        tickDialog();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Each message stays visible for 21 frames, then the panel starts closing.
     */
    private void tickDialog() {
        if (++messageTicks > 20) {
            messageTicks = 0;
            animState = 1;
        }
    }

    /**
     * Resets both cursors and queues pending state 2, then clears the selection.
     */
    private void closeDialog() {
        GameScreen.cursorIndex = 0;
        gameScreen.scrollRow = 0;
        awaitingChoice = false;
        rankingShown = false;
        GameScreen.setPendingState(2);
        resetScene();
    }

    public final void drawScrollBar(Graphics graphics, int y, int height, int segments) {
        Image image;
        GameScreen.drawClipped(image = GameScreen.mapSheet.getImage(1), GameScreen.screenWidth() - image.getWidth() - 1, y, 0, 0, image.getWidth(), image.getHeight() / 2);
        GameScreen.drawClipped(image, GameScreen.screenWidth() - image.getWidth() - 1, y + height - image.getHeight() / 2, 0, image.getHeight() / 2, image.getWidth(), image.getHeight() / 2);
        graphics.setColor(4486114);
        graphics.drawRect(GameScreen.screenWidth() - image.getWidth() - 1 + 3, y + 2 + image.getHeight() / 2, 7, height - 4 - image.getHeight());
        // Zero segments is treated as one so the division below cannot divide by zero.
        int segmentCount = segments == 0 ? 1 : segments;
        int position = 0;
        // The position source is chosen by successive overrides, so later checks win. customScroll
        // beats optionsOpen, which beats the album scene, which beats state 1 and the list in
        // state 18.
        switch (GameScreen.currentState) {
            case 18:
                switch (gameScreen.subMenu) {
                    case 0:
                        position = gameScreen.itemCursor;
                        break;
                    case 1:
                        position = gameScreen.pageIndex;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (state) {
            case 1:
                position = shopSelection;
                break;
            default:
                break;
        }
        switch (sceneId) {
            case 307:
                position = fanListPage;
                break;
            default:
                break;
        }
        if (rulesOpen) {
            position = gameScreen.listPage;
        }
        if (fanTableShown) {
            switch (fanPage) {
                case 0:
                    position = fanGroup;
                    break;
                case 1:
                    position = fanIndex - indexMap[fanGroup];
                    break;
                case 2:
                    position = 0;
                    break;
                default:
                    break;
            }
        }
        graphics.setColor(15199739);
        // Thumb height is the track length divided by segment count, and the thumb moves down one
        // thumb per position. For example, a 100-pixel track with 4 segments gives a 25-pixel
        // thumb at y offset 50 for position 2.
        graphics.fillRect(GameScreen.screenWidth() - image.getWidth() - 1 + 4, y + 3 + image.getHeight() / 2 + (height - 4 - image.getHeight()) / segmentCount * position, 6, (height - 4 - image.getHeight()) / segmentCount);
    }

    private void checkKeys() {
        switch (GameCanvas.lastKey) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // A confirm key moves the text two lines on. Once the last two lines are showing,
                // the same press flags the event as seen and switches mode.
                if (messageLine >= eventText.lineCount - 2) {
                    switch (screenId) {
                        case 126:
                            // Each event sets its own bit, 0x400 or 0x800, so one cannot mark the
                            // other as read.
                            progressFlags |= 0x400;
                            mode = 1;
                            break;
                        default:
                            break;
                    }
                    switch (sceneId) {
                        case 324:
                            progressFlags |= 0x800;
                            mode = 1;
                            break;
                        default:
                            break;
                    }
                }
                messageLine += 2;
                break;
            default:
                break;
        }
    }

    private void drawTip(Graphics graphics) {
        // The tip box is drawn only when the scroll offset sits at exactly -81.
        if (scrollOffset != -81) {
            return;
        }
        graphics.setColor(14807686);
        graphics.drawString("小贴士：", 5, 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(11394815);
        String text;
        // The wrap width depends on the layout: 310 pixels wide, 230 narrow.
        byte[] widths = TextLines.wrapText(text = tips.getLine(tipIndex), GameScreen.landscape ? 310 : 230, 8);
        int offset = 0;
        int y = 1;
        // widths[0] holds the number of lines, followed by the length of each line
        for (int line = 1; line <= widths[0]; line++) {
            graphics.drawSubstring(text, offset, widths[line], 5, y, Graphics.TOP | Graphics.LEFT);
            y += 19;
            offset += widths[line];
        }
    }

    private void drawTopBar(Graphics graphics, int y) {
        Image image = GameScreen.menuSheet.getImage(21);
        graphics.setColor(6193);
        graphics.fillRect(0, 0, GameScreen.screenWidth(), y);
        graphics.setColor(49391);
        graphics.drawLine(0, y, GameScreen.screenWidth(), y);
        // The corner sprite is drawn once rotated at the left and once mirrored at the right. Its
        // width is used as the height offset so both sit on the bar line.
        GameCanvas.drawSpriteFlippedVertically(image, 0, y - image.getWidth() + 1, 20);
        GameCanvas.drawSprite(image, GameScreen.screenWidth() - image.getWidth(), y - image.getWidth() + 1, Sprite.TRANS_ROT180);
    }

    private void drawBottomBar(Graphics graphics) {
        graphics.setColor(6193);
        // The bar covers the bottom 16 pixels. Its height argument runs past the screen edge and
        // is simply clipped.
        graphics.fillRect(0, GameScreen.screenHeight() - 16, GameScreen.screenWidth(), GameScreen.screenHeight() - 16);
        graphics.setColor(49391);
        graphics.drawLine(0, GameScreen.screenHeight() - 16, GameScreen.screenWidth(), GameScreen.screenHeight() - 16);
    }

    // Steps the tile swap animation; on step 9 the tile in the hand is exchanged.
    private void drawTileSwap(Graphics graphics) {
        // A wider layout is used when GameScreen.landscape is set; here it shifts the scene 70
        // pixels right instead of 40.
        int offsetX = GameScreen.landscape ? 70 : 40;
        int offsetY = GameScreen.landscape ? 0 : 30;
        player.discardTile = -1;
        loadImageSet((byte) 3);
        // The first seven ticks only preview the tile under the cursor. Tick 4 briefly clears
        // cursorTileShown and draws nothing.
        if (++GameScreen.animTick < 8) {
            if (GameScreen.animTick == 4) {
                cursorTileShown = false;
                return;
            }
            if (GameScreen.animTick > 4) {
                // The drawn-tile slot shows swapDrawnTile while a drawn tile exists. Every other slot
                // shows the hand tile.
                if (tileCursor != 13 - player.meldCount * 3) {
                    GameState.drawTile(GameState.hand[tileCursor], offsetX + 73, offsetY + 99);
                    return;
                }
                if (GameState.drawnTile == -1) {
                    GameState.drawTile(GameState.hand[tileCursor], offsetX + 73, offsetY + 99);
                    return;
                }
                GameState.drawTile(swapDrawnTile, offsetX + 73, offsetY + 99);
            }
            return;
        }
        adjustSpirit(-5);
        // Only trickIndex == 0 drives the sequence; other values leave swapStep untouched.
        switch (GameBoard.trickIndex) {
            case 0:
                switch (swapStep) {
                    case 0:
                        frameIndex = 0;
                        break;
                    case 1:
                        frameIndex = 1;
                        break;
                    case 2:
                    case 4:
                        frameIndex = 2;
                        break;
                    case 3:
                        frameIndex = 3;
                        break;
                    default:
                        break;
                }
                if (swapStep == 5) {
                    GameCanvas.playSfx(gameScreen.sound105);
                }
                // Steps 0 to 4 show the effect strip. Each frame is 55 pixels tall, so frameIndex
                // 2 starts at y = 110. Steps 5 to 8 show 75-pixel trick frames indexed from step
                // 5.
                if (swapStep < 5) {
                    GameScreen.drawClipped(GameScreen.cheatSheet.getImage(0), offsetX + 30, offsetY + 121, 0, frameIndex * 55, 100, 55);
                    if (tileCursor != 13 - player.meldCount * 3) {
                        GameState.drawTile(GameState.hand[tileCursor], offsetX + 73, offsetY + 99);
                    } else if (GameState.drawnTile == -1) {
                        GameState.drawTile(GameState.hand[tileCursor], offsetX + 73, offsetY + 99);
                    } else {
                        GameState.drawTile(swapDrawnTile, offsetX + 73, offsetY + 99);
                    }
                } else if (swapStep < 9) {
                    graphics.drawImage(GameScreen.cheatSheet.getImage(1), GameScreen.screenWidth() / 2, GameScreen.screenHeight() / 2 + 40, Graphics.HCENTER | Graphics.VCENTER);
                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(1), offsetX + 30, offsetY + 75, 0, 75 * (swapStep - 5), 106, 75);
                } else if (swapStep < 13) {
                    if (swapStep == 9) {
                        // Step 9 performs the swap. When the cursor sits on the drawn-tile slot
                        // and a drawn tile exists, that tile is replaced. Otherwise the hand slot
                        // is overwritten. Either way the old tile is recorded in replacedTiles
                        // first.
                        if (GameState.drawnTile > 0 && tileCursor == 13 - player.meldCount * 3) {
                            GameState.pile[swapWallIndex] = GameState.drawnTile;
                            // The tile splits into suit (high nibble) and rank (low nibble). For
                            // example, 0x37 gives suit 3 and rank 7.
                            GameState.drawnSuit = (GameState.drawnTile = swapWallTile) >> 4;
                            GameState.drawnRank = GameState.drawnTile & 0xf;
                        } else {
                            GameState.pile[swapWallIndex] = GameState.hand[tileCursor];
                            GameState.hand[tileCursor] = swapWallTile;
                        }
                    }
                    if (GameState.drawnTile != -1 && tileCursor == 13 - player.meldCount * 3) {
                        GameState.drawTile(GameState.drawnTile, offsetX + 73, offsetY + 99);
                    } else {
                        GameState.drawTile(GameState.hand[tileCursor], offsetX + 73, offsetY + 99);
                    }
                } else if (swapStep <= 14) {
                    cursorTileShown = true;
                }
                // Hand slots run 0..13 minus three per meld; slot 13 - meldCount*3 is the freshly
                // drawn tile. The hand and suit masks are updated once, when swapStep reaches
                // 15, and only when the swapped tile went into the hand rather than into
                // drawnTile.
                if (++swapStep == 15 && swapStep % 2 == 1 && (GameState.drawnTile <= 0 || tileCursor != 13 - player.meldCount * 3)) {
                    // Remove the outgoing tile from its suit mask before adding the incoming one;
                    // the high nibble of a tile picks the suit mask. For example, tile 0x23 lives
                    // in hand[2].
                    player.hand[GameState.pile[swapWallIndex] >> 4] = GameState.removeTile(player.hand[GameState.pile[swapWallIndex] >> 4], GameState.pile[swapWallIndex]);
                    player.hand[GameState.hand[tileCursor] >> 4] = GameState.addTile(player.hand[GameState.hand[tileCursor] >> 4], GameState.hand[tileCursor]);
                    // Counts are rebuilt from the masks, so this must run after both mask edits.
                    GameState.rebuildHand(player.hand);
                    // The swapped-in tile may have moved within the hand, so the cursor follows it
                    // to whichever slot now holds swapWallTile.
                    for (int slot = 0; slot < 14 - player.meldCount * 3; slot++) {
                        if (swapWallTile == GameState.hand[slot]) {
                            tileCursor = slot;
                            break;
                        }
                    }
                }
                // Step 17 ends the sequence. All per-sequence fields are cleared so the next swap
                // starts from step 0, and play moves on through enterScene.
                if (swapStep == 17) {
                    offeredActions = 0;
                    swapStep = 0;
                    adjustSpirit(-100);
                    readyDiscardMask = -1L;
                    player.timer = 1;
                    autoPlay = true;
                    // A winning state set during the swap takes the 301 path. With no drawn tile,
                    // the win is recorded as confirmed.
                    if (GameState.claimResult != 0) {
                        if (GameState.drawnTile <= 0) {
                            confirmed = true;
                        }
                        offeredActions |= 8;
                        offeredTile = GameState.drawnTile;
                        enterScene(301);
                        return;
                    }
                    enterScene(300);
                }
                break;
            default:
                break;
        }
    }

	private void drawTableTiles(Graphics g) {
		if (sceneId == 307)
			return;

		if (!dealStarted)
			return;

		// Until the deal finishes, each call advances GameScreen.frameState by one step, so the
		// dealing animation is paced by the redraw rate, not by a timer.
		if (!dealFinished) {
			// states that leave this block early skip drawing the dealt row
			dealing: {
				switch (GameScreen.animTick) {
					case -2: // wait
						GameState.reset();
						GameScreen.animTick++;
						break dealing;
					case -1: {
						int i, j;
						// create empty board
						for (i = 0; i < 4; i++) {
							slots[i].hand[0] = 0x0000000000000000L;
							slots[i].hand[1] = 0x0000000000000000L;
							slots[i].hand[2] = 0x0000000000000000L;
							slots[i].hand[3] = 0x0000000000000000L;
							slots[i].melds = null;
							// Each seat gets a fresh five-entry array; cards are read from index 1
							// upward, so index 0 is never used for a card and at most four cards
							// fit per seat.
							slots[i].melds = new int[5];
							slots[i].meldCount = 0;
							slots[i].timer = 1;
							slots[i].locked = false;
							slots[i].visible = false;
							slots[i].discardTile = -1;
						}

						// A rigged deal deals from line (dealIndex * 4 + 3) of the text table,
						// for example dealIndex 2 reads line 11; otherwise the fixed string is
						// used and the last argument is -1 instead of 1.
						if (riggedDeal) {
							GameState.deal(slots, GameState.dealer, fanTexts.getLine((dealIndex << 2) + 3), 1);
						}
						else {
							GameState.deal(slots, GameState.dealer, "uuuvvvwwwqqrrsstt", -1);
						}
						GameState.handSize = 0;
						turnSeat = GameState.phase;
						// 12 puts the pool cursor on the last card of a 13-card row, with no
						// selection made yet.
						tileCursor = 12;
						autoTimer = -1;
						// bit string of the hand, built but not used
						for (i = 0; i < 4; i++) {
							String bits = "";
							for (j = 0; j < 64; j++) {
								if ((slots[1].hand[i] >> j & 1) == 0)
									bits = "0" + bits;
								else
									bits = "1" + bits;
							}

						}

						GameScreen.animTick++;
						break dealing;
					}

					case 0: // deal
						GameState.handSize++;
						// Dealing stops after 13 steps, one card per seat per step.
						if (GameState.handSize == 13)
							GameScreen.animTick++;
						break;

					case 1: // sort
					// States 1 to 3 each redraw the sorted hand once, so the hand is shown for
					// three frames before state 4 and then state 5 hand off to state 125.
					case 2:
					case 3:
						GameState.rebuildHand(slots[1].hand);
						GameScreen.animTick++;
						break dealing;

					case 5:
						enterScreen(125);
						// Set only after enterScreen, so the next call takes the table-drawing
						// branch instead of the dealing branch.
						dealFinished = true;
						GameScreen.animTick++;
						break;

					default:
						GameScreen.animTick++;
						break;
				}// end switch

				// cards dealt so far to each seat
				int dealt = GameScreen.frameCounter >> 1;
				int rowCards[] = new int[4];
				for (int p = 0; p < 4; p++) {
					rowCards[p] = GameState.handSize;
					// (p - dealer) & 3 is the seat's place after the dealer in the range 0 to 3,
					// for example seat 1 with dealer 3 gives 2; seats already reached show one
					// more card, capped at 13.
					if (dealt > (p - GameState.dealer & 3)) {
						rowCards[p]++;
						if (rowCards[p] > 13)
							rowCards[p] = 13;
					}
				}
				int rowY = GameScreen.landscape ? 204 : 287;

				loadImageSet(GameScreen.landscape ? (byte) 4 : (byte) 2);

				// Only the player's row (seat 1) is drawn face up during the deal.
				GameState.drawRow(GameState.hand, rowCards[1], -1, GameScreen.landscape ? 12 : 3, rowY);
			}

			// introColumns is the number of back columns drawn; columnX and columnY must hold at least
			// that many entries.
			for (int k = 0; k < introColumns; k++) {
				if (GameScreen.landscape) {
					for (int row = 0; row < 3; row++)
						ImageUtil.drawRegion(GameScreen.mjSheet.getImage(3), columnX[k], 3 + row * 22, 0, 20 * tileStyle, 13, 20, Sprite.TRANS_ROT180);
				}
				else {
					ImageUtil.drawRegion(GameScreen.mjSheet.getImage(3), columnX[k], 3, 0, 20 * tileStyle, 13, 20, Sprite.TRANS_ROT180);
					Image img = GameScreen.mjSheet.getImage(0);
					// The strip holds six frames stacked vertically; tileStyle picks one of them and
					// must be in the range 0 to 5.
					int frameH = img.getHeight() / 6;
					int frameW = img.getWidth();
					GameScreen.drawClipped(img, 3, columnY[k], 0, frameH * tileStyle, frameW, frameH);
					ImageUtil.drawRegion(img, 229, columnY[k], 0, frameH * tileStyle, frameW, frameH, Sprite.TRANS_MIRROR);
				}
			}
		}
		else {
			drawOpponentHands(g);
			drawLastDiscards(g);
			drawPlayerHand(g);
		}
	}

	// Each seat's last discard lies at its discard spot until the seat discards again; a claimed
	// one (bit 64 on the seat's latest log entry) has left the table.
	private void drawLastDiscards(Graphics g) {
		if (!tableShown && sceneId == 305 && GameScreen.landscape)
			return;
		loadImageSet((byte) 3);
		for (int s = 0; s < 4; s++) {
			if (discards[s] <= 0)
				continue;
			int i = GameState.moveLogSize - 1;
			while (i >= 0 && (GameState.moveLog[i] & 15) != s)
				i--;
			if (i >= 0 && (GameState.moveLog[i] & 64) != 0)
				continue;
			GameState.drawTile(discards[s], offsetX + (GameScreen.landscape ? altDiscardPositions[s][0] : cardPosNormal[s][0]), offsetY + (GameScreen.landscape ? altDiscardPositions[s][1] : cardPosNormal[s][1]));
		}
	}

	private void drawPlayerHand(Graphics g) {
		if (sceneId == 307)
			return;

		if (!tableShown && sceneId == 305 && GameScreen.landscape)
			return;

		loadImageSet(GameScreen.landscape ? (byte) 4 : (byte) 2);

		boolean bAlternative = false;
		switch (sceneId) {
			case 303:
			case 305:
			case 307:
				bAlternative = true;
		}// end switch

		// draw hand
		int handBaseY = GameScreen.landscape ? 204 : 287;
		int handX = GameScreen.landscape ? 12 : 3;
		int pendingX = GameScreen.landscape ? 289 : 221;
		int spacing = GameScreen.landscape ? 62 : 47;
		for (int i = 1; i <= player.meldCount; i++) {
			// mark the hand cards in scenes 202 to 204
			switch (sceneId) {
				case 202:
				case 203:
				case 204:
					// markMelds is set here only to mark the hand cards in these scenes, and it is
					// cleared again after the loop, so it never stays on between frames.
					markMelds = true;
			}// end switch
			// In scenes 303, 305 and 307 the Y position comes from resultHandY instead of the fixed
			// hand row.
			GameState.drawMeld(player.melds[i], handX + (i - 1) * spacing, bAlternative ? resultHandY : handBaseY, true);
			if (markMelds)
				GameScreen.drawClipped(GameScreen.faceSheet.getImage(14), handX + (i - 1) * spacing, handBaseY, 0, 0, GameState.tileWidth * 3 - 2, GameState.tileHeight);

		}
		markMelds = false;

		// draw pending card
		if (GameState.phase == 1) {
			switch (sceneId) {
				case 202:
				case 203:
				case 204:
				case 300:
				case 301:
				case 304:
				case 311:
				case 321:
				case 325:
					// 13 - count * 3 is the slot just past the pool cards left in the row; for
					// example with 2 held groups the cursor is on the pending card when it equals
					// 7.
					if (cursorTileShown && (!optionChosen || cursorIndex3 < 0) || tileCursor != 13 - player.meldCount * 3) {
						if (GameState.drawnTile > 0) {
							int liftY = tileCursor == 13 - player.meldCount * 3 ? -4 : 0;
							if (player.locked)
								GameState.drawCover(GameState.drawnTile, pendingX, handBaseY);
							else
								GameState.drawTile(GameState.drawnTile, pendingX, bAlternative ? resultHandY : handBaseY + liftY);
						}
					}
					break;
				case 309:
					switch (moveKind) {
						case 3:
						case 4:
							if (GameState.scoredSeat == 1) {
								if (GameState.drawnTile > 0)
									GameState.drawCover(GameState.drawnTile, pendingX, handBaseY);
							}
							break;
					}// end switch
					break;
			}// end switch
		}

		// draw pool
		int cardX = 0;
		// When the pool row and the held groups together would pass 13, the last pool card is
		// drawn apart at pendingX, so the row holds turn - 1 cards.
		if (GameState.handSize + player.meldCount * 3 > 13) {
			cardX = GameState.drawRow(GameState.hand, GameState.handSize - 1, GameState.phase == 1 && !player.locked ? tileCursor : -1, handX + player.meldCount * spacing, handBaseY);
			// the last pool card is drawn apart from the row
			if (cursorTileShown && !optionChosen || tileCursor != 13 - player.meldCount * 3) {
				// Scene 305, and scene 309 with moveKind 3 or 4, show that card face down.
				if (sceneId != 305 && (sceneId != 309 || moveKind != 4 && moveKind != 3))
					GameState.drawTile(GameState.hand[GameState.handSize - 1], pendingX, bAlternative ? resultHandY : handBaseY + (tileCursor == 13 - player.meldCount * 3 ? -4 : 0));
				else
					GameState.drawCover(GameState.hand[GameState.handSize - 1], pendingX, bAlternative ? resultHandY : handBaseY);
			}
		}
		else
			cardX = GameState.drawRow(GameState.hand, GameState.handSize, GameState.phase == 1 && !player.locked ? tileCursor : -1, handX + player.meldCount * spacing, bAlternative ? resultHandY : handBaseY);

		boolean bMarkPending = false;
		switch (sceneId) {
			case 202:
			case 203:
			case 204:
				bMarkPending = true;
		}// end switch
		// Marked only while the cursor is off the pending slot.
		if (bMarkPending && tileCursor != 13 - player.meldCount * 3)
			GameScreen.drawClipped(GameScreen.faceSheet.getImage(14), pendingX, handBaseY, 0, 0, GameScreen.landscape ? 21 : 16, GameScreen.landscape ? 33 : 25);

		if (sceneId == 300) {
			if (awaitingDiscard && (!player.locked || GameState.drawnTile > 0)) {
				int markerX = 103;
				int markerY = 206;
				if (GameScreen.landscape) {
					markerX = 208;
					markerY = 110;
				}
				// The cursor sprite follows the offset so that it can be moved for animation.
				markerX += offsetX;
				markerY += offsetY;

				g.drawImage(GameScreen.faceSheet.getImage(4), markerX, markerY, Graphics.TOP | Graphics.LEFT);
			}
			if (GameState.phase == 1) {
				int tileX = 110;
				int tileY = 211;

				if (GameScreen.landscape) {
					tileX = 213;
					tileY = 114;
				}
				tileX += offsetX;
				tileY += offsetY;

				loadImageSet(!GameScreen.landscape ? (byte) 3 : (byte) 4);
				// When the player is locked, only the pending card is ever shown large, never the
				// card under the cursor.
				if (GameState.drawnTile > 0 && tileCursor == 13 - player.meldCount * 3 || player.locked) {
					if (GameState.drawnTile > 0)
						GameState.drawTile(GameState.drawnTile, tileX, tileY);
				}
				else {
					GameState.drawTile(GameState.hand[tileCursor], tileX, tileY);
				}
			}
		}

		// draw active
		boolean bGameMode = false;
		if (GameState.phase == 1) {
			switch (sceneId) {
				case 202:
				case 203:
				case 204:
				case 300:
					bGameMode = true;
			}// end switch
		}
		if (bGameMode) {
			int activeX;
			int activeY;
			activeY = GameScreen.landscape ? 232 : 310;
			activeX = GameScreen.landscape ? 294 : 225;
			Image img = GameScreen.faceSheet.getImage(10);
			// Cursor 13 marks the position past the row; otherwise the marker shows only when the
			// cursor is on the last card of the row.
			if (tileCursor == 13) {
				g.drawImage(img, cardX + activeX, activeY, Graphics.TOP | Graphics.LEFT);

			}
			else {
				if (GameState.handSize + player.meldCount * 3 > 13) {
					if (tileCursor == GameState.handSize - 1)
						g.drawImage(img, cardX + activeX, activeY, Graphics.TOP | Graphics.LEFT);
				}
				else {
					if (tileCursor == GameState.handSize)
						g.drawImage(img, cardX + activeX, activeY, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (cardX >= 0 && tileCursor < 13)
				g.drawImage(img, cardX + 3, activeY, Graphics.TOP | Graphics.LEFT);
		}

		// cursor
		if (sceneId == 204) {
			// On fire or select keys in scene 204, frameDelay takes the X of the last pool card,
			// or pendingX when drawRow returned a negative value.
			switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
				case -5:
				case -6:
				case Canvas.KEY_NUM5:
					if (cardX < 0)
						frameCount = pendingX;
					else
						frameCount = cardX;
					break;
			}// end switch
		}
	}

	private void drawOpponentHands(Graphics g) {
		if (!tableShown && sceneId == 305 && GameScreen.landscape)
			return;

		int i = 0;
		int rowY = 0, k = 0, p = 0;

		loadImageSet((byte) 1);
		Image img = GameScreen.mjSheet.getImage(0);
		int frameH = img.getHeight() / 6;
		int frameW = img.getWidth();

		boolean wizardGroup = false;
		switch (sceneId) {
			case 305:
			case 307:
				wizardGroup = true;
		}// end switch

		int startX = wizardGroup ? 30 : 83;

		// The slot order 0, 3, 2 covers the three opponent seats and skips the player's seat 1.
		for (i = 0; i < 3; i++) { // for each slot
			int seat = 0;
			switch (i) {
				case 0:
					seat = 0;
					break;
				case 1:
					seat = 3;
					break;
				case 2:
					seat = 2;
					break;
			}// end switch
			// All four rows are replaced each pass, so only the current seat's bits are copied and
			// the others stay zero.
			for (int l = 0; l < 4; l++)
				handBits[l] = new long[4];

			for (int l = 0; l < 4; l++)
				handBits[seat][l] = slots[seat].hand[l];

			for (k = 0; k < slots[seat].meldCount; k++) { // for each card of slot

				int card;
				int meldX;
				int meldY;
				if (GameScreen.landscape) {
					loadImageSet((byte) 1);
					// Card indexes start at 1, matching the way hand cards are read.
					card = slots[seat].melds[k + 1];
					meldX = startX + k * 38;
					meldY = rowY + 3 + (wizardGroup ? 37 : 0);
				}
				else {
					switch (seat) {
						case 0:
							loadImageSet((byte) 2);
							// (k * 3) << 4 is 48 pixels per group, for example the third group (k
							// = 2) starts at Y 38 + 96 = 134.
							GameState.drawSideMeld(slots[seat].melds[k + 1], 217, 38 + (k * 3 << 4), true, false);
							continue;
						case 2:
							loadImageSet((byte) 2);
							GameState.drawSideMeld(slots[seat].melds[k + 1], 3, 38 + (k * 3 << 4), true, true);
							continue;
						case 3:
							loadImageSet((byte) 1);
							card = slots[seat].melds[k + 1];
							// This works out to 36 pixels per group: k = 2 gives 33 + 78 - 6 =
							// 105.
							meldX = 33 + k * 3 * 13 - k * 3;
							meldY = wizardGroup ? 37 : 3;
							break;
						default:
							continue;
					}// end switch
				}

				GameState.drawMeld(card, meldX, meldY, true);
			}

			if (!handsRevealed) {
				if (GameScreen.landscape) { // draw hand
					if (slots[seat].visible) {
						loadImageSet((byte) 1);
						GameState.drawHand(handBits[seat], startX + 38 * slots[seat].meldCount, rowY + 3 + (wizardGroup ? 37 : 0));
					}
				}
				else {
					switch (seat) {
						case 0:
							if (slots[0].visible) {
								loadImageSet((byte) 2);
								GameState.drawSideHand(handBits[seat], 217, 38 + (slots[0].meldCount * 3 << 4), false);
							}
							break;
						case 2:
							if (slots[2].visible) {
								loadImageSet((byte) 2);
								GameState.drawSideHand(handBits[seat], 3, 38 + (slots[2].meldCount * 3 << 4), true);
							}
							break;
						case 3:
							if (slots[3].visible) {
								loadImageSet((byte) 1);
								GameState.drawHand(handBits[seat], 33 + 12 * (slots[seat].meldCount * 3), wizardGroup ? 37 : 3);
							}
							break;
					}// end switch
				}
				// card backs for the cards not yet shown
				for (p = 0; p < 13 - slots[seat].meldCount * 3; p++) {
					if (GameScreen.landscape) {
						if (!slots[seat].visible)
							ImageUtil.drawRegion(GameScreen.mjSheet.getImage(3), startX + 38 * slots[seat].meldCount + p * 12, rowY + 3 + (wizardGroup ? 37 : 0), 0, 20 * tileStyle, 13, 20, Sprite.TRANS_ROT180);
					}
					else {
						switch (seat) {
							case 0:
								if (!slots[0].visible) {
									loadImageSet((byte) 2);
									ImageUtil.drawRegion(img, 229, 38 + (slots[0].meldCount * 3 << 4) + p * 14, 0, frameH * tileStyle, frameW, frameH, Sprite.TRANS_MIRROR);
								}
								break;
							case 2:
								if (!slots[2].visible) {
									loadImageSet((byte) 2);
									GameScreen.drawClipped(img, 3, 38 + (slots[2].meldCount * 3 << 4) + p * 14, 0, frameH * tileStyle, frameW, frameH);
								}
								break;
							case 3:
								if (!slots[3].visible) {
									loadImageSet((byte) 1);
									ImageUtil.drawRegion(GameScreen.mjSheet.getImage(3), 33 + 12 * (slots[seat].meldCount * 3) + p * 12, 3, 0, 20 * tileStyle, 13, 20, Sprite.TRANS_ROT180);
								}
								break;
						}// end switch
					}
				}
			}
			else {
				if (GameScreen.landscape) { // draw hand
					loadImageSet((byte) 1);
					GameState.drawHand(handBits[seat], startX + 38 * slots[seat].meldCount, rowY + 3 + (wizardGroup ? 37 : 0));
				}
				else {
					switch (seat) {
						case 0:
							loadImageSet((byte) 2);
							GameState.drawSideHand(handBits[seat], 217, 38 + (slots[0].meldCount * 3 << 4), false);
							break;
						case 2:
							loadImageSet((byte) 2);
							GameState.drawSideHand(handBits[seat], 3, 38 + (slots[2].meldCount * 3 << 4), true);
							break;
						case 3:
							loadImageSet((byte) 1);
							GameState.drawHand(handBits[seat], 33 + 12 * (slots[seat].meldCount * 3), wizardGroup ? 37 : 3);
							break;
					}// end switch
				}
			}
			rowY += 22;
		}
	}

	public final void loadImageSet(byte id) {
		Image img = null;
		Image sprite = null;
		Image cover = null;
		switch (id) {
			case 1:
				img = GameScreen.mjSheet.getImage(4);
				sprite = GameScreen.mjSheet.getImage(3);
				cover = GameScreen.mjSheet.getImage(17);

				break;

			case 2:
				img = GameScreen.mjSheet.getImage(6);
				sprite = GameScreen.mjSheet.getImage(5);
				cover = GameScreen.mjSheet.getImage(18);

				break;

			case 3:
				img = GameScreen.mjSheet.getImage(8);
				sprite = GameScreen.mjSheet.getImage(7);
				cover = GameScreen.mjSheet.getImage(19);

				break;

			case 4:
				img = GameScreen.mjSheet.getImage(10);
				sprite = GameScreen.mjSheet.getImage(9);
				cover = GameScreen.mjSheet.getImage(19);

				break;
		}// end switch
		// The cover sheet is read as a 9 by 4 grid of sprites; any other id leaves the images null
		// and fails here.
		GameState.initSprites(cover, cover.getWidth() / 9, cover.getHeight() / 4);
		// glyphOffsetX and faceOffsetsY are indexed by id, so both need entries up to index 4.
		GameState.initFrames(img, sprite, img.getWidth(), img.getHeight() / 6, img.getWidth() - 1, glyphOffsetX[id], faceOffsetsY[id], tileStyle);
	}

    /**
     * Handles one frame of input for the current state and screenId. "break outer" leaves the
     * whole dispatch, while a plain return ends the frame early. Both skip any shared code after
     * the inner switch.
     */
    public final void update() {
        outer: switch (state) {
            case 0:
                switch (screenId) {
                    case 100:
                        // Level selection. Left and right wrap level over highestLevel + 1
                        // entries. Entry 0 is the tutorial or practice slot, and entries
                        // 1..highestLevel are the levels.
                        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                            case -7:
                                GameCanvas.playSfx(gameScreen.sound7);
                                dialogType = 0;
                                enterScreen(102);
                                break;
                            case -6:
                                GameCanvas.playSfx(gameScreen.sound8);
                                enterScreen(101);
                                break outer;
                            case -5:
                            case Canvas.KEY_NUM5:
                                GameCanvas.playSfx(gameScreen.sound7);
                                // While a reward is pending, picking a level other than the
                                // current one first asks for confirmation. slideStep is reset to 0
                                // so the prompt plays from its start. Pressing again while
                                // levelConfirm is already true does nothing here.
                                if (lifeDebt && level > 0 && debtLevel != level) {
                                    if (!debtFlag) {
                                        debtFlag = true;
                                        animState = 0;
                                    }
                                    break;
                                }
                                if (level == 0) {
                                    // At tutorialStage 3, entry 0 moves the stage on and goes to
                                    // state 0 instead of state 1. Any other stage starts state 1.
                                    if (storyStage == 3) {
                                        storyStage++;
                                        setNextState(0);
                                        break;
                                    }
                                    setNextState(1);
                                    break;
                                }
                                // locked levels show a notice instead of starting
                                if ((progressFlags >> level & 1L) == 0L) {
                                    enterScreen(103);
                                    break;
                                }
                                setNextState(2);
                                break;
                            case -4:
                            case -1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM6:
                                GameCanvas.playSfx(null);
                                // The range is highestLevel + 1 because entry 0 sits before the
                                // levels. With 5 levels the cursor wraps over 0..5.
                                level = GameCanvas.nextIndex(level, highestLevel + 1, true);
                                updateMapMarkers();
                                break;
                            case -3:
                            case -2:
                            case Canvas.KEY_NUM4:
                            case Canvas.KEY_NUM8:
                                GameCanvas.playSfx(null);
                                level = GameCanvas.prevIndex(level, highestLevel + 1, true);
                                updateMapMarkers();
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
                        handleFanTableKey();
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
                            switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                case -7:
                                    GameCanvas.playSfx(gameScreen.sound7);
                                    mode = 1;
                                    saveState();
                                    return;
                                case -6:
                                case -5:
                                case Canvas.KEY_NUM5:
                                    GameCanvas.playSfx(gameScreen.sound9);
                                    enterScreen(112);
                                    break;
                                case -2:
                                case Canvas.KEY_NUM8:
                                    GameCanvas.playSfx(null);
                                    shopSelection = GameCanvas.nextIndex(shopSelection, 4, true);
                                    return;
                                case -1:
                                case Canvas.KEY_NUM2:
                                    GameCanvas.playSfx(null);
                                    shopSelection = GameCanvas.prevIndex(shopSelection, 4, true);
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
                            switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                case -7:
                                    if ((progressFlags & 1L) == 0L) {
                                        progressFlags |= 1;
                                    }
                                    enterScreen(113);
                                    break outer;
                                default:
                                    if (advanceText()) {
                                        if ((progressFlags & 1L) == 0L) {
                                            progressFlags |= 1;
                                        }
                                        enterScreen(113);
                                        break outer;
                                    }
                                    // Until bit 0 is set, tutorial steps 9 and 12 set
                                    // tutorialLocked. From then on this subState ignores keys, so
                                    // those steps cannot be skipped by a key press.
                                    if ((progressFlags & 1L) != 1L) {
                                        switch (scriptLine) {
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
                                handleTrickMenuKey();
                                break;
                            case 400:
                                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                    case -6:
                                        // In portrait, the -6 key is ignored until progress
                                        // reaches 6.
                                        if (!GameScreen.landscape && slideStep < 6) {
                                            return;
                                        }
                                        GameCanvas.playSfx(gameScreen.sound7);
                                        enterScreen(121);
                                        return;
                                    case Canvas.KEY_NUM1:
                                        // Key '1' opens the settings page (202) only when the
                                        // current slot is not filled and assistCount is not
                                        // negative. It is not allowed at stage 19 without login.
                                        if (!player.locked && trickLevel >= 0) {
                                            if (GameScreen.currentState == 19 && !GameScreen.tricksOn) {
                                                return;
                                            }
                                            GameCanvas.playSfx(gameScreen.sound8);
                                            enterScene(202);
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
                                    handleTrickMenuKey();
                                    return;
                                case 204:
                                    // The option page accepts keys only once animTick reaches 7,
                                    // so a key still held from the previous page is not taken as a
                                    // choice. optionChosen is set once and stays set, so repeated
                                    // confirms play the sound only once.
                                    if (GameScreen.animTick >= 7) {
                                        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                            case -6:
                                            case -5:
                                            case Canvas.KEY_NUM5:
                                                if (!optionChosen) {
                                                    optionChosen = true;
                                                    GameCanvas.playSfx(gameScreen.sound9);
                                                }
                                                break;
                                            case -4:
                                            case Canvas.KEY_NUM6:
                                                GameCanvas.playSfx(null);
                                                // optionCount must be positive here, because
                                                // nextIndex wraps over it.
                                                optionIndex = GameCanvas.nextIndex(optionIndex, discardPickCount, true);
                                                break outer;
                                            case -3:
                                            case Canvas.KEY_NUM4:
                                                GameCanvas.playSfx(null);
                                                optionIndex = GameCanvas.prevIndex(optionIndex, discardPickCount, true);
                                                break outer;
                                            default:
                                                break;
                                        }
                                    }
                                    return;
                                case 303:
                                    if (bannerHidden) {
                                        // While the quit confirmation is showing, the selection is
                                        // handled only once slideStep reaches 2, that is, after the
                                        // fade-in has finished.
                                        if (confirmDialog) {
                                            if (animState == 2) {
                                                handleSelect();
                                            }
                                            break outer;
                                        }
                                        switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
                                            case -7:
                                                GameCanvas.playSfx(gameScreen.sound7);
                                                if (GameScreen.currentState == 6) {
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
                                            case Canvas.KEY_NUM5:
                                                GameCanvas.playSfx(gameScreen.sound7);
                                                startNextHand();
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
                                    if (rankingShown) {
                                        if (mode == 2) {
                                            switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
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
                                        if (lifeBetAnswer == 2) {
                                            if (advanceText()) {
                                                lifeBetAnswer = 0;
                                                panelHeight = 0;
                                                animState = 0;
                                            }
                                            break;
                                        }
                                        // A pending reward with no coins left refills coins to
                                        // 10000 on a key press. It also clears rewardPending, so
                                        // the refill happens only once per reward.
                                        if (resultPhase == 1 && lifeDebt && score <= 0) {
                                            if (advanceText()) {
                                                score = 10000;
                                                lifeBetAnswer = 0;
                                                lifeDebt = false;
                                                panelHeight = 0;
                                                animState = 0;
                                            }
                                            break;
                                        }
                                    }
                                    if (confirmNeeded && mode == 2) {
                                        moveYesNoCursor();
                                        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                            case -6:
                                            case -5:
                                            case Canvas.KEY_NUM5:
                                                GameCanvas.playSfx(gameScreen.sound7);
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
                                    if (!trickConfirmed && !flag6 && !busyClaiming && !busyDrawing && !busyScoring && GameScreen.animTick == 20) {
                                        switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
                                            case -7:
                                                GameCanvas.playSfx(gameScreen.sound7);
                                                // State is saved before any exit path, including the
                                                // quit confirmation. If the player backs out of that
                                                // confirmation, the save has still happened.
                                                saveState();
                                                if (GameScreen.currentState == 6) {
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
                                                        GameCanvas.playSfx(gameScreen.sound7);
                                                        rankingShown = true;
                                                        break;
                                                    }
                                                    if (!optionHidden) {
                                                        GameCanvas.playSfx(gameScreen.sound7);
                                                        startNextHand();
                                                    }
                                                }
                                                break;
                                            case -5:
                                            case Canvas.KEY_NUM5:
                                                GameCanvas.playSfx(gameScreen.sound7);
                                                enterScene(307);
                                                break;
                                            // The '#' key switches tableShown only in
                                            // landscape.
                                            case Canvas.KEY_POUND:
                                                if (GameScreen.landscape) {
                                                    tableShown = !tableShown;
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
                                    if (!albumSaved && !albumFull) {
                                        switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
                                            case -7:
                                                // Only a result with winnerSeat 1 can be saved. The
                                                // store holds at most 100 records. A slot is in use
                                                // when its marker int under key 107217 is greater
                                                // than 0.
                                                if (GameState.winnerSeat == 1) {
                                                    GameCanvas.playSfx(gameScreen.sound9);
                                                    // count the record slots already in use
                                                    int used = 0;
                                                    for (int index = 0; index < 100; index++) {
                                                        if (GameCanvas.readBits(107217, index) > 0) {
                                                            used++;
                                                        }
                                                    }
                                                    if (used == 100) {
                                                        albumFull = true;
                                                        break outer;
                                                    }
                                                    albumSaved = true;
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
                                                            if (GameCanvas.readBits(107217, index) == 0) {
                                                                slot = index;
                                                                GameCanvas.writeBits(1, 107217, index);
                                                                break;
                                                            }
                                                        }
                                                        // Each field is written under its own key with a
                                                        // per-slot index. Five scores use slot * 5 + i and
                                                        // fourteen hand tiles use slot * 14 + i. For slot 2,
                                                        // the scores go to indices 10..14 and the hand to
                                                        // indices 28..41.
                                                        GameCanvas.writeBits(GameState.handCode, 17, slot);
                                                        for (int index = 0; index < 5; index++) {
                                                            GameCanvas.writeBits(GameState.winGroups[index], 1620, slot * 5 + index);
                                                        }
                                                        // each long is stored as two ints, low half first
                                                        for (int index = 0; index < 8; index++) {
                                                            // Four long card masks take eight ints at (slot <<
                                                            // 3) + i. Even i holds the low 32 bits and odd i the
                                                            // high 32 bits of winMasks[i / 2]. For slot 1, mask
                                                            // 0 goes to indices 8 and 9.
                                                            if (index % 2 == 0) {
                                                                GameCanvas.writeBits((int) GameState.winMasks[index / 2], 33620,
                                                                        (slot << 3) + index);
                                                            } else {
                                                                GameCanvas.writeBits((int) (GameState.winMasks[index / 2] >> 32), 33620,
                                                                        (slot << 3) + index);
                                                            }
                                                        }
                                                        for (int index = 0; index < 14; index++) {
                                                            GameCanvas.writeBits(GameState.hand[index], 84817, slot * 14 + index);
                                                        }
                                                        GameCanvas.writeBits(specialFan, 108817, slot);
                                                        GameCanvas.writeBits(payerFans, 110420, slot);
                                                        GameCanvas.writeBits(doubled ? 1 : 0, 116817, slot);
                                                        GameCanvas.writeBits(handFanCount, 246420, slot);
                                                        GameCanvas.writeBits(player.heavenlyReady, 252817, slot);
                                                        // The replay ints take replayData.length entries per
                                                        // slot. Loading must use the same length, or the
                                                        // slots will overlap.
                                                        for (int index = 0; index < handFans.length; index++) {
                                                            GameCanvas.writeBits(handFans[index], 118420, slot * handFans.length + index);
                                                        }
                                                        // Writes are buffered until saveRecord persists
                                                        // them. It is called once, after every field of the
                                                        // slot has been written.
                                                        GameCanvas.saveRecord();
                                                        break outer;
                                                    }
                                                }
                                                break;
                                            case -5:
                                            case Canvas.KEY_NUM5:
                                                GameCanvas.playSfx(gameScreen.sound7);
                                                enterScene(305);
                                                break outer;
                                            case -2:
                                            case Canvas.KEY_NUM8:
                                                // The record list shows 5 rows per page in landscape,
                                                // otherwise 8. Paging down is allowed while
                                                // the next page still starts before recordCount. For
                                                // example, with 8 per page and 17 records, pages
                                                // 0..2 exist.
                                                if ((fanListPage + 1) * (GameScreen.landscape ? 5 : 8) < handFanCount) {
                                                    GameCanvas.playSfx(null);
                                                    fanListPage++;
                                                }
                                                break;
                                            case -1:
                                            case Canvas.KEY_NUM2:
                                                if (fanListPage > 0) {
                                                    GameCanvas.playSfx(null);
                                                    fanListPage--;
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
                                    switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
                                        case -7:
                                            GameCanvas.playSfx(gameScreen.sound7);
                                            // Returns to the page that was shown before this
                                            // overlay.
                                            sceneId = returnScene;
                                            return;
                                        default:
                                            return;
                                    }
                                case 311:
                                    if (mode == 2) {
                                        moveYesNoCursor();
                                        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                            case -6:
                                            case -5:
                                            case Canvas.KEY_NUM5:
                                                mode = 1;
                                                // The confirmation choice is copied into
                                                // confirmResult when the dialog closes. Values other
                                                // than 0 and 1 leave confirmResult as it was.
                                                switch (confirmChoice) {
                                                    case 0:
                                                        readyPromptAnswer = 0;
                                                        break;
                                                    case 1:
                                                        readyPromptAnswer = 1;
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
                                    if (!rankingEmpty) {
                                        if (rankingShown) {
                                            if (mode == 2) {
                                                switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
                                                    case -7:
                                                        mode = 1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break outer;
                                        }
                                        if (rulesOpen && mode == 2) {
                                            switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
                                                case -7:
                                                    GameCanvas.playSfx(gameScreen.sound7);
                                                    mode = 1;
                                                    break;
                                                case -2:
                                                case Canvas.KEY_NUM8:
                                                    GameCanvas.playSfx(null);
                                                    // Rules scrolling does not wrap. Its line count
                                                    // depends on the layout, so the same flag must also
                                                    // choose the count when the rules are drawn.
                                                    gameScreen.listPage = GameCanvas.nextIndex(gameScreen.listPage, GameScreen.landscape ? gameScreen.listPagesLandscape : gameScreen.listPagesPortrait, false);
                                                    break outer;
                                                case -1:
                                                case Canvas.KEY_NUM2:
                                                    GameCanvas.playSfx(null);
                                                    gameScreen.listPage = GameCanvas.prevIndex(gameScreen.listPage, GameScreen.landscape ? gameScreen.listPagesLandscape : gameScreen.listPagesPortrait, false);
                                                    break;
                                                default:
                                                    break outer;
                                            }
                                        } else {
                                            if (showingDialog && mode == 2) {
                                                moveYesNoCursor();
                                                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                                    case -6:
                                                    case -5:
                                                    case Canvas.KEY_NUM5:
                                                        GameCanvas.playSfx(gameScreen.sound7);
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
                                            menuAction: switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                                case -7:
                                                    GameCanvas.playSfx(gameScreen.sound7);
                                                    enterScene(300);
                                                    break;
                                                case -6:
                                                case -5:
                                                case Canvas.KEY_NUM5:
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
                                                                GameCanvas.playSfx(gameScreen.sound7);
                                                                enterScene(300);
                                                                break;
                                                            case 1:
                                                                // sound effects on/off icon
                                                                if (panelEntries[row][1] == 5) {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        panelEntries[index][1] = 10;
                                                                    }
                                                                } else {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        panelEntries[index][1] = 5;
                                                                    }
                                                                }
                                                                GameCanvas.toggleSfx(gameScreen.sound7);
                                                                break;
                                                            case 2:
                                                                // music on/off icon
                                                                if (panelEntries[row][2] == 6) {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        panelEntries[index][2] = 11;
                                                                    }
                                                                } else {
                                                                    for (int index = 0; index < 4; index++) {
                                                                        panelEntries[index][2] = 6;
                                                                    }
                                                                }
                                                                GameCanvas.toggleMusic(gameScreen.sound111);
                                                                break;
                                                            case 3:
                                                                GameCanvas.playSfx(gameScreen.sound9);
                                                                switch (sceneId) {
                                                                    case 321:
                                                                        showingDialog = true;
                                                                        dialogType = 2;
                                                                        break;
                                                                    case 501:
                                                                        // Loading records on page 501. recordInfo[0] == 0
                                                                        // means there are no records, and the empty state is
                                                                        // shown instead of the notice.
                                                                        loadTopScores();
                                                                        if (topScores[0] == 0) {
                                                                            rankingEmpty = true;
                                                                            break;
                                                                        }
                                                                        rankingShown = true;
                                                                        break menuAction;
                                                                    default:
                                                                        break menuAction;
                                                                }
                                                                break outer;
                                                            case 4:
                                                                GameCanvas.playSfx(gameScreen.sound9);
                                                                enterScene(402);
                                                                break;
                                                            case 5:
                                                                GameCanvas.playSfx(gameScreen.sound9);
                                                                rulesOpen = true;
                                                                gameScreen.listPage = 0;
                                                                break outer;
                                                            case 6:
                                                                GameCanvas.playSfx(gameScreen.sound9);
                                                                showingDialog = true;
                                                                dialogType = 0;
                                                                break;
                                                            case 7:
                                                                GameCanvas.playSfx(gameScreen.sound9);
                                                                showingDialog = true;
                                                                dialogType = 1;
                                                                break;
                                                            default:
                                                                break outer;
                                                        }
                                                        break;
                                                    }
                                                case -2:
                                                case Canvas.KEY_NUM8:
                                                    GameCanvas.playSfx(null);
                                                    // The pause menu has 8 entries, 0..7, and the cursor
                                                    // wraps around them.
                                                    cursorPosition = GameCanvas.nextIndex(cursorPosition, 8, true);
                                                    break outer;
                                                case -1:
                                                case Canvas.KEY_NUM2:
                                                    GameCanvas.playSfx(null);
                                                    cursorPosition = GameCanvas.prevIndex(cursorPosition, 8, true);
                                                    break outer;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    return;
                                case 402:
                                    handleFanTableKey();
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
                                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                    case -7:
                                        if (!player.locked) {
                                            GameCanvas.playSfx(gameScreen.sound8);
                                            enterScene(310);
                                            return;
                                        }
                                        break outer;
                                    case -6:
                                        if (!player.locked) {
                                            GameCanvas.playSfx(gameScreen.sound7);
                                            // The in-game menu opened depends on stage: 6 opens
                                            // 321, 9 opens 501 and 19 opens 500. Any other stage
                                            // opens nothing.
                                            switch (GameScreen.currentState) {
                                                case 6:
                                                    enterScene(321);
                                                    break;
                                                case 9:
                                                    enterScene(501);
                                                    break;
                                                case 19:
                                                    enterScene(500);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        break outer;
                                    case Canvas.KEY_STAR:
                                        gameScreen.layoutToggleRequests++;
                                        break;
                                    case Canvas.KEY_NUM1:
                                        if (!player.locked && trickLevel >= 0) {
                                            if (GameScreen.currentState == 19 && !GameScreen.tricksOn) {
                                                break outer;
                                            }
                                            GameCanvas.playSfx(gameScreen.sound8);
                                            enterScene(202);
                                            break;
                                        }
                                        return;
                                    default:
                                        break;
                                }
                                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                                    case -5:
                                    case -1:
                                    case Canvas.KEY_NUM2:
                                    case Canvas.KEY_NUM5:
                                        // Discarding needs an unfilled slot and a drawn tile. A
                                        // negative drawnTile is non-zero and passes this check,
                                        // but then it is not added back to the suits.
                                        if (!player.locked && GameState.drawnTile != 0) {
                                            autoPlay = true;
                                            // the cursor past the hand selects the drawn tile
                                            if (tileCursor == GameState.handSize) {
                                                player.discardTile = GameState.drawnTile;
                                            } else {
                                                player.discardTile = GameState.hand[tileCursor];
                                                player.hand[player.discardTile >> 4] = GameState.removeTile(player.hand[player.discardTile >> 4],
                                                        player.discardTile);
                                                if (GameState.drawnTile > 0) {
                                                    player.hand[GameState.drawnSuit] = GameState.addTile(player.hand[GameState.drawnSuit], GameState.drawnTile);
                                                }
                                                GameState.rebuildHand(player.hand);
                                            }
                                            // A negative timer means a win check is still pending.
                                            // A winning hand marks the slot filled, reveals
                                            // slots[1] and goes to page 323. Otherwise the timer
                                            // is cleared to 0 before the discard continues.
                                            if (player.timer < 0) {
                                                if (GameState.isReadyHand(player.hand, player.meldCount == 0)) {
                                                    player.locked = true;
                                                    slots[1].visible = true;
                                                    player.timer = 10;
                                                    effectSeat = 1;
                                                    enterScene(323);
                                                    return;
                                                }
                                                player.timer = 0;
                                            }
                                            // waitMask -1 forces the waiting tiles to be
                                            // recomputed on a later frame.
                                            readyDiscardMask = -1L;
                                            player.timer = 1;
                                            startDiscard(player.discardTile);
                                            return;
                                        }
                                        break;
                                    case -4:
                                    case Canvas.KEY_NUM6:
                                        GameCanvas.playSfx(gameScreen.sound101);
                                        // The cursor range grows by one while a drawn tile is
                                        // held. With 13 tiles and a drawn tile, the cursor wraps
                                        // over 0..13, and 13 selects the drawn tile.
                                        tileCursor = GameCanvas.nextIndex(tileCursor, GameState.handSize + (GameState.drawnTile > 0 ? 1 : 0), true);
                                        return;
                                    case -3:
                                    case Canvas.KEY_NUM4:
                                        GameCanvas.playSfx(gameScreen.sound101);
                                        tileCursor = GameCanvas.prevIndex(tileCursor, GameState.handSize + (GameState.drawnTile > 0 ? 1 : 0), true);
                                        return;
                                    case Canvas.KEY_NUM3:
                                        // discard the drawn tile, or the last tile of the hand
                                        if (GameState.drawnTile > 0) {
                                            player.discardTile = GameState.drawnTile;
                                        } else {
                                            // Index 13 - side * 3 is the last hand tile. Side 0
                                            // gives index 13 and side 1 gives index 10. The else
                                            // branch runs only when drawnTile is not positive, so
                                            // the addTile inside it has no effect.
                                            player.discardTile = GameState.hand[13 - player.meldCount * 3];
                                            player.hand[player.discardTile >> 4] = GameState.removeTile(player.hand[player.discardTile >> 4],
                                                    player.discardTile);
                                            if (GameState.drawnTile > 0) {
                                                player.hand[GameState.drawnSuit] = GameState.addTile(player.hand[GameState.drawnSuit], GameState.drawnTile);
                                            }
                                            GameState.rebuildHand(player.hand);
                                        }
                                        if (player.timer < 0) {
                                            if (GameState.isReadyHand(player.hand, player.meldCount == 0)) {
                                                player.locked = true;
                                                slots[1].visible = true;
                                                player.timer = 10;
                                                effectSeat = 1;
                                                enterScene(323);
                                                return;
                                            }
                                            player.timer = 0;
                                        }
                                        autoPlay = true;
                                        readyDiscardMask = -1L;
                                        player.timer = 1;
                                        startDiscard(player.discardTile);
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
                                                    player.discardTile = GameState.drawnTile;
                                                    startDiscard(GameState.drawnTile);
                                                    return;
                                                }
                                            }
                                            break;
                                        }
                                        // compute the waiting tiles with the drawn tile added temporarily
                                        if (GameState.drawnTile != 0 && readyDiscardMask <= 0L) {
                                            if (GameState.drawnTile > 0) {
                                                player.hand[GameState.drawnSuit] = GameState.addTile(player.hand[GameState.drawnSuit], GameState.drawnTile);
                                            }
                                            readyDiscardMask = GameState.findReadyDiscards(player.hand, player.meldCount == 0);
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

    private void handleSelect() {
        moveYesNoCursor();
        switch(GameCanvas.lastKey) {
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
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

    public final void updateMapMarkers() {
        // Only levels 1 to 6 show the slot marker; odd levels put it 40 pixels right of the base
        // point and even levels 20 pixels left of it, using the marker of the odd level before
        // them.
        if(level > 0 && level < 7) {
            levelMarkerShown = true;
            switch(level % 2) {
            case 0: // '\0'
                markerIndex = level - 2;
                mapMarkerX = baseX[level] - 20;
                drawY = baseY[level] + 8;
                break;

            case 1: // '\001'
                markerIndex = level;
                mapMarkerX = baseX[level] + 40;
                drawY = baseY[level] + 8;
                break;
            }
        } else {
            levelMarkerShown = false;
        }
        if(level == 7) {
            isFinalLevel = true;
        } else {
            isFinalLevel = false;
        }
        // Level 7 is the last slot and places its second offset 10 left and 10 below the base
        // point instead of 15 right and 18 above it.
        mapPointerX = isFinalLevel ? baseX[level] - 10 : baseX[level] + 15;
        mapPointerY = isFinalLevel ? baseY[level] + 10 : baseY[level] - 18;
        if(level == 0) {
            levelWidth = 0;
            return;
        } else {
            // Two levels share each width step, so levels 1 and 2 give 1 and level 7 gives 4.
            levelWidth = (level + 1) / 2;
            return;
        }
    }

    private void moveYesNoCursor() {
        switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
        case -2:
        case -1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM8:
            GameCanvas.playSfx(null);
            // With two choices the confirm cursor simply toggles between 0 and 1, and the wrap
            // flag keeps it inside that range.
            confirmChoice = GameCanvas.nextIndex(confirmChoice, 2, true);
            break;
        }
    }

    private void handleMenuKey() {
        if(rulesOpen && mode == 2) {
            switch(GameScreen.mapKey(GameCanvas.lastKey, true)) {
            default:
                break;

            case -7: 
                GameCanvas.playSfx(gameScreen.sound7);
                mode = 1;
                break;

            case -2: // fall through
            case Canvas.KEY_NUM8: 
                GameCanvas.playSfx(null);
                gameScreen.listPage = GameCanvas.nextIndex(gameScreen.listPage, GameScreen.landscape ? gameScreen.listPagesLandscape : gameScreen.listPagesPortrait, false);
                break;

            case -1: // fall through
            case Canvas.KEY_NUM2: 
                GameCanvas.playSfx(null);
                gameScreen.listPage = GameCanvas.prevIndex(gameScreen.listPage, GameScreen.landscape ? gameScreen.listPagesLandscape : gameScreen.listPagesPortrait, false);
                break;
            }
            return;
        }
        if(showingDialog && mode == 2) {
            moveYesNoCursor();
            switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
            case -6: 
            case -5: 
            case Canvas.KEY_NUM5: 
                GameCanvas.playSfx(gameScreen.sound7);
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
            GameCanvas.playSfx(gameScreen.sound7);
            // Back from this menu returns to play (state 300) when it was opened from state 19,
            // and to screen 100 otherwise.
            if(GameScreen.currentState == 19) {
                enterScene(300);
            } else {
                enterScreen(100);
            }
            break;

        case -6: // fall through
        case -5: // fall through
        case Canvas.KEY_NUM5: 
            GameCanvas.playSfx(gameScreen.sound7);
            int iconRow = 0;
            // iconRow is 1 only when the menu belongs to screen 101 and is 0 for every other screen.
            switch(screenId) {
            case 101: 
                iconRow = 1;
                break;

            case 125: 
                switch(sceneId) {
                case 500: 
                    iconRow = 0;
                    break;
                }
                break;
            }
            switch(cursorPosition) {
            case 0: // '\0'
                switch(iconRow) {
                case 1: // '\001'
                    enterScreen(100);
                    break;

                default:
                    enterScene(300);
                    break;
                }
                break;

            case 5: // '\005'
                dialogType = 0;
                switch(iconRow) {
                case 1: // '\001'
                    enterScreen(102);
                    break;

                default:
                    showingDialog = true;
                    break;
                }
                break;

            case 3: // '\003'
                switch(iconRow) {
                case 1: // '\001'
                    enterScreen(105);
                    break;

                default:
                    enterScene(402);
                    break;
                }
                break;

            case 6: // '\006'
                dialogType = 1;
                switch(iconRow) {
                case 1: // '\001'
                    enterScreen(102);
                    break;

                default:
                    showingDialog = true;
                    break;
                }
                break;

            case 1: // '\001'
                // The value found in row iconRow decides the new setting for all four rows, so the rows
                // are always kept equal at 5 or 10.
                if(panelEntries[iconRow][1] == 5) {
                    for(int k = 0; k < 4; k++) {
                        panelEntries[k][1] = 10;
                    }

                } else {
                    for(int k = 0; k < 4; k++) {
                        panelEntries[k][1] = 5;
                    }

                }
                GameCanvas.toggleSfx(gameScreen.sound7);
                break;

            case 2: // '\002'
                // Same toggle for column 2, flipping all rows between 6 and 11.
                if(panelEntries[iconRow][2] == 6) {
                    for(int k = 0; k < 4; k++) {
                        panelEntries[k][2] = 11;
                    }

                } else {
                    for(int k = 0; k < 4; k++) {
                        panelEntries[k][2] = 6;
                    }

                }
                GameCanvas.toggleMusic(gameScreen.sound111);
                break;

            case 4: // '\004'
                rulesOpen = true;
                gameScreen.listPage = 0;
                break;
            }
            break;

        case -2: // fall through
        case Canvas.KEY_NUM8: 
            GameCanvas.playSfx(null);
            // Seven entries, with the cursor wrapping at both ends.
            cursorPosition = GameCanvas.nextIndex(cursorPosition, 7, true);
            break;

        case -1: // fall through
        case Canvas.KEY_NUM2: 
            GameCanvas.playSfx(null);
            cursorPosition = GameCanvas.prevIndex(cursorPosition, 7, true);
            break;
        }
    }

    private void handleTrickMenuKey() {
        if(trickInfoOpen || isBlocked) {
            return;
        }
        switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
        default:
            break;

        case -6: // fall through
        case -5: 
        case Canvas.KEY_NUM5: 
            switch(trickMenuRow) {
            case 0: // '\0'
                switch(trickIndex) {
                case 0: // '\0'
                    if(spiritGauge != 100 || returnScene != 300) {
                        isBlocked = true;
                        GameCanvas.playSfx(gameScreen.sound9);
                    } else {
                        mode = 1;
                        trickConfirmed = true;
                        GameCanvas.playSfx(gameScreen.sound7);
                    }
                    break;

                case 1: // '\001'
                    discardPickCount = 0;
                    for(int i = 0; i < 3; i++) {
                        discardPicks[i] = -1;
                    }

                    // collect up to three matching tiles, starting from the last one
                    int matches = 0;
                    // Scans tiles from the highest index down and keeps at most three whose low
                    // four bits equal 1 and whose cellModes entry is false; discardPicks entries
                    // beyond discardPickCount stay -1.
                    for(int k = GameState.moveLogSize - 1; k >= 0; k--) {
                        if((GameState.moveLog[k] & 0xf) != 1 || claimedDiscards[k]) {
                            continue;
                        }
                        discardPicks[matches] = k;
                        matches++;
                        discardPickCount++;
                        // Stops after the third match, so discardPicks (size three here) is never
                        // indexed past 2.
                        if(matches > 2) {
                            break;
                        }
                    }

                    // With no matching tile found, discardPickCount is 0 and the action is refused with
                    // the alert sound, just as outside screen 100 or scene 300.
                    if(spiritGauge != 100 || returnScene != 300 || discardPickCount == 0) {
                        isBlocked = true;
                        GameCanvas.playSfx(gameScreen.sound9);
                    } else {
                        mode = 1;
                        trickConfirmed = true;
                        GameCanvas.playSfx(gameScreen.sound7);
                    }
                    break;

                case 2: // '\002'
                    // Choice 2 is allowed only on screen 120 and sounds the alert even when it is
                    // accepted.
                    if(spiritGauge != 100 || screenId != 120) {
                        isBlocked = true;
                        GameCanvas.playSfx(gameScreen.sound9);
                    } else {
                        mode = 1;
                        trickConfirmed = true;
                        GameCanvas.playSfx(gameScreen.sound9);
                    }
                    break;
                }
                break;

            case 1: // '\001'
                trickInfoOpen = true;
                break;

            case 2: // '\002'
                mode = 1;
                break;
            }
            break;

        case -4: // fall through
        case Canvas.KEY_NUM6: 
            GameCanvas.playSfx(null);
            // The range grows with trickLevel, so trickLevel plus one choices are offered, without
            // wrapping.
            trickIndex = GameCanvas.nextIndex(trickIndex, trickLevel + 1, false);
            break;

        case -3: // fall through
        case Canvas.KEY_NUM4: 
            GameCanvas.playSfx(null);
            trickIndex = GameCanvas.prevIndex(trickIndex, trickLevel + 1, false);
            break;

        case -2: // fall through
        case Canvas.KEY_NUM8: 
            GameCanvas.playSfx(null);
            trickMenuRow = GameCanvas.nextIndex(trickMenuRow, 3, true);
            break;

        case -1: // fall through
        case Canvas.KEY_NUM2: 
            GameCanvas.playSfx(null);
            trickMenuRow = GameCanvas.prevIndex(trickMenuRow, 3, true);
            break;
        }
    }

    private void handleActionMenuKey() {
        switch(GameScreen.mapKey(GameCanvas.lastKey, false)) {
        case -7:
            GameCanvas.playSfx(gameScreen.sound7);
            passAction();
            awaitingInput = false;
            return;

        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            awaitingInput = false;
            switch(actionIndex) {
            case 0:
                if((offeredActions & 1) > 0) {
                    // More than one chow option opens a selection state (302); a single option is
                    // claimed directly with the first option.
                    if(GameState.countOptions(chowMask) > 1) {
                        enterScene(302);
                        return;
                    }
                    ratingPulse = true;
                    applySlotMove(player, GameState.firstOption(chowMask), 1);
                    return;
                }
                break;

            case 1:
                ratingPulse = true;
                if((offeredActions & 2) > 0) {
                    applySlotMove(player, 0, 2);
                    return;
                }
                break;

            case 2:
                if((offeredActions & 4) > 0) {
                    // A kong on another player's discard needs no choice; only on the player's own
                    // turn may several kong options need picking in state 304.
                    if(1 != GameState.currentSeat) {
                        ratingPulse = true;
                        applySlotMove(player, 0, 4);
                        return;
                    }
                    if(GameState.countOptions(kongMask) > 1) {
                        enterScene(304);
                        return;
                    }
                    ratingPulse = true;
                    applySlotMove(player, GameState.firstOption(kongMask), 4);
                    return;
                }
                break;

            case 4:
                ratingPulse = true;
                if((offeredActions & 8) > 0) {
                    GameState.winnerSeat = 1;
                    // Only when no current tile is held and auto play is on and allowed is the
                    // picked tile taken out of the hand and the hand sorted again before the win
                    // is claimed.
                    if(GameState.drawnTile <= 0 && autoPlayEnabled && canAutoPlay) {
                        offeredTile = GameState.hand[tileCursor];
                        // The upper bits of a tile (>> 4) select the hand group it is stored in.
                        player.hand[GameState.hand[tileCursor] >> 4] = GameState.removeTile(player.hand[GameState.hand[tileCursor] >> 4], GameState.hand[tileCursor]);
                        GameState.rebuildHand(player.hand);
                    }
                    queueMove(offeredTile, 0, GameState.currentSeat, 1);
                    GameState.checkWin(player.hand, offeredTile, 31);
                    // Claim kind 2 is used when the win is on the player's own turn and 1 when it
                    // is on another player's discard, both combined with GameState.claimFlags.
                    GameState.scoreWin(player, offeredTile, GameState.currentSeat == 1 ? 2 | GameState.claimFlags : 1 | GameState.claimFlags);
                }
                break;

            case 5:
                passAction();
                return;
            }
            break;

        case -4:
        case Canvas.KEY_NUM6:
            GameCanvas.playSfx(null);
            // move to the next enabled action, wrapping to the first one
            for(int i = 1; i < 6; i++) {
                // Running past index 5 jumps back to firstAction rather than to 0, so the cursor
                // only wraps onto the first action that is offered.
                if(actionIndex + i > 5) {
                    actionIndex = firstActionIndex;
                    return;
                }
                if(actionOffered[actionIndex + i]) {
                    actionIndex += i;
                    return;
                }
            }
            break;

        case -3:
        case Canvas.KEY_NUM4:
            GameCanvas.playSfx(null);
            // move to the previous enabled action, wrapping to the last one
            for(int i = 1; i < 6; i++) {
                // Running below index 0 jumps to 5, the last action slot, whether or not that slot
                // is enabled.
                if(actionIndex - i < 0) {
                    actionIndex = 5;
                    return;
                }
                if(actionOffered[actionIndex - i]) {
                    actionIndex -= i;
                    return;
                }
            }
            break;
        }
    }

    private void passAction() {
        offeredActions = 0;
        if(1 != GameState.currentSeat) {
            // A computer player that still has a discard pending goes to state 308 before any
            // other seat is offered the tile.
            if(slots[GameState.currentSeat].discardTile > 0) {
                enterScene(308);
                return;
            }
            // let the other computer players claim the last tile
            for(int i = 3; i >= 1; i--) {
                // The & 3 wraps seats around four players; from seat 2 the loop visits 1, 0 and 3
                // in that order, and seat 1 is skipped below.
                int next = (GameState.currentSeat + i) & 3;
                if(next != 1) {
                    GameState.checkWin(slots[next].hand, offeredTile, 31);
                    if(GameState.claimResult != 0) {
                        GameState.winnerSeat = next;
                        GameState.scoreWin(slots[GameState.winnerSeat], offeredTile, 1 | GameState.claimFlags);
                        queueMove(offeredTile, 0, GameState.currentSeat, next);
                        selectLooseTile();
                        return;
                    }
                    // Reached for each computer seat that cannot claim, so enterScene(300) may
                    // run more than once in one pass.
                    enterScene(300);
                }
            }
        } else {
            // A discardTile of -1 marks that the player has no discard waiting, so play returns to
            // scene 300 instead of loading a set.
            if(player.discardTile == -1) {
                selectLooseTile();
                enterScene(300);
                return;
            }
            selectLooseTile();
            startDiscard(player.discardTile);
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
                                if(GameCanvas.randomRange(0, 10) > 8 && seatModes[seat] == 0) {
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
                                selectLooseTile();
                            }
                            slots[GameState.currentSeat].discardTile = -1;
                            // A waiting human player skips this automatic analysis only during the
                            // first five turns.
                            if(GameState.currentSeat != 1 || !player.locked || autoTimer >= 5) {
                                GameState.drawFromWall((byte)-1);
                                selectLooseTile();
                                waitTicks = 0;
                                GameState.checkWin(slots[GameState.currentSeat].hand, GameState.drawnTile, 31);
                                // A possible win on a drawn tile is taken at once by a computer
                                // player, while the human is offered action 8 in state 301.
                                if(GameState.claimResult != 0) {
                                    if(GameState.currentSeat != 1) {
                                        GameState.winnerSeat = GameState.currentSeat;
                                        GameState.scoreWin(slots[GameState.winnerSeat], GameState.drawnTile, 2 | GameState.claimFlags);
                                        queueMove(GameState.drawnTile, 0, GameState.currentSeat, GameState.currentSeat);
                                        return;
                                    }
                                    offeredActions = 8;
                                    offeredTile = GameState.drawnTile;
                                    enterScene(301);
                                    return;
                                }
                            }
                        } else {
                            waitTicks++;
                            if(GameState.currentSeat == 1) {
                                // The hand is full when handSize plus three per meld reaches 14,
                                // for example 8 tiles and 2 melds.
                                if(GameState.currentSeat == 1 && (GameState.drawnTile != 0 || GameState.handSize + player.meldCount * 3 == 14)
                                        && !player.locked && readyDiscardMask > 0L && player.timer > 0 && readyPromptAnswer < 1) {
                                    prepareLegalMoves();
                                    enterScene(325);
                                    return;
                                }
                                if(prepareLegalMoves()) {
                                    enterScene(325);
                                    return;
                                }
                            } else if(waitTicks > 3) {
                                // computer player picks its discard after a short delay
                                slots[GameState.currentSeat].discardTile = Slot.chooseDiscard(slots[GameState.currentSeat], GameState.drawnTile, 2);
                                // A discard of -1 means the computer player declares with its own
                                // current tile instead of discarding.
                                if(slots[GameState.currentSeat].discardTile == -1) {
                                    queueMove(Slot.claimCode & 255, Slot.claimCode, GameState.currentSeat, GameState.currentSeat);
                                    return;
                                }
                                // Each computer player that has become ready is announced once;
                                // the announced flag keeps it from being reported again.
                                for(int i = 0; i < 4; i++) {
                                    if(i != 1 && slots[i].locked && !slots[i].announced) {
                                        slots[i].announced = true;
                                        effectSeat = GameState.currentSeat;
                                        enterScene(323);
                                        return;
                                    }
                                }
                                startDiscard(slots[GameState.currentSeat].discardTile);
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

    private void enterScreen(int newScreen) {
        screenId = newScreen;
        switch(newScreen) {
        case 106: 
            timer = 0;
            // Results 1 to 5 load sets 4 to 8, and result 6 also loads set 8.
            if(storyStage == 6) {
                loadScript(8);
            } else {
                loadScript(4 + storyStage - 1);
            }
            GameCanvas.playSfx(gameScreen.sound9);
            break;

        case 103: 
            // Marks the current level as finished; level 3, for example, sets bit 3 (value 8).
            progressFlags |= 1L << level;
            mode = 0;
            break;

        case 101: 
            cursorPosition = 0;
            break;

        case 102: 
            mode = 0;
            break;

        case 120: 
            slideStep = 0;
            dealStarted = false;
            enterScene(400);
            for(int j = 0; j < 4; j++) {
                setSlotMode(j, (byte)1);
            }

            mode2 = -1;
            // Builds four 14-step paths that move two pixels in x and one in y for each step, for
            // example the upper right path from (112, 81) to (138, 94).
            for(int k = 0; k < 14; k++) {
                upperRightPath[0][k] = 112 + k * 2;
                upperRightPath[1][k] = 81 + k * 1;
                lowerRightPath[0][k] = 140 - k * 2;
                lowerRightPath[1][k] = 103 + k * 1;
                lowerLeftPath[0][k] = 68 + k * 2;
                lowerLeftPath[1][k] = 103 + k * 1;
                upperLeftPath[0][k] = 96 - k * 2;
                upperLeftPath[1][k] = 81 + k * 1;
            }

            for(int i = 0; i < 13; i++) {
                // Slot spacing is 12 pixels starting at x 83 on wide screens and at 33 otherwise;
                // distance1 uses a 14-pixel step from 38.
                columnX[i] = (GameScreen.landscape ? 83 : 33) + i * 12;
                columnY[i] = 38 + i * 14;
            }

            for(int i = 0; i < 15; i++) {
                tableTileY[i] = GameCanvas.randomRange(91, 115);
                tableTileX[i] = GameCanvas.randomRange(90, 106);
            }

            scrollOffset = -81;
            // Bit 10 of progressFlags unset together with last state 6 sends the game straight to
            // screen 126 once setup is done.
            if((progressFlags >> 10 & 1L) == 0L && GameScreen.currentState == 6) {
                enterScreen(126);
            }
            break;

        case 122: 
            introDone = false;
            dealStarted = true;
            GameScreen.animTick = -2;
            GameState.handSize = 0;
            for(int i = 0; i < 4; i++) {
                setSlotMode(i, (byte)3);
            }

            break;

        case 112: 
            // Item n is stored in bit n of buyed, so the selection index is shifted by one; an
            // item already owned is not bought again.
            if((ownedStyles >> shopSelection + 1 & 1) != 0) {
                soldOut = true;
            } else if(score > prices[shopSelection + 1]) {
                score -= prices[shopSelection + 1];
                ownedStyles |= 1 << shopSelection + 1;
                tileStyle = shopSelection + 1;
                buySuccess = true;
            } else {
                notEnoughMoney = true;
            }
            break;

        case 113: 
            animState = 0;
            trickLevel++;
            GameCanvas.playSfx(gameScreen.sound9);
            break;

        case 125: 
            for(int i = 0; i < 4; i++) {
                setSlotMode(i, (byte)0);
            }

            // The dealer opens each round and is remembered as firstPlayer.
            GameState.currentSeat = GameState.dealer;
            turnSeat = GameState.currentSeat;
            enterScene(300);
            break;

        case 126: 
            try {
                eventText = new TextLines(GameScreen.txtSheet.getData(GameScreen.landscape ? 15 : 14));
            }
            catch(Exception e) { }
            messageLine = 0;
            break;

        case 105:
        default:
            break;
        }
    }

    private void enterScene(int scene) {
        // The old scene is stored before the switch so later code (scene 305 checks for 307) can
        // tell which scene it came from.
        returnScene = sceneId;
        sceneId = scene;
        switch (scene) {
            case 202:
                trickIndex = 0;
                trickMenuRow = 0;
                trickInfoOpen = false;
                break;
            case 203:
                freeSheets();
                GameScreen.animTick = 0;
                hudDirty = true;
                swapDrawnTile = GameState.drawnTile;
                swapWallIndex = GameCanvas.randomRange(GameState.first, GameState.last);
                swapWallTile = GameState.pile[swapWallIndex];
                if (readyDiscardMask > 0L) {
                    // pick the first wall tile that completes the hand, if any
                    long[] handCopy = new long[player.hand.length];
                    if (GameState.drawnTile <= 0) {
                        // Copies only suits 0 to 3. The array is sized from player.suits, so it
                        // must have at least four entries.
                        for (int i = 0; i < 4; i++) {
                            handCopy[i] = player.hand[i];
                        }
                        byte tile = GameState.hand[tileCursor];
                        // The high nibble of a tile byte selects its suit row, so the chosen hand
                        // tile is taken out of that row before each wall tile is tried.
                        handCopy[tile >> 4] = GameState.removeTile(handCopy[tile >> 4], tile);
                        for (int i = GameState.first; i <= GameState.last; ++i) {
                            GameState.checkWin(handCopy, GameState.pile[i], 31);
                            if (GameState.claimResult == 0) continue;
                            swapWallIndex = i;
                            swapWallTile = GameState.pile[swapWallIndex];
                            // Returning here leaves the first winning wall tile chosen and skips
                            // the random pick below.
                            return;
                        }
                    } else {
                        // When tileCursor is the last hand index (13 minus three per meld), no tile
                        // is taken out; the hand is tested as it stands.
                        if (tileCursor != 13 - player.meldCount * 3) {
                            for (int i = 0; i < 4; i++) {
                                handCopy[i] = player.hand[i];
                            }
                            byte tile = GameState.hand[tileCursor];
                            handCopy[tile >> 4] = GameState.removeTile(handCopy[tile >> 4], tile);
                            // With a wild tile in play, the wild is added to its suit in place of
                            // the removed tile before the wall is scanned.
                            handCopy[GameState.drawnSuit] = GameState.addTile(handCopy[GameState.drawnSuit], GameState.drawnTile);
                            for (int i = GameState.first; i <= GameState.last; ++i) {
                                GameState.checkWin(handCopy, GameState.pile[i], 31);
                                if (GameState.claimResult == 0) continue;
                                swapWallIndex = i;
                                swapWallTile = GameState.pile[swapWallIndex];
                                return;
                            }
                        } else {
                            for (int i = 0; i < 4; i++) {
                                handCopy[i] = player.hand[i];
                            }
                            for (int i = GameState.first; i <= GameState.last; ++i) {
                                GameState.checkWin(handCopy, GameState.pile[i], 31);
                                if (GameState.claimResult == 0) continue;
                                swapWallIndex = i;
                                swapWallTile = GameState.pile[swapWallIndex];
                                return;
                            }
                        }
                    }
                }
                // Reached only when no wall tile completes the hand, or when the search was
                // skipped.
                swapWallIndex = pickCard();
                swapWallTile = GameState.pile[swapWallIndex];
                break;
            case 204:
                freeSheets();
                hudDirty = true;
                GameScreen.animTick = 0;
                GameScreen.frameCounter = 0;
                optionIndex = 0;
                break;
            case 306:
                GameCanvas.playSfx(gameScreen.sound101);
                setSlotMode(turnSeat, (byte) 4);
                break;
            case 300:
                if (GameState.currentSeat == 1) {
                    awaitingDiscard = true;
                    // Bit 11 of progressFlags suppresses the banner scene. The nested call overwrites
                    // returnScene and sceneId with 324.
                    if (GameScreen.currentState == 6 && (progressFlags >> 11 & 1) == 0) {
                        enterScene(324);
                    }
                }
                hudDirty = false;
                confirmed = false;
                break;
            case 324:
                loadEventText();
                break;
            case 400:
                if (GameScreen.landscape) {
                    GameCanvas.playSfx(gameScreen.sound2);
                }
                break;
            case 501:
            case 500:
            case 321:
                cursorPosition = 0;
                break;
            case 206:
                freeSheets();
                // The slide-in starts one full screen width to the left.
                curtainOffset = -GameScreen.screenWidth();
                GameScreen.animTick = 0;
                GameScreen.frameCounter = 0;
                do {
                    dealIndex = GameCanvas.randomRange(2, 35);
                } while ("0".equals(fanTexts.getLine((dealIndex << 2) + 3)));
                riggedDeal = true;
                break;
            case 307:
                fanListPage = 0;
                // Cell 0 holds specialFan when it is set, or 3 when the winner was heavenly ready (天听); every
                // other cell is cleared to -1.
                for (int i = 0; i < handFans.length; ++i) {
                    if (i == 0) {
                        if (specialFan >= 0) {
                            handFans[i] = specialFan;
                            continue;
                        }
                        if (slots[GameState.winnerSeat].heavenlyReady > 0) {
                            handFans[i] = 3;
                            continue;
                        }
                    }
                    handFans[i] = -1;
                }
                // Owned items are listed after cell 0, or from cell 0 when it was left empty.
                // handFans must hold up to 81 entries.
                handFanCount = specialFan < 0 && slots[GameState.winnerSeat].heavenlyReady <= 0 ? 0 : 1;
                for (int i = 1; i <= 80; ++i) {
                    if (GameState.fanCounts[i] <= 0) continue;
                    handFans[handFanCount] = i;
                    ++handFanCount;
                }
                break;
            case 301:
                awaitingInput = true;
                GameCanvas.playSfx(gameScreen.sound102);
                for (int i = 0; i < 6; ++i) {
                    actionOffered[i] = false;
                }
                // The low bits of offeredActions enable options 0, 1, 2 and 4. Option 5 is always enabled,
                // so the cursor search below always finds a column.
                if ((offeredActions & 1) > 0) {
                    actionOffered[0] = true;
                }
                if ((offeredActions & 2) > 0) {
                    actionOffered[1] = true;
                }
                if ((offeredActions & 4) > 0) {
                    actionOffered[2] = true;
                }
                if ((offeredActions & 8) > 0) {
                    actionOffered[4] = true;
                }
                actionOffered[5] = true;
                // The cursor starts on the first enabled option.
                for (int i = 0; i < 6; ++i) {
                    if (!actionOffered[i]) continue;
                    actionIndex = i;
                    firstActionIndex = i;
                    break;
                }
                break;
            case 325:
                GameCanvas.playSfx(gameScreen.sound102);
                awaitingInput = true;
                for (int i = 0; i < 6; ++i) {
                    actionOffered[i] = false;
                }
                actionOffered[5] = true;
                if ((offeredActions & 4) > 0) {
                    actionOffered[2] = true;
                }
                // Option 3 is offered only when the player is not locked, no bonus is left and
                // readyDiscardMask is positive.
                if (!player.locked && readyPromptAnswer < 1 && readyDiscardMask > 0L) {
                    actionOffered[3] = true;
                }
                for (int i = 0; i < 6; ++i) {
                    if (!actionOffered[i]) continue;
                    actionIndex = i;
                    firstActionIndex = i;
                    break;
                }
                break;
            case 302:
                GameScreen.cursorIndex = 0;
                awaitingInput = true;
                // Starts at 0 and steps backwards with wrap until it reaches a bit set in
                // chowMask. An all-zero mask would loop forever.
                do {
                    GameScreen.cursorIndex = GameCanvas.prevIndex(GameScreen.cursorIndex, 8, true);
                } while ((chowMask & 1 << GameScreen.cursorIndex) == 0);
                break;
            case 304:
                GameScreen.cursorIndex = 0;
                // Same search over 56 bits of kongMask; the long shift keeps bits above 31
                // reachable.
                do {
                    GameScreen.cursorIndex = GameCanvas.prevIndex(GameScreen.cursorIndex, 56, true);
                } while ((kongMask & 1L << GameScreen.cursorIndex) == 0L);
                awaitingInput = true;
                break;
            case 309:
                GameScreen.cursorIndex = 0;
                // Maps fromSeat and takingSeat 0 to 3 onto slot indices. Any other value keeps the
                // previous index.
                switch (fromSeat) {
                    case 0: {
                        reactingSeat = 0;
                        break;
                    }
                    case 1: {
                        reactingSeat = 1;
                        break;
                    }
                    case 2: {
                        reactingSeat = 2;
                        break;
                    }
                    case 3: {
                        reactingSeat = 3;
                    }
                }
                setSlotMode(reactingSeat, (byte) GameCanvas.randomRange(8, 9));
                switch (takingSeat) {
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
                if (fromSeat != takingSeat) {
                    claimedDiscards[GameState.moveLogSize - 1] = true;
                }
                // Slot 3 winning on level 1 or 3 uses the alternate music set.
                boolean altMusic = effectSeat == 3 && (level == 1 || level == 3);
                switch (moveKind) {
                    case 0: {
                        if (!altMusic) {
                            GameCanvas.playMusic(gameScreen.sound106);
                        } else {
                            GameCanvas.playMusic(gameScreen.sound111);
                        }
                        menuColumn = 0;
                        break;
                    }
                    case 1: {
                        if (!altMusic) {
                            GameCanvas.playMusic(gameScreen.sound107);
                        } else {
                            GameCanvas.playMusic(gameScreen.sound112);
                        }
                        menuColumn = 1;
                        break;
                    }
                    case 2: {
                        if (!altMusic) {
                            GameCanvas.playMusic(gameScreen.sound108);
                        } else {
                            GameCanvas.playMusic(gameScreen.sound113);
                        }
                        menuColumn = 2;
                        break;
                    }
                    case 3: {
                        if (!altMusic) {
                            GameCanvas.playMusic(gameScreen.sound109);
                        } else {
                            GameCanvas.playMusic(gameScreen.sound114);
                        }
                        // moveKind 3 and 4 both use column 4; column 3 is never chosen here.
                        menuColumn = 4;
                        break;
                    }
                    case 4: {
                        if (!altMusic) {
                            GameCanvas.playMusic(gameScreen.sound110);
                        } else {
                            GameCanvas.playMusic(gameScreen.sound115);
                        }
                        menuColumn = 4;
                    }
                }
                break;
            case 323:
                if (GameState.currentSeat == 1) {
                    handsRevealed = true;
                }
                GameCanvas.playSfx(gameScreen.sound103);
                int seatDiscards = 0;
                for (int i = 0; i < GameState.moveLogSize; ++i) {
                    // The low nibble of a discard gives the slot that made it. The slot unlocks
                    // only if it has made no discards.
                    if ((GameState.moveLog[i] & 0xF) != GameState.currentSeat) continue;
                    ++seatDiscards;
                }
                if (seatDiscards == 0) {
                    slots[GameState.currentSeat].heavenlyReady = 1;
                }
                if (GameState.currentSeat == 1) {
                    ratingPulse = true;
                }
                setSlotMode(GameState.currentSeat, (byte) 7);
                break;
            case 303:
                freeSheets();
                GameCanvas.playMusic(gameScreen.sound3);
                handsRevealed = true;
                flashStep = 0;
                bannerHidden = false;
                break;
            case 305:
                handsRevealed = true;
                GameScreen.animTick = 0;
                blinkFrame = 0;
                timer = 0;
                lifeBetAnswer = 0;
                boolean stageMode = GameScreen.currentState == 6;
                // Returning from the album scene (307) keeps the stake and the slot state from
                // before.
                if (returnScene != 307) {
                    freeSheets();
                    // Stage mode uses the per-level stake. Otherwise it is 10 per started 5000
                    // points, capped at 9999. For example, score 12000 gives (2+1)*10 = 30.
                    stakePerFan = stageMode ? levelStakes[level - 1] : (score / 5000 + 1) * 10 > 9999 ? 9999 : (score / 5000 + 1) * 10;
                }
                doubled = (GameState.winKind & 2) != 0 || GameState.fanCounts[80] > 0 || GameState.fanCounts[44] > 0
                        || GameState.fanCounts[46] > 0 || GameState.fanCounts[56] > 0;
                // Weight A is tripled when doubled is set; weight B is never multiplied.
                winnerFans = (doubled ? 3 : 1) * GameState.fanTotal;
                payerFans = GameState.fanTotal;
                int winnerDiscards = 0;
                int dealerDiscards = 0;
                for (int i = 0; i < GameState.moveLogSize; ++i) {
                    int seat;
                    if ((seat = GameState.moveLog[i] & 0xF) == GameState.winnerSeat) {
                        ++winnerDiscards;
                        continue;
                    }
                    if (seat != GameState.dealer) continue;
                    ++dealerDiscards;
                }
                int noMelds = 1;
                // noMelds stays 1 only when none of the four slots holds a meld.
                for (int i = 0; i < 4; ++i) {
                    if (slots[i].meldCount <= 0) continue;
                    noMelds = 0;
                    break;
                }
                if (winnerDiscards == 0 && noMelds != 0) {
                    if (doubled && GameState.winnerSeat == GameState.dealer) {
                        specialFan = 0;
                        // Special hands set specialFan, which scene 307 later shows in cell 0, and
                        // add fixed weights to both sides.
                        winnerFans += 504;
                        payerFans += 168;
                    }
                    if (doubled && GameState.winnerSeat != GameState.dealer && player.meldCount == 0) {
                        specialFan = 1;
                        winnerFans += 474;
                        payerFans += 158;
                    }
                }
                if (dealerDiscards == 1 && fromSeat == GameState.dealer) {
                    specialFan = 2;
                    winnerFans += 108;
                    payerFans += 108;
                }
                if (slots[GameState.winnerSeat].heavenlyReady > 0) {
                    winnerFans += 32;
                    payerFans += 32;
                }
                // When the two sides match, the main slot collects from the other three. Otherwise
                // only the fromSeat slot pays, and the remaining entries are zeroed first.
                if (fromSeat == takingSeat) {
                    payouts[GameState.winnerSeat] = winnerFans * stakePerFan;
                    for (int i = 0; i < 4; ++i) {
                        if (i == GameState.winnerSeat) continue;
                        payouts[i] = -payerFans * stakePerFan;
                    }
                } else {
                    for (int i = 0; i < 4; ++i) {
                        payouts[i] = 0;
                    }
                    payouts[GameState.winnerSeat] = winnerFans * stakePerFan;
                    payouts[fromSeat] = -payerFans * stakePerFan;
                }
                // resultPhase 0 means this result has not been applied yet. It is set to 1 below, so
                // re-entering the scene does not add the score twice.
                if (resultPhase == 0) {
                    score += payouts[1];
                    if (score > 0) {
                        lifeDebt = false;
                    }
                    if (GameScreen.currentState == 9 && GameState.dealer == 1 && GameState.winnerSeat != 1) {
                        loadTopScores();
                        rankIndex = -1;
                        // The table is kept in descending order. The first entry beaten is where
                        // the new score goes, lower entries shift down, and the last one drops
                        // off.
                        for (int i = 0; i < 6; ++i) {
                            if (score > topScores[i]) {
                                rankIndex = i;
                                break;
                            }
                        }
                        boolean newHighScore = false;
                        if (rankIndex >= 0) {
                            newHighScore = true;
                            for (int i = 5; i > rankIndex; --i) {
                                topScores[i] = topScores[i - 1];
                            }
                            topScores[rankIndex] = score;
                        }
                        if (newHighScore) {
                            for (int i = 0; i < 6; ++i) {
                                // Six scores are written one after another in the persisted record
                                // and saved. They are then read back so costs matches what was
                                // stored.
                                GameCanvas.writeBits(topScores[i], 255140, i);
                            }
                            GameCanvas.saveRecord();
                            loadTopScores();
                        }
                        rankResultShown = true;
                    }
                    // Score is floored at 0. Outside stage mode, reaching zero ends the run and
                    // waits for a choice.
                    if (score < 0) {
                        score = 0;
                        GameCanvas.playSfx(gameScreen.sound5);
                        if (GameScreen.currentState != 6) {
                            bankrupt = true;
                            awaitingChoice = true;
                        }
                    }
                    resultPhase = 1;
                    if (GameState.winnerSeat == 1 && GameState.dealer == 1) {
                        wonAsDealer = true;
                    }
                }
                if (GameScreen.currentState == 6) {
                    if (resultPhase == 1 && lifeDebt && score <= 0 && payouts[1] < 0) {
                        loadScript(12);
                    }
                    // The boss is armed only when the level target is met, highestLevel equals the
                    // current level, level 6 is not reached and the journey is not cleared.
                    if (score >= rewardScores[level - 1] && highestLevel == level && highestLevel != 6 && !GameBoard.journeyCleared) {
                        bossPending = true;
                    }
                    if (GameState.winnerSeat != 1 || level != highestLevel) break;
                    highestLevelWon = true;
                    break;
                }
                break;
            case 311:
                mode = 0;
        }
    }

    private void setSlotMode(int seat, byte slotMode) {
        // Indexes above 3 are clamped to slot 3. Each mode change restarts that slot's two frame
        // counters.
        seatModes[seat > 3 ? 3 : seat] = slotMode;
        frames[seat > 3 ? 3 : seat][0] = 0;
        frames[seat > 3 ? 3 : seat][1] = 0;
    }

    private void adjustSpirit(int delta) {
        // Rating is clamped to the range 0 to 100.
        spiritGauge += delta;
        if (spiritGauge > 100) {
            spiritGauge = 100;
        }
        if (spiritGauge < 0) {
            spiritGauge = 0;
        }
    }

    private void drawTutorialSwap(int x, int y, int firstTile, int secondTile) {
        this.loadImageSet((byte) 3);
        if (animating) {
            // Each phase lasts 3 frames: the first card for 9 frames, then three 75-pixel strips
            // for 9, then the second card for 9. Frames 27 and 28 draw nothing, and the reset
            // comes after frame 24, so the last phase is cut short.
            switch (++animStep / 3) {
                case 0: 
                case 1: 
                case 2: {
                    GameState.drawTile(firstTile, x, y);
                    break;
                }
                case 3: 
                case 4: 
                case 5: {
                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(1), x - 48, y - 27, 0, 75 * (animStep / 3 - 3), 106, 75);
                    break;
                }
                case 6: 
                case 7: 
                case 8: {
                    GameState.drawTile(secondTile, x, y);
                }
            }
            if (animStep > 24) {
                ++scriptLine;
                animStep = 0;
                animating = false;
            }
        }
    }

    private void drawTrickMenu(Graphics graphics) {
        this.drawTransition(graphics, GameScreen.screenWidth() / 2, GameScreen.landscape ? 58 : 68, (byte) 2);
        if (mode != 2) {
            return;
        }
        Image frame = GameScreen.menuSheet.getImage(30);
        Image optionStrip = GameScreen.cheatSheet.getImage(3);
        Image buttonStrip = GameScreen.menuSheet.getImage(18);
        int shiftX = GameScreen.landscape ? 40 : 0;
        int shiftY = GameScreen.landscape ? -37 : 0;
        // Large screens shift the menu 40 px right and 37 px up.
        GameScreen.drawClipped(frame, 91 + shiftX, 102 + shiftY, 0, 17 * (9 + trickIndex), 101, 17);
        for (int i = 0; i < 3; ++i) {
            if (trickLevel >= i) {
                // Only unlocked options (up to trickLevel) blink when selected; locked ones use the
                // grey strip at row 51.
                if (trickIndex == i) {
                    GameScreen.drawClipped(optionStrip, 55 + i * 45 + shiftX, 128 + shiftY, blinkTick % 2 * 35, i * 17, 35, 17);
                } else {
                    GameScreen.drawClipped(optionStrip, 55 + i * 45 + shiftX, 128 + shiftY, 35, i * 17, 35, 17);
                }
            } else {
                GameScreen.drawClipped(optionStrip, 55 + i * 45 + shiftX, 128 + shiftY, 0, 51, 35, 17);
            }
            GameScreen.drawClipped(buttonStrip, 104 + shiftX, 163 + i * 18 + shiftY, 0, 14 * (i + 1), 28, 14);
        }
        Image pointer = GameScreen.cheatSheet.getImage(4);
        graphics.drawImage(pointer, 95 + shiftX, 163 + trickMenuRow * 18 + shiftY, Graphics.TOP | Graphics.LEFT);
        GameScreen.drawClipped(GameScreen.cheatSheet.getImage(5), 51 + trickIndex * 45 + shiftX, 125 + shiftY, 42 * (blinkTick % 2), 0, 42, 23);
        ++blinkTick;
        if (trickInfoOpen) {
            this.drawDialog(graphics, GameScreen.screenWidth() / 2 + 10, 45);
            if (animState == 2) {
                graphics.setColor(11394815);
                for (int i = 0; i < 2; ++i) {
                    // Each option owns two trickHelp lines, starting at trickIndex*2. Lines past the end
                    // are skipped.
                    if (i + (trickIndex << 1) > trickHelp.lineCount - 1) continue;
                    graphics.drawString(trickHelp.getLine(i + (trickIndex << 1)), 30 + shiftX, 127 + i * 20 + shiftY, Graphics.TOP | Graphics.LEFT);
                }
                GameScreen.drawClipped(buttonStrip, 104 + shiftX, 195 + shiftY, 0, 42, 28, 14);
                graphics.drawImage(pointer, 95 - pointer.getWidth() + shiftX, 195 + shiftY, Graphics.TOP | Graphics.LEFT);
                switch (GameCanvas.lastKey) {
                    // The two soft keys and the 5 key dismiss the dialog.
                    case -6: 
                    case -5: 
                    case Canvas.KEY_NUM5: {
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
    private static int zoneOf(int handIndex) {
        if (GameState.hand[handIndex] > 48) {
            return 0;
        }
        if (GameState.hand[handIndex] > 32) {
            return 1;
        }
        if (GameState.hand[handIndex] > 16) {
            return 2;
        }
        return 3;
    }

    // Scans the hand from the right for the first tile that does not fit with its neighbour.
    private void selectLooseTile() {
        // With four melds only one tile is left, so the cursor is the first slot.
        if (player.meldCount == 4) {
            tileCursor = 0;
            return;
        }
        runLength = 0;
        // Scans from the last loose tile down to index 1. runLength counts the length of the
        // current run of linked tiles.
        for (int i = 12 - player.meldCount * 3; i > 0; --i) {
            switch (GameBoard.zoneOf(i)) {
                case 0: {
                    // Zone 0 tiles link only when equal or wild. Other zones also link when the
                    // values differ by one.
                    if (GameBoard.zoneOf(i) == GameBoard.zoneOf(i - 1)) {
                        if (GameState.hand[i] == GameState.hand[i - 1] || GameState.hand[i] == GameState.drawnTile) {
                            ++runLength;
                            break;
                        }
                        // The first unlinked tile with no run behind it is chosen; a run only
                        // resets the count.
                        if (runLength == 0) {
                            tileCursor = i;
                            return;
                        }
                        runLength = 0;
                        break;
                    }
                    if (runLength == 0) {
                        tileCursor = i;
                        return;
                    }
                    runLength = 0;
                    break;
                }
                case 1: 
                case 2: 
                case 3: {
                    if (GameBoard.zoneOf(i) == GameBoard.zoneOf(i - 1)) {
                        if (Math.abs(GameState.hand[i] - GameState.hand[i - 1]) <= 1 || Math.abs(GameState.hand[i] - GameState.drawnTile) <= 1) {
                            ++runLength;
                            break;
                        }
                        if (runLength == 0) {
                            tileCursor = i;
                            return;
                        }
                        runLength = 0;
                        break;
                    }
                    if (runLength == 0) {
                        tileCursor = i;
                        return;
                    }
                    runLength = 0;
                }
            }
            // This reset runs after every step that does not return, so when no tile is picked the
            // cursor ends at 0.
            tileCursor = 0;
        }
    }

    private void drawKongSelector(final Graphics graphics) {
        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
            case -5:
            case Canvas.KEY_NUM5: {
                this.awaitingInput = false;
                this.ratingPulse = true;
                this.applySlotMove(GameBoard.player, GameScreen.cursorIndex, 4);
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                do {
                    GameScreen.cursorIndex = GameCanvas.nextIndex(GameScreen.cursorIndex, 56, true);
                } while ((kongMask & 1L << GameScreen.cursorIndex) == 0x0L);
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                do {
                    GameScreen.cursorIndex = GameCanvas.prevIndex(GameScreen.cursorIndex, 56, true);
                } while ((kongMask & 1L << GameScreen.cursorIndex) == 0x0L);
                break;
            }
        }
        this.loadImageSet((byte) 3);
        int cursorStep = 0;
        int currentX = (GameScreen.landscape ? 80 : 88);
        int currentY = (GameScreen.landscape ? 80 : 133);
        for (int i = 0; i < 3; ++i) {
            GameState.drawTile(GameScreen.cursorIndex, currentX + cursorStep + this.offsetX, currentY + this.offsetY);
            cursorStep += GameState.tileWidth;
        }
        GameScreen.drawClipped(GameState.tileSheet, GameState.tileWidth + currentX + this.offsetX, currentY - 5 + this.offsetY, 0, GameState.tileHeight * this.tileStyle, GameState.tileWidth, GameState.tileHeight);
        final Image imageItem = GameScreen.faceSheet.getImage(10);
        graphics.drawImage(imageItem, GameState.tileWidth + currentX + (GameState.tileWidth - imageItem.getWidth()) / 2 + this.offsetX, currentY - 5 - imageItem.getHeight() - GameBoard.animFrame + this.offsetY, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawSpriteFlippedVertically(imageItem, GameState.tileWidth + currentX + (GameState.tileWidth - imageItem.getWidth()) / 2 + this.offsetX, currentY + GameState.tileHeight + GameBoard.animFrame + this.offsetY, 20);
        // Bobs the arrow markers by 0-3 pixels, one step per frame.
        GameBoard.animFrame = (GameBoard.animFrame + 1) % 4;
    }

    private void handleOwnTurnMenuKey() {
        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
            case -7: {
                GameCanvas.playSfx(this.gameScreen.sound7);
                this.awaitingInput = false;
                this.passOwnTurnAction();
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                this.awaitingInput = false;
                switch (this.actionIndex) {
                    case 2: {
                        if ((this.offeredActions & 0x4) <= 0) {
                            break;
                        }
                        if (1 != GameState.currentSeat) {
                            this.applySlotMove(GameBoard.player, 0, 4);
                            break;
                        }
                        if (GameState.countOptions(this.kongMask) > 1) {
                            this.enterScene(304);
                            break;
                        }
                        this.ratingPulse = true;
                        // With only one kong option the selector is skipped and that option is
                        // declared at once.
                        this.applySlotMove(GameBoard.player, GameState.firstOption(this.kongMask), 4);
                        break;
                    }
                    case 3: {
                        GameBoard.player.timer = -1;
                        this.autoPlay = false;
                        this.enterScene(300);
                        break;
                    }
                    case 5: {
                        this.passOwnTurnAction();
                        break;
                    }
                }
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                GameCanvas.playSfx(null);
                // Moves right to the next enabled menu entry; past entry 5 it wraps to firstActionIndex.
                for (int i = 1; i < 6; ++i) {
                    if (this.actionIndex + i > 5) {
                        this.actionIndex = this.firstActionIndex;
                        break;
                    }
                    if (this.actionOffered[this.actionIndex + i]) {
                        this.actionIndex += i;
                        break;
                    }
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                GameCanvas.playSfx(null);
                // Moves left to the previous enabled entry; below entry 0 it wraps to entry 5,
                // even when that entry is not enabled.
                for (int i = 1; i < 6; ++i) {
                    if (this.actionIndex - i < 0) {
                        this.actionIndex = 5;
                        break;
                    }
                    if (this.actionOffered[this.actionIndex - i]) {
                        this.actionIndex -= i;
                        break;
                    }
                }
                break;
            }
        }
    }

    private void passOwnTurnAction() {
        GameBoard.player.timer = 0;
        this.offeredActions = 0;
        this.autoPlay = false;
        this.selectLooseTile();
        // Goes to the input state 300 unless readyDiscardMask is set and readyPromptAnswer has gone below zero,
        // which leads to state 311.
        if (this.readyDiscardMask <= 0L || this.readyPromptAnswer >= 0) {
            this.enterScene(300);
            return;
        }
        this.enterScene(311);
    }

    private boolean prepareLegalMoves() {
        // Own kongs are checked only on the human seat (1) and only while autoPlay is set.
        if (GameState.currentSeat == 1 && this.autoPlay) {
            // Nothing has been drawn, so kongs are allowed only when hand tiles plus three per
            // meld make a full 14-tile hand.
            if (GameState.drawnTile == 0 && GameState.handSize + GameBoard.player.meldCount * 3 != 14) {
                return false;
            }
            // The drawn tile is added to the hand for the kong search only and is removed again
            // right after, so the hand is left as it was.
            if (GameState.drawnTile > 0) {
                GameBoard.player.hand[GameState.drawnSuit] = GameState.addTile(GameBoard.player.hand[GameState.drawnSuit], GameState.drawnTile);
            }
            int addedKongs = GameState.findAddedKongs(GameBoard.player, GameState.drawnTile);
            this.kongMask = GameState.findConcealedKongs(GameBoard.player);
            if (GameState.drawnTile > 0) {
                GameBoard.player.hand[GameState.drawnSuit] = GameState.removeTile(GameBoard.player.hand[GameState.drawnSuit], GameState.drawnTile);
            }
            int meldIndex = 0;
            // Bit n of addedKongs marks an added kong on meld n; the tile of that meld is ORed
            // into the 64-bit mask the cursor steps through.
            while (addedKongs > 0) {
                if ((addedKongs & 0x1) == 0x1) {
                    this.kongMask |= 1L << GameBoard.player.melds[meldIndex];
                }
                addedKongs >>= 1;
                ++meldIndex;
            }
            // offeredActions = 4 tells the action menu that a kong is offered; offeredTile -1 means there is
            // no discard to show.
            if (this.kongMask > 0L) {
                this.offeredActions = 4;
                this.offeredTile = -1;
                return true;
            }
        }
        return false;
    }

    private boolean rollChance() {
        // With randomRange(0, 7) assumed inclusive, aiSkill 3 succeeds on 4 of 8 rolls; a negative
        // aiSkill never succeeds and 7 or more always does.
        if (GameCanvas.randomRange(0, 7) <= this.claimChance) {
            return true;
        }
        return false;
    }

    private boolean tryAutoMoves() {
        // Pass 1: every other seat, counted from the seat after the discarder, may claim with the
        // widest check (31); the human seat is asked only when offeredActions bit 8 is set.
        while (this.winChecksLeft >= 1) {
            final int seat;
            if ((seat = GameState.currentSeat + this.winChecksLeft & 0x3) == 1) {
                if ((this.offeredActions & 0x8) == 0x8) {
                    --this.winChecksLeft;
                    this.offeredTile = this.lastDiscardTile;
                    this.enterScene(301);
                    return true;
                }
            } else if (this.rollChance()) {
                GameState.checkWin(this.slots[seat].hand, this.lastDiscardTile, 31);
                if (GameState.claimResult != 0) {
                    GameState.winnerSeat = seat;
                    GameState.scoreWin(this.slots[GameState.winnerSeat], this.lastDiscardTile, 1 | GameState.claimFlags);
                    this.queueMove(this.lastDiscardTile, 0, GameState.currentSeat, seat);
                    return true;
                }
            }
            --this.winChecksLeft;
        }
        // Pass 2: pung or kong claims (33), skipping seats that are ready or out; the human seat
        // is asked when offeredActions bit 2 or 4 is set.
        while (this.claimChecksLeft >= 1) {
            final int seat = (GameState.currentSeat + this.claimChecksLeft) & 0x3;
            if (!this.slots[seat].locked && !this.slots[seat].isOut) {
                if (seat == 1) {
                    if ((this.offeredActions & 0x6) > 0) {
                        --this.claimChecksLeft;
                        this.offeredTile = this.lastDiscardTile;
                        this.enterScene(301);
                        return true;
                    }
                } else {
                    final byte claim;
                    if (this.rollChance() && ((claim = Slot.findClaim(this.slots[seat], this.lastDiscardTile, 33)) != -1 || Slot.claimCode > 0)) {
                        this.slots[seat].discardTile = claim;
                        this.queueMove(this.lastDiscardTile, Slot.claimCode, GameState.currentSeat, seat);
                        // The claiming seat goes in bits 4-5 of the last log entry, and bit 64
                        // marks the entry as claimed.
                        GameState.moveLog[GameState.moveLogSize - 1] |= seat << 4;
                        GameState.moveLog[GameState.moveLogSize - 1] |= 64;
                        return true;
                    }
                }
            }
            --this.claimChecksLeft;
        }
        // Pass 3: only the seat just before the current seat may chow (49), and only once per
        // discard because armed is cleared once the human takes it.
        if (this.armed) {
            final int seat;
            // A ready seat never chows, so it ends the search without a claim.
            if (this.slots[seat = GameState.currentSeat - 1 & 0x3].locked) {
                return false;
            }
            if (seat == 1) {
                if ((this.offeredActions & 0x1) == 0x1) {
                    this.armed = false;
                    this.offeredTile = this.lastDiscardTile;
                    this.enterScene(301);
                    return true;
                }
            } else {
                if (!this.rollChance()) {
                    return false;
                }
                final byte claim;
                if ((claim = Slot.findClaim(this.slots[seat], this.lastDiscardTile, 49)) != -1) {
                    this.slots[seat].discardTile = claim;
                    this.queueMove(this.lastDiscardTile, Slot.claimCode, GameState.currentSeat, seat);
                    GameState.moveLog[GameState.moveLogSize - 1] |= seat << 4;
                    GameState.moveLog[GameState.moveLogSize - 1] |= 64;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private void applySlotMove(final Slot slot, final int tile, final int kind) {
        // A tile keeps its suit in the high nibble and its rank in the low one
        final int suit = tile >> 4;
        final int rank = tile & 0xF;
        final int discardSuit = this.lastDiscardTile >> 4;
        final int discardRank = this.lastDiscardTile & 0xF;
        long fullMask = 0L;
        GameState.claimResult = 0;
        switch (kind) {
            case 1: {
                slot.hand[discardSuit] = GameState.addTile(slot.hand[discardSuit], discardRank);
                // A chow takes the discard into the hand, then removes three consecutive ranks
                // starting at rank: 273 is 0x111, one count in each of three 4-bit rank fields.
                slot.hand[discardSuit] = GameState.removeTiles(slot.hand[discardSuit], 273L << (rank << 2));
                ++slot.meldCount;
                // Meld codes are 256 for chow, 512 for pung and 768 for kong, plus the tile; the
                // first meld goes at index 1 because meldCount is increased before the store.
                slot.melds[slot.meldCount] = (256 | discardSuit << 4 | rank);
                GameState.moveLog[GameState.moveLogSize - 1] |= 16;
                GameState.moveLog[GameState.moveLogSize - 1] |= 64;
                this.queueMove(this.lastDiscardTile, slot.melds[slot.meldCount], GameState.currentSeat, slot.seat);
                GameState.drawnTile = -1;
                break;
            }
            case 2: {
                // A pung removes two matching tiles (3 = two counts in the 4-bit field), and the
                // discard makes the third.
                slot.hand[discardSuit] = GameState.removeTiles(slot.hand[discardSuit], 3L << (discardRank << 2));
                ++slot.meldCount;
                slot.melds[slot.meldCount] = (512 | this.lastDiscardTile);
                GameState.moveLog[GameState.moveLogSize - 1] |= 16;
                GameState.moveLog[GameState.moveLogSize - 1] |= 64;
                this.queueMove(this.lastDiscardTile, slot.melds[slot.meldCount], GameState.currentSeat, slot.seat);
                GameState.drawnTile = -1;
                break;
            }
            case 4: {
                if (slot.seat != GameState.currentSeat) {
                    // A kong on a discard removes three matching tiles (7 = three counts) from the
                    // hand.
                    slot.hand[discardSuit] = GameState.removeTiles(slot.hand[discardSuit], 7L << (discardRank << 2));
                    ++slot.meldCount;
                    slot.melds[slot.meldCount] = (768 | this.lastDiscardTile);
                    GameState.moveLog[GameState.moveLogSize - 1] |= 16;
                    GameState.moveLog[GameState.moveLogSize - 1] |= 64;
                    this.queueMove(this.lastDiscardTile, slot.melds[slot.meldCount], GameState.currentSeat, slot.seat);
                    GameState.drawnTile = -1;
                } else {
                    // On the player's own turn the drawn tile is added to the hand first, so a
                    // kong made with the drawn tile finds all four.
                    if (GameState.drawnTile > 0) {
                        slot.hand[GameState.drawnSuit] = GameState.addTile(slot.hand[GameState.drawnSuit], GameState.drawnTile);
                        GameState.drawnTile = -1;
                    }
                    // Four copies of a rank fill its whole field: 15 << (rank * 4), for example
                    // rank 2 gives 0xF00.
                    fullMask = (15L << (rank << 2));
                    if ((slot.hand[suit] & fullMask) != fullMask) {
                        // Not all four in hand: upgrade the matching pung meld
                        slot.hand[suit] = GameState.removeTiles(slot.hand[suit], 1L << (rank << 2));
                        final int pungCode = 512 | tile;
                        for (int i = 1; i <= slot.meldCount; ++i) {
                            if (slot.melds[i] == pungCode) {
                                slot.melds[i] = (768 | tile);
                                this.queueMove(tile, slot.melds[i], slot.seat, slot.seat);
                                break;
                            }
                        }
                    } else {
                        slot.hand[suit] = GameState.removeTiles(slot.hand[suit], fullMask);
                        ++slot.meldCount;
                        // Code 2816 = 768 | 2048: a kong code with the extra concealed bit, so it
                        // does not match the open kong 768 checked when the turn passes.
                        slot.melds[slot.meldCount] = (2816 | tile);
                        this.queueMove(tile, slot.melds[slot.meldCount], slot.seat, slot.seat);
                    }
                }
                // kongPending is cleared after any kong, whether from a discard or on the player's
                // own turn.
                GameState.kongPending = false;
                break;
            }
        }
        // Only the human seat (1) refreshes the cursor column and the shown hand.
        if (slot.seat == 1) {
            this.selectLooseTile();
            GameState.rebuildHand(slot.hand);
        }
    }

    private void startDiscard(final byte tile) {
        // Clears bit 2 of claimFlags: setting it first guarantees it is on, so subtracting 4
        // always removes exactly that bit and leaves the other bits untouched.
        GameState.claimFlags = (GameState.claimFlags |= 4) - 4;
        this.chosenTile = tile;
        if (GameState.currentSeat == 1) {
            this.discards[1] = this.chosenTile;
        }
        this.enterScene(306);
    }

    private void beginTurn(final int seat) {
        GameState.currentSeat = seat;
        this.turnSeat = GameState.currentSeat;
        GameState.drawnTile = 0;
        GameState.phase = seat == 1 ? 1 : 0;
        GameBoard.player.timer = 1;
        // When the wall is used up the round ends as a draw: winnerSeat -1 means no seat won.
        if (GameState.first > GameState.last) {
            GameState.winnerSeat = -1;
            this.enterScene(303);
            return;
        }
        this.enterScene(300);
    }

    private void queueMove(final int moveTile, final int moveCode, final int fromSeat, final int takingSeat) {
        this.moveTile = moveTile;
        this.moveCode = moveCode;
        this.fromSeat = fromSeat;
        this.takingSeat = takingSeat;
        this.moveKind = 3;
        if (this.moveCode > 0) {
            // Meld codes keep their kind in bits 8-9 (1 chow, 2 pung, 3 kong), so moveKind becomes
            // 0, 1 or 2; for a plain kong code 768 this is (3 - 1) & 3 = 2.
            this.moveKind = (((this.moveCode & 0x300) >> 8) - 1 & 0x3);
        } else if (this.fromSeat == this.takingSeat) {
            this.moveKind = 4;
        }
        this.enterScene(309);
    }

    private void advanceMoveState() {
        switch (this.moveKind) {
            case 2: {
                GameState.claimFlags |= 4;
                GameState.drawnTile = 0;
                // The other seats get a chance to claim the tile only when the current seat itself
                // upgraded a pung into kong 768; other kongs pass the turn straight on.
                if (GameState.currentSeat != this.takingSeat || (this.moveCode & 0xF00) != 768) {
                    this.beginTurn(this.takingSeat);
                    break;
                }
                // Let the other seats check the tile in the upgraded meld
                for (int i = 3; i >= 1; --i) {
                    final int seat = GameState.currentSeat + i & 0x3;
                    GameState.checkWin(this.slots[seat].hand, this.moveTile, 31);
                    if (GameState.claimResult == 0) {
                        continue;
                    }
                    if (seat == 1) {
                        this.offeredActions = 8;
                        this.offeredTile = this.moveTile;
                        this.enterScene(301);
                    } else {
                        GameState.winnerSeat = seat;
                        GameState.scoreWin(this.slots[GameState.winnerSeat], this.moveTile, 1 | GameState.claimFlags);
                        this.queueMove(this.moveTile, 0, GameState.currentSeat, seat);
                    }
                    return;
                }
                this.beginTurn(this.takingSeat);
                break;
            }
            case 3:
            case 4: {
                this.enterScene(305);
                break;
            }
            // Claimed chow, pung or open kong: the claimer takes the turn without drawing; an AI
            // seat discards its planned tile at once, the human waits for input.
            default: {
                GameState.currentSeat = this.takingSeat;
                this.turnSeat = GameState.currentSeat;
                if (GameState.currentSeat != 1) {
                    this.startDiscard(this.slots[GameState.currentSeat].discardTile);
                    break;
                }
                this.enterScene(300);
                break;
            }
        }
    }

    private void drawPieceSelector(final Graphics graphics) {
        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
            case -5:
            case Canvas.KEY_NUM5: {
                this.awaitingInput = false;
                this.lastDiscardTile = (byte) this.offeredTile;
                this.ratingPulse = true;
                this.applySlotMove(GameBoard.player, GameScreen.cursorIndex, 1);
                return;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                do {
                    GameScreen.cursorIndex = GameCanvas.nextIndex(GameScreen.cursorIndex, 8, true);
                } while ((this.chowMask & 1 << GameScreen.cursorIndex) == 0x0);
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                do {
                    GameScreen.cursorIndex = GameCanvas.prevIndex(GameScreen.cursorIndex, 8, true);
                } while ((this.chowMask & 1 << GameScreen.cursorIndex) == 0x0);
                break;
            }
        }
        this.loadImageSet((byte) 3);
        GameState.drawTile(this.offeredTile, this.offsetX + (GameScreen.landscape ? GameBoard.altDiscardPositions[GameState.currentSeat][0] : GameBoard.cardPosNormal[GameState.currentSeat][0]), this.offsetY + (GameScreen.landscape ? GameBoard.altDiscardPositions[GameState.currentSeat][1] : GameBoard.cardPosNormal[GameState.currentSeat][1]));
        final int baseX = GameScreen.landscape ? 80 : 88;
        final int baseY = GameScreen.landscape ? 80 : 133;
        for (int i = 0; i < 3; ++i) {
            // Draws the chow as three ranks in a row in the discard's suit (high nibble kept),
            // starting at the cursor rank.
            GameState.drawTile((this.offeredTile & 0xF0) + GameScreen.cursorIndex + i, baseX + (GameState.tileWidth - 1) * i + this.offsetX, baseY + this.offsetY);
        }
        final Image imageItem = GameScreen.faceSheet.getImage(10);
        graphics.drawImage(imageItem, baseX + GameState.tileWidth + (GameState.tileWidth - imageItem.getWidth()) / 2 + this.offsetX, baseY - imageItem.getHeight() - GameBoard.animFrame + this.offsetY, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawSpriteFlippedVertically(imageItem, baseX + GameState.tileWidth + (GameState.tileWidth - imageItem.getWidth()) / 2 + this.offsetX, baseY + GameState.tileHeight + GameBoard.animFrame + this.offsetY, 20);
        GameBoard.animFrame = (GameBoard.animFrame + 1) % 4;
    }

    private void drawSlotIndicator() {
        final Image imageItem = GameScreen.mapSheet.getImage(5);
        // The HUD strip holds 11 frames of equal width; seats 0-2 use frames 8, 10 and 9, and seat
        // 3 uses the frame at index level.
        final int frameWidth = imageItem.getWidth() / 11;
        final int frameHeight = imageItem.getHeight() - 12;
        int frameX = 0;
        switch (GameState.winnerSeat) {
            case 0: {
                frameX = frameWidth << 3;
                break;
            }
            case 1: {
                frameX = frameWidth * 10;
                break;
            }
            case 2: {
                frameX = frameWidth * 9;
                break;
            }
            case 3: {
                frameX = frameWidth * this.level;
                break;
            }
        }
        GameScreen.drawClipped(imageItem, GameScreen.landscape ? 165 : 110, 0, frameX, 0, frameWidth, frameHeight);
    }

    private void drawHandResult(Graphics graphics) {
        drawTopBar(graphics, 34);
        drawBottomBar(graphics);
        int soundShift = GameScreen.landscape ? 41 : 0;
        Image frame = GameScreen.menuSheet.getImage(30);
        Image numbers = GameScreen.faceSheet.getImage(15);
        GameScreen.drawClipped(frame, soundShift + 13 + (this.winnerFans > 999 ? -8 : 0), 5, 0, 204, 101, 17);
        // The number strip holds 11 equal cells, so the digit width is width / 11. Gold under 100
        // is pushed one cell right, and gold over 999 moves the frame and the digits 8 pixels
        // left.
        drawNumber(numbers, this.winnerFans, 57 + (this.winnerFans < 100 ? numbers.getWidth() / 11 : 0) + soundShift + (this.winnerFans > 999 ? -8 : 0), 7, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        GameScreen.drawClipped(frame, soundShift + 83, 5, 0, 17, 101, 17);
        GameScreen.drawClipped(frame, soundShift + 168, 5, 0, 51, 101, 17);
        drawNumber(numbers, this.stakePerFan, soundShift + 201, 7, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        drawSlotIndicator();
        drawPointerIcon(GameScreen.landscape ? 12 : 110, GameScreen.landscape ? 3 : 151);
        if (GameScreen.landscape && !this.tableShown) {
            // buttonBlink alternates between 0 and 1 on every draw, so the button source row flips
            // between rows 15 and 16 of 14-pixel-high rows.
            buttonBlink = (buttonBlink + 1) % 2;
            Image btn = GameScreen.menuSheet.getImage(18);
            GameScreen.drawClipped(btn, 264, 206, 0, 14 * (15 + buttonBlink), btn.getWidth(), 14);
        }
        if (GameScreen.landscape) {
            if (this.tableShown) {
                if (GameState.winnerSeat == 1) {
                    loadImageSet((byte) 3);
                    GameState.drawTile(this.moveTile, 289, this.resultHandY);
                } else {
                    int handType = 0;
                    switch (GameState.winnerSeat) {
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
                    GameState.drawTile(this.moveTile, 196, 41 + (handType * 22));
                }
            }
        } else {
            loadImageSet((byte) 2);
            switch (GameState.winnerSeat) {
                case 0:
                    GameState.drawSideTile(this.moveTile, 217, 233, false);
                    break;
                case 1:
                    GameState.drawTile(this.moveTile, 221, this.resultHandY);
                    break;
                case 2:
                    GameState.drawSideTile(this.moveTile, 3, 233, true);
                    break;
                case 3:
                    loadImageSet((byte) 1);
                    GameState.drawTile(this.moveTile, 189, 34);
                    break;
            }
        }
        Image sprite = GameScreen.faceSheet.getImage(8);
        if (!this.doubled) {
            // The sprite is a 4 by 2 grid. blinkTimer % 2 picks the row, so both markers blink
            // together, and column 1 or 0 picks which marker is drawn.
            GameScreen.drawClipped(sprite, (GameScreen.landscape ? resultMarkerPosWide[this.fromSeat][0] : resultMarkerPos[this.fromSeat][0]) + this.offsetX, (GameScreen.landscape ? resultMarkerPosWide[this.fromSeat][1] : resultMarkerPos[this.fromSeat][1]) + this.offsetY, sprite.getWidth() / 4, (sprite.getHeight() / 2) * (blinkTimer % 2), sprite.getWidth() / 4, sprite.getHeight() / 2);
            GameScreen.drawClipped(sprite, (GameScreen.landscape ? resultMarkerPosWide[GameState.winnerSeat][0] : resultMarkerPos[GameState.winnerSeat][0]) + this.offsetX, (GameScreen.landscape ? resultMarkerPosWide[GameState.winnerSeat][1] : resultMarkerPos[GameState.winnerSeat][1]) + this.offsetY, 0, (sprite.getHeight() / 2) * (blinkTimer % 2), sprite.getWidth() / 4, sprite.getHeight() / 2);
        } else {
            // When doubled, only the selected marker is drawn, using column 2.
            GameScreen.drawClipped(sprite, (GameScreen.landscape ? resultMarkerPosWide[GameState.winnerSeat][0] : resultMarkerPos[GameState.winnerSeat][0]) + this.offsetX, (GameScreen.landscape ? resultMarkerPosWide[GameState.winnerSeat][1] : resultMarkerPos[GameState.winnerSeat][1]) + this.offsetY, (sprite.getWidth() / 4) << 1, (sprite.getHeight() / 2) * (blinkTimer % 2), sprite.getWidth() / 4, sprite.getHeight() / 2);
        }
        Image nums = GameScreen.faceSheet.getImage(17);
        Image highlight = GameScreen.faceSheet.getImage(18);
        int digitW = nums.getWidth() / 11;
        int digitH = nums.getHeight();
        int aLen = 0;
        int aAbs = Math.abs(this.payouts[0]);
        // These loops count the decimal digits of delays[0], [2] and [3]. A zero value gives
        // length 0, but zero entries are never drawn.
        while (aAbs > 0) {
            aAbs /= 10;
            aLen++;
        }
        int bLen = 0;
        int cLen = 0;
        int bAbs = Math.abs(this.payouts[2]);
        int cAbs = Math.abs(this.payouts[3]);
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
            resultPhase = 2;
        }
        for (int i = 0; i < 4; i++) {
            if (this.payouts[i] != 0) {
                int signX = 0;
                int signY = GameScreen.landscape ? scoreChangePosWide[i][1] : scoreChangePos[i][1];
                if (GameScreen.landscape) {
                    if (i > 1) {
                        // Entries 2 and 3 in this layout, and entry 0 in the other layout, are
                        // right-aligned. The x moves left by the sign cell plus one cell per
                        // digit; for example, 3 digits with digitW 10 move it 40 pixels.
                        signX = i == 2 ? scoreChangePosWide[i][0] - ((bLen + 1) * digitW) : scoreChangePosWide[i][0] - ((cLen + 1) * digitW);
                    } else {
                        signX = scoreChangePosWide[i][0];
                    }
                } else if (i == 0) {
                    signX = scoreChangePos[i][0] - ((aLen + 1) * digitW);
                } else {
                    signX = scoreChangePos[i][0];
                }
                if (this.payouts[i] > 0) {
                    // A positive value is drawn from the highlight strip and a negative one from
                    // the plain strip. Cell 10 of each strip is the sign glyph drawn just before
                    // the digits.
                    GameScreen.drawClipped(highlight, signX + this.offsetX, signY + this.offsetY, digitW * 10, 0, digitW, digitH);
                    // This counts the value up over the animation. It shows delays[i] * animTick /
                    // 20 while animTick climbs to 20; for example, 150 at tick 10 shows 75.
                    drawNumber(highlight, (this.payouts[i] * GameScreen.animTick) / 20, signX + digitW + this.offsetX, signY + this.offsetY, digitW, digitH, digitW);
                } else {
                    GameScreen.drawClipped(nums, signX + this.offsetX, signY + this.offsetY, digitW * 10, 0, digitW, digitH);
                    // The division happens before Math.abs, so a negative value counts up in size
                    // the same way as a positive one: -150 at tick 10 shows 75.
                    drawNumber(nums, Math.abs((this.payouts[i] * GameScreen.animTick) / 20), signX + digitW + this.offsetX, signY + this.offsetY, digitW, digitH, digitW);
                }
            }
        }
        // The music loop starts only on the frame where animTick is still 0. That is before the
        // increment below, so it fires once per count-up, and never when returning to scene 307.
        if (this.returnScene != 307 && GameScreen.animTick == 0 && (this.score > 0 || this.payouts[1] >= 0)) {
            GameCanvas.playSoundLoop(this.gameScreen.sound10);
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
            if (this.bankrupt || this.rankResultShown) {
                drawDialog(graphics, GameScreen.screenHeight() / 2, 20);
            }
            if (this.confirmDialog) {
                drawDialog(graphics, GameScreen.screenHeight() / 2, 36);
            }
            // Outside state 6 the method returns here. That skips the attack, reward and confirm
            // dialogs and also the shopInviteShown/bossUnlockShown dialog at the end.
            if (GameScreen.currentState != 6) {
                return;
            }
            if (this.spiritFullShown) {
                drawDialog(graphics, GameScreen.screenHeight() / 2, 22);
            }
            // Confirmation is needed only when the score is 0 or less, lifeDebt is clear, no bonus
            // is pending and delays[1] is negative.
            if (this.score <= 0 && !this.lifeDebt && this.lifeBetAnswer == 0 && this.payouts[1] < 0) {
                this.confirmNeeded = true;
            }
            if (!this.confirmNeeded) {
                switch (this.level) {
                    case 1:
                    case 2:
                        // Each of levels 1 and 2 has its own bit in trickRewardBits. Setting the bit makes
                        // this reward fire only once per level, and only while seat 1 is selected.
                        if (((this.trickRewardBits >> this.level) & 1) == 0 && GameState.winnerSeat == 1) {
                            GameCanvas.playSfx(this.gameScreen.sound8);
                            this.trickRewardBits = (byte) (this.trickRewardBits | (1 << this.level));
                            this.shopInviteShown = true;
                            break;
                        }
                        break;
                }
                // rewardScores is indexed with level - 1, so level must be at least 1 here. These two
                // checks only pass on levels 6 and 7.
                if (this.score >= rewardScores[(this.level - 1)] && this.highestLevel == this.level && this.highestLevel == 6 && timer == 0 && this.highestLevelWon) {
                    GameCanvas.playSfx(this.gameScreen.sound8);
                    this.shopInviteShown = true;
                    // Raising timer from 0 lets only one of these rewards fire until timer is
                    // reset.
                    timer++;
                }
                // Level 7 also requires that the journey is not cleared.
                if (this.score >= rewardScores[(this.level - 1)] && this.highestLevel == this.level && this.highestLevel == 7 && timer == 0 && this.highestLevelWon && !journeyCleared) {
                    GameCanvas.playSfx(this.gameScreen.sound8);
                    this.shopInviteShown = true;
                    timer++;
                }
                // The boss reward fires only if no other reward was readied this frame.
                if (!this.shopInviteShown && timer == 0 && this.highestLevelWon && this.bossPending) {
                    GameCanvas.playSfx(this.gameScreen.sound8);
                    this.bossUnlockShown = true;
                    timer++;
                }
            }
            if (this.lifeBetAnswer == 2 || (resultPhase == 1 && this.lifeDebt && this.score <= 0 && this.payouts[1] < 0)) {
                drawDialog(graphics, GameScreen.screenHeight() / 2, 30);
                if (this.animState == 2) {
                    Image yesNo = GameScreen.playerSheet.getImage(5);
                    int offset = GameScreen.landscape ? 20 : 26;
                    int centerY = GameScreen.screenHeight() / 2;
                    int arrowX = GameScreen.landscape ? 254 : 193;
                    int arrowY = (centerY + offset) - 63;
                    int ty = centerY + offset;
                    // speaker 0 highlights the right-hand button and speaker 1 the left-hand one.
                    // Any other value draws no arrow.
                    switch (this.speaker) {
                        case 0:
                            GameScreen.drawClipped(yesNo, arrowX, arrowY + 8, 153, 0, 51, 63);
                            drawPointerIcon(GameScreen.landscape ? 246 : 185, ty - 11);
                            break;
                        case 1:
                            GameScreen.drawClipped(yesNo, 7, arrowY + 8, 102, 0, 51, 63);
                            drawPointerIcon(GameScreen.landscape ? 71 : 52, ty - 11);
                            break;
                    }
                    // The text x moves 49 pixels for odd choices.
                    drawTextLines(graphics, (GameScreen.landscape ? 32 : 12) + (49 * (this.speaker % 2)), centerY - offset + 2);
                }
            }
            if (this.confirmNeeded) {
                drawTransition(graphics, GameScreen.screenHeight() / 2, 36, (byte) 0);
            }
        }
        if (this.shopInviteShown || this.bossUnlockShown) {
            drawDialog(graphics, GameScreen.screenHeight() / 2, 22);
        }
    }

    private void drawActionMenu() {
        // The discard marker is drawn only for a positive offeredTile while action 3 is not offered.
        if (this.offeredTile > 0 && !this.actionOffered[3]) {
            loadImageSet((byte) 3);
            GameState.drawTile(this.offeredTile, this.offsetX + (GameScreen.landscape ? altDiscardPositions[this.turnSeat][0] : cardPosNormal[this.turnSeat][0]), this.offsetY + (GameScreen.landscape ? altDiscardPositions[this.turnSeat][1] : cardPosNormal[this.turnSeat][1]));
        }
        int baseX = GameScreen.landscape ? 28 : 32;
        int y = GameScreen.landscape ? 75 : 189;
        for (int i = 0; i < 6; i++) {
            // The cursor column is drawn raised 10 pixels from source row 26. Done columns use row
            // 52 and the others use row 0, each cell 27 by 26.
            if (this.actionIndex == i) {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(2), baseX + (i * 27) + this.offsetX, (y - 10) + this.offsetY, i * 27, 26, 27, 26);
            } else if (this.actionOffered[i]) {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(2), baseX + (i * 27) + this.offsetX, y + this.offsetY, i * 27, 52, 27, 26);
            } else {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(2), baseX + (i * 27) + this.offsetX, y + this.offsetY, i * 27, 0, 27, 26);
            }
        }
    }

    private void startNextHand() {
        // steps the turn back by one of the four seats
        if (GameState.winnerSeat != GameState.dealer && GameState.winnerSeat != -1) {
            // Adding 3 and masking with 3 is (turn - 1) mod 4 for turns 0..3, with no negative
            // result; for example, turn 0 gives 3 & 3 = 3 and turn 2 gives 5 & 3 = 1.
            GameState.dealer += 3;
            GameState.dealer &= 3;
        }
        // The boss flag is raised only in state 9, and only after the step has landed on seat 1.
        if (GameScreen.currentState == 9 && GameState.dealer == 1) {
            this.boss = true;
        }
        // Progress is saved before the switch to state 2. saveState writes nothing unless the last
        // state is 6 or 16.
        saveState();
        setNextState(2);
    }

    private void loadTopScores() {
        for (int i = 0; i < 6; i++) {
            this.topScores[i] = GameCanvas.readBits(255140, i);
        }
    }

    // writes the progress fields to the record store while in game states 6 or 16
    public final void saveState() {
        // Game states other than 6 and 16 are ignored, so nothing is written or saved.
        if (GameScreen.currentState == 6 || GameScreen.currentState == 16) {
            GameCanvas.writeBits(journeyCleared ? 1 : 0, 254449, 0);
            GameCanvas.writeBits(this.highestLevel, 254468, 0);
            GameCanvas.writeBits(this.trickLevel, 254532, 0);
            GameCanvas.writeBits(this.ownedStyles, 254596, 0);
            GameCanvas.writeBits(this.spiritGauge, 254660, 0);
            GameCanvas.writeBits(this.progressFlags, 254724, 0);
            GameCanvas.writeBits(this.trickRewardBits, 254785, 0);
            GameCanvas.writeBits(this.storyStage, 254804, 0);
            GameCanvas.writeBits(this.score, 254868, 0);
            GameCanvas.writeBits(this.lifeDebt ? 1 : 0, 254929, 0);
            GameCanvas.writeBits(this.debtLevel, 254948, 0);
            GameCanvas.writeBits(this.tileStyle, 255012, 0);
            GameCanvas.writeBits(this.titleCount, 255076, 0);
            GameCanvas.writeBits(this.highestLevelWon ? 1 : 0, 255521, 0);
            // The record is written once, after every field has been set.
            GameCanvas.saveRecord();
        }
    }

    public final void saveLayout() {
        GameCanvas.writeBits(2, 1, 0);
        GameCanvas.writeBits(GameScreen.landscape ? 1 : 0, 254417, 0);
        GameCanvas.saveRecord();
    }

    public final void toggleLayout() {
        // The new setting is written to the record straight away.
        GameScreen.landscape = !GameScreen.landscape;
        saveLayout();
    }

    private void drawResultList(Graphics graphics) {
        Image backdrop = GameScreen.menuSheet.getImage(30);
        Image numbers = GameScreen.faceSheet.getImage(15);
        drawBottomBar(graphics);
        drawActionButtons(graphics);
        drawTopBar(graphics, GameState.winnerSeat == 1 ? GameScreen.screenHeight() - 16 : GameScreen.screenHeight() - 1);
        int uiShift = GameScreen.landscape ? 41 : 0;
        int yOffset = GameScreen.landscape ? 60 : 0;
        loadImageSet(GameScreen.landscape ? (byte) 4 : (byte) 2);
        int cardStep = GameScreen.landscape ? 62 : 45;
        if (GameState.handCode == 1) {
            if (GameScreen.landscape) {
                GameState.drawMeld(GameState.winGroups[0], 266, 34, true);
            } else {
                GameState.drawMeld(GameState.winGroups[0], 203, 34, true);
            }
            for (int i = 3; i >= 0; i--) {
                GameState.drawMeld(GameState.winGroups[i + 1], ((GameScreen.landscape ? 12 : 3) + (i * cardStep)) + 2, 34, true);
            }
        } else {
            GameState.setMasks(GameState.winMasks);
            for (int i = 0; i < 14; i++) {
                GameState.drawTile(GameState.winTiles[i], ((GameScreen.landscape ? 12 : 3) + (i * ((GameScreen.landscape ? 21 : 16) - 1))) + 2, 34);
            }
        }
        GameScreen.drawClipped(backdrop, uiShift + 13 + (this.winnerFans > 999 ? -8 : 0), 5, 0, 204, 101, 17);
        drawNumber(numbers, this.winnerFans, 57 + (this.winnerFans < 100 ? numbers.getWidth() / 11 : 0) + uiShift + (this.winnerFans > 999 ? -8 : 0), 7, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        GameScreen.drawClipped(backdrop, uiShift + 83, 5, 0, 17, 101, 17);
        GameScreen.drawClipped(backdrop, uiShift + 168, 5, 0, 51, 101, 17);
        drawNumber(numbers, this.stakePerFan, uiShift + 201, 7, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        drawSlotIndicator();
        int boxY = GameScreen.landscape ? 142 : 265;
        GameScreen.drawClipped(backdrop, uiShift + 45, boxY + yOffset, 0, 221, 101, 17);
        GameScreen.drawClipped(numbers, uiShift + 120, boxY + 2 + yOffset, (numbers.getWidth() / 11) * 10, 0, numbers.getWidth() / 11, numbers.getHeight());
        drawNumber(numbers, this.score > 0 ? this.score : 0, 120 + (numbers.getWidth() / 11) + uiShift, boxY + 2 + yOffset, numbers.getWidth() / 11, numbers.getHeight(), numbers.getWidth() / 11);
        // Page count is (handFanCount - 1) / perPage + 1, with 5 or 8 rows per page; for example, 9
        // cells at 8 per page give 2 pages. Integer division makes 0 cells give 1 page.
        drawScrollBar(graphics, 67, GameScreen.landscape ? 130 : 197, ((this.handFanCount - 1) / (GameScreen.landscape ? 5 : 8)) + 1);
        graphics.setColor(11394815);
        int rowOffset = 0;
        int cell = this.fanListPage * (GameScreen.landscape ? 5 : 8);
        // A page starts at fanListPage * perPage and stops at the first negative cell value, after
        // perPage rows, or at the end of handFans.
        while (cell < (this.fanListPage + 1) * (GameScreen.landscape ? 5 : 8) && cell < this.handFans.length && this.handFans[cell] >= 0) {
            int type = this.handFans[cell];
            // This reads as (specialFan < 0 and the slot empty) or cell != 0. Only the first cell can
            // take the special row below.
            if (this.specialFan < 0 && this.slots[GameState.winnerSeat].heavenlyReady <= 0 || cell != 0) {
                // Each type's text starts at line (type + 2) * 4.
                graphics.drawString(this.fanTexts.getLine(((type + 3) - 1) << 2), uiShift + 8, rowOffset + 75, Graphics.TOP | Graphics.LEFT);
                // Prices are read at (type - 1) * 81, so type must be at least 1.
                graphics.drawString(new StringBuffer().append("").append(GameState.fanValues[(type - 1) * 81]).toString(), uiShift + 140, rowOffset + 75, Graphics.TOP | Graphics.RIGHT);
            } else {
                boolean specialHand = this.specialFan >= 0;
                graphics.drawString(specialHand ? this.fanTexts.getLine(this.specialFan << 2) : "\u5929\u542c", uiShift + 8, 0 + 75, Graphics.TOP | Graphics.LEFT);
                // A non-negative specialFan shows 168, 158 or 108 for cursor values 0 to 2 and 0
                // above that. A negative specialFan shows 32.
                graphics.drawString(new StringBuffer().append("").append(specialHand ? this.specialFan == 0 ? 168 : this.specialFan == 1 ? 158 : this.specialFan == 2 ? 108 : 0 : 32).toString(), uiShift + 140, 0 + 75, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.drawString(new StringBuffer().append("x").append(this.doubled ? 3 : 1).toString(), uiShift + 160, rowOffset + 75, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString("\u756a", uiShift + 180, rowOffset + 75, Graphics.TOP | Graphics.RIGHT);
            // Rows are 24 pixels apart.
            rowOffset += 24;
            cell++;
        }
        drawPointerIcon(GameScreen.landscape ? 12 : 110, yOffset + (GameScreen.landscape ? 145 : 284 + (GameState.winnerSeat == 1 ? 0 : 8)));
        if (albumSaved) {
            drawDialog(graphics, GameScreen.screenHeight() / 2, 20);
        }
        if (albumFull) {
            drawDialog(graphics, GameScreen.screenHeight() / 2, 20);
        }
    }

    private void drawCardRow(Graphics graphics) {
        if (GameScreen.landscape) {
            graphics.setColor(this.bgColor);
            graphics.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
            Image backdrop = GameScreen.buildSheet.getImage(1 + ((this.level - 1) / 2));
            graphics.drawImage(backdrop, 60, ((320 - backdrop.getHeight()) / 2) - 15, Graphics.TOP | Graphics.LEFT);
        } else {
            drawCornerFrame(graphics);
        }
        drawWallCount(graphics);
        int baseX = GameScreen.landscape ? 52 : 32;
        int rowY = GameScreen.landscape ? 1 : 11;
        int rowStep = GameScreen.landscape ? 60 : 70;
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
        loadImageSet(GameScreen.landscape ? (byte) 2 : (byte) 3);
        for (int i = 0; i < GameState.moveLogSize; i++) {
            // The low 4 bits pick the row: type 0 goes to row 0, 3 to row 1, 2 to row 2 and 1 to
            // row 3. Other values keep the previous row and count.
            switch (GameState.moveLog[i] & 15) {
                case 0:
                    counts0++;
                    typeIndex = counts0;
                    rowY = (GameScreen.landscape ? 1 : 11) + (rowStep * 0);
                    break;
                case 1:
                    counts1++;
                    typeIndex = counts1;
                    rowY = (GameScreen.landscape ? 1 : 11) + (rowStep * 3);
                    break;
                case 2:
                    counts2++;
                    typeIndex = counts2;
                    rowY = (GameScreen.landscape ? 1 : 11) + (rowStep * 2);
                    break;
                case 3:
                    counts3++;
                    typeIndex = counts3;
                    rowY = (GameScreen.landscape ? 1 : 11) + (rowStep * 1);
                    break;
            }
            // Each row holds 11 items. Index 11 and above wraps to column 0, moved down by
            // rowOffset.
            GameState.drawTile(GameState.discardTiles[i], baseX + ((typeIndex > 10 ? typeIndex - 11 : typeIndex) * (GameState.tileWidth - 1)), typeIndex > 10 ? rowY + GameState.tileHeight : rowY);
            if (claimedDiscards[i]) {
                GameScreen.drawClipped(GameScreen.faceSheet.getImage(14), baseX + ((typeIndex > 10 ? typeIndex - 11 : typeIndex) * (GameState.tileWidth - 1)), typeIndex > 10 ? (rowY + (GameState.tileHeight - 7)) + GameState.tileHeight : rowY + (GameState.tileHeight - 7), 0, 0, GameState.tileWidth, 7);
            }
        }
    }

    public final void handleFanTableKey() {
        // fanPage is a three-step selector: 0 picks a cell, 1 picks an entry inside it, and 2
        // cycles the entries.
        switch (this.fanPage) {
            case 0:
                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                    case -7:
                        this.fanTableShown = false;
                        GameCanvas.playSfx(this.gameScreen.sound7);
                        if (GameScreen.currentState == 17) {
                            this.gameScreen.menuState = 1;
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
                        if (this.fanGroup <= 6) {
                            this.fanGroup += 8;
                            return;
                        }
                        return;
                    case -3:
                        GameCanvas.playSfx(null);
                        if (this.fanGroup >= 8) {
                            this.fanGroup -= 8;
                            return;
                        }
                        return;
                    case -2:
                        GameCanvas.playSfx(null);
                        this.fanGroup = GameCanvas.nextIndex(this.fanGroup, 15, true);
                        return;
                    case -1:
                        GameCanvas.playSfx(null);
                        this.fanGroup = GameCanvas.prevIndex(this.fanGroup, 15, true);
                        return;
                    case Canvas.KEY_NUM2:
                        GameCanvas.playSfx(null);
                        this.fanGroup = GameCanvas.prevIndex(this.fanGroup, 15, true);
                        return;
                    case Canvas.KEY_NUM4:
                        GameCanvas.playSfx(null);
                        if (this.fanGroup >= 8) {
                            this.fanGroup -= 8;
                            return;
                        }
                        return;
                    case Canvas.KEY_NUM5:
                        break;
                    case Canvas.KEY_NUM6:
                        GameCanvas.playSfx(null);
                        if (this.fanGroup <= 6) {
                            this.fanGroup += 8;
                            return;
                        }
                        return;
                    case Canvas.KEY_NUM8:
                        GameCanvas.playSfx(null);
                        this.fanGroup = GameCanvas.nextIndex(this.fanGroup, 15, true);
                        return;
                    default:
                        return;
                }
                // Keys -6, -5 and 53 break out of the switch to reach this point and move into
                // step 1.
                this.fanPage = 1;
                // Cell c owns the entries indexMap[c] to indexMap[c+1] - 1, so indexMap needs at
                // least 16 entries.
                this.fanListStart = this.indexMap[this.fanGroup] + 1;
                this.fanIndex = this.indexMap[this.fanGroup];
                GameCanvas.playSfx(this.gameScreen.sound7);
                return;
            case 1:
                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                    case -7:
                        GameCanvas.playSfx(this.gameScreen.sound7);
                        this.fanPage = 0;
                        return;
                    case -6:
                    case -5:
                        GameCanvas.playSfx(this.gameScreen.sound7);
                        this.fanPage = 2;
                        return;
                    case -4:
                        GameCanvas.playSfx(null);
                        this.fanGroup = GameCanvas.nextIndex(this.fanGroup, 15, true);
                        this.fanListStart = this.indexMap[this.fanGroup] + 1;
                        this.fanIndex = this.indexMap[this.fanGroup];
                        return;
                    case -3:
                        GameCanvas.playSfx(null);
                        this.fanGroup = GameCanvas.prevIndex(this.fanGroup, 15, true);
                        this.fanListStart = this.indexMap[this.fanGroup] + 1;
                        this.fanIndex = this.indexMap[this.fanGroup];
                        return;
                    case -2:
                        GameCanvas.playSfx(null);
                        this.fanIndex++;
                        // In step 1 the entry is clamped at both ends of the cell's range.
                        if (this.fanIndex > this.indexMap[this.fanGroup + 1] - 1) {
                            this.fanIndex = this.indexMap[this.fanGroup + 1] - 1;
                            return;
                        }
                        return;
                    case -1:
                        GameCanvas.playSfx(null);
                        this.fanIndex--;
                        if (this.fanIndex < this.indexMap[this.fanGroup]) {
                            this.fanIndex = this.indexMap[this.fanGroup];
                            return;
                        }
                        return;
                    case Canvas.KEY_NUM2:
                        GameCanvas.playSfx(null);
                        this.fanIndex--;
                        if (this.fanIndex < this.indexMap[this.fanGroup]) {
                            this.fanIndex = this.indexMap[this.fanGroup];
                            return;
                        }
                        return;
                    case Canvas.KEY_NUM4:
                        break;
                    case Canvas.KEY_NUM5:
                        GameCanvas.playSfx(this.gameScreen.sound7);
                        this.fanPage = 2;
                        return;
                    case Canvas.KEY_NUM6:
                        GameCanvas.playSfx(null);
                        this.fanGroup = GameCanvas.nextIndex(this.fanGroup, 15, true);
                        this.fanListStart = this.indexMap[this.fanGroup] + 1;
                        this.fanIndex = this.indexMap[this.fanGroup];
                        return;
                    case Canvas.KEY_NUM8:
                        GameCanvas.playSfx(null);
                        this.fanIndex++;
                        if (this.fanIndex > this.indexMap[this.fanGroup + 1] - 1) {
                            this.fanIndex = this.indexMap[this.fanGroup + 1] - 1;
                            return;
                        }
                        return;
                    default:
                        return;
                }
                // Key 52 in step 1 breaks out of the switch to reach this point, which moves to
                // the previous cell.
                GameCanvas.playSfx(null);
                this.fanGroup = GameCanvas.prevIndex(this.fanGroup, 15, true);
                this.fanListStart = this.indexMap[this.fanGroup] + 1;
                this.fanIndex = this.indexMap[this.fanGroup];
                return;
            case 2:
                switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
                    case -7:
                        GameCanvas.playSfx(this.gameScreen.sound7);
                        this.fanPage = 1;
                        this.fanListStart = this.indexMap[this.fanGroup] + 1;
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        GameCanvas.playSfx(null);
                        // In step 2 the entry wraps: after the last entry comes the first, and
                        // before the first comes the last.
                        if (this.fanIndex < this.indexMap[this.fanGroup + 1] - 1) {
                            this.fanIndex++;
                            return;
                        } else {
                            this.fanIndex = this.indexMap[this.fanGroup];
                            return;
                        }
                    case -3:
                    case Canvas.KEY_NUM4:
                        GameCanvas.playSfx(null);
                        if (this.fanIndex > this.indexMap[this.fanGroup]) {
                            this.fanIndex--;
                            return;
                        }
                        this.fanIndex = this.indexMap[this.fanGroup + 1] - 1;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
	
	/**
	 * The layout depends on fanPage: 0 is a two-column list of 16 entries, 1 is a list of lines
	 * within a range, 2 is a detail page. Coordinates shift when GameScreen.landscape is set.
	 */
	public final void drawFanTable(Graphics g)
	{
		fanTableShown = true;
		Image imagePlayerStart = GameScreen.menuSheet.getImage(10);
		Image imageTranslucent = GameScreen.menuSheet.getImage(30);
		Image imageX = GameScreen.menuSheet.getImage(18);
		Image imageNumber = GameScreen.faceSheet.getImage(15);
		switch(fanPage)
		{
		case 0:
			GameScreen.drawClipped(imageTranslucent, (GameScreen.landscape ? 41 : 0)+42+41, 0, 0, 85, 101,17);
			GameScreen.drawClipped(imageX, (GameScreen.landscape ? 288 : 4), (GameScreen.landscape ? 225 : 305), 0, 140, 28,14);
			drawScrollBar(g, 23, (GameScreen.landscape ? 194 : 274), 9 + 6);
			// The left column shows menuItems[0..7] and the right column menuItems[8..15].
			// fanGroup selects across both columns, so values 8..15 highlight the right column.
			for(int i = 0; i < 8; i++)
			{
				drawOutlinedText(g, ""+menuItems[i]+"番", 30+(GameScreen.landscape ? 41 : 0), 30 + i * (18+(GameScreen.landscape ? 5 : 10)) + (GameScreen.landscape ? -4 : 0), Graphics.LEFT|Graphics.TOP, 0x2F4E7D, 0x082544);
				if(i + 8 < menuItems.length)
					drawOutlinedText(g, ""+menuItems[i + 8]+"番", 140+(GameScreen.landscape ? 41 : 0), 30 + i * (18+(GameScreen.landscape ? 5 : 10)) + (GameScreen.landscape ? -4 : 0), Graphics.LEFT|Graphics.TOP, 0x2F4E7D, 0x082544);
				if(fanGroup == i)
				{
					g.drawImage(imagePlayerStart, 20+(GameScreen.landscape ? 41 : 0), 30 + i * (18+(GameScreen.landscape ? 5 : 10)) + 4+(GameScreen.landscape ? -4 : 0), Graphics.LEFT|Graphics.TOP);
					drawOutlinedText(g, ""+menuItems[i]+"番", 30+(GameScreen.landscape ? 41 : 0), 30 + i * (18+(GameScreen.landscape ? 5 : 10)) + (GameScreen.landscape ? -4 : 0), Graphics.LEFT|Graphics.TOP, 0xE1F286, 0x263100);
				}
				else if(fanGroup == i + 8)
				{
					g.drawImage(imagePlayerStart, 130 + (GameScreen.landscape ? 41 : 0), 30 + i * (18+(GameScreen.landscape ? 5 : 10)) + 4+(GameScreen.landscape ? -4 : 0), Graphics.LEFT|Graphics.TOP);
					drawOutlinedText(g, ""+menuItems[i + 8]+"番",140+(GameScreen.landscape ? 41 : 0), 30 + i * (18+(GameScreen.landscape ? 5 : 10)) + (GameScreen.landscape ? -4 : 0), Graphics.LEFT|Graphics.TOP,  0xE1F286, 0x263100);
				}
			}
		break;
		case 1:
			GameScreen.drawClipped(imageTranslucent, 79+41 + (GameScreen.landscape ? 41 : 0), 0, 0, 17, 101,17);
			drawNumber(imageNumber, menuItems[fanGroup], 93+(GameScreen.landscape ? 41 : 0), 1, imageNumber.getWidth() / 10, imageNumber.getHeight(), imageNumber.getWidth() / 10);
			GameScreen.drawClipped(imageX, (GameScreen.landscape ? 288 : 4), (GameScreen.landscape ? 225 : 305), 0, 140, 28,14);
			drawScrollBar(g, 20, (GameScreen.landscape ? 194 : 274),indexMap[fanGroup + 1] - indexMap[fanGroup]);
			// mapFlags[fanGroup] to mapFlags[fanGroup + 1] bounds the entries of the selected
			// item. The window moves 8 rows down once fanIndex is 8 or more past the range
			// start.
			int i = (fanIndex < indexMap[fanGroup] + 8) ? fanListStart : fanListStart + 8;
			int lineY = 0;
			for(int y = 0; i <= indexMap[fanGroup + 1] && y <8 ; i++, y++)
			{
				if(i == (fanIndex + 1))
				{
					g.drawImage(imagePlayerStart, (GameScreen.screenWidth() / 2) - 50 - 5, lineY + 25 + 4, Graphics.LEFT|Graphics.TOP);
					// tmpTlines holds 4 lines per entry, so entry i - 1 starts at line (i - 1) *
					// 4.
					drawOutlinedText(g, fanTexts.getLine(0+((i - 1) << 2)), GameScreen.screenWidth() / 2, lineY + 25, Graphics.TOP|Graphics.HCENTER, 0xE1F286, 0x263100);
				}
				else
				{
					drawOutlinedText(g, fanTexts.getLine(0+((i - 1) << 2)), GameScreen.screenWidth() / 2, lineY + 25, Graphics.TOP|Graphics.HCENTER, 0x2F4E7D, 0x082544);
				}
				lineY += 18 + (GameScreen.landscape ? 3 : 10);
			}
		break;
		case 2:
			GameScreen.drawClipped(imageTranslucent, 55+41 + (GameScreen.landscape ? 41 : 0), 0, 0, 102, 101,17);
			drawScrollBar(g, 20, (GameScreen.landscape ? 194 : 274),1);
			g.setColor(0xADDEFF);
			g.drawString(fanTexts.getLine(0 + (fanIndex << 2)), GameScreen.screenWidth() / 2, 24, Graphics.TOP|Graphics.HCENTER);
			String line = fanTexts.getLine(1 + (fanIndex << 2));
			byte[] indices = TextLines.wrapText(line, (GameScreen.landscape ? 250 : 190), 8);
			int y = 0, len, rowY = 48;
			// indices[0] is the number of wrapped lines and indices[1..] are their character
			// counts.
			for(i = 1; i <= indices[0]; i ++, rowY += 18)
			{
				g.drawSubstring(line, y, indices[i], (GameScreen.landscape ? 32 : 24), rowY, Graphics.LEFT|Graphics.TOP);
				y += indices[i];
			}
			line = fanTexts.getLine(2 + (fanIndex << 2));
			len = line.length();
			y = rowY + 10;
			int x = (GameScreen.landscape ? 34 : 24);
			loadImageSet((byte)(GameScreen.landscape ? 3 : 2));
			// Symbols are layout codes. '#' and '&' step back 16 px and up 4 px, '*' steps down 4
			// px, and '/' either adds a gap or starts a new row. Any other char is drawn as glyph
			// c - 64.
			for(i = 0; i < len; i++)
			{
				char c = line.charAt(i);
				switch(c)
				{
				case '#':
					x -= 16;
					y -= 4;
					GameScreen.drawClipped(GameState.tileSheet, x, y, 0, 25 * tileStyle, 16, 25);
					x += 16;
					y += 4;
				break;
				case '-':
				break;
				case '/':
					if(GameScreen.landscape)
						x += 5;
					else
					{
						x = 24;
						y += 33;
					}
				break;
				case '&':
					x -= 16;
					y -= 4;
				break;
				case '*':
					y += 4;
				break;
				case '0':
					x += (GameScreen.landscape ? 5 : 16);
				break;
				default:
					GameState.drawTile((c - 64), x, y);
					x += 16;
				break;
				}
			}
		break;
		}
		GameScreen.drawClipped(imageX, (GameScreen.landscape ? 288 : 208), (GameScreen.landscape ? 2 : 305), 0, 42, 28,14);
		g.drawImage(GameScreen.menuSheet.getImage(11), 0, 160 + (GameScreen.landscape ? -40 : 0), Graphics.TOP|Graphics.LEFT);
		GameCanvas.drawSpriteMirrored(GameScreen.menuSheet.getImage(11), 320 - 100 + (GameScreen.landscape ? 80 : 0), 160 + (GameScreen.landscape ? -40 : 0), Graphics.TOP|Graphics.LEFT);
	}

	private void drawTextLines(Graphics g, int offx, int offy)
	{
		int x = 0, i, len;
		// Draws at most linesPerPage lines per page, starting at wrapped line captionLine. captionOffset
		// holds the character offset of that first line.
		for(i = 0; i < linesPerPage && captionLine + i < lineLengths[0]; i ++)
		{
			if(i == 0)
				x = captionOffset;
			else 
				x += lineLengths[captionLine+i];
			if(captionLine + i + 1 >= lineLengths[0])
				len = caption.length();
			else 
				len = x + lineLengths[captionLine+i+1];
			if(len >= caption.length())
				len = caption.length();
			g.setColor(0xFFFFFF);
			g.drawString(caption.substring(x, len), offx, offy + i * 16, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	private boolean advanceText()
	{
		switch(GameScreen.mapKey(GameCanvas.lastKey,false))
		{
		case -6:
		case Canvas.KEY_NUM5:
		case -5:
			int i;
			// Moves captionOffset past the lines just shown, then pages forward. Past the last wrapped
			// line, the next text line from scriptText is loaded.
			for(i = 1; i <= linesPerPage; i++)
				if(captionLine + i < lineLengths[0])
					captionOffset += lineLengths[captionLine + i];
			captionLine += linesPerPage;
			if(captionLine >= lineLengths[0])
			{
				scriptLine ++;
				if(scriptLine < scriptText.lineCount)
				{
					// Each line starts with a two-digit number that goes to speaker; the text
					// follows it.
					caption = scriptText.getLine(scriptLine).substring(2);
					speaker = Integer.parseInt(scriptText.getLine(scriptLine).substring(0, 2));
					captionOffset = 0;
					// The wrap width is 210 - 64 = 146 px in landscape, or 173 - 24 = 149 px in
					// portrait. The line limit is width / 18, giving 8 in both cases.
					lineLengths = TextLines.wrapText(caption, (GameScreen.landscape ? 210 : 175-2) - ((GameScreen.landscape ? 32 : 12) << 1), ((GameScreen.landscape ? 210 : 175-2) - ((GameScreen.landscape ? 32 : 12) << 1))/18);
					captionLine = 0;				
				}
				else
				{
					// Returns true only after the last text line has been paged past.
					return true;
				}
			}
		break;
		}
		return false;
	}
	
	public final void drawNumber(Image img, int val, int x, int y, int w, int h, int stepX)
	{
		String digits = val+"";
		char c;
		for(int i = 0; i < digits.length(); i ++)
		{
			c = digits.charAt(i);
			// Each decimal digit selects a w-wide cell from the strip of digit images.
			GameScreen.drawClipped(img, x, y, Integer.parseInt(c+"") * w, 0, w, h);
			x += stepX;
		}
	}
	
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor)
	{
		// Drawing the text in outlineColor at the four one-pixel offsets and then in textColor on
		// top gives an outlined look.
		g.setColor(outlineColor);
		g.drawString(text,x - 1, y, anchor);
		g.drawString(text,x + 1, y, anchor);
		g.drawString(text,x, y - 1, anchor);
		g.drawString(text,x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	// RC4 key setup
	private void initRc4(byte[] key)
	{
		int i, j = 0, t;
		for(i = 0; i < 256; i ++)
			fileBuffer[i] = (byte)i;
		for(i = 0; i < 256; i ++)
		{
			// Bytes in fileBuffer are signed, so the sum can be negative; masking with 0xff wraps
			// j back into 0..255 before it is used as an index.
			j = ((j + fileBuffer[i] + key[i % key.length]) & 0x0ff);
			t = fileBuffer[i];
			fileBuffer[i] = fileBuffer[j];
			fileBuffer[j] = (byte)t;
		}
		fileOffset = 0;
		fileLength = 0;
	}

	private final static int hashString(String str)
	{
		byte[] bytes = str.getBytes();
		// Walks the bytes from last to first, multiplying by 0x93 and then XOR-ing in each signed
		// byte. Overflow simply wraps.
		int times = 0x093;
		try
		{
			
			for(int i = bytes.length;i > 0;)
			{
				i --;
				times *= 0x093;
				times ^= ((int) bytes[i]);
			}
		}
		catch(Exception e)
		{
		};
		return times;
	}
	
	public static long getTime()
	{
		return cursor >= 1 ? System.currentTimeMillis() : 0;
	}
	
	public static InputStream getResourceStream(Class clas, String str)
	{
		if(cursor < 1)
			return null;
		if(clas != null)
			return clas.getResourceAsStream(str);
		return (str.startsWith("/") ? "" : "/").getClass().getResourceAsStream((str.startsWith("/") ? "" : "/")+str);
	}
	
	private String decodeString(String str)
	{
		char[] data = new char[str.length()];
		str.getChars(0, str.length(), data, 0);
		char extra = (char)0;
		// Each char has 1 subtracted and is then XOR-ed with its position. The position is a char,
		// so it wraps after 65535.
		for(int i = 0; i < data.length; i++, extra ++)
			data[i] = (char)(data[i] - 1 ^ extra);
		return new String(data);
	}

	// RC4 keystream applied to len bytes
	private void rc4Crypt(byte[] src, int from, byte[] dst, int to, int len)
	{
		// The i and j indices are resumed from fileOffset and fileLength and stored back at the
		// end, so consecutive calls continue one keystream instead of restarting it.
		int i = fileOffset, j = fileLength, k, t;
		for(int n = 0; n < len; n++)
		{
			i = (i + 0x001) & 0x0ff;
			j = (j + fileBuffer[i]) & 0x0ff;
			t = fileBuffer[i];
			fileBuffer[i] = fileBuffer[j];
			fileBuffer[j] = (byte)t;
			// The sum of two signed bytes ranges from -256 to 254; the mask on the next line keeps
			// the index inside the 256-entry table.
			k = fileBuffer[i] + fileBuffer[j];
			dst[to + n] = (byte)(src[from + n] ^ fileBuffer[k & 0x0ff]);
		}
		fileOffset = i;
		fileLength = j;
	}
	
	// SHA-1 initial state
	private final void initHash() {
		fileChecksum = 0x67452301;
		fileFlags = 0xEFCDAB89;
		fileMode = 0x98BADCFE;
		fileSlot = 0x10325476;
		fileStep = 0xC3D2E1F0;
		fileTime = 0;
		fileCount = 0;
		
		fileStep = -1009589776;
		fileNames = new byte[64];
		fileSizes = new int[80];
	}

	private static void writeInt(byte[] dst, int off, int val)
	{
		dst[off] = (byte) (val >>> 24);
		dst[off + 1] = (byte) (val >>> 16);
		dst[off + 2] = (byte) (val >>> 8);
		dst[off + 3] = (byte) val;
	}
	
	private void hashBlock(byte[] data, int off)
	{
		int[] w = fileSizes;
		for (int t = 0; t < 16; t++)
		{
			// The first byte is not masked because its sign-extension bits are shifted out by the
			// << 24.
			w[t] = (data[off]) << 24 | (data[off + 1] & 0xFF) << 16
					| (data[off + 2] & 0xFF) << 8
					| (data[off + 3] & 0xFF);
			off += 4;
		}
		int t, a, b, c, d, e, tmp;
		for (t = 16; t < 80; t++)
		{
			tmp = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = (tmp << 1 | tmp >>> 31);
		}
		
		a = fileChecksum;
		b = fileFlags;
		c = fileMode;
		d = fileSlot;
		e = fileStep;
		
		t = 0;
		for(; t < 20; t ++)
		{
			tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 0x5A827999;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = tmp;
		}
		for(; t < 40; t++)
		{
			tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = tmp;
		}
		for(; t < 60; t++)
		{
			// -0x70E44324 and -0x359D3E2A are the int forms of the SHA-1 round constants
			// 0x8F1BBCDC and 0xCA62C1D6.
			tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 0x70E44324;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = tmp;
		}
		for(; t < 80; t++)
		{
			tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 0x359D3E2A;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = tmp;
		}
		fileChecksum += a;
		fileFlags += b;
		fileMode += c;
		fileSlot += d;
		fileStep += e;
		// fileTime counts message bits already hashed, 512 for each 64-byte block.
		fileTime += 512;
	}

	private final void finishHash(byte[] dst, int off) {
		byte[] fin = fileNames;
		if (fin != null) {
			int n = fileCount;
			// The total bit length is the hashed blocks plus the pending bytes times 8. It is
			// captured before padding is appended.
			long bits = fileTime + (n << 3);
			fin[n++] = (byte) 0x80;
			// When the 0x80 marker leaves fewer than 8 bytes for the length field, the block is
			// zero-filled and hashed, and the length goes into one more block.
			if (n > 56) {
				while (n < 64) {
					fin[n++] = 0;
				}
				hashBlock(fin, 0);
				n = 0;
			}
			for (; n < 56; n++) {
				fin[n] = 0;
			}
			writeInt(fin, 56, (int) (bits >> 32));
			writeInt(fin, 60, (int) (bits));
			hashBlock(fin, 0);
			// Releasing the buffers makes a second call skip padding and only write out the final
			// state again. A new hash needs initHash first.
			fileNames = null;
			fileSizes = null;
		}
		writeInt(dst, off, fileChecksum);
		writeInt(dst, off + 4, fileFlags);
		writeInt(dst, off + 8, fileMode);
		writeInt(dst, off + 12, fileSlot);
		writeInt(dst, off + 16, fileStep);
	}

	private final byte[] digest()
	{
		byte[] result = new byte[20];
		finishHash(result, 0);
		return result;
	}

	private final void hashUpdate(byte[] data, int off, int len) {
		// Bytes that did not fill a 64-byte block wait in fileNames, with fileCount saying how
		// many. They are completed and hashed first, then whole blocks are hashed straight from
		// data.
		if (fileCount > 0) {
			int n = 64 - fileCount;
			if (len >= n) {
				System.arraycopy(data, off, fileNames, fileCount, n);
				hashBlock(fileNames, 0);
				fileCount = 0;
				off += n;
				len -= n;
			}
		}
		while (len >= 64) {
			hashBlock(data, off);
			off += 64;
			len -= 64;
		}
		System.arraycopy(data, off, fileNames, fileCount, len);
		fileCount += len;
	}
	
	public static Displayable getCurrentDisplayable()
	{
		return Display.getDisplay(midlet).getCurrent() == null ? null : (cursor < 1 ? null : Display.getDisplay(midlet).getCurrent());
	}

	private void incrementUnlock()
	{
		cursor ++;
	}
	
	private static int readInt(byte[] src, int offset)
	{
		return ((src[offset]) & 0x0ff) << 24 |
		((src[offset + 1] & 0x0ff) << 16) |
		((src[offset + 2] & 0x0ff) << 8) | (src[offset + 3] & 0x0ff);
	}

	// Decrypts the packed data and checks its SHA-1 digest
	private byte[] unpack(byte[] key, byte[] src)
	{
		byte[] data, pwd;
		int cLen = src.length;
		// Packed layout: byte 0 is the version, bytes 1..7 are a header, then the ciphertext,
		// whose last 20 decrypted bytes are a SHA-1 digest. 36 bytes is the minimum accepted
		// length.
		if (cLen >= 36 && src[0] == fileVersion)
		{
			initHash();
			// The RC4 key is the SHA-1 of header bytes 1..7 followed by the caller's key, so the
			// same key with a different header gives a different keystream.
			hashUpdate(src, 1, 7);
			hashUpdate(key, 0, key.length);
			pwd = digest();
			initRc4(pwd);
			data = new byte[cLen - 8];
			rc4Crypt(src, 8, data, 0, data.length);
			// The integrity digest covers the full 8-byte header plus the plaintext, excluding the
			// trailing 20 digest bytes themselves.
			initHash();
			hashUpdate(src, 0, 8);
			hashUpdate(data, 0, data.length - 20);
			pwd = digest();
			// Any single differing digest byte throws; loadData turns every exception into a null
			// result.
			for (cLen = 0; cLen < 20; cLen++)
			{
				if (pwd[cLen] != data[data.length + cLen - 20])
				{
					throw new IllegalArgumentException();
				}
			}
			int dictLen = readInt(data, 0);
			int overline = readInt(data, 4);
			byte[] dX = new byte[dictLen];
			if (overline == 0xFFFFFFFF) {
				
			// Copies the body after the two 8-byte leading ints and before the 20-byte digest (8 +
			// 20 = 28). For example, a 100-byte src gives 92 decrypted bytes, of which 64 are
			// copied.
			System.arraycopy(data, 8, dX, 0, data.length - 28);
				return dX;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}
	
	private byte[] loadData()
	{
		try
		{
			byte[] pwd = new byte[16];
			System.arraycopy(decodeString("3d;b=dhd").getBytes(), 0, pwd, 0, 8);
			System.arraycopy(decodeString("22<gh57e").getBytes(), 0, pwd, 8, 8);
			return unpack(pwd, data);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private void loadResources()
	{
		try
		{
			data = loadData();
			int off = 0;
			for(int i = 0; i < blob.length; i ++)
			{
				// Each blob entry becomes the decimal text of a big-endian int taken 4 bytes at a
				// time from the start of the unpacked data.
				blob[i] = ""+(((data[off] & 0x0ff) << 24) | ((data[off+1] & 0x0ff) << 16) |
					((data[off+2] & 0x0ff) << 8) | (data[off+3] & 0x0ff));
				off += 4;
			}
			// The image bytes begin at offset 80, after the leading ints.
			logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if(logoImage == null)
				midlet.notifyDestroyed();
		}
		catch(Exception e)
		{
			data = null;
			midlet.notifyDestroyed();
		}
	}
	
	private static final void DrawEffect(Graphics g, String txt, int x, int y)
	{
		g.setColor(0x000000);
		g.drawString(txt, x, y - 1, Graphics.TOP|Graphics.LEFT);
		g.drawString(txt, x - 1, y, Graphics.TOP|Graphics.LEFT);
		g.drawString(txt, x + 1, y, Graphics.TOP|Graphics.LEFT);
		g.drawString(txt, x, y + 1, Graphics.TOP|Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(txt, x, y, Graphics.TOP|Graphics.LEFT);
	}

	public void stopGamelet() throws Exception {
		((Gamelet) midlet).onDestroyRequest(); 
		((Gamelet) midlet).onResume();
	}
	
	private void tick()
	{
	}
	
	public GameBoard(MIDlet ml, int keycode)
	{
		elapsedTime = 0;
		midlet = ml;
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	public void run() {
		long before, lengthTo;
		// elapsedTime only advances while the canvas is shown, by frameDelay per frame. With the
		// defaults, that is 2048 / 64 = 32 shown frames before the loop ends.
		while (elapsedTime < maxTime) {
			if (isShown()) {
				before = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				lengthTo = (int) (System.currentTimeMillis() - before);
				if (lengthTo < frameDelay) {
					try
					{
						Thread.sleep(frameDelay - lengthTo);
					}
					catch(Exception e)
					{
					}
					elapsedTime += frameDelay;
				} else {
					elapsedTime += frameDelay;
				}
			}
		}
		// Raising cursor to 1 or more switches getTime, getResourceStream and
		// getCurrentDisplayable from their 0/null results to real values, and stops paint from
		// drawing.
		incrementUnlock();
		try
		{
			stopGamelet();
		}
		catch(Exception e)
		{}
	}

	public void startThread()
	{
		new Thread(this).start();
	}

	 public void paint(Graphics g)
	{
		// Once cursor is set, this canvas draws nothing more.
		if (cursor >= 1)
			return;
		// Decodes one blob entry per paint, at most the first 20.
		if (decodeIndex < 20)
		{
			blob[decodeIndex] = decodeString(blob[decodeIndex]);
			decodeIndex++;
		}
		g.setColor(0x000000);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(0xFFFFFF);
		if (logoImage != null)
			g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
	}
	
	/**
	 * Returns true when the stored value differs from the hash of the entry minus elapsedTime. The
	 * result therefore depends on how far run has advanced elapsedTime.
	 */
	public static boolean checkChecksum11()
	{
		return checksum11 != (hashString(blob[11]) - elapsedTime);
	}

	public static boolean checkChecksum18()
	{
		return checksum18 != (hashString(blob[18]) - elapsedTime);
	}
	
	public static boolean checkChecksum8()
	{
		return checksum8 != (hashString(blob[8]) - elapsedTime);
	}
}
