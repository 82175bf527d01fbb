/*
 * Decides whether a hand is complete and scores it by trying every way to split it. score builds
 * one instance that merges the concealed counts with the declared melds and checks whether the
 * winning tile was the only wait. It then backtracks through every set-and-pair split with walk.
 * Each full split passes through evalSets, the chow, pung and tile checks, and finish, which
 * applies exclusions and keeps the highest total in items and groups. Special shapes are tried
 * after the standard splits, and only when no melds are declared. The search edits c in place and
 * undoes each change on the way back, so c, sets, n and pair are shared across the recursion.
 */
package logic;

/**
 * Chinese Official (MCR) hand decomposition and fan scoring. Fan t = 1..80 is the
 * 1998 fan number without the flower fan. Tile byte = suit << 4 | rank; counts are
 * kept in int[56] indexed by tile byte.
 */
final class Fans {
    /**
     * VALUES[t] is the worth of fan t; index 0 stays 0, so a fan index of 0 meaning none adds
     * nothing to a total.
     */
    static final int[] VALUES = new int[81];
    private static final int[] FIRST = {1, 8, 14, 16, 19, 28, 34, 39, 48, 55, 59, 69, 81};
    private static final int[] WORTH = {88, 64, 48, 32, 24, 16, 12, 8, 6, 4, 2, 1};
    /** Knitted orders: the suits of 147, 258 and 369, six ways. */
    private static final int[] KNIT = {0, 1, 2, 0, 2, 1, 1, 0, 2, 1, 2, 0, 2, 0, 1, 2, 1, 0};
    /** A fan, then the fans it excludes (不计). Rows ascend; excluded fans are numbered higher. */
    private static final int[][] EX = {
        {1, 38, 48, 60, 61, 73}, {2, 54, 59}, {3, 49}, {4, 22, 56, 62, 73, 76}, {5, 48, 79},
        {6, 19, 22, 56, 62, 76, 79}, {7, 51, 56, 62, 79}, {8, 32, 48, 55, 65, 73, 76}, {9, 38},
        {10, 54, 59}, {11, 48, 55, 73}, {12, 48, 56, 62}, {13, 22, 63, 76}, {14, 64}, {15, 48},
        {18, 48, 55, 73}, {19, 56, 62, 79}, {20, 34, 51, 56, 62, 79}, {21, 48, 68, 76}, {22, 76},
        {25, 36, 76}, {26, 68, 76}, {27, 37, 76}, {29, 63, 76}, {31, 68, 76},
        {34, 51, 56, 62, 79}, {36, 76}, {37, 76}, {40, 75}, {44, 80}, {46, 80}, {47, 58},
        {52, 79}, {53, 66}, {54, 59}, {56, 80}, {63, 76}, {68, 76}
    };

    static {
        for (int k = 0; k < 12; k++) {
            // Fans FIRST[k] up to FIRST[k+1]-1 take WORTH[k]; e.g. fans 14 and 15 fall in [14,16)
            // and are worth 48, and the closing bound 81 ends the table at fan 80.
            for (int t = FIRST[k]; t < FIRST[k + 1]; t++) {
                VALUES[t] = WORTH[k];
            }
        }
    }

    /**
     * The search removes tiles from c and puts them back before returning.
     */
    private final int[] c;            // concealed counts, worked on by the search
    /**
     * Every tile the player holds, concealed or melded; tileFans and waits read it.
     */
    private final int[] all = new int[56];
    /**
     * Meld codes are read from index 1 to m.
     */
    private final int[] melds;
    /**
     * seat and round hold wind tile bytes, set from indices by the constructor.
     */
    private final int m, tile, flags, seat, round;
    /**
     * The current split: declared melds first, then sets taken from the concealed tiles.
     */
    private final int[] sets = new int[4];
    private final boolean[] inHand = new boolean[4];
    private final int[] f = new int[81];
    /**
     * n is the number of filled entries in sets, need the target, pair the pair's tile byte or 0
     * for none, and best the top total so far or -1.
     */
    private int n, need, pair, exposed, best = -1;
    /**
     * knit is set while scoring the split that sets aside a knitted straight; unique comes from
     * waits.
     */
    private boolean knit, unique;
    private int[] items, groups;

