/*
 * Draws text from a single glyph image, using 5 bytes per character indexed by (char - 32) * 5.
 * Each glyph is drawn by clipping the shared BaseCanvas.graphics to the glyph's box and drawing
 * the whole image shifted so that the glyph's source pixel lands at the pen position. Every draw
 * method restores the caller's clip and returns the pen x after the last character. The image is
 * either loaded once and owned here, or fetched from ImageCache at draw time when the image index
 * is negative. Loading errors are swallowed, which leaves charData null and lineHeight 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    private int imageIndex;
    private Image image;
    private int lineHeight;
    private int colorR;
    private int colorG;
    private int colorB;
    private int charSpacing = 1;
    // 5 bytes per glyph: source x, source y, advance, height, baseline offset
    private byte[] charData;

    /**
     * Shared by all fonts: entry 1 is overwritten with each font's colour just before its image
     * loads, and entry 0 is never written.
     */
    private static int[] palette = {0, 0};

    public BitmapFont(int imageResId, int dataResId, int r, int g, int b) {
        this.imageIndex = imageResId;
        this.colorR = r;
        this.colorG = g;
        this.colorB = b;
        loadResources(imageResId, dataResId);
    }

    private void loadResources(int imageResId, int dataResId) {
        try {
            // Packs the colour as 0xRRGGBB, so r=255, g=128, b=0 gives 0xFF8000; each channel must
            // be 0..255 or its bits spill into the next one.
            palette[1] = (colorR << 16) | (colorG << 8) | colorB;
            // A negative id loads no owned image; the draw methods instead ask ImageCache for slot
            // -imageIndex.
            if (imageResId >= 0) {
                image = IconBank.loadImage(imageResId, palette);
            }
            charData = IconBank.readData(dataResId, null, 0, 0, 0);
            // Needs charData to be filled, so it runs after readData; if either step throws,
            // lineHeight stays 0.
            computeMaxHeight();
        } catch (Exception e) {
        }
    }

    /**
     * Draws characters from index 0 up to charCount, or the whole string when charCount is 0 or
     * less, trimming each glyph to the caller's clip.
     */
    public final int drawClipped(String text, int x, int y, int startChar, int charCount) {
        Graphics g = BaseCanvas.graphics;
        int clipY = g.getClipY();
        int clipBot = clipY + g.getClipHeight();
        int clipX = g.getClipX();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // A line wholly above or below the clip draws nothing, but it still restores the clip and
        // returns x unchanged.
        if (y < clipBot && y + lineHeight > clipY) {
            int clipRight = clipX + clipW;
            int endChar = charCount > 0 ? charCount : text.length();
            Image img = (imageIndex < 0) ? ImageCache.getImage(-imageIndex) : image;
            byte[] chars = charData;
            int stride = 5;

            for (int i = 0; i < endChar; i++) {
                // A space (code 32) gives idx 0, so it is never drawn but still advances the pen;
                // for example 'A' (65) gives idx 165.
                int idx = stride * (text.charAt(i) - 32);
                int adv = chars[idx + 2];
                if (idx > 0) {
                    // Intersects the glyph's horizontal span [x, x+adv) with the clip, so a glyph
                    // lying outside the clip gets gw <= 0 and is skipped.
                    int gx = x;
                    if (gx < clipX) gx = clipX;
                    int gr = x + adv;
                    if (gr > clipRight) gr = clipRight;
                    int gw = gr - gx;
                    if (gw > 0) {
                        int gh = chars[idx + 3];
                        // The glyph box starts byte 4 above y and is byte 3 tall, and it is then
                        // cut to the clip vertically.
                        int glyphTop = y - chars[idx + 4];
                        int gy = glyphTop;
                        int gb = glyphTop + gh;
                        if (gy < clipY) gy = clipY;
                        if (gb > clipBot) gb = clipBot;
                        int gbh = gb - gy;
                        if (gbh > 0) {
                            int offX = chars[idx] & 0xFF;
                            int offY = chars[idx + 1] & 0xFF;
                            g.setClip(gx, gy, gw, gbh);
                            // Draws the whole image so that source pixel (offX, offY) falls at (x,
                            // glyphTop); the setClip above limits the output to this glyph.
                            g.drawImage(img, x - offX, glyphTop - offY, 0);
                        }
                    }
                }
                x += adv + charSpacing;
            }
        }

        // Each glyph replaced the clip, so the caller's clip saved on entry is put back.
        g.setClip(clipX, clipY, clipW, clipH);
        return x;
    }

    /**
     * Draws characters startChar up to startChar+charCount with no test against the caller's clip,
     * because each glyph's setClip replaces it.
     */
    public final int drawText(String text, int x, int y, int startChar, int charCount) {
        Graphics g = BaseCanvas.graphics;
        Image img = (imageIndex < 0) ? ImageCache.getImage(-imageIndex) : image;
        byte[] chars = charData;
        int endChar = charCount + startChar;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (int i = startChar; i < endChar; i++) {
            int idx = 5 * (text.charAt(i) - 32);
            int offX = chars[idx] & 0xFF;
            int offY = chars[idx + 1] & 0xFF;
            byte adv = chars[idx + 2];
            byte gw = chars[idx + 3];
            byte gh = chars[idx + 4];
            // Skips the space and glyphs with no advance, but the pen still moves by adv plus
            // spacing.
            if (idx > 0 && adv > 0) {
                // Uses the same glyph box as drawClipped: the top is byte 4 above y, the height is
                // byte 3 and the width is the advance.
                g.setClip(x, y - gh, adv, gw);
                g.drawImage(img, x - offX, y - offY - gh, 0);
            }
            x += adv + charSpacing;
        }

        g.setClip(clipX, clipY, clipW, clipH);
        return x;
    }

    public final int drawCode(int code, int x, int y, int anchor) {
        return drawString(IconBank.getText(code), x, y, anchor);
    }

    /**
     * Anchor bits follow the Graphics constants: 1 centres and 8 right-aligns horizontally, 2
     * centres and 32 bottom-aligns vertically, and 20 (TOP|LEFT) skips all adjustment. For
     * example, anchor 17 on a 60-pixel-wide string moves x left by 30.
     */
    public final int drawString(String text, int x, int y, int anchor) {
        int len = text.length();
        if (anchor != 20) {
            if ((anchor & 1) != 0) {
                x -= measureRange(text, 0, len) / 2;
            } else if ((anchor & 8) != 0) {
                x -= measureRange(text, 0, len);
            }
            if ((anchor & 2) != 0) {
                y -= lineHeight / 2;
            } else if ((anchor & 32) != 0) {
                y -= lineHeight;
            }
        }
        return drawText(text, x, y, 0, len);
    }

    /**
     * Works like drawString but measures and draws only count characters starting at start.
     */
    public final int drawSubstring(String text, int x, int y, int start, int count, int anchor) {
        if (anchor != 20) {
            if ((anchor & 1) != 0) {
                x -= measureRange(text, start, count) / 2;
            } else if ((anchor & 8) != 0) {
                x -= measureRange(text, start, count);
            }
            if ((anchor & 2) != 0) {
                y -= lineHeight / 2;
            } else if ((anchor & 32) != 0) {
                y -= lineHeight;
            }
        }
        return drawText(text, x, y, start, count);
    }

    /**
     * Draws one character and flushes it through BaseCanvas.flush before restoring the clip; code
     * 32 is not drawn but still advances.
     */
    public final int drawGlyph(int charCode, int x, int y) {
        byte[] chars = charData;
        int idx = 5 * (charCode - 32);
        if (idx > 0) {
            Image img = (imageIndex < 0) ? ImageCache.getImage(-imageIndex) : image;
            int gy = y - chars[idx + 4];
            Graphics g = BaseCanvas.graphics;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(x, gy, chars[idx + 2], chars[idx + 3]);
            g.drawImage(img, x - (chars[idx] & 0xFF), gy - (chars[idx + 1] & 0xFF), 0);
            BaseCanvas.flush();
            g.setClip(clipX, clipY, clipW, clipH);
        }
        // Reads the advance as an unsigned byte here, unlike the signed read in the other methods.
        x += chars[idx + 2] & 0xFF;
        return x + charSpacing;
    }

    /**
     * A count of -1 tells measureRange to go to the end of the string.
     */
    public final int measure(String text) {
        return measureRange(text, 0, -1);
    }

    /**
     * Sums advance plus charSpacing for every character, so the trailing spacing is included;
     * advances 5 and 6 with spacing 1 give 13, the same distance drawText moves the pen.
     */
    private int measureRange(String text, int start, int count) {
        int end = (count < 0) ? text.length() : start + count;
        int width = 0;
        for (int i = start; i < end; i++) {
            int idx = text.charAt(i) - 32;
            width += charData[idx * 5 + 2] + charSpacing;
        }
        return width;
    }

    public final int charAdvance(char c) {
        return charData[(c - 32) * 5 + 2] + charSpacing;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Scans 224 glyphs (codes 32..255), so charData must hold at least 1120 bytes; lineHeight is
     * the largest value of byte 3 minus byte 4.
     */
    private void computeMaxHeight() {
        lineHeight = 0;
        for (int i = 0; i < 224; i++) {
            int h = charData[i * 5 + 3] - charData[i * 5 + 4];
            if (h > lineHeight) {
                lineHeight = h;
            }
        }
    }
}
