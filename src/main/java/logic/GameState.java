package logic;

import com.dralatec.graphics.ImageUtil;
import com.dralatec.pub.GameCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Rules engine (Chinese Official rules): the wall, hands held as unary suit masks (4 bits per
 * rank, n copies = (1 << n) - 1), the win test, scoring through Fans, and the tile drawing.
 * Tile byte = suit << 4 | rank; meld code = kind << 8 | tile (1 chow, 2 pung, 3 kong, +2048
 * concealed).
 */
public final class GameState {

    /** Fewest fans a win needs. */
    static final int MIN_FAN = 8;

    /**
     * phase 1 means seat 1 owes a discard. drawFromWall and rebuildHand set it, and only for seat
     * 1.
     */
    public static int currentSeat, dealer, winnerSeat = -1, phase, pendingMove = -1, scoredSeat;
    /** The wall; live tiles are pile[first..last], replacement tiles come from the last end. */
    public static byte[] pile = new byte[136];
    public static int first, last;
    /** Tile drawn by the seat to move: 0 not drawn yet, -1 none (turn after a claim). */
    public static byte drawnTile;
    public static int drawnSuit, drawnRank;
    /** Seat 1's concealed tiles, sorted, without the drawn tile. */
    public static byte[] hand = new byte[14];
    public static int handSize;
    public static byte[] discardTiles = new byte[136], moveLog = new byte[136];
    public static int moveLogSize;
    /** All discarded tiles, as unary suit masks. */
    public static long[] discardMasks = new long[4];
    public static int claimResult, claimFlags, winKind, fanTotal, handCode;
    public static int[] fanCounts = new int[81], fanValues = new int[6480], winGroups = new int[5];
    public static long[] winMasks = new long[4];
    public static byte[] winTiles = new byte[14];
    public static boolean kongPending;
    static Slot[] seats;

    /** Builds and shuffles a new wall and clears the hand's state. */
    public static void reset() {
        // 34 valid tiles (three suits of 9 ranks, plus 7 honours in suit 3) times 4 copies fill
        // all 136 slots, so n ends at 136.
        int n = 0;
        for (int t = 1; t < 56; t++) {
            if (valid(t)) {
                for (int k = 0; k < 4; k++) pile[n++] = (byte) t;
            }
        }
        for (int i = n - 1; i > 0; i--) {
            // Fisher–Yates shuffle. nextRandom may be negative, so the remainder is negated into
            // 0..i.
            int j = GameCanvas.nextRandom() % (i + 1);
            if (j < 0) j = -j;
            byte b = pile[i];
            pile[i] = pile[j];
            pile[j] = b;
        }
        first = 0;
        last = n - 1;
        moveLogSize = claimFlags = claimResult = winKind = fanTotal = handCode = 0;
        drawnTile = 0;
        drawnSuit = drawnRank = phase = 0;
        pendingMove = scoredSeat = -1;
        for (int i = 0; i < 81; i++) fanCounts[i] = 0;
        for (int i = 0; i < 14; i++) winTiles[i] = 0;
        for (int i = 0; i < 5; i++) winGroups[i] = 0;
        for (int i = 0; i < 4; i++) discardMasks[i] = winMasks[i] = 0;
    }

