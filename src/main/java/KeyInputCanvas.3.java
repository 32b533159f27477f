import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KeyInputCanvas extends FullCanvas {
	public static int canvasHeight;
	public static int canvasWidth;
	private SerenityApp app;

	public static TileMapView imageBank;
	public boolean[] keyStates;
	public static int status = 0;

	public static Image[] frameImages;

	public void drawText(Graphics paramGraphics, String paramString,
			int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		int bool = 0;

		// replace the text with dashes in these states
		if (SerenityApp.moveCount > 0
				&& (SerenityApp.gameState < 30 || SerenityApp.gameState == 31)) {
			StringBuffer localStringBuffer = new StringBuffer(
					paramString.length());
			int k = paramString.length();
			while (--k > 0) {
				localStringBuffer.append('-');
			}
			paramString = localStringBuffer.toString();
		}
		int i = 7;
		int j = 7;
		int k = 5;
		int m = 13;

		if ((SerenityApp.gameState == 35) || (SerenityApp.gameState == 32)
				|| (SerenityApp.gameState == 40)) {
			i = 8;
			j = 4;
		}

		if (paramInt4 == 255) {
			// Bit 0 picks the atlas for paramInt4 255; bit 1 adds states 35, 32 and 40.
			bool = 1;
		}
		if ((SerenityApp.gameState == 35) || (SerenityApp.gameState == 32)
				|| (SerenityApp.gameState == 40)) {
			bool += 2;
		}

		// 17 is Graphics.HCENTER | TOP.
		if ((paramInt3 == 17) && (SerenityApp.gameState != -8)) {
			paramInt3 = SerenityApp.tilesWide
					* 8
					/ 2
					+ (SerenityApp.frameCount % 2 == 0 ? -(j * paramString
							.length()) / 2 : j * paramString.length() / 2);
		} else if ((paramInt3 == 17) && (SerenityApp.gameState == -8)) {
			paramInt3 = getWidth()
					/ 2
					+ (SerenityApp.frameCount % 2 == 0 ? -(j * paramString
							.length()) / 2 : j * paramString.length() / 2);
		} else {
			paramInt3 = SerenityApp.frameCount % 2 == 0 ? paramInt1
					: getHeight() - paramInt1;
		}
		// rotated drawing: swap the axes and the glyph size
		if (SerenityApp.frameCount != 0) {
			// Swaps paramInt2 and paramInt3 without a temporary: 3 and 10 sum to 13, leaving 10
			// and 3.
			int tmp225_223 = paramInt3 + paramInt2;
			paramInt2 = tmp225_223 - paramInt2;
			paramInt3 = tmp225_223 - paramInt2;
			if (SerenityApp.frameCount == 2) {
				paramInt3 = imageBank.bufHeight - 24 - paramInt3;
			}
			if (SerenityApp.frameCount == 1) {
				paramInt2 -= j;
			}
			// The same sum trick swaps cell width and height.
			int tmp296_294 = (j + i);
			i = tmp296_294 - i;
			j = tmp296_294 - i;
		}

		for (int i1 = 0; i1 < paramString.length(); i1++) {
			char c = Character.toUpperCase(paramString.charAt(i1));

			if (c != ' ') {
				int n;

				if (c > 'z')
					for (n = 0; n < this.umlautChars.length; n++) {
						if (Character.toUpperCase(this.umlautChars[n]) == c) {
							// Umlauts map to codes from 'a' upward, which uppercased text never
							// uses.
							c = (char) (97 + n);
							break;
						}
					}
				n = SerenityApp.frameCount != 0 ? paramInt3 : paramInt3 + i1
						* j;
				int i2 = SerenityApp.frameCount == 0 ? paramInt2
						: SerenityApp.frameCount == 1 ? paramInt2 - i1 * i
								: paramInt2 + i1 * i;
				// The clip lets only one j by i glyph cell of the whole atlas show; it is reset
				// after each glyph.
				paramGraphics.setClip(n, i2, j, i);
				if (SerenityApp.frameCount == 0) {
					// The atlas has 13 glyphs per row, counted from the space character: 'A' is
					// index 33, so column 7, row 2, shifted left 7*j.
					paramGraphics.drawImage(frameImages[bool], n
							- (c - ' ') % m * j, i2 - (c - ' ') / m * i, 20);
				}
				if (SerenityApp.frameCount == 1) {
					DirectUtils.getDirectGraphics(paramGraphics).drawImage(
							frameImages[bool], n - (c - ' ') / m * j,
							i2 - (m - 1 - (c - ' ') % m) * i, 20, 90);
				}

				if (SerenityApp.frameCount == 2) {
					DirectUtils.getDirectGraphics(paramGraphics).drawImage(
							frameImages[bool], n - (k - 1 - (c - ' ') / m) * j,
							i2 - (c - ' ') % m * i, 20, 270);
				}
				paramGraphics.setClip(0, 0, getWidth(), getHeight());
			}
		}
	}

	public KeyInputCanvas(SerenityApp app, TileMapView imageBank) {
		// Clearing the low three bits rounds down to a multiple of 8, e.g. 175 becomes 168.
		this.canvasWidth = getWidth() & 0xFFFFFFF8;
		this.canvasHeight = getHeight() & 0xFFFFFFF8;

		this.app = app;
		this.imageBank = imageBank;
		this.keyStates = new boolean[14];
	}

}
