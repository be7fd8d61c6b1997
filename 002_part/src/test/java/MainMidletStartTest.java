import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Part 2 starts in MicroEmulator: splash, language, sound prompt, title, main menu. */
public class MainMidletStartTest {
    @Test
    public void startsToTheMainMenuAndMovesThroughIt() {
        Host.start("MainMidlet");
        List<Integer> seen = new ArrayList<Integer>();
        // Fire skips the splash, picks the language, answers the sound prompt and leaves the title.
        Host.waitFor("main menu", () -> {
            if (MainMidlet.state == 1 && !seen.contains(Host.mm("menuType"))) {
                seen.add(Host.mm("menuType"));
            }
            return Host.mm("menuType") == 4;
        }, Host.FIRE);
        assertEquals("[0, 1, 2, 3, 4]", seen.toString());
        assertEquals(12, Host.option());
        Host.key(Host.DOWN);
        assertEquals(13, Host.option());
        Host.key(Host.UP);
        assertEquals(12, Host.option());
    }
}