    /**
     * Deals 13 tiles to each slot from the front of the wall, seat 1's also into hand[0..12].
     * With seat == 1 the tiles of the string (glyph chars, tile = c - 64) are forced into seat
     * 1's hand; tiles past the 13th are put where seat 1 will draw them.
     */
    public static void deal(Slot[] slots, int dealer, String tiles, int seat) {
        seats = slots;
        // Forced tiles are read only for seat 1 with a string. k keeps its place so that tiles
        // past the 13th are placed further below.
        int n = 0, len = seat == 1 && tiles != null ? tiles.length() : 0, k = 0;
        for (; k < len && n < 13; k++) {
            // Each forced tile is swapped to the wall's front so give() deals it next. A tile not
            // found in the wall is skipped.
            int j = find(tiles.charAt(k) - 64, first);
            if (j >= 0) {
                swap(j, first);
                give(slots[1], n++);
            }
        }
        for (int i = 0; i < 4; i++) {
            // Dealing starts with the dealer and goes down through the seats, (dealer - i) & 3,
            // since & binds looser than -. Seat 1 skips the n tiles it already got.
            int s = dealer - i & 3;
            for (int c = s == 1 ? n : 0; c < 13; c++) give(slots[s], c);
        }
        // Seat 1's draws sit every fourth tile from first, (dealer - 1) & 3 draws after the
        // dealer's, as long as no claim or kong shifts the order. Example: dealer 3 puts the first
        // forced draw at first + 2.
        for (int p = first + (dealer - 1 & 3); k < len && p <= last; k++, p += 4) {
            int j = find(tiles.charAt(k) - 64, p);
            if (j >= 0) swap(j, p);
        }
    }

    private static int find(int t, int from) {
        // Having valid(t) in the condition makes an invalid char find nothing.
        for (int j = from; valid(t) && j <= last; j++) {
            if (pile[j] == t) return j;
        }
        return -1;
    }

    private static void swap(int i, int j) {
        byte b = pile[i];
        pile[i] = pile[j];
        pile[j] = b;
    }

    private static void give(Slot s, int i) {
        byte t = pile[first++];
        s.hand[t >> 4] = addTile(s.hand[t >> 4], t);
        if (s.seat == 1) hand[i] = t;
    }

    /** Draws the next tile for currentSeat; after a kong (claimFlags & 4) from the wall's end. */
    public static void drawFromWall(byte p) {
        if (first > last) return;
        // A kong replacement comes from the back end and shrinks last; ordinary draws advance
        // first. Once first > last the wall is empty and nothing changes.
        drawnTile = pile[(claimFlags & 4) != 0 ? last-- : first++];
        drawnSuit = drawnTile >> 4;
        drawnRank = drawnTile & 15;
        phase = currentSeat == 1 ? 1 : 0;
    }

    /** Rebuilds hand[]/handSize from seat 1's masks; a full hand (3n + 2 tiles) must discard. */
    public static void rebuildHand(long[] masks) {
        handSize = 0;
        for (int t = 1; t < 56; t++) {
            // hand holds at most 14 tiles; further copies are dropped.
            for (int c = count(masks, t); c > 0 && handSize < 14; c--) hand[handSize++] = (byte) t;
        }
        // 3n + 2 tiles (14, or 11 with one meld) means a discard is owed.
        if (handSize % 3 == 2) phase = 1;
    }

    static boolean valid(int t) {
        // Numbered suits 0..2 (t < 48) have ranks 1..9 and honours (suit 3) have ranks 1..7. Rank
        // 0 is never a tile.
        int r = t & 15;
        return t > 0 && t < 56 && r > 0 && (t < 48 ? r < 10 : r < 8);
    }

    static int count(long[] m, int t) {
        // Each rank owns a 4-bit unary field, so one long holds ranks up to 15.
        return valid(t) ? COUNTS[(int) (m[t >> 4] >>> ((t & 15) << 2) & 15)] : 0;
    }

