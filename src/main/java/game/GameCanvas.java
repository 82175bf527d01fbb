package game;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import logic.Slot;
import com.dralatec.pub.TextLines;

/**
 * Main canvas for the game.
 */
public final class GameBoard extends Canvas implements Runnable {

    private GameScreen resources;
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
    private int moveCount;
    private int nextState;

    private static int animFrame;
    private static int blinkTimer;
    private static int timer;
    private static int animFrame2;
    private static int animFrame3;
    private static int ammo;
    private static int scrollOffset;
    private static int flags;
    private static int blinkFrame;
    private static int hintCount;
    private static int animStep;
    private static int height;
    private static int blinkTick;
    private static int cameraY;
    private static int panelHeight;
    private static int pendingIndex;
    private static int targetX;
    private static int flashStep;
    private static int fadeStep;
    private static int bonus;
    private static int iconFrame;
    private static int gameMode;
    private static int bannerTicks;
    private static int selection;
    private static int blinkTick2;
    private static int blinkFrame2;

    private Calendar calendar;
    private Image[] images;
    /**
     * Static array reference starting out null. It must be assigned before any element is read, or
     * reads throw NullPointerException.
     */
    private static boolean[] cellFlags;
    private Slot[] slots;
    /**
     * Public static and mutable, so the player slot is one shared object across all canvases.
     * Replacing it affects every reader at once.
     */
    public static Slot player;
    public static int cursor3;
    private int cursorX;
    private boolean highlighted;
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
    byte grade;
    private int spriteIndex;

    private int dataOffset;
    private int boardLeft;
    private int boardTop;
    private int enemySide;
    int roundCount;
    int credits;
    int sound;
    private int levelCount;
    private int colCount;
    private int cellCount;
    int level;
    int stage;
    private int returnScene;
    private int cellIndex;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    int cellCount2;
    int comboCount;
    public static int bonus3;
    int bonus2;
    private int decoy;
    private int gold;
    private int dialogIndex;
    private int charIndex;
    private int charCount;
    private int cursorCol;
    boolean done2;
    int cursorRow;
    private int column;
    public boolean introDone;
    int pickIndex;
    int direction;
    int advanceCount;
    int drawX;
    byte hitLayer;
    int drawKind;
    int scoreWeightB;
    byte alertLayer;
    int bounceCount;
    private int animCount;
    private int length;

    private boolean doubled;
    private boolean debtFlag;
    private boolean autoPlay;
    private boolean menuOpen;
    private boolean dialogOpen;
    private boolean helpShown;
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
    public static boolean soundOn2;
    public static boolean paused;
    private static boolean bonusArmed;
    private static boolean errorShown;
    private static boolean albumFull;
    private boolean[] done;

    private TextLines imageSetA;
    private TextLines imageSetB;
    private TextLines banner;
    TextLines fontSmall;
    private TextLines deck;
    private TextLines labels;

    private boolean dragging;
    private int dragX;
    private int dragY;
    private boolean dragged;
    private int dragCount;
    private boolean touched;
    private boolean released;
    private static int frameCount;
    byte bonusMask;
    private int bonusX;
    private int bonusY;
    private byte[] bonusLetters;
    /**
     * Public static and false by default, so any class can switch it on.
     */
    public static boolean debugMode;
    private long[][] times;
    private static int[] levelTable;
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
    private int[] cellValues;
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

    private static int[] cursorXs;
    private static int[] colOffsets;
    private static int[] baseX;
    private static int[] baseY;
    private static int[] pickXs;
    private static int[] pickYs;
    private static int[][] altPositions;
    private static int[][] leftPoints;
    private static int[][] markerPos;
    private static int[][] hitTable;
    private static int[][] animTable;
    private static int[] scoreTable;
    private static int[][] bonusPoints;
    private static int[][] altSeatPositions;
    private static int[][] effectTable;
    private static int[][] cardPosNormal;
    private static int[][] altDiscardPositions;
    private int tableIndex;
    private int tableRow;
    private static String[] itemNames;
    private static String[] menuLabels;
    private static int[] itemIds;
    private static int[] costTable;
    private static String[] helpLabels;
    private static int[] helpIndexes;
    private static String[] colorNames;
    private static int[] colorIndexes;
    public static int[][] colorSets;
    private static String[] tipNames;
    private static int[][] hintPos;
    private static int[][] spritePosA;
    private static int[][] barPoints;
    private static int[][] bonusGrids;
    private static int[][] dicePoints;
    private static int[][] buttonPos;
    private static int[][] chipPoints;
    private static int[][] altDiscardOffsets;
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
}
