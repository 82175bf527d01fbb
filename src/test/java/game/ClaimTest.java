package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import logic.GameState;
import logic.Slot;

/** The human's pung on a discard (applySlotMove, kind 2) edits hand, melds and the discard log. */
public class ClaimTest {

    private static Object get(Object o, String name) throws Exception {
        Field f = GameBoard.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object v) throws Exception {
        Field f = GameBoard.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    @Test
    public void pungTakesTwoTilesAndLogsTheClaim() throws Exception {
        TestDevice.init();
        Class<?> uc = Class.forName("sun.misc.Unsafe");
        Field u = uc.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Method alloc = uc.getMethod("allocateInstance", Class.class);
        Object unsafe = u.get(null);
        GameBoard b = (GameBoard) alloc.invoke(unsafe, GameBoard.class);
        Slot[] slots = new Slot[4];
        for (int i = 0; i < 4; i++) slots[i] = new Slot(b, i);
        int[] tiles = {0x01, 0x02, 0x03, 0x11, 0x12, 0x13, 0x15, 0x15, 0x21, 0x22, 0x23, 0x31, 0x31};
        for (int i = 0; i < tiles.length; i++) {
            slots[1].hand[tiles[i] >> 4] = GameState.addTile(slots[1].hand[tiles[i] >> 4], tiles[i]);
        }
        set(b, "slots", slots);
        set(null, "player", slots[1]);
        set(b, "resources", alloc.invoke(unsafe, GameScreen.class));
        set(b, "buffer", new byte[4]);
        set(b, "frames", new int[4][2]);
        set(null, "cellFlags", new boolean[136]);
        set(b, "lastDiscardTile", Byte.valueOf((byte) 0x15));
        Field r = com.dralatec.pub.GameCanvas.class.getDeclaredField("random");
        r.setAccessible(true);
        r.set(null, new java.util.Random(1));
        GameState.currentSeat = 2;
        GameState.moveLog[0] = 2;
        GameState.moveLogSize = 1;
        Method m = GameBoard.class.getDeclaredMethod("applySlotMove", Slot.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(b, slots[1], Integer.valueOf(0), Integer.valueOf(2));
        assertEquals(1, slots[1].meldCount);
        assertEquals(512 | 0x15, slots[1].melds[1]);
        assertEquals(0L, slots[1].hand[1] & 0xFL << 20);
        assertEquals(2 | 16 | 64, GameState.moveLog[0]);
        assertEquals(-1, GameState.drawnTile);
        assertEquals(11, GameState.handSize);
        assertEquals(1, ((Integer) get(b, "drawKind")).intValue());
        assertEquals(309, ((Integer) get(null, "sceneId")).intValue());
    }
}