    private Fans(long[] hand, int[] melds, int m, int tile, int flags, int seat, int round) {
        c = counts(hand);
        this.melds = melds;
        this.m = m;
        this.tile = tile;
        this.flags = flags;
        // A seat index of 0..3 becomes the wind byte 0x31..0x34; e.g. seat 2 gives 0x33.
        this.seat = 0x31 + seat;
        this.round = 0x31 + round;
        for (int i = 0; i < 56; i++) {
            all[i] = c[i];
        }
        for (int i = 1; i <= m; i++) {
            // The low byte is the first tile. Bits 8-9 hold the kind: 1 is a chow starting at t, 2
            // is a pung, and anything else adds four copies.
            int t = melds[i] & 0xFF, k = (melds[i] >> 8) & 3;
            if (k == 1) {
                all[t]++;
                all[t + 1]++;
                all[t + 2]++;
            } else {
                all[t] += k == 2 ? 3 : 4;
            }
            // Bit 2048 marks a concealed meld; all others count as exposed.
            if ((melds[i] & 2048) == 0) {
                exposed++;
            }
        }
    }

    static int[] counts(long[] hand) {
        int[] c = new int[56];
        // Index 0 is left at zero, which lets walk use pair == 0 as "no pair yet".
        for (int t = 1; t < 56; t++) c[t] = GameState.count(hand, t);
        return c;
    }

    static boolean complete(long[] hand, int meldCount) {
        return complete(counts(hand), meldCount);
    }

    private static boolean complete(int[] c, int m) {
        // Special shapes count only when nothing has been declared.
        return std(c, 4 - m, false) || m == 0 && special(c) != 0;
    }

    /** true iff c splits into exactly 'sets' sets plus one pair (or only sets when pair is true). */
    private static boolean std(int[] c, int sets, boolean pair) {
        // The lowest tile left has nothing below it, so it can only sit in a pair, in a pung, or
        // at the start of a chow.
        int i = 0;
        while (i < 56 && c[i] == 0) {
            i++;
        }
        if (i == 56) {
            // Running out of tiles is a success only when the set budget is used up and the pair
            // is taken.
            return sets == 0 && pair;
        }
        boolean ok = false;
        if (!pair && c[i] >= 2) {
            c[i] -= 2;
            ok = std(c, sets, true);
            // Each branch restores c, so the caller's array comes back unchanged.
            c[i] += 2;
        }
        if (!ok && sets > 0 && c[i] >= 3) {
            c[i] -= 3;
            ok = std(c, sets - 1, pair);
            c[i] += 3;
        }
        if (!ok && sets > 0 && chow(c, i)) {
            c[i]--;
            c[i + 1]--;
            c[i + 2]--;
            ok = std(c, sets - 1, pair);
            c[i]++;
            c[i + 1]++;
            c[i + 2]++;
        }
        return ok;
    }

    private static boolean chow(int[] c, int i) {
        // Rank at most 7 keeps i+2 inside the same suit; honor bytes never form chows.
        return i < 0x30 && (i & 15) <= 7 && c[i + 1] > 0 && c[i + 2] > 0;
    }

    private static boolean knitted(int t, int p) {
        // For example, t = 0x15 with p = 0 gives column (5-1)%3 = 1, and KNIT[1] = 1 matches suit
        // 1, so the tile fits.
        return t < 0x30 && KNIT[p * 3 + ((t & 15) - 1) % 3] == t >> 4;
    }

