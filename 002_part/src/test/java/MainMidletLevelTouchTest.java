import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Touch in a level: a tap moves the cursor, dragging the cursor's footprint moves it, a longer drag
 * elsewhere pans the view, a tap on the cursor selects its cell.
 */
public class MainMidletLevelTouchTest {
    /** A drag through the points (x, y pairs), from the press on the first to the release on the last. */
    static void drag(int... at) {
        Host.messages();
        Host.display().pointerPressed(at[0], at[1]);
        Host.pause(60);
        for (int i = 2; i < at.length; i += 2) {
            Host.display().pointerDragged(at[i], at[i + 1]);
            Host.pause(60);
        }
        Host.display().pointerReleased(at[at.length - 2], at[at.length - 1]);
        Host.pause(120);
    }

    /** The middle of a cell on screen, as the map is drawn now. */
    static int x(int cell) {
        return cell * 24 + 12 - Host.bm("viewX");
    }

    static int y(int cell) {
        return cell * 24 + 12 - Host.bm("viewY");
    }

    static String cursor() {
        return Host.bm("cursorX") + "," + Host.bm("cursorY");
    }

    /** Waits until the view has eased to where it is going. */
    static void settled() {
        Host.waitFor("view settled",
                () -> Host.bm("viewX") == Host.bm("animTick") && Host.bm("viewY") == Host.bm("defaultViewY"), 0);
    }

    @Test
    public void touchMovesTheCursorPansTheViewAndSelects() {
        Host.newGame();
        Host.waitFor("map", () -> Host.bm("levelId") == 3 && Host.bm("currentTable") == 1, Host.FIRE);
        settled();

        // A tap on a cell moves the cursor there
        Host.waitFor("tapped", () -> {
            drag(x(7), y(7), x(7), y(7));
            return cursor().equals("7,7");
        }, 0);
        // Dragging the cursor's footprint moves it along
        Host.waitFor("dragged", () -> {
            int cx = Host.bm("cursorX"), cy = Host.bm("cursorY");
            drag(x(cx), y(cy), x(cx) + 12, y(cy) + 12, x(8), y(8));
            return cursor().equals("8,8");
        }, 0);
        assertEquals(3, Host.bm("levelId"));
        // A longer drag elsewhere pans the view with the finger, and leaves the cursor
        settled();
        int[] from = new int[1];
        Host.waitFor("panned", () -> {
            settled();
            from[0] = Host.bm("viewX");
            drag(200, 150, 190, 150, 170, 150, 150, 150, 130, 150, 110, 150, 90, 150);
            return Host.bm("animTick") == from[0] + 110;
        }, 0);
        settled();
        assertEquals(from[0] + 110, Host.bm("viewX"));
        assertEquals("8,8", cursor());
        // A tap on the cursor selects its cell: an empty one opens the action menu
        Host.waitFor("selected", () -> {
            drag(x(8), y(8), x(8), y(8));
            return Host.mm("screenState") == 2 && Host.mm("menuType") == 11;
        }, 0);
    }
}
