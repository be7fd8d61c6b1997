/*
 * Holds the shared static state and helper routines of a MIDP game screen: input decoding, the
 * dialog window and its queue, sound channels, screen fades, fixed-point trigonometry and outlined
 * or wrapped text. Key codes become bit masks through keyToMask, and a key handler feeds them in
 * through inputBits and buttonHistory. updateInput must then run once per frame before isPressed,
 * isJustPressed or isReleased are read. Dialogs, fades and sound each keep their state in small
 * int arrays that their update methods advance frame by frame and their draw methods only read.
 * Text goes through drawStyledText, then drawOutlinedText, then drawAlignedText, which offsets by
 * achievements[4] and culls lines outside the visible band.
 */
import iScreen2.BaseScreen;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主屏幕类
 */
public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {

    /**
     * Frames left during which updateInput discards all input; setDelay and resetDelay set it and
     * wipe the key history.
     */
    public static int delay = 0;                             // 输入延迟
    /**
     * Slot use as read by updateInput: [1] held bits, [0] previous held bits, [2]/[4] pending
     * press bits, [3]/[5] latched presses, [6] press-or-repeat bits, [7]-[10] change counters,
     * [11]/[12] repeat timing.
     */
    public static int[] buttonHistory = new int[13];         // 按键历史记录数组，用于输入防抖与长按逻辑

    /* 对话框变量 */
    static int[] dialogState = new int[5];
    /**
     * Text of the dialog currently shown; it is drawn by drawDialog2 only while dialogState[0] is
     * non-zero.
     */
    static String dialogText;
    /* dialog Queue */
    static int[][] dialogData = new int[8][5];
    /**
     * FIFO of waiting dialog texts; only the first dialogCount entries are meaningful.
     */
    static String[] dialogQueue = new String[8];
    static int dialogCount;

    /**
     * startSound stores the sound id plus one, so 0 means the channel is idle even for sound id 0.
     */
    public static int[] channelValue = new int[4];	// 各声道当前播放的音频ID
    public static boolean[] channelLoop = new boolean[4]; //各声道是否循环播放标志

    /**
     * True while the canvas is hidden; startSound refuses to play while it is set.
     */
    static boolean paused2 = false;
    /**
     * Volume percentages indexed by saveData[3]; step 0 is treated as muted by startSound and
     * changeOption.
     */
    public static final int[] volumeSteps = {0, 33, 66, 100};
    /**
     * Set to 16 when the vertical option key cycles the volume.
     */
    static int introTimer = 0;
    /**
     * Blocks playSoundOnce after its first play until clearMusicFlag resets it.
     */
    static boolean dirty;

    // Fade effects
    public static int[] fadeState = new int[5];     // [0] active, [1] type, [2] current, [3] color, [4] length

    /**
     * Slot 0 is written by setLastValue; resetLastValue zeroes both slots.
     */
    public static int[] lastKeys = new int[2];
    public static byte[] buffer;
    static String statusText;
    static ByteArrayOutputStream saveBuffer;
    static Image[] images;                                   // 图片数组
    static int[] counters = new int[6];                 // 计数器数组
    static int loadTotal;
    static int loadDone;
    /**
     * A 256-entry lookup, one slot per possible byte value.
     */
    static int[] colorIndex = new int[256];
    /**
     * Fixed column offset of seven font units.
     */
    static final int columnOffsetB = 7 * FontHolder.unitWidth;
    static int animPhase;
    static int screenState;
    static int stageIndex;
    static int[] cursorHistory = new int[4];
    static boolean gameOver;

    static int animTick = 0;
    public static final int[][] palette = {
        {5780252, 2565411, 9520183, 8866356, 5713190},
        {1651792, 1908513, 3634314, 3302016, 1651792}};

    /**
     * Independent boolean switches; none of them is read in this class.
     */
    public static boolean[] flags = new boolean[14];
    public static int cameraX;
    public static int score;
    public static int index = 0;
    static int abilityIndex;
    public static String[] hintTexts = new String[2];
    public static String[] buttonLabels = new String[6];
    /**
     * Image indices kept as a constant table.
     */
    static final int[] buttonImageIds = {
        27,
        29,
        30,
        28
    };
    static final int[] cornerIds = new int[]{
        21,
        22,
        23,
        24,
        25,
        26,
    };
    /**
     * One counter per slot, eight in all.
     */
    public static int[] cooldowns = new int[8];
    /**
     * Percentages that fall per step, from 100 down to 45.
     */
    public static final int[] damagePercent = {100, 75, 55, 45};
    static String[] bannerTexts = new String[4];
    static int pageIndex;
    static int moveCount;
    static int menuKind, cursorPos;
    static int loadTarget;
    /**
     * Persistent settings block: index 3 is the volume step (0..3) and index 5 switches fills to
     * translucent.
     */
    static int[] saveData = new int[805];
    /**
     * Must be set before keyToMask sees a non-digit key, since the fallback calls
     * instance.getGameAction.
     */
    public static GameScreen instance;
    /**
     * Bottom limit of drawAlignedText: a line is culled once its shifted y exceeds this.
     */
    public static int cloudCount;
    /**
     * General-purpose slots: [5] is the random seed, [4] and [13] shift text vertically, [1]
     * counts dialog confirms, and [24] is set by confirming certain dialog types.
     */
    public static int[] achievements = new int[26];
    public static long startTime = System.currentTimeMillis();
    /**
     * Raw held-key bits; updateInput copies them into buttonHistory[1] once per frame.
     */
    public static int inputBits = 0;
    public static int screenId;
    public static int borderPad = 0;

    /**
     * 初始化数组的所有元素为指定值
     * 
     * @param array Target array
     * @param value Value to fill with
     */
    public static void fillArray(int[] array, int value) {
        // Overwrites every slot; an empty array is left untouched.
        for (int index = 0; index < array.length; index++) {
            array[index] = value;
        }
    }

    /**
     * 将数值限制在指定范围内
     * 
     * @param value Value to clamp
     * @param minX Minimum value
     * @param maxX Maximum value
     */
    public static int clamp(int value, int minX, int maxX) {
        // Assumes minX <= maxX; if they are reversed, any value below minX returns minX, even
        // though it exceeds maxX.
        if (value < minX) {
            value = minX;
        } else if (value > maxX) {
            value = maxX;
        }
        return value;
    }

    /**
     * 将long数值限制在指定范围内
     */
    public static long clampLong(long value, long minX, long maxX) {
        if (value < minX) {
            value = minX;
        } else if (value > maxX) {
            value = maxX;
        }
        return value;
    }

    /**
     * 生成随机数
     */
    public static int nextRandom(int ceiling) {
        // Linear congruential step mixed with the clock; int overflow wraps, which is intended for
        // this kind of generator.
        achievements[5] = achievements[5] * 1103515245 + (int) System.currentTimeMillis();
        // Keeps 15 bits, so the seed stays in 0..32767.
        achievements[5] &= 32767;
        // Scales into 0..ceiling-1, e.g. seed 16384 with ceiling 10 gives 163840/32768 = 5;
        // ceiling must stay small enough that 32767*ceiling fits in an int.
        return (achievements[5] * ceiling) / 32768;
    }

    /**
     * 分割文本以适应交互画面。 另外，用于计算文本的长度[返回值]。 
     * 
     * @param g 画图对象
     * @param message 逐行绘制的文本 
     * @param x x坐标
     * @param y y坐标
     * @param deltaX 到下一行的偏移
     * @param deltaY 排列方向（0:纵向排列，其他:横向排列）
     * @param align 对齐方式
     * @param effect 效果
     * @return 行数
     */
    public static int drawLines(Graphics g, String message, int x, int y, int deltaX, int deltaY, int align, int effect) {
        // Splits on the first '\n' in the text, or, only when there is none, on the first
        // backslash, and draws each piece one step further along the chosen axis. Returns the
        // number of pieces drawn, so "A\nB" gives 2, and an empty string still draws one empty
        // line and returns 1.
        int lineCount = 0;
        String currentLine;
        int loopFlag = 1;

        do {
            int newlineIndex = message.indexOf('\n');
            int backslashIndex = message.indexOf('\\');

            int startIndex, endIndex;
            startIndex = 0;

            // '\n' wins even when a backslash comes earlier, so mixed separators split in
            // newline-first order.
            if (newlineIndex != -1) {
                endIndex = newlineIndex;
                currentLine = message.substring(startIndex, endIndex);
            } else if (backslashIndex != -1) {
                endIndex = backslashIndex;
                currentLine = message.substring(startIndex, endIndex);
            } else {
                endIndex = message.length();
                loopFlag = 0;
                currentLine = message.substring(startIndex, endIndex);
            }

            if (loopFlag != 0) {
                // Drops the separator itself along with the drawn piece.
                message = message.substring(endIndex + 1);
            }
            if (0 == deltaY) {
                drawStyledText(g, currentLine, x, y + (deltaX * lineCount), align, effect);
            } else {
                drawStyledText(g, currentLine, x + (deltaX * lineCount), y, align, effect);
            }
            lineCount++;
        } while (loopFlag != 0);

        return lineCount;
    }

    /**
     * 调整对齐，进行文字绘制。 
     * 
     * @param g 画图对象
     * @param s 文字列
     * @param x x坐标
     * @param y y坐标
     * @param align 对齐方式 
     */
    public static void drawAlignedText(Graphics g, String s, int x, int y, int align) {
        // Bit 4 centres the text on x and bit 2 right-aligns it; bit 4 takes precedence when both
        // are set.
        if ((align & 4) != 0) {
            x -= (FontHolder.font.stringWidth(s) * 1) / 2;
        } else if ((align & 2) != 0) {
            x -= (FontHolder.font.stringWidth(s) * 1);
        }
        // Every line is shifted by achievements[4], so moving that value scrolls all text at once.
        int drawY = y + achievements[4];
        // 只绘制在可见范围内的文字
        if (-FontHolder.fontHeight <= drawY && drawY <= cloudCount) {
            // The extra 10 pixels and achievements[13] are added after culling, so they do not
            // take part in the visibility test.
            GraphicsUtil.drawString(g, s, x, 10 + drawY + achievements[13], 20);
        }
    }

    /**
     * 用两种颜色绘制文字
     * 
     * @param g 画图对象
     * @param message 文字列
     * @param x x坐标
     * @param y y坐标
     * @param align 对齐方式
     * @param type 文本类型
     */
    public static void drawStyledText(Graphics g, String message, int x, int y, int align, int type) {
        // Types 0-4 pick a fill and outline colour pair; type 5 draws plain black and any other
        // value plain white, both without an outline.
        if (1 == type) {
            drawOutlinedText(g, message, x, y, align, 0xffffff, 0x7f0000);
        } else if (0 == type) {
            drawOutlinedText(g, message, x, y, align, 0xffffff, 0x004a80);
        } else if (2 == type) {
            drawOutlinedText(g, message, x, y, align, 0xffffff, 0x4c318a);
        } else if (3 == type) {
            drawOutlinedText(g, message, x, y, align, 0x8e8e8e, 0x4c318a);
        } else if (4 == type) {
            drawOutlinedText(g, message, x, y, align, 0xffffff, 0xc60054);
        } else if (5 == type) {
            setColorRgb(g, 0x00, 0x00, 0x00);
            drawAlignedText(g, message, x, y, align);
        } else {
            setColorRgb(g, 255, 255, 255);
            drawAlignedText(g, message, x, y, align);
        }
    }

    /**
     * 带轮廓的文本绘制函数
     * 
     * @param g 画图对象
     * @param message 绘制文字列
     * @param x x坐标
     * @param y y坐标
     * @param align 对齐方式
     * @param textColor 文字颜色
     * @param outlineColor 轮廓颜色
     */
    public static void drawOutlinedText(Graphics g, String message, int x, int y, int align, int textColor, int outlineColor) {
        // Draws the outline colour at all nine positions of a 3x3 block around the point, then the
        // text colour once at the centre, giving a one-pixel border; this costs ten draw calls per
        // string.
        setColorHex(g, outlineColor);
        drawAlignedText(g, message, x - 1, y - 1, align);
        drawAlignedText(g, message, x + 0, y - 1, align);
        drawAlignedText(g, message, x + 1, y - 1, align);
        drawAlignedText(g, message, x - 1, y + 0, align);
        drawAlignedText(g, message, x + 0, y + 0, align);
        drawAlignedText(g, message, x + 1, y + 0, align);
        drawAlignedText(g, message, x - 1, y + 1, align);
        drawAlignedText(g, message, x + 0, y + 1, align);
        drawAlignedText(g, message, x + 1, y + 1, align);
        setColorHex(g, textColor);
        drawAlignedText(g, message, x, y, align);
    }

    /**
     * set配色 (RGB模式)
     */
    public static void setColorRgb(Graphics g, int r, int gcolor, int b) {
        g.setColor(r, gcolor, b);
    }

    /**
     * set配色 (16进制模式)
     */
    public static void setColorHex(Graphics g, int color) {
        // Splits 0xRRGGBB into channels, e.g. 0x7f0000 gives r=127, g=0, b=0; any bits above 24
        // are ignored.
        int r = (color & 0xff0000) >> 16;
        int gcolor = (color & 0x00ff00) >> 8;
        int b = (color & 0x0000ff);
        g.setColor(r, gcolor, b);
    }

    /**
     * 求int类型的整数平方根
     */
    public static int isqrt(int n) {
        // Zero and negative inputs both yield 0.
        if (n <= 0) {
            return 0;
        }

        // Halves a while doubling b until b >= a, which gives a starting guess at or above the
        // root.
        int b = 1;
        for (int a = n; b < a;) {
            a = a >> 1;
            b = b << 1;
        }

        int result;
        // Newton steps descend while they keep shrinking; e.g. n=10 starts at b=4, steps to 3,
        // stays at 3, and returns 3, the floor of the root.
        do {
            result = b;
            b = (b + n / b) >> 1;
        } while (b < result);

        return result;
    }

    /**
     * 制作颜渐变
     * 
     * @param g 画图对象
     * @param x x坐标
     * @param y y坐标
     * @param w 幅
     * @param h 高度
     * @param r1 起始红色
     * @param g1 起始绿色
     * @param b1 起始蓝色
     * @param r2 结束红色
     * @param g2 结束绿色
     * @param b2 结束蓝色
     * @param step 间隔
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, int step) {
        // Interpolates each channel by currentY/h and paints horizontal bands step pixels tall;
        // step must be positive or the loop never ends, and h <= 0 draws nothing.
        int rDiff = r2 - r1;
        int gDiff = g2 - g1;
        int bDiff = b2 - b1;
        int currentY;
        for (currentY = 0; currentY < h; currentY += step) {
            // Example: r1=0, r2=255, h=100 gives red 127 at currentY=50; the final band is not cut
            // to fit h.
            int currentR = r1 + ((rDiff * currentY) / h);
            int currentG = g1 + ((gDiff * currentY) / h);
            int currentB = b1 + ((bDiff * currentY) / h);
            setColorRgb(g, clamp(currentR, 0, 255), clamp(currentG, 0, 255), clamp(currentB, 0, 255));
            drawClippedRect(g, x, y + currentY, w, step);
        }
    }

    /**
     * 计算正弦值
     * 
     * @param x 角度值
     * @return 正弦值
     */
    public static int sin(int x) {
        // Angles use 4096 units per full turn, so 1024 is a quarter turn, and the table is read at
        // indices 0..1024.
        int index;
        if(x > 0){
            index = x % 4096;
        }else{
            index = (4096-x) % 4096;
        }
        // Reflects each quadrant onto the first: e.g. 1500 reads sinTable[548], and 3000 reads
        // -sinTable[952].
        if (index < 1024) { //0~90度
            return GameData.sinTable[index];
        } else if (index >= 1024 && index < 2048) { //90~180度
            return GameData.sinTable[2048 - index];
        } else if (index >= 2048 && index < 3072) { //180~270度
            return -GameData.sinTable[index - 2048];
        } else {    //270~360度
            return -GameData.sinTable[4096 - index];
        }
    }

    /**
     * 计算余弦值
     */
    public static int cos(int x) {
        // Reduces the angle the same way as sin, then shifts it by a quarter turn and calls sin
        // again, so both share one table.
        int index;
        if(x > 0){
            index = x % 4096;
        }else{
            index = (4096-x) % 4096;
        }
        if (index < 1024) { //0~90度
            // First quadrant: sin(1024+index) mirrors to sinTable[1024-index], e.g. cos(0) reads
            // sinTable[1024].
            return sin(1024 + index);
        } else if (index >= 1024 && index < 2048) { //90~180度
            return -sin((index - 1024));
        } else if (index >= 2048 && index < 3072) { //180~270度
            return -sin((index - 1024));
        } else {    //270~360度
            return sin((index - 3072));
        }
    }

    /**
     * 获取按键对应的操作码
     * 根据传入的按键编码返回对应的游戏动作码
     * 
     * @param key 按键编码
     * @return 对应的游戏动作码
     */
    public static int keyToMask(int key) {
        // Keypad digits return the same bits as the direction game actions (2/4/6/8 with
        // up/left/right/down, and 5 with fire), so callers can test one mask for both; keys that
        // are neither return 0.
        switch (key) {
            case Canvas.KEY_POUND:
                return 35;
            case Canvas.KEY_STAR:
                return 42;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4096;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 8192;
            case Canvas.KEY_NUM5:
                return 65536;
            case Canvas.KEY_NUM6:
                return 16384;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 32768;
            case Canvas.KEY_NUM9:
                return 512;

            default:
                switch (instance.getGameAction(key)) {
                    case Canvas.UP:
                        return 4096;
                    case Canvas.LEFT:
                        return 8192;
                    case Canvas.RIGHT:
                        return 16384;
                    case Canvas.DOWN:
                        return 32768;
                    case Canvas.FIRE:
                        return 65536;
                    default:
                        return 0;
                }
        }
    }

    /**
     *  设置输入设置延时
     */
    static void setDelay(int decayAlpha) {
        // Resets the history as well, so a key held through the delay is not seen as new once it
        // ends.
        delay = decayAlpha;
        fillArray(buttonHistory, 0);
    }

    /**
     *  重置输入设置延时
     */
    static void resetDelay() {
        // Fixed pause of four updateInput calls.
        delay = 4;
        fillArray(buttonHistory, (int) 0);
    }

    /**
     * 更新按键输入状态
     * 该方法会更新按键状态，处理按键延迟计数，并根据历史按键数据判断和更新按键的各种状态
     */
    public static void updateInput() {
        // While the delay runs, each call clears the history and reports no input at all.
        if (delay > 0) {
            delay--;
            fillArray(buttonHistory, 0);
            return;
        }

        // 更新按键历史数据
        buttonHistory[0] = buttonHistory[1];
        buttonHistory[1] = inputBits;

        // 计算新按下按键
        if (buttonHistory[7] == buttonHistory[8]) {
            buttonHistory[3] = 0; // 无新按下按键
        } else {
            buttonHistory[3] = buttonHistory[2];
            buttonHistory[8] = buttonHistory[7];
        }

        // The repeat bits start as the fresh presses, and held keys may be ORed in below.
        buttonHistory[6] = buttonHistory[3]; // 重复触发数据以新按下按键为基础

        // Same latch for the second channel: [4] becomes [5] when [9] moves on from [10].
        if (buttonHistory[9] == buttonHistory[10]) {
            buttonHistory[5] = 0;
        } else {
            buttonHistory[5] = buttonHistory[4];
            buttonHistory[10] = buttonHistory[9];
        }

        // 实现长按逻辑
        if ((buttonHistory[1] != 0) || (buttonHistory[6] != 0)) {
            // Trace: a release resets [12] to 6; holding then counts 5,4,...,0, and at 0 the first
            // repeat fires, [12] becomes 1 and the next frame fires again, so after a six-frame
            // wait the held keys repeat every frame.
            buttonHistory[12]--;
            if (buttonHistory[12] <= 0) {
                // 计数器减到0，更新计数器并产生长按事件
                buttonHistory[11] = 2;
                if (buttonHistory[11] > 0) {
                    buttonHistory[11]--;
                }
                buttonHistory[12] = buttonHistory[11];
                buttonHistory[6] |= buttonHistory[1]; // 将按住的键加入长按事件
            }
        } else {
            // 无按键按下，重置计数器
            buttonHistory[11] = 2;
            buttonHistory[12] = 6;
        }

        // 重置输入缓冲区
        buttonHistory[2] = 0;
        buttonHistory[4] = 0;
    }

    /**
     * 检查指定按键是否处于持续按下状态
     * 
     * @param key 游戏动作按键常量
     * @return 如果按键处于持续按下状态则返回true，否则返回false
     */
    public static boolean isPressed(int key) {
        // True for every frame the key is held, using the bits sampled at the last updateInput.
        return (buttonHistory[1] & key) != 0;
    }

    /**
     * 检查指定按键是否刚刚被按下
     * 
     * @param key 游戏动作按键常量
     * @return 如果按键刚刚被按下则返回true，否则返回false
     */
    public static boolean isJustPressed(int key) {
        // True only on the update that latched the press.
        return (buttonHistory[3] & key) != 0;
    }

    /**
     * 检查指定按键是否刚被按下或处于长按重复触发状态
     * 
     * @param key 游戏动作按键常量
     * @return 如果按键触发则返回true，否则返回false
     */
    public static boolean isReleased(int key) {
        // Despite the name, it tests [6], which holds fresh presses plus the auto-repeats of held
        // keys.
        return (buttonHistory[6] & key) != 0;
    }

    /* dialog Queue */

    /**
     *  加入对话框队列
     */
    static void queueDialog(String text, int type, int state) {
        // Holds at most eight entries; further requests are dropped silently.
        if (dialogCount < 8) {
            dialogQueue[dialogCount] = new String(text);
            dialogData[dialogCount][2] = type;
            dialogData[dialogCount][4] = state ;
            ++dialogCount;
        }
    }

    /**
     *  打开队列中的下一个对话框
     */
    static void dequeueDialog() {
        // Hands the head to startDialog first and then shifts the rest down one slot, so the order
        // of arrival is kept.
        if (dialogCount > 0) {
            startDialog((String) dialogQueue[0], (int) dialogData[0][2], (int) dialogData[0][4]);
            for (int i = 0; i < dialogCount - 1; ++i) {
                dialogQueue[i] = new String(dialogQueue[i + 1]);
                dialogData[i][2] = dialogData[i + 1][2];
                dialogData[i][4] = dialogData[i + 1][4];
            }
            --dialogCount;
        }
    }

    /**
     *  window打开
     */
    static void showDialog(String text, int type) {
        // Uses state 4, which makes drawDialog2 draw the text centred.
        startDialog(text, type, 4);
    }

    /**
     *  window打开（已有对话框时加入队列）
     */
    static void startDialog(String text, int type, int state) {
        // Only one dialog is open at a time; a request made while one is open waits in the queue.
        if (!isDialogActive()) {
            dialogText = text;
            dialogState[0] = 1;
            dialogState[2] = type;
            // Two frames of input lockout, so the key that opened the dialog cannot also confirm
            // it.
            dialogState[1] = 2;
            // Preselects the first option.
            dialogState[3] = 0;
            dialogState[4] = state;
            updateScreenTasks();
        } else {
            queueDialog(text, type, state);
        }
    }

    /**
     *  对话框是否处于打开状态
     */
    static boolean isDialogActive() {
        return dialogState[0] == 1;
    }

    /**
     *  确认
     */
    static void onDialogConfirm() {
    }

    /**
     *  更新对话框状态
     * 根据对话框状态和输入更新选择和动画
     */
    static void updateDialog() {
        // The lockout counts down first; no input is read until it reaches zero.
        if (dialogState[1] > 0) {
            --dialogState[1];
        } else if (isJustPressed(65536)) {
            if (dialogState[2] == 5) {
                onDialogConfirm();
            }
            // Types 6, 4, -1 and 0 only set achievements[24] and leave the dialog open; every
            // other type closes it and opens the next queued one.
            if (dialogState[2] == 6) {
                onDialogConfirm();
                achievements[24] = 1;
            } else if (dialogState[2] == 4) {
                achievements[24] = 1;
            } else if (dialogState[2] == -1 || dialogState[2] == 0) {
                achievements[24] = 1;
            } else {
                dialogState[0] = 0;
                dequeueDialog();
            }
            updateScreenTasks();
            achievements[1]++;
        } else if (dialogState[2] == 3) {
            // 36864 is the up bit plus the down bit; either one flips the selection.
            if (isJustPressed(36864)) {
                // Parses as (value+1)&1, so the selection alternates between 0 and 1.
                dialogState[3] = dialogState[3] + 1 & 1;
            }
        }
    }

    /**
     *  初始选项判断。否则，选择第二个选项。
     */
    static boolean isDialogFirstOption() {
        // Meaningful for type 3 dialogs, where index 0 is the upper option.
        return dialogState[3] == 0;
    }

    /**
     *  绘制对话框内容
     * 
     * @param g 画图对象
     */
    static void drawDialog2(Graphics g) {
        // Draws a 220x190 frame, the body text starting at y=53, and the button labels near y=170.
        int left = 10;                    // 对话框左上角X坐标
        int top = 20;                     // 对话框左上角Y坐标
        if (dialogState[0] != 0) {
            drawFramedBox(g, left, top, 220, 190);
            // State 4 centres the lines on x=120; types -1, 5, 6 and 1 reflow the text to 190
            // pixels with at most ten lines, and all others split only at explicit separators.
            if (dialogState[4] == 4) {
                drawLines(g, dialogText, 120, 53, FontHolder.fontHeight + 2, 0, 4, 5);
            } else if (dialogState[2] != -1
                    && dialogState[2] != 5
                    && dialogState[2] != 6
                    && dialogState[2] != 1) {
                drawLines(g, dialogText, 20, 53, FontHolder.fontHeight + 2, 0, 1, 5);
            } else {
                drawWrappedText(g, dialogText, 20, 53, 190, 10, 0, 0, 1);
            }
            // Type 4 shows one label and type 3 two stacked options with the chosen one
            // highlighted; every other type shows a single different label.
            if (dialogState[2] == 4) {
                drawLabel(g, StringTable.messages[18], 120, 170, 200, 4, true);
            } else if (dialogState[2] == 3) {
                drawLabel(g, StringTable.messages[15], 120, 170 - FontHolder.fontHeight - 4, 200, 4, dialogState[3] == 0);
                drawLabel(g, StringTable.messages[16], 120, 170, 200, 4, dialogState[3] == 1);
            } else {
                drawLabel(g, StringTable.messages[17], 120, 170, 200, 4, true);
            }
            setColorRgb(g, 0xff, 0x00, 0x00);
        }
    }

    /**
     * 绘制文字(满足画面的宽度时可转行，反斜杠处换行)
     * 
     * @param g 绘图对象
     * @param s 要绘制的文字字符串
     * @param x x坐标
     * @param y y坐标
     * @param width 文字描绘范围
     * @param maxLines 最大行数
     * @param count 从第几行开始描绘
     * @param color 文字颜色
     * @param anchor 锚点（4 时水平居中）
     * 
     * @return 总行数减去最大行数
     */
    public static int drawWrappedText(Graphics g, String s, int x, int y, int width, int maxLines, int count, int color, int anchor) {
        // Builds each line either up to the next backslash, when that prefix is narrower than
        // width, or else by adding characters one by one while the width fits. Lines before index
        // count are skipped, which allows scrolling, and at most maxLines are drawn. A positive
        // result means lines remain below, e.g. 15 lines with maxLines 10 returns 5.
        int i;
        int j = 0;
        int lines = 0;
        int start = 0;
        int end = 0;
        int nAllStringLength = s.length();
        int nSingleW = 1 * 2;			// 各文字宽
        int nTotalW = 0;		// 累积空间
        int nLineH = 0;			// 行的高度
        String lineStr = "";

        int lineSpace = 2;

        String word;
        nLineH = FontHolder.fontHeight + lineSpace;
        setColorHex(g, color);
        while (nAllStringLength > 0) {
            i = 0;
            end = s.indexOf('\\');
            // An over-wide backslash segment is reflowed by character width rather than kept
            // whole.
            if (end == -1 || (FontHolder.font.stringWidth(s.substring(0, end)) * 1) >= width) {
                end = 0;
                i = 0;
                nTotalW = 0;
                while ((nTotalW < width) && (nAllStringLength > 0)) {
                    word = s.substring(end, end + 1);
                    nSingleW = FontHolder.font.stringWidth(word) * 1;
                    if (nTotalW + nSingleW > width) {
                        break;
                    }
                    nTotalW += nSingleW;
                    nAllStringLength--;
                    i++;
                    end++;
                }

                if (nAllStringLength > 0) {
                    // start is always 0 here, so this takes the first i characters that fit.
                    lineStr = s.substring(start, i);
                    s = s.substring(i);
                } else {
                    lineStr = s;
                }
            } else {
                lineStr = s.substring(0, end);
                // Counts the consumed backslash as well as the text before it.
                nAllStringLength -= end + 1;
                s = s.substring(end + 1);
            }
            
            byte[] b = lineStr.getBytes();
            boolean drawFlag = true;
            // A line whose encoded bytes start with two zero bytes is skipped and does not count
            // towards count or maxLines.
            if (b.length >= 2 && b[0] == 0x00 && b[1] == 0x00) {
                // 以两个0字节开头的行不绘制
                drawFlag = false;
            }
            if (drawFlag == true) {
                if (count <= j && lines < maxLines) {
                    // Anchor 4 forces x to 120 and ignores the x passed in.
                    drawAlignedText(g, lineStr, (anchor == 4) ? 120 : x, y + (nLineH * lines), anchor);
                    ++lines;
                }
                ++j;

            }
                word = null;

        }

        return j - maxLines;
    }


    /**
     * 保存设定.
     */

    public static void saveSettings() {
        // Loops over the length of GameData.records while indexing GameData.settings, so settings
        // must be at least as long.
        GraphicsUtil.beginSave(GameData.records);
        for (int i = 0; i < GameData.records.length; ++i) {
            // Only values other than 1 are written, so an entry equal to 1 is left out of the
            // save.
            if (GameData.settings[i] != 1) {
                GraphicsUtil.writeSetting((byte) i, GameData.settings[i]);
            }
        }
        GraphicsUtil.commitSave();
        GraphicsUtil.closeSave();
        // Clears the pending flag only after commit and close have both run.
        GraphicsUtil.pendingSave = false;
    }

    public static void playSoundOnce(int ringid) {
        // The first call plays on channel 3; later calls are ignored until clearMusicFlag.
        if (!dirty) {
            startSound(ringid, 3, false, true);
            dirty = true;
        }
    }

    /**
     * Synchronized with stopSound, so channel bookkeeping is not changed by two threads at once.
     */
    public static synchronized void playSound(int channel, int ringid, boolean loop) {
        startSound(ringid, channel, loop, true);
    }

    public static void startSound(int ringid, int channel, boolean loop, boolean record) {
        try {
            int downId = channelValue[channel];
            // The channel is stopped before the mute and pause checks, so a muted or hidden game
            // still silences the old sound.
            stopChannel(channel);
            if (saveData[3] == 0) {
                return;
            }
            if (paused2) {
                return;
            }
            if (record) {
                // A loop count of -1 requests endless looping and 1 a single play; with record
                // false only the bookkeeping below is updated.
                GraphicsUtil.play((byte) channel, (byte) ringid, loop ? -1 : 1);
            }
            // Stores the id plus one so that 0 can mean idle.
            channelValue[channel] = ringid + 1;
            channelLoop[channel] = loop;
        } catch (Exception e) {
        }
    }

    public static synchronized void stopSound(int channel, boolean sleep) {
        try {
            GraphicsUtil.stop((byte) channel);
            channelValue[channel] = 0;
            channelLoop[channel] = false;
        } catch (Throwable t) {
        }
        if (sleep) {
            // Optional 60 ms pause after stopping.
            pauseMillis(60);
        }
    }

    public static void stopChannel(int channel) {
        try {
            // Channels 4 and above are ignored; a negative channel throws inside the try and is
            // swallowed.
            if (4 > channel) {
                channelValue[channel] = 0;
                channelLoop[channel] = false;
                GraphicsUtil.stop((byte) channel);
            }
        } catch (Exception e) {
        }
    }

    public static void stopAllSounds() {
        for (int channel = 0; channel < 4; ++channel) {
            stopChannel(channel);
        }
        // Runs after all four channels are cleared.
        resetView();
    }

    public static void refreshLayout() {
    }

    public static void resetView() {
    }

    public static void refreshMenu() {
        // Stops channels 0-2 and restarts the three-part music that matches the current screen;
        // screens not listed below stay silent.
        int force_screenId = GameScreen.screenId;

        stopSound((int) 0x0000, (boolean) false);
        stopSound((int) 0x0001, (boolean) false);
        stopSound((int) 0x0002, (boolean) false);
        // Screen 7 with menuKind 10 uses the music of screen 10.
        if (force_screenId == 0x0007 && menuKind == 0x000a) {
            force_screenId = 0x000a;
        }
        switch (force_screenId) {
            case 5:
                if (0 == pageIndex) {
                    playSound((int) 0x0000, (int) 18, (boolean) true);
                    playSound((int) 0x0001, (int) 19, (boolean) true);
                    playSound((int) 0x0002, (int) 20, (boolean) true);
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                playSound((int) 0x0000, (int) 18, (boolean) true);
                playSound((int) 0x0001, (int) 19, (boolean) true);
                playSound((int) 0x0002, (int) 20, (boolean) true);
                break;
            case 10:
                // Screen 10 picks by priority: state 12, then state 14 (both play once), then
                // stage 20 and above, then animPhase 2 and above, then the default looping set.
                if (screenState == 0x000c) {
                    playSound((int) 0x0000, (int) 15, (boolean) false);
                    playSound((int) 0x0001, (int) 16, (boolean) false);
                    playSound((int) 0x0002, (int) 17, (boolean) false);
                } else if (screenState == 0x000e) {
                    playSound((int) 0x0000, (int) 12, (boolean) false);
                    playSound((int) 0x0001, (int) 13, (boolean) false);
                    playSound((int) 0x0002, (int) 14, (boolean) false);
                } else if (stageIndex >= 20) {
                    playSound((int) 0x0000, (int) 6, (boolean) true);
                    playSound((int) 0x0001, (int) 7, (boolean) true);
                    playSound((int) 0x0002, (int) 8, (boolean) true);
                } else if (animPhase >= 2) {
                    playSound((int) 0x0000, (int) 3, (boolean) true);
                    playSound((int) 0x0001, (int) 4, (boolean) true);
                    playSound((int) 0x0002, (int) 5, (boolean) true);
                } else {
                    playSound((int) 0x0000, (int) 0, (boolean) true);
                    playSound((int) 0x0001, (int) 1, (boolean) true);
                    playSound((int) 0x0002, (int) 2, (boolean) true);
                }
                break;
        }
        refreshLayout();
    }

    public static void applyVolume() {
        // saveData[3] must be 0..3; it maps to 0, 33, 66 or 100.
        GraphicsUtil.setVolume(volumeSteps[saveData[3]]);
    }

    public static void changeOption(boolean horizontal) {
        // Does nothing on screens 0-2.
        if (screenId < 3) {
            return;
        }
        int direction = 0;
        if (horizontal) {
            // Horizontal mode steps down with the left bit and up with the right bit; vertical
            // mode only cycles forward with the 1024 bit.
            if (isJustPressed(8192)) {
                direction = -1;
            } else if (isJustPressed(16384)) {
                direction = 1;
            }
        } else if (isJustPressed(1024)) {
            introTimer = 16;
            direction = 1;
        }
        if (direction == 0) {
            return;
        }
        // Adding the length before the modulo keeps the result non-negative, e.g. 0 - 1 + 4 = 3,
        // so stepping down from mute wraps to full volume.
        saveData[3] = ((saveData[3] + direction + volumeSteps.length) % volumeSteps.length);
        if (saveData[3] == 0) {
            GraphicsUtil.soundOn = false;
        } else {
            GraphicsUtil.soundOn = true;
            applyVolume();
        }
        // Stops everything and restarts the screen's music at the new level, then persists the
        // setting.
        stopAllSounds();
        refreshMenu();
        saveRecords();
    }

    public static void clearMusicFlag() {
        dirty = false;
    }

    protected void showNotify() {
        // Resumes only after a hide, so repeated show events do not restart the music.
        if (paused2) {
            paused2 = false;
            refreshMenu();
        }
    }

    protected void hideNotify() {
        // Pauses once; startSound checks the flag, so nothing plays until showNotify.
        if (!paused2) {
            paused2 = true;
            stopAllSounds();
        }
    }

    /**
     * 设置当前画面效果
     * @param fadeType 效果类型（1 或 2）
     * @param color 画面的颜色
     * @param interval 调整数值
     */
    public static void setFade(int fadeType, int color, int interval) {
        // Type 1 counts fadeState[2] up from 0 to interval, and type 2 counts it down from
        // interval to 0. interval must not be zero, since drawFade divides by it.
        fadeState[1] = fadeType;
        fadeState[3] = color;
        fadeState[0] = 1;
        fadeState[4] = interval;
        if (fadeType == 2) {
            fadeState[2] = fadeState[4];
        } else {
            fadeState[2] = 0;
        }
    }

    /**
     * 设置当前画面效果
     * @param fadeType 效果类型（1 或 2）
     * @param color 画面的颜色
     */
    public static void startFade(int fadeType, int color) {
        // Default length of four updates.
        setFade(fadeType, color, 4);
    }

    public static void stopFade() {
        // Clears the length too, which is safe because drawFade skips all work when the type is 0.
        fadeState[1] = 0;
        fadeState[0] = 0;
        fadeState[4] = 0;
    }

    public static int getFadeMode() {
        return fadeState[1];
    }

    /**
     * 画面效果是否已结束
     */
    public static boolean isFadeFinished() {
        // Reports the active flag, which updateFade clears only one update after the counter
        // reaches its end.
        return 0 == fadeState[0];
    }

    /**
     * 绘制fade效果
     * 
     * @param graphics graphics对象
     */
    public static void drawFade(Graphics graphics) {
        // Does nothing when no fade type is set.
        if (fadeState[1] != 0) {
            // Extract RGB values from color integer
            int red = (fadeState[3] & 0xFF0000) >> 16;
            int green = ((fadeState[3] & 0x00FF00) >> 8);
            int blue = (fadeState[3] & 0x0000FF);

            // Apply fade calculation to each color component
            if (fadeState[3] == 0) {
                int c1 = (0xFF - (clamp((255 * fadeState[2]) / fadeState[4], 0, 0xFF)));
                int c2 = (0xFF - (clamp((255 * fadeState[2]) / fadeState[4], 0, 0xFF)));
                int c3 = (0xFF - (clamp((255 * fadeState[2]) / fadeState[4], 0, 0xFF)));

                // Pure white, i.e. counter 0, becomes a solid fill: white on screen 3 and black
                // elsewhere.
                if ((int) ((c1 << 16) + (c2 << 8) + c3) == 0xFFFFFF) {
                    setColorHex(graphics, screenId == 3 ? 0xFFFFFF : 0);

                    GraphicsUtil.fillRect(graphics, 0, 0, 240, 240);
                } else {
                    fillRectColor(graphics, 0, (int) ((c1 << 16) + (c2 << 8) + c3), 0, 0, 240, 240);
                }
            } else if (fadeState[2] == 0) {
                setColorHex(graphics, fadeState[3]);
                GraphicsUtil.fillRect(graphics, 0, 0, 240, 240);
            } else {
                // Each channel drops in proportion to cur/len, e.g. 0xFF8000 with cur 2 of 4 gives
                // 0x804000; at cur=len it reaches black.
                fillRectColor(graphics, 0, (red - clamp(((red) * (fadeState[2])) / (fadeState[4]), 0, 0xFF)) << 16
                        | (green - (clamp(((green) * (fadeState[2])) / (fadeState[4]), 0, 0xFF))) << 8
                        | (blue - (clamp(((blue) * (fadeState[2])) / (fadeState[4]), 0, 0xFF))), 0, 0, 240, 240);
            }
            // Clamp fade counter to prevent overflow
            fadeState[2] = clamp(fadeState[2], 0, 255);
        }
    }

    /**
     * 画面效果更新
     */
    public static void updateFade() {
        // Type 2 counts down to 0 and then falls through to clear the active flag, but its type
        // stays 2, so drawFade keeps painting the counter-0 fill until stopFade.
        if (fadeState[1] == 2) {
            if (fadeState[2] != 0) {
                fadeState[2]--;
                if (fadeState[2] < 0) {
                    fadeState[2] = 0;
                }
                return;
            }
        } else if (fadeState[1] == 1) {
            // Type 1 counts up; on the update after reaching the length its type becomes 0 and the
            // active flag clears in the same call.
            if (fadeState[2] != fadeState[4]) {
                fadeState[2]++;
                if (fadeState[2] > fadeState[4]) {
                    fadeState[2] = fadeState[4];
                }
                return;
            } else if (fadeState[2] == fadeState[4]) {
                fadeState[1] = 0;
            }
        }
        if (fadeState[0] == 1) {
            fadeState[0] = 0;
        }
    }

    /**
     * 
     * 区域(pt)的画图
     * 
     * @param g 画图对象
     * @param alpha 未使用
     * @param color 颜色
     */
    static void fillRectColor(Graphics g, int alpha, int color, int x, int y, int w, int h) {
        // Setting 5 switches to a translucent fill with the value 32; the alpha argument is never
        // read.
        if (saveData[5] == 1) {
            GraphicsUtil.fillTranslucentRect(g, color, 32, x, y, w, h);
        } else {
            g.setColor(color);
            GraphicsUtil.fillRect(g, x, y, w, h);
        }
    }


    /**
     * 
     * 分割文字以适应指定的宽。  
     * 
     * @param s 要换行处理的源字符串 
     * @param font 绘制文本时使用字体 
     * @param linebreak 区分一个宽度的字(多个字的话没法控制)
     * @param sizeWidth 分割时候使用宽度
     * @return 插入分隔符后的字符串
     */
    public static String wrapText(String s, Font font, char linebreak, int sizeWidth) {
        // First splits on the two-character sequence of backslash then 'n', and otherwise on the
        // linebreak character. Within each segment it appends characters and, once the measured
        // width exceeds sizeWidth, inserts linebreak before the last character added. The segments
        // are rejoined with linebreak, and the final segment gets none after it.
        boolean sub = true;
        int stringWidth = 0;
        String stringTag = "\\n";
        String stringReturn = "";
        String stringSub = "";
        String word = "";

        while (sub) {
            boolean check = false;
            int index = s.indexOf(stringTag);
            if (index != -1) {
                stringSub = s.substring(0, s.indexOf(stringTag));
                s = s.substring(s.indexOf(stringTag) + stringTag.length());
                check = true;
            } else if (s.indexOf(linebreak) != -1) {
                stringSub = s.substring(0, s.indexOf(linebreak));
                s = s.substring(s.indexOf(linebreak) + 1);
                check = true;
            } else {
                stringSub = s;
                sub = false;
            }
            word = "";
            for (int index2 = 0; index2 < stringSub.length(); index2++) {
                word = word + stringSub.substring(index2, index2 + 1);
                stringWidth = (font.stringWidth(word) * 1);
                // Only the width since the last inserted break is measured, so each output line
                // fits on its own; a single character wider than sizeWidth still yields a break
                // before it.
                if (stringWidth > sizeWidth) {
                    String head = stringReturn + word.substring(0, word.length() - 1);
                    word = word.substring(word.length() - 1);
                    stringReturn = head + linebreak;
                }
            }
            stringReturn = stringReturn + word;
            if (check) {
                stringReturn = stringReturn + linebreak;
            }
        }
        return stringReturn;
    }

    /**
     * 计算文本高度（每行一个字体高度，以\n分行）
     */
    public static int measureLines(String s) {
        // Adds one font height per '\n' and one more for any text after the last one, e.g. "a\nb"
        // gives two heights, "a\n" one, and "" zero.
        int n;
        int i = 0;
        while ((n = s.indexOf('\n')) != -1) {
            s = s.substring(n + 1);
            i += FontHolder.fontHeight;
        }
        if (s.length() > 0) {
            i += FontHolder.fontHeight;
        }
        return i;
    }

    static void setLastValue(int value) {
        try {
            // The try catches nothing that a plain array store could throw here.
            lastKeys[0] = value;
        } catch (Exception e) {
        }
    }

    static void resetLastValue() {
        try {
            fillArray(lastKeys, 0);
            // Clears the stored keys and also turns vibration off.
            GraphicsUtil.setVibration(0);
        } catch (Exception e) {
        }
    }
}
