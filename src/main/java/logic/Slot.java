package logic;

/**
 * One seat: its concealed tiles (unary suit masks, without the drawn tile), its melds
 * (melds[1..meldCount]) and the computer player's choices, which it applies to its own hand.
 */
public final class Slot {

    /** Meld code of a computer seat's last claim or kong; 0 when it declined. */
    public static int claimCode;

    public int seat, meldCount, heavenlyReady, timer = 1;
    public long[] hand = new long[4];
    public int[] melds = new int[5];
    /** locked: declared ready; visible: hand shown face up. */
    public boolean locked, visible, announced, isOut;
    /** Tile this seat discards, -1 none. */
    public byte discardTile = -1;

    public Slot(game.GameBoard owner, int seat) {
        this.seat = seat;
    }

    /**
     * Computer turn: takes the drawn tile into the hand and returns the discard, or -1 after
     * declaring a kong (claimCode = its meld code, already applied). May declare ready.
     */
    public static byte chooseDiscard(Slot s, int drawnTile, int level) {
        claimCode = 0;
        // A seat that declared ready discards the drawn tile at once. Its hand stays as it was and
        // no kong is tried.
        if (s.locked && drawnTile > 0) return (byte) drawnTile;
        if (drawnTile > 0) s.hand[drawnTile >> 4] = GameState.addTile(s.hand[drawnTile >> 4], drawnTile);
        // pick sets pickShanten and pickWaits for the best discard; any kong must do at least as
        // well as that shanten.
        int d = pick(s), sh = pickShanten;
        for (int t = 1; t < 56 && !s.locked; t++) {
            int c = GameState.count(s.hand, t);
            // A concealed kong counts as a made set (3 - meldCount still to make) and is taken
            // only if no further from ready. 2816 = 2048 | 768.
            if (c == 4 && s.meldCount < 4 && shanten(take(s.hand, t, 4), 3 - s.meldCount) <= sh) {
                put(s.hand, take(s.hand, t, 4));
                return kong(s, ++s.meldCount, 2816 | t);
            }
            for (int n = 1; c > 0 && n <= s.meldCount; n++) {
                // An added kong leaves meldCount as it is and turns the pung 512 | t into 768 | t
                // in place.
                if (s.melds[n] == (512 | t) && shanten(take(s.hand, t, 1), 4 - s.meldCount) <= sh) {
                    put(s.hand, take(s.hand, t, 1));
                    return kong(s, n, 768 | t);
                }
            }
        }
        put(s.hand, take(s.hand, d, 1));
        // Ready is declared only above level 0, with at least 4 live winning tiles, and it also
        // shows the hand.
        if (level > 0 && sh == 0 && pickWaits >= 4) s.locked = s.visible = true;
        return (byte) d;
    }

    private static byte kong(Slot s, int n, int code) {
        s.melds[n] = claimCode = code;
        return -1;
    }

    /**
     * Computer claim of another seat's discard (mode 33: pung or kong, 49: chow). Applies the
     * meld and returns the discard, or -1 (a kong, or declined with claimCode = 0).
     */
    public static byte findClaim(Slot s, int tile, int mode) {
        claimCode = 0;
        if (s.locked || s.meldCount > 3 || !GameState.valid(tile)) return -1;
        int sh0 = shanten(s.hand, 4 - s.meldCount), c = GameState.count(s.hand, tile), r = tile & 15;
        // Kong on a discard needs three held, shanten no worse with one more set made, and a route
        // still open.
        if (mode == 33 && c == 3 && shanten(take(s.hand, tile, 3), 3 - s.meldCount) <= sh0 && route(s)) {
            put(s.hand, take(s.hand, tile, 3));
            return kong(s, ++s.meldCount, 768 | tile);
        }
        Slot best = null;
        int bestD = -1, bestSh = sh0, bestW = -1;
        // A pung tries one shape (k = 0). A chow tries the discard as lowest, middle and highest
        // tile (start = r, r - 1, r - 2).
        for (int k = mode == 33 ? 0 : 1; k < (mode == 33 ? 1 : 4); k++) {
            int start = r + 1 - k, code = 256 | tile - r + start;
            // Honours never chow, and starts outside 1..7 would run past rank 9.
            if (mode == 33 ? c < 2 : tile > 48 || start < 1 || start > 7) continue;
            Slot t = new Slot(null, s.seat);
            // take() builds new arrays, so s.hand is untouched until a candidate wins.
            t.hand = s.hand;
            for (int i = 0; i < 5; i++) t.melds[i] = s.melds[i];
            if (mode == 33) {
                t.hand = take(t.hand, tile, 2);
                code = 512 | tile;
            } else {
                for (int u = code & 255; u < (code & 255) + 3; u++) {
                    // A missing chow tile makes t.hand null and drops this shape.
                    if (u != tile) t.hand = GameState.count(t.hand, u) > 0 ? take(t.hand, u, 1) : null;
                    if (t.hand == null) break;
                }
                if (t.hand == null) continue;
            }
            t.melds[t.meldCount = s.meldCount + 1] = code;
            int d = pick(t);
            // A claim must lower shanten. Equal shanten only replaces an earlier candidate that
            // has fewer waits.
            if (pickShanten < bestSh || pickShanten == bestSh && best != null && pickWaits > bestW) {
                t.hand = take(t.hand, d, 1);
                // Ready after the discard needs some winning tile worth MIN_FAN; otherwise the
                // hand must keep a route.
                if (pickShanten == 0 ? pickWaits > 0 : route(t)) {
                    best = t;
                    bestD = d;
                    bestSh = pickShanten;
                    bestW = pickWaits;
                }
            }
        }
        if (best == null) return -1;
        put(s.hand, best.hand);
        s.melds[s.meldCount = best.meldCount] = claimCode = best.melds[best.meldCount];
        return (byte) bestD;
    }

