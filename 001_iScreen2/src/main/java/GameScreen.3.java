/*
 * Loads image banks from the bundled .bin resources, draws their frames, and saves and loads one
 * record-store entry, all through static state shared by every caller. Loading runs from loadAll
 * or loadBank through readBank, which can recolour each PNG's palette with unscrambleBank before
 * decoding it, and then buildSizeTable, which caches each image's width and height. Every drawing
 * helper reads spriteSheets and frameData for a bank and applies the draw mode last set by
 * setDrawMode, treating 240 as the width and height of the drawing area. Saving needs
 * setRecordStore, then openRecordForWrite, then commitRecord, in that order. The loading screen
 * shows progress as loadCount out of loadTotal.
 */
import iScreen2.BaseScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method shown is static, so all callers share one set of banks, one draw mode and
 * one pending save buffer.
 */
public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder
{
    public static int screenId;
    public static TA2_TD canvas;
    /**
     * Progress numerator for the loading bar, raised once by initLoad and once by every loadBank
     * call that is not satisfied by the cache.
     */
    static int loadCount;
    static int loadTotal;
    static int loadDone;
    /**
     * Chooses the loading message: 1 selects messages[26], any other value selects messages[27].
     * startLevel sets it to 3.
     */
    static int cellCount;
    public static int score;
    public static final int[] dirIds = { 0, 7, 1, 5 };
    /**
     * Index 1 counts startLevel calls, and index 13 is added to the y position of every drawText
     * call.
     */
    public static int[] achievements = new int[26];
    public static boolean[] flags = new boolean[14];
    public static int saveSlot;
    public static boolean paletteLoaded;
    /**
     * Holds 256 RGB triplets (768 bytes) read by readBank. unscrambleBank takes blocks of 16
     * colours from it.
     */
    public static byte[] buffer;
    public static int cameraY;
    public static int abilityIndex;
    public static String[] hintTexts = new String[2];
    public static String[] promptTexts = new String[2];
    public static final int[][] palette = { { 5780252, 2565411, 9520183, 8866356, 5713190 }, { 1651792, 1908513, 3634314, 3302016, 1651792 } };
    public static final int[][] buttonFrames = { { 10, 11, 12, 13 }, { 2, 3, 4, 5 }, { 14, 15, 16, 17 }, { 6, 7, 8, 9 }, { 2, 3, 18, 19, 20, 21 } };

    public static int[] lastKeys = new int[2];
    public static int offsetX;
    public static int offsetY;
    static int cursorX3;
    static String statusText;
    static int dataLength;
    static ByteArrayOutputStream saveBuffer;
    /**
     * spriteSheets, frameData, frameCounts and imageFlags are parallel arrays with one slot for
     * each of the 7 banks. frameData[bank][i] holds {width, height} of spriteSheets[bank][i].
     */
    static Image[][] spriteSheets = new Image[7][];
    static short[][][] frameData = new short[7][][];
    /**
     * Holds the BIN_FILES index currently loaded into each bank, or -1 after releaseBank. loadBank
     * compares against it to skip reloading.
     */
    static int[] frameCounts = new int[7];
    static boolean[][] imageFlags = new boolean[7][];
    static int gameIdle;
    /**
     * Current draw mode, 0 to 5, set by setDrawMode. Every frame-drawing method maps it to a
     * transform code, and values outside 0 to 5 draw nothing.
     */
    static int cursorPos2 = 0;
    static int ambientId;

    static long[] crcTable = new long[256];
    /**
     * Receives a copy of a PLTE chunk's original bytes before unscrambleBank overwrites them. 768
     * bytes is enough for 256 entries.
     */
    static byte[] paletteBackup = new byte[768];

    static Image[] images;
    static int frameCounter;
    static int cursorX2;
    static int lastDebugTick;
    public static long startTime = System.currentTimeMillis();
    static int cursorY;
    static int cursorX;
    static boolean flagFading;
    static int[] counters = new int[6];
    static int screenState;
    /**
     * A position in this array is the fileIndex argument of loadBank. Index 12 is handled by
     * loadBmps instead of readBank.
     */
    static final String[] BIN_FILES = new String[]
        {
            "/text.bin", "/spf.bin", "/image_back.bin", "/image_common.bin",
            "/image_effect.bin", "/image_game.bin", "/image_map1A.bin",
            "/image_map1B.bin", "/image_map2A.bin", "/image_map2B.bin",
            "/image_monster.bin", "/image_player.bin", "/texture.bin"};

    static boolean paused2;

    /**
     * lastKeys[0] is a countdown of calls and lastKeys[1] marks that the vibration has already
     * fired. With lastKeys[0]=3 and active true on each call, the first call vibrates for 50 and
     * leaves 2, the second leaves 1, and the third reaches 0 and calls resetLastValue. Passing
     * active=false resets at once.
     */
    static void updateTimer(boolean active)
    {
        if (lastKeys[0] > 0)
        {
            if (lastKeys[1] == 0 && active)
            {
                try
                {
                    GraphicsUtil.vibrate(50);
                }
                catch (Exception ignored) {}

                lastKeys[1] = 1;
            }

            if (--lastKeys[0] <= 0 || !active)
            {
                resetLastValue();
            }
        }
    }

    // Builds the lookup table for the standard CRC-32 polynomial
    public static void initCrcTable()
    {
        for (int i = 0; i < 256; ++i)
        {
            long val = i;

            for (int j = 0; j < 8; ++j)
            {
                if ((val & 1L) != 0L)
                {
                    val = 0xEDB88320L ^ val >> 1;
                }
                else
                {
                    val = val >> 1;
                }
            }

            crcTable[i] = val;
        }
    }

    /**
     * initCrcTable must have run first. Using long keeps the 32-bit register non-negative: both
     * crcTable entries and crc>>8 stay below 2^32, so the shift never drags in sign bits.
     */
    static long crc32(byte[] data, int offset, int length)
    {
        long crc = 4294967295L;

        for (int n = 0; n < length; ++n)
        {
            // The cast to byte and the mask with 255 take only the low byte of crc to XOR with the
            // data byte, which gives a table index from 0 to 255.
            crc = crcTable[((byte)crc ^ data[offset + n]) & 255] ^ crc >> 8;
        }

        // The register starts at all ones and is inverted at the end, so an empty range (length 0)
        // returns 0.
        crc ^= 4294967295L;
        return crc;
    }

    /**
     * Returns the cached width. The bank must have been loaded by readBank, or frameData[bank] is
     * null.
     */
    static int getImageWidth(int bank, int index)
    {
        return frameData[bank][index][0];
    }

    static int getImageHeight(int bank, int index)
    {
        return frameData[bank][index][1];
    }

    public static final void drawImage(Graphics g, Image image, int x, int y)
    {
        // Only the right and bottom edges are tested, so images far off the left or top are still
        // handed to paintImage.
        if (x < 240 && y < 240)
        {
            GraphicsUtil.paintImage(g, image, x, y, 20);
        }
    }

    public static final void drawFrame(Graphics g, int bank, int index, int x, int y)
    {
        // Skips the frame only when it lies wholly outside the 0 to 240 area. For example, a
        // 32-pixel-wide frame at x=-32 is still drawn, but one at x=-33 is not.
        if (x < 240 && y < 240 && x >= -frameData[bank][index][0] && y >= -frameData[bank][index][1])
        {
            // Mode 0 paints the whole image. Modes 1 to 5 draw the full frame region with
            // transform codes 2, 1, 3, 6 and 5 respectively.
            switch (cursorPos2)
            {
                case 0:
                    GraphicsUtil.paintImage(g, spriteSheets[bank][index], x, y, 20);
                    break;
                case 1:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 2, x, y, 20);
                    break;
                case 2:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 1, x, y, 20);
                    break;
                case 3:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 3, x, y, 20);
                    break;
                case 4:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 6, x, y, 20);
                    break;
                case 5:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 5, x, y, 20);
            }
        }
    }

    /**
     * The anchor bits are this class's own: 4 centres horizontally, 2 aligns the right edge, 8
     * aligns the bottom edge and 16 centres vertically, with 4 taking precedence over 2 and 8 over
     * 16. For a 40x20 frame at (100,50) with anchor 4|8, drawing starts at (80,30).
     */
    public static final void drawAnchoredFrame(Graphics g, int bank, int index, int x, int y, int anchor)
    {
        if ((4 & anchor) != 0)
        {
            x -= frameData[bank][index][0] >> 1;
        }
        else if ((2 & anchor) != 0)
        {
            x -= frameData[bank][index][0];
        }

        if ((8 & anchor) != 0)
        {
            y -= frameData[bank][index][1];
        }
        else if ((16 & anchor) != 0)
        {
            y -= frameData[bank][index][1] >> 1;
        }

        // Unlike drawFrame, only the right and bottom edges are tested here.
        if (x < 240 && y < 240)
        {
            switch (cursorPos2)
            {
                case 0:
                    GraphicsUtil.paintImage(g, spriteSheets[bank][index], x, y, 20);
                    break;
                case 1:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 2, x, y, 20);
                    break;
                case 2:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 1, x, y, 20);
                    break;
                case 3:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 3, x, y, 20);
                    break;
                case 4:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 6, x, y, 20);
                    break;
                case 5:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 5, x, y, 20);
            }
        }
    }

    public static final void drawFrameAt(Graphics g, int bank, int index, int x, int y, int srcX, int srcY, int width, int height, int anchor)
    {
        drawImageWithFlags(g, spriteSheets[bank][index], x, y, srcX, srcY, width, height, anchor);
    }

    /**
     * Same anchor bits as drawAnchoredFrame, but the width and height come from the arguments, so
     * only the srcX, srcY, width, height region of the image is placed and drawn.
     */
    public static final void drawImageWithFlags(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor)
    {
        if ((4 & anchor) != 0)
        {
            x -= width >> 1;
        }
        else if ((2 & anchor) != 0)
        {
            x -= width;
        }

        if ((8 & anchor) != 0)
        {
            y -= height;
        }
        else if ((16 & anchor) != 0)
        {
            y -= height >> 1;
        }

        if (x < 240 && y < 240 && x >= -width && y >= -height)
        {
            int transform = 0;
            switch (cursorPos2)
            {
                case 0:
                    break;
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                case 4:
                    transform = 6;
                    break;
                case 5:
                    transform = 5;
                    break;
                default:
                    // An unknown draw mode draws nothing.
                    return;
            }

            GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, transform, x, y, 20);

        }
    }

    // scaleX and scaleY are percentages of the source size
    public static void drawScaledFrame(Graphics g, int bank, int index, int x, int y, int srcX, int srcY, int width, int height, int scaleX, int scaleY, int extra)
    {
        // For a 40-pixel-wide source at scaleX 150, scaledWidth is 60, so the frame is drawn from
        // x-30, centred on x. Integer division drops fractions: scale 33 on width 10 gives 3.
        int scaledWidth = width * scaleX / 100;
        int scaledHeight = height * scaleY / 100;
        // The strict comparisons skip a frame whose scaled edge lands exactly on the left or top
        // border.
        if (x < 240 && y < 240 && x > -scaledWidth && y > -scaledHeight)
        {
            drawFrameRect(g, bank, index, x - scaledWidth / 2, y - scaledHeight / 2, scaledWidth, scaledHeight, srcX, srcY, width, height);
        }
    }

    public static void drawFrameRect(Graphics g, int bank, int index, int x, int y, int destWidth, int destHeight, int srcX, int srcY, int srcWidth, int srcHeight)
    {
        drawImageRect(g, spriteSheets[bank][index], x, y, destWidth, destHeight, srcX, srcY, srcWidth, srcHeight, 0);
    }

    /**
     * The arguments are index first, then bank, the reverse of the other bank methods. Clearing
     * frameData as well keeps the two arrays in step.
     */
    public static void releaseImage(int index, int bank)
    {
        if (spriteSheets[bank][index] != null)
        {
            spriteSheets[bank][index] = null;
            frameData[bank][index] = null;
        }
    }

    public static void releaseBank(int bank)
    {
        try
        {
            if (spriteSheets[bank] != null)
            {
                for (int index = 0; index < spriteSheets[bank].length; ++index)
                {
                    releaseImage(index, bank);
                }

                spriteSheets[bank] = null;
                frameData[bank] = null;
                // Setting -1 makes the next loadBank for this bank reload, whatever file index it
                // asks for.
                frameCounts[bank] = -1;
            }

            System.gc();
        }
        catch (Exception ignored) {}
    }

    /**
     * Returns true at once when the bank already holds fileIndex. Otherwise it makes up to 3
     * attempts, each opening the resource afresh, and after any failure collects garbage and
     * sleeps 50 ms before retrying. On final failure it calls enterEndScreen and returns false
     * without recording the file index.
     */
    public static boolean loadBank(int bank, int fileIndex)
    {
        resetDelay();
        boolean loaded = false;
        if (frameCounts[bank] == fileIndex)
        {
            return true;
        }
        else
        {
            try
            {
                System.gc();

                for (int attempt = 0; attempt < 3 && !loaded; ++attempt)
                {
                    InputStream stream = null;
                    DataInputStream dataStream = null;

                    try
                    {
                        stream = canvas.getClass().getResourceAsStream(BIN_FILES[fileIndex]);
                        dataStream = new DataInputStream(stream);
                        // The texture file goes through loadBmps, which fills images and leaves
                        // spriteSheets[bank] untouched, though frameCounts[bank] is still set to
                        // 12 on success.
                        if (fileIndex == 12)
                        {
                            loaded = loadBmps(dataStream);
                        }
                        else
                        {
                            // withPalette is false on this path, so no palette block is read from
                            // the stream.
                            loaded = readBank(bank, dataStream, false);
                        }
                    }
                    catch (Throwable t)
                    {
                        System.gc();
                        Thread.sleep(50L);
                    }
                    finally
                    {
                        try
                        {
                            if (dataStream != null)
                            {
                                dataStream.close();
                                dataStream = null;
                            }
                        }
                        catch (Exception ignored) {}

                        try
                        {
                            if (stream != null)
                            {
                                stream.close();
                                stream = null;
                            }
                        }
                        catch (Exception ignored) {}

                        System.gc();
                    }
                }

                // Counted after the retries whether or not the load succeeded, so the progress bar
                // advances once per requested bank.
                ++loadCount;
            }
            catch (Exception ignored) {}

            if (!loaded)
            {
                enterEndScreen();
                return false;
            }
            else
            {
                frameCounts[bank] = fileIndex;
                return true;
            }
        }
    }

    /**
     * Stream layout: an int count followed by count int sizes. With withPalette, this is followed
     * by a flag byte, then 256 RGB triplets when the flag is 1, then one palette index byte per
     * image. After that come the image bytes, back to back, in the order of the sizes.
     */
    public static boolean readBank(int bank, DataInputStream in, boolean withPalette) throws Throwable
    {
        byte[] data = null;
        byte[] paletteIndices = null;
        // The old images are dropped before new ones are decoded, so the bank never holds images
        // from two files at once.
        releaseBank(bank);
        int[] sizes = readIntArray(in);
        if (sizes.length > 0)
        {
            spriteSheets[bank] = new Image[sizes.length];
            System.gc();
            if (withPalette)
            {
                byte hasPalette = in.readByte();
                if (hasPalette == 1)
                {
                    buffer = new byte[768];

                    for (int n = 0; n < 256; ++n)
                    {
                        buffer[0 + n * 3] = in.readByte();
                        buffer[1 + n * 3] = in.readByte();
                        buffer[2 + n * 3] = in.readByte();
                    }

                    paletteLoaded = true;
                }

                paletteIndices = new byte[sizes.length];
                in.read(paletteIndices);
            }

            for (int index = 0; index < sizes.length; ++index)
            {
                // One scratch array is reused for all images and replaced only when a larger image
                // comes. Sizes 100, 80, 300 allocate twice, once for 100 and once for 300.
                if (data == null || sizes[index] > data.length)
                {
                    data = null;
                    System.gc();
                    data = new byte[sizes[index]];
                }

                in.read(data, 0, sizes[index]);
                // paletteLoaded is static and stays true once any bank has set it, so recolouring
                // also applies to banks read later.
                if (paletteLoaded && !unscrambleBank(data, buffer, paletteIndices[index]))
                {
                    return false;
                }

                // Decodes only the first sizes[index] bytes, so leftover bytes from a larger
                // earlier image in the reused array do no harm.
                spriteSheets[bank][index] = Image.createImage(data, 0, sizes[index]);
            }

            buildSizeTable(bank);
            data = null;
            paletteIndices = null;
            System.gc();
            // A successful read still reports failure if any slot stayed null, which sends
            // loadBank into another attempt.
            if (!isBankLoaded(bank))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    public static boolean isBankLoaded(int bank)
    {
        if (spriteSheets[bank] == null)
        {
            return false;
        }
        else
        {
            int index = 0;

            for (int count = spriteSheets[bank].length; index < count; ++index)
            {
                if (spriteSheets[bank][index] == null)
                {
                    return false;
                }
            }

            return true;
        }
    }

    // Replaces the PLTE chunk of a PNG with colours from the given palette and fixes its CRC
    public static boolean unscrambleBank(byte[] png, byte[] colors, int paletteIndex)
    {
        try
        {
            // The table is rebuilt on every call, so crc32 never runs on an unfilled table.
            initCrcTable();
            // skip the 8-byte PNG signature
            int pos = 8;
            int chunkIndex = 0;

            // Each chunk is a 4-byte length, a 4-byte type, the data, then a 4-byte CRC. The loop
            // ends only by returning at the PLTE chunk or by an exception such as running off the
            // array, which the catch turns into false.
            while (true)
            {
                int chunkLength = readBigEndian(png, pos, 4);
                pos += 4;
                int chunkType = readBigEndian(png, pos, 4);
                pos += 4;
                // "PLTE"
                if (chunkType == 1347179589)
                {
                    int dataStart = pos;

                    int entries = chunkLength / 3;
                    int n;
                    for (n = 0; n < chunkLength; ++n)
                    {
                        paletteBackup[n] = png[pos + n];
                    }

                    // Each palette index selects a 48-byte block of colors, that is 16 RGB
                    // entries. For example, index 2 starts at byte 96.
                    n = paletteIndex * 16 * 3;

                    for (int entry = 0; entry < entries; ++entry)
                    {
                        png[pos + 0] = colors[n + entry * 3 + 0];
                        png[pos + 1] = colors[n + entry * 3 + 1];
                        png[pos + 2] = colors[n + entry * 3 + 2];
                        pos += 3;
                    }

                    // The PNG CRC covers the type field and the data, hence the start 4 bytes
                    // before the data and the length plus 4.
                    long crc = crc32(png, dataStart - 4, chunkLength + 4);

                    for (int b = 0; b < 4; ++b)
                    {
                        // Writes the CRC big-endian. b=0 stores the lowest byte in the last of the
                        // four CRC bytes that follow the data.
                        png[dataStart + chunkLength + 4 - 1 - b] = (byte)(crc & 255L);
                        crc >>= 8;
                    }

                    return true;
                }

                // Skips the data and its 4-byte CRC to reach the next chunk's length field.
                pos += chunkLength;
                pos += 4;
                ++chunkIndex;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Builds the value most significant byte first. The bytes 0,0,1,2 give 258. The mask with 255
     * stops negative bytes from being sign-extended, though with count 4 a leading byte of 0x80 or
     * above still yields a negative int.
     */
    public static int readBigEndian(byte[] data, int offset, int count)
    {
        int value = 0;

        for (int n = 0; n < count; ++n)
        {
            value = (value << 8) + (data[offset] & 255);
            ++offset;
        }

        return value;
    }

    /**
     * Caches every image's size as a short so the draw methods avoid calling getWidth and
     * getHeight. Null slots keep size 0, and all imageFlags entries start false.
     */
    static void buildSizeTable(int bank)
    {
        int count = spriteSheets[bank].length;
        frameData[bank] = new short[count][2];
        imageFlags[bank] = new boolean[count];

        for (int index = 0; index < count; ++index)
        {
            if (spriteSheets[bank][index] != null)
            {
                frameData[bank][index][0] = (short)(spriteSheets[bank][index].getWidth() * 1 / 1);
            }

            if (spriteSheets[bank][index] != null)
            {
                frameData[bank][index][1] = (short)(spriteSheets[bank][index].getHeight() * 1 / 1);
            }

            imageFlags[bank][index] = false;
        }
    }

    /**
     * The stream argument is not read. Exactly one image, named bmp0, is loaded into images.
     */
    static boolean loadBmps(DataInputStream in) throws Throwable
    {
        int count = 1;
        images = new Image[count];

        for (int index = 0; index < count; ++index)
        {
            images[index] = GraphicsUtil.loadImage("bmp" + index);
        }

        return true;
    }

    /**
     * Reads 256 bytes at a time until end of stream and returns everything read. The input stream
     * is left open for the caller, while the temporary output buffer is always closed.
     */
    public static byte[] readAllBytes(InputStream in) throws Throwable
    {
        ByteArrayOutputStream out = null;

        byte[] result;
        try
        {
            out = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];

            int read;
            while ((read = in.read(chunk)) != -1)
            {
                out.write(chunk, 0, read);
            }

            chunk = null;
            result = out.toByteArray();
        }
        catch (Throwable throwable)
        {
            throw throwable;
        }
        finally
        {
            closeQuietly(out);
            System.gc();
        }

        return result;
    }

    /**
     * Close failures of any kind are swallowed, and a null stream is accepted.
     */
    public static void closeQuietly(InputStream stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (Throwable ignored) {}

        stream = null;
    }

    public static void closeQuietly(OutputStream stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (Throwable ignored) {}

        stream = null;
    }

    /**
     * Forwards the four values to GraphicsUtil.strokeLine unchanged.
     */
    public static void drawRect(Graphics g, int x, int y, int width, int height)
    {
        GraphicsUtil.strokeLine(g, x, y, width, height);
    }

    /**
     * Fills with GraphicsUtil.fillRect. A negative width or height draws nothing, while zero is
     * still passed on.
     */
    public static void drawClippedRect(Graphics g, int x, int y, int width, int height)
    {
        if (width >= 0 && height >= 0)
        {
            GraphicsUtil.fillRect(g, x, y, width, height);
        }
    }

    /**
     * Outlines with GraphicsUtil.strokeRect, with the same negative-size guard.
     */
    public static void drawFilledRect(Graphics g, int x, int y, int width, int height)
    {
        if (width >= 0 && height >= 0)
        {
            GraphicsUtil.strokeRect(g, x, y, width, height);
        }
    }

    public static void drawColoredRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        if (width >= 0 && height >= 0)
        {
            GraphicsUtil.fillRoundRect(g, x, y, width, height, arcWidth, arcHeight);
        }
    }

    public static void drawShadedRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        if (width >= 0 && height >= 0)
        {
            GraphicsUtil.strokeRoundRect(g, x, y, width, height, arcWidth, arcHeight);
        }
    }

    /**
     * Sets the clip rectangle rather than drawing anything. drawFullScreen uses it to clip to the
     * whole 240x240 area.
     */
    public static void drawLine(Graphics g, int x, int y, int width, int height)
    {
        GraphicsUtil.setClip(g, x, y, width, height);
    }

    public static void drawFullScreen(Graphics g)
    {
        drawLine(g, 0, 0, 240, 240);
    }

    /**
     * Horizontal anchor bits match drawAnchoredFrame (4 centres, 2 right-aligns), while vertical
     * bits are ignored. For text 60 pixels wide at x=120 with anchor 4, drawing starts at x=90.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        if ((4 & anchor) != 0)
        {
            x -= FontHolder.font.stringWidth(text) * 1 / 1 >> 1;
        }
        else if ((2 & anchor) != 0)
        {
            x -= FontHolder.font.stringWidth(text) * 1 / 1;
        }

        int drawY = y + achievements[13];
        // Text is skipped once it is entirely above the top edge or starts below 240, after the
        // achievements[13] shift is applied.
        if (-FontHolder.font.getHeight() <= drawY && drawY <= 240)
        {
            GraphicsUtil.drawString(g, text, x, drawY, 20);
        }
    }

    static void drawEmpty(Graphics g, int x, int y, int width, int height, int param4, int param5) {}

    /**
     * Names the store and its record size, and discards any unsaved write buffer, so a write begun
     * before this call can no longer be committed.
     */
    public static void setRecordStore(String name, int size)
    {
        statusText = name;
        dataLength = size;
        saveBuffer = null;
    }

    /**
     * Returns null when no store name or no positive size is set. A store with no records gets a
     * zero-filled record of dataLength bytes, so the first read yields zeros. The returned stream
     * reads an in-memory copy, so it stays usable after the store is closed.
     */
    public static DataInputStream openRecordForRead() throws Exception
    {
        DataInputStream in = null;
        RecordStore store = null;

        try
        {
            if (statusText != null && dataLength > 0)
            {
                store = RecordStore.openRecordStore(statusText, true);
                byte[] data;
                if (store.getNumRecords() == 0)
                {
                    data = new byte[dataLength];
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    // Record IDs in a MIDP record store start at 1, so this reads the single
                    // record the class keeps.
                    data = store.getRecord(1);
                }

                in = new DataInputStream(new ByteArrayInputStream(data));
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ignored) {}

                store = null;
            }
        }

        return in;
    }

    /**
     * Only one pending write may exist: a second call before commitRecord or setRecordStore
     * throws, as does a call with no store configured.
     */
    public static DataOutputStream openRecordForWrite() throws Exception
    {
        DataOutputStream out = null;
        if (statusText != null && dataLength > 0 && saveBuffer == null)
        {
            saveBuffer = new ByteArrayOutputStream();
            out = new DataOutputStream(saveBuffer);
        }

        if (out == null)
        {
            throw new Exception("not update streame ! / " + statusText + " / " + dataLength);
        }
        else
        {
            return out;
        }
    }

    /**
     * Writes the buffered bytes as record 1, adding it when the store is empty. The finally block
     * always clears saveBuffer, even when writing fails, so the data must be written again after a
     * failure.
     */
    public static void commitRecord() throws Exception
    {
        RecordStore store = null;

        try
        {
            if (statusText != null && dataLength > 0 && saveBuffer != null)
            {
                store = RecordStore.openRecordStore(statusText, true);
                byte[] data = saveBuffer.toByteArray();
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(1, data, 0, data.length);
                }

                System.gc();
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ignored) {}

                store = null;
            }

            try
            {
                if (saveBuffer != null)
                {
                    saveBuffer.close();
                }

                saveBuffer = null;
            }
            catch (Exception ignored) {}

            System.gc();
        }
    }

    /**
     * The mode stays in effect for every later frame draw until changed, so callers that set a
     * mode other than 0 must set 0 again afterwards.
     */
    static void setDrawMode(int mode)
    {
        cursorPos2 = mode;
    }

    /**
     * Draws at offsetX+x and offsetY+y with the translation first reset to the origin, then leaves
     * the translation at (offsetX, offsetY) on the normal path, whatever it was before. Negative
     * sizes skip drawing but still restore it.
     */
    public static void drawImageRect(Graphics g, Image image, int x, int y, int destWidth, int destHeight, int srcX, int srcY, int srcWidth, int srcHeight, int reserved)
    {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (destWidth >= 0 && destHeight >= 0 && srcWidth >= 0 && srcHeight >= 0)
        {
            int transform = 0;
            switch (cursorPos2)
            {
                case 0:
                    break;
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                case 4:
                    transform = 6;
                    break;
                case 5:
                    transform = 5;
                    break;
                default:
                    return;
            }

            // Scaling is used only in mode 0 when source and destination sizes differ. With a
            // transform, the destination size is ignored and the source region is drawn at its own
            // size.
            if (cursorPos2 == 0 && (srcWidth != destWidth || srcHeight != destHeight))
            {
                GraphicsUtil.drawRegionScaled(g, image, srcX * 1 / 1, srcY * 1 / 1, srcWidth * 1 / 1, srcHeight * 1 / 1, offsetX + x * 1 / 1, offsetY + y * 1 / 1, destWidth * 1 / 1, destHeight * 1 / 1);
            }
            else
            {
                GraphicsUtil.drawImageRegion(g, image, srcX * 1 / 1, srcY * 1 / 1, srcWidth * 1 / 1, srcHeight * 1 / 1, transform, offsetX + x * 1 / 1, offsetY + y * 1 / 1, 20);
            }
        }

        g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());

    }

    public static void drawImageRectOffset(Graphics g, Image image, int x, int y, int destWidth, int destHeight, int srcX, int srcY, int srcWidth, int srcHeight, int reserved, int reserved2, int reserved3)
    {
        drawImageRect(g, image, x, y, destWidth, destHeight, srcX, srcY, srcWidth, srcHeight, reserved);
    }

    /**
     * Resets the loading counters before loading starts, so the progress bar runs from 0 out of 1,
     * and selects the second loading message through cellCount 3.
     */
    public static void startLevel(int id)
    {
        screenId = id;
        loadCount = 0;
        loadDone = 0;
        loadCount = 0;
        loadTotal = 1;
        cellCount = 3;
        ++achievements[1];
        updateScreenTasks();
        if (getFadeMode() == 2)
        {
            startFade(1, 0);
        }

        startLoading(0);
    }

    /**
     * Reads an int count and then that many ints. A count of zero or less returns null, not an
     * empty array.
     */
    public static int[] readIntArray(DataInputStream in) throws Throwable
    {
        int count = in.readInt();
        int[] values = null;
        if (count > 0)
        {
            values = new int[count];

            for (int index = 0; index < count; ++index)
            {
                values[index] = in.readInt();
            }
        }

        return values;
    }

    /**
     * Loads the banks in a fixed order: the texture file, then common images into bank 0, monsters
     * into bank 1, player images into bank 2, background into bank 4 and effects into bank 5. It
     * stops at the first failure, and a repaint is requested between steps so the progress bar can
     * refresh.
     */
    public static boolean loadAll() throws Throwable
    {
        requestRepaint();
        initLoad();
        if (!loadBank(6, 12))
        {
            return false;
        }
        else
        {
            requestRepaint();
            System.gc();
            if (!loadBank(0, 3))
            {
                return false;
            }
            else
            {
                requestRepaint();
                System.gc();
                if (!loadBank(1, 10))
                {
                    return false;
                }
                else
                {
                    requestRepaint();
                    System.gc();
                    if (!loadBank(2, 11))
                    {
                        return false;
                    }
                    else
                    {
                        requestRepaint();
                        System.gc();
                        if (!loadBank(4, 2))
                        {
                            return false;
                        }
                        else
                        {
                            requestRepaint();
                            System.gc();
                            if (!loadBank(5, 4))
                            {
                                return false;
                            }
                            else
                            {
                                requestRepaint();
                                System.gc();
                                return true;
                            }
                        }
                    }
                }
            }
        }
    }

    static void initLoad() throws Throwable
    {
        saveSettings();
        ++loadCount;
        requestRepaint();
        System.gc();
    }

    public static void drawBackground(Graphics g)
    {
        setColorHex(g, 0);
        drawClippedRect(g, 0, 0, 240, 240);
    }

    public static void drawLoadingScreen(Graphics g)
    {
        // The bar sits at x 30 with width 180, spanning 30 to 210, so it is centred on the
        // 240-pixel width, just below the text line.
        int top = 115;
        drawBackground(g);
        setColorHex(g, 16777215);
        if (1 == cellCount)
        {
            drawAlignedText(g, StringTable.messages[26], 120, top, 4);
            drawProgressBar(g, 30, top + FontHolder.lineHeight + 10, 180, 20, loadCount, loadTotal);
        }
        else
        {
            drawAlignedText(g, StringTable.messages[27], 120, top, 4);
            drawProgressBar(g, 30, top + FontHolder.lineHeight + 10, 180, 20, loadCount, loadTotal);
        }
    }


    /**
     * The inner fill is (width-2)*value/max wide after clamping value to the range 0 to max. For
     * width 180, value 3 and max 6, that is 178*3/6 = 89. A max of 0 leaves only the outer bar.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int max)
    {
        setColorRgb(g, 64, 103, 243);
        drawClippedRect(g, x, y, width, height);
        int fillWidth = 0;
        int clamped = clamp(value, 0, max);
        if (max > 0)
        {
            fillWidth = width - 2;
            fillWidth = fillWidth * clamped / max;
        }

        if (fillWidth > 0)
        {
            setColorRgb(g, 64, 170, 243);
            // The inner height is fixed at 18, which leaves a one-pixel border only for the
            // 20-pixel height that drawLoadingScreen passes.
            drawClippedRect(g, x + 1, y + 1, fillWidth, 18);
        }

    }

}
