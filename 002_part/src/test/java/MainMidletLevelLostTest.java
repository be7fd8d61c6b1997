import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A level whose base is lost shows its result and returns to the main menu. */
public class MainMidletLevelLostTest {
    static int mm(String field) {
        return Host.intOf(MainMenu.class, field);
    }

    @Test
    public void aLostLevelReturnsToTheMainMenu() {
        Host.start("MainMidlet");
        Host.waitFor("main menu", () -> mm("menuType") == 4, Host.FIRE);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.waitFor("map", () -> Host.intOf(BattleMenu.class, "levelId") == 3, Host.FIRE);
        // What the removal of a ruined base does (BattleMenu.update, state 5 of type 0)
        BattleMenu.handleCommand(20);
        Host.waitFor("main menu", () -> MainMidlet.state == 1 && mm("screenState") == 1 && mm("menuType") == 4, Host.FIRE);
        assertEquals(4, mm("menuType"));
    }
}
