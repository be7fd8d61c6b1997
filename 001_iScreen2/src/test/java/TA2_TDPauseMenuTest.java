import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import org.junit.Test;

/**
 * The battle's pause menu (left soft key) as TA2_TD runs it: info, options, close, restart and to
 * title; save and quit is in TA2_TDBattleEntryTest.
 */
public class TA2_TDPauseMenuTest {
    static int get(String name) {
        return TA2_TDBattleEntryTest.get(name);
    }

    /** Opens the pause menu and moves its cursor to the entry. */
    static void pauseMenuAt(int entry) {
        Host.waitFor("pause menu", () -> get("screenState") == 15, Host.SOFT1);
        Host.waitFor("entry " + entry, () -> get("gameIdle") == entry, Host.DOWN);
    }

    @Test
    public void pauseMenuEntriesDoWhatTheySay() throws Exception {
        Host.startAnew("TA2_TD", Files.createTempDirectory("rms").toString());
        TA2_TDBattleEntryTest.startBattle(1);
        TA2_TDBattleTest.placeUnit(Host.RIGHT);

        // Info: the enemy info bar; the left soft key goes back to the menu, confirm to the battle.
        pauseMenuAt(0);
        Host.waitFor("enemy info", () -> get("screenState") == 3 && get("state") == 1, Host.FIRE);
        Host.waitFor("menu again", () -> get("screenState") == 15, Host.SOFT1);
        Host.waitFor("enemy info", () -> get("screenState") == 3 && get("state") == 1, Host.FIRE);
        Host.waitFor("battle", () -> get("screenState") == 9, Host.FIRE);
        // Options: the options screen, back to the menu.
        pauseMenuAt(4);
        Host.waitFor("options", () -> get("screenId") == 7, Host.FIRE);
        Host.waitFor("menu again", () -> get("screenId") == 10 && get("screenState") == 15, Host.SOFT1);
        // Close.
        Host.waitFor("entry 5", () -> get("gameIdle") == 5, Host.DOWN);
        Host.waitFor("battle", () -> get("screenState") == 9, Host.FIRE);

        // Restart: confirmed, the stage starts over with its gold and without units.
        pauseMenuAt(2);
        Host.waitFor("restart?", () -> get("screenState") == 16, Host.FIRE);
        Host.key(Host.UP);
        Host.waitFor("restarted on the roster", () -> get("screenState") == 11 && get("alertTimer") == 40, Host.FIRE);
        assertEquals(-1, TA2_TDBattleEntryTest.ownedUnit());

        // To title: confirmed, the main menu.
        Host.waitFor("battle", () -> get("screenState") == 9, Host.SOFT1);
        pauseMenuAt(3);
        Host.waitFor("to title?", () -> get("screenState") == 22, Host.FIRE);
        Host.key(Host.UP);
        Host.waitFor("main menu", () -> get("screenId") == 3, Host.FIRE);
    }
}