    /** An open hand still heads for enough fans: one suit (with honours), or all pungs. */
    private static boolean route(Slot s) {
        int[] n = new int[4];
        boolean pungs = true;
        // Honours (n[3]) stay out of the suit count, so they fit any one-suit hand.
        for (int t = 1; t < 56; t++) n[t >> 4] += GameState.count(s.hand, t);
        for (int i = 1; i <= s.meldCount; i++) {
            n[(s.melds[i] & 255) >> 4] += 3;
            pungs &= (s.melds[i] & 0x300) != 256;
        }
        int max = Math.max(n[0], Math.max(n[1], n[2]));
        int pairs = 0, singles = 0;
        for (int t = 1; t < 56; t++) {
            int c = GameState.count(s.hand, t);
            if (c >= 2) pairs++;
            if (c == 1) singles++;
        }
        // One suit means at most one tile outside the largest numbered suit. All pungs means no
        // chow meld and at least two more pairs than singles.
        return n[0] + n[1] + n[2] - max <= 1 || pungs && pairs >= singles + 2;
    }

    static int pickShanten, pickWaits;

    /**
     * Best discard of a full hand (14 - 3m tiles): fewest steps from ready, then most live
     * tiles that help (when ready: that win with enough fans), then the least useful tile.
     * Avoids tiles that would complete a ready seat's shown hand.
     */
    static int pick(Slot s) {
        int best = 0, bestKey = Integer.MAX_VALUE;
        long[] m = new long[4];
        for (int t = 1; t < 56; t++) {
            if (GameState.count(s.hand, t) == 0) continue;
            long[] h = take(s.hand, t, 1);
            int sh = shanten(h, 4 - s.meldCount), w = 0;
            for (int u = 1; u < 56; u++) {
                // Live copies are 4 minus those held and those shown on the table.
                int left = 4 - GameState.count(h, u) - GameState.visible(u);
                if (left <= 0 || !near(h, u)) continue;
                for (int i = 0; i < 4; i++) m[i] = h[i];
                m[u >> 4] = GameState.addTile(m[u >> 4], u);
                // When not ready, u counts if it lowers shanten. When ready, u must complete the
                // hand and score MIN_FAN as a self-draw (flag 1).
                if (sh > 0 ? shanten(m, 4 - s.meldCount) < sh : Fans.complete(m, s.meldCount)
                        && GameState.score(s, m, u, 1, new int[81], null) >= GameState.MIN_FAN) w += left;
            }
            // The key orders by shanten (a tile feeding a ready seat adds 2), then waits capped at
            // 199, then worth 0..4 under the factor 8. Ties keep the lower tile. Example: shanten
            // 1, 12 waits, worth 2 gives (200 - 12) * 8 - 2 = 1502.
            int key = ((sh + (danger(s, t) ? 2 : 0)) * 200 - Math.min(w, 199)) * 8 - worth(s, t);
            if (key < bestKey) {
                bestKey = key;
                best = t;
                pickShanten = sh;
                pickWaits = w;
            }
        }
        return best;
    }

    private static boolean danger(Slot s, int t) {
        for (int i = 0; GameState.seats != null && i < 4; i++) {
            Slot o = GameState.seats[i];
            if (o != null && o != s && o.locked && GameState.with(o.hand, t) != null
                    && Fans.complete(GameState.with(o.hand, t), o.meldCount)) return true;
        }
        return false;
    }

    /** How readily a tile goes: lone winds first, then dragons/own wind, terminals, 2 and 8. */
    private static int worth(Slot s, int t) {
        int r = t & 15;
        // Higher worth is discarded sooner, since it is subtracted from the key. The value stays
        // within 0..4.
        if (t > 48) return r > 4 || r - 1 == (GameState.dealer - s.seat & 3) || r == 1 ? 3 : 4;
        return r == 1 || r == 9 ? 2 : r == 2 || r == 8 ? 1 : 0;
    }

    /** u can only help if it matches or neighbours (within 2 ranks) a tile of the hand. */
    private static boolean near(long[] h, int u) {
        if (GameState.count(h, u) > 0) return true;
        // Honours (u >= 48) have no neighbours, only exact matches.
        for (int d = -2; u < 48 && d <= 2; d++) {
            if (d != 0 && (u & 15) + d >= 1 && (u & 15) + d <= 9 && GameState.count(h, u + d) > 0) return true;
        }
        return false;
    }

