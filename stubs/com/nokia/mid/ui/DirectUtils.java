// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2.0 Graphics
// as a DirectGraphics. Images are turned with Graphics.drawRegion, polygons are filled with alpha
// through Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // MIDP Sprite transforms by [mirrored][clockwise quarter turns].
    private static final int[][] TRANSFORMS = {{0, 5, 3, 6}, {2, 7, 1, 4}};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // The image is turned counter-clockwise first, then flipped along the screen axes.
                int turns = (manipulation & 0xFFF) / 90;
                int v = (manipulation & FLIP_VERTICAL) != 0 ? 1 : 0;
                int m = v ^ ((manipulation & FLIP_HORIZONTAL) != 0 ? 1 : 0);
                int k = (m == 1 ? turns + 2 * v : 2 * v - turns) & 3;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[m][k], x, y, anchor);
            }

            public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    minX = Math.min(minX, xs[xOffset + i]);
                    maxX = Math.max(maxX, xs[xOffset + i]);
                    minY = Math.min(minY, ys[yOffset + i]);
                    maxY = Math.max(maxY, ys[yOffset + i]);
                }
                int w = maxX - minX;
                int h = maxY - minY;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                // Even-odd rule, sampled at pixel centres.
                for (int py = 0; py < h; py++) {
                    double cy = minY + py + 0.5;
                    for (int px = 0; px < w; px++) {
                        double cx = minX + px + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = n - 1; i < n; j = i++) {
                            int xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
                            if ((yi > cy) != (yj > cy) && cx < (double) (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[py * w + px] = argb;
                        }
                    }
                }
                g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
            }
        };
    }
}
