import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Part 1 starts in MicroEmulator: loading screen, then the main menu, whose cursor the keys move. */
public class TA2_TDStartTest {
    @Test
    public void loadsToTheMainMenuAndMovesThroughIt() throws Throwable {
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

        // A bank loads whole from a stream that hands over a few bytes a read, as a jar's may.
        // Bank 3 is loaded only for a battle, so the menu leaves it free.
        FilterInputStream pieces = new FilterInputStream(GameScreen.class.getResourceAsStream("/image_game.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        };
        assertTrue(GameScreen.readBank(3, new DataInputStream(pieces), false));
    }
}