    /** The slot's arrays are edited in place: the board may hold them. */
    private static void put(long[] to, long[] from) {
        for (int i = 0; i < 4; i++) to[i] = from[i];
    }

    /**
     * Returns a copy of h with n copies of t removed; removing past zero leaves 0.
     */
    static long[] take(long[] h, int t, int n) {
        long[] m = new long[4];
        for (int i = 0; i < 4; i++) m[i] = h[i];
        while (n-- > 0) m[t >> 4] = GameState.removeTile(m[t >> 4], t);
        return m;
    }

    /** Steps from ready: -1 complete, 0 ready; sets = sets still to make (4 - meldCount). */
    static int shanten(long[] h, int sets) {
        // dp[pair * 5 + sets] is the most partial sets over the suits so far, with -1 meaning
        // unreachable.
        int[] dp = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        for (int s = 0; s < 4; s++) {
            int[] t = suitTable(h[s], s == 3), nd = new int[10];
            for (int i = 0; i < 10; i++) nd[i] = -1;
            for (int a = 0; a < 10; a++) {
                for (int b = 0; dp[a] >= 0 && b < 10; b++) {
                    // Two suits' states combine only while they keep at most one pair and four
                    // sets.
                    int i = (a / 5 + b / 5) * 5 + a % 5 + b % 5;
                    if (t[b] >= 0 && a / 5 + b / 5 < 2 && a % 5 + b % 5 < 5) nd[i] = Math.max(nd[i], dp[a] + t[b]);
                }
            }
            dp = nd;
        }
        int best = 2 * sets;
        for (int i = 0; i < 10; i++) {
            int m = i % 5;
            // Each missing set costs 2, less 1 per partial (at most one per missing set), less 1
            // for a pair. Example: sets 4, 3 made, 1 partial and a pair gives 2 - 1 - 1 = 0,
            // ready; 4 made with a pair gives -1.
            if (dp[i] >= 0 && m <= sets) best = Math.min(best, 2 * (sets - m) - Math.min(dp[i], sets - m) - i / 5);
        }
        // Seven pairs is tried only with no melds: 6 - pairs, plus 1 per kind short of 7. A quad
        // counts as one pair. Example: 6 pairs among 7 kinds gives 0.
        if (sets == 4) {
            int pairs = 0, kinds = 0;
            for (int t = 1; t < 56; t++) {
                int c = GameState.count(h, t);
                pairs += c >= 2 ? 1 : 0;
                kinds += c > 0 ? 1 : 0;
            }
            best = Math.min(best, 6 - pairs + Math.max(0, 7 - kinds));
        }
        return best;
    }

    private static java.util.Hashtable memo = new java.util.Hashtable();

    /** For one suit's mask: [pair * 5 + sets] = most partial sets beside them, -1 impossible. */
    private static int[] suitTable(long v, boolean honours) {
        // Honours keys are inverted so they never equal a numbered mask: numbered masks have field
        // 0 empty, inverted ones have it full.
        Long key = new Long(honours ? ~v : v);
        int[] r = (int[]) memo.get(key);
        if (r == null) {
            r = new int[10];
            int[] c = new int[12];
            for (int i = 0; i < 10; i++) {
                r[i] = -1;
                c[i] = GameState.COUNTS[(int) (v >>> (i << 2) & 15)];
            }
            dfs(c, 1, honours, 0, 0, 0, r);
            // The memo is cleared past 4000 entries to bound its size.
            if (memo.size() > 4000) memo.clear();
            memo.put(key, r);
        }
        return r;
    }

    private static void dfs(int[] c, int i, boolean honours, int sets, int part, int pair, int[] r) {
        while (i < 10 && c[i] == 0) i++;
        if (i > 9) {
            int k = pair * 5 + sets;
            if (sets < 5 && part > r[k]) r[k] = part;
            return;
        }
        // Runs start at rank 7 at most, and honours never run.
        boolean run = !honours && i < 8;
        if (c[i] >= 3) {
            c[i] -= 3;
            dfs(c, i, honours, sets + 1, part, pair, r);
            c[i] += 3;
        }
        if (run && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--; c[i + 1]--; c[i + 2]--;
            dfs(c, i, honours, sets + 1, part, pair, r);
            c[i]++; c[i + 1]++; c[i + 2]++;
        }
        if (c[i] >= 2) {
            c[i] -= 2;
            // Two of a kind may be the hand's one pair or a partial set.
            if (pair == 0) dfs(c, i, honours, sets, part, 1, r);
            dfs(c, i, honours, sets, part + 1, pair, r);
            c[i] += 2;
        }
        // Partial runs are i with i + 1 or i with i + 2, in numbered suits only.
        for (int d = 1; !honours && d <= 2 && i + d <= 9; d++) {
            if (c[i + d] > 0) {
                c[i]--; c[i + d]--;
                dfs(c, i, honours, sets, part + 1, pair, r);
                c[i]++; c[i + d]++;
            }
        }
        // Finally the tile is dropped as unused.
        c[i]--;
        dfs(c, i, honours, sets, part, pair, r);
        c[i]++;
    }
}