    /** 1 = seven pairs, 2 = thirteen orphans, 3 = 全不靠, 4 = 组合龙 + set + pair, 0 = none. */
    private static int special(int[] c) {
        int sum = 0, pairs = 0, orphans = 0;
        for (int i = 0; i < 56; i++) {
            sum += c[i];
            // A count of 4 counts as two pairs.
            if (c[i] == 2 || c[i] == 4) {
                pairs += c[i] >> 1;
            }
            if (c[i] > 0 && (i > 0x30 || (i & 15) == 1 || (i & 15) == 9)) {
                // The extra 16 per kind makes 14 + 13*16 reachable only with 13 distinct terminal
                // or honor kinds that hold all 14 tiles. Twelve kinds reach at most 14 + 192 =
                // 206.
                orphans += c[i] + 16;
            }
        }
        if (sum != 14) {
            return 0;
        }
        if (pairs == 7) {
            return 1;
        }
        if (orphans == 14 + 13 * 16) {
            return 2;
        }
        // The hand qualifies when every tile is a single, and each is either an honor or fits
        // knitted order p.
        for (int p = 0; p < 6; p++) {
            boolean ok = true;
            for (int i = 0; i < 56; i++) {
                ok &= c[i] == 0 || c[i] == 1 && (i > 0x30 || knitted(i, p));
            }
            if (ok) {
                return 3;
            }
        }
        // Take out a full nine-tile knitted straight; the five tiles left must form one set and a
        // pair.
        for (int p = 0; p < 6; p++) {
            if (takeKnit(c, p, -1)) {
                boolean ok = std(c, 1, false);
                takeKnit(c, p, 1);
                if (ok) {
                    return 4;
                }
            }
        }
        return 0;
    }

    /** Adds d to the nine tiles of knitted straight p; with d < 0 only if all nine are there. */
    private static boolean takeKnit(int[] c, int p, int d) {
        // The check runs first when removing, so no count can go negative.
        for (int i = 0; i < 9 && d < 0; i++) {
            // Rank i+1 belongs to the suit of its column i % 3, giving the byte suit << 4 | rank.
            if (c[KNIT[p * 3 + i % 3] << 4 | i + 1] == 0) {
                return false;
            }
        }
        for (int i = 0; i < 9; i++) {
            c[KNIT[p * 3 + i % 3] << 4 | i + 1] += d;
        }
        return true;
    }

    static int score(long[] hand, int[] melds, int meldCount, int tile, int flags, int seatWind, int roundWind,
            int[] items, int[] groups) {
        // items needs at least 81 entries; groups may be null or needs at least 5.
        Fans s = new Fans(hand, melds, meldCount, tile, flags, seatWind, roundWind);
        s.items = items;
        s.groups = groups;
        for (int t = 0; t <= 80; t++) {
            items[t] = 0;
        }
        for (int i = 0; groups != null && i < 5; i++) {
            groups[i] = 0;
        }
        // unique has to be known before the first evalSets reads it.
        s.waits();
        s.n = meldCount;
        s.need = 4;
        // Declared melds fill sets[0..m-1] and count toward need = 4; walk adds the rest from
        // concealed tiles.
        for (int i = 0; i < meldCount; i++) {
            s.sets[i] = melds[i + 1];
            s.inHand[i] = false;
        }
        s.walk();
        // For kind 4, the search walks again with knit on, need 1 and n 0. The split is then nine
        // knitted tiles, one set and a pair, and it competes with the standard splits through
        // best.
        int kind = meldCount == 0 ? special(s.c) : 0;
        if (kind == 4) {
            s.knit = true;
            s.need = 1;
            for (int p = 0; p < 6; p++) {
                if (takeKnit(s.c, p, -1)) {
                    s.n = 0;
                    s.walk();
                    takeKnit(s.c, p, 1);
                }
            }
        } else if (kind != 0) {
            s.special(kind);
        }
        // Returns 0 when no split was scored.
        return s.best < 0 ? 0 : s.best;
    }

    /** unique = the hand without the winning tile waits on that tile only. */
    private void waits() {
        int w = 0;
        // Take out the winning tile to get the waiting hand.
        c[tile]--;
        for (int t = 1; t < 0x38; t++) {
            // Only real tile kinds are tried: suit ranks 1-9 and honors 1-7. A kind is skipped
            // when all four copies are already held, not counting the winning tile.
            if ((t & 15) != 0 && (t & 15) <= (t > 0x30 ? 7 : 9) && all[t] - (t == tile ? 1 : 0) < 4) {
                c[t]++;
                if (complete(c, m)) {
                    w++;
                }
                c[t]--;
            }
        }
        c[tile]++;
        // For example, a hand waiting on both 3 and 6 of a suit gives w = 2, so unique is false.
        unique = w == 1;
    }

