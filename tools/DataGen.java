/*
 * Generates every binary resource file the game loads and then proves each one reads back. main
 * builds the eight byte arrays in FILES order, writes them under OUT and calls check, which parses
 * each file with the same layouts, rebuilds every image record as a PNG and decodes it through
 * AWT, and replays the text and level rules. The writers share framing helpers: record for images,
 * offsets for count-plus-end-offset files, idRecord for id-size-body records. font runs before
 * check, since it fills fontMetrics, which width and lines need; decoded counts the PNG decodes
 * for the final report.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.sound.midi.MidiSystem;

/**
 * Writes the game's data files (fragment, splash, sound, map.bin, maps, image, anim, actors) into
 * src/main/resources/, then reads them back and checks them. Run from the repository root:
 * java tools/DataGen.java. Art is flat placeholder colour; only the font has real glyphs.
 */
public class DataGen {
    static final String OUT = "src/main/resources/";
    /**
     * The index of each name is also its index in main's data array and in check's f array, so
     * f[0] is fragment and f[5] is image.
     */
    static final String[] FILES = {"fragment", "splash", "sound", "map.bin", "maps", "image", "anim", "actors"};
    static final String ACCENTS = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df"
            + "\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc"
            + "\uffff\u00c3\u00e3\u00d4";
    /**
     * Bank ids in the order /image and /anim store them; each one gets its frames, sheet and anims
     * from frames, sheet and anims.
     */
    static final int[] BANKS = {0, 1, 2, 3, 5, 6, 7, 8, 13};
    /**
     * Bit n stands for bank n: 8454 = 2 + 4 + 256 + 8192, which sets bits 1, 2, 8 and 13.
     */
    static final long FORCED = 8454; // banks 1, 2, 8 and 13, which the game ORs in anyway
    /**
     * On-foot maps add banks 0, 3 and 7; vehicle maps (ids 2 and 5) add banks 5, 6 and 7; maps
     * writes the chosen mask twice at the start of each map record.
     */
    static final long ON_FOOT = FORCED | 1 | 1 << 3 | 1 << 7;
    static final long VEHICLE = FORCED | 1 << 5 | 1 << 6 | 1 << 7;
    /**
     * Four bytes per glyph (sheet x, sheet y, width, height), filled by font; width reads byte 2
     * of each entry.
     */
    static byte[] fontMetrics;
    static int decoded;

    public static void main(String[] args) throws Exception {
        // Set before any AWT class is used, so Font, BufferedImage and Toolkit work on a machine
        // with no display.
        System.setProperty("java.awt.headless", "true");
        byte[][] data = {fragment(), splash(), sounds(), mapBin(), maps(), banks(false), banks(true), actors()};
        Files.createDirectories(Paths.get(OUT));
        for (int i = 0; i < FILES.length; i++) Files.write(Paths.get(OUT + FILES[i]), data[i]);
        check();
    }

    // ---------------------------------------------------------------- image records

    static int[][] canvas(int w, int h, int v) {
        // A grid of palette indices indexed [row][column]; every writer below builds its pixels
        // this way before record packs them.
        int[][] p = new int[h][w];
        rect(p, 0, 0, w, h, v);
        return p;
    }

    static void rect(int[][] p, int x, int y, int w, int h, int v) {
        // No bounds check: a rectangle that runs off the grid throws
        // ArrayIndexOutOfBoundsException.
        for (int j = y; j < y + h; j++) Arrays.fill(p[j], x, x + w, v);
    }

    /** Image record: header, palette 0, filter-0 rows, adler/crc, mirrored adler/crc, palettes 1..K-1. */
    static byte[] record(int bits, boolean trans, int[][] pix, int[]... pals) throws IOException {
        // rb is the packed bytes per row and d adds one filter byte per row; a 96x38 image at 1
        // bpp gives rb 12 and d = 13 * 38 = 494.
        int h = pix.length, w = pix[0].length, rb = (w * bits + 7) / 8, d = (rb + 1) * h;
        // The 511 limits match the 9-bit width and height fields of the header; d must fit in 16
        // bits because idatHead writes it as the length of one stored block.
        if (d > 65535 || w > 511 || h > 511) throw new IllegalArgumentException("image too big");
        byte[] rows = new byte[d], mirrored = new byte[d];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only palette 0 is checked; verify reads each further palette with palette 0's
                // entry count, so all palettes of a record need the same size.
                if (pix[y][x] >= pals[0].length) throw new IllegalArgumentException("pixel index outside the palette");
                // Each row's data starts one byte in, after its filter byte, which stays 0 (no
                // filter); the mirrored copy takes its pixels from the far end of the same row.
                put(rows, y * (rb + 1) + 1, x, bits, pix[y][x]);
                put(mirrored, y * (rb + 1) + 1, x, bits, pix[y][w - 1 - x]);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // Bit 30 transparency, bits 26-29 bits per pixel, bits 17-25 width, bits 8-16 height, low
        // byte the palette size minus one.
        o.writeInt((trans ? 1 << 30 : 0) | bits << 26 | w << 17 | h << 8 | (pals[0].length - 1));
        palette(o, pals[0]);
        o.write(rows);
        // Checksums for the plain rows, then for the mirrored rows; verify later copies these 16
        // bytes unchanged into the PNGs it builds.
        o.writeInt(adler(rows));
        o.writeInt(idatCrc(rows, adler(rows)));
        o.writeInt(adler(mirrored));
        o.writeInt(idatCrc(mirrored, adler(mirrored)));
        for (int k = 1; k < pals.length; k++) palette(o, pals[k]);
        return bo.toByteArray();
    }

    static void put(byte[] b, int off, int x, int bits, int v) {
        // Pixels pack high bits first: with 4 bits per pixel, x 3 goes into byte 1 at shift 8 - 4
        // - 4 = 0, the low nibble. The OR needs a zeroed buffer, and bits must divide 8.
        b[off + x * bits / 8] |= v << (8 - bits - x * bits % 8);
    }

    static int get(byte[] b, int off, int x, int bits) {
        // Reverses put: x 3 at 4 bits per pixel reads the low nibble of byte 1.
        return (b[off + x * bits / 8] & 0xFF) >> (8 - bits - x * bits % 8) & ((1 << bits) - 1);
    }

    static void palette(DataOutputStream o, int[] pal) throws IOException {
        // Three bytes per entry, red, green, blue; the top byte of each int is dropped.
        for (int c : pal) o.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    static int adler(byte[] rows) {
        Adler32 a = new Adler32();
        a.update(rows);
        // The cast keeps all 32 bits of the checksum, which writeInt stores as is.
        return (int) a.getValue();
    }

    /** CRC-32 of the IDAT chunk the game rebuilds: type, zlib header, one stored block, adler. */
    static int idatCrc(byte[] rows, int adler) {
        // A PNG chunk CRC covers the chunk type and its data, so the 'IDAT' bytes from idatHead go
        // in before the rows and the trailing Adler-32.
        CRC32 c = new CRC32();
        c.update(idatHead(rows.length));
        c.update(rows);
        c.update(new byte[] {(byte) (adler >> 24), (byte) (adler >> 16), (byte) (adler >> 8), (byte) adler});
        return (int) c.getValue();
    }

    static byte[] idatHead(int d) {
        // 4 type bytes, the 2-byte zlib header, then a deflate stored block: byte 1 marks it final
        // and uncompressed, followed by the length d little-endian and its one's complement; 11
        // bytes in all.
        return new byte[] {'I', 'D', 'A', 'T', 0x78, (byte) 0x9C, 1, (byte) d, (byte) (d >> 8), (byte) ~d,
            (byte) (~d >> 8)};
    }

    /** u8 id, u16 size, body: the record framing of /maps, /image, /anim and /actors. */
    static void idRecord(DataOutputStream o, int id, ByteArrayOutputStream body) throws IOException {
        // The body size goes in a u16, so a body over 65535 bytes would be written with a wrong
        // size.
        o.write(id);
        o.writeShort(body.size());
        body.writeTo(o);
    }

    /** u16 count, s32 end offsets, parts: the framing of /fragment and /map.bin. */
    static byte[] offsets(byte[]... parts) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // End offsets count from the first part, not from the file start; parts of 10 and 6 bytes
        // give ends 10 and 16, and a reader adds 2 + 4 * count to reach the data.
        o.writeShort(parts.length);
        int end = 0;
        for (byte[] p : parts) o.writeInt(end += p.length);
        for (byte[] p : parts) o.write(p);
        return bo.toByteArray();
    }

