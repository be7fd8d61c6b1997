/*
 * Runs the front-end screens (main menu, level select, continue prompt, options, records and help)
 * and a small particle system, all through static state shared with BaseScreen. Each screen has an
 * open method that sets screenMode, clears keys and usually starts a fade, an update method that
 * mostly waits for the fade before acting, and a draw method. Screens move on in two steps: a key
 * press sets a phase and starts a fade out, and a later update opens the next screen. Settings,
 * records and level progress are kept in saveData by fixed index, and writeSaveData persists them.
 */
import iScreen2.BaseScreen;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
  extends BaseScreen
  implements Runnable, StringTable, FontHolder
{
  static String statusText;
  public static final int[] PERCENT_STEPS = {0, 33, 66, 100};
  static byte[] paletteBytes = new byte[768];
  static String currentText;
  static ByteArrayOutputStream outputBuffer;
  static Image[] images;
  static int[] tempValues = new int[6];
  static int frameIndex;
  public static String[] lineTexts = new String[2];
  static int[][] tileGrid = new int[40][40];
  static int eventCounter;
  static int stateTimer;
  static int pendingStage;
  static int frameCounter;
  static int offsetX;
  static int gameState;
  static int animPhase;
  static int subState;
  static int stateVariant;
  static int stageType;
  static int[] slotValues = new int[4];
  static int lastKey;
  static boolean running;
  static boolean resumeSaved;
  static boolean alternateMode;
  static int tickCount;
  public static int gameMode = 0;
  public static int gameSpeed = 1;
  public static final int[][] ANIM_FRAMES = {{10, 11, 12, 13}, {2, 3, 4, 5}, {14, 15, 16, 17}, {6, 7, 8, 9},
      {2, 3, 18, 19, 20, 21}};
  public static final int[][] GRADIENT_COLORS = {{5780252, 2565411, 9520183, 8866356, 5713190},
      {1651792, 1908513, 3634314, 3302016, 1651792}};
  public static boolean[] flags = new boolean[14];
  public static int groupIndex;
  public static int levelValue;
  public static int lifeBalance;
  public static int bonusHits;
  public static int enemyCount;
  public static int nextIndex = 0;
  public static int waveIndex = 0;
  public static int[] scoreTable = new int[16];
  static int bonusIndex;
  static int waitTicks;
  /**
   * One row per stageType; drawStage uses entry 0 as the base sprite frame for actors.
   */
  public static int[][] stageLayout = {{202, 5, 0, 100, 0, 100, 0, 0, 0, 40, 48}, {190, 5, 50, 0, 0, 0, 50, 0, 0, 40, 48}};
  public static String[] titleTexts = new String[2];
  public static String[] infoTexts = new String[6];
  public static int[] playerStats = new int[8];
  /**
   * Four actors of 13 ints. drawStage draws an actor only when slot 0 is 1, takes its position
   * from slots 1 and 2 and its scale from slot 11, and uses slot 12 as a counter that picks
   * between two frames.
   */
  public static int[][] actors = new int[4][13];
  /**
   * Fifty particle slots: 0 type (0 means free), 1-2 position, 3-4 velocity, 5-6 acceleration, 7
   * remaining lifetime (used by type 1), 8 frames drawn so far (used by types 2 and 3).
   */
  public static int[][] particles = new int[50][9];
  /**
   * Indexed by particle type: column 0 is the frame id passed to drawFrame, 1 the frame count, 2
   * the frames per sheet row, 3-4 the frame width and height. Row 0 exists so that free slots can
   * be looked up in drawParticles without going out of range.
   */
  public static int[][] particleTypes = {{-1, 0, 0, 0, 0}, {2, 3, 3, 15, 15}, {4, 8, 4, 32, 32}, {8, 8, 4, 32, 60}};
  public static boolean highlightActors;
  public static int fadeLevel;
  public static int[] itemIcons = {-1, -1, -1, 113, 114, -1, -1, 115, 116, 117, 118, 113, -1, -1, 119, -1, 115, 113, -1, 117,
      114, 115, -1, 119, -1, 120, 118, 121, -1, 117};
  static int menuCursor;
  static int menuPhase;
  public static final int[] MENU_TEXT_IDS = {144, 145, 124, 146};
  static boolean checkDone;
  static boolean checkPassed;
  private static int menuScroll = 0;
  static String[] levelDescriptions = new String[4];
  static int levelSelectPhase;
  static int selectedLevel;
  static int continueChoice;
  static int optionsPhase;
  static int optionCursor;
  static int optionsCaller;
  static int returnState;
  static String[] optionDescriptions = new String[3];
  static int recordsPhase;
  static int recordsMode;
  static int recordsPage;
  static int helpPhase;
  public static int helpPage;
  public static int helpScroll;
  public static int helpScrollMax;
  public static String[] helpPages;
  /**
   * Indices used here: 2 saved-game flag, 3 volume, 4 a toggled setting, 14-21 and 28-31 records,
   * 22-25 per-level status, 27 stored data version.
   */
  static int[] saveData = new int[805];
  public static Image backgroundImage;
  public static Graphics backgroundGraphics;
  public static int[] runtimeState = new int[26];
  public static int screenMode;

  /**
   * Places a type 3 particle at one cell of a two-by-two grid with cells 110 apart horizontally
   * and 103 apart vertically. Corner 3, for example, lands at (scale(110)+110, scale(90)+73). Any
   * other value spawns nothing.
   */
  public static void spawnCornerEffect(int corner) {
    switch (corner) {
      case 0:
        addParticle(3, scale(110), scale(90) - 30, 0, 0, 0, 0, 0);
        break;
      case 1:
        addParticle(3, scale(110) + 110, scale(90) - 30, 0, 0, 0, 0, 0);
        break;
      case 2:
        addParticle(3, scale(110), scale(90) + 103 - 30, 0, 0, 0, 0, 0);
        break;
      case 3:
        addParticle(3, scale(110) + 110, scale(90) + 103 - 30, 0, 0, 0, 0, 0);
        break;
      default:
        break;
    }
  }

  /**
   * Paints the background, then draws the actors from index 3 down to 0, so actor 0 ends up on
   * top.
   */
  public static void drawStage(Graphics graphics) throws Throwable {
    int spriteWidth = 40;
    int spriteHeight = 47;
    // The colour scales with fadeLevel. For stageType 1 at fadeLevel 2 the red is 102 and the
    // green is 84.
    if (stageType == 0) {
      fillShadedRect(graphics, 0, 0, 240, 206, (fadeLevel * 48 << 16) + (fadeLevel * 26 << 8) + (fadeLevel * 3 << 8), 0);
    } else {
      fillShadedRect(graphics, 0, 0, 240, 206, (fadeLevel * 51 << 16) + (fadeLevel * 42 << 8), 0);
    }
    for (int actor = 3; actor >= 0; actor--) {
      if (actors[actor][0] == 1) {
        if (highlightActors) {}
        int size = actors[actor][11];
        // The frame alternates every two counts of slot 12: counts 4-5 give base+0 and counts 6-7
        // give base+1, because (12/2)%2 is computed first.
        drawScaledSprite(graphics, 1, stageLayout[stageType][0] + actors[actor][12] / 2 % 2, actors[actor][1], actors[actor][2], 0, 0,
            spriteWidth, spriteHeight, size, size, 20);
        if (highlightActors) {}
      }
    }
  }

  public static void clearParticles() {
    for (int i = 0; i < 50; i++) {
      fillArray(particles[i], 0);
    }
  }

  // Puts a particle into the first free slot; slots of type 0 are free.
  public static void addParticle(int type, int x, int y, int velocityX, int velocityY, int accelX, int accelY, int lifetime) {
    // When all 50 slots are taken, the particle is dropped without notice.
    int slot = 0;
    while (slot < 50) {
      if (particles[slot][0] != 0) {
        slot++;
        continue;
      }
      // Only type 2 particles that land in slots 0, 10, 20, 30 or 40 play the sound, so a burst
      // does not play it once per particle.
      if (type == 2 && slot % 10 == 0) {
        playSound(21);
      }
      particles[slot][0] = type;
      particles[slot][1] = x;
      particles[slot][2] = y;
      particles[slot][3] = velocityX;
      particles[slot][4] = velocityY;
      particles[slot][5] = accelX;
      particles[slot][6] = accelY;
      particles[slot][7] = lifetime;
      // Clears the frame count that drawParticles uses to end one-shot animations.
      particles[slot][8] = 0;
      break;
    }
  }

  /**
   * Steps every live particle, updating velocity before position. A particle with vy 0 and ay 2
   * moves 2 on the first tick and 4 on the second.
   */
  public static void updateParticles() {
    for (int i = 0; i < 50; i++) {
      if (particles[i][0] != 0) {
        particles[i][3] += particles[i][5];
        particles[i][4] += particles[i][6];
        particles[i][1] += particles[i][3];
        particles[i][2] += particles[i][4];
        // Type 1 particles count down their lifetime. At zero or below they become a type 2
        // particle at the same spot, so a lifetime of 0 expires after one tick.
        if (particles[i][0] == 1) {
          particles[i][7]--;
          if (particles[i][7] <= 0) {
            particles[i][0] = 0;
            addParticle(2, particles[i][1], particles[i][2], 0, 0, 0, 0, 0);
          }
        }
      }
    }
  }

  /**
   * Type 1 loops forever along one sheet row and is removed only in updateParticles. Types 2 and 3
   * play once: slot 8 counts draws, and the slot is freed once the count reaches the frame count,
   * so removal depends on this method being called.
   */
  public static void drawParticles(Graphics graphics) throws Throwable {
    for (int i = 0; i < 50; i++) {
      int type = particles[i][0];
      int frameWidth = particleTypes[type][3];
      int frameHeight = particleTypes[type][4];
      if (type == 1) {
        drawFrame(graphics, 5, particleTypes[type][0], particles[i][1], particles[i][2],
            frameCounter % particleTypes[type][1] * frameWidth, 0, frameWidth, frameHeight, 1);
      } else if (type == 2 || type == 3) {
        particles[i][8]++;
        // The frame comes from the global frameCounter, not from the particle's own age. For type
        // 3 with frameCounter 13, 13%8 is 5, which gives column 1 and row 1, or source (32, 60).
        int column = frameCounter % particleTypes[type][1] % particleTypes[type][2];
        int row = frameCounter % particleTypes[type][1] / particleTypes[type][2];
        drawFrame(graphics, 5, particleTypes[type][0], particles[i][1], particles[i][2],
            column * frameWidth, row * frameHeight, frameWidth, frameHeight, 1);
        if (particles[i][8] >= particleTypes[type][1]) {
          particles[i][0] = 0;
        }
      }
    }
  }

  /**
   * Each listed state, and state 3 with variant 1, goes straight back to state 0, and so does
   * state 11. State 9 first moves to 10 when there is no saved game to resume, then picks state 0
   * if lifeBalance is not negative, otherwise 9 or 8 depending on alternateMode. Every other state
   * is left unchanged.
   */
  public static void suspendGame() {
    if (gameState != 10 && gameState != 15 && gameState != 17 && gameState != 16 && gameState != 21 && gameState != 22
        && gameState != 18 && (gameState != 3 || stateVariant != 1)) {
      if (gameState == 11) {
        setGameState(0, 0);
      } else if (gameState == 9) {
        if (!resumeSaved) {
          setGameState(10, 0);
        }
        if (gameState == 13 && stateTimer < 16) {
          return;
        }
        if (0 <= lifeBalance) {
          setGameState(0, 0);
        } else if (!alternateMode) {
          setGameState(9, 1);
        } else {
          setGameState(8, 1);
        }
      }
    } else {
      setGameState(0, 0);
    }
  }

  /**
   * With checkContent, a background thread loads resources while the menu stays in phase 0.
   * Without it, the menu simply fades in.
   */
  static void openMainMenu(boolean checkContent) {
    initMainMenu(checkContent);
    if (checkContent) {
      menuCursor = 0;
      // The check runs in the background; the menu waits for checkDone.
      new Thread(new Runnable() {
        {
          // Runs in the instance initializer, on the calling thread before start(), so
          // updateMainMenu can never see a true value left over from an earlier check.
          GameScreen.checkDone = false;
        }

        public void run() {
          GameScreen.checkPassed = GameScreen.loadResources(4, 2);
          GameScreen.checkDone = true;
        }
      }).start();
      Object pending = null;
    } else {
      startFade(1, 0);
    }
  }

  static void initMainMenu(boolean checkContent) {
    // Phase 0 waits for the background check; phase 1 takes menu keys.
    menuPhase = checkContent ? 0 : 1;
    screenMode = 3;
    gameState = 0;
    resetKeys();
    resetScreen();
  }

  /**
   * Phase 0 polls the check: on success it validates the data version and fades in, and on failure
   * it stops the fade and shows a message. Phase 2 follows the dialog raised in
   * handleMainMenuKeys, and a confirmation sets runtimeState[24]. Phase 3 runs after the fade out
   * and opens the chosen screen.
   */
  static void updateMainMenu() {
    if (!isFadeFinished()) {
      return;
    }
    switch (menuPhase) {
      case 0:
        if (checkDone) {
          if (checkPassed) {
            checkDataVersion();
            menuPhase = 1;
            resetKeys();
            startFade(1, 0);
            break;
          }
          stopFade();
          showMessage("xxx \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u0442\u044c xxx \u043d\u043e\u0433\u0438 \u0420\u0418",
              -1);
        }
        break;
      case 1:
        handleMainMenuKeys();
        break;
      case 2:
        if (isDialogConfirmed()) {
          runtimeState[24] = 1;
        }
        menuPhase = 1;
        resetKeys();
        break;
      case 3:
        selectMainMenuItem();
        break;
      default:
        break;
    }
  }

  static void handleMainMenuKeys() {
    if (isKeyPressed(65536)) {
      // When a saved game exists (saveData[2] is 1), the first item opens the continue prompt
      // instead of fading out.
      if (menuCursor == 0 && saveData[2] == 1) {
        playSound(25);
        openContinuePrompt();
      } else {
        playSound(25);
        menuPhase = 3;
        startFade(2, 0);
        resetKeys();
      }
    } else if (isKeyPressed(4096)) {
      playSound(28);
      // The cursor clamps at 0 and 3 rather than wrapping, unlike on the level select.
      menuCursor--;
      if (menuCursor < 0) {
        menuCursor = 0;
      }
    } else if (isKeyPressed(32768)) {
      playSound(28);
      menuCursor++;
      if (menuCursor > 3) {
        menuCursor = 3;
      }
    } else if (isKeyPressed(131072)) {
      menuPhase = 2;
      showMessage(StringTable.texts[183], 3);
    }
  }

  static void selectMainMenuItem() {
    if (menuCursor == 0) {
      openLevelSelect();
    } else if (menuCursor == 1) {
      openHelp();
    } else if (menuCursor == 2) {
      openOptions(3);
    } else if (menuCursor == 3) {
      openRecords();
    }
  }

  /**
   * Before the check finishes (phase 0), only a solid fill is drawn.
   */
  static void drawMainMenu(Graphics graphics) {
    if (0 != menuPhase) {
      // With charWidth 10 the menu is 100 wide; each extra pixel of charWidth adds 4.
      int menuWidth = 100 + (FontHolder.charWidth - 10) * 4;
      int panelHeight = 69;
      int menuX = (240 - menuWidth) / 2;
      int menuY = 210 - FontHolder.lineHeight * 3 - 13 - 0;
      drawFrameBars(graphics);
      // Three of the four items are shown; the list scrolls at either end.
      if (menuCursor == 3) {
        menuScroll = 1;
      } else if (menuCursor == 0) {
        menuScroll = 0;
      }
      drawSelectionBar(graphics, menuX + 12, menuY + 13 + FontHolder.lineHeight * (menuCursor - menuScroll), menuWidth - 25, true);
      for (int row = 0; row < 3; row++) {
        drawColoredText(graphics, StringTable.texts[MENU_TEXT_IDS[menuScroll + row]], 120,
            menuY + FontHolder.lineHeight / 2 + FontHolder.lineHeight * row, 4, 2235934);
      }
      return;
    }
    setColor(graphics, screenMode == 3 ? 16777215 : 0);
    fillRect(graphics, 0, 0, 240, 240);
  }

  static void drawFrameBars(Graphics graphics) {
    drawSprite(graphics, 4, 0, 120, 0, 4);
    drawSprite(graphics, 4, 1, 120, 210, 4);
  }

  /**
   * On a version mismatch the records are cleared and the new version is stored. The notice is
   * skipped when the stored version is 0, so a first run is silent.
   */
  static void checkDataVersion() {
    if (runtimeState[6] != saveData[27]) {
      if (saveData[27] != 0) {
        showNotice(StringTable.texts[176], 2, 1);
      }
      saveData[27] = runtimeState[6];
      resetRecords();
    }
  }

  static void openLevelSelect() {
    selectedLevel = 0;
    screenMode = 5;
    levelSelectPhase = 0;
    for (int i = 0; i < 4; i++) {
      // Wraps the four descriptions once, at 210 pixels, so drawing does not re-wrap them every
      // frame.
      levelDescriptions[i] = wrapText(new String(StringTable.texts[155 + i]), FontHolder.font, '\n', 210);
    }
    resetTimers();
    resetKeys();
    drawBackgroundGradient();
    resetScreen();
    startFade(1, 0);
  }

  /**
   * Phase 1 runs the queued loads, phase 2 loads the level's resources after the fade out and
   * starts the level, and phase 3 returns to the main menu.
   */
  static void updateLevelSelect() {
    if (!isFadeFinished()) {
      return;
    }
    switch (levelSelectPhase) {
      case 0:
        handleLevelSelectKeys();
        break;
      case 1:
        updateLoading();
        if (isLoadingDone()) {
          startFade(2, 0);
          levelSelectPhase = 2;
        }
        break;
      case 2:
        try {
          loadResources(4, 6 + selectedLevel);
          loadResources(3, 5);
          startLevel(selectedLevel);
          break;
        } catch (Throwable error) {
          stopFade();
          showMessage("xxx \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u0442\u044c xxx \u043d\u043e\u0433\u0438 \u0420\u0418",
              -1);
          break;
        }
      case 3:
        openMainMenu(false);
        break;
      default:
        break;
    }
  }

  static void handleLevelSelectKeys() {
    if (isKeyPressed(131072)) {
      levelSelectPhase = 3;
      playSound(26);
      startFade(2, 0);
      resetKeys();
    } else if (isKeyPressed(65536)) {
      levelSelectPhase = 1;
      clearLoadQueue();
      queueLoad(0, 9, false);
      queueLoad(1, 10, false);
      queueLoad(2, 11, false);
      resetKeys();
      // Shifts the loading display by level: level 0 gives -40 and level 3 gives 8.
      setLoadingOffset(-40 + 16 * selectedLevel);
    } else if (isKeyPressed(4096)) {
      playSound(28);
      // Adding 4 keeps the left operand non-negative, so level 0 wraps to 3 instead of -1.
      selectedLevel = (4 + selectedLevel - 1) % 4;
    } else if (isKeyPressed(32768)) {
      playSound(28);
      selectedLevel = (4 + selectedLevel + 1) % 4;
    }
  }

  static void drawLevelSelect(Graphics graphics) {
    int panelWidth = FontHolder.charWidth * 8 + 40;
    int panelHeight = 97 + (FontHolder.lineHeight - 16) * 4;
    int panelX = (240 - panelWidth) / 2;
    int panelY = 40;
    drawImage(graphics, backgroundImage, 0, 0);
    drawPanel(graphics, panelX, panelY - 15, panelWidth, panelHeight, 1, true, panelX + 10, panelY + 14, 9, 4);
    drawSprite(graphics, 0, 66, 120, panelY - 8, 4);
    drawCursor(graphics, panelX + 8, panelY + 5 + 7 + FontHolder.lineHeight * selectedLevel);
    for (int level = 0; level < 4; level++) {
      // Status 0 draws in white and any other status in cyan. Status 2 also adds a sprite that
      // cycles through 8 frames driven by runtimeState[3].
      int color = saveData[22 + level] == 0 ? 16777215 : 65535;
      drawColoredText(graphics, StringTable.texts[151 + level], panelX + 5 + 32 - 6, panelY + 10 + FontHolder.lineHeight * level, 1, color);
      if (saveData[22 + level] == 2) {
        drawSprite(graphics, 0, 39 + runtimeState[3] % 8, panelX + 5 + 14, panelY + 10 + FontHolder.lineHeight * level + 1, 1);
      }
    }
    int infoWidth = 220;
    int infoHeight = 48 + (FontHolder.lineHeight - 16) * 2 + FontHolder.lineHeight;
    int infoX = 120 - infoWidth / 2;
    int infoY = 130 + (FontHolder.lineHeight - 16) * 4;
    // The info panel is drawn only if it fits on screen. With lineHeight 16 it ends at 199 and is
    // shown; with lineHeight 24 it would end at 255 and is skipped.
    if (infoY + 5 + infoHeight < 240) {
      drawPanel(graphics, infoX, infoY + 5, infoWidth, infoHeight, 2, false, 0, 0, 0, 0);
      drawText(graphics, levelDescriptions[selectedLevel], infoX + 5, infoY + 5 + 2, 1);
    }
    drawSoftKeys(graphics);
  }

  static void openContinuePrompt() {
    continueChoice = 0;
    screenMode = 4;
    resetKeys();
  }

  /**
   * Back returns to the menu without a new check. Confirm either resumes the saved game (choice 0)
   * or deletes it and opens level select (choice 1); a load failure shows a message. 36864
   * combines the masks 4096 and 32768, so either of those keys toggles the choice.
   */
  static void handleContinuePromptKeys() {
    if (isKeyPressed(131072)) {
      playSound(26);
      initMainMenu(false);
    } else if (isKeyPressed(65536)) {
      playSound(25);
      try {
        if (continueChoice == 0) {
          pendingStage = 9;
          loadResources(3, 5);
          resumeSaved = true;
          loadSavedGame();
          enterGame();
        } else {
          resumeSaved = false;
          deleteSavedGame();
          openLevelSelect();
        }
      } catch (Throwable error) {
        showMessage("xxx \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u0442\u044c xxx \u043d\u043e\u0433\u0438 \u0420\u0418",
            -1);
      }
    } else if (isKeyPressed(36864)) {
      playSound(28);
      continueChoice = 1 - continueChoice;
    }
  }

  static void drawContinuePrompt(Graphics graphics) {
    int firstRow = 0;
    int panelWidth = FontHolder.charWidth * 4 + 32;
    int panelHeight = 3 * FontHolder.lineHeight + 5;
    int panelX = (240 - panelWidth) / 2;
    int panelY = 150;
    drawFrameBars(graphics);
    drawPanel(graphics, panelX, panelY - 3, panelWidth, panelHeight, 0, true, panelX + 10, panelY + 14, 9, 2);
    drawCursor(graphics, panelX + 8, panelY + 5 + 7 + FontHolder.lineHeight * continueChoice);
    for (int row = 0; row < 2; row++) {
      drawShadowText(graphics, StringTable.texts[193 + row], panelX + 21, panelY + 9 + FontHolder.lineHeight * (firstRow + row), 1);
    }
  }

  /**
   * Caller 3 (the main menu) redraws the background and fades in. Any other caller, such as 10,
   * shows the screen immediately.
   */
  static void openOptions(int caller) {
    optionCursor = 0;
    screenMode = 7;
    GameScreen.optionsCaller = caller;
    optionsPhase = 0;
    resetKeys();
    for (int i = 0; i < 3; i++) {
      optionDescriptions[i] = wrapText(new String(StringTable.texts[169 + i]), FontHolder.font, '\n', 220);
    }
    if (caller == 3) {
      resetScreen();
      drawBackgroundGradient();
      startFade(1, 0);
    }
  }

  static void updateOptions() {
    if (!isFadeFinished()) {
      return;
    }
    if (optionsPhase == 0) {
      handleOptionsKeys();
    } else if (optionsCaller == 3) {
      openMainMenu(false);
    }
  }

  static void handleOptionsKeys() {
    int optionCount = 3;
    if (isKeyPressed(131072)) {
      playSound(26);
      // From caller 10 the game screen and returnState come back at once, with no fade. Otherwise
      // phase 1 waits for the fade out, and then updateOptions reopens the main menu.
      if (optionsCaller == 10) {
        screenMode = 10;
        gameState = returnState;
      } else {
        optionsPhase = 1;
        startFade(2, 0);
      }
      resetKeys();
    } else if (isKeyPressed(24576)) {
      if (optionCursor == 0) {
        cycleVolume(true);
      } else if (optionCursor == 1) {
        saveData[4] = 1 - saveData[4];
        applySetting(4);
        writeSaveData();
      } else {
        DeviceControl.enabled = !DeviceControl.enabled;
        if (DeviceControl.enabled) {
          DeviceControl.trigger((byte) 0, (byte) -1, -1);
        }
      }
      playSound(25);
    } else if (isKeyPressed(4096)) {
      playSound(28);
      // The same wrap-around trick as on the level select, over three rows.
      optionCursor = (optionCount + optionCursor - 1) % optionCount;
    } else if (isKeyPressed(32768)) {
      playSound(28);
      optionCursor = (optionCount + optionCursor + 1) % optionCount;
    }
  }

  static void drawOptions(Graphics graphics) {
    int panelWidth = 200;
    int panelX = (240 - panelWidth) / 2;
    int panelY = 70;
    int valueX = 155;
    int rowCount = 3;
    int panelHeight = 25 + FontHolder.lineHeight * rowCount + 16;
    drawImage(graphics, backgroundImage, 0, 0);
    if (optionsCaller == 10) {
      fillShadedRect(graphics, 0, 0, 240, 240, 4210752, 0);
    }
    drawPanel(graphics, panelX, panelY - 25, panelWidth, panelHeight, 1, true, panelX + 10, panelY + 4, 9, rowCount);
    drawSprite(graphics, 0, 62, 120, 55, 4);
    setColor(graphics, 16777215);
    drawCursor(graphics, panelX + 8, panelY + 2 + FontHolder.lineHeight * optionCursor);
    setColorRgb(graphics, 255, 255, 255);
    for (int row = 0; row < rowCount; row++) {
      drawShadowText(graphics, StringTable.texts[166 + row], panelX + 21, panelY - 1 + FontHolder.lineHeight * row, 1);
      drawShadowText(graphics, getOptionValueText(row), panelX + valueX, panelY - 1 + FontHolder.lineHeight * row, 4);
    }
    // Arrows on both sides of the selected value; the right one is mirrored.
    int arrowOffset = (FontHolder.font.stringWidth(getOptionValueText(optionCursor)) * 1 / 1 >> 1) + 5 + runtimeState[2];
    drawSprite(graphics, 0, 59, panelX + valueX - arrowOffset - 2, panelY + 2 + FontHolder.lineHeight * optionCursor, 4);
    setFlip(1);
    drawSprite(graphics, 0, 59, panelX + valueX + arrowOffset, panelY + 2 + FontHolder.lineHeight * optionCursor, 4);
    // Clears the flip so later sprites are not drawn mirrored.
    setFlip(0);
    int infoWidth = 208;
    int infoHeight = FontHolder.lineHeight * 2 + 16;
    int infoX = 120 - infoWidth / 2;
    int infoY = 175;
    drawPanel(graphics, infoX, infoY + 5, infoWidth, infoHeight, 2, false, 0, 0, 0, 0);
    drawText(graphics, optionDescriptions[optionCursor], infoX + 5, infoY + 8, 1);
  }

  /**
   * Volume 0 and the off state of the second option share labels[11]; a volume from 1 up is shown
   * as its number. An unknown option gives an empty string.
   */
  static String getOptionValueText(int option) {
    String text = new String();
    switch (option) {
      case 0:
        if (saveData[3] == 0) {
          text = StringTable.labels[11];
          break;
        }
        text = new StringBuffer().append(saveData[3]).append("").toString();
        break;
      case 1:
        text = saveData[4] == 1 ? StringTable.labels[12] : StringTable.labels[11];
        break;
      case 2:
        text = DeviceControl.enabled ? StringTable.labels[13] : StringTable.labels[29];
        break;
      default:
        break;
    }
    return text;
  }

  static void drawBackgroundGradient() {
    fillGradient(backgroundGraphics, 0, 0, 240, 240, 141, 141, 141, 113, 73, 59, 1);
  }

  static void openRecords() {
    recordsMode = 1;
    recordsPage = 1;
    initRecordsScreen();
    resetScreen();
  }

  static void initRecordsScreen() {
    screenMode = 8;
    recordsPhase = 0;
    resetKeys();
    drawBackgroundGradient();
    startFade(1, 0);
  }

  /**
   * Unlike the other screens, this one does not wait for the fade before handling keys. Phases 1
   * and 2 both fall back to phase 0.
   */
  static void updateRecords() {
    switch (recordsPhase) {
      case 0:
        handleRecordsKeys();
        break;
      case 1:
        recordsPhase = 0;
        resetKeys();
        break;
      case 2:
        recordsPhase = 0;
        resetKeys();
        break;
      default:
        break;
    }
  }

  static void handleRecordsKeys() {
    if (isKeyPressed(131072)) {
      playSound(26);
      openMainMenu(false);
    }
  }

  /**
   * Rows are 16+lineHeight apart. Mode 0 shows saveData[18+level] plus a second column from
   * saveData[14+level]; mode 1 shows saveData[28+level] only.
   */
  static void drawRecords(Graphics graphics) {
    int panelWidth = FontHolder.charWidth * 9 + 32;
    int panelHeight = 145 + (FontHolder.lineHeight - 16) * 4;
    int panelX = (240 - panelWidth) / 2;
    int panelY = 27;
    int textX = panelX + 5;
    int textY = panelY + 10;
    int columnWidth = 105;
    drawImage(graphics, backgroundImage, 0, 0);
    drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 2, false, 0, 0, 0, 0);
    for (int level = 0; level < 4; level++) {
      int value = recordsMode == 0 ? saveData[18 + level] : saveData[28 + level];
      drawText(graphics, new StringBuffer().append("\u0443\u0440. ").append(StringTable.texts[151 + level]).toString(), textX + 10,
          textY + (16 + FontHolder.lineHeight) * level, 1);
      drawNumber(graphics, 26, textX + 50, textY + (16 + FontHolder.lineHeight) * level + FontHolder.lineHeight, value, 5);
      drawSprite(graphics, 0, 36, textX + 50 + 10, textY + (16 + FontHolder.lineHeight) * level + 2 + FontHolder.lineHeight, 1);
      if (recordsMode == 0) {
        drawNumber(graphics, 26, textX + 120, textY + (16 + FontHolder.lineHeight) * level + FontHolder.lineHeight, saveData[14 + level], 5);
        drawSprite(graphics, 0, 63, textX + 120 + 23, textY + (16 + FontHolder.lineHeight) * level + FontHolder.lineHeight, 2);
      }
    }
  }

  /**
   * Clears saveData 14-21 only; 28-31 are kept.
   */
  static void resetRecords() {
    for (int i = 0; i < 4; i++) {
      saveData[18 + i] = 0;
      saveData[14 + i] = 0;
    }
    writeSaveData();
  }

  static void openHelp() {
    screenMode = 6;
    helpPage = 0;
    helpPages = new String[7];
    helpPage = 0;
    helpPhase = 0;
    drawBackgroundGradient();
    resetKeys();
    resetScreen();
    // The pages must be wrapped before resetHelpScroll measures the current page.
    for (int i = 0; i < helpPages.length; i++) {
      helpPages[i] = wrapText(new String(StringTable.texts[13 + i]), FontHolder.font, '\n', 180);
    }
    resetHelpScroll();
    startFade(1, 0);
  }

  static void resetHelpScroll() {
    helpScroll = 0;
    // The visible text area is 160 pixels high, so a page 250 high can scroll 90, and a shorter
    // page cannot scroll at all.
    helpScrollMax = getTextHeight(helpPages[helpPage]) - 160;
    if (helpScrollMax < 0) {
      helpScrollMax = 0;
    }
  }

  static void updateHelp() {
    if (!isFadeFinished()) {
      return;
    }
    if (helpPhase == 0) {
      handleHelpKeys();
    } else {
      openMainMenu(false);
    }
  }

  static void handleHelpKeys() {
    // Paging wraps over 6 pages, or 7 when hasExtraHelpPage allows it. Scrolling uses isKeyDown,
    // so it repeats every tick while the key is held, whereas page changes need a fresh press.
    int pageCount = hasExtraHelpPage() ? 7 : 6;
    if (isKeyPressed(131072)) {
      helpPhase = 1;
      startFade(2, 0);
      playSound(26);
      resetKeys();
    } else if (isKeyPressed(8192)) {
      playSound(28);
      helpPage = (pageCount + helpPage - 1) % pageCount;
      resetHelpScroll();
    } else if (isKeyPressed(16384)) {
      playSound(28);
      helpPage = (pageCount + helpPage + 1) % pageCount;
      resetHelpScroll();
    } else if (isKeyDown(4096)) {
      helpScroll += FontHolder.lineHeight;
    } else if (isKeyDown(32768)) {
      helpScroll -= FontHolder.lineHeight;
    }
    // The offset stays between -helpScrollMax and 0: more negative moves the text up, and mask
    // 4096 scrolls back toward 0.
    helpScroll = clamp(helpScroll, -helpScrollMax, 0);
  }
}