    /** Tries every split of the concealed tiles into sets and a pair. */
    private void walk() {
        int i = 0;
        while (i < 56 && c[i] == 0) {
            i++;
        }
        if (i == 56) {
            // n includes the declared melds, so n == need means exactly the right number of sets.
            if (pair != 0 && n == need) {
                evalSets();
            }
            return;
        }
        if (pair == 0 && c[i] >= 2) {
            c[i] -= 2;
            pair = i;
            walk();
            pair = 0;
            c[i] += 2;
        }
        if (n < need && c[i] >= 3) {
            c[i] -= 3;
            push(512 | i);
            walk();
            // Decrementing n undoes push; the next push overwrites the stale entry.
            n--;
            c[i] += 3;
        }
        if (n < need && chow(c, i)) {
            c[i]--;
            c[i + 1]--;
            c[i + 2]--;
            push(256 | i);
            walk();
            n--;
            c[i]++;
            c[i + 1]++;
            c[i + 2]++;
        }
    }

    private void push(int code) {
        inHand[n] = true;
        sets[n++] = code;
    }

    private void evalSets() {
        clear(f);
        // ch collects chow start bytes and pu collects suited pung or kong bytes; honor pungs are
        // tallied in w and d instead.
        int[] ch = new int[4], pu = new int[4];
        int nc = 0, nu = 0, np = 0, w = 0, d = 0, yj = 0, yjWind = 0, cp = 0, mk = 0, ck = 0, role = 0;
        boolean even = true, fives = true, outside = true, tileInChow = false, tileInPung = false;
        for (int i = 0; i < n; i++) {
            int code = sets[i], t = code & 0xFF, k = (code >> 8) & 3, r = t & 15;
            if (k == 1) {
                ch[nc++] = t;
                even = false;
                // A chow holds a 5 only when it starts at rank 3-5. It holds a 1 or 9 only when it
                // starts at 1 or 7.
                fives &= r >= 3 && r <= 5;
                outside &= r == 1 || r == 7;
                // Only chows built from concealed tiles can show how the hand waited.
                if (inHand[i] && tile >= t && tile <= t + 2) {
                    int pos = tile - t;
                    tileInChow = true;
                    // Bit 2 marks the middle tile. Bit 1 marks the 3 of 1-2-3 or the 7 of 7-8-9.
                    // E.g. tile 0x07 in chow 0x07 gives pos 0 and r 7, so bit 1.
                    role |= pos == 1 ? 2 : pos == 2 && r == 1 || pos == 0 && r == 7 ? 1 : 0;
                }
                continue;
            }
            np++;
            if (k == 3) {
                if ((code & 2048) != 0) {
                    ck++;
                } else {
                    mk++;
                }
            }
            // A pung counts as concealed when it was formed from the hand or is a concealed kong.
            if (inHand[i] || (code & 2048) != 0) {
                cp++;
                tileInPung |= inHand[i] && t == tile;
            }
            if (t > 0x30) {
                even = false;
                fives = false;
                // Honor bytes above 0x34 are dragons; 0x31-0x34 are winds.
                if (t > 0x34) {
                    d++;
                } else {
                    w++;
                    f[60] |= t == round ? 1 : 0;
                    f[61] |= t == seat ? 1 : 0;
                    yjWind += t != round && t != seat ? 1 : 0;
                }
            } else {
                pu[nu++] = t;
                even &= (r & 1) == 0;
                fives &= r == 5;
                outside &= r == 1 || r == 9;
                yj += r == 1 || r == 9 ? 1 : 0;
            }
        }
        int p = pair, pr = p & 15;
        // The pair must also meet the even, fives and outside tests.
        even &= p < 0x30 && (pr & 1) == 0;
        fives &= p < 0x30 && pr == 5;
        outside &= p > 0x30 || pr == 1 || pr == 9;
        role |= p == tile ? 4 : 0;
        if (w == 4) {
            f[1] = 1;
        } else if (w == 3) {
            f[38] = 1;
            f[9] = p > 0x30 && p <= 0x34 ? 1 : 0;
        }
        if (d == 3) {
            f[2] = 1;
        } else if (d == 2) {
            f[54] = 1;
            f[10] = p > 0x34 ? 1 : 0;
        }
        f[59] = d;
        // Winds matching neither seat nor round add here only when fewer than three wind pungs are
        // present.
        f[73] = yj + (w < 3 ? yjWind : 0);
        f[48] = np == 4 ? 1 : 0;
        // A pung finished by a discarded winning tile is not concealed, unless that tile could
        // also sit in a concealed chow.
        if (tileInPung && !tileInChow && (flags & 1) == 0) {
            cp--;
        }
        // The fan index depends on the concealed count; below 2, f[66] is written as 0.
        f[cp == 4 ? 12 : cp == 3 ? 33 : 66] = cp >= 2 ? 1 : 0;
        // Only the highest kong fan applies; with at most one of each kind, they are counted
        // separately.
        int kongs = mk + ck;
        if (kongs == 4) {
            f[5] = 1;
        } else if (kongs == 3) {
            f[17] = 1;
        } else if (ck == 2) {
            f[53] = 1;
        } else if (mk == 2) {
            f[57] = 1;
        } else {
            f[67] = ck;
            f[74] = mk;
        }
        f[21] = np == 4 && even ? 1 : 0;
        // These tests skip the knitted split, whose nine knitted tiles are not in sets.
        if (!knit) {
            f[31] = fives ? 1 : 0;
            f[55] = outside ? 1 : 0;
        }
        // nc == n means every set is a chow; the pair must also be suited.
        f[63] = nc == n && p < 0x30 ? 1 : 0;
        f[35] = knit ? 1 : 0;
        chowFans(f, ch, nc, p);
        pungFans(f, pu, nu);
        // Wait fans apply only when the tile was the sole wait. Edge beats middle, which beats the
        // pair.
        if (unique && role != 0) {
            f[(role & 1) != 0 ? 77 : (role & 2) != 0 ? 78 : 79] = 1;
        }
        tileFans(f);
        // Knitted splits record no groups.
        finish(!knit);
    }

