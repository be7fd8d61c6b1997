import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Part 1 starts in MicroEmulator: loading screen, then the main menu, whose cursor the keys move. */
public class TA2_TDStartTest {
    @Test
    public void loadsToTheMainMenuAndMovesThroughIt() {
        Host.start("TA2_TD");
        List<Integer> seen = new ArrayList<Integer>();
        Host.waitFor("main menu", () -> {
            if (!seen.contains(GameScreen.screenId)) {
                seen.add(GameScreen.screenId);
            }
            return GameScreen.screenId == 3 && GameScreen.menuPhase == 1;
        }, 0);
        // The loading screen (2) shows before the menu.
        assertEquals(3, seen.get(seen.size() - 1).intValue());
        assertEquals(true, seen.indexOf(2) >= 0);
        assertEquals(0, GameScreen.menuCursor);
        // The menu ignores keys for a few frames after it opens.
        Host.waitFor("cursor on the second item", () -> GameScreen.menuCursor == 1, Host.DOWN);
        Host.key(Host.DOWN);
        assertEquals(2, GameScreen.menuCursor);
        Host.key(Host.UP);
        assertEquals(1, GameScreen.menuCursor);
    }
}