    /**
     * Set bits of a 4-bit field: unary 0b0111 (7) gives 3 copies.
     */
    static final int[] COUNTS = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};

    static int size(long[] m) {
        int n = 0;
        for (int t = 1; t < 56; t++) n += count(m, t);
        return n;
    }

    /** Adds one copy of rank tile & 15 (saturates at 4). */
    public static long addTile(long mask, int tile) {
        // Shifting the field left and setting bit 0 adds one copy: 0b0011 becomes 0b0111. From
        // 0b1111 the fifth bit is masked off, so four stays four.
        int s = (tile & 15) << 2;
        return mask | ((mask >>> s & 15) << 1 | 1) << s & 15L << s;
    }

    public static long removeTile(long mask, int tile) {
        int s = (tile & 15) << 2;
        // Shifting the field right drops one copy: 0b0111 becomes 0b0011, and an empty field stays
        // 0.
        return mask & ~(15L << s) | (mask >>> s & 15) >> 1 << s;
    }

    /** Removes, per rank, as many copies as the unary field of the second mask holds. */
    public static long removeTiles(long mask, long unary) {
        for (int r = 1; r < 16; r++) {
            // Passing the rank r as a tile works because removeTile only reads tile & 15.
            for (int c = COUNTS[(int) (unary >>> (r << 2) & 15)]; c > 0; c--) mask = removeTile(mask, r);
        }
        return mask;
    }

    /** Bit s set iff a chow s, s+1, s+2 can be made with rank and two tiles of the suit mask. */
    public static int chowStarts(long mask, int rank) {
        int bits = 0;
        // Starts run from rank - 2 up to rank, never below 1 or above 7, so the chow stays within
        // 1..9. Only bit 0 of each field is tested, i.e. at least one copy. Example: rank 5 with 3
        // and 4 held sets bit 3.
        for (int s = Math.max(1, rank - 2); s <= rank && s <= 7; s++) {
            boolean ok = true;
            for (int r = s; r < s + 3; r++) {
                if (r != rank && (mask >>> (r << 2) & 1) == 0) ok = false;
            }
            if (ok) bits |= 1 << s;
        }
        return bits;
    }

    public static int countOptions(long mask) {
        int n = 0;
        // Clearing the lowest set bit each pass counts the set bits.
        for (; mask != 0; mask &= mask - 1) n++;
        return n;
    }

    public static int firstOption(long mask) {
        // Returns 63 when no bit below 63 is set, including for 0.
        int i = 0;
        while (i < 63 && (mask >>> i & 1) == 0) i++;
        return i;
    }

    /** Bit t for every tile t held four times. */
    public static long findConcealedKongs(Slot s) {
        long bits = 0;
        for (int t = 1; t < 56; t++) {
            if (count(s.hand, t) == 4) bits |= 1L << t;
        }
        return bits;
    }

    /** Bit n for every exposed pung melds[n] whose fourth tile is in the hand. */
    public static int findAddedKongs(Slot s, int tile) {
        int bits = 0;
        for (int n = 1; n <= s.meldCount; n++) {
            // 0xF00 also covers the concealed flag, so only exposed pungs (512) match; kongs (768)
            // do not.
            if ((s.melds[n] & 0xF00) == 512 && count(s.hand, s.melds[n] & 255) > 0) bits |= 1 << n;
        }
        return bits;
    }

    /**
     * claimResult = 1 iff masks + tile is a complete hand worth at least MIN_FAN, counting the
     * board's specials. The owner (melds, seat wind, self-draw) is the slot holding these masks,
     * else seat 1.
     */
    public static void checkWin(long[] masks, int tile, int mode) {
        claimResult = 0;
        // with() returns null for a fifth copy or when the count is not 3m + 2.
        long[] m = with(masks, tile);
        if (m == null) return;
        Slot s = owner(masks);
        // Only without seats is the shape tested alone. Example: 11 tiles gives (14 - 11) / 3 = 1
        // meld.
        if (s == null) {
            if (Fans.complete(m, (14 - size(m)) / 3)) claimResult = 1;
            return;
        }
        boolean self = s.seat == currentSeat;
        // Bonus fans count only when the hand itself scores above zero.
        int v = score(s, m, tile, flags(tile, self), new int[81], null);
        if (v > 0 && v + bonus(s, tile, self) >= MIN_FAN) claimResult = 1;
    }

    /** The board's extra fans: 天听 32, 天和/地和 (no own discard, no melds) 158, 人和 108. */
    private static int bonus(Slot s, int tile, boolean self) {
        // dealt starts at 1 when the claimed discard is not logged yet, so that discard is counted
        // once either way.
        int own = 0, dealt = !self && !logged(tile) ? 1 : 0, b = s.heavenlyReady > 0 ? 32 : 0;
        for (int i = 0; i < moveLogSize; i++) {
            own += (moveLog[i] & 15) == s.seat ? 1 : 0;
            dealt += (moveLog[i] & 15) == dealer ? 1 : 0;
        }
        // Melds of any seat count too, so 158 needs no meld anywhere at the table.
        for (int i = 0; i < 4; i++) own += seats[i] != null ? seats[i].meldCount : 0;
        if (self && own == 0) b += 158;
        // 108 needs a claim of the dealer's discard while the dealer has discarded exactly once.
        return !self && currentSeat == dealer && dealt == 1 ? b + 108 : b;
    }

    /** The discard now being claimed is already in the log. */
    private static boolean logged(int tile) {
        int n = moveLogSize - 1;
        // 0x4F keeps the seat bits and bit 64. Bit 64 must be clear, since claimed discards carry
        // it (see visible).
        return n >= 0 && (moveLog[n] & 0x4F) == currentSeat && discardTiles[n] == tile;
    }

    /** masks plus one tile, or null if that is not 14 - 3m tiles. */
    static long[] with(long[] masks, int tile) {
        if (!valid(tile) || count(masks, tile) == 4) return null;
        long[] m = new long[4];
        // The copy leaves the caller's masks unchanged.
        for (int i = 0; i < 4; i++) m[i] = masks[i];
        m[tile >> 4] = addTile(m[tile >> 4], tile);
        return size(m) % 3 == 2 ? m : null;
    }

    private static Slot owner(long[] masks) {
        if (seats == null) return null;
        for (int i = 0; i < 4; i++) {
            // Matching is by array identity, so a copy of a seat's hand falls through to seat 1.
            if (seats[i] != null && seats[i].hand == masks) return seats[i];
        }
        return seats[1];
    }

    /**
     * Fans flags: 1 self-drawn, 2 wall empty, 4 kong, 8 the three other copies are shown (a
     * discard being claimed is not counted, whether or not it is logged yet).
     */
    static int flags(int tile, boolean self) {
        // Once logged, the claimed discard counts as visible. Taking it off keeps flag 8 to the
        // three other copies.
        int v = visible(tile) - (!self && logged(tile) ? 1 : 0);
        return (self ? 1 : 0) | (first > last ? 2 : 0) | claimFlags & 4 | (v >= 3 ? 8 : 0);
    }

    /** Copies of tile shown on the table: unclaimed discards and exposed melds. */
    static int visible(int tile) {
        int n = count(discardMasks, tile);
        for (int i = 0; i < moveLogSize; i++) {
            // A claimed discard sits in discardMasks and in the claimer's meld, so it is taken off
            // here to count once.
            if (discardTiles[i] == tile && (moveLog[i] & 64) != 0) n--;
        }
        for (int i = 0; seats != null && i < 4; i++) {
            for (int k = 1; seats[i] != null && k <= seats[i].meldCount; k++) {
                int c = seats[i].melds[k], t = c & 255;
                // Concealed kongs (2048 and up) are hidden. A chow adds 1 when tile is among
                // t..t+2; a pung (2 << 8) adds 3 and a kong (3 << 8) adds 4.
                if (c < 2048) n += c < 512 ? (tile >= t && tile < t + 3 ? 1 : 0) : t == tile ? (c >> 8) + 1 : 0;
            }
        }
        return n;
    }

    static int score(Slot s, long[] m, int tile, int flags, int[] out, int[] groups) {
        // Seat wind is the seat's distance from the dealer, (dealer - seat) & 3.
        return Fans.score(m, s.melds, s.meldCount, tile, flags, dealer - s.seat & 3, 0, out, groups);
    }

    /** Scores the win of winner with tile (kind 1 discard, 2 self-drawn, | claimFlags). */
    public static void scoreWin(Slot winner, int tile, int kind) {
        long[] m = with(winner.hand, tile);
        if (m == null) return;
        int[] g = new int[5];
        int f = flags(tile, (kind & 2) != 0);
        fanTotal = score(winner, m, tile, f, fanCounts, g);
        winKind = kind;
        scoredSeat = winner.seat;
        handCode = g[0] != 0 ? 1 : 2;
        for (int i = 0; i < 5; i++) winGroups[i] = g[i];
        int n = 0;
        for (int t = 1; t < 56; t++) {
            // winTiles holds the concealed tiles in tile order, then the winning tile, padded with
            // zeros to 14.
            for (int c = count(winner.hand, t); c > 0 && n < 13; c--) winTiles[n++] = (byte) t;
        }
        winTiles[n++] = (byte) tile;
        while (n < 14) winTiles[n++] = 0;
        for (int i = 0; i < 4; i++) winMasks[i] = m[i];
        if (winner.seat == 1) {
            for (int i = 0; i < 14; i++) hand[i] = winTiles[i];
        }
    }

    /** Tenpai test: some tile completes masks (13 - 3m tiles). */
    public static boolean isReadyHand(long[] masks, boolean concealed) {
        for (int t = 1; t < 56; t++) {
            // with() rejects fifth copies, so waiting on a tile held four times does not count.
            long[] m = with(masks, t);
            if (m != null && Fans.complete(m, (14 - size(m)) / 3)) return true;
        }
        return false;
    }

    /** For 14 - 3m tiles: bit t set iff discarding t leaves a ready hand. */
    public static long findReadyDiscards(long[] masks, boolean concealed) {
        long bits = 0;
        long[] m = new long[4];
        for (int t = 1; t < 56; t++) {
            if (count(masks, t) == 0) continue;
            for (int i = 0; i < 4; i++) m[i] = masks[i];
            m[t >> 4] = removeTile(m[t >> 4], t);
            if (isReadyHand(m, concealed)) bits |= 1L << t;
        }
        return bits;
    }

    /** Data entry 0 of the faceplate sheet: 80 unsigned bytes, byte t - 1 = value of fan t. */
    public static void loadFanValues(DataInputStream in) {
        try {
            // Fan t's value goes to fanValues[(t - 1) * 81]; 80 fans times 81 fill all 6480
            // entries. A read error stops the loop and leaves the later values as they were.
            for (int t = 1; t <= 80; t++) fanValues[(t - 1) * 81] = in.readUnsignedByte();
        } catch (Exception e) {
        }
    }

    // [start] drawing
    public static int tileWidth, tileHeight, tileStep;
    /** Face-down tile frames (one per style, stacked vertically) of the current set. */
    public static Image tileSheet;
    private static Image faces, body;
    private static int faceW, faceH, faceX, faceY, style;

    /** Face glyph sheet: 9 columns (rank) by 4 rows (suit). */
    public static void initSprites(Image img, int w, int h) {
        faces = img;
        faceW = w;
        faceH = h;
    }

    /** Tile body and back (one frame per style), tile size, step, face offset a, b, style. */
    public static void initFrames(Image front, Image back, int w, int h, int step, int a, int b, int s) {
        body = front;
        tileSheet = back;
        tileWidth = w;
        tileHeight = h;
        tileStep = step;
        faceX = a;
        faceY = b;
        style = s;
    }

    private static void region(Image img, int sx, int sy, int w, int h, int tr, int x, int y) {
        if (img != null) ImageUtil.drawRegion(img, x, y, sx, sy, w, h, tr);
    }

    /** One face-up tile, top left at (x, y). */
    public static void drawTile(int tile, int x, int y) {
        if (!valid(tile)) return;
        region(body, 0, style * tileHeight, tileWidth, tileHeight, Sprite.TRANS_NONE, x, y);
        // The face sheet column is rank - 1 and the row is the suit. The face is drawn over the
        // body at (faceX, faceY).
        region(faces, ((tile & 15) - 1) * faceW, (tile >> 4) * faceH, faceW, faceH, Sprite.TRANS_NONE, x + faceX, y + faceY);
    }

    /** One face-down tile. */
    public static void drawCover(int tile, int x, int y) {
        region(tileSheet, 0, style * tileHeight, tileWidth, tileHeight, Sprite.TRANS_NONE, x, y);
    }

    /** tiles[0..count-1] in a row, the cursor tile raised; returns the cursor tile's x or -1. */
    public static int drawRow(byte[] tiles, int count, int cursor, int x, int y) {
        // The cursor tile is raised 4 pixels.
        for (int i = 0; i < count; i++) drawTile(tiles[i], x + i * tileStep, i == cursor ? y - 4 : y);
        return cursor >= 0 && cursor < count ? x + cursor * tileStep : -1;
    }

    /** A meld code (or a pair code: the bare tile) as a group of tiles. */
    public static void drawMeld(int code, int x, int y, boolean b) {
        // kind is taken from bits 8-9 only, so a concealed kong (2048 | 768) still reads 3. Kind
        // 0, a pair, draws two tiles.
        int t = code & 255, kind = code >> 8 & 3;
        for (int i = 0; i < (kind == 0 ? 2 : 3); i++) drawTile(kind == 1 ? t + i : t, x + i * tileStep, y);
        if (kind == 3) {
            // A kong's fourth tile sits 4 pixels up on the middle tile, face down when concealed.
            if ((code & 2048) != 0) drawCover(t, x + tileStep, y - 4);
            else drawTile(t, x + tileStep, y - 4);
        }
    }

    /** A side seat's tile lying sideways; seat 0 (right) reads from the left, mirrored from the right. */
    private static void drawSide(int tile, int x, int y, boolean mirrored, boolean back) {
        // A quarter turn swaps width and height, so the face offsets trade axes and are measured
        // from the far edge on the turned side.
        int w = tileWidth, h = tileHeight, tr = mirrored ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
        region(back ? tileSheet : body, 0, style * h, w, h, tr, x, y);
        if (back || !valid(tile)) return;
        region(faces, ((tile & 15) - 1) * faceW, (tile >> 4) * faceH, faceW, faceH, tr,
                mirrored ? x + h - faceY - faceH : x + faceY, mirrored ? y + faceX : y + w - faceX - faceW);
    }

    public static void drawSideMeld(int code, int x, int y, boolean b, boolean mirrored) {
        int t = code & 255, kind = code >> 8 & 3;
        // Side tiles overlap by 2 pixels, a step of tileWidth - 2.
        for (int i = 0; i < 3; i++) drawSide(kind == 1 ? t + i : t, x, y + i * (tileWidth - 2), mirrored, false);
        // A kong's fourth tile is shifted 4 pixels sideways beside the second tile, face down when
        // concealed.
        if (kind == 3) drawSide(t, mirrored ? x + 4 : x - 4, y + tileWidth - 2, mirrored, (code & 2048) != 0);
    }

    /** A revealed hand from its masks, face up, left to right. */
    public static void drawHand(long[] masks, int x, int y) {
        for (int t = 1; t < 56; t++) {
            for (int c = count(masks, t); c > 0; c--, x += tileStep) drawTile(t, x, y);
        }
    }

    /** A revealed side seat's hand from its masks, top to bottom. */
    public static void drawSideHand(long[] masks, int x, int y, boolean mirrored) {
        for (int t = 1; t < 56; t++) {
            for (int c = count(masks, t); c > 0; c--, y += tileWidth - 2) drawSide(t, x, y, mirrored, false);
        }
    }

    public static void drawSideTile(int tile, int x, int y, boolean mirrored) {
        drawSide(tile, x, y, mirrored, false);
    }

    /** Called before a shown hand's 14 tiles with winMasks; the tiles need nothing more. */
    public static void setMasks(long[] masks) {
    }
    // [end] drawing
}
