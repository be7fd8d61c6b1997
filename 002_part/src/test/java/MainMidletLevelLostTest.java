import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import org.junit.Test;

/** A level whose base is ruined is lost: it shows its result and returns to the main menu. */
public class MainMidletLevelLostTest {
    /** The base's health or type (the map places it first, in slot 0). */
    static int base(String field) {
        return Host.bm(field, 0);
    }

    @Test
    public void aLostLevelReturnsToTheMainMenu() throws Exception {
        // A first start saves the options; then they hold what a phone that has finished table 4
        // has saved: unlockedLevels 5, and speed 2 as the options menu saves it
        String home = Files.createTempDirectory("rms").toString();
        Host.startAnew("MainMidlet", home);
        Host.mainMenu();
        Host.exit();
        Host.saved(home, 3, 5, 5, 2);
        Host.startAnew("MainMidlet", home);
        Host.mainMenu();
        Host.key(Host.FIRE); // Play
        Host.key(Host.FIRE); // New game: the highest row listed, 5, is selected
        assertEquals(263 + 5, Host.option());
        Host.key(Host.FIRE);
        Host.waitFor("map", () -> Host.bm("levelId") == 3, Host.FIRE);
        assertEquals(5, Host.bm("currentTable"));
        // Table 5 leaves buildings' decay on: with '*' held the base runs down to 0 and is
        // removed, which loses the level (state 20)
        while (Host.bm("levelId") != 20) {
            Host.messages();
            if (Host.bm("levelId") == 21) {
                Host.key(Host.FIRE); // the script's objectives screen
            }
            int health = base("unitHealth");
            Host.display().keyPressed('*');
            Host.waitFor("the base runs down", () -> Host.bm("levelId") != 3 || Host.mm("activeMessage") != -1
                    || base("unitHealth") < health - 20, 0);
            Host.display().keyReleased('*');
        }
        assertEquals(-1, base("unitType"));
        Host.waitFor("main menu", () -> Host.of("MainMidlet", "state") == 1 && Host.mm("screenState") == 1
                && Host.mm("menuType") == 4, Host.FIRE);
    }
}