    // ---------------------------------------------------------------- /fragment and /splash

    static byte[] fragment() throws IOException {
        // Parts in order: font record, font metrics, trig tables, string tables, title record,
        // banner record; check finds each by its end offset.
        byte[] font = font();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // 91 sines for 0 to 90 degrees scaled by 256, then 90 tangents for 0 to 89 degrees scaled
        // by 65536: 181 ints that check reads as one run.
        for (int d = 0; d <= 90; d++) o.writeInt((int) Math.round(256 * Math.sin(Math.toRadians(d))));
        for (int d = 0; d < 90; d++) o.writeInt((int) Math.round(65536 * Math.tan(Math.toRadians(d))));
        byte[] trig = bo.toByteArray();
        // The same DataOutputStream is reused; after reset it writes the string tables into the
        // emptied buffer.
        bo.reset();
        String[][] tables = strings();
        for (int t = 0; t < tables.length; t++) {
            // Each table is one id byte and then a writeUTF string of its entries joined by '~',
            // so a table's encoded text may not exceed 65535 bytes.
            o.write(t);
            o.writeUTF(String.join("~", tables[t]));
        }
        // Three header bytes and then the glyph entries; byte 2 holds the glyph count (128) and
        // the first two bytes stay 0.
        byte[] metrics = new byte[3 + fontMetrics.length];
        metrics[2] = (byte) (fontMetrics.length / 4);
        System.arraycopy(fontMetrics, 0, metrics, 3, fontMetrics.length);
        int[][] title = canvas(96, 38, 0), banner = canvas(112, 40, 0);
        rect(title, 0, 0, 96, 2, 1);
        rect(title, 0, 36, 96, 2, 1);
        rect(banner, 0, 16, 112, 8, 1);
        return offsets(font, metrics, trig, bo.toByteArray(), record(1, false, title, new int[] {0x283850, 0xC8C8C8}),
                record(1, false, banner, new int[] {0x304060, 0x8090A0}));
    }

