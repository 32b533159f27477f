// Makes the game's resources: the string table, sprites, palettes, sine table, tiles, maps, level
// data, placeholder images and silent music. Art and music are blank placeholders; the data the
// game computes with is real. Run from the project root:
//     java tools/MakeResources.java src/main/resources
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Every method is static and writes into dir, which main sets before any of them runs. Each run
 * rebuilds every file in full, and seeded Random instances make the levels come out the same every
 * time.
 */
public class MakeResources {
    /**
     * Output folder; write and the image writers resolve file names against it.
     */
    static File dir;

    /**
     * The game looks strings up by position, so each index comment marks the first entry on its
     * line, and adding or removing one shifts every later index; writeStrings refuses any count
     * but 151. Blank entries at 80 to 89 and 105 to 108 hold those places, and the test reads
     * index 145 as the sound prompt.
     */
    static final String[] STRINGS = {
        /* 0 */ "Play", "Options", "Help", "High scores", "About", "Exit",
        /* 6 */ "Are you sure?", "Yes", "No", "New high score!", "Enter your name",
        /* 11 */ "~Controls^Arrows or 2 4 6 8: move^5: fire^1: bomb^3: sweep^7: shield^9: power-up"
            + "^^~Pick-ups^`^|^%^_^^~Episodes^Fight your way up through the raiders, then slip"
            + " through the maze before the clock runs out. Guards see along their lines of sight.",
        /* 12 */ "~About^A shooter and maze game for MIDP 2.0 phones.^^Placeholder art and silent"
            + " music.^^Version 1.0",
        /* 13 */ "Screen:~Upright+Turned left-Turned right",
        /* 14 */ "On", "Key 5", "Sound", "Auto-fire", "Screen", "Reset scores",
        /* 20 */ "Play", "New game", "Continue", "Back",
        /* 24 */ "Game mode", "Story", "Arcade", "Back",
        /* 28 */ "Select episode", "Episode 1", "Episode 2", "Episode 3", "Episode 4", "Episode 5",
            "Episode 6", "Back",
        /* 36 */ "Resume", "Auto-fire", "Sound", "Back",
        /* 40 */ "Press 5 to go on", "5: Select",
        /* 42 */ "Heat bonus", "Hull bonus", "Time bonus", "Lives", "Coins", "Coin bonus", "Credit",
            "Score", "Coins", "Kills", "Shots", "Power-ups",
        /* 54 */ "Shop", "Credit",
        /* 56 */ "Bomb", "Sweep", "Coins", "Shield", "Power", "Armour", "Extra life", "Done",
        /* 64 */ "One more bomb. Key 1 drops it. You can carry two.",
            "One more sweep. Key 3 fires a beam across the screen. You can carry two.",
            "Three coins to start the next level with.",
            "A shield for one use. Key 7 raises it.",
            "Stronger shots: one more power level.",
            "Heavy armour: twice the hull for the levels ahead.",
            "One more life.",
            "Leave the shop and go on.",
        /* 72 */ "Price", "Overheated!", "Not enough credit",
        /* 75 */ "Coin", "Bonus coin", "Bomb", "Sweep", "Shield",
        /* 80 */ "", "", "", "", "", "", "", "", "", "",
        /* 90 */ "~Arcade^Level 1^Shoot all you can. Firing heats the gun: let it cool.^`^|",
        /* 91 */ "~Episode 1^The raid^Fly up through the raiders to the gate.^`^|^_",
            "~Episode 1^The depot^Find the way out of the depot before time runs out.",
            "~Episode 2^The convoy^Break through the convoy escort.^`^|",
            "~Episode 2^The yard^Cross the yard unseen. Keep out of the guards' sight.",
            "~Episode 3^The carrier^Open the carrier's eight hatches to bring it down.^`^|",
            "~Episode 3^The hold^Get out of the hold before the alarm.",
            "~Episode 4^The storm^Dodge the drifting mines and keep flying.^`^_",
            "~Episode 4^The station^Slip through the station halls.",
            "~Episode 5^The blockade^Punch a hole in the blockade.^`^|",
            "~Episode 5^The docks^Reach your ship at the far end of the docks.",
            "~Episode 6^The flagship^The flagship waits at the top. Open every hatch.^`",
            "~Episode 6^The escape^One last run to freedom.",
        /* 103 */ "~Bonus^Fly on for a better score.", "~Bonus^One more run.",
        /* 105 */ "", "", "", "",
        /* 109 */ "Press 5", "Quit game?", "Off", "On",
        /* 113 */ "Our ship runs cargo along the rim, far from any law.",
            "Tonight a raider pack closes in on the colony we trade with.",
            "We fly out to meet them.",
        /* 116 */ "The raiders fall back to their convoy. We follow.",
        /* 117 */ "Their convoy leads us to a great carrier.",
            "It is armoured everywhere but its hatches.",
        /* 119 */ "The carrier is gone, but a storm of mines lies ahead.",
            "Our hull will not take much more.",
            "We need parts from the station beyond the storm.",
            "The station is held by the raiders' friends.",
            "We go in quietly.",
        /* 124 */ "With new parts we face their blockade.", "Behind it lies their flagship.",
        /* 126 */ "The flagship turns to face us.", "Every gun on it is aimed our way.",
            "There is no way back.",
        /* 129 */ "The flagship breaks apart behind us.", "The rim is quiet again, for now.",
        /* 131 */ "Episode 1 done: the colony is safe tonight.",
            "Episode 2 done: the convoy is scattered.",
            "Episode 3 done: the carrier is down.",
            "Episode 4 done: we have our parts.",
            "Episode 5 done: the blockade is broken.",
            "Episode 6 done: the flagship is gone.",
            "The crew lands for a long rest.",
        /* 138 */ "Thank you for playing.",
        /* 139 */ "Carrier ahead! Hit its hatches.", "A heavy gunship! Hit its hatches.",
            "The carrier is back! Hit its hatches.", "Another carrier! Hit its hatches.",
            "The flagship! Hit every hatch.",
        /* 144 */ "Exit game?", "Enable sound?", "Up/down: letter 5: next", "Time up!",
            "Level complete", "Game over", "Buy it?",
    };

