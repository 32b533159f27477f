import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KeyInputCanvas extends FullCanvas
{
    public static int fontHeight = 13;
    public static int backgroundColor = 0xEEEEEE;
    public static int messageId = 0;
    public static int itemSpacing = 50;
    public static int canvasHeight = 0;
    public static int canvasWidth = 0;

    private SerenityApp app;

    public static TileMapView imageBank;
    public boolean[] keyStates;
    public boolean dirty;

    public static int frameIndex = 0;
    public static Image[] frameImages;
    public static Image[] iconImages;
    public static Image backgroundImage;
    public static Image backImage;
    public static Image cutsceneImage;
    public static Image bannerImage;
    public int offsetX = 0;
    public byte[] stringData;
    public int position = 0;
    public char[] umlautChars = { '\u00E4', '\u00FC', '\u00F6', '\u00DF', '\u00E9', '\u00EE', '\u00EA', '\u00EC', '\u00E8', '\u00E0', '\u00FB', '\u00F9', '\u00F4', '\u00EF', '\u00E7', '\u00E2', '\u00F2', '\u00BF', '\u00A1', '\u00ED', '\u00E1', '\u00F3' };
    public String[] languageNames = { "English", "Chinese", "French", "German", "Italian", "Spanish", "Select" };

    // The table starts with big-endian offsets; each entry is a length-prefixed byte run.
    public String getString(int index)
    {
        // offsetX holds the entry count; out-of-range indexes yield a placeholder such as "?7" for
        // index 7.
        if (index >= this.offsetX)
            return new StringBuffer().append("?").append(index).toString();
        // The stored offsets count from the start of the resource, which has a 3-byte header
        // (2-byte size, 1-byte count) not copied into stringData, so 3 is subtracted.
        int offset = ((this.stringData[2 * index] & 0x000000FF) << 8) + (this.stringData[(2 * index + 1)] & 0x000000FF) - 3;
        int length = ((this.stringData[offset] & 0x000000FF) << 8) + (this.stringData[(offset + 1)] & 0x000000FF);
        return new String(this.stringData, offset + 2, length);
    }

    public void loadStringTable(String name)
    {
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
            int count = ((stream.read() & 0x000000FF) << 8) + (stream.read() & 0x000000FF);
            // Entry count is a single byte, so at most 255 strings.
            this.offsetX = stream.read();
            this.stringData = new byte[count];
            stream.readFully(this.stringData);
            stream.close();
        }
        catch (Exception localException)
        {
        }
    }

    public void fillOrientedRect(Graphics graphics, int x, int y, int width, int height)
    {
        // Values other than 0, 1 and 2 draw nothing.
        switch (SerenityApp.frameCount)
        {
        case 0:
            graphics.fillRect(x, y, width, height);
            break;
        case 1:
            // Swaps axes and mirrors x. With bufWidth 176, x 0 and width 20, the rectangle starts
            // at y 140.
            graphics.fillRect(y, imageBank.bufWidth - 16 - x - width, height, width);
            break;
        case 2:
            graphics.fillRect(imageBank.bufHeight - y - height, x, height, width);
        }
    }

    private int transformY(int x, int y)
    {
        if (SerenityApp.frameCount == 1)
            return y;
        // With bufHeight 208, y 0 maps to 172.
        return imageBank.bufHeight - 16 - y - 20;
    }

    private int transformX(int x, int y)
    {
        if (SerenityApp.frameCount == 1)
            return imageBank.bufWidth - 16 - x;
        return x;
    }
}
