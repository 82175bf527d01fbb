package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SidePanelTablesTest {

    private static Object table(String name) throws Exception {
        Field f = GameBoard.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** drawSidePanel draws parserSizes[row] codes of colorSets[row]; GameScreen flips columns 1/2 of every row. */
    @Test
    public void sidePanelRowsFitTheirSizesAndSoundCodes() throws Exception {
        int[] sizes = (int[]) table("parserSizes");
        int[][] codes = GameBoard.colorSets;
        assertEquals(4, codes.length);
        for (int r = 0; r < codes.length; r++) {
            assertTrue(codes[r].length >= sizes[r] && codes[r].length >= codes[0].length);
            assertEquals(5, codes[r][1]);
            assertEquals(6, codes[r][2]);
            for (int c = 0; c < sizes[r]; c++) assertTrue(codes[r][c] >= 0 && codes[r][c] <= 11);
        }
    }

    /** loadImageSet(id) indexes both face-offset tables with id 1..4. */
    @Test
    public void faceOffsetsCoverImageSets1To4() throws Exception {
        assertTrue(((int[]) table("levelTable")).length >= 5);
        assertTrue(((int[]) table("spriteFrameData")).length >= 5);
    }
}
