/*
 * Fills the rectangle one horizontal line per row, blending each RGB channel separately, then
 * strokes the border on top of the filled rows.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws a bar that shades from topColor to bottomColor, with an optional outline.
 */
public final class Panel {
    public static final void drawPanel(Graphics g, boolean shaded, int x, int y, int width, int height,
            int topColor, int bottomColor, int outlineColor, int outline, int unused) {
        for (int i = 0; i < height; i++) {
            int color = topColor;
            // The height > 1 test keeps the divisor height - 1 from being zero, so a one-row bar
            // is plain topColor.
            if (shaded && height > 1) {
                color = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int a = (topColor >> shift) & 0xff;
                    int b = (bottomColor >> shift) & 0xff;
                    // Row 0 gets topColor and the last row bottomColor; e.g. height 3, row 1,
                    // channel 0 to 255 gives 0 + 255 * 1 / 2 = 127.
                    color |= (a + (b - a) * i / (height - 1)) << shift;
                }
            }
            g.setColor(color);
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
        if (outline > 0) {
            g.setColor(outlineColor);
            g.drawRect(x, y, width - 1, height - 1);
        }
    }
}
