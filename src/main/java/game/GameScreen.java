/*
 * Drives every non-gameplay screen of the game from one integer state machine. paint runs once per
 * frame, draws the screen for currentState and reads GameCanvas.lastKey to react to input. State
 * changes are only requested through setPendingState; they take effect when applyPendingState
 * runs, which also frees or resets per-screen data. The loading state builds the shared image
 * sheets, text pages, sounds and the GameBoard in timed steps, and gameplay states hand each frame
 * to that board. When landscape is set, most screens draw into a 320x240 offscreen image that is
 * copied to the device rotated by 90 degrees, and arrow keys are remapped to match; settings and
 * saved entries live in the bit-packed record reached through GameCanvas.readBits, writeBits and
 * saveRecord.
 */
package game;

import com.dralatec.graphics.ImageUtil;
import com.dralatec.pub.GameCanvas;
import com.dralatec.pub.SoundPlayer;
import com.dralatec.pub.TextLines;
import com.dralatec.resource.ImageSheet;
import logic.GameState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen {

	/**
	 * Screen id that paint draws. The constructor sets it to -1, which matches no case; after that
	 * only applyPendingState assigns it.
	 */
	static int currentState;
	/**
	 * -1 means no change is requested; applyPendingState consumes the value and puts it back to
	 * -1.
	 */
	private static int pendingState = -1;
	private static int previousState = -1;
	/**
	 * Shared frame counter whose meaning depends on the screen: the loading spinner phase 0..7,
	 * the title toggle 0/1, the menu confirm delay and the rotate-notice frame. applyPendingState
	 * zeroes it before setting up a new screen.
	 */
	public static int animTick;
	public static int frameCounter;
	private static int blinkCounter;
	public static int cursorIndex;
	/**
	 * Back buffer for the rotated layout, created during loading; in landscape, paint points
	 * GameCanvas.graphics here.
	 */
	private static Image offscreenImage;
	private static Graphics offscreenGraphics;
	/**
	 * Device graphics kept while GameCanvas.graphics points at the offscreen buffer; paint
	 * restores it at the end of the frame.
	 */
	private Graphics savedGraphics;
	private GameBoard board;
	/**
	 * Selects the 320x240 layout. It changes screenWidth, screenHeight and mapKey, and most menu
	 * drawing shifts x by 41 when it is set.
	 */
	public static boolean landscape = false;
	public static boolean tricksOn = false;
	private static boolean rotateNoticeDone = false;
	public static ImageSheet mapSheet;
	public static ImageSheet shopSheet;
	public static ImageSheet mjSheet;
	public static ImageSheet buildSheet;
	public static ImageSheet playerSheet;
	public static ImageSheet faceSheet;
	public static ImageSheet cheatSheet;
	public static ImageSheet txtSheet;
	public static ImageSheet menuSheet;
	/**
	 * paint acts on any positive count once and then clears it, so several presses within one
	 * frame toggle the layout only once.
	 */
	public int layoutToggleRequests = 0;
	/**
	 * Loading counter. applyPendingState starts it at -1, and it rises by loadSpeed on every even
	 * loading frame; see the state 5 branch of paint.
	 */
	private int loadProgress = 0;
	private int loadSpeed = 10;
	/**
	 * Choice in the reset confirmation, 0 or 1. The pointer sits 18 pixels lower for 1, and 1
	 * applies the reset when the dialog closes.
	 */
	private int dialogChoice;
	SoundPlayer sound101;
	private SoundPlayer sound1;
	SoundPlayer sound2;
	SoundPlayer sound3;
	SoundPlayer sound7;
	SoundPlayer sound8;
	SoundPlayer sound9;
	SoundPlayer sound10;
	SoundPlayer sound102;
	SoundPlayer sound105;
	SoundPlayer sound5;
	SoundPlayer sound106;
	SoundPlayer sound107;
	SoundPlayer sound108;
	SoundPlayer sound109;
	SoundPlayer sound111;
	SoundPlayer sound112;
	SoundPlayer sound113;
	SoundPlayer sound114;
	SoundPlayer sound103;
	SoundPlayer sound110;
	SoundPlayer sound115;
	private static boolean firstLoad = true;
	int itemCursor;
	int subMenu;
	private int itemCount;
	int pageIndex;
	private boolean showDeleteNotice;
	private boolean savedTripled;
	private int savedFanTotal;
	private int savedFanCount;
	private byte savedSpecialBonus;
	private byte savedHeavenlyReady;
	/**
	 * Copied by loadSavedHand for the detail view; holds up to 20 ids of one saved entry.
	 */
	private int[] savedFanIds = new int[20];
	/**
	 * Record indexes of saved entries, packed at the front by loadRecords. Unused slots hold -1,
	 * which the list drawing loop treats as the end of the list.
	 */
	private int[] itemIds = new int[100];
	private int buttonSel;
	/**
	 * Half-height of the triangles beside the selected option row. arrowOffL and arrowOffR shift
	 * these triangles outward after a left or right press until the case that clears them runs.
	 */
	private int arrowSize = 5;
	private int arrowOffL;
	private int arrowOffR;
	private boolean showInfo;
	private boolean showConfirm;
	private boolean showNote;
	private boolean logoDone;
	private boolean promptHidden;
	private boolean tilesRevealed;
	private boolean figuresOn;
	private boolean exiting;
	private int logoStep;
	private int tileRevealStep;
	private int bounceStep;
	private int figureStep;
	private int exitStep;
	/**
	 * Per-phase y offsets for the three bobbing title figures, indexed by figureStep/3 % 4. Column
	 * 0 moves image 5, column 1 image 27 and column 2 image 15.
	 */
	private int[][] bobOffsets = {{1, -1, -1}, {0, 0, 0}, {-1, 1, 1}, {0, 0, 0}};
	/**
	 * Portrait x,y of the three animated sprites cut from menu image 20 on the title screen.
	 */
	private int[][] spriteSlots = {{60, 9}, {158, 14}, {200, 27}};
	/**
	 * Rules text pages. Portrait shows 15 lines per page and landscape 7; the page counts are
	 * rounded up during loading.
	 */
	private TextLines listTextPortrait;
	public int listPage;
	public int listPagesPortrait;
	private int listLinesPortrait;
	private TextLines listTextLandscape;
	public int listPagesLandscape;
	private int listLinesLandscape;
	private TextLines helpTextPortrait;
	private TextLines helpTextLandscape;
	private int upArrowNudge;
	private int downArrowNudge;
	private boolean showNoneSaved;
	/**
	 * First visible row of the scrolling menu list. The window is 3 rows in landscape and 5 in
	 * portrait.
	 */
	int scrollRow = 0;
	private Image loadFrameA, loadFrameB, loadFrameC, loadFrameD, soundIcon;
	/**
	 * Panel slide phase used by slideTransition: 0 is opening, 1 is closing and 2 is fully open.
	 */
	byte menuState;
	/**
	 * Current half-opening of the sliding panel in pixels; 0 means closed.
	 */
	private int slideAmt;
	private int dialogSlideAmt;
	/**
	 * Dialog slide phase used by slideDialog: 0 is opening, 2 is shown and 1 is closing.
	 */
	private byte dialogPhase;
	/**
	 * Frames the current hint dialog has been shown; tickHint starts closing it after 21.
	 */
	private int dialogTicks;

	/**
	 * True only on the first call, and only when landscape is set; every later call returns false
	 * because the flag is set on both paths.
	 */
	private static boolean consumeRotateNotice() {
		if (!rotateNoticeDone && landscape) {
			rotateNoticeDone = true;
			return true;
		}
		rotateNoticeDone = true;
		return false;
	}

	/**
	 * In the landscape layout width and height are 320x240 instead of
	 * 240x320.
	 */
	public static int screenWidth() {
		return landscape ? 320 : 240;
	}

	public static int screenHeight() {
		return landscape ? 240 : 320;
	}

	/**
	 * Draws the w by h region of image that starts at srcX,srcY at screen position x,y. It clips
	 * to the destination rectangle and draws the whole image shifted by the source offset.
	 * Example: srcY 45, h 15 and y 100 place the image at y 55, and only rows 45..59 show. The
	 * clip is then reset to the full logical screen, so no caller's clip survives this call. It
	 * always draws on GameCanvas.graphics, which is the offscreen buffer during landscape frames.
	 */
	public static void drawClipped(Image image, int x, int y, int srcX, int srcY, int w, int h) {
		GameCanvas.graphics.setClip(x, y, w, h);
		GameCanvas.graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
	}

	/**
	 * Converts a key into the code the portrait layout expects. In portrait every key comes back
	 * unchanged. In landscape each direction key and its keypad twin turns a quarter turn: -1 or
	 * KEY_NUM2 become KEY_NUM4, -2 or KEY_NUM8 become KEY_NUM6, -3 or KEY_NUM4 become KEY_NUM8,
	 * and -4 or KEY_NUM6 become KEY_NUM2.
	 */
	public static int mapKey(int key, boolean swapSoftKeys) {
		if (!landscape) return key;
		switch (key) {
		case -1:
		case Canvas.KEY_NUM2:
			return Canvas.KEY_NUM4;
		case -2:
		case Canvas.KEY_NUM8:
			return Canvas.KEY_NUM6;
		case -3:
		case Canvas.KEY_NUM4:
			return Canvas.KEY_NUM8;
		case -4:
		case Canvas.KEY_NUM6:
			return Canvas.KEY_NUM2;
		default:
			// The two soft keys are swapped only when swapSoftKeys is true; otherwise they pass through
			// unchanged.
			if (swapSoftKeys) {
				switch (key) {
				case -6:
					return -7;
				case -7:
					return -6;
				}
			}
			return key;
		}
	}

	/**
	 * Applies a requested screen change between frames. It records the old screen, clears the
	 * request and resets animTick and frameCounter. It then drops images owned by the screen being
	 * left (the sound prompt icon and the loading frames) and prepares the new one. Nothing
	 * happens while pendingState is negative, so it can be called every frame.
	 */
	public final void applyPendingState() {
		if (pendingState < 0) return;
		previousState = currentState;
		currentState = pendingState;
		pendingState = -1;
		if (!firstLoad) {
			firstLoad = true;
			return;
		}
		animTick = 0;
		frameCounter = 0;
		switch (previousState) {
		case 4:
			soundIcon = null;
			break;
		case 5:
			loadFrameA = null;
			loadFrameB = null;
			loadFrameC = null;
			loadFrameD = null;
			break;
		}
		switch (currentState) {
		case 2:
			board.freeSheets();
			break;
		case 3:
			board.rulesOpen = true;
			listPage = 0;
			break;
		case 5:
			// Starting at -1 makes the first loading frames show a 1-pixel sliver. It also makes
			// the timed resource steps in paint land on progress 49 and 79.
			loadProgress = -1;
			break;
		case 6:
			menuSheet.freeImages();
			// Frees the menu images, then reloads saved progress with loadSettings(false) before
			// the board starts at its own state 0.
			loadSettings(false);
			board.setNextState(0);
			break;
		case 7:
			board.freeSheets();
			cursorIndex = 0;
			scrollRow = 0;
			break;
		case 9:
		case 19:
			board.freeSheets();
			// randomRange(1, n) would get an empty range when highestLevel is below 1, so level is fixed
			// at 1 in that case.
			board.level = board.highestLevel < 1 ? 1 : GameCanvas.randomRange(1, board.highestLevel);
			// A fresh run always starts with these score and gauge values, overriding whatever
			// loadSettings read.
			board.score = 100000;
			board.spiritGauge = 50;
			GameState.phase = 0;
			board.wonAsDealer = false;
			// Lifted to 0 so a run never starts at the -1 default that loadSettings gives when
			// progressFlags is zero.
			if (board.trickLevel == -1) board.trickLevel = 0;
			board.setNextState(2);
			break;
		case 0:
			// The title animation restarts from the first logo frame each time state 0 is entered,
			// and sound1 loops.
			logoStep = 0;
			tileRevealStep = 0;
			bounceStep = 0;
			figureStep = 0;
			exitStep = 0;
			logoDone = false;
			promptHidden = false;
			tilesRevealed = false;
			figuresOn = false;
			exiting = false;
			GameCanvas.playSoundLoop(sound1);
			break;
		case 16:
			buttonSel = 0;
			break;
		case 18:
			subMenu = 0;
			itemCursor = 0;
			// Rebuilds itemIds so the saved-entry list shows any deletions made since the last
			// visit.
			loadRecords();
			break;
		case 21:
			// The second menu resets its cursor only when entered from the main menu. Returning
			// from one of its own screens keeps the cursor and scroll position.
			if (previousState == 2) {
				cursorIndex = 0;
				scrollRow = 0;
			}
			break;
		}
	}

	/**
	 * The change is applied later by applyPendingState, not here, so the current frame finishes in the old
	 * state.
	 */
	public static void setPendingState(int state) {
		firstLoad = true;
		pendingState = state;
	}

	/**
	 * Draws one frame of the current screen and handles its key press in the same call, reading
	 * GameCanvas.lastKey while drawing. Any screen change requested here waits for
	 * applyPendingState, so the frame finishes in the old state.
	 */
	public final void paint() {
		// The toggle runs before the landscape check below, so the whole frame uses whatever
		// layout the board leaves.
		if (layoutToggleRequests > 0) {
			layoutToggleRequests = 0;
			board.toggleLayout();
		}
		// In rotated mode, draw into the offscreen buffer and copy it to the screen at the end.
		if (currentState != 4 && currentState != 5 && currentState != 20) {
			if (landscape) {
				savedGraphics = GameCanvas.graphics;
				GameCanvas.graphics = offscreenGraphics;
			}
		}

		switch (currentState) {
		case 0:
			drawTitle(GameCanvas.graphics);
			break;
		case 2:
			drawMainMenu(GameCanvas.graphics);
			break;
		case 21:
			drawMainMenu(GameCanvas.graphics);
			break;
		case 3:
			drawList(GameCanvas.graphics);
			break;
		case 4: {
			Graphics gfx = GameCanvas.graphics;
			GameCanvas.fillScreen(0);
			// Sound prompt: -6, -5 or KEY_NUM5 turn both volumes fully on, and -7 turns both off.
			// Either choice leaves the screen.
			switch (GameCanvas.lastKey) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				setSfxOn(true);
				setMusicOn(true);
				// consumeRotateNotice returns true only the first time and only when landscape is set,
				// so the state 20 screen shows at most once.
				setPendingState(consumeRotateNotice() ? 20 : 0);
				break;
			case -7:
				setSfxOn(false);
				setMusicOn(false);
				setPendingState(consumeRotateNotice() ? 20 : 0);
				break;
			}
			// The icon is cut from the loading sheet once and kept until applyPendingState drops
			// it on leaving state 4.
			if (soundIcon == null) {
				try {
					ImageSheet sheet = new ImageSheet("load", 5, 0);
					sheet.close();
					soundIcon = sheet.getImage(4);
				} catch (Exception ex) {
					(new StringBuffer()).append("err @ create sound pic : ").append(ex.getMessage()).toString();
				}
			}
			// States 4, 5 and 20 use fixed portrait coordinates, because paint never redirects
			// them to the rotated buffer.
			gfx.drawImage(soundIcon, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
			gfx.setColor(0xffffff);
			gfx.drawString("\u5F00\u542F\u58F0\u97F3\uFF1F", 120, 165, Graphics.TOP | Graphics.HCENTER);
			gfx.setColor(0xffffff);
			gfx.drawString("\u662F", 2, 301, Graphics.TOP | Graphics.LEFT);
			gfx.setColor(0xffffff);
			gfx.drawString("\u5426", 238, 301, Graphics.TOP | Graphics.RIGHT);
			break;
		}

		case 5: {
			Graphics gfx = GameCanvas.graphics;
			// The four spinner images are taken from one sheet once. They stay until
			// applyPendingState clears them when state 5 is left.
			if (loadFrameA == null) {
				try {
					ImageSheet sheet = new ImageSheet("load", 5, 0);
					loadFrameA = sheet.getImage(0);
					loadFrameB = sheet.getImage(1);
					loadFrameC = sheet.getImage(2);
					loadFrameD = sheet.getImage(3);
					sheet.freeImages();
					sheet.close();
					System.gc();
				} catch (Exception ex) {
					(new StringBuffer()).append("err @ create loading pic : ").append(ex.getMessage()).toString();
				}
			}
			GameCanvas.fillScreen(0);

			GameCanvas.graphics.setColor(0xffffff);
			GameCanvas.graphics.fillRect(0, 0, 240, 320);

			gfx.drawImage(loadFrameC, 58, 128, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(loadFrameB, 87, 135, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(loadFrameA, 120, 176, Graphics.BOTTOM | Graphics.HCENTER);
			int dx = 0, dy = 0;
			// The small image circles the spinner through eight fixed offsets, one per frame.
			// animTick wraps within 0..7 right after drawing.
			switch (animTick % 8) {
			case 0:
				dx = 11;
				dy = 0;
				break;
			case 1:
				dx = 3;
				dy = 3;
				break;
			case 2:
				dx = 0;
				dy = 11;
				break;
			case 3:
				dx = 3;
				dy = 19;
				break;
			case 4:
				dx = 11;
				dy = 21;
				break;
			case 5:
				dx = 18;
				dy = 19;
				break;
			case 6:
				dx = 21;
				dy = 11;
				break;
			case 7:
				dx = 18;
				dy = 4;
				break;
			}
			gfx.drawImage(loadFrameD, dx + 58, dy + 128, Graphics.TOP | Graphics.LEFT);
			animTick = ++animTick % 8;

			GameCanvas.graphics.setColor(0xa9aaab);
			GameCanvas.graphics.fillRect(60, 180, 120, 10);

			GameCanvas.graphics.setColor(0xe8f2f9);
			GameCanvas.graphics.drawRect(59, 179, 122, 12);

			GameCanvas.graphics.setColor(0x71bc);
			int percent = loadProgress;
			// percent is clamped to 1..100 so the bar has a sliver at the start and never overflows its
			// 120-pixel track. Example: 50 gives a 60-pixel fill.
			if (percent <= 0) percent = 1;
			if (percent > 100) percent = 100;
			GameCanvas.graphics.fillRect(60, 180, percent * 120 / 100, 10);

			// Resources are created in steps while the progress bar advances.
			if (animTick % 2 == 0) {
				try {
					// Each even frame runs one step here, then adds loadSpeed. With loadSpeed 10
					// the progress seen here is -1, 9, 19 and so on, so step 4 runs at 49 (49/10 =
					// 4) and step 7 at 79. Each value is seen once, so each step runs once, and
					// step 7 relies on faceSheet and the board created by step 4.
					switch (loadProgress / loadSpeed) {
					case 4:
						offscreenImage = Image.createImage(320, 240);
						offscreenGraphics = offscreenImage.getGraphics();
						offscreenGraphics.setFont(GameCanvas.font);
						savedGraphics = null;
						mapSheet = new ImageSheet("map", 13, 13);
						mapSheet.close();
						shopSheet = new ImageSheet("shop", 2, 2);
						shopSheet.close();
						mjSheet = new ImageSheet("mj", 20, 20);
						mjSheet.close();
						buildSheet = new ImageSheet("build", 8, 8);
						buildSheet.close();
						playerSheet = new ImageSheet("player", 12, 12);
						playerSheet.close();
						faceSheet = new ImageSheet("faceplate", 27, 27);
						faceSheet.close();
						txtSheet = new ImageSheet("txt", 22, 0);
						txtSheet.close();
						cheatSheet = new ImageSheet("cheat", 8, 8);
						cheatSheet.close();
						menuSheet = new ImageSheet("menu", 31, 31);
						menuSheet.close();
						board = new GameBoard(this);
						listTextPortrait = new TextLines(txtSheet.getData(10));
						listTextLandscape = new TextLines(txtSheet.getData(11));
						helpTextPortrait = new TextLines(txtSheet.getData(0));
						helpTextLandscape = new TextLines(txtSheet.getData(1));
						txtSheet.close();
						listLinesPortrait = listTextPortrait.lineCount;
						// Page count is rounded up: 32 lines give 32/15 = 2 full pages plus a
						// partial one, so 3.
						listPagesPortrait = listTextPortrait.lineCount / 15;
						if (listLinesPortrait % 15 != 0) listPagesPortrait++;
						listLinesLandscape = listTextLandscape.lineCount;
						listPagesLandscape = listTextLandscape.lineCount / 7;
						if (listLinesLandscape % 7 != 0) listPagesLandscape++;
						System.gc();
						break;
					case 7:
						sound101 = new SoundPlayer(101);
						sound102 = new SoundPlayer(102);
						sound105 = new SoundPlayer(105);
						sound1 = new SoundPlayer(1);
						sound2 = new SoundPlayer(2);
						sound3 = new SoundPlayer(3);
						sound5 = new SoundPlayer(5);
						sound7 = new SoundPlayer(7);
						sound8 = new SoundPlayer(8);
						sound9 = new SoundPlayer(9);
						sound10 = new SoundPlayer(10);
						sound103 = new SoundPlayer(103);
						sound106 = new SoundPlayer(106);
						sound107 = new SoundPlayer(107);
						sound108 = new SoundPlayer(108);
						sound109 = new SoundPlayer(109);
						sound110 = new SoundPlayer(110);
						sound111 = new SoundPlayer(111);
						sound112 = new SoundPlayer(112);
						sound113 = new SoundPlayer(113);
						sound114 = new SoundPlayer(114);
						sound115 = new SoundPlayer(115);
						GameState.loadFanValues(faceSheet.getData(0));
						faceSheet.close();
						GameCanvas.loadRecord();
						loadSettings(false);
						break;
					}
				} catch (Exception ex) {
					ex.getMessage();
				}
			}
			// The screen ends once progress reaches 150, which is 100 plus five more steps, so the
			// full bar shows for several frames after the last resource step. The check runs
			// before this frame's increment.
			if (loadProgress >= 100 + loadSpeed * 5) {
				setPendingState(4);
			}
			if (animTick % 2 == 0) {
				loadProgress += loadSpeed;
			}
			break;
		}

		// Gameplay states hand the whole frame to GameBoard in this fixed order: update,
		// updateState, render, advanceState.
		case 6:
		case 9:
		case 19:
			board.update();
			board.updateState();
			board.render(GameCanvas.graphics);
			board.advanceState();
			break;
		case 8:
			drawHelp(GameCanvas.graphics);
			break;
		case 16:
			drawOptions(GameCanvas.graphics);
			break;
		case 17:
			// Fan table: keys go to the board, the menu is drawn behind, and the table is drawn
			// only once the panel is fully open.
			board.handleFanTableKey();
			drawMainMenu(GameCanvas.graphics);
			slideTransition(GameCanvas.graphics, screenHeight() / 2, landscape ? 100 : 140, (byte) 1);
			if (menuState == 2) board.drawFanTable(GameCanvas.graphics);
			break;
		case 18: {
			drawMainMenu(GameCanvas.graphics);
			Graphics gfx = GameCanvas.graphics;
			Image buttonImg = menuSheet.getImage(18), digitImg = faceSheet.getImage(15), labelImg = menuSheet.getImage(30);
			// The digit strip holds 11 equal glyphs side by side, so one digit is a width/11
			// slice.
			int digitW = digitImg.getWidth() / 11;
			int digitH = digitImg.getHeight();
			slideTransition(gfx, screenHeight() / 2, landscape ? 100 : 140, (byte) 1);
			if (menuState == 2) {
				drawClipped(labelImg, 83 + (landscape ? 41 : 0), 0, 0, 238, 101, 17);
				int xOff = landscape ? 0 : 2;
				int xRight = landscape ? 193 : 273;
				int xLeft = landscape ? 61 : 20;
				int yBottom = landscape ? 225 : 305;
				int xArrow = landscape ? 288 : 208;
				int xConfirm = landscape ? 260 : 180;
				int xLabel = landscape ? 25 : 0;
				switch (subMenu) {
				case 0:
					board.drawScrollBar(gfx, 23, xRight, itemCount);
					// The pointer row is the cursor's position within its page: 5 rows 50 pixels
					// apart in portrait, or 3 rows 55 pixels apart in landscape.
					board.drawPointerIcon(xLeft + 74, 30 + itemCursor % (landscape ? 3 : 5) * (landscape ? 55 : 50));
					// row is the page number. That page's entries are drawn until the page is full
					// or a -1 slot ends the list. Example: portrait cursor 7 is on page 1, which
					// shows itemIds 5..9 with the pointer on the third row.
					int row = itemCursor / (landscape ? 3 : 5);
					for (int col = 0; col < (landscape ? 3 : 5) && itemIds[row * (landscape ? 3 : 5) + col] >= 0; col++) {
						// An entry flagged in field 116817 shows three times its stored total, the
						// same rule as savedTripled in the detail view.
						int isMulti = GameCanvas.readBits(116817, itemIds[row * (landscape ? 3 : 5) + col]) == 0 ? 0 : 1;
						int count = GameCanvas.readBits(110420, itemIds[row * (landscape ? 3 : 5) + col]);
						board.drawNumber(digitImg, isMulti != 0 ? count * 3 : count, xLeft + 30, 31 + col * (landscape ? 55 : 50) + 2, digitW, digitH, digitW);
						drawClipped(labelImg, 30 + digitW * 4 + xLeft, 31 + col * (landscape ? 55 : 50), 0, 17, 101, 17);
						drawSavedHand(itemIds[row * (landscape ? 3 : 5) + col], xOff + xLabel, 55 + col * (landscape ? 55 : 50));
					}
					if (landscape) {
						drawClipped(buttonImg, 288, 2, 0, 56, 28, 14);
					} else {
						drawClipped(buttonImg, 5, yBottom, 0, 56, 28, 14);
					}
					drawClipped(buttonImg, xConfirm, yBottom, 0, 98, 56, 14);
					if (showDeleteNotice) slideDialog(gfx, screenHeight() / 2, 15);
					break;
				case 1:
					drawClipped(labelImg, xLeft + 107, 22, 0, 17, 101, 17);
					int cnt = savedTripled ? savedFanTotal * 3 : savedFanTotal;
					board.drawNumber(digitImg, cnt, 107 - digitW * 4 + xLeft, 24, digitW, digitH, digitW);
					// Pages are rounded up: 9 entries at 8 per page give (9-1)/8+1 = 2.
					int pages = (savedFanCount - 1) / (landscape ? 5 : 8) + 1;
					board.drawScrollBar(gfx, 23, xRight, pages);
					drawSavedHand(itemIds[itemCursor], xOff + xLabel, 55);
					int textCol = 0xe1f286, shadowCol = 0x263100;
					int y = 0;
					// The visible slice starts at pageIndex times the page size; portrait page 1
					// covers slots 8..15. Negative ids are skipped without using a row.
					for (int i = pageIndex * (landscape ? 5 : 8); i < (pageIndex + 1) * (landscape ? 5 : 8) && i < savedFanIds.length; i++) {
						if (savedFanIds[i] >= 0) {
							int id = savedFanIds[i];
							// When savedSpecialBonus or savedHeavenlyReady is set, slot 0 shows the hint line instead of a
							// looked-up entry.
							if (!((savedSpecialBonus >= 0 || savedHeavenlyReady > 0) && i == 0)) {
								GameBoard.drawOutlinedText(gfx, board.fanTexts.getLine(id + 3 - 1 << 2), xLeft + 8, y + 90, Graphics.TOP | Graphics.LEFT, textCol, shadowCol);
								GameBoard.drawOutlinedText(gfx, "" + GameState.fanValues[(id - 1) * 81], xLeft + 140, y + 90, Graphics.TOP | Graphics.RIGHT, textCol, shadowCol);
							} else {
								// A non-negative savedSpecialBonus picks its own text line and a
								// fixed value: 0, 1 and 2 give 168, 158 and 108, and any other
								// value gives 0. Otherwise the fixed label and 32 are shown.
								boolean hasSpecial = savedSpecialBonus >= 0;
								GameBoard.drawOutlinedText(gfx, hasSpecial ? board.fanTexts.getLine(savedSpecialBonus << 2) : "\u5929\u542C", xLeft + 8, 90, Graphics.TOP | Graphics.LEFT, textCol, shadowCol);
								int hVal = 0;
								if (hasSpecial) {
									switch (savedSpecialBonus) {
									case 0: hVal = 168; break;
									case 1: hVal = 158; break;
									case 2: hVal = 108; break;
									}
								} else hVal = 32;
								GameBoard.drawOutlinedText(gfx, "" + hVal, xLeft + 140, 90, Graphics.TOP | Graphics.RIGHT, textCol, shadowCol);
							}
							// Every row repeats the multiplier: x3 for flagged entries, otherwise
							// x1.
							GameBoard.drawOutlinedText(gfx, "x" + (savedTripled ? 3 : 1), xLeft + 160, y + 90, Graphics.TOP | Graphics.RIGHT, textCol, shadowCol);
							GameBoard.drawOutlinedText(gfx, "\u756A", xLeft + 180, y + 90, Graphics.TOP | Graphics.RIGHT, textCol, shadowCol);
							y += 24;
						}
					}
					drawClipped(buttonImg, xArrow, yBottom, 0, 42, 28, 14);
					break;
				}
				// Keys are ignored while the deletion notice slides, so the list cannot change
				// under it.
				if (!showDeleteNotice) {
					switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
					// Deletes the selected entry: zeroes its field 107217, saves, rebuilds the
					// list and pulls the cursor back inside it. Example: with three entries and
					// cursor 2, itemCount becomes 2 and the cursor moves to 1. With no entries
					// left the cursor is 0, and closing the notice then slides the panel shut.
					case -6:
						if (subMenu == 0 && !showDeleteNotice) {
							GameCanvas.playSfx(sound9);
							showDeleteNotice = true;
							int id = itemIds[itemCursor];
							GameCanvas.writeBits(0, 107217, id);
							GameCanvas.saveRecord();
							loadRecords();
							if (itemCursor > itemCount - 1) itemCursor = itemCount - 1;
							if (itemCount == 0) itemCursor = 0;
						}
						break;
					// Steps back: from the detail view to the list, or from the list out to state
					// 21 through the panel close.
					case -7:
						GameCanvas.playSfx(sound7);
						switch (subMenu) {
						case 0:
							menuState = 1;
							break;
						case 1:
							subMenu = 0;
							break;
						}
						break;
					case -5:
					case Canvas.KEY_NUM5:
						// Opens the detail view for the selected entry at its first page.
						if (subMenu == 0) {
							GameCanvas.playSfx(sound7);
							subMenu = 1;
							pageIndex = 0;
							loadSavedHand(itemIds[itemCursor]);
						}
						break;
					case -2:
					case Canvas.KEY_NUM8:
						GameCanvas.playSfx(null);
						switch (subMenu) {
						case 0:
							itemCursor = GameCanvas.nextIndex(itemCursor, itemCount, true);
							break;
						case 1:
							// Paging stops at the last page. With 9 entries and 8 per page, page 0
							// can move to page 1 but no further.
							if ((pageIndex + 1) * (landscape ? 5 : 8) < savedFanCount) {
								GameCanvas.playSfx(null);
								pageIndex++;
							}
							break;
						}
						break;
					case -1:
					case Canvas.KEY_NUM2:
						GameCanvas.playSfx(null);
						switch (subMenu) {
						case 0:
							itemCursor = GameCanvas.prevIndex(itemCursor, itemCount, true);
							break;
						case 1:
							if (pageIndex > 0) {
								GameCanvas.playSfx(null);
								pageIndex--;
							}
							break;
						}
						break;
					}
				}
			}
			break;
		}

		case 20: {
			Graphics gfx = GameCanvas.graphics;
			// Menu image 26 holds five frames stacked vertically.
			Image img = menuSheet.getImage(26);
			int w = img.getWidth();
			int h = img.getHeight() / 5;
			gfx.setColor(0);
			gfx.fillRect(0, 0, 240, 320);
			// The frame index is animTick/2 capped at 4, so each frame shows for two paints and
			// the last frame holds.
			drawClipped(img, (240 - w) / 2, (320 - h) / 2, 0, h * (animTick / 2 > 4 ? 4 : animTick / 2), w, h);
			gfx.setColor(0xffffff);
			gfx.drawString("\u8BF7\u65CB\u8F6C\u624B\u673A\u5C4F\u5E55", 120, (h + 320) / 2, Graphics.TOP | Graphics.HCENTER);
			// The notice ends when animTick reaches 14 (14/2 = 7 > 6), and the title screen
			// follows.
			if (++animTick / 2 > 6) {
				animTick = 0;
				setPendingState(0);
			}
			break;
		}

		}

		if (currentState != 4 && currentState != 5 && currentState != 20) {
			// The assignment restores the device graphics before the test, and the rotated copy is
			// drawn only when savedGraphics is non-null.
			if (landscape && (GameCanvas.graphics = savedGraphics) != null) {
				GameCanvas.drawSprite(offscreenImage, 0, 0, Sprite.TRANS_ROT90);
			}
		}
	}

	/**
	 * Reads one entry's fields from the record for the detail view; savedFanIds holds 20 values per
	 * entry.
	 */
	private void loadSavedHand(int id) {
		savedTripled = GameCanvas.readBits(116817, id) != 0;
		savedFanTotal = GameCanvas.readBits(110420, id);
		savedFanCount = GameCanvas.readBits(246420, id);
		// The detail view shows the special line only when this byte is non-negative.
		savedSpecialBonus = (byte) GameCanvas.readBits(108817, id);
		savedHeavenlyReady = (byte) GameCanvas.readBits(252817, id);
		for (int i = 0; i < 20; i++) {
			// Fan ids are stored 20 per entry, so entry 3 uses record slots 60..79.
			savedFanIds[i] = GameCanvas.readBits(118420, id * 20 + i);
		}
	}

	/**
	 * Scans all 100 record slots and packs the indexes whose field 107217 is positive to the front
	 * of itemIds, filling the rest with -1. Example: slots 2 and 7 in use give itemIds 2, 7, -1,
	 * ... and itemCount 2.
	 */
	private void loadRecords() {
		for (int i = 0; i < 100; i++) itemIds[i] = -1;
		itemCount = 0;
		for (int i = 0; i < 100; i++) {
			if (GameCanvas.readBits(107217, i) > 0) {
				itemIds[itemCount] = i;
				itemCount++;
			}
		}
	}

	/**
	 * Draws one saved entry at x,y from its record fields. Field 1620 holds 5 values per entry,
	 * field 33620 holds four 64-bit masks as 8 ints per entry, and field 84817 holds 14 tile bytes
	 * per entry.
	 */
	private void drawSavedHand(int id, int x, int y) {
		byte cType = (byte) GameCanvas.readBits(17, id);
		int[] colors = new int[5];
		for (int i = 0; i < 5; i++) colors[i] = GameCanvas.readBits(1620, id * 5 + i);
		long[] masks = new long[4];
		// Each mask is stored as a low and a high 32-bit half.
		for (int i = 0; i < 4; i++) {
			// Masking the low half with 0xFFFFFFFFL stops a negative int from sign-extending into
			// the high 32 bits; without it, a low half of -1 would set every bit.
			masks[i] = (GameCanvas.readBits(33620, i * 2 + id * 8) & 0xFFFFFFFFL)
					| ((long) GameCanvas.readBits(33620, i * 2 + 1 + id * 8) << 32);
		}
		byte[] tiles = new byte[14];
		for (int i = 0; i < 14; i++) tiles[i] = (byte) GameCanvas.readBits(84817, id * 14 + i);
		// Loads image set 3 in landscape or 2 in portrait before any tile is drawn.
		board.loadImageSet(landscape ? (byte) 3 : (byte) 2);
		// Type 1 draws five three-tile groups: colors[1..4] at 0, 3, 6 and 9 tile widths, and
		// colors[0] at 12. Other types install the masks and draw 14 tiles one width apart.
		if (cType == 1) {
			GameState.drawMeld(colors[0], x + 4 * GameState.tileWidth * 3, y, true);
			for (int i = 3; i >= 0; i--) {
				GameState.drawMeld(colors[i + 1], x + i * GameState.tileWidth * 3, y, true);
			}
		} else {
			GameState.setMasks(masks);
			for (int i = 0; i < 14; i++) {
				GameState.drawTile(tiles[i], x + i * GameState.tileWidth, y);
			}
		}
	}

	/**
	 * Help screen over the menu backdrop. The right soft key starts closing the panel, and the
	 * text is drawn only while the panel is fully open, 20 pixels per line from y 30.
	 */
	private void drawHelp(Graphics gfx) {
		switch (mapKey(GameCanvas.lastKey, true)) {
		case -7:
			menuState = 1;
			GameCanvas.playSfx(sound7);
			break;
		}
		drawMainMenu(gfx);
		int h = menuSheet.getImage(21).getHeight();
		// The target is half the screen height less the panel frame height; in portrait that is
		// 160 - h.
		slideTransition(gfx, screenHeight() / 2, screenHeight() / 2 - h, (byte) 1);
		gfx.setColor(0xaddeff);
		if (menuState == 2) {
			int y = 0;
			int count = landscape ? helpTextLandscape.lineCount : helpTextPortrait.lineCount;
			for (int i = 0; i < count; i++) {
				gfx.drawString(landscape ? helpTextLandscape.getLine(i) : helpTextPortrait.getLine(i), 10, y + 30, Graphics.TOP | Graphics.LEFT);
				y += 20;
			}
			drawClipped(menuSheet.getImage(18), landscape ? 277 : 197, landscape ? 225 : 305, 0, 42, 28, 14);
		}
	}

	/**
	 * Options panel with six rows: effect volume, music volume, layout, tile style, tricks, and
	 * the reset on row 5. It draws the rows and then any open dialog. The information and note
	 * dialogs return before key handling, while the reset confirmation still lets keys move its
	 * choice or close it.
	 */
	private void drawOptions(Graphics gfx) {
		drawMainMenu(gfx);
		slideTransition(gfx, screenHeight() / 2, 70, (byte) 2);
		if (menuState == 2) {
			int xOff = landscape ? 41 : 0;
			int yOff = landscape ? -35 : 0;
			gfx.setColor(0xe1f286);
			Image img = menuSheet.getImage(14);
			int w = img.getWidth();
			for (int i = 0; i < 6; i++) {
				// Each row has two label strips in image 14: the selected one at source y 30*i and
				// the normal one at 30*i + 15. The selected strip is drawn over the normal one.
				drawClipped(img, 34 + xOff, 95 + i * 21 + yOff, 0, 15 * ((i << 1) + 1), w, 15);
				if (buttonSel == i) {
					drawClipped(img, 34 + xOff, 95 + i * 21 + yOff, 0, 15 * (i << 1), w, 15);
					if (buttonSel != 5) {
						gfx.fillTriangle(108 + arrowOffL + xOff, 97 + i * 21 + yOff, 108 - arrowSize + arrowOffL + xOff, 97 + arrowSize + i * 21 + yOff, 108 + arrowOffL + xOff, 97 + (arrowSize << 1) + i * 21 + yOff);
						gfx.fillTriangle(174 + arrowOffR + xOff, 97 + i * 21 + yOff, 174 + arrowSize + arrowOffR + xOff, 97 + arrowSize + i * 21 + yOff, 174 + arrowOffR + xOff, 97 + (arrowSize << 1) + i * 21 + yOff);
					}
				}
			}
			// Volume moves in steps of 27, clamped to 0..80. Going up gives 0, 27, 54, 80; going
			// down gives 80, 53, 26, 0. Both sets map to strips 14, 15, 16, 17 through these
			// thresholds.
			int volIdx = GameCanvas.sfxVolume == 80 ? 17 : (GameCanvas.sfxVolume >= 50 ? 16 : (GameCanvas.sfxVolume >= 24 ? 15 : 14));
			drawClipped(img, xOff + 128, yOff + 95, buttonSel == 0 ? 0 : w / 2, volIdx * 15, w / 2, 15);
			volIdx = GameCanvas.musicVolume == 80 ? 17 : (GameCanvas.musicVolume >= 50 ? 16 : (GameCanvas.musicVolume >= 24 ? 15 : 14));
			drawClipped(img, xOff + 128, yOff + 116, buttonSel == 1 ? 0 : w / 2, volIdx * 15, w / 2, 15);
			Image mjImg = mjSheet.getImage(3);
			// Shows the tile style as a 13x20 cell of mj image 3, one row per style.
			drawClipped(mjImg, xOff + 135, yOff + 158 - 2, 0, 20 * board.tileStyle, 13, 20);
			if (tricksOn) {
				drawClipped(img, xOff + 113, yOff + 179, buttonSel == 4 ? 0 : w / 2, 180, w / 2, 15);
			} else {
				drawClipped(img, xOff + 113, yOff + 179, buttonSel == 4 ? 0 : w / 2, 195, w / 2, 15);
			}
			if (landscape) {
				drawClipped(img, xOff + 128, yOff + 137, buttonSel == 2 ? 0 : w / 2, 270, w / 2, 15);
			} else {
				drawClipped(img, xOff + 128, yOff + 137, buttonSel == 2 ? 0 : w / 2, 285, w / 2, 15);
			}
			int xBack = landscape ? 288 : 208;
			drawClipped(menuSheet.getImage(18), xBack, yOff + 209, 0, 42, 28, 14);
			if (showInfo) {
				slideDialog(gfx, screenHeight() / 2, 15);
				if (dialogPhase == 2) {
					gfx.setColor(0xffffff);
					gfx.drawString("\u96c0\u795e\u4e4b\u65c5\u901a\u5173\u540e\u5f00\u542f\uff01", screenWidth() / 2, screenHeight() / 2 - 9, Graphics.TOP | Graphics.HCENTER);
					tickHint();
				}
				return;
			}
			if (showConfirm) {
				int midY = screenHeight() / 2;
				slideDialog(gfx, midY, 36);
				if (dialogPhase == 2) {
					gfx.setColor(0xffffff);
					gfx.drawString("\u96c0\u795e\u4e4b\u65c5\u8fdb\u5ea6\u5c06\u6e05\u7a7a\uFF0C", screenWidth() / 2, midY - 36, Graphics.TOP | Graphics.HCENTER);
					gfx.drawString("\u662f\u5426\u7ee7\u7eed\uFF1F", screenWidth() / 2, midY - 18, Graphics.TOP | Graphics.HCENTER);
					gfx.drawString("\u5426", screenWidth() / 2, midY, Graphics.TOP | Graphics.HCENTER);
					gfx.drawString("\u662f", screenWidth() / 2, midY + 18, Graphics.TOP | Graphics.HCENTER);
					GameBoard.drawPointer(gfx, screenWidth() / 2 - 18, midY + 5 + 18 * dialogChoice);
				}
			}
			if (showNote) {
				int midY = screenHeight() / 2;
				slideDialog(gfx, midY, 25);
				if (dialogPhase == 2) {
					gfx.setColor(0xffffff);
					gfx.drawString("\u66F4\u591A\u6750\u8D28\u8BF7\u5728\u96C0\u795E", screenWidth() / 2, midY - 20, Graphics.TOP | Graphics.HCENTER);
					gfx.drawString("\u4E4B\u65C5\u7684\u5546\u5E97\u8D2D\u4E70\uFF01", screenWidth() / 2, midY - 20 + 18 + 2, Graphics.TOP | Graphics.HCENTER);
					tickHint();
				}
				return;
			}
			switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				// Only row 5 opens the confirmation. The same press cannot close it, because
				// dialogPhase is still 0 (opening) when showConfirm first becomes true.
				if (buttonSel == 5 && !showConfirm) showConfirm = true;
				// A second confirm press starts closing the dialog. slideDialog applies the choice
				// once it has fully closed.
				if (showConfirm && dialogPhase == 2) dialogPhase = 1;
				GameCanvas.playSfx(sound7);
				return;
			case -7:
				if (showConfirm) return;
				menuState = 1;
				GameCanvas.playSfx(sound7);
				return;
			case -1:
			case Canvas.KEY_NUM2:
				GameCanvas.playSfx(null);
				// Up and down both call nextIndex here, so both move the choice the same way.
				if (showConfirm) {
					dialogChoice = GameCanvas.nextIndex(dialogChoice, 2, true);
					return;
				}
				buttonSel = GameCanvas.prevIndex(buttonSel, 6, true);
				return;
			case -2:
			case Canvas.KEY_NUM8:
				GameCanvas.playSfx(null);
				if (showConfirm) {
					dialogChoice = GameCanvas.nextIndex(dialogChoice, 2, true);
					return;
				}
				buttonSel = GameCanvas.nextIndex(buttonSel, 6, true);
				return;
			case -4:
			case Canvas.KEY_NUM6:
				if (showConfirm) return;
				switch (buttonSel) {
				case 0:
					// Every right press on row 0 turns panelEntries code 10 into 5, as
					// setSfxOn(true) does.
					for (int r = 0; r < GameBoard.panelEntries.length; r++) {
						for (int c = 0; c < GameBoard.panelEntries[0].length; c++) {
							if (GameBoard.panelEntries[r][c] == 10) GameBoard.panelEntries[r][c] -= 5;
						}
					}
					// Example: 54 + 27 = 81 is clamped to 80, and setSfxOn(true) runs.
					if (GameCanvas.sfxVolume < 80) {
						GameCanvas.sfxVolume += 27;
						if (GameCanvas.sfxVolume > 80) {
							GameCanvas.sfxVolume = 80;
							setSfxOn(true);
						}
						GameCanvas.playSfx(sound7);
					}
					break;
				case 1:
					for (int r = 0; r < GameBoard.panelEntries.length; r++) {
						for (int c = 0; c < GameBoard.panelEntries[0].length; c++) {
							if (GameBoard.panelEntries[r][c] == 11) GameBoard.panelEntries[r][c] -= 5;
						}
					}
					if (GameCanvas.musicVolume < 80) {
						GameCanvas.musicVolume += 27;
						if (GameCanvas.musicVolume > 80) {
							GameCanvas.musicVolume = 80;
							setMusicOn(true);
						}
						GameCanvas.playMusic(sound111);
					}
					break;
				case 2:
					// The layout flips at the start of the next paint. In portrait the menu scroll
					// is pulled back 2 rows and clamped at 0; in landscape it resets to 0.
					layoutToggleRequests++;
					scrollRow += landscape ? 0 : -2;
					if (scrollRow < 0 || landscape) scrollRow = 0;
					break;
				case 3:
					GameCanvas.playSfx(null);
					// ownedStyles 1 means only style 0 is owned, so a note is shown instead of
					// cycling.
					if (board.ownedStyles == 1) {
						showNote = true;
						break;
					}
					// Step to the next owned entry in the bit mask, wrapping around.
					for (int i = 1; i < 6; i++) {
						// Example: from style 1 with ownedStyles 0b100101, index 2 is checked
						// first and chosen. From style 5 the index wraps to 0. The loop never
						// reaches the current style itself.
						int idx = board.tileStyle + i;
						byte mask = board.ownedStyles;
						if (idx > 5) idx -= 6;
						if ((mask >> idx & 1) > 0) {
							if (idx > 5) idx -= 6;
							board.tileStyle = idx;
							saveSettings();
							arrowOffR = 3;
							return;
						}
					}
					break;
				case 4:
					// Tricks can be toggled only once GameBoard.journeyCleared is set; before
					// that, the press shows the information dialog.
					if (!GameBoard.journeyCleared && !showInfo) {
						showInfo = true;
						GameCanvas.playSfx(sound9);
					} else {
						toggleTricks();
						GameCanvas.playSfx(null);
					}
					break;
				}
				// Nudges the arrow for one frame. The no-key case below resets it.
				arrowOffR = 3;
				return;
			case -3:
			case Canvas.KEY_NUM4:
				if (showConfirm) return;
				switch (buttonSel) {
				case 0:
					if (GameCanvas.sfxVolume > 0) {
						GameCanvas.sfxVolume -= 27;
						if (GameCanvas.sfxVolume < 0) {
							GameCanvas.sfxVolume = 0;
							setSfxOn(false);
						}
						GameCanvas.playSfx(sound7);
					}
					break;
				case 1:
					if (GameCanvas.musicVolume > 0) {
						GameCanvas.musicVolume -= 27;
						if (GameCanvas.musicVolume < 0) {
							GameCanvas.musicVolume = 0;
							setMusicOn(false);
						}
						GameCanvas.playMusic(sound111);
					}
					break;
				case 2:
					layoutToggleRequests++;
					scrollRow += landscape ? 0 : -2;
					if (scrollRow < 0 || landscape) scrollRow = 0;
					break;
				case 3:
					GameCanvas.playSfx(null);
					if (board.ownedStyles == 1) {
						showNote = true;
						break;
					}
					// Step to the previous owned entry in the bit mask, wrapping around.
					for (int i = 1; i < 6; i++) {
						// Example with ownedStyles 0b100101 from style 2: style 1 is not owned but
						// style 0 is, so 0 is chosen, and saveSettings stores it at once.
						int idx = board.tileStyle - i;
						byte mask = board.ownedStyles;
						if (idx < 0) idx += 6;
						if ((mask >> idx & 1) > 0) {
							if (idx < 0) idx += 6;
							board.tileStyle = idx;
							saveSettings();
							arrowOffL = -3;
							return;
						}
					}
					break;
				case 4:
					if (!GameBoard.journeyCleared && !showInfo) {
						showInfo = true;
						GameCanvas.playSfx(sound9);
					} else {
						toggleTricks();
						GameCanvas.playSfx(null);
					}
					break;
				}
				arrowOffL = -3;
				return;
			case 268435455:
				for (int a = 0; a < 3; a++) {
					arrowOffL = arrowOffR = 0;
				}
				break;
			}
		}
	}

	/**
	 * Fills the screen with the background colour and anchors menu images 12 and 3 to the
	 * bottom-right corner, so the same code fits both layouts.
	 */
	private static void drawSky(Graphics gfx) {
		Image img = menuSheet.getImage(12);
		gfx.setColor(0x2258);
		gfx.fillRect(0, 0, screenWidth(), screenHeight());
		gfx.drawImage(img, screenWidth() - img.getWidth(), screenHeight() - img.getHeight(), Graphics.TOP | Graphics.LEFT);
		img = menuSheet.getImage(3);
		gfx.drawImage(img, screenWidth() - img.getWidth(), screenHeight() - img.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Title animation driven by step counters that advance once per frame and change picture every
	 * three steps: logo, tile reveal, bounce, then figures. Each phase begins only after the one
	 * before sets its done flag. A key press after the figures settle starts the exit slide, which
	 * ends in the main menu; earlier, the right soft key skips straight there.
	 */
	private void drawTitle(Graphics gfx) {
		drawSky(gfx);
		switch (logoStep / 3) {
		case 0:
		case 1:
			gfx.drawImage(menuSheet.getImage(23), 35 + (landscape ? 41 : 0), 23, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			gfx.drawImage(menuSheet.getImage(24), 0 + (landscape ? 41 : 0), 0, Graphics.TOP | Graphics.LEFT);
			break;
		}
		// Steps 0..5 show image 23. Step 6 shows the full logo (image 24) and ends this phase,
		// with logoStep staying at 6.
		if (logoStep / 3 < 2) logoStep++;
		else logoDone = true;
		if (logoDone) {
			// Each tile shows two flip frames, source x 0 then 19, for three steps each in slot
			// tileRevealStep/3/2. Tiles already done are drawn from their own cell at source x
			// 19*(i+2).
			switch (tileRevealStep / 3) {
			case 0:
			case 2:
			case 4:
			case 6:
				drawClipped(menuSheet.getImage(13), 73 + 26 * (tileRevealStep / 3 / 2) + (landscape ? 41 : 0), 96, 0, 0, 19, 27);
				break;
			case 1:
			case 3:
			case 5:
			case 7:
				drawClipped(menuSheet.getImage(13), 73 + 26 * (tileRevealStep / 3 / 2) + (landscape ? 41 : 0), 96, 19, 0, 19, 27);
				break;
			}
			if (tileRevealStep >= 6) {
				for (int i = 0; i < tileRevealStep / 3 / 2; i++) {
					drawClipped(menuSheet.getImage(13), 73 + i * 26 + (landscape ? 41 : 0), 96, 19 * (i + 2), 0, 19, 27);
				}
			}
			if (tileRevealStep / 3 < 11) tileRevealStep++;
			else tilesRevealed = true;
		}
		if (tilesRevealed) {
			// The bounce alternates two 20-pixel frames every three steps, and image 9 drops 4
			// pixels during the second one.
			drawClipped(menuSheet.getImage(19), 99 + (landscape ? 41 : 0), 149, 0, 20 * (bounceStep / 3 % 2), 42, 20);
			if (bounceStep / 3 == 1) {
				gfx.drawImage(menuSheet.getImage(9), 107 + (landscape ? 41 : 0), 85, Graphics.TOP | Graphics.LEFT);
			} else {
				gfx.drawImage(menuSheet.getImage(9), 107 + (landscape ? 41 : 0), 81, Graphics.TOP | Graphics.LEFT);
			}
			if (bounceStep / 3 < 6) bounceStep++;
			else figuresOn = true;
		}
		int yDown = landscape ? -35 : 0;
		if (figuresOn) {
			switch (figureStep / 3) {
			case 0:
				gfx.drawImage(menuSheet.getImage(7), 112 + (landscape ? 41 : 0), 132, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				gfx.drawImage(menuSheet.getImage(29), 86 + (landscape ? 41 : 0), 140, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(menuSheet.getImage(6), 101 + (landscape ? 41 : 0), 145, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				gfx.drawImage(menuSheet.getImage(28), 63 + (landscape ? 41 : 0), yDown + 153, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(menuSheet.getImage(17), 146 + (landscape ? 41 : 0), 126, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(menuSheet.getImage(5), 91 + (landscape ? 41 : 0), yDown + 159, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				gfx.drawImage(menuSheet.getImage(27), 41 + (landscape ? 41 : 0), yDown + 166, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(menuSheet.getImage(16), 148 + (landscape ? 41 : 0), yDown + 134, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(menuSheet.getImage(5), 91 + (landscape ? 41 : 0), yDown + 159, Graphics.TOP | Graphics.LEFT);
				break;
			case 4:
				gfx.drawImage(menuSheet.getImage(15), 150 + (landscape ? 41 : 0), yDown + 142, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(menuSheet.getImage(27), 41 + (landscape ? 41 : 0), yDown + 166, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(menuSheet.getImage(5), 91 + (landscape ? 41 : 0), yDown + 159, Graphics.TOP | Graphics.LEFT);
				break;
			}
			int idx = figureStep / 3;
			// After phase 4 the three figures bob by bobOffsets, repeating every four phases.
			if (idx > 4 && !exiting) {
				gfx.drawImage(menuSheet.getImage(15), 150 + (landscape ? 41 : 0), 142 + bobOffsets[idx % 4][2] + yDown, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(menuSheet.getImage(27), 41 + (landscape ? 41 : 0), 166 + bobOffsets[idx % 4][1] + yDown, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(menuSheet.getImage(5), 91 + (landscape ? 41 : 0), 159 + bobOffsets[idx % 4][0] + yDown, Graphics.TOP | Graphics.LEFT);
			}
			figureStep++;
			Image img = menuSheet.getImage(20);
			for (int i = 0; i < 3; i++) {
				// Each of the three sprites picks one of four frames of image 20, offset by its
				// index, so neighbouring sprites show different frames.
				drawClipped(img, spriteSlots[i][0] + (landscape ? 41 : 0), spriteSlots[i][1], (i + figureStep) % 4 * (img.getWidth() / 4), 0, img.getWidth() / 4, 100);
			}
		}
		if (exiting) {
			// On exit the middle figure moves down and the side figures move outward, 12 pixels
			// per step. After 21 steps the main menu is requested and the rest of the frame is
			// skipped.
			gfx.drawImage(menuSheet.getImage(5), 91 + (landscape ? 41 : 0), 159 + 12 * exitStep + yDown, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(menuSheet.getImage(27), 41 - 12 * exitStep + (landscape ? 41 : 0), yDown + 166, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(menuSheet.getImage(15), 150 + 12 * exitStep + (landscape ? 41 : 0), yDown + 142, Graphics.TOP | Graphics.LEFT);
			if (++exitStep > 20) {
				setPendingState(2);
				return;
			}
		}
		switch (currentState) {
		case 0:
			// From step 21 (figureStep/3 > 6) the figures have settled, and any lastKey other than
			// 268435455 starts the exit. Before that, only -7 acts, jumping to the main menu.
			if (figureStep / 3 > 6) {
				if (GameCanvas.lastKey != 268435455) {
					figuresOn = false;
					exiting = true;
					promptHidden = true;
				}
			} else if (GameCanvas.lastKey == -7) {
				setPendingState(2);
			}
			break;
		}
		animTick = ++animTick % 2;
		// The prompt shows while frameCounter is 0..3 of its 0..7 cycle, so it blinks on and off
		// every four frames, and it stays hidden once the exit starts.
		if (frameCounter < 4 && figureStep / 3 > 6 && !promptHidden) {
			Image img = menuSheet.getImage(0);
			if (landscape) {
				gfx.drawImage(img, 83 + (landscape ? 41 : 0), 125, Graphics.TOP | Graphics.LEFT);
			} else {
				gfx.drawImage(img, 83, 267, Graphics.TOP | Graphics.LEFT);
			}
		}
		frameCounter = ++frameCounter & 7;
	}

	/**
	 * Draws one of the two 19-pixel-high frames of menu image 4, switching on every call.
	 * Landscape places it at 260,2 and portrait at the bottom-right corner.
	 */
	public static void drawSoundIcon() {
		blinkCounter++;
		if (landscape) {
			drawClipped(menuSheet.getImage(4), 260, 2, 0, 19 * (blinkCounter % 2), 43, 19);
		} else {
			drawClipped(menuSheet.getImage(4), screenWidth() - 43, screenHeight() - 19, 0, 19 * (blinkCounter % 2), 43, 19);
		}
	}

	/**
	 * Rules list. In state 3 it draws the menu backdrop and panel itself; it also draws the pages
	 * when board.mode is 2, but handles keys only in state 3. A page holds 7 lines in landscape or
	 * 15 in portrait, 18 pixels apart, starting at listPage times the page size and stopping at
	 * the last line.
	 */
	public final void drawList(Graphics gfx) {
		int h = menuSheet.getImage(21).getHeight();
		if (currentState == 3) {
			drawMainMenu(gfx);
			slideTransition(gfx, screenHeight() / 2, screenHeight() / 2 - h, (byte) 1);
		}
		if (menuState == 2 || board.mode == 2) {
			board.drawScrollBar(gfx, 24, landscape ? 191 : 273, landscape ? listPagesLandscape : listPagesPortrait);
			int y = 30;
			gfx.setColor(0xaddeff);
			if (landscape) {
				int idx = listPage * 7;
				for (int i = 0; i < 7 && idx < listLinesLandscape; i++, idx++) {
					gfx.drawString(listTextLandscape.getLine(idx), 6, y, Graphics.TOP | Graphics.LEFT);
					y += 18;
				}
			} else {
				int idx = listPage * 15;
				for (int i = 0; i < 15 && idx < listLinesPortrait; i++, idx++) {
					gfx.drawString(listTextPortrait.getLine(idx), 6, y, Graphics.TOP | Graphics.LEFT);
					y += 18;
				}
			}
			drawClipped(menuSheet.getImage(18), landscape ? 277 : 197, landscape ? 225 : 305, 0, 42, 28, 14);
		}
		if (currentState == 3 && (menuState == 2 || board.mode == 2)) {
			switch (GameScreen.mapKey(GameCanvas.lastKey, true)) {
			case -7:
				// The panel is closed only when it is fully open, and rulesOpen is cleared with
				// it.
				if (menuState == 2) {
					menuState = 1;
					board.rulesOpen = false;
				}
				GameCanvas.playSfx(sound7);
				break;
			case -1:
			case Canvas.KEY_NUM2:
				GameCanvas.playSfx(null);
				listPage = GameCanvas.prevIndex(listPage, landscape ? listPagesLandscape : listPagesPortrait, false);
				break;
			case -2:
			case Canvas.KEY_NUM8:
				GameCanvas.playSfx(null);
				listPage = GameCanvas.nextIndex(listPage, landscape ? listPagesLandscape : listPagesPortrait, false);
				break;
			}
		}
	}

	/**
	 * Draws the menu backdrop and, in states 2 and 21, the scrolling option list with its cursor
	 * and key handling. State 2 lists 5 options from rows 0..4 of image 25, and state 21 lists 6
	 * from rows 5..10. Each row has a normal strip at source x 0 and a highlighted strip at source
	 * x 69. Other screens use it only as their backdrop.
	 */
	private void drawMainMenu(Graphics gfx) {
		drawSky(gfx);
		gfx.drawImage(menuSheet.getImage(24), 0 + (landscape ? 41 : 0), 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 4; i++) {
			drawClipped(menuSheet.getImage(13), 73 + i * 26 + (landscape ? 41 : 0), 96, 19 * (i + 2), 0, 19, 27);
		}
		gfx.drawImage(menuSheet.getImage(9), 107 + (landscape ? 41 : 0), 81, Graphics.TOP | Graphics.LEFT);
		Image cursorImg = menuSheet.getImage(1);
		int w = cursorImg.getWidth(), h = cursorImg.getHeight() / 2;
		// A confirm press sets animTick to 1, and each frame raises it after that. The selection
		// is taken in the 268435455 case once animTick is above 1, so the pressed cursor frame
		// shows first.
		if (animTick > 0) animTick++;
		int yPanel = landscape ? 128 : 89;
		int xCursor = landscape ? 118 : 78;
		if (currentState == 2) {
			for (int i = 0; i < (landscape ? 3 : 5); i++) {
				drawClipped(menuSheet.getImage(25), yPanel, 149 + i * 23, 0, 13 * (scrollRow + i), 69, 13);
				if (i + scrollRow == cursorIndex) {
					drawClipped(cursorImg, xCursor, 143 + i * 23, 0, h * (animTick == 0 ? 0 : 1), w, h);
					drawClipped(menuSheet.getImage(25), yPanel, 149 + i * 23, 69, 13 * (scrollRow + i), 69, 13);
				}
			}
		} else if (currentState == 21) {
			for (int i = 0; i < (landscape ? 3 : 5); i++) {
				drawClipped(menuSheet.getImage(25), yPanel, 149 + i * 23, 0, 13 * (scrollRow + i + 5), 69, 13);
				if (i + scrollRow == cursorIndex) {
					drawClipped(cursorImg, xCursor, 143 + i * 23, 0, h * (animTick == 0 ? 0 : 1), w, h);
					drawClipped(menuSheet.getImage(25), yPanel, 149 + i * 23, 69, 13 * (scrollRow + i + 5), 69, 13);
				}
			}
		}
		yPanel = landscape ? 79 : 125;
		gfx.drawImage(menuSheet.getImage(2), 118 + (landscape ? 41 : 0), 136 + upArrowNudge, Graphics.TOP | Graphics.LEFT);
		GameCanvas.drawSpriteFlippedVertically(menuSheet.getImage(2), 118 + (landscape ? 41 : 0), yPanel + 136 + downArrowNudge, 20);
		if (showNoneSaved) slideDialog(gfx, screenHeight() / 2, 20);
		if (currentState == 2 || currentState == 21) {
			int selection = -1;
			switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				GameCanvas.playSfx(sound7);
				animTick++;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				GameCanvas.playSfx(null);
				upArrowNudge = -3;
				if (currentState == 2) {
					cursorIndex = GameCanvas.prevIndex(cursorIndex, 5, false);
					// Scrolling follows the cursor: moving above the window shifts it up one row,
					// and moving below it shifts it down. Example: in landscape with rows 0..2
					// visible, moving down to option 3 sets scrollRow to 1.
					if (scrollRow > 0 && cursorIndex < scrollRow) scrollRow--;
				} else {
					cursorIndex = GameCanvas.prevIndex(cursorIndex, 6, false);
					if (scrollRow > 0 && cursorIndex < scrollRow) scrollRow--;
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				GameCanvas.playSfx(null);
				downArrowNudge = 3;
				if (currentState == 2) {
					cursorIndex = GameCanvas.nextIndex(cursorIndex, 5, false);
				} else {
					cursorIndex = GameCanvas.nextIndex(cursorIndex, 6, false);
				}
				if (cursorIndex >= scrollRow + (landscape ? 3 : 5)) scrollRow++;
				break;
			case 268435455:
				upArrowNudge = downArrowNudge = 0;
				if (animTick > 1) {
					selection = cursorIndex;
					animTick = 0;
				}
				break;
			}
			// Main menu choices: 0 opens the second menu (21), 1 the options, 2 the rules list, 3
			// help, and 4 calls GameCanvas.requestStop.
			if (currentState == 2) {
				switch (selection) {
				case 0:
					setPendingState(21);
					break;
				case 1:
					setPendingState(16);
					break;
				case 2:
					setPendingState(3);
					break;
				case 3:
					setPendingState(8);
					break;
				case 4:
					GameCanvas.requestStop();
					break;
				}
			} else if (currentState == 21) {
				// Second menu choices: 0 and 2 start runs in states 19 and 9, and 1 enters state
				// 6. 3 opens the saved entries if any exist, otherwise the empty-list dialog. 4
				// opens the fan table, and 5 returns to the main menu at its top.
				switch (selection) {
				case 0:
					setPendingState(19);
					break;
				case 1:
					setPendingState(6);
					break;
				case 2:
					setPendingState(9);
					break;
				case 3:
					loadRecords();
					if (itemCount > 0) {
						setPendingState(18);
					} else if (!showNoneSaved) {
						showNoneSaved = true;
					}
					break;
				case 4:
					setPendingState(17);
					break;
				case 5:
					setPendingState(2);
					cursorIndex = 0;
					scrollRow = 0;
					break;
				}
			}
		}
	}

	/**
	 * Sets sfx volume to full or off, and moves panelEntries entries between codes 10 and 5 to match.
	 */
	private static void setSfxOn(boolean on) {
		if (on) {
			GameCanvas.sfxVolume = 80;
			for (int r = 0; r < GameBoard.panelEntries.length; r++) {
				for (int c = 0; c < GameBoard.panelEntries[0].length; c++) {
					if (GameBoard.panelEntries[r][c] == 10) GameBoard.panelEntries[r][c] -= 5;
				}
			}
		} else {
			GameCanvas.sfxVolume = 0;
			for (int r = 0; r < GameBoard.panelEntries.length; r++) {
				for (int c = 0; c < GameBoard.panelEntries[0].length; c++) {
					if (GameBoard.panelEntries[r][c] == 5) GameBoard.panelEntries[r][c] += 5;
				}
			}
		}
	}

	/**
	 * Same as setSfxOn for music volume, using codes 11 and 6.
	 */
	private static void setMusicOn(boolean on) {
		if (on) {
			GameCanvas.musicVolume = 80;
			for (int r = 0; r < GameBoard.panelEntries.length; r++) {
				for (int c = 0; c < GameBoard.panelEntries[0].length; c++) {
					if (GameBoard.panelEntries[r][c] == 11) GameBoard.panelEntries[r][c] -= 5;
				}
			}
		} else {
			GameCanvas.musicVolume = 0;
			for (int r = 0; r < GameBoard.panelEntries.length; r++) {
				for (int c = 0; c < GameBoard.panelEntries[0].length; c++) {
					if (GameBoard.panelEntries[r][c] == 6) GameBoard.panelEntries[r][c] += 5;
				}
			}
		}
	}

	/**
	 * Runs one frame of the panel animation for menuState. Opening switches to open when
	 * slideFrame reports the target. A finished close resets the board's fan cursor and returns to
	 * the main menu (from 3, 8, 9, 16) or the second menu (from 17, 18).
	 */
	private void slideTransition(Graphics gfx, int mid, int targetY, byte style) {
		switch (menuState) {
		case 0:
			if (slideFrame(gfx, mid, targetY, (byte) 0, style)) menuState = 2;
			break;
		case 1:
			if (slideFrame(gfx, mid, targetY, (byte) 1, style)) {
				menuState = 0;
				board.fanGroup = 0;
				board.fanIndex = 0;
				switch (currentState) {
				case 3:
				case 8:
				case 9:
				case 16:
					setPendingState(2);
					break;
				case 17:
				case 18:
					setPendingState(21);
					break;
				}
			}
			break;
		case 2:
			slideFrame(gfx, mid, targetY, (byte) 2, style);
			gfx.setColor(0xffffff);
			break;
		}
	}

	/**
	 * Draws the panel at its current opening and moves it 10 pixels for phase 0 or 1. It returns
	 * true when the opening reaches targetY - 2 or 0; for example, targetY 140 opens in 14 frames
	 * and clamps at 138. Style 1 frames the gap with image 21 at all four corners, and style 2
	 * uses image 22 inside the gap.
	 */
	private boolean slideFrame(Graphics gfx, int mid, int targetY, byte phase, byte style) {
		gfx.setColor(0);
		gfx.fillRect(0, mid - 2 - slideAmt, screenWidth(), slideAmt + 2);
		gfx.fillRect(0, mid, screenWidth(), slideAmt + 2);
		gfx.setColor(0x12284e);
		gfx.drawLine(0, mid - 1 - slideAmt, screenWidth(), mid - 1 - slideAmt);
		gfx.drawLine(0, mid + 1 + slideAmt, screenWidth(), mid + 1 + slideAmt);
		gfx.setColor(0xc0ef);
		gfx.drawLine(0, mid - 2 - slideAmt, screenWidth(), mid - 2 - slideAmt);
		gfx.drawLine(0, mid + 2 + slideAmt, screenWidth(), mid + 2 + slideAmt);
		Image img = menuSheet.getImage(21);
		if (style == 2) img = menuSheet.getImage(22);
		int h = img.getHeight(), w = img.getWidth();
		switch (style) {
		case 1:
			gfx.setColor(0x1831);
			gfx.fillRect(0, mid + 3 + slideAmt, screenWidth(), h);
			gfx.fillRect(0, mid - 2 - slideAmt - h, screenWidth(), h);
			gfx.drawImage(img, 0, mid + 2 + slideAmt, Graphics.TOP | Graphics.LEFT);
			GameCanvas.drawSpriteMirrored(img, screenWidth() - w, mid + 2 + slideAmt, 20);
			ImageUtil.drawTransformed(img, screenWidth() - w, mid - 1 - slideAmt - h, Sprite.TRANS_MIRROR_ROT90);
			GameCanvas.drawSpriteFlippedVertically(img, 0, mid - 1 - slideAmt - h, 20);
			break;
		case 2:
			gfx.drawImage(img, 0, mid - 2 - slideAmt, Graphics.TOP | Graphics.LEFT);
			GameCanvas.drawSpriteMirrored(img, screenWidth() - w, mid - 2 - slideAmt, 20);
			GameCanvas.drawSpriteFlippedVertically(img, 0, mid + 3 + slideAmt - h, 20);
			GameCanvas.drawSprite(img, screenWidth() - w, mid + 3 + slideAmt - h, Sprite.TRANS_ROT180);
			break;
		}
		if (phase == 0) slideAmt += 10;
		else if (phase == 1) slideAmt -= 10;
		if (slideAmt >= targetY - 2 && phase == 0) {
			slideAmt = targetY - 2;
			return true;
		} else if (slideAmt <= 0 && phase == 1) {
			slideAmt = 0;
			return true;
		}
		return false;
	}

	/**
	 * Same animation with its own dialogSlideAmt, driven by dialogPhase. Opening stops at targetY
	 * - 2 and marks the dialog shown; with targetY 15 that takes two frames (10, then 13). When
	 * closing reaches 0 it clears the notice flags. In state 16 it applies the reset when choice 1
	 * was taken, using loadSettings(true) and then board.saveState. It returns true only on that
	 * closing frame.
	 */
	private boolean slideDialog(Graphics gfx, int mid, int targetY) {
		gfx.setColor(0);
		gfx.fillRect(0, mid - 2 - dialogSlideAmt, screenWidth(), dialogSlideAmt + 2);
		gfx.fillRect(0, mid, screenWidth(), dialogSlideAmt + 2);
		gfx.setColor(0x12284e);
		gfx.drawLine(0, mid - 1 - dialogSlideAmt, screenWidth(), mid - 1 - dialogSlideAmt);
		gfx.drawLine(0, mid + 1 + dialogSlideAmt, screenWidth(), mid + 1 + dialogSlideAmt);
		gfx.setColor(0xc0ef);
		gfx.drawLine(0, mid - 2 - dialogSlideAmt, screenWidth(), mid - 2 - dialogSlideAmt);
		gfx.drawLine(0, mid + 2 + dialogSlideAmt, screenWidth(), mid + 2 + dialogSlideAmt);
		switch (dialogPhase) {
		case 0:
			dialogSlideAmt += 10;
			if (dialogSlideAmt >= targetY - 2) {
				dialogSlideAmt = targetY - 2;
				dialogPhase = 2;
			}
			break;
		case 1:
			dialogSlideAmt -= 10;
			if (dialogSlideAmt <= 0) {
				showDeleteNotice = false;
				dialogPhase = 0;
				showNoneSaved = false;
				switch (currentState) {
				case 16:
					showNote = false;
					showInfo = false;
					if (showConfirm) {
						showConfirm = false;
						if (dialogChoice == 1) {
							dialogChoice = 0;
							loadSettings(true);
							board.saveState();
						}
					}
					return true;
				case 18:
					// An empty list after a deletion also closes the saved-entries panel.
					if (itemCount == 0) menuState = 1;
					break;
				}
				return true;
			}
			break;
		case 2:
			gfx.setColor(0xffffff);
			// Only the texts for states 21 and 18 are drawn here; the options dialogs draw their
			// own text after this call.
			switch (currentState) {
			case 21:
				gfx.drawString("\u6CA1\u6709\u622A\u56FE\uFF01", screenWidth() / 2, mid - 9, Graphics.TOP | Graphics.HCENTER);
				tickHint();
				return false;
			case 18:
				if (showDeleteNotice) {
					gfx.drawString("\u5220\u9664\u6210\u529F\uFF01", screenWidth() / 2, mid - 9, Graphics.TOP | Graphics.HCENTER);
					tickHint();
				}
				return false;
			}
			break;
		}
		return false;
	}

	/**
	 * Keeps a hint dialog up for 21 frames, then switches it to closing. It must be called once
	 * per frame while the dialog is shown.
	 */
	private void tickHint() {
		dialogTicks++;
		if (dialogTicks > 20) {
			dialogTicks = 0;
			dialogPhase = 1;
		}
	}

	/**
	 * Flips tricksOn and stores it at once in field 254433, the same field loadSettings reads.
	 */
	private static void toggleTricks() {
		GameCanvas.writeBits((tricksOn = !tricksOn) ? 1 : 0, 254433, 0);
		GameCanvas.saveRecord();
	}

	/**
	 * Stores tileStyle in field 255012, which loadSettings reads back.
	 */
	private void saveSettings() {
		GameCanvas.writeBits(board.tileStyle, 255012, 0);
		GameCanvas.saveRecord();
	}

	/**
	 * Reads saved progress into the board. When progressFlags is zero, whether read or forced by
	 * reset, every field takes its fresh default (score 1000, ownedStyles 1, trickLevel -1,
	 * tileStyle 0) instead of reading the record. Only landscape and the first-run marker are read
	 * in every case. It ends with level 0 and a map marker refresh.
	 */
	private void loadSettings(boolean reset) {
		board.progressFlags = reset ? 0 : GameCanvas.readBits(254724, 0);
		// A zero in record field 1 marks a first run. landscape then defaults to true and the field
		// is written, so the default applies only once.
		landscape = GameCanvas.readBits(1, 0) == 0 ? true : GameCanvas.readBits(254417, 0) > 0;
		if (GameCanvas.readBits(1, 0) == 0) {
			GameCanvas.writeBits(2, 1, 0);
			board.saveLayout();
		}
		tricksOn = board.progressFlags != 0 && GameCanvas.readBits(254433, 0) > 0;
		GameBoard.journeyCleared = board.progressFlags != 0 && GameCanvas.readBits(254449, 0) > 0;
		board.highestLevel = board.progressFlags == 0 ? 0 : GameCanvas.readBits(254468, 0);
		board.trickLevel = board.progressFlags == 0 ? -1 : GameCanvas.readBits(254532, 0);
		board.ownedStyles = board.progressFlags == 0 ? (byte) 1 : (byte) GameCanvas.readBits(254596, 0);
		board.spiritGauge = board.progressFlags == 0 ? 0 : GameCanvas.readBits(254660, 0);
		board.trickRewardBits = board.progressFlags == 0 ? (byte) 0 : (byte) GameCanvas.readBits(254785, 0);
		board.storyStage = board.progressFlags == 0 ? 0 : GameCanvas.readBits(254804, 0);
		board.score = board.progressFlags == 0 ? 1000 : GameCanvas.readBits(254868, 0);
		board.lifeDebt = board.progressFlags != 0 && GameCanvas.readBits(254929, 0) > 0;
		board.debtLevel = board.progressFlags == 0 ? 0 : GameCanvas.readBits(254948, 0);
		board.tileStyle = board.progressFlags == 0 ? 0 : GameCanvas.readBits(255012, 0);
		board.titleCount = board.progressFlags == 0 ? 0 : GameCanvas.readBits(255076, 0);
		board.highestLevelWon = board.progressFlags != 0 && GameCanvas.readBits(255521, 0) > 0;
		board.level = 0;
		board.updateMapMarkers();
	}

	/**
	 * Starts with currentState -1, for which paint draws nothing until a pending state is applied.
	 */
	public GameScreen(GameCanvas canvas) {
		currentState = -1;
	}
}
