/*
 * The font every screen draws with and the metrics the layouts are built on. Layouts are written
 * for a character unit of 10 and a line height of 16.
 */
import javax.microedition.lcdui.Font;

public interface FontHolder
{
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** Height of one line of the font itself. */
	int fontHeight = font.getHeight();
	/** Distance between the rows of menus and panels. */
	int lineHeight = 16;
	/** Width unit that columns and panel widths are counted in. */
	int charWidth = 10;
	/** Height of the bar below the game area that shows the soft-key labels. */
	int softKeyHeight = fontHeight + 4;
}
