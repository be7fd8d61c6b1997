import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Reads the resource archive and the record store. The archive (res/MakeRes.java writes it) is an
 * int count, then count entries of (UTF name, int length), then the entries' bytes in that order.
 * Names are the kind and number: "image95" (PNG), "data90" (raw bytes), "text0" (the texts of a
 * language: a short count, then UTF strings), "sprite25" (a short frame count, frames of x, y, w,
 * h shorts, then the PNG sheet), "map3" (raw map bytes) and "sound104" (a WAV).
 */
final class IconBank {
    static int loadCount = 0;
    private static Hashtable entries = new Hashtable();
    private static String[] texts;
    static Image spriteSheet;
    // Four shorts per frame: x, y, width, height in spriteSheet
    static short[] spriteFrames;

    static void load(String path) {
        try {
            DataInputStream in = new DataInputStream(IconBank.class.getResourceAsStream(path));
            int count = in.readInt();
            String[] names = new String[count];
            int[] lengths = new int[count];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                lengths[i] = in.readInt();
            }
            for (int i = 0; i < count; i++) {
                byte[] data = new byte[lengths[i]];
                in.readFully(data);
                entries.put(names[i], data);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    private static byte[] entry(String name) {
        return (byte[]) entries.get(name);
    }

    /**
     * Loads image id; a palette replaces the colours of an indexed PNG in order.
     */
    static Image loadImage(int id, int[] palette) {
        byte[] png = entry("image" + id);
        if (png == null) {
            return null;
        }
        if (palette != null) {
            png = recolour(png, palette);
        }
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Returns a copy of the PNG with its PLTE colours taken from palette, CRC renewed.
     */
    private static byte[] recolour(byte[] png, int[] palette) {
        byte[] out = new byte[png.length];
        System.arraycopy(png, 0, out, 0, png.length);
        int pos = 8;
        while (pos < out.length) {
            int length = readInt(out, pos);
            if (out[pos + 4] == 'P' && out[pos + 5] == 'L' && out[pos + 6] == 'T' && out[pos + 7] == 'E') {
                for (int i = 0; i < palette.length && i * 3 < length; i++) {
                    out[pos + 8 + i * 3] = (byte) (palette[i] >> 16);
                    out[pos + 9 + i * 3] = (byte) (palette[i] >> 8);
                    out[pos + 10 + i * 3] = (byte) palette[i];
                }
                int crc = crc(out, pos + 4, length + 4);
                out[pos + 8 + length] = (byte) (crc >> 24);
                out[pos + 9 + length] = (byte) (crc >> 16);
                out[pos + 10 + length] = (byte) (crc >> 8);
                out[pos + 11 + length] = (byte) crc;
                break;
            }
            pos += length + 12;
        }
        return out;
    }

    // The CRC-32 that PNG chunks carry
    private static int crc(byte[] data, int off, int len) {
        int c = -1;
        for (int i = off; i < off + len; i++) {
            c ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            }
        }
        return ~c;
    }

    /**
     * Puts the width and height of image id into out[0] and out[1], read from its PNG header; 0
     * for an image the archive lacks.
     */
    static void readMetrics(int id, int[] out) {
        byte[] png = entry("image" + id);
        out[0] = png == null ? 0 : readInt(png, 16);
        out[1] = png == null ? 0 : readInt(png, 20);
    }

    /**
     * Returns data entry id whole; its one caller (BitmapFont) passes no dst, offsets 0 and
     * length 0, so the other arguments are unused.
     */
    static byte[] readData(int id, byte[] dst, int dstOff, int srcOff, int len) {
        return entry("data" + id);
    }

    /**
     * Loads sprite bank id: its frame table into spriteFrames and its sheet, recoloured by a
     * palette when one is given, into spriteSheet, which is returned. The three ints are unused.
     */
    static Image loadSprite(int id, int[] palette, int unused1, int unused2, int unused3) {
        byte[] data = entry("sprite" + id);
        int count = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        spriteFrames = new short[count * 4];
        for (int i = 0; i < count * 4; i++) {
            spriteFrames[i] = (short) (((data[2 + i * 2] & 0xFF) << 8) | (data[3 + i * 2] & 0xFF));
        }
        int start = 2 + count * 8;
        byte[] png = new byte[data.length - start];
        System.arraycopy(data, start, png, 0, png.length);
        if (palette != null) {
            png = recolour(png, palette);
        }
        spriteSheet = Image.createImage(png, 0, png.length);
        return spriteSheet;
    }

    /**
     * Loads the text table of a language.
     */
    static void loadTexts(int lang) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry("text" + lang)));
            String[] table = new String[in.readShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readUTF();
            }
            texts = table;
        } catch (Exception e) {
        }
    }

    static String getText(int id) {
        return texts[id];
    }

    // Map data: bytes and big-endian ints of map entry id
    static byte readByte(int map, int offset) {
        return entry("map" + map)[offset];
    }

    static void readBytes(int map, byte[] dst, int dstOff, int srcOff, int len) {
        System.arraycopy(entry("map" + map), srcOff, dst, dstOff, len);
    }

    static int readInt(int map, int offset) {
        return readInt(entry("map" + map), offset);
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Returns the ints kept in record store name, or null when there are none.
     */
    static int[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            int[] values = new int[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the ints in record store name; returns 1, or 0 when the store refuses.
     */
    static int saveRecord(String name, int[] values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Opens sound entry id as a stream, or null when the archive has none.
     */
    static InputStream openSound(int id) {
        byte[] data = entry("sound" + id);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
