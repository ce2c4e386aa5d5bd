/*
 * Builds an image record by hand, decodes it with MainGameCanvas.readImages and checks the pixels
 * of each palette, both plain and mirrored. record writes a header word, palette 0, the packed
 * rows, a checksum pair for the plain rows and another for the mirrored rows, then the remaining
 * palettes. rows packs the pixels, and checksums supplies the Adler-32 and CRC-32 that go with
 * them. pixels turns each decoded pixel into T or an opaque colour, so the expectations can name
 * palette colours directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The PNG rebuilt from an image record: palettes, tRNS, mirror. */
@RunWith(GameHarness.Fresh.class)
public class ImageTest {
    private static final int T = 0; // palette entry 0: transparent

    /** A 2-bit record: header, palette 0, rows, both checksum pairs, the other palettes. */
    private static byte[] record(int[][] pixels, int[]... palettes) throws IOException {
        int h = pixels.length, w = pixels[0].length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Shift binds tighter than |, so the fields sit side by side: width from bit 17, height
        // from bit 8, and the last palette index in the low byte. This test's 3x2 image with 3
        // colours puts 2 there.
        out.writeInt(1 << 30 | 2 << 26 | w << 17 | h << 8 | palettes[0].length - 1);
        palette(out, palettes[0]);
        byte[] rows = rows(pixels, false);
        out.write(rows);
        checksums(out, rows);
        checksums(out, rows(pixels, true));
        for (int k = 1; k < palettes.length; k++) {
            palette(out, palettes[k]);
        }
        return bytes.toByteArray();
    }

    private static void palette(DataOutputStream out, int[] rgb) throws IOException {
        for (int c : rgb) {
            // Only the low 24 bits are written, as red, green and blue bytes, so the alpha of the
            // ARGB constants is dropped.
            out.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }
    }

    /** Filter byte 0, then 2-bit pixels high bits first; mirrored: right to left. */
    private static byte[] rows(int[][] pixels, boolean mirror) {
        // Each row is a filter byte plus w*2 bits rounded up to whole bytes. With w 3 that gives
        // (6+7)/8 = 1, so 2 rows take 4 bytes.
        int w = pixels[0].length, rowBytes = (w * 2 + 7) / 8;
        byte[] rows = new byte[(rowBytes + 1) * pixels.length];
        for (int y = 0; y < pixels.length; y++) {
            for (int x = 0; x < w; x++) {
                int v = pixels[y][mirror ? w - 1 - x : x];
                // Subtraction binds tighter than <<. Row {1,2,0} packs to 0x40|0x20 = 0x60, and
                // its mirror {0,2,1} packs to 0x24; the filter byte stays 0.
                rows[y * (rowBytes + 1) + 1 + x / 4] |= v << 6 - 2 * (x % 4);
            }
        }
        return rows;
    }

    /** Adler-32 of the rows, then the CRC-32 of the IDAT chunk the game builds around them. */
    private static void checksums(DataOutputStream out, byte[] rows) throws IOException {
        Adler32 adler = new Adler32();
        adler.update(rows);
        int d = rows.length, a = (int) adler.getValue();
        CRC32 crc = new CRC32();
        // The bytes after the chunk type are a zlib header and one final stored deflate block
        // header, with its length and the length's complement written low byte first. The rows and
        // the big-endian Adler-32 follow. Because the length has only two bytes, rows must stay
        // under 65536 bytes.
        crc.update(new byte[] {'I', 'D', 'A', 'T', 0x78, (byte) 0x9C, 1, (byte) d, (byte) (d >> 8),
                (byte) ~d, (byte) (~d >> 8)});
        crc.update(rows);
        crc.update(new byte[] {(byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a});
        out.writeInt(a);
        out.writeInt((int) crc.getValue());
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rgb[i] >>> 24 == 0 ? T : rgb[i] | 0xFF000000;
        }
        return rgb;
    }

    @Test
    public void readImagesRebuildsEachPaletteAndTheMirror() throws Exception {
        new GameHarness(); // a device for Image
        int red = 0xFFFF0000, green = 0xFF00FF00, blue = 0xFF0000FF, white = 0xFFFFFFFF;
        byte[] rec = record(new int[][] {{1, 2, 0}, {2, 2, 1}},
                new int[] {0, red, green}, new int[] {0, blue, white});

        Image[] images = MainGameCanvas.readImages(
                new DataInputStream(new ByteArrayInputStream(rec)), rec.length, 3, true);
        assertEquals(4, images.length);
        assertEquals(3, images[0].getWidth());
        assertEquals(2, images[0].getHeight());
        assertArrayEquals(new int[] {red, green, T, green, green, red}, pixels(images[0]));
        assertArrayEquals("mirrored", new int[] {T, green, red, red, green, green}, pixels(images[1]));
        assertArrayEquals("palette 1", new int[] {blue, white, T, white, white, blue}, pixels(images[2]));
        assertArrayEquals(new int[] {T, white, blue, blue, white, white}, pixels(images[3]));

        // decodeFrame lends palette 1 to the record and puts palette 0 back.
        MainGameCanvas.decodeFrame(rec, 0, 1);
        // The first call's image is dropped; only its effect on rec matters here.
        assertArrayEquals(pixels(images[0]), pixels(MainGameCanvas.decodeFrame(rec, 0, 0)));
    }
}