    /** Font sheet from DejaVu Sans 10 px: 1 bpp, entry 0 transparent, palette k = text style k. */
    static byte[] font() throws IOException {
        Font f = new Font("DejaVu Sans", Font.PLAIN, 10);
        if (!f.getFamily().equals("DejaVu Sans")) throw new IllegalStateException("DejaVu Sans is not installed");
        BufferedImage scratch = new BufferedImage(32, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scratch.createGraphics();
        // Antialiasing off keeps every pixel pure black or white, so the 127 threshold below
        // splits them without doubt.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        StringBuilder chars = new StringBuilder();
        for (char c = '!'; c <= '~'; c++) chars.append(c);
        chars.append(ACCENTS);
        int[][] sheet = new int[128][128];
        fontMetrics = new byte[chars.length() * 4];
        int cx = 0, cy = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            // Baseline at y 12: ASCII cells are rows 4..13; accented cells start 2 rows higher.
            int top = i < 94 ? 4 : 2, h = i < 94 ? 10 : 12, x0 = 32, x1 = -1;
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 32, 20);
            g.setColor(Color.WHITE);
            if (c != '\uffff') g.drawString(String.valueOf(c), 4, 12);
            for (int y = top; y < top + h; y++) {
                for (int x = 0; x < 32; x++) {
                    // The low byte of the RGB value is blue; on white-on-black text it is above
                    // 127 only on lit pixels.
                    if ((scratch.getRGB(x, y) & 0xFF) > 127) {
                        x0 = Math.min(x0, x);
                        x1 = Math.max(x1, x);
                    }
                }
            }
            if (x1 < 0) {
                x0 = x1 = 0; // the \uFFFF filler: a blank 1-px glyph
            }
            int w = x1 - x0 + 1;
            // A glyph that would cross column 128 starts a new sheet row 12 pixels lower.
            if (cx + w > 128) {
                cx = 0;
                cy += 12;
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    sheet[cy + y][cx + x] = (scratch.getRGB(x0 + x, top + y) & 0xFF) > 127 ? 1 : 0;
                }
            }
            // The coordinates go into single bytes, which the 128x128 sheet keeps within range.
            System.arraycopy(new byte[] {(byte) cx, (byte) cy, (byte) w, (byte) h}, 0, fontMetrics, i * 4, 4);
            cx += w + 1;
        }
        int[] colours = {0xFFFFFF, 0xFFE040, 0x80E0FF, 0xFF6030};
        int[][] pals = new int[4][];
        // Four palettes, one per text style: entry 0 is the transparent background and entry 1 the
        // style's colour.
        for (int k = 0; k < 4; k++) pals[k] = new int[] {0x000000, colours[k]};
        // Only the sheet rows in use are kept: the current row plus its 12 pixels.
        return record(1, true, Arrays.copyOf(sheet, cy + 12), pals);
    }

    static String[][] strings() {
        // Table 0 has 79 fixed ids; ids with no text stay empty so later ids keep their index.
        String[] t0 = new String[79];
        Arrays.fill(t0, "");
        String[] labels = {
            "0", "Press any key", "3", "Main menu", "4", "Enable sound?", "5", "Restart the mission?",
            "6", "Quit to the main menu?", "7", "Exit the game?",
            "8", "Start a new game? Saved progress will be erased.", "10", "Yes", "11", "No",
            "13", "Sound: On", "14", "Sound: Off", "15", "Exit", "16", "Paused", "17", "Resume", "18", "Restart",
            "19", "Help", "20", "Skip", "22", "Next", "27", "-", "28", "Message", "29", "Info", "31", "Results",
            "32", "Stunned", "33", "Killed", "34", "Panels", "35", "Alarms", "36", "Retries",
            "37", "Time", "38", "Total", "39", "Press any key", "41", "Loading",
            "42", "Mission failed. Try again?", "43", "Mission complete",
            "53", "Mission 1. Slip past the guards, open the far door with the panel and reach the exit.",
            "54", "Mission 2. Climb to the upper floor, use the panel and leave the warehouse.",
            "55", "Mission 3. Steer the craft through the hall, shoot the targets and reach the exit.",
            "56", "Mission 4. Cross the channel, open the door from the platform and get out.",
            "57", "Mission 5. Hide, cross the bar and the water, and open the door to the exit.",
            "58", "Mission 6. Take the craft and bring your contact to the far side.",
            "59", "Stay out of the guards' sight.", "73", "Ammo", "74", "Select", "75", "Menu", "76", "Back",
            "77", "Arrows/2 4 6 8: move|5 or FIRE: action|0: aim on/off|1/3: jump sideways|7/9: roll"
                + "|Up: jump or climb|Down: crouch|Right soft key: menu",
            "78", "High scores"};
        // labels holds pairs, id string then text; each text goes into its slot of table 0.
        for (int i = 0; i < labels.length; i += 2) t0[Integer.parseInt(labels[i])] = labels[i + 1];
        String[] t1 = {"(c) 2026", "New game", "Continue", "Help", "About", "", "High scores", "Difficulty",
            "Select mission", "Easy", "Normal", "Hard", "Expert", "Mission 1", "Mission 2", "Mission 3",
            "Mission 4", "Mission 5", "Mission 6",
            "Agent|Version x.x.x||A stealth action game||Design, code and art|by the project team||Thanks for"
                + " playing!",
            "This is a work of fiction. Any likeness to real persons, places or events is coincidental.",
            "Agent", "A stealth action game"};
        // Every mission table shares this text as entry 2, shown as text id 130 by the exit zones.
        String exit = "Exit reached. Mission complete.";
        // Tables 2 to 7 belong to missions 0 to 5 (actors writes id + 2 as the mission's table).
        // Entry 0 is the title, 1 the objective (text 129), 2 the exit text (130), and later
        // entries are the dialogue lines from 131 on; '|' breaks a paragraph when wrapped.
        return new String[][] {t0, t1,
            {"Mission 1: Outpost", "Objective: reach the exit at the far end of the outpost.|A locked door blocks"
                + " the way. Find the panel that opens it.|Avoid the guards or take them down quietly.", exit,
                "Contact: Agent, over here. I got in before the guards came back.",
                "Contact: The exit is behind the door at the far end. A panel near the entrance opens it.",
                "Contact: Good luck.", "Agent: Understood."},
            {"Mission 2: Warehouse", "Objective: the exit door is locked.|Climb the ladder to the upper floor and"
                + " use the panel.|Then leave through the door on the right.", exit,
                "Guard: Did you hear something?", "Guard: Must be the wind.", "Agent: Quiet now.",
                "Agent: Almost there."},
            {"Mission 3: Flooded hall", "Objective: steer the craft to the exit on the right.|Shoot the targets on"
                + " the way.|Watch out for rammers and currents.", exit,
                "Agent: The current is strong here.", "Agent: Targets ahead.", "Agent: Rammer incoming!",
                "Agent: The exit is close."},
            {"Mission 4: Archive", "Objective: open the door with the panel on the platform.|The channel is deep,"
                + " so cross it quickly.|Then leave through the door on the right.", exit,
                "Guard: Nobody gets into the archive.", "Agent: We will see about that.", "Guard: Who is there?",
                "Agent: Nobody."},
            {"Mission 5: Tower", "Objective: reach the tower exit.|Hide in the vent when guards come near.|The"
                + " panel by the door opens it.", exit,
                "Guard: Stay alert.", "Agent: Time to disappear.", "Guard: All clear.", "Agent: Not quite."},
            {"Mission 6: Escort", "Objective: bring the escort to the far side.|Destroy the targets and keep the"
                + " rammers away.", exit,
                "Escort: Stay close. I will follow you.", "Agent: Keep your head down.", "The escort is lost.",
                "Escort: Ready when you are, Agent.", "Agent: Let's go. Stay behind me.", "Escort: Almost there."}};
    }

    static byte[] splash() throws IOException {
        // A 128x127 1-bit image, dark with a lighter band across rows 24 to 71.
        int[][] p = canvas(128, 127, 0);
        rect(p, 0, 24, 128, 48, 1);
        return record(1, false, p, new int[] {0x101828, 0x2C3E5C});
    }

    // ---------------------------------------------------------------- /sound

    /** Tiny type-0 MIDI files, one to three notes each, a different pitch per sound id. */
    static byte[] sounds() throws IOException {
        // One tune per sound id, 14 in all; check requires exactly 14 sounds and no bytes left
        // over.
        int[][] tunes = {{60}, {84}, {48}, {62}, {64}, {72, 76}, {79, 74}, {45, 41}, {60, 64, 67},
            {67, 72, 76}, {50, 53}, {55, 59, 62}, {57, 62}, {88, 91}};
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // The count is a single byte and each sound is framed by a u16 length, so a sound file
        // must stay under 65536 bytes.
        o.write(tunes.length);
        for (int[] tune : tunes) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Track start: a tempo meta event and a program change on channel 0, each with delta
            // time 0.
            track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0});
            for (int note : tune) {
                // Note on at velocity 100 and, 48 ticks later, note off; with 96 ticks per quarter
                // each note lasts half a beat and the notes play one after another.
                track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 64});
            }
            track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
            // 22 bytes are the 14-byte MThd chunk plus the 8-byte MTrk header, which come ahead of
            // the track bytes.
            o.writeShort(22 + track.size());
            o.writeBytes("MThd");
            // MThd body: length 6, format 0, one track, 96 ticks per quarter note.
            o.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
            o.writeBytes("MTrk");
            o.writeInt(track.size());
            track.writeTo(o);
        }
        return bo.toByteArray();
    }

    // ---------------------------------------------------------------- /map.bin and /maps

    /** Front cell n uses palette entry n (entry 0 transparent). */
    static final int[] FRONT = {0x000000, 0x808080, 0x8B5A2B, 0x2E5E2E, 0xC0C0C0, 0xD2B48C, 0x2060C0, 0xD02020,
        0x4682B4, 0x008B8B, 0xFF8C00, 0x505050, 0x556B2F};
    /**
     * Two colours per back sheet, one pair for each of the three tile-set pairs built by mapBin.
     */
    static final int[][] BACK = {{0x283040, 0x303848}, {0x1C2C40, 0x22344A}, {0x2C3038, 0x343840}};

    static byte[] mapBin() throws IOException {
        // Three pairs of sets: a 4-bit front sheet with 13 coloured 8x8 cells (cell c at x c * 8,
        // entry 0 transparent) and a 1-bit back sheet of two cells.
        byte[][] sets = new byte[6][];
        for (int s = 0; s < 6; s += 2) {
            int[][] front = canvas(128, 8, 0), back = canvas(16, 8, 0);
            for (int c = 1; c < FRONT.length; c++) rect(front, c * 8, 0, 8, 8, c);
            rect(back, 8, 0, 8, 8, 1);
            sets[s] = record(4, true, front, FRONT);
            sets[s + 1] = record(1, false, back, BACK[s / 2]);
        }
        return offsets(sets);
    }

    /** Map characters; the index is the front sheet cell, CODES the flag byte ('c' = cover, flag 0x20). */
    static final String TILE_CHARS = ".#HV=R~XBPDOc";
    /**
     * Flag byte per tile character, in TILE_CHARS order; '.' has flag 0.
     */
    static final int[] CODES = {0, 0x81, 2, 3, 4, 5, 6, 1, 0x84, 0x83, 0x81, 0x82, 0x20};

    // Mission 1: a 51x14 level that reaches every move on foot, in cols 0-50; col 50 rows 0-9 is
    // the door the panel opens, and the exit corridor (cols 51-62) lies at the height of the 2-high wall.
    static final String[] LEVEL0 = extend(
        "#.................................................#",
        "#.................................................#",
        "#.................................................#",
        "#.................................................#",
        "#...................##H######RR...................#",
        "#.....................H.......R...................#",
        "#.....................H.......R...................#",
        "#.............=====...H.......R.BBBBPP............#",
        "#........####.........H.......R.........##~~~~....#",
        "#........####.........H.......R.........##~~~~....#",
        "#.......c.............H.......R.........##~~~~##.##",
        "#...VV..c.............H......#R.........##~~~~##X##",
        "###################################################",
        "###################################################");
    /**
     * Six row groups of 5, 1, 1, 1, 4 and 2 copies: 14 rows of 48 columns.
     */
    static final String[] LEVEL1 = rows(
        5, "#..................................D...........#",
        1, "#...............########H#######...D...........#",
        1, "#.......................H..........D...........#",
        1, "#..........=====........H..........D...........#",
        4, "#.......................H..........D...........#",
        2, "################################################");
    static final String[] LEVEL3 = rows(
        6, "#......................................D.......#",
        1, "#.........................####H####....D.......#",
        2, "#.............................H........D.......#",
        3, "#...........~~~~..............H........D.......#",
        2, "################################################");
    static final String[] LEVEL4 = rows(
        7, "#.......................................D......#",
        1, "#...................=====...............D......#",
        1, "#.......................................D......#",
        1, "#...........................~~~.........D......#",
        1, "#...........................~~~.....c...D......#",
        1, "#.......VV..................~~~.....c...D......#",
        2, "################################################");
    /**
     * Indexed by mission id; ids 2 and 5 are the vehicle maps built by rockArea, the others are
     * drawn by hand.
     */
    static final String[][] GRIDS = {LEVEL0, LEVEL1, rockArea(48, 28, false, 15, 5, 3, 3, 28, 18, 3, 3, 36, 8, 3, 3),
        LEVEL3, LEVEL4, rockArea(32, 20, true, 10, 3, 3, 2, 20, 14, 3, 3)};

    /** Map rows written as (repeat count, row) pairs. */
    static String[] rows(Object... spec) {
        StringBuilder b = new StringBuilder();
        // Each row is repeated with a newline and the result split again; split drops the trailing
        // empty piece, so no blank row is added.
        for (int i = 0; i < spec.length; i += 2) b.append((spec[i + 1] + "\n").repeat((Integer) spec[i]));
        return b.toString().split("\n");
    }

    static String[] extend(String... rows) {
        String[] out = new String[rows.length];
        for (int r = 0; r < rows.length; r++) {
            // Keeps the first 50 columns and appends 14 more: rows 0-9 get 'D' at column 50, an
            // open corridor and a closing '#', while rows 10 and below are solid, giving 64
            // columns.
            out[r] = rows[r].substring(0, 50) + (r < 10 ? "D" + ".".repeat(12) + "#" : "#".repeat(14));
        }
        return out;
    }

    /** Rock (-126) border with blocks {col, row, w, h}; open = left/right edges open (repeating map). */
    static String[] rockArea(int cols, int rows, boolean open, int... blocks) {
        // Rows 0 and rows - 1 are always rock; the left and right columns are rock only when open
        // is false. Each block is then filled with rock; a block that runs past the grid throws.
        char[][] g = new char[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g[r][c] = r == 0 || r == rows - 1 || !open && (c == 0 || c == cols - 1) ? 'O' : '.';
            }
        }
        for (int i = 0; i < blocks.length; i += 4) {
            for (int r = blocks[i + 1]; r < blocks[i + 1] + blocks[i + 3]; r++) {
                Arrays.fill(g[r], blocks[i], blocks[i] + blocks[i + 2], 'O');
            }
        }
        String[] out = new String[rows];
        for (int r = 0; r < rows; r++) out[r] = new String(g[r]);
        return out;
    }

    static byte[] maps() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        for (int id = 0; id < 6; id++) {
            String[] grid = GRIDS[id];
            int rows = grid.length, view = grid[0].length();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            // Mission ids 2 and 5 are vehicle missions and get the vehicle bank mask; every other
            // id gets the on-foot mask.
            long seed = id == 2 || id == 5 ? VEHICLE : ON_FOOT;
            b.writeLong(seed);
            b.writeLong(seed);
            // The full width is three times the stored columns for mission id 5, whose columns
            // repeat; checkActors wraps actor x with the same modulus.
            b.writeShort(id == 5 ? 3 * view : view); // mission 6 (fullMap) repeats the stored columns
            b.writeShort(rows);
            b.writeShort(view);
            b.writeShort(rows);
            // Three row-major byte layers of rows * view cells, written one after the other.
            byte[][] layers = new byte[3][rows * view]; // back layer, front layer, flags
            for (int r = 0; r < rows; r++) {
                // All rows must be as wide as row 0, or the layers would shift out of step.
                if (grid[r].length() != view) {
                    throw new IllegalStateException("mission " + id + " row " + r + " has the wrong width");
                }
                for (int c = 0; c < view; c++) {
                    int k = TILE_CHARS.indexOf(grid[r].charAt(c));
                    // A checkerboard of 4x4-tile blocks across the back cells: column 5, row 2
                    // gives (1 + 0) & 1 = 1.
                    layers[0][r * view + c] = (byte) ((c / 4 + r / 4) & 1);
                    layers[1][r * view + c] = (byte) k;
                    layers[2][r * view + c] = (byte) CODES[k];
                }
            }
            for (byte[] layer : layers) b.write(layer);
            for (int layer = 0; layer < 2; layer++) {
                // For each of the two drawn layers: a zero byte, a u16 of 32, then the sixteen
                // values 0 to 15 as u16s.
                b.write(0); // no layer names
                b.writeShort(32);
                for (int n = 0; n < 16; n++) b.writeShort(n);
            }
            idRecord(o, id, body);
        }
        return bo.toByteArray();
    }

    // ---------------------------------------------------------------- /image and /anim

    /** Frame sized to its box {back, top, front, bottom}, rect at the sheet's top-left, optional muzzle. */
    static int[] fr(int b0, int b1, int b2, int b3, int... muzzle) {
        // Fourteen ints: sheet x, y, width, height, the draw offset, the box corners and the
        // muzzle rectangle. fr(-4, -23, 4, 0) gives a 9x24 rect drawn from (-4, -23) with an empty
        // muzzle.
        int[] m = muzzle.length == 4 ? muzzle : new int[4];
        return new int[] {0, 0, b2 - b0 + 1, b3 - b1 + 1, b0, b1, b0, b1, b2, b3, m[0], m[1], m[2], m[3]};
    }

    /** HUD frame: sheet rect (sx, sy, w, h) drawn at (ox, oy) from the drawing origin; box = that rect. */
    static int[] hud(int sx, int sy, int w, int h, int ox, int oy) {
        // The box equals the drawn rectangle, from (ox, oy) to (ox + w - 1, oy + h - 1).
        return new int[] {sx, sy, w, h, ox, oy, ox, oy, ox + w - 1, oy + h - 1, 0, 0, 0, 0};
    }

    /** Aim frame for band b (30 + 20b degrees from straight up): a 3x3 muzzle 7 px from the chest. */
    static int[] aim(int b, int chest, int top) {
        // Bands 0 to 6 cover 30 to 150 degrees in 20-degree steps; band 0 at chest -16 puts the
        // muzzle centre at (5, -22), so the 3x3 muzzle spans (4, -23) to (6, -21).
        double a = Math.toRadians(30 + 20 * b);
        int mx = (int) Math.round(1 + 7 * Math.sin(a)), my = (int) Math.round(chest - 7 * Math.cos(a));
        return fr(-4, top, 4, 0, mx - 1, my - 1, mx + 1, my + 1);
    }

    static int[][] frames(int bank) {
        if (bank == 0) { // 0 stand, 1 crouch, 2 ledge hang, 3 bar hang, 4 rope, 5-11 aim, 12-18 crouched aim
            // Copying to 19 slots leaves slots 5 to 18 null until the loop fills the standing and
            // crouched aim frames.
            int[][] f = Arrays.copyOf(new int[][] {fr(-4, -23, 4, 0), fr(-4, -14, 4, 0), fr(-4, -26, 4, 0),
                fr(-4, -3, 4, 24), fr(-5, 0, 5, 40)}, 19);
            for (int b = 0; b < 7; b++) {
                f[5 + b] = aim(b, -16, -23);
                f[12 + b] = aim(b, -9, -14);
            }
            return f;
        }
        return switch (bank) {
            case 1, 2 -> new int[][] {fr(-1, -1, 1, 1), fr(-2, -2, 2, 2), fr(-3, -3, 3, 3)};
            case 3 -> new int[][] {fr(-4, -23, 4, 0), fr(-4, -23, 4, 0, 5, -17, 7, -15), fr(-10, -5, 10, 0)};
            case 5 -> new int[][] {fr(-6, -10, 6, 0), fr(-6, -4, 6, 0)};
            case 6 -> new int[][] {fr(-12, -9, 12, 0)};
            case 7 -> new int[][] {fr(-4, -23, 4, 0)};
            case 8 -> new int[][] {fr(-3, -5, 3, 0), fr(-4, -12, 4, 0), fr(-3, -23, 3, 0), fr(-4, -23, 4, 0)};
            default -> new int[][] { // 13, HUD; strip icons are drawn from (48, 0) of the 128x15 strip
                    hud(0, 8, 1, 1, -48, 0),   // 0 blank, strip (0, 0)
                    hud(0, 0, 6, 6, -46, 2),   // 1 variant on, strip x 2..7
                    hud(0, 8, 6, 6, -46, 2),   // 2 variant off
                    hud(0, 0, 6, 6, 14, 7),    // 3 health, strip x 62..67
                    hud(0, 0, 10, 6, -20, 4),  // 4 weapon / vehicle, strip x 28..37
                    hud(0, 8, 6, 6, -38, 2),   // 5 alarm off, strip x 10..15
                    hud(0, 0, 6, 6, -38, 2),   // 6 alarm on
                    hud(0, 0, 6, 4, 6, 3),     // 7 alarm bar icon, strip x 54..59
                    hud(0, 0, 6, 4, -10, 8),   // 8 reload, drawn from (50, 1): strip x 40..45
                    hud(20, 8, 6, 6, 14, 7),   // 9 air, in place of the health icon
                    hud(0, 0, 12, 8, -6, -20), // 10-12 ammo pick-up icon, above the label box
                    hud(0, 0, 10, 6, -5, -19),
                    hud(0, 0, 8, 4, -4, -18),
                    hud(20, 8, 12, 16, 0, 0),  // 13 portrait
                    hud(0, 0, 50, 3, 22, 12)}; // 14 ammo pips, strip x 70..119, y 12
        };
    }

    static byte[] sheet(int bank) throws IOException {
        // The HUD sheet is 2 bits per pixel at 50x24: the strip colour on top, a grey block and
        // the portrait colour 0xE0A080 in the 12x16 rect at (20, 8).
        if (bank == 13) {
            int[][] p = canvas(50, 24, 0);
            rect(p, 0, 0, 50, 8, 1);
            rect(p, 0, 8, 20, 8, 2);
            rect(p, 20, 8, 12, 16, 3);
            return record(2, true, p, new int[] {0x000000, 0xF0E060, 0x606060, 0xE0A080});
        }
        // Every other bank gets a single-colour 1-bit sheet as big as its largest frame, with
        // colours[bank] as its only palette entry.
        int[] colours = {0x3060C0, 0xFFF0A0, 0xFF8020, 0xA03020, 0, 0x708070, 0x40A0E0, 0x30A040, 0xE0C000};
        int w = 1, h = 1;
        for (int[] f : frames(bank)) {
            w = Math.max(w, f[2]);
            h = Math.max(h, f[3]);
        }
        return record(1, false, canvas(w, h, 0), new int[] {colours[bank]});
    }

    /**
     * Bit flags for the first value of each anim.
     */
    static final int LOOP = 1, GRAVITY = 2, COLLIDE = 4;

    /** Anims of a bank: {flags, velX, velY, frame, ticks, frame, ticks, ...}; null = no such anim. */
    static int[][] anims(int bank) {
        // A null slot means no anim with that id; banks writes it as three zero bytes, so the anim
        // has no frames.
        int gc = GRAVITY | COLLIDE;
        int[] once = {0, 0, 0, 0, 2, 0, 2}, loop = {LOOP, 0, 0, 0, 2}, three = {0, 0, 0, 0, 2, 0, 2, 0, 2};
        if (bank == 13) { // HUD: {anim, frames...}, non-looping, 2 ticks per frame
            int[][] a = new int[22][];
            // Each list is an anim id followed by its frame numbers; every frame lasts 2 ticks,
            // and the slot is sized 1 + 2 * list length so that flags and both speeds stay 0.
            int[][] lists = {{0, 0}, {1, 1, 2}, {2, 3}, {4, 4}, {7, 5}, {8, 6, 5}, {9, 7}, {10, 4}, {11, 8}, {13, 9},
                {15, 10, 11, 12}, {16, 13}, {17, 13}, {18, 13}, {20, 13},
                {21, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14}};
            for (int[] l : lists) {
                a[l[0]] = new int[1 + 2 * l.length];
                for (int i = 1; i < l.length; i++) {
                    a[l[0]][1 + 2 * i] = l[i];
                    a[l[0]][2 + 2 * i] = 2;
                }
            }
            return a;
        }
        return switch (bank) {
            case 0 -> playerAnims();
            case 1, 2 -> new int[][] {{0, 0, 0, 0, 2, 1, 2}, {0, 0, 0, 1, 2, 2, 2}, {0, 0, 0, 0, 2, 1, 2, 2, 2}};
            case 3 -> new int[][] {{LOOP | gc, 0, 0, 0, 4}, {LOOP | gc, 256, 0, 0, 2, 0, 2}, {gc, 0, 0, 1, 3, 1, 3},
                {gc, 0, 0, 0, 2, 0, 2}, {gc, 0, 0, 2, 2}};
            case 5 -> new int[][] {{LOOP, 0, 0, 0, 4}, {LOOP, 384, 0, 0, 2, 0, 2}, {0, 0, 0, 0, 2, 1, 2}};
            // Index is the vehicle state; the three shared arrays give one-shot, looping and
            // three-frame anims that all show frame 0.
            case 6 -> new int[][] {once, loop, once, three, null, once, null, null, loop, loop, once, loop, once, three,
                null, once}; // Player2 vehicle states 0-15
            case 7 -> new int[][] {{LOOP, 0, 0, 0, 4}, {LOOP, 256, 0, 0, 2, 0, 2}};
            default -> new int[][] {{LOOP, 0, 0, 0, 4}, {LOOP, 0, 0, 1, 4}, {LOOP, 0, 0, 1, 4}, {LOOP, 0, 0, 2, 4},
                {LOOP, 0, 0, 3, 4}}; // 8, items
        };
    }

    /** Bank 0: anim id = Player2 on-foot state 0..60. */
    static int[][] playerAnims() {
        int[][] a = new int[61][];
        // Triples of (state, velX, velY); states not listed keep speed 0.
        int[] speeds = {5, 256, 0, 4, 768, 0, 35, 192, 0, 39, 256, 0, 19, 0, -256, 18, 256, 0, 49, 0, 512,
            12, 256, -768, 13, 512, 0};
        for (int s = 0; s <= 60; s++) {
            if (s == 6 || s == 28 || s == 42 || s == 45) {
                continue; // never entered
            }
            // box is the frame shown by states that do not aim: 1 crouch, 2 ledge hang, 3 bar
            // hang, 4 rope, 0 stand.
            int box = s >= 31 && s <= 37 ? 1 : s == 14 || s == 15 || s == 16 || s == 21 ? 2
                    : s == 39 || s == 40 || s == 43 ? 3 : s == 47 || s == 49 || s >= 51 && s <= 55 ? 4 : 0;
            // Frame count per state. State 4, for example, gets 2 frames, LOOP and COLLIDE and
            // speed (768, 0), giving {5, 768, 0, 0, 2, 0, 2}.
            int n = s == 5 || s == 12 ? 4 : s == 19 || s == 59 ? 5 : s == 35 ? 3 : s == 39 ? 6 : s == 2 || s == 33 ? 7
                    : s == 3 || s == 34 ? 14 : s == 1 || s == 32 || s == 26 || s == 15 || s == 16 || s == 17
                    || s == 38 || s == 13 || s == 44 || s == 4 || s == 18 || s == 49 ? 2 : 1;
            a[s] = new int[3 + 2 * n];
            // Flag bits are ORed per state; state 50 gets all three bits.
            a[s][0] = (s == 4 || s == 43 || s == 50 || s == 55 || s == 58 ? LOOP : 0)
                    | (s == 41 || s == 50 || s == 26 || s == 13 ? GRAVITY : 0)
                    | (s <= 9 || s >= 11 && s <= 13 || s >= 24 && s <= 27 || s >= 29 && s <= 37 || s == 41 || s == 44
                    || s == 50 || s == 56 || s == 57 ? COLLIDE : 0);
            for (int i = 0; i < speeds.length; i += 3) {
                if (speeds[i] == s) {
                    a[s][1] = speeds[i + 1];
                    a[s][2] = speeds[i + 2];
                }
            }
            for (int i = 0; i < n; i++) {
                // 2/33: frame i = aim band i; 3/34: frames 2b and 2b+1 = band b
                a[s][3 + 2 * i] = s == 2 ? 5 + i : s == 33 ? 12 + i : s == 3 ? 5 + i / 2 : s == 34 ? 12 + i / 2 : box;
                a[s][4 + 2 * i] = s == 10 || s == 60 || s == 11 ? 1 : 2; // 11 must chain to 12 before its fall check
            }
        }
        return a;
    }

    /** /image (sheet record and frames per bank) or /anim (animations per bank). */
    static byte[] banks(boolean anim) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        if (anim) {
            // /anim starts with a one-byte bank count.
            o.write(BANKS.length);
        } else {
            // /image starts with the u16 value 14, which checkImages requires.
            o.writeShort(14);
        }
        for (int bank : BANKS) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            int[][] list = anim ? anims(bank) : frames(bank);
            if (!anim) {
                // The sheet record is framed by its u16 length ahead of the frame list.
                b.writeShort(sheet(bank).length);
                b.write(sheet(bank));
            }
            b.write(list.length);
            for (int[] a : list) {
                a = a == null ? new int[3] : a;
                for (int i = 0; i < a.length; i++) {
                    // Only the two speeds are shorts; every other value is written as one byte, so
                    // negative frame offsets such as -4 are stored as 252.
                    if (anim && (i == 1 || i == 2)) {
                        b.writeShort(a[i]); // velX, velY
                    } else {
                        b.write(a[i]);
                    }
                    // Right after the speeds comes the frame count, (length - 3) / 2 pairs of
                    // frame and ticks.
                    if (anim && i == 2) b.write((a.length - 3) / 2);
                }
            }
            idRecord(o, bank, body);
        }
        // 255 closes the /image bank list, which checkImages reads up to.
        if (!anim) o.write(255);
        return bo.toByteArray();
    }

    // ---------------------------------------------------------------- /actors

    /** Actor: type, set, x, y (feet, world px), facingLeft, flags, params... (layer is always 3). */
    static int[] a(int type, int set, int x, int y, int left, int flags, int... params) {
        // Six fixed fields followed by any number of params, each stored later as a u16.
        int[] r = Arrays.copyOf(new int[] {type, set, x, y, left, flags}, 6 + params.length);
        System.arraycopy(params, 0, r, 6, params.length);
        return r;
    }

    static int[] player(int x, int y, boolean vehicle) {
        // Type 38 is the player; the vehicle form uses set 6 with flags 0x20 and two extra params,
        // the on-foot form uses set 0.
        return vehicle ? a(38, 6, x, y, 0, 0x20, 8, -1, -1, -1, 3, 2) : a(38, 0, x, y, 0, 0, 10, -1, -1, -1);
    }

    static int[] guard(int x, int y, int left, int patrol) {
        return a(37, 3, x, y, left, 0, 72, patrol);
    }

    static int[] zone(int x, int y, int kind, int arg) {
        // Type 8 zones take a kind (1 scene, 2 message, 3 current, 4 exit, 5 run, the names
        // checkActors prints) and an argument, a text id or the current's strength.
        return a(8, 8, x, y, 0, 0, kind, arg);
    }

    /**
     * Set 255 and an actor position inside a wall are allowed only for this type; checkActors
     * exempts type 40 from the open-space rule.
     */
    static final int[] CAMERA = a(40, 255, 4, 4, 0, 0x20);

    /**
     * One list per mission id. Index 0 must be the player, and the tests address actors by index,
     * so their order matters.
     */
    static final int[][][] ACTORS = {
        {player(12, 95, false), a(10, 8, 20, 95, 0, 0, 5), a(11, 8, 28, 95, 0, 0, 50, 0, 10, 1),
            guard(60, 95, 0, 0), guard(40, 95, 0, 0), guard(132, 95, 0, 0), guard(144, 95, 0, 0),
            guard(172, 31, 0, 0), guard(185, 31, 1, 0), guard(284, 55, 1, 0), a(20, 7, 224, 95, 1, 0, 4, 100),
            zone(32, 95, 2, 129), zone(200, 95, 1, 0), zone(488, 79, 4, 130), CAMERA},
        {player(12, 95, false), a(10, 8, 40, 95, 0, 0, 5), a(11, 8, 248, 39, 0, 0, 35, 0, 12, 1),
            guard(164, 95, 1, 24), guard(216, 39, 1, 0), zone(32, 95, 2, 129), zone(352, 95, 4, 130), CAMERA},
        {player(40, 111, true), zone(72, 111, 2, 129), zone(104, 111, 5, 0), zone(180, 60, 3, -48),
            zone(180, 170, 3, 48), a(0, 5, 240, 40, 1, 0), a(0, 5, 300, 200, 1, 0), a(16, 5, 260, 120, 1, 0),
            a(17, 5, 330, 70, 1, 0), a(17, 5, 200, 210, 1, 0), zone(364, 111, 4, 130)},
        {player(12, 95, false), a(10, 8, 56, 95, 0, 0, 5), a(11, 8, 216, 47, 0, 0, 39, 0, 12, 1),
            guard(200, 95, 1, 16), guard(264, 47, 1, 0), zone(32, 95, 2, 129), zone(352, 95, 4, 130), CAMERA},
        {player(12, 95, false), a(10, 8, 40, 95, 0, 0, 5), a(11, 8, 296, 95, 0, 0, 40, 0, 12, 1),
            guard(88, 95, 1, 0), guard(264, 95, 1, 16), zone(32, 95, 2, 129), zone(360, 95, 4, 130), CAMERA},
        {player(24, 80, true), a(20, 7, 64, 80, 0, 0, 4, 100), zone(24, 80, 1, 1), a(0, 5, 300, 50, 1, 0),
            a(0, 5, 520, 120, 1, 0), a(16, 5, 420, 80, 1, 0), a(17, 5, 360, 130, 1, 0), a(17, 5, 620, 60, 1, 0),
            zone(744, 80, 4, 130)}};

    /** Scenes per mission; row: actor, 0, start x, start y, 0, then groups (op, x, y, arg). */
    static final int[][][][] SCENES = {
        {{{0, 0, 12, 95, 0}, {10, 0, 224, 95, 0, 0, 200, 95, 0, 11, 0, 0, 131, 12, 0, 0, 132}}}, {}, {}, {}, {},
        {{{1, 0, 64, 80, 0, 0, 64, 80, 0}}, {{1, 0, 64, 80, 0, 11, 0, 0, 134}}}};

    /**
     * Per mission: the actor count and rows, a u16 0, the scenes as rows of u16 values, then the
     * mission's text table id, all in one id record.
     */
    static byte[] actors() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        for (int id = 0; id < 6; id++) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            b.write(ACTORS[id].length);
            for (int[] r : ACTORS[id]) {
                b.write(new byte[] {(byte) r[0], (byte) r[1]});
                b.writeShort(r[2]);
                b.writeShort(r[3]);
                // Facing byte, then layer 3 for every actor.
                b.write(new byte[] {(byte) r[4], 3});
                b.writeShort(r[5]);
                // Zones start on anim 3 and panels on anim 1; all other types start on anim 0.
                b.write(r[0] == 8 ? 3 : r[0] == 11 ? 1 : 0); // first animation: zone, panel, or 0
                b.write(r.length - 6);
                for (int i = 6; i < r.length; i++) b.writeShort(r[i]);
            }
            b.writeShort(0); // nData
            b.write(SCENES[id].length);
            for (int[][] scene : SCENES[id]) {
                b.write(scene.length);
                for (int[] row : scene) {
                    // The row's size in bytes, two per value.
                    b.writeShort(row.length * 2);
                    for (int v : row) b.writeShort(v);
                }
            }
            b.write(id + 2); // levelTextTable = string table of the mission
            idRecord(o, id, body);
        }
        return bo.toByteArray();
    }

    // ---------------------------------------------------------------- checks (reading the files back)

    static DataInputStream open(byte[] b, int pos) {
        // The length argument runs past the end, so the stream stops at the array end; available()
        // then counts the bytes left, which pos turns back into an absolute offset.
        return new DataInputStream(new ByteArrayInputStream(b, pos, b.length));
    }

    static int pos(byte[] b, DataInputStream in) throws IOException {
        return b.length - in.available();
    }

    static void require(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("check failed: " + what);
    }

    static void check() throws Exception {
        byte[][] f = new byte[FILES.length][];
        for (int i = 0; i < FILES.length; i++) f[i] = Files.readAllBytes(Paths.get(OUT + FILES[i]));
        DataInputStream in = open(f[0], 0);
        int[] off = new int[in.readShort()];
        for (int i = 0; i < off.length; i++) off[i] = in.readInt();
        // The parts of /fragment start after the 2-byte count and the 4-byte end offsets.
        int base = 2 + 4 * off.length;
        verify("font", f[0], base, off[0], 4);
        // The metrics byte must say 128 glyphs, and the part must be 3 header bytes plus 4 per
        // glyph.
        require(f[0][base + off[0] + 2] == (byte) 128 && off[1] - off[0] == 3 + 512, "font metrics");
        in = open(f[0], base + off[1]);
        // Sines (d 0 to 90) may repeat a value after rounding, so they only need to not fall; at d
        // 91 the tangents restart at 0 and are not compared, and after that each value must rise.
        for (int d = 0, prev = -1; d < 181; d++) {
            int v = in.readInt();
            require(d == 91 || (d < 91 ? v >= prev : v > prev), "trig tables increase");
            prev = v;
        }
        String[][] tables = new String[8][];
        for (int t = 0; t < 8; t++) {
            require(in.read() == t, "string table " + t + " in order");
            tables[t] = split(in.readUTF());
        }
        // The string tables are part 3, so the stream must stop exactly where part 3 ends.
        require(pos(f[0], in) == base + off[3], "fragment 3 ends exactly at off[3]");
        checkText(tables);
        require(off[4] - off[3] <= 558 && off[5] - off[4] <= 1343 && f[1].length <= 20000, "title/banner/splash size");
        verify("title", f[0], base + off[3], off[4] - off[3], 1);
        verify("banner", f[0], base + off[4], off[5] - off[4], 1);
        verify("splash", f[1], 0, f[1].length, 1);
        in = open(f[2], 0);
        int sounds = in.read();
        for (int i = 0; i < sounds; i++) {
            byte[] mid = new byte[in.readUnsignedShort()];
            in.readFully(mid);
            // getSequence throws if a sound does not parse as a MIDI file, which stops the run.
            MidiSystem.getSequence(new ByteArrayInputStream(mid));
        }
        require(sounds == 14 && in.available() == 0, "14 MIDI sounds");
        in = open(f[3], 0);
        int sets = in.readShort(), prev = 0;
        for (int s = 0; s < sets; s++) {
            int end = in.readInt();
            // Each tile set is verified in place, from the previous end offset to its own.
            verify("tile set " + s, f[3], 2 + 4 * sets + prev, end - prev, 1);
            prev = end;
        }
        require(sets == 6 && 2 + 4 * sets + prev == f[3].length, "map.bin sets");
        checkImages(f[5]);
        checkActors(tables);
        System.out.println("all checks passed; " + decoded + " images decoded through Toolkit + MediaTracker");
        for (int i = 0; i < FILES.length; i++) System.out.printf("  %-9s %6d bytes%n", FILES[i], f[i].length);
    }

    /** The game's split: on '~'; a trailing '~' adds no entry; an empty text has no entries. */
    static String[] split(String s) {
        String[] p = s.split("~", -1);
        return s.isEmpty() ? new String[0] : p[p.length - 1].isEmpty() ? Arrays.copyOf(p, p.length - 1) : p;
    }

    static int width(String s) {
        int w = 0;
        for (char c : s.toCharArray()) {
            // Glyph index c - 33 for ASCII and 94 + position for ACCENTS; any other character, a
            // space included, counts 4 pixels.
            int g = c >= '!' && c <= '~' ? c - 33 : ACCENTS.indexOf(c) >= 0 ? 94 + ACCENTS.indexOf(c) : -1;
            // A glyph's width plus its 1-pixel gap.
            w += g < 0 ? 4 : (fontMetrics[g * 4 + 2] & 0xFF) + 1;
        }
        return w;
    }

    /** Line count of a wrapped text ('|' paragraphs, greedy word wrap at the given width). */
    static int lines(String s, int max) {
        int count = 0;
        for (String para : s.split("\\|", -1)) {
            // w starts at -4 so the first word of a paragraph costs no space; later words cost 4
            // for the space plus their width, and a word that would pass max opens a new line
            // unless the line is still empty.
            int w = -4;
            count++;
            for (String word : para.split(" ")) {
                if (w > 0 && w + 4 + width(word) > max) {
                    count++;
                    w = -4;
                }
                w += 4 + width(word);
            }
        }
        return count;
    }

    static void checkText(String[][] t) {
        // Table 1 entry 19 keeps the x.x.x placeholder here, which the game replaces on load, as
        // StartTest asserts.
        require(t[0].length == 79 && t[0][26].isEmpty() && t[1].length == 23, "table sizes");
        require(t[1][19].contains("x.x.x") && t[7][5].equals("The escort is lost."), "credits and escort line");
        for (String[] table : t) {
            // '#' would cut a line short when drawn, as TextAndSaveTest shows, so no text may
            // contain it.
            for (String s : table) require(s.indexOf('#') < 0, "no # in texts");
        }
        // Every help and credits paragraph must fit 127 pixels without wrapping.
        for (String line : (t[0][77] + "|" + t[1][19]).split("\\|")) {
            require(width(line) <= 127, "help/credits line fits: " + line);
        }
        // Help text must wrap into at most 9 lines at 128 pixels, and each briefing into at most 7
        // lines at 118 pixels.
        require(lines(t[0][77], 128) <= 9, "help text lines");
        for (int m = 53; m <= 58; m++) require(lines(t[0][m], 118) <= 7, "briefing " + m + " fits");
        System.out.println("text: help " + lines(t[0][77], 128) + " lines; every help/credits line fits 127 px");
    }

    static void checkImages(byte[] img) throws Exception {
        DataInputStream in = open(img, 0);
        require(in.readUnsignedShort() == 14, "image count");
        for (int bank; (bank = in.read()) != 255; ) {
            // size covers the bank's whole body; start is the offset of the sheet's u16 length,
            // and the record follows it.
            int size = in.readUnsignedShort(), start = pos(img, in), recLen = in.readUnsignedShort();
            verify("bank " + bank, img, start + 2, recLen, 1);
            int header = readInt(img, start + 2), w = header >> 17 & 511, h = header >> 8 & 511;
            // The frame and anim bounds come from the source tables, not from the bytes read, and
            // are checked against the sheet size in the record header.
            for (int[] f : frames(bank)) require(f[0] + f[2] <= w && f[1] + f[3] <= h, "frame inside sheet");
            for (int[] a : anims(bank)) {
                for (int i = 3; a != null && i < a.length; i += 2) require(a[i] < frames(bank).length, "frame exists");
            }
            // Two bytes of the body are already read, so size - 2 more bytes are skipped to reach
            // the next bank id.
            require(in.skip(size - 2) == size - 2, "bank size");
        }
        require(in.available() == 0, "image ends after 255");
        int[] n = new int[61];
        // Frame count per player state, 0 for states with no anim.
        for (int s = 0; s < 61; s++) n[s] = playerAnims()[s] == null ? 0 : (playerAnims()[s].length - 3) / 2;
        require(n[2] == 7 && n[33] == 7 && n[3] == 14 && n[34] == 14 && n[19] == 5 && n[59] == 5 && n[39] == 6
                && n[5] == 4 && n[35] == 3 && n[26] == 2, "player anim frame counts");
    }

    /** Level sanity on the tables the actors file is written from, and the actor table for the report. */
    static void checkActors(String[][] tables) {
        for (int id = 0; id < 6; id++) {
            String[] g = GRIDS[id];
            int texts = tables[id + 2].length;
            System.out.println("mission " + (id + 1) + " (id " + id + ", text table " + (id + 2) + ", map "
                    + (id == 5 ? 3 : 1) * g[0].length() + "x" + g.length + "):");
            for (int i = 0; i < ACTORS[id].length; i++) {
                int[] r = ACTORS[id][i], p = Arrays.copyOfRange(r, 6, r.length);
                int type = r[0], x = r[2], y = r[3];
                require(i != 0 || type == 38, "actor 0 is the player");
                // x / 8 picks the column, wrapped by the stored width for mission id 5's repeating
                // map; y / 8 is the row.
                char at = g[y / 8].charAt(x / 8 % g[0].length());
                // Only the camera may sit in a solid or door tile.
                require(type == 40 || "#ODBP".indexOf(at) < 0, "actor " + i + " in open space");
                // Ammo, panels, guards and the on-foot player must have '#' or 'B' in the row
                // below them.
                require(!(type == 10 || type == 11 || type == 37 || type == 38 && r[1] == 0)
                        || "#B".indexOf(g[y / 8 + 1].charAt(x / 8)) >= 0, "actor " + i + " stands on a floor");
                // Panel params give column, row, height and width of the door block; mission id
                // 0's panel opens column 50 rows 0 to 9, all 'D'.
                for (int k = 0; type == 11 && k < p[2] * p[3]; k++) {
                    require(g[p[1] + k / p[3]].charAt(p[0] + k % p[3]) == 'D', "panel opens a door block");
                }
                // Odd kinds (scene, current, run) carry no text; other zones' argument minus 128
                // must index the mission's text table.
                require(type != 8 || p[0] % 2 == 1 || p[1] - 128 < texts, "zone text exists");
                String name = switch (type) {
                    case 8 -> new String[] {"", "scene", "message", "current", "exit", "run"}[p[0]] + " zone";
                    case 10 -> "ammo";
                    case 11 -> "panel";
                    case 17 -> "rammer";
                    case 20 -> "npc";
                    case 37 -> "guard";
                    case 38 -> "player";
                    case 40 -> "camera";
                    default -> "target";
                };
                System.out.printf("  %2d %-12s type %2d set %3d (%3d,%3d) %s flags %#x params %s%n", i, name, type,
                        r[1], x, y, r[4] == 1 ? "L" : "R", r[5], Arrays.toString(p));
            }
            for (int s = 0; s < SCENES[id].length; s++) {
                for (int[] row : SCENES[id][s]) {
                    // A row is 5 values plus groups of 4, and its first value must be a valid
                    // actor index.
                    require((row.length - 5) % 4 == 0 && row[0] < ACTORS[id].length, "scene row shape");
                    for (int k = 5; k < row.length; k += 4) {
                        // Groups whose op is 10 or more carry a text id that must exist in the
                        // mission's table.
                        require(row[k] < 10 || row[k + 3] - 128 < texts, "dialogue text exists");
                    }
                    System.out.println("  scene " + s + ": " + Arrays.toString(row));
                }
            }
        }
    }

    static int readInt(byte[] b, int p) {
        // Big-endian, the order DataOutputStream.writeInt uses.
        return (b[p] & 255) << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | b[p + 3] & 255;
    }

    /** Rebuilds the PNG the game makes from a record (each palette, plain and mirrored) and decodes it. */
    static void verify(String what, byte[] b, int pos, int len, int palettes) throws Exception {
        int header = readInt(b, pos), trans = header >>> 30 & 1, bits = header >> 26 & 15;
        int w = header >> 17 & 511, h = header >> 8 & 511, p = 3 * ((header & 255) + 1);
        int rb = (w * bits + 7) / 8, d = (rb + 1) * h;
        // Header, palette 0, rows, the 16 checksum bytes, and one palette of p bytes for each
        // palette.
        require(len == 4 + d + 16 + palettes * p, what + " record length");
        byte[] rows = Arrays.copyOfRange(b, pos + 4 + p, pos + 4 + p + d), mirrored = new byte[d];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Rebuilds the mirrored rows from the stored rows, so the stored mirrored
                // checksums must match pixels that record never stored.
                put(mirrored, y * (rb + 1) + 1, w - 1 - x, bits, get(rows, y * (rb + 1) + 1, x, bits));
            }
        }
        for (int k = 0; k < palettes; k++) {
            // Palette 0 sits right after the header; palette k sits after the checksums at (k - 1)
            // * p past them, which k * p from d + 16 yields.
            int palPos = k == 0 ? pos + 4 : pos + 4 + d + 16 + k * p;
            for (int m = 0; m < 2; m++) {
                byte[] data = m == 0 ? rows : mirrored;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(bo);
                o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
                chunk(o, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h,
                    (byte) bits, 3, 0, 0, 0});
                chunk(o, "PLTE", Arrays.copyOfRange(b, palPos, palPos + p));
                if (trans == 1) chunk(o, "tRNS", new byte[1]);
                // The IDAT data length: 2 zlib header bytes, 5 stored-block header bytes, d row
                // bytes and the 4-byte Adler-32.
                o.writeInt(d + 11);
                o.write(idatHead(d));
                o.write(data);
                o.write(b, pos + 4 + p + d + 8 * m, 8); // adler and crc exactly as stored in the record
                chunk(o, "IEND", new byte[0]);
                int[] px = decode(bo.toByteArray(), w, h, what);
                for (int i = 0; i < w * h; i++) {
                    int q = palPos + 3 * get(data, i / w * (rb + 1) + 1, i % w, bits);
                    // q == palPos means pixel index 0, which must decode fully transparent in a
                    // transparent record.
                    int want = trans == 1 && q == palPos ? 0
                            : 0xFF000000 | (b[q] & 255) << 16 | (b[q + 1] & 255) << 8 | b[q + 2] & 255;
                    require(want == 0 ? px[i] >>> 24 == 0 : px[i] == want, what + " pixel " + i);
                }
            }
        }
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 c = new CRC32();
        // The chunk CRC covers the type bytes and the data, not the length.
        c.update(type.getBytes("ISO-8859-1"));
        c.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) c.getValue());
    }

    static int[] decode(byte[] png, int w, int h, String what) throws Exception {
        // Toolkit decodes in the background; the MediaTracker waits up to 10 seconds and then must
        // report no error, a finished load and the expected size.
        Image img = Toolkit.getDefaultToolkit().createImage(png);
        MediaTracker mt = new MediaTracker(new Canvas());
        mt.addImage(img, 0);
        mt.waitForID(0, 10000);
        require(!mt.isErrorID(0) && mt.checkID(0) && img.getWidth(null) == w && img.getHeight(null) == h,
                what + " decodes");
        int[] px = new int[w * h];
        // PixelGrabber returns default ARGB ints, the form verify compares against.
        require(new PixelGrabber(img, 0, 0, w, h, px, 0, w).grabPixels(10000), what + " pixels");
        decoded++;
        return px;
    }
}
