import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes 002_part/src/main/resources/res.dat, the archive IconBank reads, from the placeholder
 * tables below and the text files beside this file. Run from the repository root:
 * java 002_part/res/MakeRes.java
 *
 * Archive: an int count, then count entries of (UTF name, int length), then the entries' bytes in
 * that order. Every image is a blank placeholder: a flat colour PNG at the size its callers draw.
 */
public class MakeRes {
    static final String DIR = "002_part/res/";
    static List<String> names = new ArrayList<>();
    static List<byte[]> datas = new ArrayList<>();

    // Image id, width, height, colour (0 = transparent) for the images whose callers need a size
    static final int[][] IMAGES = {
        {0, 10, 10, 0xFFFFFF}, {1, 10, 10, 0xFFFFFF}, {2, 10, 10, 0xFFFFFF}, {3, 10, 10, 0xFFFFFF}, // arrows
        {13, 8, 8, 0x40C040}, {14, 8, 8, 0x404040}, // bar tiles: full and empty
        {19, 24, 24, 0xF0F0F0}, // message panel, 9-slice
        {41, 48, 48, 0x5080C0}, // building, also the window 9-slice
        {50, 24, 24, 0xC0A060}, // overlay, also the construction panel 9-slice
        {51, 24, 8, 0x806040}, // construction strip: three parts
        {55, 16, 16, 0xC06060}, // overlay
        {74, 32, 32, 0xA0A0A0},
        {75, 24, 24, 0xFFFF80}, // selection border: 9-slice with 8-pixel corners
        {79, 48, 48, 0xD0B090}, {80, 48, 48, 0xB0D090}, {81, 48, 48, 0x90B0D0}, // portraits
        {82, 8, 80, 0x1C8DF0}, {83, 8, 160, 0x1C8DF0}, {84, 8, 240, 0x1C8DF0}, {85, 8, 240, 0x1C8DF0}, // panel backgrounds
        {87, 16, 8, 0x808080}, // fast-forward stripes
        {95, 128, 96, 0xC04040}, {96, 128, 96, 0x4040C0}, // splash pages
        {97, 240, 320, 0x203048}, // menu background
        {98, 240, 320, 0x304020}, {99, 240, 320, 0x203020}, // game backgrounds
    };
    // Other images up to 149: buildings 42-73 are 48 square, the rest 16 square
    static final int IMAGE_COUNT = 150;

    // Font image id, glyph data id, cell width, cell height, advance, glyph height, colour
    static final int[][] FONTS = {
        {89, 90, 8, 10, 6, 9, 0xFFFFFF}, // small, recoloured by its palette
        {91, 92, 10, 14, 8, 12, 0xFFFFFF}, // large, recoloured by its palette
        {93, 94, 8, 10, 6, 9, 0x202020}, // alternative, drawn as it is
    };

    // Sprite bank 25: frame count; frames are 16 square except these (frame, width, height)
    static final int SPRITE_BANK = 25;
    static final int FRAME_COUNT = 620;
    static final int[][] FRAMES = {
        {0, 10, 10}, {1, 10, 10}, {2, 10, 10}, {3, 10, 10}, // arrows
        {4, 8, 24}, {5, 8, 24}, {6, 8, 24}, {16, 8, 24}, {17, 8, 24}, {18, 8, 24}, // bar parts
        {7, 40, 24}, {8, 40, 24}, // top panels
        {76, 24, 24}, {77, 24, 24}, {78, 24, 24}, // footprint cells
    };

    // Sounds: effect 4 (BaseCanvas.playSound) and the tracks SoundTrack plays; each a short silent WAV
    static final int[] TRACKS = {4, 100, 101, 102, 103, 104};

    // Text table size; ids the text files do not give read "Text <id>"
    static final int TEXT_COUNT = 400;

    public static void main(String[] args) throws Exception {
        for (int id = 0; id < IMAGE_COUNT; id++) {
            if (id == 40 || id == 89 || id == 91 || id == 93) {
                continue;
            }
            int[] spec = null;
            for (int[] s : IMAGES) {
                if (s[0] == id) {
                    spec = s;
                }
            }
            if (spec == null) {
                int size = id >= 42 && id <= 73 ? 48 : 16;
                spec = new int[] {id, size, size, 0x808080 + (id * 0x0F0703 & 0x3F3F3F)};
            }
            add("image" + id, png(flat(spec[1], spec[2], spec[3])));
        }
        // Tile sheet 40: 8 tiles of 24 pixels a row, 128 tiles, each a flat shade of green
        BufferedImage tiles = new BufferedImage(192, 384, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tiles.createGraphics();
        for (int t = 0; t < 128; t++) {
            g.setColor(new Color(0x306020 + ((t * 37) % 64 << 16) + ((t * 23) % 96 << 8)));
            g.fillRect((t & 7) * 24, (t >> 3) * 24, 24, 24);
        }
        add("image40", png(tiles));
        for (int[] f : FONTS) {
            addFont(f);
        }
        addSprites();
        for (int track : TRACKS) {
            add("sound" + track, silentWav());
        }
        addTexts(0, "texts0.txt");
        addTexts(1, "texts1.txt");
        addMaps("maps.txt");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.writeUTF(names.get(i));
            out.writeInt(datas.get(i).length);
        }
        for (byte[] d : datas) {
            out.write(d);
        }
        try (FileOutputStream file = new FileOutputStream("002_part/src/main/resources/res.dat")) {
            file.write(bytes.toByteArray());
        }
        System.out.println(names.size() + " entries, " + bytes.size() + " bytes");
    }