    /**
     * The only argument is the output folder, src/main/resources by default, created if absent.
     * Even levels are shooters and odd levels mazes, twelve in all, each with a map file and a
     * data file.
     */
    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        writeStrings();
        writeSprites();
        writePalettes();
        writeSine();
        writeTiles();
        for (int level = 0; level < 12; level++) {
            if (level % 2 == 0) {
                writeShooterLevel(level);
            } else {
                writeMazeLevel(level);
            }
        }
        box("iglogo", 120, 60, 0xC0C0FF);
        box("arrows", 68, 15, 0xFF8000);
        box("beatthis", 110, 11, 0xFFFF00);
        box("universal", 120, 80, 0x4040C0);
        box("title", 176, 208, 0x203040);
        font("font0", 7, 7, 0xFFFFFF);
        font("font1", 7, 7, 0x0000FF);
        font("font2", 4, 8, 0xFFFFFF);
        font("font3", 4, 8, 0x0000FF);
        box("buy0", 88, 40, 0x305070);
        box("buy1", 88, 40, 0x507030);
        box("par", 44, 40, 0xC04040);
        box("par1", 37, 25, 0xC08040);
        // Seven cut-scene boxes, cut00 to cut06, with hues a seventh of the wheel apart.
        for (int i = 0; i < 7; i++) {
            box("cut0" + i, 160, 100, Color.HSBtoRGB(i / 7f, 0.5f, 0.6f));
        }
        box("leaf", 100, 100, 0x40A040);
        for (int i = 0; i < 6; i++) {
            write(i + ".mid", silentMidi());
        }
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    // 2-byte size of the rest, 1-byte count, offsets from the start of the file, then entries of
    // 2-byte length and bytes.
    static void writeStrings() throws IOException {
        if (STRINGS.length != 151) {
            throw new IllegalStateException("151 strings expected, not " + STRINGS.length);
        }
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(entries);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        for (String s : STRINGS) {
            // Offsets count from the file start, after 2 size bytes, 1 count byte and 2 bytes per
            // slot, so with 151 strings entry 0 sits at 305; "Play" takes 2 + 4 bytes, which puts
            // entry 1 at 311.
            t.writeShort(3 + 2 * STRINGS.length + entries.size());
            // Lengths count bytes, and characters outside US-ASCII are replaced, so text must stay
            // 7-bit.
            byte[] b = s.getBytes("US-ASCII");
            e.writeShort(b.length);
            e.write(b);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        // The size covers the table and the entries, not the count byte.
        a.writeShort(table.size() + entries.size());
        // Written as one byte, so the table can hold at most 255 strings.
        a.writeByte(STRINGS.length);
        a.write(table.toByteArray());
        a.write(entries.toByteArray());
        write("English", all.toByteArray());
    }

    // Width, height, anchor x and y of each sprite the game draws or tests collisions with.
    static int[] spriteSize(int id) {
        // Checks run top to bottom and the first match wins: id 121 gets 2 x 8 before the 89 to
        // 127 range can give it 6 x 6, id 100 falls through to 6 x 6, and id 173, matching
        // nothing, gets the 8 x 8 default.
        if (id <= 9 || (id >= 22 && id <= 55) || (id >= 133 && id <= 157) || (id >= 161 && id <= 171)
                || (id >= 182 && id <= 191)) {
            return new int[] {16, 16};
        }
        if (id >= 85 && id <= 88) {
            return new int[] {4, 8};
        }
        if (id == 121) {
            return new int[] {2, 8};
        }
        if (id == 132) {
            return new int[] {8, 6};
        }
        if (id == 174) {
            return new int[] {48, 48};
        }
        if (id == 177) {
            return new int[] {16, 16};
        }
        if ((id >= 56 && id <= 84) || id == 128 || (id >= 158 && id <= 160) || id == 172) {
            return new int[] {12, 12};
        }
        if (id >= 89 && id <= 127) {
            return new int[] {6, 6};
        }
        return new int[] {8, 8};
    }

    // Each record: width, height, anchor x, y, IHDR chunk, the opening of an IDAT chunk with one
    // stored zlib block, the pixels (the row filter bytes are added by the game), Adler-32, CRC,
    // 8 spare bytes.
    static void writeSprites() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // Records differ in size and no index is written, so record n starts after the sizes of
        // records 0 to n-1.
        for (int id = 0; id < 192; id++) {
            int[] size = spriteSize(id);
            int w = size[0];
            int h = size[1];
            // Each row has one leading byte left at 0 for the PNG filter, then w pixels, each set
            // to palette index id + 1, so sprite 0 uses colour 1 and sprite 191 colour 192.
            byte[] rows = new byte[(w + 1) * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    rows[y * (w + 1) + 1 + x] = (byte) (id + 1);
                }
            }
            d.writeByte(w);
            d.writeByte(h);
            // The anchor is the centre, rounded down: a 2 x 8 sprite anchors at 1, 4.
            d.writeByte(w / 2);
            d.writeByte(h / 2);
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(ihdr);
            i.writeInt(w);
            i.writeInt(h);
            i.write(new byte[] {8, 3, 0, 0, 0});
            d.write(chunk("IHDR", ihdr.toByteArray()));
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DataOutputStream z = new DataOutputStream(idat);
            z.write(new byte[] {0x78, 0x01, 1});
            // The stored block's length goes low byte first, then its one's complement, as
            // deflate's stored blocks require; the largest sprite, 48 x 48, gives 49 * 48 = 2352
            // bytes, far below the 65535 limit.
            z.writeByte(rows.length & 0xFF);
            z.writeByte(rows.length >> 8);
            z.writeByte(~rows.length & 0xFF);
            z.writeByte((~rows.length >> 8) & 0xFF);
            z.write(rows);
            Adler32 adler = new Adler32();
            // Adler-32, and the CRC added by chunk, are taken over rows that include their zero
            // filter bytes, so they match only if a zero is put back before each row.
            adler.update(rows);
            z.writeInt((int) adler.getValue());
            byte[] idatChunk = chunk("IDAT", idat.toByteArray());
            // The first 15 bytes are the 8-byte chunk length and type plus the 7 zlib bytes
            // written above, 3 header bytes and 4 length bytes; the rows follow without their
            // filter bytes.
            d.write(idatChunk, 0, 15);
            for (int y = 0; y < h; y++) {
                d.write(rows, y * (w + 1) + 1, w);
            }
            // The last 8 bytes hold the Adler-32 and then the chunk CRC.
            d.write(idatChunk, idatChunk.length - 8, 8);
            d.write(new byte[8]);
        }
        write("spr", out.toByteArray());
    }

    /**
     * Builds a PNG chunk: 4-byte big-endian data length, type, data, and a CRC-32 taken over type
     * and data but not the length.
     */
    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
        return out.toByteArray();
    }

    // Eight PLTE chunks of 256 colours; colour k of palette p is a hue picked by k, lighter in
    // the higher palettes.
    static void writePalettes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each chunk takes 768 data bytes plus 12 of framing, so palette p starts at byte 780p.
        // Hue steps 0.37 of a turn per index, so neighbouring indices differ sharply, and
        // brightness climbs 0.05 per palette, from 0.65 in palette 0 to 1.0 in palette 7.
        for (int p = 0; p < 8; p++) {
            byte[] plte = new byte[768];
            for (int k = 0; k < 256; k++) {
                int rgb = Color.HSBtoRGB((k * 0.37f) % 1f, 0.7f, 0.65f + p * 0.05f);
                // HSBtoRGB puts alpha in the top byte; the shifts and byte casts keep only red,
                // green and blue.
                plte[3 * k] = (byte) (rgb >> 16);
                plte[3 * k + 1] = (byte) (rgb >> 8);
                plte[3 * k + 2] = (byte) rgb;
            }
            out.write(chunk("PLTE", plte));
        }
        write("pal", out.toByteArray());
    }

    // A quarter of a sine wave, 1024 steps a turn, 65536 = 1.
    static void writeSine() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // Entries run from 0 steps up to but not including a quarter turn; entry 128 is 46341 and
        // entry 255 rounds to 65535, so values are unsigned 16-bit, and a signed read would make
        // the upper half negative.
        for (int a = 0; a < 256; a++) {
            d.writeShort((int) Math.round(Math.sin(a * 2 * Math.PI / 1024) * 65536));
        }
        write("sin", out.toByteArray());
    }

    /**
     * FILLER is painted near-black in the tile strip; WALL is the lowest maze wall number, and
     * crossable counts any tile below it as open.
     */
    static final int FILLER = 489;
    static final int WALL = 230;

    static int tileColour(int t) {
        // Greys get a step lighter by t % 3: tile 230 gives 0x8A8A8A + 2 * 0x080808 = 0x9A9A9A.
        // Maze walls, 230 to 242, all fall in this range; unlisted tiles are black.
        if ((t >= 228 && t <= 242) || t == 111 || t == 501) {
            return 0x8A8A8A + (t % 3) * 0x080808;
        }
        if (t == FILLER) {
            return 0x000010;
        }
        if (t >= 1 && t <= 4) {
            return new int[] {0x101838, 0x182048, 0x202858, 0x605020}[t - 1];
        }
        if (t >= 10 && t <= 12) {
            return new int[] {0x383020, 0x403828, 0x302818}[t - 10];
        }
        return 0x000000;
    }

    // An 8 px wide strip, tile t at y = 8t.
    static void writeTiles() throws IOException {
        // 502 tiles reach up to 501, the highest number used, making a strip of 8 x 4016 pixels.
        int count = 502;
        BufferedImage img = new BufferedImage(8, 8 * count, BufferedImage.TYPE_INT_RGB);
        for (int t = 0; t < count; t++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    img.setRGB(x, 8 * t + y, tileColour(t));
                }
            }
        }
        ImageIO.write(img, "png", new File(dir, "til.png"));
    }

    static void writeMap(int level, int logCols, int logRows, short[] tiles) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // Sizes are stored as powers of two: 5 and 7 give 32 x 128 tiles, 6 and 6 give 64 x 64.
        // Tiles follow row by row as big-endian shorts.
        d.writeByte(logCols);
        d.writeByte(logRows);
        for (short t : tiles) {
            d.writeShort(t);
        }
        // The level number is written in hex, so levels 10 and 11 become mapa and mapb; the dat
        // files follow the same rule.
        write("map" + Integer.toHexString(level), out.toByteArray());
    }

    // Even levels: a 32 x 128 tile sky (the game keeps the middle 22 columns and adds 22 rows of
    // filler on top), spawn at the bottom, the exit across the top, and a spread of enemies.
    static void writeShooterLevel(int level) throws IOException {
        // The tile loop draws from this generator before the enemies do, so any change to it also
        // moves the enemies' random fields.
        Random rnd = new Random(level);
        short[] tiles = new short[32 * 128];
        for (int i = 0; i < tiles.length; i++) {
            // One tile in twelve is 4; the rest cycle through 1 to 3 in bands of 16 rows, shifted
            // by level: at level 0, row 20 is band 1, so tile 2.
            tiles[i] = (short) (rnd.nextInt(12) == 0 ? 4 : 1 + (i / 32 / 16 + level) % 3);
        }
        writeMap(level, 5, 7, tiles);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // 88 is half of the 176-pixel width the game keeps, 22 columns of 8 pixels.
        d.writeShort(88);   // spawn x
        d.writeShort(990);  // spawn y
        d.writeShort(0);    // exit x
        d.writeShort(176);  // exit width
        d.writeShort(40);   // exit y
        d.writeShort(0);    // bonus count
        int[] types = {1, 4, 0, 5, 2, 9, 6, 0x0b, 7, 13, 3, 8, 0x12, 14, 0x15, 0x13, 0x0c, 1, 5, 9, 13, 2};
        // Levels 4 and 10 add a 0x11 record, so the count byte is 23 there and 22 elsewhere.
        boolean boss = level == 4 || level == 10;
        d.writeByte(types.length + (boss ? 1 : 0));
        for (int n = 0; n < types.length; n++) {
            int type = types[n];
            // Enemies are 38 pixels apart, from y 900 for the first up to 102 for the last.
            int y = 900 - n * 38;
            // Class 4 goes only to even n where n + level is 4 mod 5; otherwise it is (n + level /
            // 2) % 4. At level 0, n = 4 gets 4, but n = 9, being odd, gets 9 % 4 = 1.
            int cls = (n + level) % 5 == 4 && n % 2 == 0 ? 4 : (n + level / 2) % 4;
            int side = n % 2;
            d.writeByte(type);
            // No length field follows the type, so a reader must know each layout: 0, 0x0b and
            // 0x0c take three shorts; 1 to 3 and 6, 7 and 0x12 take four; 4, 5 and 8 take five; 9
            // takes three; 13 and 14 take two; any other type takes one.
            switch (type) {
            case 0: case 0x0b: case 0x0c:
                // x falls between 30 and 145.
                writeShorts(d, 30 + rnd.nextInt(116), y, 0);
                break;
            case 1: case 2: case 3:
                writeShorts(d, 0, y, side, cls);
                break;
            case 4: case 5:
                writeShorts(d, type == 5 ? 1 + rnd.nextInt(4) : 0, y, side, 0, cls);
                break;
            case 6: case 7: case 0x12:
                writeShorts(d, 1 + rnd.nextInt(4), y, side, cls);
                break;
            case 8:
                writeShorts(d, 1 + rnd.nextInt(6), y, side, 0, cls);
                break;
            case 9:
                writeShorts(d, y, 40, side);
                break;
            case 13: case 14:
                writeShorts(d, 1 + rnd.nextInt(3), y);
                break;
            default:
                writeShorts(d, y);
                break;
            }
        }
        if (boss) {
            d.writeByte(0x11);
            writeShorts(d, 1, 140);
        }
        write("dat" + Integer.toHexString(level), out.toByteArray());
    }

    static void writeShorts(DataOutputStream d, int... values) throws IOException {
        for (int v : values) {
            d.writeShort(v);
        }
    }

    // Odd levels: a 64 x 64 tile maze of 4-tile cells, the start room at the bottom left, the
    // exit at the top right, guards in the corridors.
    static void writeMazeLevel(int level) throws IOException {
        // Seeds 101 to 111 keep the maze draws apart from the shooter seeds 0 to 10.
        Random rnd = new Random(100 + level);
        int cells = 16;
        short[] tiles = new short[64 * 64];
        for (int i = 0; i < tiles.length; i++) {
            int x = i % 64;
            int y = i / 64;
            // Every fourth row and column, plus the last row and column, is wall, which leaves 16
            // x 16 cells of 3 x 3 floor tiles. Wall numbers run 230 to 242 along diagonals, and
            // floor numbers 10 to 12 by cell.
            tiles[i] = (short) (x % 4 == 0 || y % 4 == 0 || x == 63 || y == 63 ? WALL + (x + y) % 13 : 10 + (x / 4 + y / 4) % 3);
        }
        boolean[] seen = new boolean[cells * cells];
        int[] stack = new int[cells * cells];
        int top = 0;
        // A depth-first walk from cell 240, the bottom left, opens the wall to a random unvisited
        // neighbour and backs up when none is left. Each cell is marked seen before it is pushed,
        // so it is pushed at most once, the 256-slot stack never overflows, and every cell ends up
        // joined.
        stack[top++] = cells * cells - cells;
        seen[cells * cells - cells] = true;
        while (top > 0) {
            int c = stack[top - 1];
            int cx = c % cells;
            int cy = c / cells;
            int[] next = new int[4];
            int n = 0;
            if (cx > 0 && !seen[c - 1]) next[n++] = c - 1;
            if (cx < cells - 1 && !seen[c + 1]) next[n++] = c + 1;
            if (cy > 0 && !seen[c - cells]) next[n++] = c - cells;
            if (cy < cells - 1 && !seen[c + cells]) next[n++] = c + cells;
            if (n == 0) {
                top--;
                continue;
            }
            int to = next[rnd.nextInt(n)];
            open(tiles, c, to, cells);
            seen[to] = true;
            stack[top++] = to;
        }
        // Extra openings make loops, so the way out is shorter than in a perfect maze.
        for (int k = 0; k < 60; k++) {
            // A cell on the right edge skips the opening to its right, and one in the bottom row
            // skips the one below, since those would run off the grid; reopening an open gap
            // changes nothing.
            int c = rnd.nextInt(cells * cells);
            if (c % cells < cells - 1) {
                open(tiles, c, c + 1, cells);
            }
            if (c / cells < cells - 1) {
                open(tiles, c, c + cells, cells);
            }
        }
        // A start room of 4 x 4 cells.
        for (int y = 64 - 16; y < 63; y++) {
            for (int x = 1; x < 16; x++) {
                tiles[y * 64 + x] = 10;
            }
        }
        writeMap(level, 6, 6, tiles);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The game adds half a screen across and three quarters down to the spawn point.
        d.writeShort(64 - 75);
        d.writeShort(64 * 8 - 32 - 141);
        // x 488 with width 16 lies inside cell column 15, pixels 480 to 511, since a cell is 4
        // tiles of 8; y 16 lies in the top row.
        d.writeShort(15 * 32 + 8);
        d.writeShort(16);
        d.writeShort(16);
        d.writeShort(0);
        // Three guards at level 1, up to eight at level 11; the count byte also counts the two
        // fixed entries written after them.
        int guards = 3 + level / 2;
        d.writeByte(guards + 2);
        // A guard or crate fills its cell; a guard that would close the last way out goes elsewhere.
        boolean[] blocked = new boolean[cells * cells];
        // Cell 215, row 13 column 7, holds the 0x19 entry written after the guards.
        blocked[13 * cells + 7] = true;
        for (int g = 0; g < guards; g++) {
            // Guards land in cell columns 2 to 13 and rows 1 to 10, so never in the start room or
            // the exit's top row.
            int cx = 2 + rnd.nextInt(12);
            int cy = 1 + rnd.nextInt(10);
            boolean[] with = blocked.clone();
            with[cy * cells + cx] = true;
            // A rejected cell undoes the loop's step with g--, so drawing goes on until exactly
            // guards cells pass; every try still uses up random numbers.
            if (!crossable(tiles, with)) {
                g--;
                continue;
            }
            blocked = with;
            d.writeByte(g % 2 == 0 ? 16 : 15);
            // Cell centres are 32 * c + 16 pixels. The third short is a random value from 0 to
            // 1023, the fourth 6 for even guards and 0 for odd ones.
            writeShorts(d, cx * 32 + 16, cy * 32 + 16, rnd.nextInt(1024), g % 2 == 0 ? 6 : 0);
        }
        d.writeByte(0x19);
        writeShorts(d, 7 * 32 + 16, 13 * 32 + 16, 0);
        d.writeByte(0x1a);
        writeShorts(d, 5, 9 * 32 + 16, 0);
        write("dat" + Integer.toHexString(level), out.toByteArray());
    }

    // Whether the exit cell (top right) is reached from the start cell (bottom left) through the
    // openings, past the blocked cells.
    static boolean crossable(short[] tiles, boolean[] blocked) {
        // step moves to the left, right, upper and lower cell; doorX and doorY pick a tile in the
        // shared wall. open always clears all three tiles of a gap, so checking one of them is
        // enough.
        int[] step = {-1, 1, -16, 16};
        int[] doorX = {0, 4, 1, 1};
        int[] doorY = {1, 1, 0, 4};
        boolean[] seen = new boolean[256];
        int[] queue = new int[256];
        int n = 0;
        // Breadth-first from cell 240, the bottom left, towards cell 15, the top right; each cell
        // enters the 256-slot queue at most once.
        queue[n++] = 240;
        seen[240] = true;
        for (int i = 0; i < n; i++) {
            int c = queue[i];
            for (int k = 0; k < 4; k++) {
                int x = c % 16 * 4 + doorX[k];
                int y = c / 16 * 4 + doorY[k];
                int next = c + step[k];
                // The tile test runs before seen[next] and blocked[next]. Leaving column 0 or row
                // 0 meets the outer wall, which open and the start room never clear, and leaving
                // the right or bottom fails x < 64 or y < 64, so a wrapped or negative next is
                // never read.
                if (x < 64 && y < 64 && tiles[y * 64 + x] < WALL && !seen[next] && !blocked[next]) {
                    seen[next] = true;
                    queue[n++] = next;
                }
            }
        }
        return seen[15];
    }

    static void open(short[] tiles, int a, int b, int cells) {
        // a and b must be neighbours. Cells sharing a row are split by the wall column at the
        // larger cell x times 4, cells sharing a column by the wall row at the larger y times 4;
        // cells 0 and 1 open tiles (4,1) to (4,3).
        int ax = a % cells, ay = a / cells, bx = b % cells, by = b / cells;
        for (int k = 1; k < 4; k++) {
            if (ay == by) {
                tiles[(ay * 4 + k) * 64 + Math.max(ax, bx) * 4] = 10;
            } else {
                tiles[Math.max(ay, by) * 4 * 64 + ax * 4 + k] = 10;
            }
        }
    }

    static void box(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Fully opaque fill of one colour.
                img.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        ImageIO.write(img, "png", new File(dir, name + ".png"));
    }

    // 13 x 5 glyph cells from the space character on, each a box one pixel short of its cell.
    static void font(String name, int cw, int ch, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(13 * cw, 5 * ch, BufferedImage.TYPE_INT_ARGB);
        // Cell 0, the space, stays transparent; cells 1 to 64 each get a (cw - 1) x (ch - 1) box,
        // leaving 1-pixel gaps between glyphs. In font0, cell 14 sits at column 1, row 1 and fills
        // x 7 to 12, y 7 to 12.
        for (int c = 1; c < 65; c++) {
            for (int y = 0; y < ch - 1; y++) {
                for (int x = 0; x < cw - 1; x++) {
                    img.setRGB(c % 13 * cw + x, c / 13 * ch + y, 0xFF000000 | rgb);
                }
            }
        }
        ImageIO.write(img, "png", new File(dir, name + ".png"));
    }

    // A one-track MIDI file that plays one bar of silence.
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
    }
}
