/*
 * Hosts the game on a full-screen Canvas. The first call to run() starts a thread that calls run()
 * again and enters the frame loop: sleep to match frameRate, call MainMenu.updateGame, then
 * repaint and serviceRepaints until MainMidlet.state becomes 3. paint letterboxes the screen to at
 * most 240x320, publishes the size to BaseCanvas and creates MainMenu on the first frame. Keys are
 * translated to internal codes, and pointer positions are shifted into game-area coordinates and
 * clamped. Pausing is coordinated through the static paused flag, MainMidlet.state and
 * MainMenu.setPaused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameView extends Canvas implements Runnable {
    /**
     * Created during the first paint rather than in the constructor; key handlers wait for
     * initialized before forwarding input.
     */
    private static MainMenu game;
    private static boolean initialized = false;
    static boolean paused = false;
    private Thread thread;

    /**
     * Target frames per second; 15 gives a period of 1000/15 = 66 ms.
     */
    static volatile int frameRate = 15;

    /**
     * The game area never exceeds 240x320; larger screens get black borders.
     */
    private static int maxWidth = 240;
    private static int maxHeight = 320;
    /**
     * Offsets of the centred game area on the real screen, used to map pointer input back into
     * game coordinates.
     */
    private static int offsetX;
    private static int offsetY;

    private long lastFrameTime;

    // Pairs of (device key code, internal key code)
    private static int[] keyMap = {
        '1', '\001', '2', '\002', '3', '\003', '4', '\004', '5', '\005',
        '6', '\006', '7', '\007', '8', '\b', '9', '\t', '0', '\000',
        '*', '\022', '#', '\021', -6, '\n', -7, '\013'
    };

    private static int pointerX;
    private static int pointerY;
    /**
     * Counts down from 20 by 3 on each paint, so a tap shows 7 rings.
     */
    private static int rippleFrames = 0;

    GameView() {
        setFullScreenMode(true);
        hasPointerEvents();
    }

    public final void paint(Graphics g) {
        // Once the app is ending, nothing is drawn.
        if (MainMidlet.state == 3) {
            return;
        }

        int w = getWidth();
        int h = getHeight();

        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            // Anchor 17 is TOP|HCENTER, which centres the text horizontally on the screen.
            g.drawString("Pause [5]", w / 2, h / 2, 17);
            return;
        }

        // Center the game area when the screen is larger than the maximum size
        int ox = 0;
        int oy = 0;
        if (w > maxWidth) {
            // A 360-pixel-wide screen gives ox = 60 and a 240-pixel game area.
            ox = (w - maxWidth) / 2;
            w = maxWidth;
        }
        if (h > maxHeight) {
            oy = (h - maxHeight) / 2;
            h = maxHeight;
        }

        BaseCanvas.screenWidth = w;
        BaseCanvas.screenHeight = h;
        BaseCanvas.centerX = w / 2;
        BaseCanvas.centerY = h / 2;
        offsetX = ox;
        offsetY = oy;

        // Shifts the origin so MainMenu draws from (0,0) of the game area.
        g.translate(ox, oy);

        // The first frame only builds MainMenu and draws no game content.
        if (!initialized) {
            game = new MainMenu();
            initialized = true;
        } else {
            MainMenu.paintScreen(g);
        }

        if (ox != 0 || oy != 0) {
            int realW = getWidth();
            int realH = getHeight();
            // Undoes the shift and opens the clip to the whole screen, then paints the top, left,
            // right and bottom bars around the game area.
            g.translate(-ox, -oy);
            g.setClip(0, 0, realW, realH);
            g.setColor(0);
            g.fillRoundRect(0, 0, 1, 1, 1, 1);
            g.fillRect(0, 0, realW, oy);
            g.fillRect(0, oy, ox, h);
            g.fillRect(realW - ox, oy, ox, h);
            g.fillRect(0, oy + h, realW, realH - oy - h);
        }

        // Touch feedback circle
        if (rippleFrames > 0) {
            // Widens the clip so the ring is not cut off at the game area or by a leftover clip.
            g.setClip(0, 0, 1000, 1000);
            // Age runs 0, 3, 6 … 18: the ring's diameter grows by 2*age and its red fades from 255
            // to 75.
            int age = 20 - rippleFrames;
            g.setColor(255 - age * 10, 0, 0);
            g.drawArc(pointerX - age, pointerY - age, age << 1, age << 1, 0, 360);
            rippleFrames -= 3;
        }
    }

    /**
     * Called twice: first from startApp, where it only starts the thread, and then by that thread,
     * which runs the loop.
     */
    public final void run() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        } else {
            while (MainMidlet.state != 3) {
                long elapsed = System.currentTimeMillis() - lastFrameTime;
                // Subtracts the time since the last frame started from the frame period, with at
                // least 1 ms; at 15 fps with 20 ms elapsed it sleeps 46 ms.
                long sleep = 1000 / frameRate - elapsed;
                if (sleep < 1) {
                    sleep = 1;
                }
                try {
                    Thread.sleep(sleep);
                } catch (Exception e) {
                }
                lastFrameTime = System.currentTimeMillis();
                if (initialized) {
                    MainMenu.updateGame();
                }
                repaint();
                serviceRepaints();
            }
            // State 3 ends the loop, and the app is then destroyed from this thread.
            MainMidlet.instance.destroyApp(true);
        }
    }

    /**
     * Maps digits to 0-9, '*' to 18, '#' to 17 and -6/-7 to 10/11 through keyMap; other keys go
     * through game actions (up 13, down 14, left 15, right 16, fire 12) or soft-key codes.
     * Unmatched codes, and codes that make getGameAction throw, are returned unchanged.
     */
    private int translateKey(int code) {
        boolean found = false;
        for (int i = 0; i < keyMap.length; i += 2) {
            if (keyMap[i] == code) {
                code = keyMap[i + 1];
                found = true;
                break;
            }
        }
        try {
            if (!found && (code < 48 || code > 57)) {
                switch (getGameAction(code)) {
                    case Canvas.UP:
                        code = 13;
                        break;
                    case Canvas.LEFT:
                        code = 15;
                        break;
                    case Canvas.RIGHT:
                        code = 16;
                        break;
                    case Canvas.DOWN:
                        code = 14;
                        break;
                    case Canvas.FIRE:
                        code = 12;
                        break;
                    default:
                        // Soft keys on various devices
                        switch (code) {
                            case -22:
                            case -7:
                            case 22:
                                code = 11;
                                break;
                            case -21:
                            case -6:
                            case 21:
                                code = 10;
                                break;
                        }
                }
            }
        } catch (Exception e) {
        }
        return code;
    }

    public final void keyPressed(int code) {
        if (paused) {
            return;
        }
        if (initialized) {
            code = translateKey(code);
            MainMenu.handleKeyPress(code);
        }
    }

    public final void keyReleased(int code) {
        code = translateKey(code);
        // While paused, only key 5 or fire acts, calling MainMenu.setPaused(false); any other key
        // is ignored.
        if (paused) {
            if (code == 5 || code == 12) {
                if (initialized) {
                    MainMenu.setPaused(false);
                }
            }
            return;
        }
        if (initialized) {
            MainMenu.handleKeyRelease(code);
        }
    }

    /**
     * Converts to game-area coordinates clamped to [0, width-1] and [0, height-1]; with offsetX
     * 60, a tap at x=10 becomes 0.
     */
    protected final void pointerPressed(int x, int y) {
        if (paused) {
            return;
        }
        x -= offsetX;
        y -= offsetY;
        if (x < 0) {
            x = 0;
        }
        if (x >= BaseCanvas.screenWidth) {
            x = BaseCanvas.screenWidth - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= BaseCanvas.screenHeight) {
            y = BaseCanvas.screenHeight - 1;
        }
        // Stored in screen coordinates because the ring is drawn after the translation is undone.
        pointerX = x + offsetX;
        pointerY = y + offsetY;
        rippleFrames = 20;
        game.pressPointer(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        if (paused) {
            return;
        }
        x -= offsetX;
        y -= offsetY;
        if (x < 0) {
            x = 0;
        }
        if (x >= BaseCanvas.screenWidth) {
            x = BaseCanvas.screenWidth - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= BaseCanvas.screenHeight) {
            y = BaseCanvas.screenHeight - 1;
        }
        MainMenu.dragPointer(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        if (paused) {
            // While paused, a tap acts as releasing key '5' (53), which maps to 5 and unpauses.
            keyReleased(53);
            return;
        }
        x -= offsetX;
        y -= offsetY;
        if (x < 0) {
            x = 0;
        }
        if (x >= BaseCanvas.screenWidth) {
            x = BaseCanvas.screenWidth - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= BaseCanvas.screenHeight) {
            y = BaseCanvas.screenHeight - 1;
        }
        game.releasePointer(x, y);
    }

    public final void showNotify() {
        // Returning to view moves state from paused (2) back to running (1).
        if (MainMidlet.state == 2) {
            MainMidlet.state = 1;
        }
    }

    public final void hideNotify() {
        // Being hidden moves a running app to state 2 and pauses the game.
        if (MainMidlet.state == 1) {
            MainMidlet.state = 2;
            if (initialized) {
                MainMenu.setPaused(true);
            }
        }
    }
}
