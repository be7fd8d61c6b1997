/*
 * Runs the front end of the game: menu screens, a queue of text messages drawn over everything,
 * routing of keys and touches, sound-track requests, and saving of settings and games. paintScreen
 * draws each frame according to screenState: the menus through drawScreen, the battle through
 * BattleMenu, or both, and then the active message on top. setScreen builds the option list for a
 * menu id, and handleKey moves between those screens using the keys that handleKeyPress and the
 * pointer methods forward; any active message takes input first. updateGame ticks the message
 * reveal and the battle, and starts or stops the track chosen through requestScreen. Settings
 * persist in options.cfg and games in a savegame record, and saveGame and loadGame must keep that
 * record's layout in the same order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared with BaseCanvas and BattleMenu; the instance serves the canvas
 * callbacks pressPointer and releasePointer.
 */
final class MainMenu extends BaseCanvas {
    /**
     * Id of the sound track last started by updateGame, or -1 when none; requestScreen compares
     * against it so that a fast request for the track already current is dropped.
     */
    private static int currentScreen = -1;
    /**
     * Track id waiting for the next updateGame tick: -1 means nothing is waiting, and -2 means
     * stop every track and forget the current one.
     */
    static int pendingScreen = -1;
    /**
     * Fast flag of the last request; updateGame passes 200 instead of 1 to play when it is set,
     * and setPaused replays the current track on resume only when it is set.
     */
    private static boolean pendingFast = false;
    /**
     * Mode that paintScreen and the input handlers switch on: 1 and 2 show menus (2 draws the
     * battle scene behind them) and 3 runs BattleMenu. States 7 to 10 also send input to the
     * menus, and going back on menu 15 moves them on to 11 to 14.
     */
    private static int screenState = 0;
    /**
     * Menu screen id last passed to setScreen; drawScreen and handleKey both switch on it.
     */
    private static int menuType = 0;
    /**
     * Text id of the help or about entry last chosen; it is handed to drawPanel for text screens 7
     * and 8.
     */
    private static int selectedOption = 0;
    /**
     * Splash timing: scrollTick counts frames on the current page and scrollPage counts the pages
     * shown.
     */
    private static int scrollTick = 0;
    private static int scrollPage = 0;
    /**
     * Set to 0 after a level is started from screen 9 and to 1 after a challenge is started from
     * screen 17; it is saved and restored with the game.
     */
    private static int progress = 0;
    static int totalScore = 0;
    private static int randomRoll = 100;
    private static int randomRange = 1000;
    private static long startTime = 0;
    
    private static int tutorialStep = 0;
    private static int difficulty = 0;
    /**
     * First option row drawn when a list has more than six entries; drawScreen recomputes it every
     * frame from selectedIndex.
     */
    private static int scrollOffset = 0;
    /**
     * Persisted settings; slot 0 receives the result of saveGame and decides whether menu 16
     * offers entry 19.
     */
    private static int[] optionValues = new int[3];
    /**
     * Highest level index unlocked; setScreen 9 lists the levels from 0 up to this value, ten at
     * most.
     */
    static int unlockedLevels = 0;
    static int challengesUnlocked = 0;
    /**
     * Thirty blocks of ten counters. addStat and subtractStat add into block 0, and
     * shiftStatBuffer moves every block along by one.
     */
    static int[] statBuffer = new int[300];
    /**
     * Twelve blocks of ten counters, moved along by shiftRecentStats in the same way.
     */
    static int[] recentStats = new int[120];
    /**
     * Running sums that receive block 0 of statBuffer each time that block is shifted out.
     */
    static int[] totals = new int[10];
    static int hour = 0;
    static int timeMinutes = 0;
    static int day = 0;
    static int month = 0;
    static int year = 0;
    private static final int[] palette1 = {16776960, 16711680, 255, 14483711, 16777215, 0};
    private static final int[] palette2 = {13421568, 13369344, 204, 11141375, 13421823, 14540253};
    // ring buffer of queued messages, five ints each: text id, icon, flags, x, y
    private static int[] messageQueue = new int[100];
    /**
     * Read and write positions in messageQueue, both multiples of 5. Equal values mean the queue
     * is empty, and queueMessage keeps one five-int slot free, so at most 19 messages wait.
     */
    private static int queueHead = 0;
    private static int queueTail = 0;
    /**
     * Wrapped lines of the active message; lineCount says how many of them wrapText filled.
     */
    private static String[] textLines = new String[10];
    private static int lineCount = 0;
    /**
     * Text id of the message on screen, or -1. While it is set, every key and every pointer
     * release goes to the message instead of the menus or the battle.
     */
    static int activeMessage = -1;
    private static int anchorIcon = -1;
    /**
     * Bit flags of the active popup, or -1 for the full-width panel at the bottom. Value 4 means
     * screen coordinates, 8 places the bubble above the point, 64 places it at the point with no
     * pointer triangle, and 2 scrolls the battle view to it.
     */
    private static int popupFlags = -1;
    /**
     * Point the popup refers to; updateMessage derives boxX and boxY, the bubble's top-left
     * corner, from it.
     */
    private static int popupX = -1;
    private static int popupY = -1;
    private static int boxX = -1;
    private static int boxY = -1;
    /**
     * Index of the first of the three wrapped lines currently shown.
     */
    private static int firstLine = 0;
    /**
     * Number of characters revealed on the shown page; it grows by 2 on each updateGame tick.
     */
    private static int charBudget = 0;
    /**
     * Set to 1 by paintScreen once charBudget exceeds the characters on the shown page, meaning
     * the page is fully revealed; updateMessage reads it to decide whether a confirm turns the
     * page.
     */
    private static int moreText = 0;
    /**
     * Percent size of the popup bubble, taken from pulseValue each tick; paintScreen shrinks the
     * bubble around its centre by it.
     */
    private static int popupScale = 100;

    /**
     * Opening the splash with setScreen(0) here is what makes the menu flow begin on the splash
     * pages.
     */
    MainMenu() {
        smallDarkFont = new BitmapFont(89, 90, 0, 0, 0);
        smallLightFont = new BitmapFont(89, 90, 255, 255, 255);
        largeLightFont = new BitmapFont(91, 92, 255, 255, 255);
        largeDarkFont = new BitmapFont(91, 92, 0, 0, 0);
        altFont = new BitmapFont(-93, 94, 0, 0, 0);
        menuFont = largeLightFont;
        headerFont = largeLightFont;
        headerFont = largeLightFont;
        iconSprite = IconBank.loadSprite(25, null, 0, 0, 0);
        BaseCanvas.setLanguage(0);
        setState(1);
        setScreen(0, -1);
        // Copying stops at the first missing value: a null or short record throws inside the try,
        // and the remaining settings keep their defaults. Slot 7 is never read, and tutorialStep
        // is reset instead.
        int[] saved = IconBank.loadRecord("options.cfg");
        try {
            optionValues[0] = saved[0];
            optionValues[1] = saved[1];
            optionValues[2] = saved[2];
            unlockedLevels = saved[3];
            setLanguage(saved[4]);
            gameSpeed = saved[5];
            difficulty = saved[6];
            tutorialStep = 0;
            challengesUnlocked = saved[8];
        } catch (Exception ignored) {}
        // Writing the record back at once makes it exist with all nine slots, even on the first
        // start.
        saveOptions();
    }

