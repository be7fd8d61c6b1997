import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import org.junit.Test;

/**
 * The battle's pause menu (left soft key) as TA2_TD runs it: info, options, close, restart and to
 * title; save and quit is in TA2_TDBattleEntryTest.
 */
public class TA2_TDPauseMenuTest {
    /** Opens the pause menu and moves its cursor to the entry. */
    static void pauseMenuAt(int entry) {
        Host.waitFor("pause menu", () -> Host.screen("screenState") == 15, Host.SOFT1);
        Host.waitFor("entry " + entry, () -> Host.screen("gameIdle") == entry, Host.DOWN);
    }

    @Test
    public void pauseMenuEntriesDoWhatTheySay() throws Exception {
        Host.startAnew("TA2_TD", Files.createTempDirectory("rms").toString());
        TA2_TDBattleEntryTest.startBattle(1);
        TA2_TDBattleTest.placeUnit(Host.RIGHT);

        // Info: the enemy info bar; the left soft key goes back to the menu, confirm to the battle.
        pauseMenuAt(0);
        Host.waitFor("enemy info", () -> Host.screen("screenState") == 3 && Host.screen("state") == 1, Host.FIRE);
        Host.waitFor("menu again", () -> Host.screen("screenState") == 15, Host.SOFT1);
        Host.waitFor("enemy info", () -> Host.screen("screenState") == 3 && Host.screen("state") == 1, Host.FIRE);
        Host.waitFor("battle", () -> Host.screen("screenState") == 9, Host.FIRE);
        // Options: the options screen, back to the menu.
        pauseMenuAt(4);
        Host.waitFor("options", () -> Host.screen("screenId") == 7, Host.FIRE);
        Host.waitFor("menu again", () -> Host.screen("screenId") == 10 && Host.screen("screenState") == 15, Host.SOFT1);
        // Close.
        Host.waitFor("entry 5", () -> Host.screen("gameIdle") == 5, Host.DOWN);
        Host.waitFor("battle", () -> Host.screen("screenState") == 9, Host.FIRE);

        // Restart: confirmed, the stage starts over with its gold and without units.
        pauseMenuAt(2);
        Host.waitFor("restart?", () -> Host.screen("screenState") == 16, Host.FIRE);
        Host.key(Host.UP);
        Host.waitFor("restarted on the roster",
                () -> Host.screen("screenState") == 11 && Host.screen("currentGold") == 40, Host.FIRE);
        assertEquals(-1, TA2_TDBattleEntryTest.ownedUnit());

        // To title: confirmed, the main menu.
        Host.waitFor("battle", () -> Host.screen("screenState") == 9, Host.SOFT1);
        pauseMenuAt(3);
        Host.waitFor("to title?", () -> Host.screen("screenState") == 22, Host.FIRE);
        Host.key(Host.UP);
        Host.waitFor("main menu", () -> Host.screen("screenId") == 3, Host.FIRE);
    }
}
