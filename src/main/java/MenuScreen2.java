/*
 * Paints a fixed text page over the background, only while the dirty flag is set: a title, then
 * two centered headings, each followed by two lines one font height apart.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen2 extends BaseScreen {
	public static final void drawCenteredText(Graphics g, String text, int y) {
		g.setFont(GameCanvas.defaultFont);
		// Minus binds tighter than shift, so x = (128 - width) / 2; a 40 px string starts at 44.
		g.drawString(text, 128 - GameCanvas.defaultFont.stringWidth(text) >> 1, y, 0);
	}

	public final void paint(Graphics g) {
		int top = GameCanvas.defaultFontHeight;
		if (!dirty) {
			return;
		}
		drawBackground(g);

		// Title.
		g.setColor(0xFFFFFF);
		g.drawString(strings[71], 3, 0, 0);

		// Headings.
		g.setColor(0xFFFFCC);
		drawCenteredText(g, strings[0], 20);
		drawCenteredText(g, strings[3], 75);

		// Lines below each heading.
		g.setColor(0xFFFFFF);
		drawCenteredText(g, strings[1], 20 + top);
		drawCenteredText(g, strings[2], 20 + top * 2);

		drawCenteredText(g, strings[4], 75 + top);
		drawCenteredText(g, strings[5], 75 + top * 2);

	}

	public void onEnter(BaseScreen prevScreen) {
		setSoftKeys(selectCommand, okCommand);
	}
}