    /**
     * Draws a rounded box with a one-pixel lighter rim, the base colour in the upper half and a
     * darker tone in the lower half. For 20, 145, 255 the rim is 30, 217, 255 (382 is clamped) and
     * the lower tone is 15, 108, 191.
     */
    static void drawShadedBox(int x, int y, int w, int h, int red, int green, int blue) {
        resetClip();
        int hiR = red * 150 / 100;
        int hiG = green * 150 / 100;
        int hiB = blue * 150 / 100;
        if (hiR > 255) hiR = 255;
        if (hiG > 255) hiG = 255;
        if (hiB > 255) hiB = 255;
        fillRoundRect(x, y, w, h, 8, 8, hiR << 16 | hiG << 8 | hiB);
        int loR = red * 75 / 100;
        int loG = green * 75 / 100;
        int loB = blue * 75 / 100;
        // Shrinking the box by one pixel on each side leaves the first, lighter fill visible as a
        // rim.
        x++;
        y++;
        w -= 2;
        h -= 2;
        fillRoundRect(x, y, w, h, 8, 8, loR << 16 | loG << 8 | loB);
        // The top quarter gets a full copy of the box, which keeps the rounded upper corners in
        // the base colour.
        setClip(x, y, w, h / 4);
        fillRoundRect(x, y, w, h, 8, 8, red << 16 | green << 8 | blue);
        // Below that quarter, a copy shifted up by half the height fills down to the middle and
        // puts rounded corners there, so the darker fill shows only in the lower half. The clip
        // stays set to this band after return.
        setClip(x, y + h / 4, w, h);
        fillRoundRect(x, y - h / 2, w, h, 8, 8, red << 16 | green << 8 | blue);
    }

    /**
     * Selection bar for the option lists, always drawn in the same fixed base colour.
     */
    private static void drawHighlightBox(int x, int y, int w, int h) {
        drawShadedBox(x, y, w, h, 20, 145, 255);
    }

    /**
     * Draws one frame of the menu layer: a background image in state 1, then the screen for
     * menuType unless a dialog is up, then the dialog and its soft keys. Touch zones are
     * registered again every frame, and list rows are numbered from 10 so that pressPointer can
     * turn a hit back into an option index.
     */
    private static void drawScreen() {
        beginFrame();
        if (screenState == 1) {
            clearScreen(0);
            BaseCanvas.drawImage(97, centerX, centerY, 3);
        }
        if (dialogMessage == 0) {
            switch (menuType) {
                case 0:
                    clearScreen(16777215);
                    // Pages 0 and 1 use images 95 and 96, and each page lasts 21 frames because
                    // the counter resets only after passing 20. After the second page the language
                    // list opens when there is more than one language pair; otherwise screen 2
                    // opens.
                    BaseCanvas.drawImage(95 + scrollPage, centerX, centerY, 3);
                    if (++scrollTick > 20) {
                        scrollTick = 0;
                        if (++scrollPage > 1) {
                            if (Constants.pairs.length > 1) {
                                setScreen(1, language);
                            } else {
                                setScreen(2, -1);
                            }
                        }
                    }
                    break;
                case 2: {
                    // The panel fits the wrapped text with 17 pixels per line plus 24 of padding,
                    // centred in the height above the bottom 24 pixels. Five lines give a
                    // 109-pixel panel.
                    int height = wrappedLineCount * 17 + 24;
                    int top = (screenHeight - height - 24) / 2;
                    BattleMenu.drawPanel(centerX - 100, top, 200, height, -1, -1, 0);
                    drawTextArea(centerX - 100, top + 12, 200, height - 24, 2);
                    primarySoftKey = 71;
                    secondarySoftKey = 72;
                    break;
                }
                case 3:
                    // The prompt blinks with bit 0 of quarterFrame, so it shows four frames out of
                    // every eight. The whole screen is touch zone 0, which pressPointer turns into
                    // key 10.
                    if ((quarterFrame & 1) != 0) {
                        BaseCanvas.drawOutlinedString(largeLightFont, largeDarkFont, IconBank.getText(8), centerX, screenHeight - 24 - 5, 33);
                    }
                    BaseCanvas.addTouchZone(0, 0, screenWidth, screenHeight, 0);
                    break;
                case 6: {
                    // Each option takes two 20-pixel rows, one for its label and one for its
                    // indicators, plus 20 pixels of padding; two options give 100 pixels.
                    int height = 20 + 2 * optionCount * 20;
                    int top = (screenHeight - 24 - height) / 2;
                    BattleMenu.drawPanel(centerX - 95, top, 190, height, -1, -1, 0);
                    primarySoftKey = emptySoftKey;
                    secondarySoftKey = 74;
                    top += 10;
                    for (int row = 0; row < optionCount; row++) {
                        if (row == selectedIndex) {
                            drawHighlightBox(centerX - 95 + 13, top, 164, 40);
                        }
                        menuFont.drawCode(options[row], centerX, top + 20, 33);
                        addTouchZone(centerX - 95 + 13, top, 164, 40, row + 10);
                        top += 20;
                        int cx = centerX - 9;
                        for (int idx = 0; idx < 3; idx++) {
                            resetClip();
                            if (options[row] == 29) {
                                // volume bars of rising height
                                int ch = (idx + 2) * 3;
                                // The bars are 6, 9 and 12 pixels tall with aligned bottoms. Only
                                // bars below the volume level are filled, so volume 0 fills none
                                // and volume 3 fills all three.
                                fillRect(cx, top + 3 + 12 - ch, 5, ch, 0);
                                if (idx < volume) {
                                    fillRect(cx + 1, top + 4 + 12 - ch, 3, ch - 2, 16768831);
                                }
                            } else if (options[row] == 30) {
                                fillRect(cx, top + 3, 5, 12, 0);
                                // Speed fills the bars up to and including gameSpeed, so speed 0
                                // still shows one filled bar.
                                if (idx <= gameSpeed) {
                                    fillRect(cx + 1, top + 4, 3, 10, 16768831);
                                }
                            } else if (options[row] == 31) {
                                drawLabel(Constants.encodedNames[language], centerX, top + 9, 3);
                            }
                            cx += 7;
                        }
                        top += 20;
                    }

                    break;
                }
                case 7:
                case 8: {
                    // Text screens use the screen height minus 48, capped at 250. The text area
                    // starts 37 pixels below the panel top and is 49 pixels shorter than the
                    // panel.
                    int height = screenHeight - 48;
                    if (height > 250) {
                        height = 250;
                    }
                    int top2 = (screenHeight - height - 24) / 2;
                    int bx = centerX - 100;
                    BattleMenu.drawPanel(bx, top2, 200, height, selectedOption, -1, 0);
                    top2 += 37;
                    height -= 49;
                    drawTextArea(centerX - 100, top2, 200, height, 2);
                    secondarySoftKey = 74;
                    break;
                }
                default: {
                    // Lists with more than six entries show a six-row window, and scrollOffset
                    // follows selectedIndex to keep it visible. With eight entries and the eighth
                    // selected, scrollOffset becomes 2 and rows 2 to 7 are drawn.
                    int height = optionCount * 20 + 26;
                    int cnt = optionCount;
                    int pad = spriteHeight(2);
                    if (optionCount > 6) {
                        // 146 is six 20-pixel rows plus 26 of padding; pad adds room for an arrow
                        // sprite above and below.
                        height = 146 + pad * 2;
                        if (selectedIndex >= scrollOffset + 6) {
                            scrollOffset = selectedIndex - 6 + 1;
                        }
                        if (selectedIndex < scrollOffset) {
                            scrollOffset = selectedIndex;
                        }
                        cnt = 6;
                    } else {
                        scrollOffset = 0;
                    }
                    int top = (screenHeight - 24 - height) / 2;
                    primarySoftKey = 73;
                    secondarySoftKey = 74;
                    // Menus 1 and 4 have no back action in handleKey, so their second soft key is
                    // blanked.
                    if (menuType == 4 || menuType == 1) {
                        secondarySoftKey = emptySoftKey;
                    }
                    BattleMenu.drawPanel(centerX - 95, top, 190, height, -1, -1, 0);
                    if (optionCount > 6) {
                        int upperY = top + 13 + pad;
                        // The scroll arrows bob by bounceOffset. Their touch zones 2 and 3 become
                        // keys 13 and 14, which move the selection up and down.
                        drawSprite(2, centerX, upperY - bounceOffset, 33);
                        addTouchZone(centerX - 20, upperY - 40, 40, 40, 2);
                        int lowerY = top + height - 13 - pad;
                        drawSprite(3, centerX, lowerY + bounceOffset, 17);
                        addTouchZone(centerX - 20, lowerY, 40, 40, 3);
                        resetClip();
                        top += pad;
                    }
                    int cx2 = centerX;
                    int cy2 = top + 13;
                    for (int idx = 0; idx < cnt; idx++) {
                        String label = IconBank.getText(options[idx + scrollOffset]);
                        if (idx + scrollOffset == selectedIndex) {
                            drawHighlightBox(cx2 - 95 + 13 - 1, cy2, 166, 20);
                        }
                        menuFont.drawString(label, cx2, cy2 + 10, 3);
                        // The zone id is the absolute option index plus 10 rather than the visible
                        // row, so touches on a scrolled list still map to the right entry.
                        addTouchZone(cx2 - 95, cy2, 190, 20, idx + 10 + scrollOffset);
                        cy2 += 20;
                    }
                    break;
                }
            }
        }
        if (dialogMessage != 0) {
            BattleMenu.drawDialog(largeLightFont, IconBank.getText(dialogMessage), 170, 60);
            // Dialogs 43, 44 and 45 only show a notice, so they get a single soft key; the other
            // dialogs get a confirm key and a cancel key, both handled in handleKey.
            if (dialogMessage == 43 || dialogMessage == 44 || dialogMessage == 45) {
                primarySoftKey = 85;
                secondarySoftKey = emptySoftKey;
            } else {
                primarySoftKey = 71;
                secondarySoftKey = 72;
            }
        }
    }

