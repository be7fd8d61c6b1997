import javax.microedition.lcdui.Graphics;

/**
 * Shared state and helpers of the game screens: screen size, fonts, menu and soft-key state,
 * drawing on the current Graphics, text, touch zones, random numbers and array packing. All
 * members are static; MainMenu and BattleMenu extend it only to use the names unqualified.
 */
class BaseCanvas {
    /**
     * The Graphics of the frame being painted; null outside paintScreen.
     */
    static Graphics graphics;
    // Game area size, set by GameView on each paint
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int centerX = 120;
    static int centerY = 160;

    static BitmapFont smallDarkFont;
    static BitmapFont smallLightFont;
    static BitmapFont largeLightFont;
    static BitmapFont largeDarkFont;
    static BitmapFont altFont;
    static BitmapFont menuFont;
    static BitmapFont headerFont;
    static Object iconSprite;

    // Menu state: option ids are text ids
    static int[] options = new int[20];
    static int optionCount = 0;
    static int selectedIndex = 0;
    static int dialogMessage = 0;
    static int textScroll = 0;
    static int lastHelpTopic = 0;
    static int volume = 0;
    static int gameSpeed = 0;
    static int language = 0;

    // Soft-key labels as text ids; emptySoftKey means no label
    static final int emptySoftKey = -1;
    static int primarySoftKey = emptySoftKey;
    static int secondarySoftKey = emptySoftKey;

    static int wrappedLineCount = 0;
    static String[] wrappedLines = new String[40];

    static String linkUrl;
    static boolean pendingUrlRequest = false;

    static int frameCount = 0;
    static int halfFrame = 0;
    static int quarterFrame = 0;
    static int bounceOffset = 0;
    static boolean blinkOn = false;
    static int activeOverlay = -1;

    // Touch: start of the current touch, 2 = touch already used by a soft key, last swipe 0-3
    static int touchStartX = 0;
    static int touchStartY = 0;
    static int touchState = 0;
    static int swipeDirection = -1;
    // Touch zones of the frame on screen: five ints each, x, y, w, h, id
    private static int[] touchZones = new int[5 * 64];
    private static int touchZoneCount = 0;

    // A level's press point: unlike touchStartX/Y, which follow each 30-pixel swipe, it stays put
    static int pressX = 0;
    static int pressY = 0;
    static int dragStartViewX = 0;
    static int dragStartViewY = 0;

    // Frame counters advanced by beginPaint: every frame, every second and every fourth frame
    static int ticks = 0;
    static int animFrame = 0;
    static int blinkFrame = 0;
    // Random generator state and the bits of its last draw (never negative)
    static int seed = (int) System.currentTimeMillis();
    static int randomBits = 0;

