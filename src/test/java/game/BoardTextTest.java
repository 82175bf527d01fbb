package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

import com.dralatec.pub.TextLines;

/** The story dialogs (screen 106, prompt at 305) page their text on a key and close after the last line. */
public class BoardTextTest {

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

    /** A board with a two-line text loaded, as loadSet leaves it (first line shown, 3 chars). */
    private static GameBoard board() throws Exception {
        TestDevice.init();
        Class<?> c = Class.forName("sun.misc.Unsafe");
        Field u = c.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        GameBoard b = (GameBoard) c.getMethod("allocateInstance", Class.class).invoke(u.get(null), GameBoard.class);
        byte[] text = "01abc02def".getBytes("UTF-8");
        byte[] file = new byte[2 + 2 + 4 + text.length];
        file[1] = 2;
        file[2] = 5;
        file[3] = 5;
        file[7] = (byte) text.length;
        System.arraycopy(text, 0, file, 8, text.length);
        set(b, "imageSetB", new TextLines(new DataInputStream(new ByteArrayInputStream(file))));
        set(b, "lineLengths", new byte[] {1, 3});
        set(b, "caption", "abc");
        set(null, "lastError", Integer.valueOf(3));
        set(b, "mode", Byte.valueOf((byte) 2));
        GameScreen.soundOn = false;
        com.dralatec.pub.GameCanvas.lastKey = -5;
        return b;
    }

    @Test
    public void storyDialogClosesAfterLastLine() throws Exception {
        GameBoard b = board();
        set(b, "state", Integer.valueOf(0));
        set(null, "screenId", Integer.valueOf(106));
        b.update();
        assertEquals(2, ((Byte) get(b, "mode")).intValue());
        assertEquals("def", get(b, "caption"));
        b.update();
        assertEquals(1, ((Byte) get(b, "mode")).intValue());
    }

    @Test
    public void declinedBetTextClosesPrompt() throws Exception {
        GameBoard b = board();
        set(b, "state", Integer.valueOf(2));
        set(null, "screenId", Integer.valueOf(125));
        set(null, "sceneId", Integer.valueOf(305));
        set(b, "animState", Byte.valueOf((byte) 2));
        set(b, "bonusAmount", Integer.valueOf(2));
        b.update();
        assertEquals(2, ((Integer) get(b, "bonusAmount")).intValue());
        b.update();
        assertEquals(0, ((Integer) get(b, "bonusAmount")).intValue());
        assertEquals(0, ((Byte) get(b, "animState")).intValue());
    }
}
