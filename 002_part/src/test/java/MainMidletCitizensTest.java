import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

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

        // A citizen visiting a building of type 28 takes that building's first slot entry and
        // counts as inside; leaving frees both. The level stands still meanwhile.
        MIDletBridge.getMIDletAccess().pauseApp();
        Host.pause(300);
        int building = 99;
        byte[] types = (byte[]) Host.get(BattleMenu.class, "unitType");
        types[building] = 28;
        int width = BattleMenu.mapWidth;
        int tile = Host.bm("entityPixelX", citizen) / 6144 + Host.bm("entityPixelY", citizen) / 6144 * width;
        byte[] owners = (byte[]) Host.get(BattleMenu.class, "cellOwners");
        for (int side : new int[] {-width, 1, width, -1}) {
            owners[tile + side] = (byte) building;
        }
        assertEquals(1, Host.call(BattleMenu.class, "updateEntityAi", citizen, 0));
        assertEquals(citizen, Host.bm("pathNodes", building << 3));
        assertEquals(1, Host.bm("slotFlag", building));
        Host.call(BattleMenu.class, "leaveBuilding", citizen);
        assertEquals(-1, Host.bm("pathNodes", building << 3));
        assertEquals(0, Host.bm("slotFlag", building));
    }
}
