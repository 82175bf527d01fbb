package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.dralatec.pub.GameCanvas;

/** Landscape seat animations and the map/seat layout tables of render(). */
public class TableSceneTest {

    private static Field field(String name) throws Exception {
        Field f = GameBoard.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Scenes 309/323 wait for buffer[seat] == 0 in landscape: one-shot modes must end, deal (3) loops. */
    @Test
    public void oneShotSeatModesReturnToIdle() throws Exception {
        TestDevice.init();
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field u = unsafe.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        GameBoard b = (GameBoard) unsafe.getMethod("allocateInstance", Class.class).invoke(u.get(null), GameBoard.class);
        Image[] images = new Image[4];
        for (int i = 0; i < 4; i++) images[i] = Image.createImage(15 * 42, 60);
        field("images").set(b, images);
        field("buffer").set(b, new byte[] {7, 3, 0, 9});
        field("frames").set(b, new int[4][2]);
        field("level").setInt(b, 7);
        GameCanvas.graphics = Image.createImage(320, 240).getGraphics();
        Method m = GameBoard.class.getDeclaredMethod("drawSlots2", Graphics.class);
        m.setAccessible(true);
        for (int i = 0; i < 12; i++) m.invoke(b, GameCanvas.graphics);
        assertArrayEquals(new byte[] {0, 3, 0, 0}, (byte[]) field("buffer").get(b));
    }

    /** Every level icon (43x42) and the pointer 18 above it stay on screen in both layouts. */
    @Test
    public void mapIconsFitBothLayouts() throws Exception {
        int[] x = (int[]) field("baseX").get(null), y = (int[]) field("baseY").get(null);
        for (int l = 0; l < 8; l++) {
            int top = l == 7 ? y[l] : y[l] - 18;
            assertTrue(x[l] >= 0 && x[l] + 43 <= 240 && top >= 0 && y[l] + 42 <= 320);
            assertTrue(x[l] + 23 + 43 <= 320 && top - 20 >= 0 && y[l] + 42 - 20 <= 240 - 16);
        }
        assertTrue(((int[]) field("spriteWidths").get(null)).length >= 7 + 3);
        assertTrue(((int[][]) field("spritePositions").get(null)).length >= 10);
    }
}
