/*
 * Drives part 2's Help and About screens by key presses and checks the text BaseCanvas has wrapped
 * against the suite's own texts. shownText rebuilds that text by joining the wrapped lines, so the
 * expected text has its newlines replaced by spaces before it is compared. The test walks all
 * seven help topics, then checks that About's scrolling stops at both ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;
import org.junit.Test;

/**
 * Help (menu 5) opens each topic's text and returns to the topic; About (menu 7) shows the version
 * and scrolls.
 */
public class MainMidletHelpTest {
    static String shownText() {
        StringBuffer text = new StringBuffer();
        // Each wrapped line is followed by one space and the last space is trimmed, so the lines
        // "a b" and "c" give "a b c".
        for (int line = 0; line < BaseCanvas.wrappedLineCount; line++) {
            text.append(BaseCanvas.wrappedLines[line]).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void helpTopicsAndAbout() throws Exception {
        Properties jad = new Properties();
        jad.load(new FileInputStream(System.getProperty("suite.jad")));
        Host.start("MainMidlet");
        Host.mainMenu();
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(5, Host.mm("menuType"));
        for (int row = 0; row < 7; row++) {
            Host.key(Host.FIRE);
            assertEquals(8, Host.mm("menuType"));
            // Topic row r shows text 54 + r, and going back reselects entry 46 + r; for example,
            // row 0 shows text 54 and returns to entry 46.
            assertEquals(IconBank.getText(54 + row), shownText());
            Host.key(Host.SOFT2);
            assertEquals(5, Host.mm("menuType"));
            assertEquals(46 + row, Host.option());
            Host.key(Host.DOWN);
        }
        // After the seventh topic, down lands on the back entry (18).
        assertEquals(18, Host.option());
        Host.key(Host.FIRE);
        assertEquals(4, Host.mm("menuType"));
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(7, Host.mm("menuType"));
        assertEquals((IconBank.getText(32) + jad.getProperty("MIDlet-Version") + IconBank.getText(33)).replace('\n', ' '), shownText());
        // Its lines scroll with right and left: the window holds 11 of them
        int hidden = BaseCanvas.wrappedLineCount - 11;
        assertTrue(hidden > 0);
        Host.press(Host.RIGHT, "the last line", () -> BaseCanvas.textScroll == hidden);
        // A further right at the last line leaves textScroll at hidden, so scrolling stops at the
        // end.
        Host.key(Host.RIGHT);
        assertEquals(hidden, BaseCanvas.textScroll);
        Host.key(Host.LEFT);
        assertEquals(hidden - 1, BaseCanvas.textScroll);
        Host.key(Host.SOFT2);
        assertEquals(4, Host.mm("menuType"));
        assertEquals(15, Host.option());
    }
}
