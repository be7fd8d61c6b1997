import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

/** Fire on a citizen walking under the cursor opens its view (BattleMenu state 8). */
public class MainMidletCitizensTest {
    static int bm(String field) {
        return Host.intOf(BattleMenu.class, field);
    }

    static int kind(int entity) {
        return Array.getInt(Host.get(BattleMenu.class, "entityType"), entity);
    }

    @Test
    public void fireOnACitizenOpensItsView() {
        Host.start("MainMidlet");
        Host.waitFor("main menu", () -> Host.intOf(MainMenu.class, "menuType") == 4, Host.FIRE);
        Host.key(Host.FIRE); // Play
        Host.key(Host.FIRE); // New game
        Host.key(Host.FIRE); // level 0, whose intro starts level 1
        Host.waitFor("level 1", () -> bm("currentTable") == 1 && bm("levelId") == 3, Host.FIRE);
        // The cursor starts at the base's door, where the map's citizens come and go
        while (bm("levelId") != 8) {
            Host.messages();
            if (Host.intOf(MainMenu.class, "screenState") == 2) {
                Host.key(Host.SOFT2); // fire on the empty road opened the action menu
            }
            Host.waitFor("a citizen under the cursor", () -> bm("focusIndex") != -1, 0);
            Host.key(Host.FIRE);
        }
        int citizen = bm("activeSlot");
        assertTrue(kind(citizen) <= 5);
        // Right shows the next citizen; back returns to the map
        Host.key(Host.RIGHT);
        assertNotEquals(citizen, bm("activeSlot"));
        assertTrue(kind(bm("activeSlot")) <= 5);
        Host.key(Host.SOFT2);
        assertEquals(3, bm("levelId"));
    }
}