    private static void chowFans(int[] f, int[] ch, int nc, int pair) {
        // Sorted ascending; entries past nc stay 0.
        sort(ch, nc);
        int a = ch[0], b = ch[1], c = ch[2], d = ch[3];
        if (nc == 4 && a >> 4 == d >> 4) {
            int s = b - a;
            if (a == d) {
                f[14] = 1;
                return;
            }
            // E.g. 0x01, 0x02, 0x03, 0x04 with step 1, or 0x01, 0x03, 0x05, 0x07 with step 2.
            if ((s == 1 || s == 2) && c - b == s && d - c == s) {
                f[16] = 1;
                return;
            }
            // Two 1-2-3 chows and two 7-8-9 chows of one suit, with the 5 of that suit as the
            // pair.
            if (a == b && c == d && (a & 15) == 1 && (c & 15) == 7 && pair == (a & 0xF0 | 5)) {
                f[13] = 1;
                return;
            }
        }
        // Suit indices sum to 3, so the third suit is 3 minus the other two; e.g. suits 0 and 1
        // need the pair 0x25.
        if (nc == 4 && a >> 4 != c >> 4 && (a & 15) == 1 && b == a + 6 && (c & 15) == 1 && d == c + 6
                && pair == ((3 - (a >> 4) - (c >> 4)) << 4 | 5)) {
            f[29] = 1;
            return;
        }
        int bestV = 0, bf = 0, bp = 0;
        // With four chows, each is left out in turn. With three, k = 3 takes all of them and
        // leaves none over.
        for (int k = nc == 4 ? 0 : 3; nc >= 3 && k < 4; k++) {
            int[] x = others(ch, k);
            int fan = chowTriple(x[0], x[1], x[2]), pf = 0;
            for (int i = 0; i < 3 && k < nc; i++) {
                // Keeps the first nonzero pair fan between the leftover chow and one of the three.
                pf = pf != 0 ? pf : pairFan(ch[k], x[i]);
            }
            // Keeps the highest combined worth, with ties going to the earlier k; a pf of 0 adds
            // VALUES[0] = 0.
            if (fan != 0 && VALUES[fan] + VALUES[pf] > bestV) {
                bestV = VALUES[fan] + VALUES[pf];
                bf = fan;
                bp = pf;
            }
        }
        if (bf != 0) {
            f[bf] = 1;
            if (bp != 0) {
                f[bp]++;
            }
            return;
        }
        // When no three chows make a fan, scoring falls back to pairwise fans.
        pairFans(f, ch, nc);
    }

