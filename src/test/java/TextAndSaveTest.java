/*
 * Checks the text and save helpers of MainGameCanvas directly: splitString, wrapText with its
 * lineMap layout, drawWrapped's handling of '#', and the 58-byte save record kept in the "SC4"
 * record store. boot runs only screen 0, which loads the string tables, the font and the save. The
 * text tests borrow menuStrings slot 27 as scratch, and private methods are called by reflection
 * through call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** String tables, text wrapping and drawing, and the 58-byte save record. */
@RunWith(GameHarness.Fresh.class)
public class TextAndSaveTest {

    /** Boots through screen 0, which loads the string tables, the save and the font. */
    private static void boot() {
        // stepUntilScreen(10) returns as soon as screen 0 has done its loading and handed over to
        // the intro pages.
        new GameHarness().stepUntilScreen(10, 100);
    }

    @Test
    public void splitStringCutsTablesAtEveryTilde() {
        // Empty pieces in the middle and at the front are kept, a trailing separator adds no
        // piece, and an empty text gives none; DataGen.split copies this rule.
        assertArrayEquals(new String[] {"a", "", "b c"}, MainGameCanvas.splitString("a~~b c", '~'));
        assertArrayEquals(new String[] {"", "a"}, MainGameCanvas.splitString("~a", '~'));
        assertArrayEquals("no null piece", new String[] {"a"}, MainGameCanvas.splitString("a~", '~'));
        assertEquals(0, MainGameCanvas.splitString("", '~').length);

        boot(); // table 0 as read from /fragment: ids 0..78, empty entries kept in place
        // DataGen writes table 0 with 79 entries, leaving unused ids as empty strings so every id
        // keeps its place.
        assertEquals(79, MainGameCanvas.stringTables[0].length);
        assertEquals("", MainGameCanvas.getString(26));
        assertEquals("Loading", MainGameCanvas.getString(41));
    }

    /** The lines that wrapText put into lineMap, as text. */
    private static String[] wrapped(String text, int width) {
        MainGameCanvas.menuStrings[27] = text;
        MainGameCanvas.wrapText(27, width, 0);
        assertEquals(27, MainGameCanvas.lineMap[0]);
        // lineMap holds the text id in slot 0, then a (from, to) pair of character offsets for
        // each line; a from of -2 marks an empty line, as "||" gives.
        String[] lines = new String[MainGameCanvas.lineCount >> 1];
        for (int i = 0; i < lines.length; i++) {
            int from = MainGameCanvas.lineMap[1 + 2 * i];
            lines[i] = from == -2 ? "" : text.substring(from, MainGameCanvas.lineMap[2 + 2 * i]);
        }
        return lines;
    }

    @Test
    public void wrapTextBreaksAtBarsAndAtTheWidth() {
        boot();
        assertArrayEquals(new String[] {"aa bb", "cc", "", "dd"}, wrapped("aa bb|cc||dd", 1000));
        // A width of 1 px fits no two words, so each word gets its own line while the empty
        // paragraph is kept.
        assertArrayEquals(new String[] {"aa", "bb", "cc", "", "dd"}, wrapped("aa bb|cc||dd", 1));
    }

    /** What drawWrapped draws (left-aligned, font style 0) on black. */
    private static int[] drawn(String text) {
        MainGameCanvas.menuStrings[27] = text;
        MainGameCanvas.lineMap[0] = -1;
        Image image = Image.createImage(64, 30);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 64, 30);
        MainGameCanvas.drawWrapped(g, 27, 0, 0, 127, 1, 1000, 1000, 0, 0, 20, 2);
        int[] rgb = new int[64 * 30];
        image.getRGB(rgb, 0, 64, 0, 0, 64, 30);
        return rgb;
    }

    @Test
    public void hashEndsDrawingOfItsLine() {
        boot();
        assertFalse(Arrays.equals(drawn("AB"), drawn("ABCD")));
        // '#' stops drawing of the rest of its line only; DataGen's checkText forbids '#' in the
        // real texts for this reason.
        assertArrayEquals(drawn("AB"), drawn("AB#CD"));
        assertArrayEquals(drawn("AB|EF"), drawn("AB#C|EF"));
    }

    private static void call(String method) throws Exception {
        // getDeclaredMethod with no parameter types finds the private no-argument method;
        // invoke(null) works because it is static.
        Method m = MainGameCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void saveRecordRoundTripAndFreshStore() throws Exception {
        boot(); // loadSave on a fresh store: it creates "SC4" with no record, nothing is read
        RecordStore store = RecordStore.openRecordStore("SC4", false);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
        byte[] save = MainGameCanvas.saveBuffer;
        // On a fresh store nothing is read, so the buffer keeps its 58 zero bytes.
        assertArrayEquals(new byte[58], save);

        save[1] = 3;
        save[6] = 1;
        save[57] = 2;
        call("writeSave"); // adds record 1
        save[7] = (byte) 200;
        // The second write must replace record 1, not add a record 2; the count of 1 below checks
        // that.
        call("writeSave"); // replaces record 1
        byte[] written = save.clone();
        Arrays.fill(save, (byte) 0);
        // The buffer is zeroed first so the compare proves loadSave filled every byte from the
        // store.
        call("loadSave");
        assertArrayEquals(written, save);
        store = RecordStore.openRecordStore("SC4", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(written, store.getRecord(1));
        store.closeRecordStore();
    }
}