    // Text id of the action under the game cursor; alert badges on buildings
    static int actionHint = -1;
    static boolean showAlerts = true;
    // The values that format() puts into its pattern
    static int[] formatArgs = new int[4];
    // Text boxes: per slot the key of the text shown and the frames it has been shown
    private static int[] boxKeys = new int[16];
    private static int[] boxTimers = new int[16];

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void fillRect(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void clearScreen(int rgb) {
        resetClip();
        fillRect(0, 0, screenWidth, screenHeight, rgb);
    }

    static void drawImage(int id, int x, int y, int anchor) {
        graphics.drawImage(ImageCache.getImage(id), x, y, anchor);
    }

    static void drawImage(int id, int x, int y) {
        drawImage(id, x, y, 20);
    }

    static int imageWidth(int id) {
        return ImageCache.getWidth(id);
    }

    static int imageHeight(int id) {
        return ImageCache.getHeight(id);
    }

    static int spriteWidth(int frame) {
        return IconBank.spriteFrames[(frame << 2) + 2];
    }

    /**
     * Height of a frame of the sprite bank.
     */
    static int spriteHeight(int frame) {
        return IconBank.spriteFrames[(frame << 2) + 3];
    }

    static void drawLine(int x1, int y1, int x2, int y2, int rgb) {
        graphics.setColor(rgb);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Outlines a w x h box: the outer line in rgb1, the one inside it in rgb2. The whole screen
     * is its clip, as BattleMenu.drawPanel draws it after a title bar that leaves its own.
     */
    static void drawFrame(int x, int y, int w, int h, int rgb1, int rgb2) {
        resetClip();
        graphics.setColor(rgb1);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(rgb2);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Draws the part (sx, sy, w, h) of image id at x, y through the clip, so a part reaching past
     * the image edge is simply cut; the clip then goes back to the whole screen.
     */
    static void drawRegion(int id, int x, int y, int sx, int sy, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(ImageCache.getImage(id), x - sx, y - sy, 20);
        resetClip();
    }

    /**
     * Draws a frame of the sprite bank; the anchor is that of Graphics.drawImage.
     */
    static void drawSprite(int frame, int x, int y, int anchor) {
        int w = spriteWidth(frame);
        int h = spriteHeight(frame);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        drawSpritePart(frame, x, y, w);
    }

    static void drawSprite(int frame, int x, int y) {
        drawSpritePart(frame, x, y, spriteWidth(frame));
    }

    // Draws the left w pixels of a sprite frame at its top-left x, y
    private static void drawSpritePart(int frame, int x, int y, int w) {
        int i = frame << 2;
        graphics.setClip(x, y, w, IconBank.spriteFrames[i + 3]);
        graphics.drawImage(IconBank.spriteSheet, x - IconBank.spriteFrames[i], y - IconBank.spriteFrames[i + 1], 20);
        resetClip();
    }

    /**
     * A bar w wide of sprite frames: the left cap at x, the middle frame repeated and cut at the
     * end, the right cap last; -1 means no cap.
     */
    static void drawStrip(int x, int y, int w, int left, int middle, int right) {
        int end = x + w;
        if (left != -1) {
            drawSprite(left, x, y);
            x += spriteWidth(left);
        }
        if (right != -1) {
            end -= spriteWidth(right);
            drawSprite(right, end, y);
        }
        for (int step = spriteWidth(middle); x < end; x += step) {
            drawSpritePart(middle, x, y, Math.min(step, end - x));
        }
    }

    /**
     * Draws a 9-slice panel from image id: corners and edges are the thirds of the image; edges
     * and, with flag 1, the middle are tiled and cut at the far end.
     */
    static void drawPanel(int x, int y, int w, int h, int id, int flags) {
        int pw = ImageCache.getWidth(id) / 3;
        int ph = ImageCache.getHeight(id) / 3;
        int right = x + w - pw;
        int bottom = y + h - ph;
        for (int py = y + ph; py < bottom; py += ph) {
            int th = Math.min(ph, bottom - py);
            drawRegion(id, x, py, 0, ph, pw, th);
            drawRegion(id, right, py, pw + pw, ph, pw, th);
            if ((flags & 1) != 0) {
                for (int px = x + pw; px < right; px += pw) {
                    drawRegion(id, px, py, pw, ph, Math.min(pw, right - px), th);
                }
            }
        }
        for (int px = x + pw; px < right; px += pw) {
            int tw = Math.min(pw, right - px);
            drawRegion(id, px, y, pw, 0, tw, ph);
            drawRegion(id, px, bottom, pw, ph + ph, tw, ph);
        }
        drawRegion(id, x, y, 0, 0, pw, ph);
        drawRegion(id, right, y, pw + pw, 0, pw, ph);
        drawRegion(id, x, bottom, 0, ph + ph, pw, ph);
        drawRegion(id, right, bottom, pw + pw, ph + ph, pw, ph);
    }

    static void drawOutlinedString(BitmapFont font, BitmapFont outline, String text, int x, int y, int anchor) {
        outline.drawString(text, x - 1, y, anchor);
        outline.drawString(text, x + 1, y, anchor);
        outline.drawString(text, x, y - 1, anchor);
        outline.drawString(text, x, y + 1, anchor);
        font.drawString(text, x, y, anchor);
    }

    /**
     * Draws a language's own name (Constants.encodedNames) in white in the phone's font, which has
     * glyphs beyond the 224 of the bitmap fonts; the anchor is drawString's, VCENTER included.
     */
    static void drawLabel(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= graphics.getFont().getHeight() / 2;
            anchor ^= Graphics.VCENTER | Graphics.TOP;
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, anchor);
    }

    static void drawString(String text, int x, int y, int anchor) {
        smallLightFont.drawString(text, x, y, anchor);
    }

    static void drawText(int textId, int x, int y, int anchor) {
        drawString(IconBank.getText(textId), x, y, anchor);
    }

    /**
     * Draws text id centred at x, y over its shadow, which lies dx, dy lower right.
     */
    static void drawShadowedText(BitmapFont font, int textId, int x, int y, int dx, int dy) {
        String text = IconBank.getText(textId);
        largeDarkFont.drawString(text, x + dx, y + dy, 3);
        font.drawString(text, x, y, 3);
    }

    /**
     * Draws one line in a box w wide from x, its top at y (its middle with flag 16): text, or text
     * id when text is null. Each slot keeps what it shows, by key: a line wider than the box waits
     * 20 frames, then scrolls 2 pixels a frame to its end, unless flag 32 holds it still; flag 1
     * centres a line that fits. Returns 1 once the line has been shown in full for 30 frames, then
     * starts over; else 0.
     */
    static int drawTextBox(BitmapFont font, int x, int y, int w, int key, String text, int slot, int flags) {
        if (text == null) {
            text = IconBank.getText(key);
        }
        if (boxKeys[slot] != key) {
            boxKeys[slot] = key;
            boxTimers[slot] = 0;
        }
        int time = ++boxTimers[slot];
        int overflow = font.measure(text) - w;
        int offset = 0;
        if (overflow > 0 && (flags & 32) == 0) {
            offset = Math.min(Math.max((time - 20) * 2, 0), overflow);
        } else if (overflow < 0 && (flags & 1) != 0) {
            offset = overflow / 2;
        }
        int height = font.getLineHeight();
        int top = (flags & 16) != 0 ? y - height / 2 : y;
        setClip(x, top, w, height);
        font.drawClipped(text, x - offset, top, 0, 0);
        resetClip();
        if (time > 20 + Math.max(overflow, 0) / 2 + 30) {
            boxTimers[slot] = 0;
            return 1;
        }
        return 0;
    }

    /**
     * Forgets what a text box slot shows, so its text starts again from the beginning.
     */
    static void release(int slot) {
        boxKeys[slot] = -1;
        boxTimers[slot] = 0;
    }

    /**
     * Draws the wrapped lines from textScroll on, 17 pixels apart and centred in the area; mode 2
     * also centres the block vertically. textScroll is kept within the lines that can scroll.
     */
    static void drawTextArea(int x, int y, int w, int h, int mode) {
        int visible = h / 17;
        if (textScroll > wrappedLineCount - visible) {
            textScroll = wrappedLineCount - visible;
        }
        if (textScroll < 0) {
            textScroll = 0;
        }
        int count = wrappedLineCount - textScroll;
        if (count > visible) {
            count = visible;
        }
        if (mode == 2) {
            y += (h - count * 17) / 2;
        }
        setClip(x, y, w, h);
        for (int line = 0; line < count; line++) {
            smallLightFont.drawString(wrappedLines[textScroll + line], x + w / 2, y, 17);
            y += 17;
        }
        resetClip();
    }

    /**
     * Starts a game frame: advances the frame counters and fresh random bits, then as
     * beginFrame.
     */
    static void beginPaint() {
        ticks++;
        animFrame = halfFrame;
        blinkFrame = quarterFrame;
        randomRange(0, 1);
        beginFrame();
    }

    /**
     * Starts a frame: no touch zones and no soft-key labels until the screen sets them.
     */
    static void beginFrame() {
        touchZoneCount = 0;
        primarySoftKey = emptySoftKey;
        secondarySoftKey = emptySoftKey;
        resetClip();
    }

    /**
     * Draws the soft-key labels in the bottom corners, with touch zones 0 (left) and 1 (right).
     */
    static void drawOverlay() {
        resetClip();
        if (primarySoftKey != emptySoftKey) {
            drawOutlinedString(largeLightFont, largeDarkFont, IconBank.getText(primarySoftKey), 3, screenHeight - 3, 36);
            addTouchZone(0, screenHeight - 24, centerX, 24, 0);
        }
        if (secondarySoftKey != emptySoftKey) {
            drawOutlinedString(largeLightFont, largeDarkFont, IconBank.getText(secondarySoftKey), screenWidth - 3, screenHeight - 3, 40);
            addTouchZone(centerX, screenHeight - 24, screenWidth - centerX, 24, 1);
        }
    }

    static void addTouchZone(int x, int y, int w, int h, int id) {
        if (touchZoneCount * 5 < touchZones.length) {
            int i = touchZoneCount++ * 5;
            touchZones[i] = x;
            touchZones[i + 1] = y;
            touchZones[i + 2] = w;
            touchZones[i + 3] = h;
            touchZones[i + 4] = id;
        }
    }

    /**
     * Returns the id of the last added zone holding the point, or -1.
     */
    static int hitTest(int x, int y) {
        for (int i = (touchZoneCount - 1) * 5; i >= 0; i -= 5) {
            if (x >= touchZones[i] && y >= touchZones[i + 1] && x < touchZones[i] + touchZones[i + 2] && y < touchZones[i + 1] + touchZones[i + 3]) {
                return touchZones[i + 4];
            }
        }
        return -1;
    }

    /**
     * Forgets the current touch, so its drag and release do nothing.
     */
    static void clearInput() {
        touchState = 2;
        swipeDirection = -1;
    }

    /**
     * Loads the texts of a language of Constants.pairs.
     */
    static void setLanguage(int lang) {
        language = lang;
        IconBank.loadTexts(lang);
    }

    /**
     * Breaks text at spaces and newlines into lines no wider than width. Each line goes to
     * lines[n] or, when lines is null, its start and length to offsets[2n], offsets[2n+1].
     * Returns the line count, at most what the array holds.
     */
    static int wrapText(String text, BitmapFont font, int width, String[] lines, int[] offsets) {
        int max = lines != null ? lines.length : offsets.length / 2;
        int count = 0;
        int len = text.length();
        int start = 0;
        while (start < len && count < max) {
            int end = start;
            int lastBreak = -1;
            int w = 0;
            while (end < len && text.charAt(end) != '\n') {
                w += font.charAdvance(text.charAt(end));
                if (w > width && lastBreak > start) {
                    end = lastBreak;
                    break;
                }
                if (text.charAt(end) == ' ') {
                    lastBreak = end;
                }
                end++;
            }
            if (lines != null) {
                lines[count] = text.substring(start, end);
            } else {
                offsets[count << 1] = start;
                offsets[(count << 1) + 1] = end - start;
            }
            count++;
            // The space or newline at the break is dropped.
            start = end < len ? end + 1 : end;
        }
        return count;
    }

    /**
     * Copies n ints of src into dst from pos on; returns the position after them.
     */
    static int writeArray(int[] src, int[] dst, int pos, int n) {
        System.arraycopy(src, 0, dst, pos, n);
        return pos + n;
    }

    static int writeArray(byte[] src, int[] dst, int pos, int n) {
        for (int i = 0; i < n; i++) {
            dst[pos++] = src[i];
        }
        return pos;
    }

    static int writeArray(short[] src, int[] dst, int pos, int n) {
        for (int i = 0; i < n; i++) {
            dst[pos++] = src[i];
        }
        return pos;
    }

    /**
     * Copies n ints of src from pos on into dst; returns the position after them.
     */
    static int readIntArray(int[] src, int[] dst, int pos, int n) {
        System.arraycopy(src, pos, dst, 0, n);
        return pos + n;
    }

    static int readArray(int[] src, byte[] dst, int pos, int n) {
        for (int i = 0; i < n; i++) {
            dst[i] = (byte) src[pos++];
        }
        return pos;
    }

    static int readArray(int[] src, short[] dst, int pos, int n) {
        for (int i = 0; i < n; i++) {
            dst[i] = (short) src[pos++];
        }
        return pos;
    }

    /**
     * A value rising from low to high and back over 16 frames.
     */
    static int pulseValue(int low, int high) {
        int step = frameCount & 15;
        if (step > 8) {
            step = 16 - step;
        }
        return low + (high - low) * step / 8;
    }

    /**
     * The value moving from low to high as time goes from 0 to duration, held at both ends.
     */
    static int timedValue(int low, int high, int time, int duration) {
        if (time <= 0) {
            return low;
        }
        if (time >= duration) {
            return high;
        }
        return low + (high - low) * time / duration;
    }

    /**
     * A random number from low up to, not including, high.
     */
    static int randomRange(int low, int high) {
        seed = seed * 1103515245 + 12345;
        randomBits = seed >>> 8;
        return low + randomBits % (high - low);
    }

    /**
     * Sine of an angle in radians with 16 fraction bits, with 16 fraction bits.
     */
    static int sinFixed(int angle) {
        return (int) (Math.sin(angle / 65536.0) * 65536);
    }

    /**
     * An amount with its thousands set apart by commas, such as -12,500.
     */
    static String formatNumber(long value) {
        String digits = String.valueOf(value < 0 ? -value : value);
        StringBuffer text = new StringBuffer(value < 0 ? "-" : "");
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                text.append(',');
            }
            text.append(digits.charAt(i));
        }
        return text.toString();
    }

    /**
     * A signed amount, such as +120 or -25.
     */
    static String formatSigned(int amount) {
        return (amount > 0 ? "+" : "") + formatNumber(amount);
    }

    /**
     * Puts formatArgs in order into the %d places of pattern; %02d pads to two digits with zeros.
     */
    static String format(String pattern) {
        StringBuffer text = new StringBuffer();
        int arg = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%') {
                text.append(c);
                continue;
            }
            int width = 0;
            while (++i < pattern.length() && pattern.charAt(i) != 'd') {
                width = width * 10 + pattern.charAt(i) - '0';
            }
            String number = String.valueOf(formatArgs[arg++]);
            for (int pad = number.length(); pad < width; pad++) {
                text.append('0');
            }
            text.append(number);
        }
        return text.toString();
    }

    /**
     * Plays a short sound effect at the volume set.
     */
    static void playSound(int id) {
        if (volume > 0) {
            EffectQueue.play(id);
        }
    }

    /**
     * Ends a single glyph: the clip set for it goes back to the whole screen.
     */
    static void flush() {
        resetClip();
    }
}