    /** The three of ch[0..3] other than index k (k = 3 with three chows gives all three). */
    private static int[] others(int[] ch, int k) {
        int[] x = new int[3];
        for (int i = 0, j = 0; i < 4 && j < 3; i++) {
            if (i != k) {
                x[j++] = ch[i];
            }
        }
        return x;
    }

    private static int chowTriple(int a, int b, int c) {
        int s = b - a;
        // The arguments come ascending from a sorted array, so b shares this suit too. E.g. 0x01,
        // 0x04, 0x07 gives 28.
        if (a >> 4 == c >> 4) {
            return a == c ? 23 : s == 3 && c - b == 3 && (a & 15) == 1 ? 28
                    : (s == 1 || s == 2) && c - b == s ? 30 : 0;
        }
        // a and c already differ, so any other shared suit rules out a three-suit pattern.
        if (a >> 4 == b >> 4 || b >> 4 == c >> 4) {
            return 0;
        }
        int[] r = {a & 15, b & 15, c & 15};
        sort(r, 3);
        // E.g. 0x03, 0x14, 0x25 has ranks 3, 4, 5 and gives 50.
        return r[0] == r[2] ? 41 : r[0] == 1 && r[1] == 4 && r[2] == 7 ? 39
                : r[1] == r[0] + 1 && r[2] == r[1] + 1 ? 50 : 0;
    }

    private static int pairFan(int a, int b) {
        int ra = a & 15, rb = b & 15;
        if (a == b) {
            return 69;
        }
        if (ra == rb) {
            return 70;
        }
        if (a >> 4 != b >> 4) {
            return 0;
        }
        // ra + rb == 8 together with ra * rb == 7 holds only for ranks 1 and 7.
        return ra - rb == 3 || rb - ra == 3 ? 71 : ra + rb == 8 && ra * rb == 7 ? 72 : 0;
    }

    /**
     * 1-point chow pairs under the account-once rules: each scored pair brings in a chow not
     * used before (so the pairs form a forest), and no chow takes the same fan twice.
     */
    private static void pairFans(int[] f, int[] ch, int nc) {
        int[] ea = new int[6], eb = new int[6], ef = new int[6], comp = new int[4];
        int ne = 0, best = 0, bm = 0;
        for (int i = 0; i < nc; i++) {
            for (int j = i + 1; j < nc; j++) {
                int pf = pairFan(ch[i], ch[j]);
                if (pf != 0) {
                    ea[ne] = i;
                    eb[ne] = j;
                    ef[ne++] = pf;
                }
            }
        }
        // Every subset of at most six chow pairs is tried. Two chosen pairs with the same fan may
        // not share a chow, and no chosen pair may close a cycle.
        for (int mask = 1; mask < 1 << ne; mask++) {
            boolean ok = true;
            int k = 0;
            for (int i = 0; i < 4; i++) {
                comp[i] = i;
            }
            for (int e = 0; e < ne && ok; e++) {
                if ((mask >> e & 1) == 0) {
                    continue;
                }
                for (int g = 0; g < e; g++) {
                    ok &= (mask >> g & 1) == 0 || ef[g] != ef[e]
                            || ea[g] != ea[e] && ea[g] != eb[e] && eb[g] != ea[e] && eb[g] != eb[e];
                }
                // comp labels connected chows; x == y means the two are already linked.
                // Relabelling y to x merges them.
                int x = comp[ea[e]], y = comp[eb[e]];
                ok &= x != y;
                for (int i = 0; i < 4; i++) {
                    comp[i] = comp[i] == y ? x : comp[i];
                }
                k++;
            }
            // Only a strictly larger count replaces the best. E.g. chows 0x01, 0x01, 0x04 take 69
            // and one 71; both 71 edges share chow 2.
            if (ok && k > best) {
                best = k;
                bm = mask;
            }
        }
        for (int e = 0; e < ne; e++) {
            f[ef[e]] += bm >> e & 1;
        }
    }

