import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen extends BaseScreen {

	/** Persistent records */
	public static String[][] hofNames = new String[3][8];

	/** The hall of fame score data: hofScores[difficulty][rank] */
	public int[][] hofScores = new int[3][8];

	/** Highlight row for player's new score */
	public static int highlightRow = -1;

	/** Initial page = 1 */
	public static int hofPage = 1;

	/** Page on which the new entry was made */
	private static int hofPageShown;

	/** Allows name entry on the next onEnter */
	public static boolean autoEntryPending = false;

	/** Name entry mode */
	private static boolean enteringName = false;

	/** Only the name field needs repainting */
	public static boolean nameDirty;

	/** Letters for multi-tap entry on keys 0-9 */
	private static char[][] phoneLetters = { { ' ' }, { '-' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' },
			{ 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' },
			{ 'W', 'X', 'Y', 'Z' } };

	/** On-screen keyboard layout; '<' deletes */
	private static char[][] keyboardChars = { { 'A', 'B', 'C', 'D', 'E', 'F', 'G' },
			{ 'H', 'I', 'J', 'K', 'L', 'M', 'N' }, { 'O', 'P', 'Q', 'R', 'S', 'T', 'U' },
			{ 'V', 'W', 'X', 'Y', 'Z', ' ', '<' } };

	/** Multi-tap state for keypad name entry */
	private int lastKey;

	/** Multi-tap state for keypad name entry */
	private int letterIndex;

	/** Multi-tap state for keypad name entry */
	private long lastKeyTime;

	/** Name input buffer */
	public static char[] nameBuf;

	/** Current length of the name being entered */
	public static int nameLen;

	/** Keyboard navigation state: */
	public int cursorCol;

	/** Keyboard navigation state: */
	public int cursorRow;

	/** Height of the key highlight */
	private static final int cursorHeight;

	public HighScoreScreen() {
		byte[] bytebuffer = new byte[32];
		try {
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readRecord("druid_hof")));
			for (int difficulty = 0; difficulty < 3; difficulty++) {
				for (int rank = 0; rank < 8; rank++) {
					// Record layout, for each of 3 difficulties x 8 ranks: a length byte, that
					// many name bytes, then an int score. A name longer than 32 bytes throws, and
					// the defaults below are used. A missing record also ends up in the defaults.
					int nameLen = dataInputStream.read();
					dataInputStream.read(bytebuffer, 0, nameLen);
					hofNames[difficulty][rank] = new String(bytebuffer, 0, nameLen);
					hofScores[difficulty][rank] = dataInputStream.readInt();
				}
			}
		} catch (Exception exception) {
			for (int difficulty = 0; difficulty < 3; difficulty++) {
				for (int rank = 0; rank < 8; rank++) {
					hofNames[difficulty][rank] = "DRUID";
					hofScores[difficulty][rank] = 0;
				}
			}
		} finally {
			// Always close the store, because readRecord leaves it open even on success.
			closeStore();
		}
		nameBuf = new char[12];
		nameLen = 0;
	}

	public final void keyPressed(int keyCode, int gameAction) {
		int slot;

		dirty = true;

		// Name entry mode?
		if (enteringName) {
			// Numpad 0-9: phone keypad multi-tap name entry.
			if (keyCode >= 48 && keyCode <= 57) {
				keyCode -= 48;
				long currentTime = System.currentTimeMillis();
				// If pressing the same key within 1 second, cycle through
				// the letters assigned to that key for multi-tap.
				if (lastKey == keyCode && currentTime - lastKeyTime <= 1000L && nameLen > 0) {
					letterIndex = (letterIndex + 1) % phoneLetters[lastKey].length;
					nameBuf[nameLen - 1] = phoneLetters[lastKey][letterIndex];
				} else {
					// Different key or timed out: append the first letter
					// of this key group to the name.
					letterIndex = 0;
					// The name is capped at 10 characters even though nameBuf holds 12.
					if (nameLen >= 10) {
						lastKey = -1;
						return;
					}
					nameBuf[nameLen++] = phoneLetters[lastKey = keyCode][0];
					// A letter that would make the name wider than 103 px is dropped again, and the
					// same key then does not cycle the letter before it.
					if (GameCanvas.defaultFont.charsWidth(nameBuf, 0, nameLen) > 103) {
						nameLen--;
						lastKey = -1;
						return;
					}
				}
				// Record which key was pressed and when, for multi-tap.
				lastKey = keyCode;
				lastKeyTime = currentTime;
				nameDirty = true;
				return;
			}
			// Reset the multi-tap state for non-numeric keys.
			lastKey = -1;
			switch (keyCode) {
			default:
				break;
			case -1:
				// Up: move cursor up.
				if (cursorRow > 0) {
					cursorRow--;
				}
				break;
			case -2:
				// Down: move cursor down.
				if (cursorRow < 3) {
					cursorRow++;
				}
				break;
			case -3:
				// Left: move cursor left.
				if (cursorCol > 0) {
					cursorCol--;
				}
				break;
			case -4:
				// Right: move cursor right.
				if (cursorCol < 6) {
					cursorCol++;
				}
				break;
			case -8:
			case 35:
				// Backspace/clear: remove last character from name.
				if (nameLen > 0) {
					nameLen--;
				}
				break;
			case 1001:
				// Enter the highlighted character from the on-screen keyboard.
				char c = keyboardChars[cursorRow][cursorCol];
				if (c == '<') {
					// '<' = backspace.
					if (nameLen > 0) {
						nameLen--;
					}
				} else {
					// Add the character to the name.
					if (nameLen < 10) {
						nameBuf[nameLen++] = c;
					}
					if (GameCanvas.defaultFont.charsWidth(nameBuf, 0, nameLen) > 103) {
						nameLen--;
					}
				}
				break;

			case 1002:
				// Name entry complete: finalize and save the high score.
				enteringName = false;
				highlightRow = 7;

				// insert player at rank 7, shifting lower rows down.
				int difficulty = hofPage;
				// This is an insertion sort step. Each entry with a lower score moves down one
				// place, and the last one falls off. highlightRow ends at the new rank. A tie does
				// not push the old entry down.
				for (slot = 7; slot > 0 && DruidGame.killCount > hofScores[difficulty][slot - 1]; slot--) {
					highlightRow--;
					hofNames[difficulty][slot] = hofNames[difficulty][highlightRow];
					hofScores[difficulty][slot] = hofScores[difficulty][highlightRow];
				}
				// set to new entry
				hofScores[difficulty][highlightRow] = DruidGame.killCount;
				hofNames[difficulty][highlightRow] = new String(nameBuf, 0, nameLen);

				// save all Hall of Fame entries to RecordStore.
				try {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
					for (int dif = 0; dif < 3; dif++) {
						for (int rank = 0; rank < 8; rank++) {
							String name = hofNames[dif][rank];
							// The length is written as a single byte to match the reader. Names
							// use the default charset bytes, though the length counts chars.
							dataOutputStream.write(name.length());
							dataOutputStream.write(name.getBytes());
							dataOutputStream.writeInt(hofScores[dif][rank]);
						}
					}
					writeRecord("druid_hof", byteArrayOutputStream.toByteArray(), byteArrayOutputStream.size());
				} catch (Exception ex) {
				}
				hofPageShown = hofPage;
				setSoftKeys(exitCommand, okCommand);
				break;
			}
		} else {
			switch (keyCode) {
			// Pages cycle 0, 1, 2 and wrap back to 0.
			case 1001: // Cycle difficulty page.
				hofPage = (hofPage + 1) % 3;
				break;
			default:
				super.keyPressed(keyCode, gameAction);
				break;
			}
		}
	}

	public final void paint(Graphics g) {
		if (enteringName) {
			// While dirty is set, paint does nothing during name entry.
			if (dirty) {
				return;
			}
			g.setFont(GameCanvas.defaultFont);

			// When only the name changed, the keyboard is not redrawn and just the name strip is
			// repainted.
			if (!nameDirty) {
				// Draw the HOF background and panel.
				drawBackground(g);

				// Highlight the selected key.
				g.setColor(0x444400);
				g.fillRect(cursorCol * 15 + 13, cursorRow * 17 + 60, 12, cursorHeight);

				// Draw the 4x7 keyboard grid.
				g.setColor(0xFFFFCC);
				for (int row = 0; row < 4; row++) {
					for (int column = 0; column < 7; column++) {
						g.drawChar(keyboardChars[row][column], column * 15 + 19, row * 17 + 60, Graphics.TOP
								| Graphics.HCENTER);
					}
				}
			}
			// Draw the name being entered above the keyboard.
			// Fill the name area first to erase old text.
			g.setColor(0x444400);
			g.fillRect(10, 25, 108, GameCanvas.defaultFontHeight);
			g.setColor(0xFFFFCC);
			g.drawString(new String(nameBuf, 0, nameLen), 15, 25, 0);
			nameDirty = false;
			return;
		}

		// Not entering name: draw the full Hall of Fame display.
		drawBackground(g);
		g.setFont(GameCanvas.defaultFont);

		// Title followed by the page name.
		g.setColor(0xFFFFFF);
		g.drawString(strings[9] + strings[6 + hofPage], 3, 0, 0);
		g.setFont(GameCanvas.smallFont);

		// Highlight the new entry row after name entry completes.
		if (highlightRow >= 0 && hofPage == hofPageShown) {
			g.setColor(0x444400);
			g.fillRect(0, 13 * highlightRow + 25, 128, 13); // startY + 13 * highlightRow, width,
															// height
		}
		for (int row = 0; row < 8; row++) {
			int y = row * 13 + 25;
			if (row == highlightRow && hofPage == hofPageShown) {
				g.setColor(0xCCFFFF);
			} else {
				g.setColor(0xFFFFCC);
			}
			// Rank number.
			g.drawString("" + (row + 1), 3, y, 0);
			// Player name.

			g.drawString(hofNames[hofPage][row], 18, y, 0);
			// Score, right-aligned at x=123.
			String scoreString = "" + hofScores[hofPage][row];
			g.drawString(scoreString, 123 - GameCanvas.smallFont.stringWidth(scoreString), y, 0);
		}
	}

	/** check if the current score makes it into the table */
	public final boolean isQualifying() {
		// Qualifying means beating the lowest, 8th-rank score on the current page.
		return DruidGame.killCount > hofScores[hofPage][7];
	}

	public final void onEnter(BaseScreen prevScreen) {
		lastKey = -1;
		cursorRow = 0;
		cursorCol = 0;
		if (isQualifying() && autoEntryPending) {
			enteringName = true;
			setSoftKeys(cancelCommand, menuCommand);
		} else {
			highlightRow = -1;
			setSoftKeys(exitCommand, okCommand);
		}
		// Remember which page was shown for rendering.
		hofPageShown = hofPage;
		nameDirty = false;
	}

	public final void onLeave(BaseScreen prevScreen) {
		// Clear the auto-entry flag when leaving the Hall of Fame.
		autoEntryPending = false;
	}

	static {
		// The highlight is 1 px shorter than the font height.
		cursorHeight = GameCanvas.defaultFontHeight - 1;
	}
}
