/*
 * Runs a state-driven game screen from static fields shared by every method. updateState runs once
 * per frame: it reads directional input, then dispatches on screenState. setState performs the
 * entry actions for a new state and then refreshes screen tasks. Overlay states save the state
 * they interrupted and return to it when their input handler reports completion. paintScreen picks
 * one of three draw paths from the same screenState. Helpers clamp score and gold, draw numbers
 * and multi-line text, and build bordered panels from corner frames and palette stripes.
 */
import iScreen2.BaseScreen;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so any method can read or change what another method just
 * set.
 */
public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {
  static String[] infoTexts = new String[8];
  public static final int[] percentSteps = {0, 33, 66, 100};
  public static byte[] dataBuffer;
  static String currentText;
  static ByteArrayOutputStream outputBuffer;
  static Image[] images;
  static int[] counters = new int[6];
  static int modeValue;
  static int frameValue;
  public static String[] labelTexts = new String[2];
  static int[][] grid = new int[40][40];
  static int delayCount;
  public static final int[][] iconPositions = {{155, 0}, {177, 0}, {167, 0}, {189, 0}};
  static int coins;
  static Image backgroundImage;
  static Graphics screenGraphics;
  /**
   * Counts frames in state 13; the result panel appears from 16 and confirmation is accepted after
   * 16.
   */
  static int dialogIndex2;
  /**
   * Holds the state to return to when an overlay state closes; setState stores it and updateState
   * writes it back to screenState.
   */
  static int attackPower;
  static int dirX;
  static int dirY;
  static int frameCounter;
  static int pauseTicks;
  static int cursorX3;
  static int animPhase;
  static int screenState;
  /**
   * Accumulates score through addScore, kept within 0..99999999.
   */
  static int bombCount;
  /**
   * Accumulates gold through addGold, kept within 0..99999.
   */
  static int alertTimer;
  static int stageIndex;
  static int[] kindExtras;
  static int[] kindCounts;
  /**
   * In updateStageClear, 0 requires an owned unit before starting and 2 marks a started battle;
   * prepareResults resets it to 1.
   */
  static int battleState;
  /**
   * Reused as an input delay in states 2 and 5: it counts up to 25 frames before a confirm press
   * is accepted.
   */
  static int deathCount;
  /**
   * Reaching 0 or less in state 9 ends the battle as a loss; exactly 20 earns the extra bonus in
   * advanceStage and selects the other sprite in checkStageEnd.
   */
  static int funds;
  static int halfFunds;
  static int dropTypes;
  static int dropCounts;
  static int buyIndex;
  /**
   * Read only on stage 29: 1 marks a goal as met, and 0 adds a message that includes that goal's
   * unitData value.
   */
  static int[] goalFlags = new int[4];
  static int targetsLeft;
  static int copyIndex;
  static boolean autoScroll;
  static boolean gameOver;
  static boolean canContinue;
  static boolean paused;
  static int animTick;
  static boolean flagFading;
  /**
   * Multipliers used in advanceStage: index 0 per stage, 1 per remaining funds, 2 per gold, and 3
   * as a flat bonus when funds equals 20.
   */
  static final int[] bonusValues = {100, 200, 1, 1000, 30};
  public static int selection = 0;
  public static int bestScore;
  public static int panelOffset;
  /**
   * For each panel type, the first four entries are the top-left, top-right, bottom-left and
   * bottom-right corner frames used by drawPanel.
   */
  public static final int[][] buttonFrames = {{10, 11, 12, 13}, {2, 3, 4, 5}, {14, 15, 16, 17}, {6, 7, 8, 9},
          {2, 3, 18, 19, 20, 21}};
  /**
   * Six colours per panel type, used by drawPanel in order for the outer edge, two inner highlight
   * rows, the shadow and bottom edges, and the fill.
   */
  public static final int[][] palette1 = {{7226160, 11698720, 10902341, 4925465, 2626314, 9977142},
          {1717070, 4364704, 3634057, 1908513, 200206, 3301759},
          {13474399, 16777149, 16769681, 8084529, 4008715, 14668438},
          {1717070, 4364704, 3634057, 1908513, 200206, 3301759}};
  public static final int[][] palette2 = {{5780252, 2565411, 9520183, 8866356, 5713190},
          {1651792, 1908513, 3634314, 3302016, 1651792}};
  /**
   * A value of 1 in column 1 marks an owned unit for hasOwnedUnit; prepareResults resets only the
   * first 128 rows.
   */
  public static int[][] cellData = new int[321][36];
  public static boolean[] unitFlags = new boolean[14];
  public static int[][] unitStats = new int[14][3];
  public static int turn;
  public static int layer;
  public static int bottomBound;
  public static int animPhase2;
  public static int[][] points = new int[16][2];
  static final int[] orderTable = {2, 0, 3};
  static int[][] cellLinks = new int[321][];
  public static int columnCount;
  public static int charIndex;
  public static int pageIndex = 0;
  public static int messageFade = 0;
  static int waitTime;
  static int areaIndex;
  public static String[] titleTexts = new String[2];
  static final int[] iconFrames = {126, 141, 123, 122, 124, 125};
  static final int[] effectFrames = {21, 22, 23, 24, 25, 26};
  public static int[] slotValues = new int[8];
  public static int effectTimer;
  public static final int[] frameSequence = {0, 1, 0, 2, 3, 4, 0, 1, 3};
  public static int listOffset;
  public static int scrollOffset;
  public static int activeIndex;
  public static final int[] unitOffsets = {0, 7, 1, 5};
  public static final int[] buttonIcons = {144, 145, 124, 146};
  static boolean optionFlag;
  static String[] menuTexts = new String[4];
  static int cursorY;
  static int animFrame;
  static int waitCounter;
  /**
   * restoreUnits reads six 128-entry blocks starting at offsets 36, 164, 292, 420, 548 and 676,
   * and index 12 is compared with stageIndex+1 when progress is saved.
   */
  static int[] saveData = new int[805];
  public static GameScreen instance;
  public static Image backBuffer;
  public static Graphics screenGraphics2;

  /**
   * Only state 9 can end a battle. Funds are checked first, so if funds and targets are both
   * exhausted, the loss state 12 wins. Each counter is clamped to 0 before the switch.
   */
  static boolean checkBattleEnd() {
    if (screenState != 9) {
      return false;
    }

    if (funds <= 0) {
      funds = 0;

      setSprite(120, -30, 0, 0, 40, 2);

      setState(12);

      endBattle();

      return true;
    }

    if (targetsLeft <= 0) {
      targetsLeft = 0;

      setState(13);

      return true;
    }

    return false;
  }

  /**
   * Slot i is restored only when its 164 block entry is 1. Each field is read 128 entries apart;
   * for example, slot 5 reads indices 41, 169, 297, 425, 553 and 681. The 420 and 548 values are
   * also passed to markCell.
   */
  static void restoreUnits() {
    for (int i = 0; i < 128; i++) {
      if (saveData[164 + i] == 1) {
        placeUnit(i, saveData[36 + i], saveData[164 + i], saveData[292 + i], saveData[420 + i], saveData[548 + i], saveData[676 + i]);

        markCell(saveData[420 + i], saveData[548 + i]);
      }
    }

    columnCount = 1;
  }

  static void idle() {
  }

  /**
   * A full init clears messages and unit objects before spawnWave, so a new wave does not mix with
   * the previous one. Any failure while repainting the background is swallowed.
   */
  public static void enterStage(boolean fullInit) {
    copyIndex = 0;
    cursorX3 = 0;

    if (fullInit) {
      resetMessages();
      clearUnitObjects();
    }

    spawnWave();

    try {
      paintBackground(screenGraphics);
    } catch (Throwable e) {
    }
  }

  public static void paintScreen(Graphics g, boolean hasOverlay) {
    int selectColor = 1;

    try {
      // Menu and dialog states draw over the saved backBuffer snapshot, dim it with a filled area,
      // and return early so the board is not drawn again underneath.
      if ((screenState == 15) || (screenState == 16) || (screenState == 22) || (screenState == 21) || (screenState == 20)) {
        drawImage(g, backBuffer, 0, 0);

        drawFilledArea(g, 0, 0, 240, 240, 4210752, 0);

        switch (screenState) {
          case 15:
            drawMenu(g);

            break;
          case 16:
            drawMenuItem(g, 0);

            break;
          case 21:
            drawMenuItem(g, 1);

            break;
          case 22:
            drawMenuItem(g, 2);

            break;
          case 20:
            drawDialog(g);

            break;
        }

        return;
      }

      // The roster and battle menu also reuse the snapshot, but without dimming, and then draw the
      // top panel, messages, ticker and cursor over it.
      if ((screenState == 11) || (screenState == 17)) {
        drawImage(g, backBuffer, 0, 0);

        switch (screenState) {
          case 11:
            drawUnitRoster(g);

            break;
          case 17:
            drawBattleMenu(g);

            break;
        }

        if (2 <= screenState) {
          drawTopPanel(g);

          drawMessages(g);

          drawTicker(g);

          paintCursor(g);
        }

        return;
      }

      // Full board path: draw order sets the layering, so later calls such as the footer, top
      // panel and tooltip appear above the board objects.
      drawFullScreen(g);

      drawImage(g, backgroundImage, 0, 0);

      drawSidePanel(g);

      if (2 <= screenState) {
        drawMessages(g);

        drawTicker(g);
      }

      paintSelectionRing(g);

      drawLine(g, 0, 0, 240, 205);

      // hasOverlay is true when updateStageClear paints into screenGraphics2 before opening the
      // battle menu, so the snapshot leaves out the base and the cursor.
      if (!hasOverlay) {
        paintBase(g);
      }

      paintDrawObjects(g);

      paintFooter(g);

      drawTopPanel(g);

      drawMessages(g);

      drawTicker(g);

      drawFullScreen(g);

      paintUnitTooltip(g);

      // In these states the cursor is drawn before the state's own panel; the check after the
      // switch draws it afterwards for the other states.
      if (((screenState == 10) || (screenState == 3) || (screenState == 18) || (screenState == 13) || (screenState == 5)) && !hasOverlay) {
        paintCursor(g);
      }

      switch (screenState) {
        case 2:
          if ((saveData[12] == 0) && (animPhase == 0)) {
            drawCard(g, 0);
          }

          // Clearing selectColor stops the later cursor pass in state 2.
          selectColor = 0;

          break;
        case 3:
          drawBar(g);
          drawUnitPanel(g);

          break;
        case 10:
          paintUpgradePanel(g);

          break;
        case 5:
          drawCard(g, stageIndex + 1);

          break;
        case 18:
          drawMenuItem(g, 3);

          break;
        case 13:
          if (16 <= dialogIndex2) {
            drawResultPanel(g, 0);
          }

          break;
        case 12:
        case 14:
          drawScreen(g, screenState);

          break;
      }

      if ((selectColor != 0) && (screenState != 10) && (screenState != 3) && (screenState != 18) && (screenState != 13) && (screenState != 12) && (screenState != 14) && (screenState != 5) && !hasOverlay) {
        paintCursor(g);
      }

      // State 19 layers the backdrop and board overlay on top of the finished frame.
      if (screenState == 19) {
        drawLine(g, 0, 0, 240, 205);

        drawBackdrop(g);

        drawBoardOverlay(g);

        drawFullScreen(g);
      }

      if ((screenState == 10) || (screenState == 19)) {
        drawTopPanel(g);

        drawMessages(g);

        drawTicker(g);
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Direction is cleared every frame and set only on a fresh press. When both keys of an axis are
   * newly pressed, the first branch wins, giving -1.
   */
  public static void readDirection() {
    dirX = 0;
    dirY = 0;

    if (isJustPressed(8192)) {
      dirX = -1;
    } else if (isJustPressed(16384)) {
      dirX = 1;
    }

    if (isJustPressed(4096)) {
      dirY = -1;
    } else if (isJustPressed(32768)) {
      dirY = 1;
    }
  }

  /**
   * Runs the entry actions for the new state, then always calls updateScreenTasks, including after
   * any nested setState has already run its own.
   */
  public static void setState(int next) {
    int prev = screenState;

    screenState = next;

    switch (screenState) {
      case 4:
        // When checkStageEnd has already switched state, nothing else happens; otherwise control
        // falls through to advance stageIndex and enter the next stage.
        if (checkStageEnd()) {
          break;
        }
        // otherwise falls through and moves on to the next stage
      case 6:
        stageIndex++;
      // State 7 re-enters the current stage without incrementing stageIndex.
      case 7:
        enterStage(true);
        startBattle(-1, stageIndex);

        if (stageIndex == 20) {
          refreshMenu();
        }

        break;
      case 8:
        if (columnCount == 0) {
          addMessage(StringTable.messages[1]);
        }

        columnCount = 1;
        messageFade = 0;
        charIndex = 0;
        // Switches straight to 9 without a second setState, so state 9 has no entry action of its
        // own.
        screenState = 9;

        break;
      case 10:
      case 11:
      case 15:
      case 16:
      case 17:
      case 18:
      case 21:
        // The interrupted state is recorded only when the previous state is not in this list, so
        // chained overlays still return to the original state. For example, going 9 to 15 to 21
        // leaves attackPower at 9.
        if ((prev != 10) && (prev != 11) && (prev != 15) && (prev != 17) && (prev != 18) && (prev != 21) && (prev != 22)) {
          attackPower = prev;
        }

        break;
      case 12:
      case 14:
        // Re-entering the same state does not score the stage twice.
        if (prev != screenState) {
          advanceStage();
        }

        break;
      case 13:
        prepareResults();

        break;
      case 20:
        flagFading = false;
        // Gives state 20 a 40-frame countdown before the game restarts.
        animTick = 40;

        break;
      default:
        break;
    }

    updateScreenTasks();
  }

  /**
   * Per-frame logic. Any exception is swallowed, so a failing frame simply ends early and the next
   * frame runs normally.
   */
  public static void updateState() {
    try {
      frameCounter++;

      readDirection();

      updateMessageQueue();

      switch (screenState) {
        case 0:
          startFade(1, 0);
          setState(1);

          break;
        case 1:
          if (isFadeDone()) {
            setState(2);
          }

          break;
        case 2:
          // While saveData[12] and animPhase are both 0, the screen waits 25 frames and then a
          // confirm press, records 1 at index 12 and saves. Otherwise the battle starts at once.
          if (saveData[12] == 0 && animPhase == 0) {
            deathCount++;
            if (deathCount >= 25) {
              deathCount = 25;
              if (isJustPressed(65536)) {
                saveData[12] = 1;
                saveRecords();
                startBattle(-1, stageIndex);
                playSoundOnce(25);
              }
            }
            break;
          }
          startBattle(-1, stageIndex);
          playSoundOnce(25);
          break;
        case 3:
          updateBar();
          updateMenu();

          break;
        case 5:
          deathCount++;

          if (deathCount >= 25) {
            deathCount = 25;

            if (isJustPressed(65536)) {
              playSoundOnce(25);

              setState(6);
            }
          }

          break;
        case 9:
          updateStageClear();

          break;
        case 10:
          handleCameraInput();

          // Closing an overlay writes attackPower back directly instead of calling setState, so
          // the returning state's entry actions do not run again.
          if (handleUpgradeInput()) {
            setViewMode(0);

            screenState = attackPower;

            updateScreenTasks();
          }

          break;
        case 11:
          handleCameraInput();

          if (handleBattleInput()) {
            columnCount = 1;

            screenState = attackPower;

            updateScreenTasks();
          }

          break;
        case 12:
        case 14:
          updateSprite();

          if (isJustPressed(65536) && isFinished()) {
            playSoundOnce(25);

            resetDrawObjects();

            startGame(true);
          }

          break;
        case 13:
          // On the first counted frame, sound 3 is stopped and restarted after a short pause.
          if (dialogIndex2 == 1) {
            stopSound(3, false);

            pauseMillis(20);

            playSound(3, 35, false);
          }

          dialogIndex2++;

          updateDrawObjects();

          if ((16 < dialogIndex2) && isJustPressed(65536)) {
            playSoundOnce(25);

            setState(4);
          }

          break;
        case 15:
          if (handleInput()) {
            setViewMode(0);

            screenState = attackPower;

            updateScreenTasks();
          }

          break;
        case 16:
          if (handleMenuInput(0)) {
            setViewMode(0);

            screenState = attackPower;

            updateScreenTasks();
          }

          break;
        case 21:
          if (handleMenuInput(1)) {
            setViewMode(0);

            screenState = attackPower;

            updateScreenTasks();
          }

          break;
        case 22:
          if (handleMenuInput(2)) {
            setViewMode(0);

            screenState = attackPower;

            updateScreenTasks();
          }

          break;
        case 17:
          handleCameraInput();

          if (handleOptionInput()) {
            columnCount = 1;

            screenState = attackPower;

            updateScreenTasks();
          }

          break;
        case 18:
          if (handleMenuInput(3)) {
            setViewMode(0);

            screenState = attackPower;

            updateScreenTasks();

            // After the menu closes, gameOver moves on to state 19, and a paused game clears
            // canContinue.
            if (gameOver) {
              setState(19);
            }

            if (paused) {
              canContinue = false;
            }
          }

          break;
        case 19:
          updateParticles();

          updateEffects();

          break;
        case 20:
          // The save reset and progress packing run once, on the first frame, guarded by
          // flagFading. The game restarts when animTick, which counts down from 40, reaches 0.
          if (!flagFading) {
            flagFading = true;

            resetSaveData();

            packProgress();
          }

          animTick -= 1;

          if ((animTick <= 0) && flagFading) {
            startGame(true);
          }

          break;
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Settles a won stage: it halves the remaining funds and grants that percentage of current gold.
   * For example, gold 200 and funds 15 give halfFunds 7 and a gain of 200*7/100 = 14. dropTypes
   * keeps the gold value from before the gain.
   */
  static void prepareResults() {
    clearEffects();
    setViewMode(0);
    canContinue = false;
    autoScroll = false;
    paused = false;
    dropTypes = alertTimer;
    battleState = 1;
    halfFunds = funds / 2;
    dialogIndex2 = 0;
    deathCount = 0;

    addGold(alertTimer * halfFunds / 100);

    // Stage 29 reports met goals first and then unmet ones; the texts index is offset by 29 so
    // that goals 0..2 map to 110..112.
    if (stageIndex == 29) {
      int stride = 3;

      for (int goal = 0; goal < 3; goal++) {
        if (goalFlags[goal] == 1) {
          addMessage(new StringBuffer().append(StringTable.texts[81 + goal + 29]).append(StringTable.messages[2]).toString());
        }
      }

      for (int goal = 0; goal < 3; goal++) {
        if (goalFlags[goal] == 0) {
          addMessage(new StringBuffer().append(StringTable.texts[81 + goal + 29]).append(StringTable.messages[4]).append(unitData[goal + 29][7])
                  .append(StringTable.messages[3]).toString());
        }
      }
    } else {
      int stride = 2;

      // sampleIndices rows hold pairs, and the first value of each pair is the unit kind. A second
      // message is added only when that kind earned extras.
      for (int entry = 0; entry < sampleIndices[stageIndex].length / stride; entry++) {
        int kind = sampleIndices[stageIndex][entry * stride];

        addMessage(new StringBuffer().append(StringTable.messages[5]).append(kindCounts[kind]).append(StringTable.messages[6]).append(StringTable.texts[81 + kind]).toString());

        if (kindExtras[kind] != 0) {
          addMessage(new StringBuffer().append(StringTable.texts[81 + kind]).append(StringTable.messages[4]).append(kindExtras[kind]).append(StringTable.messages[3]).toString());
        }
      }

      for (int cell = 0; cell < 128; cell++) {
        resetCell(cellData[cell]);
      }
    }

    // Per-kind tallies are cleared so the next stage starts counting from zero.
    fillArray(kindCounts, 0);
    fillArray(kindExtras, 0);
  }

  /**
   * Records gold and the previous score, and restarts the score from coins. A loss (state 12)
   * counts only stageIndex stages; a win counts stageIndex+1 and unlocks. For example, a win at
   * stage 4 with funds 10 and gold 50 gives 5*100+10*200+50*1 = 2550, plus 1000 if funds equals
   * 20.
   */
  static void advanceStage() {
    refreshMenu();
    dropTypes = alertTimer;
    dropCounts = bombCount;
    bombCount = coins;
    int total;

    if (screenState == 12) {
      total = (stageIndex + 0) * bonusValues[0]
              + funds * bonusValues[1]
              + dropTypes * bonusValues[2];

      addMessage(StringTable.messages[7]);

    } else {
      unlockStage(animPhase);

      total = (stageIndex + 1) * bonusValues[0]
              + funds * bonusValues[1]
              + dropTypes * bonusValues[2];
    }

    if (funds == 20) {
      total += bonusValues[3];
    }

    addScore(total);
    updateRecord(animPhase, bombCount);
  }

  /**
   * Returns true once it has switched state itself. The last index of sampleIndices goes to state
   * 14. Otherwise, with animPhase 0 and stageIndex 0 or 1, reaching the next stage equal to
   * saveData[12] raises and saves it, then shows state 5.
   */
  static boolean checkStageEnd() {
    dialogIndex2 = 0;

    addBonus();

    if ((sampleIndices.length - 1) <= stageIndex) {
      if (funds == 20) {
        setSprite(-65, 48, 50, 0, 40, 3);
      } else {
        setSprite(120, 48, 0, 0, 40, 1);
      }

      setState(14);

      return true;
    }

    if ((animPhase == 0) && ((stageIndex + 1) == saveData[12]) && (stageIndex <= 1)) {
      saveData[12]++;

      saveRecords();

      setState(5);

      return true;
    }

    return false;
  }

  /**
   * Battle logic for state 9. Nothing runs until the fade ends, and the battle-menu path returns
   * early every frame while animPhase2 is 1.
   */
  static void updateStageClear() throws Throwable {
    if (!isFadeDone()) {
      return;
    }

    if (gameOver) {
      gameOver = false;

      applySkill(buyIndex);
    }

    if (canContinue && (bottomBound < 0)) {
      pauseTicks++;
    }

    if (animPhase2 == 1) {
      paintScreen(screenGraphics2, true);

      openBattleMenu();

      return;
    }

    // With bottomBound negative this press opens the menu; otherwise it sets bottomBound to -1 and
    // returns without running the rest of the frame.
    if (isJustPressed(131072)) {
      if (0 > bottomBound) {
        initMenu();
      } else {
        playSoundOnce(26);

        bottomBound = -1;

        updateScreenTasks();
      }

      return;
    }

    if (isJustPressed(262144) && (0 > bottomBound)) {
      if (battleState == 0) {
        if (!hasOwnedUnit()) {
          addMessage(StringTable.messages[8]);
          addMessage(StringTable.messages[1]);

          paintScreen(screenGraphics2, true);

          openBattleMenu();

          return;
        }

        battleState = 2;
      }

      // Each press toggles the pair: paused takes the old canContinue, then canContinue flips.
      // Starting from false, one press gives paused false and canContinue true (enabling
      // autoScroll); the next press gives paused true and canContinue false.
      battleState = 2;
      paused = canContinue;
      canContinue = !canContinue;

      if (canContinue) {
        autoScroll = true;
      }

      updateScreenTasks();
    }

    handleCameraInput();

    if (!paused) {
      updateDrawObjects();

      // Holding this key runs four object updates per frame instead of one.
      if (isPressed(1)) {
        updateDrawObjects();
        updateDrawObjects();
        updateDrawObjects();
      }
    }

    handleTap();
  }

  /**
   * Scans all 321 rows and stops at the first owned unit; it returns false only if none has 1 in
   * column 1.
   */
  public static boolean hasOwnedUnit() {
    for (int i = 0; i < 321; i++) {
      if (cellData[i][1] == 1) {
        return true;
      }
    }

    return false;
  }

  public static void addScore(int points) {
    // Negative points are clamped to 0, so the score never drops.
    points = clamp(points, 0, 99999999);
    bombCount = clamp(bombCount + points, 0, 99999999);
  }

  public static void addGold(int gold) {
    // The change is limited to ±99999 and the total stays within 0..99999, so an overspend stops
    // at 0.
    gold = clamp(gold, -99999, 99999);
    alertTimer = clamp(alertTimer + gold, 0, 99999);
  }

  /**
   * -2147483648 has no positive int counterpart and comes back unchanged.
   */
  public static int absValue(int val) {
    if (val < 0) {
      val = -1 * val;
    }

    return val;
  }

  /**
   * Draws width+1 digits from the most significant, starting with exp = 10^width and skipping
   * leading zeros. The value x plus the digit fills the argument slot that drawCenterLabel uses
   * for a frame number, and y advances by 7 per digit. For example, value 305 with width 2 draws
   * 3, 0, 5. Negative values draw nothing, and values of 10^(width+1) or more make the first digit
   * exceed 9.
   */
  public static void drawNumber(Graphics g, int x, int y, int frame, int value, int width) {
    int exp = 1;
    boolean hasDigit = false;

    for (int i = 0; i < width; i++) {
      exp *= 10;
    }

    if (0 <= value) {
      for (int i = 0; i < width + 1; i++) {
        int digit = value / exp;
        value -= digit * exp;
        exp /= 10;

        if (digit != 0) {
          hasDigit = true;
        }

        if (hasDigit) {
          drawAnchoredFrame(g, 0, x + digit, y, frame, 1);

          y += 7;
        }
      }

      // A value of 0 sets no digit in the loop, so a single zero frame is drawn here.
      if (!hasDigit) {
        drawAnchoredFrame(g, 0, x, y, frame, 1);
      }
    }
  }

  /**
   * Draws from the least significant digit, with y falling by 8 per digit. For example, 47 draws 7
   * at y and 4 at y-8; 0 draws one 0; negative values draw nothing.
   */
  public static void drawDigits(Graphics g, int x, int y, int frame, int value, int width) {
    if (0 <= value) {
      do {
        int digit = value / 10;

        drawAnchoredFrame(g, 0, x + (value - digit * 10), y, frame, 1);

        if (value < 10) {
          break;
        }

        value = digit;
        y -= 8;
      } while (true);
    }
  }

  static int drawCenteredText(Graphics g, String text, int x, int y, int color) {
    return drawShadowText(g, text, x, y, color, 16777215);
  }

  /**
   * Draws a black pass at x+1, then the pass coloured by shadow at x on top. The returned line
   * count comes from the second pass.
   */
  static int drawShadowText(Graphics g, String text, int x, int y, int color, int shadow) {
    setColorRgb(g, 0, 0, 0);
    drawWrappedText(g, text, x + 1, y, color, 0, -1);
    setColorHex(g, shadow);
    return drawWrappedText(g, text, x, y, color, 0, -1);
  }

  static int drawTextColored(Graphics g, String text, int x, int y, int color) {
    setColorRgb(g, 69, 40, 39);
    return drawWrappedText(g, text, x, y, color, 0, -1);
  }

  static int drawTextPlain(Graphics g, String text, int x, int y, int color) {
    return drawWrappedText(g, text, x, y, color, 0, -1);
  }

  /**
   * Splits at '\n'; a backslash is used as a break only when no later newline exists. Lines before
   * firstLine are counted but not drawn, and a negative maxLines removes the limit. Empty segments
   * still advance y by one line. For example, "ab\ncd" returns 2.
   */
  static int drawWrappedText(Graphics g, String text, int x, int y, int color, int firstLine, int maxLines) {
    int lineCount = 0;
    int lineIndex = 0;
    int linesDrawn = 0;
    int hasNewline = 1;

    do {
      int nextNewline = text.indexOf('\n', lineIndex);
      int nextBackslash = text.indexOf('\\', lineIndex);
      int lineEnd;

      if (nextNewline != -1) {
        lineEnd = nextNewline;
      } else if (nextBackslash != -1) {
        lineEnd = nextBackslash;
      } else {
        lineEnd = text.length();
        hasNewline = 0;
      }

      if ((firstLine <= lineCount) && ((maxLines < 0) || (linesDrawn < maxLines))) {
        if (lineIndex < lineEnd) {
          String segment = text.substring(lineIndex, lineEnd);

          drawText(g, segment, x, y, color);

          // Only the final segment records where the text ended, its right edge in bestScore and
          // its row in panelOffset.
          if (hasNewline == 0) {
            bestScore = x + FontHolder.font.stringWidth(segment) * 1 / 1;
            panelOffset = y;
          }
        }

        y += FontHolder.fontHeight + 1;
        linesDrawn++;
      }

      lineIndex = lineEnd + 1;
      lineCount++;
    } while (hasNewline != 0);

    return lineCount;
  }

  static void drawCenterLabel(Graphics g, int centerX, int y) {
    // Centres the 14-pixel frame 65 within a text line; for example, a fontHeight of 18 shifts it
    // down by 2.
    drawAnchoredFrame(g, 0, 65, centerX, y + (FontHolder.fontHeight - 14) / 2, 1);
  }

  static void drawCursorAt(Graphics g, int tx, int ty, int x, int y) throws Throwable {
    // Picks the 15x15 cell in column tx and row ty of sheet 5.
    drawFrameBlock(g, 5, tx, x, y, ty * 15, 0, 15, 15, 1);
  }

  public static void drawDirArrow(Graphics g, int x, int y, int dx, int dy) throws Throwable {
    // A slope test avoids division: |dx|*92 < |dy|*38 means |dy| exceeds about 2.4 times |dx|,
    // which selects the vertical frame. The mirrored test selects horizontal, and anything between
    // uses the diagonal frame. For example, (1,5) is vertical and (3,3) is diagonal. (0,0) draws
    // nothing.
    if ((absValue(dx) * 92) < (absValue(dy) * 38)) {
      if (dy < 0) {
        setDrawMode(3);
      }

      drawFrameBlock(g, 3, 0, x - 7, y - 7, 15, 0, 15, 15, 1);

      if (dy < 0) {
        setDrawMode(0);
      }
    } else if ((absValue(dy) * 92) < (absValue(dx) * 38)) {
      if (dx < 0) {
        setDrawMode(5);
      } else {
        setDrawMode(4);
      }

      drawFrameBlock(g, 3, 0, x - 7, y - 7, 15, 0, 15, 15, 1);
      setDrawMode(0);
    } else if ((dx != 0) || (dy != 0)) {
      boolean flipped = true;

      if (0 < dx) {
        if (dy < 0) {
          setDrawMode(3);
        } else {
          setDrawMode(4);
        }
      } else if (dy < 0) {
        setDrawMode(5);
      } else {
        flipped = false;
      }

      drawFrameBlock(g, 3, 0, x - 7, y - 7, 0, 0, 15, 15, 1);

      // Mode 0 is restored only when it was changed, which leaves the default diagonal case
      // untouched.
      if (flipped) {
        setDrawMode(0);
      }
    }
  }

  static void drawPanel(Graphics g, int x, int y, int width, int height, int type, boolean hasLabel, int labelX, int labelY, int labelW, int labelH) {
    // Any nonzero labelW is replaced by the font height before the tick marks are drawn.
    int midY = labelY + (FontHolder.fontHeight - 14) / 2;

    if (labelW != 0) {
      labelW = FontHolder.fontHeight;
    }

    try {
      int topW;
      int topH;
      int bottomW;
      int bottomH;

      if (type != 3) {
        topW = getImageWidth(0, buttonFrames[type][0]);
        topH = getImageHeight(0, buttonFrames[type][0]);
        bottomW = getImageWidth(0, buttonFrames[type][2]);
        bottomH = getImageHeight(0, buttonFrames[type][2]);
      } else {
        topW = getImageWidth(0, buttonFrames[type][0]);
        topH = getImageHeight(0, buttonFrames[type][0]);
        bottomW = getImageWidth(0, buttonFrames[type][2]);
        bottomH = getImageHeight(0, buttonFrames[type][2]);
      }

      // The inner size is what the corners leave; for example, width 100 with corners 10 and 12
      // wide gives innerW 78.
      int innerW = width - topW - bottomW;
      int innerH = height - topH - bottomH;

      drawAnchoredFrame(g, 0, buttonFrames[type][0], x, y, 1);
      drawAnchoredFrame(g, 0, buttonFrames[type][1], x + topW + innerW, y, 1);
      drawAnchoredFrame(g, 0, buttonFrames[type][2], x, y + height - bottomH, 1);
      drawAnchoredFrame(g, 0, buttonFrames[type][3], x + topW + innerW, y + height - bottomH, 1);

      // The edges are built from one-pixel stripes, darkening toward the right and bottom, before
      // the fill covers the centre and the gaps beside the corners.
      setColorHex(g, palette1[type][0]);
      drawClippedRect(g, x + topW, y, innerW, 1);
      drawClippedRect(g, x, y + topH, 1, innerH);
      drawClippedRect(g, (x + width) - 4, y + topH, 1, innerH);
      drawClippedRect(g, x + topW, (y + height) - 4, innerW, 1);

      setColorHex(g, palette1[type][1]);
      drawClippedRect(g, x + topW, y + 1, innerW, 1);
      drawClippedRect(g, x + 1, y + topH, 1, innerH);

      setColorHex(g, palette1[type][2]);
      drawClippedRect(g, x + topW, y + 2, innerW, 1);
      drawClippedRect(g, x + 2, y + topH, 1, innerH);

      setColorHex(g, palette1[type][3]);
      drawClippedRect(g, (x + width) - 3, y + topH, 1, innerH);
      drawClippedRect(g, x + topW, (y + height) - 3, innerW, 1);

      setColorHex(g, palette1[type][4]);
      drawClippedRect(g, (x + width) - 2, y + topH, 2, innerH);
      drawClippedRect(g, x + topW, (y + height) - 2, innerW, 2);

      setColorHex(g, palette1[type][5]);
      drawClippedRect(g, x + topW, y + topH, innerW, innerH);

      drawClippedRect(g, x + topW, y + 3, innerW, topH - 3);
      drawClippedRect(g, x + topW, y + topH + innerH, innerW, bottomH - 4);
      drawClippedRect(g, x + 3, y + topH, topW - 3, innerH);
      drawClippedRect(g, x + topW + innerW, y + topH, topW - 4, innerH);

      // Type 3 adds a two-line divider 19 and 20 pixels below the top.
      if (type == 3) {
        setColorRgb(g, 29, 31, 33);
        drawClippedRect(g, x + topW, y + 19, innerW, 1);

        setColorHex(g, palette1[type][0]);
        drawClippedRect(g, x + topW, y + 20, innerW, 1);
      }

      // Tick marks are drawn only for types 0, 1 and 3; type 0 uses variant 0 and the others use
      // variant 1.
      if (hasLabel) {
        if (0 == type) {
          drawTickMarks(g, labelX, midY, labelW, labelH, 0);
        } else if ((type == 1) || (type == 3)) {
          drawTickMarks(g, labelX, midY, labelW, labelH, 1);
        }
      }
    } catch (Throwable exception) {
    }
  }

}