    static void add(String name, byte[] data) {
        names.add(name);
        datas.add(data);
    }

    static BufferedImage flat(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (rgb != 0) {
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, w, h);
        }
        return img;
    }

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A font: a two-colour indexed image (entry 0 transparent, entry 1 the glyph colour that a
     * palette replaces) of 16 x 14 cells for chars 32-255, each glyph a flat block; and its glyph
     * table of 224 x 5 bytes: source x, source y, advance, height, baseline offset.
     */
    static void addFont(int[] f) throws Exception {
        int cw = f[2], ch = f[3], advance = f[4], height = f[5];
        IndexColorModel colours = new IndexColorModel(1, 2, new byte[] {0, (byte) (f[6] >> 16)},
                new byte[] {0, (byte) (f[6] >> 8)}, new byte[] {0, (byte) f[6]}, 0);
        BufferedImage img = new BufferedImage(16 * cw, 14 * ch, BufferedImage.TYPE_BYTE_BINARY, colours);
        byte[] table = new byte[224 * 5];
        for (int c = 0; c < 224; c++) {
            int x = (c & 15) * cw;
            int y = (c >> 4) * ch;
            table[c * 5] = (byte) x;
            table[c * 5 + 1] = (byte) y;
            table[c * 5 + 2] = (byte) advance;
            table[c * 5 + 3] = (byte) height;
            table[c * 5 + 4] = 0;
            if (c > 0) {
                // the block leaves a column and the top row clear, so letters stay apart
                for (int py = 1; py < height - 1; py++) {
                    for (int px = 0; px < advance - 1; px++) {
                        img.getRaster().setSample(x + px, y + py, 0, 1);
                    }
                }
            }
        }
        add("image" + f[0], png(img));
        add("data" + f[1], table);
    }

    /**
     * The sprite bank: a short frame count, the frames as x, y, width, height shorts, then the
     * sheet PNG: 16 flat colour blocks of 40 x 24, frame n cut from block n % 16.
     */
    static void addSprites() throws Exception {
        BufferedImage sheet = new BufferedImage(640, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int b = 0; b < 16; b++) {
            g.setColor(new Color(Color.HSBtoRGB(b / 16f, 0.5f, 0.9f)));
            g.fillRect(b * 40, 0, 40, 24);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(FRAME_COUNT);
        for (int n = 0; n < FRAME_COUNT; n++) {
            int w = 16, h = 16;
            for (int[] f : FRAMES) {
                if (f[0] == n) {
                    w = f[1];
                    h = f[2];
                }
            }
            out.writeShort((n % 16) * 40);
            out.writeShort(0);
            out.writeShort(w);
            out.writeShort(h);
        }
        out.write(png(sheet));
        add("sprite" + SPRITE_BANK, bytes.toByteArray());
    }

    /**
     * A tenth of a second of silence: 8 kHz, 8-bit mono WAV.
     */
    static byte[] silentWav() throws Exception {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1)); // PCM
        out.writeShort(Short.reverseBytes((short) 1)); // mono
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            out.write(128);
        }
        return bytes.toByteArray();
    }

    /**
     * The maps of a file of "map" lines and one grid (see maps.txt), each as entry "map<id>" in
     * the layout BattleMenu's script op 24 reads.
     */
    static void addMaps(String file) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(DIR + file), StandardCharsets.UTF_8);
        List<String> grid = lines.subList(lines.indexOf("grid") + 1, lines.size());
        int w = grid.get(0).length(), h = grid.size();
        for (String line : lines) {
            if (!line.startsWith("map ")) {
                continue;
            }
            String[] f = line.split(" ");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(w);
            out.writeByte(h);
            ByteArrayOutputStream path = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    out.writeByte(0);
                    if (grid.get(y).charAt(x) == '#') {
                        path.write(x);
                        path.write(y);
                    }
                }
            }
            out.writeInt(path.size() / 2);
            out.write(path.toByteArray());
            out.writeInt(Integer.parseInt(f[3])); // money
            out.writeInt(Integer.parseInt(f[5])); // fuel
            out.writeInt(Integer.parseInt(f[7])); // people
            out.writeInt(0);
            out.writeInt(0);
            out.writeByte(1);
            out.writeByte(0); // the base
            out.writeByte(Integer.parseInt(f[9]));
            out.writeByte(Integer.parseInt(f[10]));
            add("map" + f[1], bytes.toByteArray());
        }
    }

    /**
     * A text table from a file of "id text" lines (# starts a comment): a short count, then the
     * texts as UTF strings.
     */
    static void addTexts(int language, String file) throws Exception {
        String[] texts = new String[TEXT_COUNT];
        for (int i = 0; i < TEXT_COUNT; i++) {
            texts[i] = "Text " + i;
        }
        for (String line : Files.readAllLines(Paths.get(DIR + file), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1).replace("\\n", "\n");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(TEXT_COUNT);
        for (String t : texts) {
            out.writeUTF(t);
        }
        add("text" + language, bytes.toByteArray());
    }
}
