import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The action menu of a level (menu 11, '#' or fire on an empty cell): each entry starts its mode,
 * backing out returns to the entry (hiring and placing units: MainMidletChallengeTest).
 */
public class MainMidletActionMenuTest {
    static boolean actions(int entry) {
        return Host.mm("screenState") == 2 && Host.mm("menuType") == 11 && Host.option() == entry;
    }

    @Test
    public void eachEntryStartsItsModeAndBackReturnsToIt() {
        Host.newGame();
        Host.waitFor("map", () -> Host.bm("levelId") == 3 && Host.bm("currentTable") == 1, Host.FIRE);

        // Fire on an empty grass cell opens menu 11; 68 closes it
        Host.press(Host.RIGHT, "cursor", () -> Host.bm("cursorX") == 6);
        Host.press(Host.DOWN, "cursor", () -> Host.bm("cursorY") == 6);
        Host.press(Host.FIRE, "menu 11", () -> actions(62));
        assertEquals("[62, 63, 65, 67, 66, 68]", Host.options());
        Host.press(Host.UP, "Close", () -> actions(68));
        Host.press(Host.FIRE, "closed", () -> Host.mm("screenState") == 3 && Host.bm("levelId") == 3);

        // '#' opens it too; each entry starts its mode, and back returns to that entry
        int[][] modes = {{62, 6}, {63, 10}, {65, 13}, {67, 12}, {66, 15}};
        Host.press('#', "menu 11", () -> actions(62));
        for (int[] mode : modes) {
            if (!actions(mode[0])) {
                Host.press(Host.DOWN, "entry " + mode[0], () -> actions(mode[0]));
            }
            Host.press(Host.FIRE, "mode " + mode[1],
                    () -> Host.mm("screenState") == 3 && Host.bm("levelId") == mode[1]);
            Host.press(Host.SOFT2, "back on " + mode[0], () -> actions(mode[0]) && Host.bm("levelId") == 3);
        }
    }
}
