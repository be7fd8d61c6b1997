import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;

/**
 * Challenges (Play → Challenges, menu 17): notice 45 while locked; once unlocked, levels 100-102
 * start on their maps 10-12.
 */
public class MainMidletChallengeTest {
    static boolean menu(int type) {
        return Host.mm("screenState") == 1 && Host.mm("menuType") == type;
    }

    static void hire() {
        // Hiring is open in the challenges: action menu, Hire (63); state 10 chooses the unit, 11
        // places it on a road cell for 300
        Host.press('#', "menu 11", () -> Host.mm("menuType") == 11);
        Host.press(Host.DOWN, "Hire", () -> Host.option() == 63);
        Host.press(Host.FIRE, "hire", () -> Host.bm("levelId") == 10);
        Host.press(Host.FIRE, "placing", () -> Host.bm("levelId") == 11);
        Host.press(Host.RIGHT, "road", () -> Host.bm("cursorX") == 6);
        int money = Host.mm("totalScore"), hired = Host.bm("buildingCount");
        Host.press(Host.FIRE, "placed", () -> Host.bm("levelId") == 3);
        assertEquals(money - 300, Host.mm("totalScore"));
        assertEquals(hired + 1, Host.bm("buildingCount"));
        // The new unit, kind 6, starts in the middle of cell (6,5) (x, y in 8-bit fixed point) and
        // sets off from there
        byte[] kinds = (byte[]) Host.get(Host.type("BattleMenu"), "entityType");
        int[] xs = (int[]) Host.get(Host.type("BattleMenu"), "entityPixelX");
        int[] ys = (int[]) Host.get(Host.type("BattleMenu"), "entityPixelY");
        int unit = -1;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == 6) {
                unit = i;
            }
        }
        int x = xs[unit] >> 8, y = ys[unit] >> 8;
        assertTrue(x + "," + y, Math.abs(x - (6 * 24 + 12)) < 24 && Math.abs(y - (5 * 24 + 12)) < 24);
    }

    @Test
    public void challengesAreLockedUntilTableEightIsFinishedThenStartOnTheirMaps() throws Exception {
        String home = Files.createTempDirectory("rms").toString();
        Host.startAnew("MainMidlet", home);
        Host.waitFor("main menu", () -> menu(4), Host.FIRE);
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        assertEquals(21, Host.option());
        Host.key(Host.FIRE);
        assertEquals(45, Host.mm("dialogMessage"));
        Host.key(Host.FIRE);
        assertEquals(0, Host.mm("dialogMessage"));
        assertEquals(16, Host.mm("menuType"));

        // The options saved, then holding what finishing table 8 saves (script op 35 in
        // BattleMenu.runScript): unlockedLevels 9 and challengesUnlocked 1; the next start reads
        // them
        Host.key(Host.SOFT2);
        Host.exit();
        Host.saved(home, 3, 9, 8, 1);
        Host.startAnew("MainMidlet", home);
        Host.waitFor("main menu", () -> menu(4), Host.FIRE);
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(17, Host.mm("menuType"));
        assertEquals("[260, 261, 262, 18]", Host.options());
        for (int row = 0; row < 3; row++) {
            int entry = 260 + row;
            if (row > 0) {
                Host.press(Host.FIRE, "Play", () -> menu(16));
                Host.press(Host.DOWN, "Challenges", () -> Host.option() == 21);
                Host.press(Host.FIRE, "challenges", () -> menu(17));
                Host.press(Host.DOWN, "challenge " + row, () -> Host.option() == entry);
            }
            Host.key(Host.FIRE);
            Host.waitFor("challenge " + row, () -> Host.mm("screenState") == 3 && Host.bm("levelId") == 3, Host.FIRE);
            assertEquals(100 + row, Host.bm("currentTable"));
            assertEquals(10 + row, Host.bm("bonusCount")); // the map that op 24 loaded
            assertEquals(50000, Host.mm("totalScore")); // the map's money
            if (row == 0) {
                hire();
            }
            // Quit through the pause menu
            Host.press(Host.SOFT2, "menu 10", () -> Host.mm("menuType") == 10);
            Host.press(Host.UP, "Quit", () -> Host.option() == 36);
            Host.press(Host.FIRE, "dialog 39", () -> Host.mm("dialogMessage") == 39);
            Host.press(Host.FIRE, "main menu", () -> menu(4));
        }
    }
}