    /**
     * Rebuilds the option list for a menu screen and makes that screen current. option is the text
     * id to preselect: the last entry equal to it wins, and no match leaves the first row
     * selected. Screen 8 instead uses option as the id of the text to display.
     */
    static void setScreen(int screen, int option) {
        options[0] = -1;
        optionCount = 0;
        selectedIndex = 0;
        menuType = screen;
        switch (screen) {
            case 0:
                scrollTick = 0;
                scrollPage = 0;
                break;
            case 1:
                // option arrives as a language index and is swapped for that pair's value, so the
                // closing loop can find it and select it.
                for (int idx = 0; idx < Constants.pairs.length; ++idx) {
                    if (idx == option) {
                        option = Constants.pairs[idx];
                    }
                    options[optionCount++] = Constants.pairs[idx];
                }
                break;
            case 2:
                wrappedLineCount = BaseCanvas.wrapText(IconBank.getText(37), smallLightFont, 176, wrappedLines, null);
                break;
            case 3:
                break;
            case 4:
                // Entry 16 is listed only when linkUrl is set; choosing it passes that link to
                // platformRequest.
                options[optionCount++] = 12;
                options[optionCount++] = 13;
                options[optionCount++] = 14;
                options[optionCount++] = 15;
                if (linkUrl != null) {
                    options[optionCount++] = 16;
                }
                options[optionCount++] = 17;
                break;
            case 5:
                options[optionCount++] = 46;
                options[optionCount++] = 47;
                options[optionCount++] = 48;
                options[optionCount++] = 49;
                options[optionCount++] = 50;
                options[optionCount++] = 51;
                options[optionCount++] = 52;
                options[optionCount++] = 18;
                break;
            case 6:
                options[optionCount++] = 29;
                options[optionCount++] = 30;
                if (Constants.pairs.length > 1) {
                    options[optionCount++] = 31;
                }
                break;
            case 7:
                // The about text is built from text 32, the version string and text 33 before it
                // is wrapped.
                wrappedLineCount = BaseCanvas.wrapText(new StringBuffer().append(IconBank.getText(32)).append(MainMidlet.version).append(IconBank.getText(33)).toString(), smallDarkFont, 176, wrappedLines, null);
                textScroll = 0;
                break;
            case 8:
                wrappedLineCount = BaseCanvas.wrapText(IconBank.getText(option), smallDarkFont, 176, wrappedLines, null);
                textScroll = 0;
                break;
            case 9:
                // Lists one entry per unlocked level, ten at most. option ends as the last of
                // them, so the highest unlocked level is preselected whatever was passed. With
                // unlockedLevels 2 the list is 263, 264, 265 and 18, and 265 is selected.
                for (int idx = 0; idx < 10; ++idx) {
                    if (idx <= unlockedLevels) {
                        options[optionCount++] = 263 + idx;
                        option = 263 + idx;
                    }
                }
                options[optionCount++] = 18;
                break;
            case 10:
                options[optionCount++] = 34;
                // menuType was set to screen just above, so this test always holds here and entry
                // 35 is always listed on screen 10.
                if (menuType == 10) {
                    options[optionCount++] = 35;
                }
                options[optionCount++] = 14;
                options[optionCount++] = 13;
                options[optionCount++] = 36;
                break;
            case 11:
                options[optionCount++] = 62;
                options[optionCount++] = 63;
                options[optionCount++] = 65;
                options[optionCount++] = 67;
                options[optionCount++] = 66;
                options[optionCount++] = 68;
                break;
            case 12:
                options[optionCount++] = 34;
                break;
            case 13:
                break;
            case 14:
                options[optionCount++] = 18;
                break;
            case 15:
                options[optionCount++] = 34;
                if (menuType == 10) {
                    options[optionCount++] = 35;
                }
                options[optionCount++] = 14;
                options[optionCount++] = 13;
                options[optionCount++] = 36;
                break;
            case 16:
                // Entry 19 appears only when the last saveGame reported success through
                // optionValues[0]; a failed load clears that flag again.
                if (optionValues[0] != 0) {
                    options[optionCount++] = 19;
                }
                options[optionCount++] = 20;
                options[optionCount++] = 21;
                options[optionCount++] = 18;
                break;
            case 17:
                for (int idx = 0; idx < 3; ++idx) {
                    // The three challenges, text ids 260 to 262, are always listed;
                    // challengesUnlocked is checked before this screen opens.
                    options[optionCount++] = 260 + idx;
                }
                options[optionCount++] = 18;
                break;
        }
        for (int idx = 0; idx < optionCount; ++idx) {
            if (options[idx] == option) {
                selectedIndex = idx;
            }
        }
    }