    private static void pungFans(int[] f, int[] pu, int nu) {
        sort(pu, nu);
        // E.g. 0x02, 0x03, 0x04, 0x05 are four consecutive pungs of one suit.
        if (nu == 4 && pu[3] >> 4 == pu[0] >> 4 && pu[1] == pu[0] + 1 && pu[2] == pu[1] + 1 && pu[3] == pu[2] + 1) {
            f[15] = 1;
            return;
        }
        int bestV = 0, bf = 0, bx = 0;
        for (int k = nu == 4 ? 0 : 3; nu >= 3 && k < 4; k++) {
            int[] x = others(pu, k);
            int fan = pungTriple(x[0], x[1], x[2]), ex = 0;
            for (int i = 0; i < 3 && k < nu; i++) {
                // The leftover pung adds fan 65 when it shares a rank with any of the three.
                ex |= (x[i] & 15) == (pu[k] & 15) ? 65 : 0;
            }
            if (fan != 0 && VALUES[fan] + VALUES[ex] > bestV) {
                bestV = VALUES[fan] + VALUES[ex];
                bf = fan;
                bx = ex;
            }
        }
        if (bf != 0) {
            f[bf] = 1;
            f[65] = bx != 0 ? 1 : 0;
            return;
        }
        // Without a triple fan, each same-rank pair of pungs adds one.
        for (int i = 0; i < nu; i++) {
            for (int j = i + 1; j < nu; j++) {
                f[65] += (pu[i] & 15) == (pu[j] & 15) ? 1 : 0;
            }
        }
    }

    private static int pungTriple(int a, int b, int c) {
        if (a >> 4 == c >> 4) {
            return b == a + 1 && c == b + 1 ? 24 : 0;
        }
        if (a >> 4 == b >> 4 || b >> 4 == c >> 4) {
            return 0;
        }
        int[] r = {a & 15, b & 15, c & 15};
        sort(r, 3);
        return r[0] == r[2] ? 32 : r[1] == r[0] + 1 && r[2] == r[1] + 1 ? 42 : 0;
    }

    /** Fans read from the tiles alone (all 14+ tiles, melds included). */
    private void tileFans(int[] f) {
        int suits = 0, lo = 9, hi = 1, only = -1;
        boolean wind = false, dragon = false, simple = true, orphan = true, green = true, rev = true;
        for (int t = 1; t < 56; t++) {
            if (all[t] == 0) {
                continue;
            }
            int s = t >> 4, r = t & 15;
            boolean kong = false;
            // Four copies locked in a kong meld (code 768|t open, 2816|t concealed) don't count
            // for f[64].
            for (int i = 1; i <= m; i++) {
                kong |= melds[i] == (768 | t) || melds[i] == (2816 | t);
            }
            f[64] += all[t] == 4 && !kong ? 1 : 0;
            // Allowed tiles: ranks 2, 3, 4, 6, 8 of suit 1, plus 0x36.
            green &= s == 1 && (r == 2 || r == 3 || r == 4 || r == 6 || r == 8) || t == 0x36;
            // Allowed tiles: ranks 1-5, 8 and 9 of suit 2; suit-1 ranks other than 1, 3 and 7;
            // plus 0x37.
            rev &= s == 2 && (r <= 5 || r >= 8) || s == 1 && r != 1 && r != 3 && r != 7 || t == 0x37;
            if (s == 3) {
                wind |= r <= 4;
                dragon |= r > 4;
                simple = false;
                continue;
            }
            suits |= 1 << s;
            // only holds the last suit seen; it is used only when a single suit appears.
            only = s;
            lo = r < lo ? r : lo;
            hi = r > hi ? r : hi;
            simple &= r != 1 && r != 9;
            orphan &= r == 1 || r == 9;
        }
        // Counts the set bits among the three suit flags.
        int ns = (suits & 1) + (suits >> 1 & 1) + (suits >> 2);
        boolean honors = wind || dragon;
        f[3] = green ? 1 : 0;
        f[40] = rev ? 1 : 0;
        f[11] = ns == 0 ? 1 : 0;
        f[22] = ns == 1 && !honors ? 1 : 0;
        f[49] = ns == 1 && honors ? 1 : 0;
        f[75] = ns == 2 ? 1 : 0;
        f[76] = honors ? 0 : 1;
        f[51] = ns == 3 && wind && dragon ? 1 : 0;
        f[68] = simple ? 1 : 0;
        if (orphan && ns > 0) {
            f[honors ? 18 : 8] = 1;
        }
        if (!honors && ns > 0) {
            f[25] = lo >= 7 ? 1 : 0;
            f[26] = lo >= 4 && hi <= 6 ? 1 : 0;
            f[27] = hi <= 3 ? 1 : 0;
            f[36] = lo >= 6 ? 1 : 0;
            f[37] = hi <= 4 ? 1 : 0;
        }
        if (m == 0 && f[22] != 0) {
            boolean gates = true;
            // The winning tile is removed first. Ranks 1 and 9 must then appear three times and
            // 2-8 once, e.g. 1112345678999 of one suit.
            all[tile]--;
            for (int r = 1; r <= 9; r++) {
                gates &= all[only << 4 | r] == (r == 1 || r == 9 ? 3 : 1);
            }
            all[tile]++;
            f[4] = gates ? 1 : 0;
        }
    }

