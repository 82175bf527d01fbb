package logic;

/**
 * One seat: concealed tiles as unary suit masks, melds, and the computer player's choices.
 */
public final class Slot {

    public static int claimCode;

    public int seat, meldCount, unlocked, timer = 1;
    public long[] hand = new long[4];
    public int[] melds = new int[5];
    public boolean locked, visible, announced, isOut;
    public byte id = -1;

    public Slot(game.GameBoard owner, int seat) {
        this.seat = seat;
    }

    public static byte chooseDiscard(Slot s, int drawnTile, int level) { return -1; }

    public static byte findClaim(Slot s, int tile, int mode) { claimCode = 0; return -1; }
}
