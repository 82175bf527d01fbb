package game;

import logic.Slot;
import logic.GameState;
import com.dralatec.graphics.ImageUtil;
import com.dralatec.pub.TextLines;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends Canvas implements Runnable {
	public static int sceneId;// selects the scene
	private static int flags;
	private static int cursorIndex3;
	private Slot[] slots;
	public static Slot player;
	public static int cursorIndex2;
	private int selection;
	private boolean active;
	private boolean dealFinished;
	private int[] columnX;
	private int[] heights;
	byte state;
	int subState;
	int bonus2;
	private int m_layout;
	int menuItem;
	int subMenuItem;
	public static int tick;
	int charIndex;
	int mapPhase;
	int selectedItem;
	byte lastDrawState;
	int scrollPos;
	int cursorPos;
	private boolean cursorVisible;
	private boolean revealAll;
	boolean redraw;
	private boolean showPanels;
	public static boolean pendingHeld;
	public static boolean pendingShown;
	public static boolean extraMode;
	TextLines textRenderer;
	private int offsetX;
	private int offsetY;
	private static int frameDelay;
	public static boolean debugMode;
	private long[][] handBits;
	// Face glyph offset (x, y) inside the tile body per image set 1..4 (GameState.initFrames a, b):
	// sets 1-3 are 13x20, 16x25, 16x25 tiles and set 4 is 21x33, showing a 14x19 glyph of sheet mj 19.
	private static int[] levelTable = {0, 1, 1, 1, 3};
	private static int[] spriteFrameData = {0, 1, 2, 2, 5};
	private int dealIndex;
	private boolean cleared;
	private int charCount;
	private int drawKind;

	private void drawStatePanel(Graphics g) {
		if (sceneId == 307)
			return;

		if (!refreshSquares)
			return;

		// Until the deal finishes, each call advances GameScreen.frameState by one step, so the
		// dealing animation is paced by the redraw rate, not by a timer.
		if (!dealFinished) {
			GameBoard parent = this;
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
							parent.slots[i].hand[0] = 0x0000000000000000L;
							parent.slots[i].hand[1] = 0x0000000000000000L;
							parent.slots[i].hand[2] = 0x0000000000000000L;
							parent.slots[i].hand[3] = 0x0000000000000000L;
							parent.slots[i].melds = null;
							// Each seat gets a fresh five-entry array; cards are read from index 1
							// upward, so index 0 is never used for a card and at most four cards
							// fit per seat.
							parent.slots[i].melds = new int[5];
							parent.slots[i].meldCount = 0;
							parent.slots[i].timer = 1;
							parent.slots[i].locked = false;
							parent.slots[i].visible = false;
							parent.slots[i].id = -1;
						}

						// A cleared game deals from line (dealIndex * 4 + 3) of the text table,
						// for example dealIndex 2 reads line 11; otherwise the fixed string is
						// used and the last argument is -1 instead of 1.
						if (parent.cleared) {
							GameState.deal(parent.slots, GameState.dealer, parent.textRenderer.getLine((parent.dealIndex << 2) + 3), 1);
						}
						else {
							GameState.deal(parent.slots, GameState.dealer, "uuuvvvwwwqqrrsstt", -1);
						}
						GameState.handSize = 0;
						parent.direction = GameState.phase;
						// 12 puts the pool cursor on the last card of a 13-card row, with no
						// selection made yet.
						cursor3 = 12;
						parent.autoTimer = -1;
						// bit string of the hand, built but not used
						for (i = 0; i < 4; i++) {
							String tmp = "";
							for (j = 0; j < 64; j++) {
								if ((parent.slots[1].hand[i] >> j & 1) == 0)
									tmp = "0" + tmp;
								else
									tmp = "1" + tmp;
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
						GameState.sortSuits(parent.slots[1].hand);
						GameScreen.animTick++;
						break dealing;

					case 5:
						parent.changeState(125);
						// Set only after changeState, so the next call takes the table-drawing
						// branch instead of the dealing branch.
						parent.dealFinished = true;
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
				int rowY = GameScreen.soundOn ? 204 : 287;

				parent.loadImageSet(GameScreen.soundOn ? (byte) 4 : (byte) 2);

				// Only the player's row (seat 1) is drawn face up during the deal.
				GameState.drawRow(GameState.hand, rowCards[1], -1, GameScreen.soundOn ? 12 : 3, rowY);
			}

			// flags is the number of back columns drawn; columnX and heights must hold at least
			// that many entries.
			for (int k = 0; k < flags; k++) {
				if (GameScreen.soundOn) {
					for (int nn = 0; nn < 3; nn++)
						ImageUtil.drawRegion(GameScreen.mjSheet.getImage(3), columnX[k], 3 + nn * 22, 0, 20 * bonus2, 13, 20, 3);
				}
				else {
					ImageUtil.drawRegion(GameScreen.mjSheet.getImage(3), columnX[k], 3, 0, 20 * bonus2, 13, 20, 3);
					Image img = GameScreen.mjSheet.getImage(0);
					// The strip holds six frames stacked vertically; bonus2 picks one of them and
					// must be in the range 0 to 5.
					int frameH = img.getHeight() / 6;
					int frameW = img.getWidth();
					GameScreen.drawClipped(img, 3, heights[k], 0, frameH * bonus2, frameW, frameH);
					ImageUtil.drawRegion(img, 229, heights[k], 0, frameH * bonus2, frameW, frameH, 2);
				}
			}
		}
		else {
			drawGroupSlots(g);
			drawTable(g);
			drawItemList(g);
		}
	}

	// Each seat's last discard lies at its discard spot until the seat discards again; a claimed
	// one (bit 64 on the seat's latest log entry) has left the table.
	private void drawTable(Graphics g) {
		if (!cursorLocked && sceneId == 305 && GameScreen.soundOn)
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
			GameState.drawTile(discards[s], offsetX + (GameScreen.soundOn ? altDiscardPositions[s][0] : cardPosNormal[s][0]), offsetY + (GameScreen.soundOn ? altDiscardPositions[s][1] : cardPosNormal[s][1]));
		}
	}

	private void drawItemList(Graphics g) {
		if (sceneId == 307)
			return;

		if (!cursorLocked && sceneId == 305 && GameScreen.soundOn)
			return;

		loadImageSet(GameScreen.soundOn ? (byte) 4 : (byte) 2);

		boolean bAlternative = false;
		switch (sceneId) {
			case 303:
			case 305:
			case 307:
				bAlternative = true;
		}// end switch

		// draw hand
		int handBaseY = GameScreen.soundOn ? 204 : 287;
		int handX = GameScreen.soundOn ? 12 : 3;
		int iy2 = GameScreen.soundOn ? 289 : 221;
		int spacing = GameScreen.soundOn ? 62 : 47;
		for (int i = 1; i <= player.meldCount; i++) {
			// mark the hand cards in scenes 202 to 204
			switch (sceneId) {
				case 202:
				case 203:
				case 204:
					// debugMode is set here only to mark the hand cards in these scenes, and it is
					// cleared again after the loop, so it never stays on between frames.
					debugMode = true;
			}// end switch
			// In scenes 303, 305 and 307 the Y position comes from charCount instead of the fixed
			// hand row.
			GameState.drawColumn(player.melds[i], handX + (i - 1) * spacing, bAlternative ? charCount : handBaseY, true);
			if (debugMode)
				GameScreen.drawClipped(GameScreen.faceSheet.getImage(14), handX + (i - 1) * spacing, handBaseY, 0, 0, GameState.tileWidth * 3 - 2, GameState.tileHeight);

		}
		debugMode = false;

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
					if (soundOn2 && (!optionChosen || cursorIndex3 < 0) || cursor3 != 13 - player.meldCount * 3) {
						if (GameState.drawnTile > 0) {
							int y_offset = cursor3 == 13 - player.meldCount * 3 ? -4 : 0;
							if (player.locked)
								GameState.drawCover(GameState.drawnTile, iy2, handBaseY);
							else
								GameState.drawTile(GameState.drawnTile, iy2, bAlternative ? charCount : handBaseY + y_offset);
						}
					}
					break;
				case 309:
					switch (drawKind) {
						case 3:
						case 4:
							if (GameState.cursorStep == 1) {
								if (GameState.drawnTile > 0)
									GameState.drawCover(GameState.drawnTile, iy2, handBaseY);
							}
							break;
					}// end switch
					break;
			}// end switch
		}

		// draw pool
		int cardX = 0;
		// When the pool row and the held groups together would pass 13, the last pool card is
		// drawn apart at iy2, so the row holds turn - 1 cards.
		if (GameState.handSize + player.meldCount * 3 > 13) {
			cardX = GameState.drawRow(GameState.hand, GameState.handSize - 1, GameState.phase == 1 && !player.locked ? cursor3 : -1, handX + player.meldCount * spacing, handBaseY);
			// the last pool card is drawn apart from the row
			if (soundOn2 && !optionChosen || cursor3 != 13 - player.meldCount * 3) {
				// Scene 305, and scene 309 with drawKind 3 or 4, show that card face down.
				if (sceneId != 305 && (sceneId != 309 || drawKind != 4 && drawKind != 3))
					GameState.drawTile(GameState.hand[GameState.handSize - 1], iy2, bAlternative ? charCount : handBaseY + (cursor3 == 13 - player.meldCount * 3 ? -4 : 0));
				else
					GameState.drawCover(GameState.hand[GameState.handSize - 1], iy2, bAlternative ? charCount : handBaseY);
			}
		}
		else
			cardX = GameState.drawRow(GameState.hand, GameState.handSize, GameState.phase == 1 && !player.locked ? cursor3 : -1, handX + player.meldCount * spacing, bAlternative ? charCount : handBaseY);

		boolean bMarkPending = false;
		switch (sceneId) {
			case 202:
			case 203:
			case 204:
				bMarkPending = true;
		}// end switch
		// Marked only while the cursor is off the pending slot.
		if (bMarkPending && cursor3 != 13 - player.meldCount * 3)
			GameScreen.drawClipped(GameScreen.faceSheet.getImage(14), iy2, handBaseY, 0, 0, GameScreen.soundOn ? 21 : 16, GameScreen.soundOn ? 33 : 25);

		if (sceneId == 300) {
			if (awaitingDiscard && (!player.locked || GameState.drawnTile > 0)) {
				int mx1 = 103;
				int my1 = 206;
				if (GameScreen.soundOn) {
					mx1 = 208;
					my1 = 110;
				}
				// The cursor sprite follows the offset so that it can be moved for animation.
				mx1 += offsetX;
				my1 += offsetY;

				g.drawImage(GameScreen.faceSheet.getImage(4), mx1, my1, Graphics.TOP | Graphics.LEFT);
			}
			if (GameState.phase == 1) {
				int ix2 = 110;
				int iy = 211;

				if (GameScreen.soundOn) {
					ix2 = 213;
					iy = 114;
				}
				ix2 += offsetX;
				iy += offsetY;

				loadImageSet(!GameScreen.soundOn ? (byte) 3 : (byte) 4);
				// When the player is locked, only the pending card is ever shown large, never the
				// card under the cursor.
				if (GameState.drawnTile > 0 && cursor3 == 13 - player.meldCount * 3 || player.locked) {
					if (GameState.drawnTile > 0)
						GameState.drawTile(GameState.drawnTile, ix2, iy);
				}
				else {
					GameState.drawTile(GameState.hand[cursor3], ix2, iy);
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
			activeY = GameScreen.soundOn ? 232 : 310;
			activeX = GameScreen.soundOn ? 294 : 225;
			Image img = GameScreen.faceSheet.getImage(10);
			// Cursor 13 marks the position past the row; otherwise the marker shows only when the
			// cursor is on the last card of the row.
			if (cursor3 == 13) {
				g.drawImage(img, cardX + activeX, activeY, Graphics.TOP | Graphics.LEFT);

			}
			else {
				if (GameState.handSize + player.meldCount * 3 > 13) {
					if (cursor3 == GameState.handSize - 1)
						g.drawImage(img, cardX + activeX, activeY, Graphics.TOP | Graphics.LEFT);
				}
				else {
					if (cursor3 == GameState.handSize)
						g.drawImage(img, cardX + activeX, activeY, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (cardX >= 0 && cursor3 < 13)
				g.drawImage(img, cardX + 3, activeY, Graphics.TOP | Graphics.LEFT);
		}

		// cursor
		if (sceneId == 204) {
			// On fire or select keys in scene 204, frameDelay takes the X of the last pool card,
			// or iy2 when drawRow returned a negative value.
			int key = GameScreen.mapKey(com.dralatec.pub.GameCanvas.lastKey, false);
			switch (key) {
				case -5:
				case -6:
				case 53:
					if (cardX < 0)
						frameCount = iy2;
					else
						frameCount = cardX;
					break;
			}// end switch
		}
	}

	private void drawGroupSlots(Graphics g) {
		if (!cursorLocked && sceneId == 305 && GameScreen.soundOn)
			return;

		int i = 0;
		int iy = 0, k = 0, p = 0;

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
			int gri = 0;
			switch (i) {
				case 0:
					gri = 0;
					break;
				case 1:
					gri = 3;
					break;
				case 2:
					gri = 2;
					break;
			}// end switch
			// All four rows are replaced each pass, so only the current seat's bits are copied and
			// the others stay zero.
			for (int l = 0; l < 4; l++)
				handBits[l] = new long[4];

			for (int l = 0; l < 4; l++)
				handBits[gri][l] = slots[gri].hand[l];

			for (k = 0; k < slots[gri].meldCount; k++) { // for each card of slot

				int card;
				int ix2;
				int iy_pos;
				if (GameScreen.soundOn) {
					loadImageSet((byte) 1);
					// Card indexes start at 1, matching the way hand cards are read.
					card = slots[gri].melds[k + 1];
					ix2 = startX + k * 38;
					iy_pos = iy + 3 + (wizardGroup ? 37 : 0);
				}
				else {
					switch (gri) {
						case 0:
							loadImageSet((byte) 2);
							// (k * 3) << 4 is 48 pixels per group, for example the third group (k
							// = 2) starts at Y 38 + 96 = 134.
							GameState.drawSideCard(slots[gri].melds[k + 1], 217, 38 + (k * 3 << 4), true, false);
							continue;
						case 2:
							loadImageSet((byte) 2);
							GameState.drawSideCard(slots[gri].melds[k + 1], 3, 38 + (k * 3 << 4), true, true);
							continue;
						case 3:
							loadImageSet((byte) 1);
							card = slots[gri].melds[k + 1];
							// This works out to 36 pixels per group: k = 2 gives 33 + 78 - 6 =
							// 105.
							ix2 = 33 + k * 3 * 13 - k * 3;
							iy_pos = wizardGroup ? 37 : 3;
							break;
						default:
							continue;
					}// end switch
				}

				GameState.drawColumn(card, ix2, iy_pos, true);
			}

			if (!blink) {
				if (GameScreen.soundOn) { // draw hand
					if (slots[gri].visible) {
						loadImageSet((byte) 1);
						GameState.drawHand(handBits[gri], startX + 38 * slots[gri].meldCount, iy + 3 + (wizardGroup ? 37 : 0));
					}
				}
				else {
					switch (gri) {
						case 0:
							if (slots[0].visible) {
								loadImageSet((byte) 2);
								GameState.drawBits(handBits[gri], 217, 38 + (slots[0].meldCount * 3 << 4), false);
							}
							break;
						case 2:
							if (slots[2].visible) {
								loadImageSet((byte) 2);
								GameState.drawBits(handBits[gri], 3, 38 + (slots[2].meldCount * 3 << 4), true);
							}
							break;
						case 3:
							if (slots[3].visible) {
								loadImageSet((byte) 1);
								GameState.drawHand(handBits[gri], 33 + 12 * (slots[gri].meldCount * 3), wizardGroup ? 37 : 3);
							}
							break;
					}// end switch
				}
				// card backs for the cards not yet shown
				for (p = 0; p < 13 - slots[gri].meldCount * 3; p++) {
					if (GameScreen.soundOn) {
						if (!slots[gri].visible)
							ImageUtil.drawRegion(GameScreen.mjSheet.getImage(3), startX + 38 * slots[gri].meldCount + p * 12, iy + 3 + (wizardGroup ? 37 : 0), 0, 20 * bonus2, 13, 20, 3);
					}
					else {
						switch (gri) {
							case 0:
								if (!slots[0].visible) {
									loadImageSet((byte) 2);
									ImageUtil.drawRegion(img, 229, 38 + (slots[0].meldCount * 3 << 4) + p * 14, 0, frameH * bonus2, frameW, frameH, 2);
								}
								break;
							case 2:
								if (!slots[2].visible) {
									loadImageSet((byte) 2);
									GameScreen.drawClipped(img, 3, 38 + (slots[2].meldCount * 3 << 4) + p * 14, 0, frameH * bonus2, frameW, frameH);
								}
								break;
							case 3:
								if (!slots[3].visible) {
									loadImageSet((byte) 1);
									ImageUtil.drawRegion(GameScreen.mjSheet.getImage(3), 33 + 12 * (slots[gri].meldCount * 3) + p * 12, 3, 0, 20 * bonus2, 13, 20, 3);
								}
								break;
						}// end switch
					}
				}
			}
			else {
				if (GameScreen.soundOn) { // draw hand
					loadImageSet((byte) 1);
					GameState.drawHand(handBits[gri], startX + 38 * slots[gri].meldCount, iy + 3 + (wizardGroup ? 37 : 0));
				}
				else {
					switch (gri) {
						case 0:
							loadImageSet((byte) 2);
							GameState.drawBits(handBits[gri], 217, 38 + (slots[0].meldCount * 3 << 4), false);
							break;
						case 2:
							loadImageSet((byte) 2);
							GameState.drawBits(handBits[gri], 3, 38 + (slots[2].meldCount * 3 << 4), true);
							break;
						case 3:
							loadImageSet((byte) 1);
							GameState.drawHand(handBits[gri], 33 + 12 * (slots[gri].meldCount * 3), wizardGroup ? 37 : 3);
							break;
					}// end switch
				}
			}
			iy += 22;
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
		// levelTable and spriteFrameData are indexed by id, so both need entries up to index 4.
		GameState.initFrames(img, sprite, img.getWidth(), img.getHeight() / 6, img.getWidth() - 1, levelTable[id], spriteFrameData[id], bonus2);
	}
}