    /** Seven pairs (1), thirteen orphans (2) or the knitted hands (3). */
    private void special(int kind) {
        clear(f);
        if (kind == 1) {
            f[19] = 1;
            int lo = 0, hi = 0, distinct = 0;
            for (int t = 1; t < 56; t++) {
                if (c[t] > 0) {
                    lo = lo == 0 ? t : lo;
                    hi = t;
                    distinct++;
                }
            }
            // Seven distinct kinds spanning bytes lo to lo+6 must be consecutive bytes.
            f[6] = distinct == 7 && hi - lo == 6 && hi < 0x30 ? 1 : 0;
            tileFans(f);
        } else if (kind == 2) {
            f[7] = 1;
        } else {
            f[34] = 1;
            int h = 0;
            for (int t = 0x31; t <= 0x37; t++) {
                h += c[t];
            }
            // In this shape every count is 1, so h == 7 means all seven honors are present.
            f[20] = h == 7 ? 1 : 0;
            for (int p = 0; p < 6; p++) {
                // The straight goes straight back, since only its presence matters.
                if (takeKnit(c, p, -1)) {
                    takeKnit(c, p, 1);
                    f[35] = 1;
                }
            }
        }
        finish(false);
    }

    /** Adds the win-type fans, applies the exclusions and keeps the hand if it is the best so far. */
    private void finish(boolean std) {
        // Flag bits: 1 self-drawn, then 2, 4 and 8 for further win conditions.
        boolean self = (flags & 1) != 0;
        if (exposed == 0) {
            f[self ? 56 : 62] = 1;
        }
        f[80] = self ? 1 : 0;
        f[52] = exposed == 4 && !self ? 1 : 0;
        if ((flags & 2) != 0) {
            f[self ? 44 : 45] = 1;
        }
        if ((flags & 4) != 0) {
            f[self ? 46 : 47] = 1;
        }
        f[58] = (flags & 8) != 0 ? 1 : 0;
        // Rows ascend and excluded fans are numbered higher. A fan cleared by an earlier row is
        // already 0 when its own row comes up, so it excludes nothing. E.g. row 6 clears 19, so
        // row 19 is skipped.
        for (int i = 0; i < EX.length; i++) {
            for (int j = 1; j < EX[i].length && f[EX[i][0]] > 0; j++) {
                f[EX[i][j]] = 0;
            }
        }
        int total = 0;
        for (int t = 1; t <= 80; t++) {
            total += f[t] * VALUES[t];
        }
        // A hand with no fan gets f[43].
        if (total == 0) {
            f[43] = 1;
            total = VALUES[43];
        }
        // Only a strictly higher total replaces the best, so ties keep the earlier split.
        if (total <= best) {
            return;
        }
        best = total;
        for (int t = 1; t <= 80; t++) {
            items[t] = f[t];
        }
        for (int i = 0; groups != null && i < 5; i++) {
            // groups[0] holds the pair and groups[1..4] the set codes; all are 0 for special or
            // knitted hands.
            groups[i] = !std ? 0 : i == 0 ? pair : sets[i - 1];
        }
    }

    private static void clear(int[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = 0;
        }
    }

    /**
     * Insertion sort of the first len entries; the rest are left as they are.
     */
    private static void sort(int[] a, int len) {
        for (int i = 1; i < len; i++) {
            for (int j = i; j > 0 && a[j - 1] > a[j]; j--) {
                int x = a[j];
                a[j] = a[j - 1];
                a[j - 1] = x;
            }
        }
    }
}
