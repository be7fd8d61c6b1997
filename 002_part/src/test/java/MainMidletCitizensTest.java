import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fire on a citizen walking under the cursor opens its view (BattleMenu state 8). */
public class MainMidletCitizensTest {
    @Test
    public void fireOnACitizenOpensItsView() {
        Host.newGame();
        Host.waitFor("level 1", () -> Host.bm("currentTable") == 1 && Host.bm("levelId") == 3, Host.FIRE);
        // The cursor starts at the base's door, where the map's citizens come and go
        while (Host.bm("levelId") != 8) {
            Host.messages();
            if (Host.mm("screenState") == 2) {
                Host.key(Host.SOFT2); // fire on the empty road opened the action menu
            }
            Host.waitFor("a citizen under the cursor", () -> Host.bm("focusIndex") != -1, 0);
            Host.key(Host.FIRE);
        }
        int citizen = Host.bm("activeSlot");
        assertTrue(Host.bm("entityType", citizen) <= 5);
        // Right shows the next citizen; back returns to the map
        Host.key(Host.RIGHT);
        assertNotEquals(citizen, Host.bm("activeSlot"));
        assertTrue(Host.bm("entityType", Host.bm("activeSlot")) <= 5);
        Host.key(Host.SOFT2);
        assertEquals(3, Host.bm("levelId"));
    }
}
