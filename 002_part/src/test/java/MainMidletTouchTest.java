import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touch on menus: a press on a row selects it and the release confirms; zones 0 and 1 are the soft
 * keys; the arrows of a long list scroll it; a tap confirms a message box.
 */
public class MainMidletTouchTest {
    /** The middle of the touch zone id of the frame on screen. */
    static int[] zone(int id) {
        int[][] found = new int[1][];
        Host.waitFor("zone " + id, () -> {
            int[] zones = (int[]) Host.get(BaseCanvas.class, "touchZones");
            for (int i = Host.intOf(BaseCanvas.class, "touchZoneCount") * 5 - 5; i >= 0; i -= 5) {
                if (zones[i + 4] == id) {
                    found[0] = new int[] {zones[i] + zones[i + 2] / 2, zones[i + 1] + zones[i + 3] / 2};
                }
            }
            return found[0] != null;
        }, 0);
        return found[0];
    }

    static void tap(int id) {
        int[] at = zone(id);
        Host.tap(at[0], at[1]);
    }

    @Test
    public void tapsWorkTheMenus() {
        Host.start("MainMidlet");
        Host.mainMenu();
        int[] help = zone(10 + 2);
        Host.display().pointerPressed(help[0], help[1]);
        Host.pause(120);
        assertEquals(2, BaseCanvas.selectedIndex);
        assertEquals(4, Host.mm("menuType"));
        Host.display().pointerReleased(help[0], help[1]);
        Host.pause(120);
        assertEquals(5, Host.mm("menuType"));
        // Help lists eight entries, six at a time: the down arrow (zone 3) scrolls.
        for (int row = 1; row <= 7; row++) {
            tap(3);
            assertEquals(row, BaseCanvas.selectedIndex);
        }
        Host.waitFor("scrolled", () -> Host.intOf(MainMenu.class, "scrollOffset") == 2, 0);
        tap(2);
        assertEquals(6, BaseCanvas.selectedIndex);
        tap(1);
        assertEquals(4, Host.mm("menuType"));
        tap(0);
        assertEquals(5, Host.mm("menuType"));
        tap(1);
        // Play, New game, the first level: its script's first message is confirmed by taps.
        tap(10);
        tap(10);
        tap(10);
        Host.waitFor("message", () -> MainMenu.activeMessage != -1, 0);
        int message = MainMenu.activeMessage;
        int line = Host.intOf(MainMenu.class, "firstLine");
        Host.tap(120, 100);
        Host.tap(120, 100);
        assertTrue(MainMenu.activeMessage != message || Host.intOf(MainMenu.class, "firstLine") != line);
    }
}