    /**
     * Menu input handler. 2 or 13 moves up, 8 or 14 moves down, 4 or 15 and 6 or 16 change a
     * setting or scroll text, 5, 10 and 12 confirm, and 11 goes back. An open dialog takes every
     * key first.
     */
    private static void handleKey(int key) {
        if (dialogMessage != 0) {
            // Confirm acts on the dialog id. 39 returns to menu 4, 40 and 43 enter the game, and
            // 41 saves the settings and sets MainMidlet.state to 3. 42 saves the game and then
            // swaps to notice 43 without closing, so the next confirm starts play.
            if (key == 5 || key == 12 || key == 10) {
                switch (dialogMessage) {
                    case 39:
                        setState(1);
                        setScreen(4, -1);
                        break;
                    case 40:
                    case 43:
                        setState(3);
                        break;
                    case 41:
                        saveOptions();
                        MainMidlet.state = 3;
                        break;
                    case 42:
                        optionValues[0] = saveGame();
                        saveOptions();
                        BattleMenu.dialogTimer = 0;
                        dialogMessage = 43;
                        return;
                }
                dialogMessage = 0;
                return;
            }
            // Cancel closes any dialog, and after 42 or 43 it also resumes play. If a link request
            // was made, platformRequest is called again with null.
            if (key == 11) {
                switch (dialogMessage) {
                    case 42:
                    case 43:
                        setState(3);
                        break;
                    default:
                }
                dialogMessage = 0;
                if (pendingUrlRequest) {
                    pendingUrlRequest = false;
                    try {
                        MainMidlet.instance.platformRequest(null);
                    } catch (Exception ignored) {
                    }
                }
            }
            return;
        }
        // On screen 3 any key stops all sound tracks and opens menu 4.
        if (menuType == 3) {
            pendingScreen = -2;
            setScreen(4, -1);
            return;
        }
        switch (key) {
            case 2:
            case 13:
                // Selection wraps, so moving up from the first entry lands on the last.
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = optionCount - 1;
                }
                return;
            case 4:
            case 15:
                if (menuType == 6) {
                    switch (options[selectedIndex]) {
                        case 29:
                            // Settings wrap around: volume runs 0 to 3, where adding 4 keeps the
                            // remainder non-negative so that 0 goes to 3; speed runs 0 to 2;
                            // language runs over all pairs. Volume 0 stops the sound through
                            // pendingScreen -2, and any other level restarts track 104.
                            volume = (volume - 1 + 4) % 4;
                            if (volume == 0) {
                                pendingScreen = -2;
                            } else {
                                requestScreen(104, false);
                            }
                            break;
                        case 30:
                            gameSpeed = (gameSpeed - 1 + 3) % 3;
                            break;
                        case 31:
                            BaseCanvas.setLanguage((language - 1 + Constants.pairs.length) % Constants.pairs.length);
                    }
                    return;
                }
                // Outside the settings screen this key scrolls the text screens back one step.
                --textScroll;
                return;
            case 5:
            case 10:
            case 12:
                switch (menuType) {
                    case 0:
                        // Adding 20 makes the next frame's increment pass 20, so the splash page
                        // turns at once.
                        scrollTick += 20;
                        return;
                    case 1:
                        BaseCanvas.setLanguage(selectedIndex);
                        setScreen(2, -1);
                        return;
                    case 2:
                        setScreen(3, -1);
                        // Confirming screen 2 turns sound on at level 1 and starts track 104;
                        // cancelling it sets volume to 0.
                        volume = 1;
                        requestScreen(104, false);
                        return;
                    case 6:
                        if (menuType == 6) {
                            switch (options[selectedIndex]) {
                                case 29:
                                    volume = (volume + 1) % 4;
                                    if (volume == 0) {
                                        pendingScreen = -2;
                                    } else {
                                        requestScreen(104, false);
                                    }
                                    break;
                                case 30:
                                    gameSpeed = (gameSpeed + 1) % 3;
                                    break;
                                case 31:
                                    BaseCanvas.setLanguage((language + 1) % Constants.pairs.length);
                            }
                            return;
                        }
                        break;
                    case 9:
                        if (options[selectedIndex] == 18) {
                            setScreen(16, 20);
                            return;
                        }
                        // Stored input is cleared so the confirming press does not carry into
                        // play. progress records which kind of game was started, and challenges
                        // use mode 100 plus their row.
                        clearInput();
                        BattleMenu.setMode(selectedIndex);
                        setState(3);
                        progress = 0;
                        return;
                    case 17:
                        if (options[selectedIndex] == 18) {
                            setScreen(16, 21);
                            return;
                        }
                        clearInput();
                        BattleMenu.setMode(100 + selectedIndex);
                        setState(3);
                        progress = 1;
                        return;
                    default:
                        if (optionCount > 0) {
                            switch (options[selectedIndex]) {
                                case 12:
                                    setScreen(16, 19);
                                    break;
                                case 13:
                                    setScreen(6, -1);
                                    break;
                                case 14:
                                    switch (screenState) {
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                            // During states 7 to 10, help opens text 61 to 64
                                            // directly, one per state, instead of the topic list.
                                            setScreen(8, 61 + screenState - 7);
                                            break;
                                        default:
                                            setScreen(5, -1);
                                            break;
                                    }
                                    break;
                                case 15:
                                    selectedOption = options[selectedIndex];
                                    setScreen(7, -1);
                                    break;
                                case 16:
                                    try {
                                        // Dialog 41 is shown, and pendingUrlRequest set for the
                                        // cancel path, only when the platform accepts the request.
                                        boolean result = MainMidlet.instance.platformRequest(linkUrl);
                                        if (result) {
                                            dialogMessage = 41;
                                            BattleMenu.dialogTimer = 0;
                                            pendingUrlRequest = true;
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    break;
                                case 17:
                                    dialogMessage = 41;
                                    BattleMenu.dialogTimer = 0;
                                    break;
                                case 18:
                                    switch (menuType) {
                                        case 5:
                                            // Back from the help list goes to menu 4 in state 1
                                            // and to menu 10 otherwise, with entry 14 preselected.
                                            // The other screens return to their parent menu with
                                            // the entry they came from preselected.
                                            setScreen(screenState == 1 ? 4 : 10, 14);
                                            break;
                                        case 14:
                                            setScreen(16, 22);
                                            break;
                                        case 16:
                                            setScreen(4, 12);
                                    }
                                    break;
                                case 19:
                                    // A failed load shows notice 44, returns to menu 4 and clears
                                    // the saved-game flag, so entry 19 is no longer offered.
                                    if (loadGame() == 0) {
                                        dialogMessage = 44;
                                        BattleMenu.dialogTimer = 0;
                                        setScreen(4, -1);
                                        optionValues[0] = 0;
                                        break;
                                    }
                                    // a successful load goes straight into the game
                                case 68:
                                    setState(3);
                                    break;
                                case 20:
                                    setScreen(9, -1);
                                    break;
                                case 21:
                                    // Challenges open only when challengesUnlocked is nonzero;
                                    // otherwise notice 45 is shown.
                                    if (challengesUnlocked == 0) {
                                        dialogMessage = 45;
                                        BattleMenu.dialogTimer = 0;
                                    } else {
                                        setScreen(17, -1);
                                    }
                                    break;
                                case 22:
                                    setScreen(14, -1);
                                    break;
                                case 34:
                                    // On menu 15, entry 34 acts like the back key, which moves
                                    // states 7 to 10 on to 11 to 14.
                                    if (menuType == 15) {
                                        handleKey(11);
                                    } else {
                                        setState(3);
                                    }
                                    break;
                                case 35:
                                    dialogMessage = 42;
                                    BattleMenu.dialogTimer = 0;
                                    break;
                                case 36:
                                    dialogMessage = 39;
                                    BattleMenu.dialogTimer = 0;
                                    break;
                                case 46:
                                case 47:
                                case 48:
                                case 49:
                                case 50:
                                case 51:
                                case 52:
                                case 53:
                                    // The chosen topic is remembered so that backing out of its
                                    // text preselects it again; topic rows map to texts 54 onward
                                    // by their position.
                                    lastHelpTopic = options[selectedIndex];
                                    selectedOption = options[selectedIndex];
                                    setScreen(8, 54 + selectedIndex);
                                    break;
                                // These entries return to play and hand BattleMenu a command
                                // number.
                                case 62:
                                    setState(3);
                                    BattleMenu.handleCommand(6);
                                    break;
                                case 63:
                                    setState(3);
                                    BattleMenu.handleCommand(10);
                                    break;
                                case 65:
                                    setState(3);
                                    BattleMenu.handleCommand(13);
                                    break;
                                case 66:
                                    setState(3);
                                    BattleMenu.handleCommand(15);
                                    break;
                                case 67:
                                    setState(3);
                                    BattleMenu.handleCommand(12);
                                    break;
                            }
                        }
                        break;
                }
                return;
            case 6:
            case 16:
                if (menuType == 6) {
                    switch (options[selectedIndex]) {
                        case 29:
                            volume = (volume + 1) % 4;
                            if (volume == 0) {
                                pendingScreen = -2;
                            } else {
                                requestScreen(104, false);
                            }
                            break;
                        case 30:
                            gameSpeed = (gameSpeed + 1) % 3;
                            break;
                        case 31:
                            BaseCanvas.setLanguage((language + 1) % Constants.pairs.length);
                    }
                    return;
                }
                ++textScroll;
                return;
            case 8:
            case 14:
                ++selectedIndex;
                if (selectedIndex >= optionCount) {
                    selectedIndex = 0;
                }
                return;
            case 11:
                switch (menuType) {
                    case 2:
                        volume = 0;
                        setScreen(3, -1);
                        return;
                    case 5:
                        setScreen(screenState == 1 ? 4 : 10, 14);
                        return;
                    case 6:
                        // Back from the settings screen picks the parent menu by state and always
                        // calls saveOptions, so the changes made here are written to options.cfg.
                        switch (screenState) {
                            case 1:
                                setScreen(4, 13);
                                break;
                            case 2:
                                setScreen(10, 13);
                                break;
                            default:
                                setScreen(15, 13);
                                break;
                        }
                        saveOptions();
                        return;
                    case 7:
                        setScreen(4, 15);
                        return;
                    case 8:
                        // Back from a help text returns to menu 15 during states 7 to 10, and
                        // otherwise to the help list with the topic preselected.
                        switch (screenState) {
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                setScreen(15, 14);
                                break;
                            default:
                                setScreen(5, lastHelpTopic);
                                break;
                        }
                        return;
                    case 9:
                        setScreen(16, 20);
                        return;
                    case 10:
                        setState(3);
                        return;
                    case 11:
                        setState(3);
                        return;
                    case 14:
                        setScreen(16, 22);
                        return;
                    case 15:
                        // Back on menu 15 moves state 7, 8, 9 or 10 on to 11, 12, 13 or 14; any
                        // other state stays as it is.
                        switch (screenState) {
                            case 7:
                                screenState = 11;
                                break;
                            case 8:
                                screenState = 12;
                                break;
                            case 9:
                                screenState = 13;
                                break;
                            case 10:
                                screenState = 14;
                                break;
                        }
                        return;
                    case 16:
                        setScreen(4, 12);
                        return;
                    case 17:
                        setScreen(16, 21);
                        return;
                    default:
                        return;
                }
            case 17:
                // Key 17 resumes play, but only from menu 11.
                if (menuType == 11) {
                    setState(3);
                }
                break;
        }
    }

    static void setState(int state) {
        screenState = state;
    }

    /**
     * Clears the per-game counters, the clock fields, the message queue and the statistics,
     * forgets the current track, then resets BattleMenu. loadGame calls it first, so values from
     * the previous game do not survive into a load.
     */
    static void resetGame() {
        menuType = 0;
        totalScore = 0;
        activeMessage = -1;
        currentScreen = -1;
        BattleMenu.tickCount = 0;
        hour = 0;
        timeMinutes = 0;
        day = 0;
        month = 0;
        year = 0;
        for (int idx = 0; idx < 100; ++idx) {
            messageQueue[idx] = 0;
        }

        queueHead = 0;
        queueTail = 0;
        pendingFast = false;

        for (int idx = 0; idx < 300; ++idx) {
            statBuffer[idx] = 0;
        }

        for (int idx = 0; idx < 120; ++idx) {
            recentStats[idx] = 0;
        }

        for (int idx = 0; idx < 10; ++idx) {
            totals[idx] = 0;
        }
        BattleMenu.resetState();
    }

    /**
     * The nine-slot layout must match the constructor's reads: three option values, unlocked
     * levels, language, speed, difficulty, a zero, and challenges unlocked.
     */
    static void saveOptions() {
        int[] toSave = new int[9];
        toSave[0] = optionValues[0];
        toSave[1] = optionValues[1];
        toSave[2] = optionValues[2];
        toSave[3] = unlockedLevels;
        toSave[4] = language;
        toSave[5] = gameSpeed;
        toSave[6] = difficulty;
        toSave[7] = 0;
        toSave[8] = challengesUnlocked;
        IconBank.saveRecord("options.cfg", toSave);
    }

    /**
     * Writes a fixed-order record: marker 1, the five clock values, score and progress, then the
     * 300, 120 and 10 statistics, so BattleMenu's state starts at index 438. Returns 1 when
     * saveRecord returns nonzero, and 0 on a zero result or any exception.
     */
    private static int saveGame() {
        try {
            int index = 0;
            int[] gameData = new int[8000];
            gameData[index++] = 1;
            gameData[index++] = hour;
            gameData[index++] = timeMinutes;
            gameData[index++] = day;
            gameData[index++] = month;
            gameData[index++] = year;
            gameData[index++] = totalScore;
            gameData[index++] = progress;
            index = BaseCanvas.writeArray(statBuffer, gameData, index, statBuffer.length);
            index = BaseCanvas.writeArray(recentStats, gameData, index, recentStats.length);
            index = BaseCanvas.writeArray(totals, gameData, index, totals.length);
            BattleMenu.serializeState(gameData, index);
            return IconBank.saveRecord("savegame", gameData) == 0 ? 0 : 1;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Reads the record in the same order saveGame writes it. Returns 1 on success, and 0 when the
     * marker is not 1, when BattleMenu rejects its part, or when anything throws, such as a
     * missing record.
     */
    private static int loadGame() {
        try {
            resetGame();
            int index = 0;
            int[] savedData = IconBank.loadRecord("savegame");
            if (savedData[index++] != 1) {
                return 0;
            }

            hour = savedData[index++];
            timeMinutes = savedData[index++];
            day = savedData[index++];
            month = savedData[index++];
            year = savedData[index++];
            totalScore = savedData[index++];
            progress = savedData[index++];
            index = BaseCanvas.readIntArray(savedData, statBuffer, index, statBuffer.length);
            index = BaseCanvas.readIntArray(savedData, recentStats, index, recentStats.length);
            index = BaseCanvas.readIntArray(savedData, totals, index, totals.length);
            if (BattleMenu.deserializeState(savedData, index) == -1) {
                return 0;
            }
            return 1;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Queues a track for updateGame. A fast request for the track already current is dropped,
     * while a normal request always goes through and restarts it. Only the last request made
     * before the next tick takes effect.
     */
    static void requestScreen(int screen, boolean fast) {
        if (currentScreen != screen || !fast) {
            pendingScreen = screen;
            pendingFast = fast;
        }
    }

    /**
     * One logic tick: set the frame rate, advance the message reveal, run the battle in state 3,
     * then apply any stop or start request for sound tracks. An exception from any step silently
     * ends the tick.
     */
    static void updateGame() {
        // Behind "Pause [5]" the game stands still.
        if (GameView.paused) {
            return;
        }
        try {
            // Speeds 0, 1 and 2 give frame rates of 10, 13 and 16.
            GameView.frameRate = 10 + gameSpeed * 3;
            updateMessage(0);
            if (randomRoll < 100) {
                randomRoll = timedValue(0, 100, (int) System.currentTimeMillis(), randomRange);
                if (randomRoll > 98) {
                    randomRoll = 100;
                }
            }

            // popupScale is refreshed from pulseValue every tick, and paintScreen scales the
            // bubble by it.
            popupScale = pulseValue(0, 100);
            switch (screenState) {
                case 3:
                    BattleMenu.update();
                default:
                    break;
            }

            // A stop request halts all tracks and leaves no track current, so the next request for
            // any track will play.
            if (pendingScreen == -2) {
                SoundTrack.stopAll();
                currentScreen = -1;
                pendingScreen = -1;
                pendingFast = false;
            }

            if (pendingScreen != -1) {
                currentScreen = pendingScreen;
                pendingScreen = -1;
                // With volume 0 the request is used up and recorded as current, but nothing plays.
                if (volume > 0) {
                    int screen = currentScreen;

                    SoundTrack node;
                    // Tracks live in a singly linked list keyed by id. A missing id gets a new
                    // node pushed on the head, so each id has one node that later plays reuse.
                    for (node = SoundTrack.head; node != null; node = node.next) {
                        if (node.id == screen) {
                            break;
                        }
                    }

                    if (node == null) {
                        node = new SoundTrack();
                        node.id = screen;
                        node.next = SoundTrack.head;
                        SoundTrack.head = node;
                    }

                    node.play(pendingFast ? 200 : 1);
                }
            }

            SoundTrack.update();
        } catch (Exception ignored) {
        }
    }

    /**
     * Pausing stops all tracks with stopMode 2. Resuming replays the current track, by queueing it
     * again for updateGame, only when its request was fast.
     */
    static void setPaused(boolean on) {
        if (GameView.paused != on) {
            GameView.paused = on;
            if (on) {
                SoundTrack.stopMode = 2;
                SoundTrack.stopAll();
            } else if (currentScreen != -1 && pendingFast) {
                pendingScreen = currentScreen;
            }
        }
    }

    /**
     * Keys while a message is shown: the confirm keys reveal the rest of the page or advance (mode
     * 1), and key 11 dismisses the message and starts the next queued one (mode 2). Other keys are
     * ignored.
     */
    private static void handleFire(int kind) {
        switch (kind) {
            case 5:
            case 10:
            case 12:
                updateMessage(1);
                return;
            case 11:
                updateMessage(2);
            default:
        }
    }

    /**
     * An active message takes the key first. Otherwise state 3 sends it to BattleMenu and the menu
     * states 1, 2 and 7 to 10 send it to handleKey; any other state drops it.
     */
    static void handleKeyPress(int key) {
        if (activeMessage != -1) {
            handleFire(key);
        } else {
            switch (screenState) {
                case 3:
                    BattleMenu.handleKeyPress(key);
                default:
                    break;
                case 1:
                case 2:
                case 7:
                case 8:
                case 9:
                case 10:
                    handleKey(key);
            }

        }
    }

    /**
     * Only the battle reacts to key releases.
     */
    static void handleKeyRelease(int key) {
        switch (screenState) {
            case 3:
                BattleMenu.handleKeyRelease(key);
            default:
        }
    }

    /**
     * Records the start point for swipe detection and hit-tests the touch zones. Zones 0 and 1 act
     * as keys 10 and 11 and set touchState 2, which makes the following drag and release ignore
     * this touch. In menu states, zones 2 to 5 act as keys 13 to 16, and zones from 10 select row
     * hit - 10 without confirming it.
     */
    final void pressPointer(int x, int y) {
        touchStartX = x;
        touchStartY = y;
        swipeDirection = -1;
        touchState = 0;
        int hit = hitTest(x, y);

        if (hit == 0) {
            handleKeyPress(10);
            touchState = 2;
            return;
        }

        if (hit == 1) {
            handleKeyPress(11);
            touchState = 2;
            return;
        }

        switch (screenState) {
            case 3:
                BattleMenu.handlePressAt(x, y);
            default:
                return;
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                switch (hit) {
                    case 2:
                        handleKeyPress(13);
                        return;
                    case 3:
                        handleKeyPress(14);
                        return;
                    case 4:
                        handleKeyPress(15);
                        return;
                    case 5:
                        handleKeyPress(16);
                        return;
                    default:
                        int slot = hit - 10;
                        if (selectedIndex != slot && slot >= 0 && slot < optionCount) {
                            selectedIndex = slot;
                        }
                }
        }
    }

    /**
     * Turns movement into swipe steps of 30 pixels, checking the horizontal axis first and
     * reporting one axis per call. Each step moves the start point 30 pixels along, so a long drag
     * reports repeated steps: dragging from x 100 to 135 reports direction 1 and moves the start
     * to 130.
     */
    static void dragPointer(int x, int y) {
        if (touchState == 2) {
            return;
        }

        int dx = x - touchStartX;
        int dy = y - touchStartY;
        if (dx < -30) {
            touchStartX -= 30;
            swipeDirection = 0;
        } else if (dx > 30) {
            touchStartX += 30;
            swipeDirection = 1;
        } else if (dy < -30) {
            touchStartY -= 30;
            swipeDirection = 2;
        } else if (dy > 30) {
            touchStartY += 30;
            swipeDirection = 3;
        } else {
            swipeDirection = -1;
        }

        if (activeMessage != -1) {
            return;
        }

        int hit = hitTest(x, y);
        switch (screenState) {
            case 3:
                BattleMenu.handleDragMove(x, y);
            default:
                break;
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                // Dragging over list rows moves the selection along with the finger.
                int slot = hit - 10;
                if (slot >= 0 && slot < optionCount) {
                    selectedIndex = slot;
                }
        }

    }

    /**
     * A release while a message is shown advances it like a confirm key. Otherwise, in menu
     * states, a release over a row confirms the selected entry, which the press and drag have
     * already set to that row.
     */
    final void releasePointer(int x, int y) {
        if (activeMessage != -1) {
            handleFire(12);
            return;
        }
        if (touchState == 2) {
            return;
        }

        int hit = hitTest(x, y);
        switch (screenState) {
            case 3:
                BattleMenu.handleRelease(x, y);
            default:
                break;
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                int slot = hit - 10;
                if (slot >= 0 && slot < optionCount) {
                    handleKeyPress(12);
                }
        }

        // A consumed touch returns early above and keeps touchState 2 until the next press resets
        // it.
        touchState = 0;
    }

    /**
     * Adds the amount to the score and to both the slot and cell 2 of block 0 in both buffers.
     * addStat(5, 4) raises the score by 5 and raises statBuffer[4] and statBuffer[2] by 5 each;
     * with slot 2 that cell gains the amount twice.
     */
    static void addStat(int amount, int slot) {
        totalScore += amount;
        statBuffer[slot] += amount;
        statBuffer[2] += amount;
        recentStats[slot] += amount;
        recentStats[2] += amount;
    }

    /**
     * Lowers the score but adds the amount to the slot and to cell 6 in both buffers, so those
     * cells count the amounts taken rather than a signed balance.
     */
    static void subtractStat(int amount, int slot) {
        totalScore -= amount;
        statBuffer[slot] += amount;
        statBuffer[6] += amount;
        recentStats[slot] += amount;
        recentStats[6] += amount;
    }

    /**
     * Every value moves ten places up, the last of the 30 blocks drops off, and then block 0 is
     * added into totals and cleared for new counts. dst starts at 299 and src at 289, so the loop
     * copies 290 values.
     */
    static void shiftStatBuffer() {
        int dst = statBuffer.length - 1;
        int src = dst - 10;

        // The loop copies down to index 0, so block 0 moves whole into block 1.
        while (src >= 0) {
            statBuffer[dst--] = statBuffer[src--];
        }

        for (int idx = 0; idx < 10; ++idx) {
            totals[idx] += statBuffer[idx];
            statBuffer[idx] = 0;
        }

    }

    /**
     * Moves the 12 blocks of recentStats along in the same way, without adding anything into
     * totals.
     */
    static void shiftRecentStats() {
        int dst = recentStats.length - 1;
        int src = dst - 10;

        while (src >= 0) {
            recentStats[dst--] = recentStats[src--];
        }

        for (int idx = 0; idx < 10; ++idx) {
            recentStats[idx] = 0;
        }
    }

    /**
     * Paints one frame: update the frame counters, draw the layer for screenState, then the
     * overlay, then the active message on top. graphics is valid only during this call and is
     * cleared at the end.
     */
    static void paintScreen(Graphics gfx) {
        graphics = gfx;
        // halfFrame is frameCount / 2 and quarterFrame is frameCount / 4. blinkOn is true when
        // quarterFrame is even, and bounceOffset cycles 0, 1, 2, changing every two frames.
        halfFrame = ++frameCount >> 1;
        blinkOn = ((quarterFrame = frameCount >> 2) & 1) == 0;
        bounceOffset = halfFrame % 3;

        switch (screenState) {
            case 1:
                drawScreen();
                break;
            case 2:
                BattleMenu.drawScene(2);
                drawScreen();
                break;
            case 3:
                BattleMenu.draw();
                break;
            default:
        }

        drawOverlay();
        resetClip();

        if (activeMessage != -1) {
            int textLineCount = 3;
            int modX;
            int modY;
            // With flags set, the message is a 200 by 50 bubble near popupX and popupY; with flags
            // -1 it is a panel across the bottom of the screen.
            if (popupFlags != -1) {
                int w = 200 * popupScale / 100;
                int h = 50 * popupScale / 100;
                int x;
                int y;
                int d;
                // Flag 4 means the coordinates are already screen positions; otherwise they are
                // world positions shifted by the battle view.
                if ((popupFlags & 4) != 0) {
                    x = popupX;
                    y = popupY;
                    modX = boxX;
                    modY = boxY;
                } else {
                    x = popupX - BattleMenu.viewX;
                    y = popupY - BattleMenu.viewY;
                    modX = boxX - BattleMenu.viewX;
                    modY = boxY - BattleMenu.viewY;
                }

                // keep the bubble on screen
                if (modX < 10 && modX + 200 > 0) {
                    modX = 10;
                    // A pointer within 15 pixels of the bubble's left edge moves the bubble left
                    // toward it, so the pointer stays 15 pixels inside.
                    d = x - 5 - 20;
                    if (d < 0) {
                        modX = 10 + d;
                    }
                } else if (modX + 200 > screenWidth - 10 && modX < screenWidth) {
                    modX = screenWidth - 210;
                    d = modX + 200 - (x + 5);
                    if (d < 0) {
                        modX -= d;
                    }
                }

                // Shrinks the bubble around its centre: at scale 80 it becomes 160 by 40 and moves
                // 20 pixels right and 5 pixels down.
                if (popupScale != 100) {
                    modX += (200 - w) / 2;
                    modY += (50 - h) / 2;
                }

                drawPanel(modX, modY, w, h, 19, 1);
                // The pointer triangle is drawn only when no overlay is open and flag 64 is clear.
                // With flag 8 its base sits 8 pixels above the point, matching a bubble placed
                // above; otherwise the base sits below the point. Either way the tip is at the
                // point.
                if (activeOverlay == -1 && (popupFlags & 64) == 0) {
                    if ((popupFlags & 8) != 0) {
                        graphics.setColor(0);
                        graphics.drawLine(x - 2, y - 8, x, y);
                        graphics.drawLine(x, y, x + 2, y - 8);
                        graphics.setColor(16777215);
                        graphics.fillTriangle(x - 2, y - 8, x, y, x + 2, y - 8);
                    } else {
                        graphics.setColor(0);
                        graphics.drawLine(x - 2, y + 8, x, y);
                        graphics.drawLine(x, y, x + 2, y + 8);
                        graphics.setColor(16777215);
                        graphics.fillTriangle(x - 2, y + 8, x, y, x + 2, y + 8);
                    }
                }
            } else {
                int fullWidth = screenWidth;
                // The bottom panel fits three lines plus 24 pixels of padding, and the anchor icon
                // is drawn at the panel's top, 5 pixels from the left.
                int h = smallLightFont.getLineHeight() * 3 + 20 + 4;
                modX = 0;
                modY = screenHeight - h;
                if (anchorIcon != -1) {
                    BaseCanvas.drawImage(anchorIcon, 5, modY, 36);
                }

                drawPanel(0, modY, fullWidth, h, 19, 1);
            }

            // Typewriter reveal: charBudget characters are spread over up to three lines starting
            // at firstLine, each later line getting what the earlier ones left. With lines of 20,
            // 18 and 10 characters and a budget of 30, the first line shows whole, the second
            // shows 10 characters and the third nothing.
            int charsLeft = charBudget;
            if (firstLine + 3 > lineCount) {
                textLineCount = lineCount - firstLine;
            }

            modX += 10;
            modY += 10;
            for (int line = firstLine; line < firstLine + textLineCount; ++line) {
                int length = textLines[line].length();
                if (length > charsLeft) {
                    length = charsLeft;
                }

                charsLeft -= length;
                if (length > 0) {
                    smallDarkFont.drawSubstring(textLines[line], modX, modY, 0, length, 20);
                }

                modY += smallDarkFont.getLineHeight() + 2;
            }

            // Budget left over means the whole page is visible, so updateMessage turns the page on
            // the next confirm.
            moreText = charsLeft > 0 ? 1 : 0;
        }

        graphics = null;
    }

    /**
     * Queues a text id shown in the bottom panel.
     */
    static void showMessage(int type) {
        queueMessage(type, -1, -1, -1, -1);
    }

    /**
     * arg becomes the icon drawn beside the bottom panel.
     */
    static void showMessageAt(int type, int arg) {
        queueMessage(type, arg, -1, -1, -1);
    }

    /**
     * Appends a five-int entry whose flag and coordinate slots are stored as -1, so queued
     * messages take the bottom-panel branch of paintScreen. An entry that does not fit is dropped.
     * If nothing is shown, a waiting entry is promoted at once.
     */
    private static void queueMessage(int type, int arg, int x, int y, int z) {
        int next = 0;

        // The tail wraps from 95 back to 0, and a next position equal to the head means the queue
        // is full.
        if (queueTail < 95) {
            next = queueTail + 5;
        }

        if (next != queueHead) {
            messageQueue[queueTail] = type;
            messageQueue[queueTail + 1] = arg;
            messageQueue[queueTail + 2] = -1;
            messageQueue[queueTail + 3] = -1;
            messageQueue[queueTail + 4] = -1;
            queueTail = next;
        }

        if (queueHead != queueTail) {
            updateMessage(0);
        }
    }

    /**
     * Advances the message system: mode 0 is a tick, 1 a confirm and 2 a dismiss. Returns 1 when
     * no message is active afterwards.
     */
    private static int updateMessage(int mode) {
        if (mode == 2) {
            activeMessage = -1;
            anchorIcon = -1;
            popupFlags = -1;
            popupX = -1;
            popupY = -1;
        }

        if (activeMessage != -1) {
            // A confirm on a fully revealed page shows the next three lines, or closes the message
            // if this was its last page. Otherwise a tick reveals two more characters, and a
            // confirm reveals the whole page by adding 10000.
            if (moreText == 1 && mode == 1) {
                if (firstLine + 3 >= lineCount) {
                    activeMessage = -1;
                    anchorIcon = -1;
                    popupFlags = -1;
                    popupY = -1;
                    popupX = -1;
                } else {
                    firstLine += 3;
                    charBudget = 0;
                }
            } else {
                charBudget += 2;
                if (mode == 1) {
                    charBudget += 10000;
                }
            }
        }

        // Starts the next queued message as soon as none is shown. A missing point defaults to the
        // screen centre, offset by half the bubble's size.
        if (activeMessage == -1 && queueHead != queueTail) {
            activeMessage = messageQueue[queueHead];
            anchorIcon = messageQueue[queueHead + 1];
            popupFlags = messageQueue[queueHead + 2];
            popupX = messageQueue[queueHead + 3];
            if (popupX == -1) {
                popupX = centerX - 100;
            }

            popupY = messageQueue[queueHead + 4];
            if (popupY == -1) {
                popupY = centerY - 25;
            }

            // Bubble corner: at the point for flag 64, otherwise 7 pixels left of it. It sits 8
            // below the point, or 58 above it (8 plus the bubble height) for flag 8. With flag 2,
            // a bubble that would pass the map's right edge, mapWidth times 24 pixels, flips to
            // the left of the point and gains flag 32.
            if ((popupFlags & 64) != 0) {
                boxX = popupX;
            } else {
                boxX = popupX - 5 - 2;
            }

            if ((popupFlags & 2) != 0 && boxX + 200 > BattleMenu.mapWidth * 24) {
                popupFlags |= 32;
                boxX = popupX + 5 + 2 - 200;
            }

            boxY = popupY + 8;
            if ((popupFlags & 64) != 0) {
                boxY = popupY;
            } else if ((popupFlags & 8) != 0) {
                boxY = popupY - 8 - 50;
            }

            // Entries are 5 ints in a 100-int buffer, so the head wraps to 0 after 95.
            queueHead = (queueHead += 5) % 100;
            // Bubble text wraps at 180 pixels, leaving 10 on each side of the 200-pixel bubble;
            // bottom-panel text wraps at the screen width minus 20.
            int width = screenWidth - 20;
            if (popupFlags != -1) {
                width = 180;
            }

            String text = IconBank.getText(activeMessage);
            lineCount = BaseCanvas.wrapText(text, smallLightFont, width, textLines, null);
            firstLine = 0;
            charBudget = 0;
            moreText = 0;
            if (popupFlags != -1) {
                // Flag 2 moves the battle view origin to just left of the bubble, at a height that
                // depends on flags 64 and 8. Any bubble popup also clears stored input.
                if ((popupFlags & 2) != 0) {
                    int arrowY = boxY - 8 - 5;
                    if ((popupFlags & 64) != 0) {
                        arrowY = boxY;
                    } else if ((popupFlags & 8) != 0) {
                        arrowY = boxY - 5;
                    }

                    BattleMenu.setViewOrigin(boxX - 10, arrowY);
                }

                clearInput();
            }
        }

        return activeMessage == -1 ? 1 : 0;
    }

    static {
        int[] spare = {69, 380, -1, -1};
        int[] table1 = {248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259};
        int[] table2 = {255, '\uff00', 16711680};
        int[] table3 = {153, 39168, 10027008};
        int[] table4 = {10027008, 10027008, 10027008};
        boolean[] flags1 = {true, true, true};
        int[] table5 = {'\uff00', 16711680};
        int[] table6 = {39168, 10027008};
        int[] table7 = {10027008, 10027008};
        boolean[] flags2 = {true, true};
        int[] table8 = {16711680, '\uff00', 255, 16777215};
        int[] table9 = {10027008, 39168, 153, 0};
        int[] table10 = {16711680, '\uff00', 255, 16777215};
        int[] table11 = {10027008, 39168, 153, 0};
        int[] table12 = {97, 98, 99, 100};
        boolean[] flags3 = {true, true, true, true, true};
        int[] table13 = {-1, -1, 0, 0};
    }
}
