package game;

import com.dralatec.pub.TextLines;
import com.dralatec.pub.GameCanvas;
import logic.GameState;
import logic.Slot;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends Canvas implements Runnable {
    private GameScreen resources;
    private int state;
    private static int screenId;
    private int moveCount;
    private int nextState;
    private static int animFrame;
    private static int blinkTimer;
    private static int timer;
    private static int animFrame2;
    private Slot[] slots;
    public static Slot player;
    public static int cursor3;
    byte mode;
    int level;
    int bonus2;
    private int direction;
    private int cursorCol;
    int cellCount2;
    public static int bonus3;
    int bonusCount;
    private int aiSkill;
    public boolean dirty2;
    int credits;
    int score;
    int bonus4;
    int eventFlags;
    byte first;
    int last;
    private int bonusLeft;
    private boolean awaitingInput;
    boolean confirmed2;
    private boolean helpShown;
    boolean ready2;
    public static boolean soundOn2;
    public static boolean paused;
    private boolean[] done;
    TextLines textRenderer;
    private int offsetX;
    private int offsetY;
    private byte[] discards;
    private int charIndex;
    private boolean autoPlay;
    private long legalMask;
    private int flags2;
    private int legalMaskShort;
    private int cellIndex;
    private long deadline;
    private int animLeft;
    private int advanceCount;
    private boolean armed;
    private byte lastDiscardTile;
    private byte chosenTile;
    private int cursorX;
    private int moveCode;
    private int fadeSpeed;
    private int enemySide;
    private int drawKind;
    private static int[][] cardPosNormal;
    private static int[][] altDiscardPositions;

    private void drawCursorMenu(final Graphics graphics) {
        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
            case -5:
            case 53: {
                this.awaitingInput = false;
                this.helpShown = true;
                this.applySlotMove(GameBoard.player, GameScreen.cursorIndex, 4);
                break;
            }
            case -2:
            case 56: {
                do {
                    GameScreen.cursorIndex = GameCanvas.nextIndex(GameScreen.cursorIndex, 56, true);
                } while ((legalMask & 1L << GameScreen.cursorIndex) == 0x0L);
                break;
            }
            case -1:
            case 50: {
                do {
                    GameScreen.cursorIndex = GameCanvas.prevIndex(GameScreen.cursorIndex, 56, true);
                } while ((legalMask & 1L << GameScreen.cursorIndex) == 0x0L);
                break;
            }
        }
        this.loadImageSet((byte) 3);
        int cursorStep = 0;
        int currentX = (GameScreen.soundOn ? 80 : 88);
        int currentY = (GameScreen.soundOn ? 80 : 133);
        for (int i = 0; i < 3; ++i) {
            GameState.drawTile(GameScreen.cursorIndex, currentX + cursorStep + this.offsetX, currentY + this.offsetY);
            cursorStep += GameState.tileWidth;
        }
        GameScreen.drawClipped(GameState.tileSheet, GameState.tileWidth + currentX + this.offsetX, currentY - 5 + this.offsetY, 0, GameState.tileHeight * this.bonus2, GameState.tileWidth, GameState.tileHeight);
        final Image imageItem = GameScreen.faceSheet.getImage(10);
        graphics.drawImage(imageItem, GameState.tileWidth + currentX + (GameState.tileWidth - imageItem.getWidth()) / 2 + this.offsetX, currentY - 5 - imageItem.getHeight() - GameBoard.animFrame + this.offsetY, 20);
        GameCanvas.drawSpriteRotated(imageItem, GameState.tileWidth + currentX + (GameState.tileWidth - imageItem.getWidth()) / 2 + this.offsetX, currentY + GameState.tileHeight + GameBoard.animFrame + this.offsetY, 20);
        // Bobs the arrow markers by 0-3 pixels, one step per frame.
        GameBoard.animFrame = (GameBoard.animFrame + 1) % 4;
    }

    private void handleMenuKey2() {
        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
            case -7: {
                GameCanvas.playSfx(this.resources.sound7);
                this.awaitingInput = false;
                this.startNewTurn();
                break;
            }
            case -6:
            case -5:
            case 53: {
                this.awaitingInput = false;
                switch (this.cursorCol) {
                    case 2: {
                        if ((this.flags2 & 0x4) <= 0) {
                            break;
                        }
                        if (1 != GameState.currentSeat) {
                            this.applySlotMove(GameBoard.player, 0, 4);
                            break;
                        }
                        if (GameState.countOptions(this.legalMask) > 1) {
                            this.handleState(304);
                            break;
                        }
                        this.helpShown = true;
                        // With only one kong option the selector is skipped and that option is
                        // declared at once.
                        this.applySlotMove(GameBoard.player, GameState.firstOption(this.legalMask), 4);
                        break;
                    }
                    case 3: {
                        GameBoard.player.timer = -1;
                        this.autoPlay = false;
                        this.handleState(300);
                        break;
                    }
                    case 5: {
                        this.startNewTurn();
                        break;
                    }
                }
                break;
            }
            case -4:
            case 54: {
                GameCanvas.playSfx(null);
                // Moves right to the next enabled menu entry; past entry 5 it wraps to charIndex.
                for (int i = 1; i < 6; ++i) {
                    if (this.cursorCol + i > 5) {
                        this.cursorCol = this.charIndex;
                        break;
                    }
                    if (this.done[this.cursorCol + i]) {
                        this.cursorCol += i;
                        break;
                    }
                }
                break;
            }
            case -3:
            case 52: {
                GameCanvas.playSfx(null);
                // Moves left to the previous enabled entry; below entry 0 it wraps to entry 5,
                // even when that entry is not enabled.
                for (int i = 1; i < 6; ++i) {
                    if (this.cursorCol - i < 0) {
                        this.cursorCol = 5;
                        break;
                    }
                    if (this.done[this.cursorCol - i]) {
                        this.cursorCol -= i;
                        break;
                    }
                }
                break;
            }
        }
    }

    private void startNewTurn() {
        GameBoard.player.timer = 0;
        this.flags2 = 0;
        this.autoPlay = false;
        this.findCursorColumn();
        // Goes to the input state 300 unless a deadline is set and bonusLeft has gone below zero,
        // which leads to state 311.
        if (this.deadline <= 0L || this.bonusLeft >= 0) {
            this.handleState(300);
            return;
        }
        this.handleState(311);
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
                final Slot slot = GameBoard.player;
                final int suit = GameState.drawnSuit;
                slot.hand[suit] = GameState.addTile(slot.hand[suit], GameState.drawnTile);
            }
            int addedKongs = GameState.findAddedKongs(GameBoard.player, GameState.drawnTile);
            this.legalMask = GameState.findConcealedKongs(GameBoard.player);
            if (GameState.drawnTile > 0) {
                final Slot slot2 = GameBoard.player;
                final int suit2 = GameState.drawnSuit;
                slot2.hand[suit2] = GameState.removeTile(slot2.hand[suit2], GameState.drawnTile);
            }
            int meldIndex = 0;
            // Bit n of addedKongs marks an added kong on meld n; the tile of that meld is ORed
            // into the 64-bit mask the cursor steps through.
            while (addedKongs > 0) {
                if ((addedKongs & 0x1) == 0x1) {
                    this.legalMask |= 1L << GameBoard.player.melds[meldIndex];
                }
                addedKongs >>= 1;
                ++meldIndex;
            }
            // flags2 = 4 tells the action menu that a kong is offered; cellIndex -1 means there is
            // no discard to show.
            if (this.legalMask > 0L) {
                this.flags2 = 4;
                this.cellIndex = -1;
                return true;
            }
        }
        return false;
    }

    private boolean rollChance() {
        // With randomRange(0, 7) assumed inclusive, aiSkill 3 succeeds on 4 of 8 rolls; a negative
        // aiSkill never succeeds and 7 or more always does.
        if (GameCanvas.randomRange(0, 7) <= this.decoy) {
            return true;
        }
        return false;
    }

    private boolean tryAutoMoves() {
        // Pass 1: every other seat, counted from the seat after the discarder, may claim with the
        // widest check (31); the human seat is asked only when flags2 bit 8 is set.
        while (this.animLeft >= 1) {
            final int seat;
            if ((seat = GameState.currentSeat + this.animLeft & 0x3) == 1) {
                if ((this.flags2 & 0x8) == 0x8) {
                    --this.animLeft;
                    this.cellIndex = this.lastDiscardTile;
                    this.handleState(301);
                    return true;
                }
            } else if (this.rollChance()) {
                GameState.checkWin(this.slots[seat].hand, this.lastDiscardTile, 31);
                if (GameState.claimResult != 0) {
                    GameState.selected = seat;
                    GameState.applyClaim(this.slots[GameState.selected], this.lastDiscardTile, 1 | GameState.claimFlags);
                    this.queueMove(this.lastDiscardTile, 0, GameState.currentSeat, seat);
                    return true;
                }
            }
            --this.animLeft;
        }
        // Pass 2: pung or kong claims (33), skipping seats that are ready or out; the human seat
        // is asked when flags2 bit 2 or 4 is set.
        while (this.advanceCount >= 1) {
            final int seat = (GameState.currentSeat + this.advanceCount) & 0x3;
            if (!this.slots[seat].locked && !this.slots[seat].isOut) {
                if (seat == 1) {
                    if ((this.flags2 & 0x6) > 0) {
                        --this.advanceCount;
                        this.cellIndex = this.lastDiscardTile;
                        this.handleState(301);
                        return true;
                    }
                } else {
                    final byte claim;
                    if (this.rollChance() && ((claim = Slot.findClaim(this.slots[seat], this.lastDiscardTile, 33)) != -1 || Slot.claimCode > 0)) {
                        this.slots[seat].id = claim;
                        this.queueMove(this.lastDiscardTile, Slot.claimCode, GameState.currentSeat, seat);
                        // The claiming seat goes in bits 4-5 of the last log entry, and bit 64
                        // marks the entry as claimed.
                        GameState.moveLog[GameState.moveLogSize - 1] |= seat << 4;
                        GameState.moveLog[GameState.moveLogSize - 1] |= 64;
                        return true;
                    }
                }
            }
            --this.advanceCount;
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
                if ((this.flags2 & 0x1) == 0x1) {
                    this.armed = false;
                    this.cellIndex = this.lastDiscardTile;
                    this.handleState(301);
                    return true;
                }
            } else {
                if (!this.rollChance()) {
                    return false;
                }
                final byte claim;
                if ((claim = Slot.findClaim(this.slots[seat], this.lastDiscardTile, 49)) != -1) {
                    this.slots[seat].id = claim;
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
            this.findCursorColumn();
            GameState.sortSuits(slot.hand);
        }
    }

    private void setPendingTarget(final byte b) {
        // Clears bit 2 of claimFlags: setting it first guarantees it is on, so subtracting 4
        // always removes exactly that bit and leaves the other bits untouched.
        GameState.claimFlags = (GameState.claimFlags |= 4) - 4;
        this.chosenTile = b;
        if (GameState.currentSeat == 1) {
            this.discards[1] = this.chosenTile;
        }
        this.handleState(306);
    }

    private void beginTurn(final int seat) {
        GameState.currentSeat = seat;
        this.direction = GameState.currentSeat;
        GameState.drawnTile = 0;
        GameBoard.player.timer = 1;
        // When the wall is used up the round ends as a draw: claimSeat -1 means no seat won.
        if (GameState.first > GameState.last) {
            GameState.selected = -1;
            this.handleState(303);
            return;
        }
        this.handleState(300);
    }

    private void queueMove(final int cursorX, final int moveCode, final int fadeSpeed, final int enemySide) {
        this.cursorX = cursorX;
        this.moveCode = moveCode;
        this.fadeSpeed = fadeSpeed;
        this.enemySide = enemySide;
        this.drawKind = 3;
        if (this.moveCode > 0) {
            // Meld codes keep their kind in bits 8-9 (1 chow, 2 pung, 3 kong), so drawKind becomes
            // 0, 1 or 2; for a plain kong code 768 this is (3 - 1) & 3 = 2.
            this.drawKind = (((this.moveCode & 0x300) >> 8) - 1 & 0x3);
        } else if (this.fadeSpeed == this.enemySide) {
            this.drawKind = 4;
        }
        this.handleState(309);
    }

    private void advanceMoveState() {
        switch (this.drawKind) {
            case 2: {
                GameState.claimFlags |= 4;
                GameState.drawnTile = 0;
                // The other seats get a chance to claim the tile only when the current seat itself
                // upgraded a pung into kong 768; other kongs pass the turn straight on.
                if (GameState.currentSeat != this.enemySide || this.moveCode != 768) {
                    this.beginTurn(this.enemySide);
                    break;
                }
                // Let the other seats check the tile in the upgraded meld
                for (int i = 3; i >= 1; --i) {
                    final int seat = GameState.currentSeat + i & 0x3;
                    GameState.checkWin(this.slots[seat].hand, this.cursorX, 31);
                    if (GameState.claimResult == 0) {
                        continue;
                    }
                    if (seat == 1) {
                        this.flags2 = 8;
                        this.cellIndex = this.cursorX;
                        this.handleState(301);
                    } else {
                        GameState.selected = seat;
                        GameState.applyClaim(this.slots[GameState.selected], this.cursorX, 1 | GameState.claimFlags);
                        this.queueMove(this.cursorX, 0, GameState.currentSeat, seat);
                    }
                    return;
                }
                this.beginTurn(this.enemySide);
                break;
            }
            case 3:
            case 4: {
                this.handleState(305);
                break;
            }
            // Claimed chow, pung or open kong: the claimer takes the turn without drawing; an AI
            // seat discards its planned tile at once, the human waits for input.
            default: {
                GameState.currentSeat = this.enemySide;
                this.direction = GameState.currentSeat;
                if (GameState.currentSeat != 1) {
                    this.setPendingTarget(this.slots[GameState.currentSeat].id);
                    break;
                }
                this.handleState(300);
                break;
            }
        }
    }

    private void drawPieceSelector(final Graphics graphics) {
        switch (GameScreen.mapKey(GameCanvas.lastKey, false)) {
            case -5:
            case 53: {
                this.awaitingInput = false;
                this.lastDiscardTile = (byte) this.cellIndex;
                this.helpShown = true;
                this.applySlotMove(GameBoard.player, GameScreen.cursorIndex, 1);
                return;
            }
            case -2:
            case 56: {
                do {
                    GameScreen.cursorIndex = GameCanvas.nextIndex(GameScreen.cursorIndex, 8, true);
                } while ((this.legalMaskShort & 1 << GameScreen.cursorIndex) == 0x0);
                break;
            }
            case -1:
            case 50: {
                do {
                    GameScreen.cursorIndex = GameCanvas.prevIndex(GameScreen.cursorIndex, 8, true);
                } while ((this.legalMaskShort & 1 << GameScreen.cursorIndex) == 0x0);
                break;
            }
        }
        this.loadImageSet((byte) 3);
        GameState.drawTile(this.cellIndex, this.offsetX + (GameScreen.soundOn ? GameBoard.altDiscardPositions[GameState.currentSeat][0] : GameBoard.cardPosNormal[GameState.currentSeat][0]), this.offsetY + (GameScreen.soundOn ? GameBoard.altDiscardPositions[GameState.currentSeat][1] : GameBoard.cardPosNormal[GameState.currentSeat][1]));
        final int baseX = GameScreen.soundOn ? 80 : 88;
        final int baseY = GameScreen.soundOn ? 80 : 133;
        for (int i = 0; i < 3; ++i) {
            // Draws the chow as three ranks in a row in the discard's suit (high nibble kept),
            // starting at the cursor rank.
            GameState.drawTile((this.cellIndex & 0xF0) + GameScreen.cursorIndex + i, baseX + (GameState.tileWidth - 1) * i + this.offsetX, baseY + this.offsetY);
        }
        final Image imageItem = GameScreen.faceSheet.getImage(10);
        graphics.drawImage(imageItem, baseX + GameState.tileWidth + (GameState.tileWidth - imageItem.getWidth()) / 2 + this.offsetX, baseY - imageItem.getHeight() - GameBoard.animFrame + this.offsetY, 20);
        GameCanvas.drawSpriteRotated(imageItem, baseX + GameState.tileWidth + (GameState.tileWidth - imageItem.getWidth()) / 2 + this.offsetX, baseY + GameState.tileHeight + GameBoard.animFrame + this.offsetY, 20);
        GameBoard.animFrame = (GameBoard.animFrame + 1) % 4;
    }

    private void drawSlotIndicator() {
        final Image imageItem = GameScreen.mapSheet.getImage(5);
        // The HUD strip holds 11 frames of equal width; seats 0-2 use frames 8, 10 and 9, and seat
        // 3 uses the frame at index level.
        final int frameWidth = imageItem.getWidth() / 11;
        final int frameHeight = imageItem.getHeight() - 12;
        int frameX = 0;
        switch (GameState.selected) {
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
        GameScreen.drawClipped(imageItem, GameScreen.soundOn ? 165 : 110, 0, frameX, 0, frameWidth, frameHeight);
    }

}
