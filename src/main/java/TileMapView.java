/*
 * Keeps a tile map scrolled into a ring-buffered offscreen image and builds each frame from it,
 * adding queued lines and palette-coloured sprites. Callers fill the public map, tile strip,
 * sprite header and palette fields, then call allocateCaches and configure, then scrollTo to draw
 * the whole buffer. After that, scrollBy redraws only the tile slices that scrolling uncovers,
 * spreading each incoming row or column over the eight pixel steps of a tile. Except in three game
 * states, paint copies the ring buffer into the view image at the current offset, draws the queued
 * lines and sprites over it, and blits the view to the caller's Graphics. Rotation 1 or 2 stores
 * both images turned and maps every coordinate through the same turn, while sprite images are
 * assembled as PNG bytes on first use and cached.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapView {
    /**
     * Buffer size in tiles, two more than the width and height passed to configure, giving one
     * spare tile beyond the view on each side.
     */
    private int             tilesX;
    private int             tilesY;
    /**
     * Buffer size in pixels in map orientation, tiles times 8; with rotation 1 or 2 the images are
     * created bufHeight wide and bufWidth tall.
     */
    public  int             bufWidth;
    public  int             bufHeight;
    private int             rotation;
    
    /**
     * bufferImage holds the tiles as a ring that wraps at bufWidth and bufHeight; viewImage is 16
     * pixels smaller each way and is what paint hands to the caller.
     */
    private Image           bufferImage;
    private Image           viewImage;
    private Graphics        bufferGraphics;
    private Graphics        viewGraphics;
    /**
     * Wraps viewGraphics so sprites can be drawn with flip and rotate transforms.
     */
    private DirectGraphics  directGraphics;
    
    /**
     * Static, so the latest constructed instance sets it for every instance; paint reads the game
     * state, screen rotation and canvas from it.
     */
    public  static SerenityApp app;
	
	/**
	 * Map pixel position of the buffer contents; scrollTo sets it to the view offset minus 8,
	 * clamped to 0 .. map size minus buffer size, and scrollBy keeps that relation.
	 */
	private  int             scrollX;
    private  int             scrollY;
    /**
     * Map pixel position of the view's top-left corner, clamped to 0 .. map size minus buffer size
     * plus 16, so it can sit up to 8 pixels either side of scrollX without the buffer changing.
     */
    public   int             offsetX;
    public   int             offsetY;
    
     /**
      * Vertical strip of tiles 8 pixels wide; tile n occupies rows 8n to 8n + 7, which drawTiles
      * selects by offsetting the draw and clipping to one cell.
      */
     public   Image           tileImage;
    /**
     * Per sprite type: [0] width, [1] height, [2] and [3] centre, bytes 4 to 28 the PNG header
     * chunk, 29 to 43 the bytes placed before the rows, width * height pixel bytes from 44, then 8
     * trailing bytes.
     */
    public   byte[][]        spriteHeaders;
    /**
     * Per palette, the 780 bytes buildCachedImage copies straight after the header chunk.
     */
    public   byte[][]        paletteData;
    
    /**
     * Cells addressed as column + row * mapStride; bit 15 picks the mirrored strip and the low 15
     * bits give the tile index.
     */
    public   short[]        tileMap;
    public   short[]        tileAttributes;
    public   int            mapStride;
    public   int            mapRows;
    /**
     * Map size in pixels; minus the buffer size, these are the upper bounds of the scroll clamps.
     */
    public   int            mapPixelWidth;
    public   int            mapPixelHeight;
    
    /**
     * configure builds only what its rotation needs: mirrorTile for rotation 0, the two rotated
     * strips for rotations 1 and 2; the others stay null.
     */
    private  Image          mirrorTile;
    private  Image          rotatedTile;
    private  Image          rotatedMirrorTile;
    
    /**
     * Indexed [palette][type]; an entry stays null until paint first needs that pair and calls
     * buildCachedImage.
     */
    public Image[][]          cachedImages;
    /**
     * spriteQueue holds five shorts per sprite (x, y, type, palette, transformation), lineQueue
     * four per line (two end points).
     */
    private short[]          spriteQueue;
    private short[]          lineQueue;
    /**
     * Counts of shorts written, not of entries; paint reads them back in steps of five and four.
     */
    public int              spriteCount;
    public int              lineCount;
  
    /**
     * The 8-byte PNG signature that starts every assembled sprite image.
     */
    private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    /**
     * Fixed 13-byte chunk placed between the palette and the pixel data; iendChunk below is the
     * closing 12-byte chunk.
     */
    private static final byte[] trnsChunk = { 0, 0, 0, 1, 't', 'R', 'N', 'S', 0, 64, -26, -40, 102 };
    private static final byte[] iendChunk = { 0, 0, 0, 0, 'I', 'E', 'N', 'D', -82, 66, 96, -126};

    /**
     * Fixed seed, so the random background shades in paint follow the same sequence on every run.
     */
    public Random random= new Random(50);

    public TileMapView(SerenityApp gameApp) {

	// Only stores the app; allocateCaches and configure must run before anything is queued or
	// painted.
	app = gameApp;
	
    }
	//-----------------------------------------------------------------------
	// allocateCaches()
	//-----------------------------------------------------------------------
	public void allocateCaches() {
		// paletteData and spriteHeaders must already be set, since their lengths size the cache.
		cachedImages = new Image[paletteData.length][spriteHeaders.length];

		// Fixed capacities: 204 sprites (1020 shorts) and 12 lines (48 shorts); one more queue
		// call writes past the end and throws ArrayIndexOutOfBoundsException.
		spriteQueue = new short[1024];
		lineQueue = new short[50];
	}
    
    //-----------------------------------------------------------------------
    // rotation: 0 = none, 1 = rotated by 90 degrees, 2 = rotated by 270 degrees
    public void configure(int width, int height, int rotation) {
        
        // Example: width 20 and height 24 give 22 x 26 tiles, a 176 x 208 buffer and a 160 x 192
        // view.
        this.tilesX = width+2;
        this.tilesY = height+2;
        this.bufWidth = (width+2) << 3;
        this.bufHeight = (height+2) << 3;
        this.rotation = rotation;
        
        // Dropping the old references first lets the previous images be collected before the new
        // ones are allocated.
        bufferImage = null;
        viewImage = null;
        bufferGraphics = null;
        viewGraphics = null;
        directGraphics = null;
        
        // Rotations 1 and 2 swap the dimensions so the buffer is stored already turned; any other
        // rotation creates no image and the getGraphics call below throws NullPointerException.
        switch (this.rotation) {
        case 0:
            this.bufferImage = Image.createImage(bufWidth, bufHeight);
            this.viewImage = Image.createImage(bufWidth - 16, bufHeight - 16);
            break;
            
        case 1:
        case 2:
            this.bufferImage = Image.createImage(bufHeight, bufWidth);
            this.viewImage = Image.createImage(bufHeight - 16, bufWidth - 16);
            break;          
        }
        
        mirrorTile = null;
        rotatedTile = null;
        rotatedMirrorTile = null;
        
        switch (this.rotation) {
        case 0:
        	// Flipping the whole 8-pixel-wide strip in place keeps tile n on rows 8n to 8n + 7, so
        	// drawTiles uses the same offsets for both strips; tileImage must be set before
        	// configure.
        	Image tempMirrorImage = Image.createImage(8, tileImage.getHeight());
    		DirectGraphics mirrorGraphics = DirectUtils.getDirectGraphics(tempMirrorImage.getGraphics());
    		
    		mirrorGraphics.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    		 
    		 // createImage(Image) gives an immutable copy of the drawn strip.
    		 mirrorTile = Image.createImage(tempMirrorImage);  
        	
            break;
            
        case 1:
        	// The turned strip lies horizontally, tileImage.getHeight() wide and 8 tall, so
        	// drawTiles picks a tile by its x offset.
        	Image tempRotatedImage = Image.createImage(tileImage.getHeight(), 8);
    		DirectGraphics rotatedGraphics = DirectUtils.getDirectGraphics(tempRotatedImage.getGraphics());
    		
    		rotatedGraphics.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);    		
    		
    		
            rotatedTile = Image.createImage(tempRotatedImage);
        	
        	// The mirrored variant adds FLIP_VERTICAL to the same rotation.
        	Image tempRotatedMirrorImage = Image.createImage(tileImage.getHeight(), 8);
    		DirectGraphics rotatedMirrorGraphics = DirectUtils.getDirectGraphics(tempRotatedMirrorImage.getGraphics());
    		
    		rotatedMirrorGraphics.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90|DirectGraphics.FLIP_VERTICAL);    		
    		
            rotatedMirrorTile = Image.createImage(tempRotatedMirrorImage);            
            break;
            
        case 2:
        	
        	// ROTATE_270 puts tile 0 at the opposite end of the strip from case 1, which is why
        	// drawTiles measures case 2 positions from the strip's far end.
        	Image rotatedImage = Image.createImage(tileImage.getHeight(), 8);
    		DirectGraphics rotated270Graphics = DirectUtils.getDirectGraphics(rotatedImage.getGraphics());    		
    		rotated270Graphics.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);    		
    		
            rotatedTile = Image.createImage(rotatedImage);
            
            
            
            Image rotatedMirrorImage = Image.createImage(tileImage.getHeight(), 8);
    		DirectGraphics rotated270MirrorGraphics = DirectUtils.getDirectGraphics(rotatedMirrorImage.getGraphics());
    		rotated270MirrorGraphics.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270|DirectGraphics.FLIP_VERTICAL);    		
    		
            rotatedMirrorTile = Image.createImage(rotatedMirrorImage);
            break;
        }
        
        // Taken last because they belong to the images just created for this rotation.
        bufferGraphics = bufferImage.getGraphics();
        viewGraphics = viewImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(viewGraphics);        
        
    }
    
    //-----------------------------------------------------------------------
    private void drawTiles(int windowX, int windowY, int windowWidth, int windowHeight, int delta) {
    
        // Redraws the window of buffer pixels starting at (windowX, windowY), wrapping at the
        // buffer edges. Buffer tile column c shows map column startX + c, or startX + c + tilesX
        // once c lies left of the scroll seam. Example: tilesX 24 and scrollX 200 give scroll tile
        // 25, excessXOffset 1 and startX 24, so column 0 shows map column 48 and columns 1 to 23
        // show 25 to 47.
        int excessXOffset = (scrollX >> 3) % tilesX;
        int excessYOffset = (scrollY >> 3) % tilesY;
        // During a partial-tile scroll the seam column switches a slice at a time: fracXOffset is
        // how many of its tiles already show the next map column, in proportion to scrollX & 7.
        // Example: scrollX & 7 = 4 with tilesY 20 gives 10 tiles.
        int fracXOffset = ((scrollX & 7) * tilesY)  >> 3;
        int fracYOffset = ((scrollY & 7) * tilesX)  >> 3;
        int startX = (scrollX >> 3) - excessXOffset;
        int startY = (scrollY >> 3) - excessYOffset;
        
        int wy1 = windowY;
        int wh;
        short nextTile;
        
        while (windowHeight > 0) {
            // Bands end on tile boundaries; a band starting at buffer row 13 is 3 rows high,
            // finishing that tile row first.
            wh = 8 - (wy1 & 7);
            if (wh > windowHeight)
                wh = windowHeight;
            
            // Clips to the current band so the tall strip paints only this band's rows, and a
            // short band paints only part of each cell.
            switch (rotation) {
            case 0:
                bufferGraphics.setClip(0, wy1, bufWidth, wh);
                break;
                
            case 1:
                bufferGraphics.setClip(wy1, 0, wh, bufWidth);
                break;
                
            case 2:
                // Rotation 2 mirrors the band position across the turned buffer, whose width is
                // bufHeight.
                bufferGraphics.setClip(bufHeight - wy1 - wh, 0, wh, bufWidth); 
                break;      
            }
            
            int wx1 = windowX;
            int ww = 0;
            int widthLeft = windowWidth;
            
            while (widthLeft > 0) {
                ww = 8 - (wx1 & 7);
                if (ww > widthLeft)
                    ww = widthLeft;
                
                int sx = startX + (wx1 >> 3);
                int sy = startY + (wy1 >> 3);
                int x;
                int y;
                
                // Columns left of excessXOffset already hold the wrapped map columns; the seam
                // column counts as wrapped only in its first fracXOffset tile rows. The row test
                // below is the same with rows and columns swapped.
                if (wx1 >> 3 < excessXOffset || wx1 >> 3 == excessXOffset && wy1 >> 3 < fracXOffset) {
                    sx += tilesX;
                }
                
                if (wy1 >> 3 < excessYOffset || wy1 >> 3 == excessYOffset && wx1 >> 3 < fracYOffset) {
                    sy += tilesY;
                }
                
                nextTile = tileMap[sx + sy * mapStride];
                
                // bit 0x8000 selects the mirrored tile strip
                if (delta == 0 || nextTile != tileMap[sx + sy * mapStride + delta]) {
                    switch (rotation) {
                    case 0:
                        x = wx1 & ~7;
                        // Shifts the strip up so tile n lands in the cell; the mask drops the
                        // mirror bit and leaves n * 8. Example: tile 5 in the cell at row 16 draws
                        // the strip at y = 16 - 40 = -24.
                        y = (wy1 & ~7) - (((nextTile << 3) & 0x3fff8));

                        bufferGraphics.drawImage((nextTile & 0x8000) == 0
                            ? tileImage
                            :   mirrorTile, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                        
                    case 1:
                        // Rotation 1 uses the buffer row as x and counts map columns up from the
                        // bottom, one cell at y = bufWidth - 8 - column.
                        x = (wy1 & ~7) - (((nextTile << 3) & 0x3fff8));
                        y = bufWidth - 8 - (wx1 & ~7);

                        bufferGraphics.drawImage((nextTile & 0x8000) == 0
                            ? rotatedTile
                            : rotatedMirrorTile, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                        
                    case 2:
                        // Rotation 2 places the cell at x = bufHeight - 8 - row, finding tile n
                        // from the far end of the reversed strip.
                        x = bufHeight - (wy1 & ~7) - tileImage.getHeight() + (((nextTile << 3) & 0x3fff8));

                        y = wx1 & ~7;

                        bufferGraphics.drawImage((nextTile & 0x8000) == 0
                            ? rotatedTile
                            : rotatedMirrorTile, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
                
                // Moves to the next cell, wrapping at the buffer width so a window may cross the
                // ring seam.
                wx1 += ww;
                if (wx1 >= bufWidth)
                    wx1 -= bufWidth;
                    
                widthLeft -= ww;
            }
            
            wy1 += wh;
            if (wy1 >= bufHeight)
                wy1 -= bufHeight;
            
            windowHeight -= wh;
        }
    }
    
    //-----------------------------------------------------------------------
    private int clamp(int number, int min, int max) {
        // min is tested first, so if max is below min a number under min returns min and any other
        // returns max.
        if (number < min) {
            return min;
        }
        else if (number > max) {
            return max;
        }
        else {
            return number;
        }
    }
    
    //-----------------------------------------------------------------------
    public void scrollTo(int newScrollX, int newScrollY) {
        // The view may move 16 pixels further than the buffer. Example: newScrollX 100,
        // mapPixelWidth 400 and bufWidth 176 give offsetX 100 and scrollX 92; the short casts wrap
        // values outside -32768..32767.
        offsetX = (short)clamp(newScrollX, 0, mapPixelWidth -  bufWidth + 16);
        offsetY = (short)clamp(newScrollY, 0, mapPixelHeight -  bufHeight + 16);
        scrollX = (short)clamp(newScrollX - 8, 0, mapPixelWidth -  bufWidth);
        scrollY = (short)clamp(newScrollY - 8, 0, mapPixelHeight -  bufHeight);
        // Delta 0 draws every cell, rebuilding the whole buffer for the new position.
        drawTiles(0, 0, bufWidth, bufHeight, 0);
    }
    
    //-----------------------------------------------------------------------
    public void scrollBy(int newScrollX, int newScrollY) {
    
        int x1;
        int x2;
        int y1;
        int y2;
        
        // Moves towards the target in steps that each end on an 8-pixel boundary, so scrollX & 7
        // plus the step never exceeds 8 and each slice stays within one tile column.
        int xn = clamp(newScrollX, 0, mapPixelWidth -  bufWidth + 16);
        
        while (offsetX > xn) {
            // Step back to the previous multiple of 8: offsetX 13 gives dx 5, offsetX 16 gives dx
            // 8; then trimmed to the remaining distance.
            int dx = offsetX - ((offsetX - 1) & ~7);
            if (dx > offsetX - xn) {
                dx = offsetX - xn;
            }
            offsetX -= dx;
            // Within the 8-pixel margins only the view offset moves; the buffer scrolls only once
            // the view would leave its spare border.
            if (offsetX >= 8 && offsetX < mapPixelWidth -  bufWidth + 8) {
                scrollX -= dx;
                // Pixel rows of the seam column lying between the old and new slice counts.
                // Example: tilesY 20, new scrollX & 7 = 3, dx 2: x1 = 60 & ~7 = 56 and x2 = 100 &
                // ~7 = 96, so five tiles are redrawn.
                x1 = ((scrollX & 7) * tilesY) & ~7;
                x2 = (((scrollX & 7) + dx) * tilesY) & ~7;
                // Redraws the seam column at the new scrollX; delta tilesX compares each tile with
                // the one further right that the cell held before.
                drawTiles((scrollX & ~7) % bufWidth, x1, 8, x2 - x1, tilesX);
            }
        }
        while (offsetX < xn) {
            // Step forward to the next multiple of 8: offsetX 13 gives dx 3.
            int dx = ((offsetX + 8) & ~7) - offsetX;
            if (dx > xn - offsetX) {
                dx = xn - offsetX;
            }
            offsetX += dx;
            if (offsetX > 8 && offsetX <= mapPixelWidth -  bufWidth + 8) {
                x1 = ((scrollX & 7) * tilesY) & ~7;
                x2 = (((scrollX & 7) + dx) * tilesY) & ~7;
                // Slices come from the old scrollX, but the column at the old position is redrawn
                // after scrollX advances, so those rows count as wrapped and fetch the column
                // tilesX further right; delta -tilesX compares with what they showed.
                int t = scrollX;
                scrollX += dx;
                drawTiles((t & ~7) % bufWidth, x1, 8, x2 - x1, -tilesX);
            }
        }
        
        // The vertical pass repeats the horizontal one with rows and columns swapped; its deltas
        // move tilesY whole map rows.
        int yn = clamp(newScrollY, 0, mapPixelHeight -  bufHeight + 16);
        
        while (offsetY > yn) {
            int dy = offsetY - ((offsetY - 1) & ~7);
            if (dy > offsetY - yn) {
                dy = offsetY - yn;
            }
            offsetY -= dy;
            if (offsetY >= 8 && offsetY < mapPixelHeight -  bufHeight + 8) {
                scrollY -= dy;
                y1 = ((scrollY & 7) * tilesX) & ~7;
                y2 = (((scrollY & 7) + dy) * tilesX) & ~7;
                // Window is a horizontal slice of the seam row, measured in pixel columns.
                drawTiles(y1, (scrollY & ~7) % bufHeight, y2 - y1, 8, tilesY * mapStride);
            }
        }
        while (offsetY < yn) {
            int dy = ((offsetY + 8) & ~7) - offsetY;
            if (dy > yn - offsetY) {
                dy = yn - offsetY;
            }
            offsetY += dy;
            if (offsetY > 8 && offsetY <= mapPixelHeight -  bufHeight + 8) {
                y1 = ((scrollY & 7) * tilesX) & ~7;
                y2 = (((scrollY & 7) + dy) * tilesX) & ~7;
                int t = scrollY;
                scrollY += dy;
                drawTiles(y1, (t & ~7) % bufHeight, y2 - y1, 8, -(tilesY * mapStride));
            }
        }
    }
    
    
    //-----------------------------------------------------------------------
    // Assembles a PNG from the sprite header chunks, the palette and the pixel rows.
    public void buildCachedImage(int spriteType, int palette) {

        int dataLength;
        byte[] spriteHeader;
        byte[] paletteData;
        
        spriteHeader = spriteHeaders[spriteType];
        paletteData = this.paletteData[palette];
        // Each row takes width + 1 bytes because one extra byte is placed before it, and 15 counts
        // the bytes from spriteHeader[29..43] that precede the rows.
        dataLength = (spriteHeader[0] + 1) * spriteHeader[1] + 15;

        // For a 16 x 16 frame, dataLength is 17 * 16 + 15 = 287 and the buffer is 1133
        // bytes.
        byte[] pngData = new byte[8 + 25 + 780 + 13 + dataLength + 8 + 12];
        
        // Offsets in pngData: 0 signature, 8 header chunk, 33 palette, 813 fixed chunk, 826 the 15
        // bytes before the rows, 841 the rows.
        for (int i=0;i<8;i++)
            pngData[i] = pngSignature[i];
        
        for (int i=0;i<25;i++)
            pngData[i+8]=spriteHeader[i+4];
        
        // The selected palette must hold at least 780 bytes.
        for (int i=0;i<780;i++)
            pngData[i+33]=paletteData[i];
        
        for (int i=0;i<13;i++)
            pngData[i+813]=trnsChunk[i];
        
        for (int i=0;i<15;i++)
            pngData[i+826]=spriteHeader[i+29];
        
        // Row y starts at 841 + y * (width + 1); its first byte stays zero from array creation and
        // its pixels follow. Example: width 16 puts row 1's first pixel at 859.
        for (int y=0;y<spriteHeader[1];y++)
            for (int x=0;x<spriteHeader[0];x++)
                pngData[x + y * (spriteHeader[0] + 1) + 826 + 16] = spriteHeader[x + y * spriteHeader[0] + 44];
        
        // The 8 bytes stored after the pixels in spriteHeader follow the row data directly.
        for (int i=0;i<8;i++)
            pngData[i + 826 + dataLength] = spriteHeader[i + 44 + spriteHeader[0] * spriteHeader[1]];
        
        for (int i=0;i<12;i++)
            pngData[i + 826 + dataLength + 8] = iendChunk[i];
        
        // createImage decodes the bytes and throws IllegalArgumentException if they do not form a
        // decodable image.
        cachedImages[palette][spriteType] = Image.createImage(pngData, 0, pngData.length);

    }
    
    //-----------------------------------------------------------------------
    public synchronized void queueSprite(int x, int y, int type, int palette, int transformation) {
        // Coordinates are map pixels; paint converts them for the view and rotation.
        spriteQueue[spriteCount++] = (short)x;
        spriteQueue[spriteCount++] = (short)y;
        spriteQueue[spriteCount++] = (short)type;
        spriteQueue[spriteCount++] = (short)palette;
        spriteQueue[spriteCount++] = (short)transformation;
    }
    
    //-----------------------------------------------------------------------
    public synchronized void queueLine(int x1, int y1, int x2, int y2) {
        // End points in map pixels; paint draws each line once and then discards it.
        lineQueue[lineCount++] = (short)x1;
        lineQueue[lineCount++] = (short)y1;
        lineQueue[lineCount++] = (short)x2;
        lineQueue[lineCount++] = (short)y2;
    }
    
    //-----------------------------------------------------------------------
    public synchronized void clearSprites() {
        // Queued sprites are drawn again on every paint until this runs.
        spriteCount = 0;
    }
    
    //-----------------------------------------------------------------------
    public synchronized void paint(Graphics g, int x, int y) {
        int lineRead;
        int spriteRead;
        short x1;
        short y1;
        short x2;
        short y2;
        short spriteX;
        short spriteY;
        short type;
        short palette;
        short transformation;
        byte[] spriteHeader;
        
        // viewImage is null until configure has run, and until then paint draws nothing.
        if (viewImage != null) {
            lineRead = 0;
            
            // States 35, 32 and 40 replace the tile map with a filled background and the canvas
            // icon images.
            if (app.gameState != 35 && app.gameState != 32 && app.gameState != 40) {
            // draw worlds tile map
            
            	for (int ay = (-offsetY) % bufHeight; ay < bufHeight - 16; ay += bufHeight) {
                    // ax starts at -offsetX % bufWidth, zero or negative in Java, and steps by
                    // bufWidth until past the view, so the ring is drawn up to twice per axis with
                    // its seam in place. Example: offsetX 200 and bufWidth 176 draw at ax -24 and
                    // 152.
                    for (int ax = (-offsetX) % bufWidth; ax < bufWidth - 16; ax += bufWidth) {
                        switch (rotation) {
                        case 0:
                            viewGraphics.drawImage(bufferImage, ax, ay, Graphics.TOP | Graphics.LEFT);
                            break;
                            
                        case 1:
                            // Rotation 1 turns map y into view x and counts map x up from the
                            // bottom, the -16 removing the spare border.
                            viewGraphics.drawImage(bufferImage, ay, -ax - 16, Graphics.TOP | Graphics.LEFT);
                            break;
                            
                        case 2:   
                            viewGraphics.drawImage(bufferImage, -ay - 16, ax, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                    }
                }
            	
            } else if (app.gameState == 35) {
            	
            	// Fills the background, then places the two icon images in mirrored pairs arranged
            	// for app.screenRotation.
            	viewGraphics.setColor(0);
            	viewGraphics.fillRect(0, 0, 208, 208);            	
            	
            	switch(app.screenRotation) {
            	case 0 :            
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], app.canvas.getWidth(),0, Graphics.TOP|Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);  
            		viewGraphics.drawImage(app.canvas.iconImages[0], 0, 0, Graphics.TOP|Graphics.LEFT);  		  		
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[1], app.canvas.getWidth()	,app.canvas.getHeight(), Graphics.BOTTOM|Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);  		
            		viewGraphics.drawImage(app.canvas.iconImages[1], 0, app.canvas.getHeight(), Graphics.BOTTOM|Graphics.LEFT);  		
            		break;    		
            	case 1 :            
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], 0, app.canvas.getHeight(), Graphics.BOTTOM|Graphics.LEFT, DirectGraphics.ROTATE_90);  
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], 0, 0, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_90);  		
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[1], app.canvas.getWidth()+20, app.canvas.getHeight(), Graphics.BOTTOM|Graphics.RIGHT, DirectGraphics.ROTATE_90);  		
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[1], app.canvas.getWidth()+20, 0, Graphics.TOP|Graphics.RIGHT, DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_90);  		
            		break;    		
            	case 2 :            
	    		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], 0, app.canvas.getHeight(), Graphics.BOTTOM|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);  		
	    		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], 0, 0, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_90);  		
	    		break;    		
	    	}
	    	
	    	
            	
	    	// Three colour passes of rounded panels, each with its own coordinates for every
	    	// app.screenRotation.
	    	viewGraphics.setColor(0x5E9B);
	    	
	    	if ( app.screenRotation == 0 ) {
	    		viewGraphics.fillRoundRect(40,24,90,12,5,5);
	    		viewGraphics.fillRoundRect(88,42,52,48,5,5);
	    	} else if ( app.screenRotation == 1) {	    		
	    		viewGraphics.fillRoundRect(21,44,15,120,5,5);
	    		viewGraphics.fillRoundRect(42,44,46,71,5,5);
	    	} else {
	    		viewGraphics.fillRoundRect(140,59,15,90,5,5);
		    	viewGraphics.fillRoundRect(91,94,45,80,5,5);		
	    	}
            	
	    	viewGraphics.setColor(0x007D7D);
            	
	    	if ( app.screenRotation == 0 ) {
	    		viewGraphics.fillRoundRect(36,42,52,48,5,5);
	    		viewGraphics.fillRoundRect(25,96,125,75,5,5);
	    	} else if ( app.screenRotation == 1) {	    		
	    		viewGraphics.fillRoundRect(43,117,45,57,5,5);
	    		viewGraphics.fillRoundRect(96,27,66,153,5,5);
	    	} else {
	    		viewGraphics.fillRoundRect(89,36,46,55,5,5);
	    		viewGraphics.fillRoundRect(18,32,61,148,5,5);
	    	}
	    	
	    	
	    	viewGraphics.setColor(0x5E9B);
            	
	    	if ( app.screenRotation == 0 ) {
	    		viewGraphics.fillRoundRect(36,59,52,10,5,5);
	    	} else if ( app.screenRotation == 1) {	    		
	    		viewGraphics.fillRoundRect(59,117,10,55,5,5);
	    	} else {
	    		viewGraphics.fillRoundRect(108,36,9,58,5,5);
	    	}
	    	
	    	// These marks appear only for screenRotation 0.
	    	if (app.screenRotation == 0) {

		    	viewGraphics.setColor(0xC416E8);
		    	
                viewGraphics.drawLine(36, 46, 86, 46);
                viewGraphics.drawLine(36, 86, 86, 86);
        		
        		// frameIndex / 2 % 2 alternates every two frames, so the four short lines blink.
        		if ( (KeyInputCanvas.frameIndex/2)%2 == 0 ) {	
        			viewGraphics.drawLine(57,46,57+4,42);
        			viewGraphics.drawLine(57+8,46,57+4,42);
        			viewGraphics.drawLine(57,86,57+4,88+2);
        			viewGraphics.drawLine(57+8,86,57+4,88+2);	
        		}
	    	}

            } else {
            	
            	// nextInt() >>> 1 is never negative, so the blue component is a new value from 0
            	// to 99 on each paint.
            	viewGraphics.setColor(0,0, Math.abs(random.nextInt() >>> 1) % 100);
            	viewGraphics.fillRect(0, 0, 208, 208);            	
            	
            	switch(app.screenRotation) {
            	case 0 :            
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], app.canvas.getWidth(),0, Graphics.TOP|Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);  
            		viewGraphics.drawImage(app.canvas.iconImages[0], 0, 0, Graphics.TOP|Graphics.LEFT);  		  		
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[1], app.canvas.getWidth()	,app.canvas.getHeight(), Graphics.BOTTOM|Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);  		
            		viewGraphics.drawImage(app.canvas.iconImages[1], 0, app.canvas.getHeight(), Graphics.BOTTOM|Graphics.LEFT);  		
            		break;    		
            	case 1 :            
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], 0, app.canvas.getHeight(), Graphics.BOTTOM|Graphics.LEFT, DirectGraphics.ROTATE_90);  
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], 0, 0, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_90);  		
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[1], app.canvas.getWidth()+20, app.canvas.getHeight(), Graphics.BOTTOM|Graphics.RIGHT, DirectGraphics.ROTATE_90);  		
            		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[1], app.canvas.getWidth()+20, 0, Graphics.TOP|Graphics.RIGHT, DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_90);  		
            		break;    		
            	case 2 :            
	    		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], 0, app.canvas.getHeight(), Graphics.BOTTOM|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);  		
	    		DirectUtils.getDirectGraphics(viewGraphics).drawImage(app.canvas.iconImages[0], 0, 0, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_90);  		
	    		break;    		
	    	}
            	
            	// nothing queued is drawn on this screen
            	clearSprites();
            	// Lines are dropped the same way, by zeroing their count directly.
            	lineCount = 0;
            }
            
            
            
            // draw lines across screen
            
            while (lineRead < lineCount) {
                
                // Each line goes from map pixels to view pixels through the same turn as the
                // buffer.
                x1 = lineQueue[lineRead++];
                y1 = lineQueue[lineRead++];
                x2 = lineQueue[lineRead++];
                y2 = lineQueue[lineRead++];
                viewGraphics.setColor(0xFF0000);
                
                switch (rotation) {
                case 0:
                    viewGraphics.drawLine(x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY);
                    break;
                    
                case 1:                 
                    // Rotation 1 maps (x, y) to (y - offsetY, bufWidth - 16 - (x - offsetX)),
                    // where bufWidth - 16 is the view height in this orientation.
                    viewGraphics.drawLine(y1 - offsetY, bufWidth - 16 - (x1 - offsetX), y2 - offsetY, bufWidth - 16 - (x2 - offsetX));
                    break;
                    
                case 2:   
                    viewGraphics.drawLine(bufHeight - 16 - (y1 - offsetY), x1 - offsetX, bufHeight - 16 - (y2 - offsetY), x2 - offsetX);

                    break;
                }
                
            }
            
            // Lines must be queued again for every frame, while spriteCount stays as it is.
            lineCount = 0;
            
            // draw sprites
            spriteRead = 0;
            
            while (spriteRead < spriteCount) {
                spriteX = spriteQueue[spriteRead++];
                spriteY = spriteQueue[spriteRead++];
                type = spriteQueue[spriteRead++];
                palette = spriteQueue[spriteRead++];
                transformation = spriteQueue[spriteRead++];
                
                // Values above 7 are drawn as untransformed.
                if (transformation > 7)
                    transformation = 0;
                
                spriteHeader = null;
                // Negative types have no header; type -1 is drawn as arcs whose size comes from
                // the palette value.
                if (type >= 0)
                    spriteHeader = spriteHeaders[type];
                
                // The first use of a palette and type pair assembles and caches its image.
                if (type >= 0 && cachedImages[palette][type] == null) {
                    
                	buildCachedImage(type, palette);
                }
                
                int wx;
                int wy;
                int tran;
                
                switch (rotation) {
                case 0:
                    if (transformation == 0) {
                        // draw sprite starting at top left corner
                        // spriteHeader[2], spriteHeader[3]: sprite centre
                        if (type >= 0) {
                            viewGraphics.drawImage(cachedImages[palette][type],
                                spriteX - offsetX - spriteHeader[2],
                                spriteY - offsetY - spriteHeader[3],
                                Graphics.TOP | Graphics.LEFT);
                        }
                        else if (type == -1){
                            viewGraphics.setColor(0x0000FF);
                            // Each arc is drawn twice, one pixel apart; the three pairs sit 10
                            // pixels lower each time with half the diameter, so palette 40 gives
                            // 40, 20 and 10.
                            viewGraphics.drawArc(spriteX - offsetX-(palette / 2), spriteY - offsetY ,
                            palette ,palette , 25 , 130 );
                            viewGraphics.drawArc(spriteX - offsetX-(palette / 2), spriteY - offsetY+1 ,
                                    palette ,palette , 25 , 130 );
                            viewGraphics.drawArc(spriteX - offsetX-(palette / 4), spriteY - offsetY+10 ,
                                    (palette / 2) ,(palette / 2) , 30 , 120 );
                            viewGraphics.drawArc(spriteX - offsetX-(palette / 4), spriteY - offsetY+10+1 ,
                                    (palette / 2) ,(palette / 2) , 30 , 120 );
                            viewGraphics.drawArc(spriteX - offsetX-(palette / 8), spriteY - offsetY+20 ,
                                    (palette / 4) ,(palette / 4) , 35 , 110 );
                            viewGraphics.drawArc(spriteX - offsetX-(palette / 8), spriteY - offsetY+20+1 ,
                                    (palette / 4) ,(palette / 4) , 35 , 110 );
                             
                        }
                    }
                    else {
                        tran = 0;
                        wx = 0;
                        wy = 0;
                        
                        // wx and wy take the centre offset from the edges the transform brings to
                        // the top-left. Example: a 16 x 16 sprite with centre (4, 6) under case 2
                        // gives wx 12 and wy 10.
                        switch (transformation) {
                        case 1:
                            tran = DirectGraphics.ROTATE_90;
                            wx = spriteHeader[1] - spriteHeader[3];
                            wy = spriteHeader[2];
                            break;
                            
                        case 2:
                            tran = DirectGraphics.ROTATE_180;
                            wx = spriteHeader[0] - spriteHeader[2];
                            wy = spriteHeader[1] - spriteHeader[3];
                            break;
                            
                        case 3:
                            tran = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                            wx = spriteHeader[3];
                            wy = spriteHeader[0] - spriteHeader[2];
                            break;
                            
                        case 4:
                            tran = DirectGraphics.FLIP_HORIZONTAL;
                            wx = spriteHeader[0] - spriteHeader[2];
                            wy = spriteHeader[3];
                            break;

                        case 5:
                            tran = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                            wx = spriteHeader[1] - spriteHeader[3];
                            wy = spriteHeader[2];
                            break;
                         
                        case 6:
                            tran = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
                            wx = spriteHeader[0] - spriteHeader[2];
                            wy = spriteHeader[1] - spriteHeader[3];
                            break;
                            
                        case 7:
                            tran = DirectGraphics.ROTATE_270;
                            wx = spriteHeader[3];
                            wy = spriteHeader[0] - spriteHeader[2];
                            break;
                        }   
                        // The cached image stays untransformed; the transform is applied only when
                        // drawing.
                        directGraphics.drawImage(cachedImages[palette][type],
                        			spriteX - offsetX - wx,
                        			spriteY - offsetY - wy,
                        			Graphics.TOP | Graphics.LEFT,
                        			tran);

                          
                    }
                    
                    break;
                    
                case 1:
                    // The sprite's own transformation is combined with the screen turn, so
                    // transformation 0 draws with ROTATE_90 and transformation 1 with none.
                    tran = 0;
                    wx = 0;
                    wy = 0;
                    
                    switch (transformation) {
                    case 0: 
                    	if (type == -1){
                    		
                    		// A fresh unseeded Random for each arc sprite gives a new colour on
                    		// every paint; the modulo keeps each component from 0 to 254.
                    		Random random = new Random();
                    		int R = random.nextInt();
                    		int G = random.nextInt();
                    		int B = random.nextInt();
                    		
                    		
                    		if (R<0) R = -R; 
                    		if (G<0) G = -G; 
                    		if (B<0) B = -B; 
                    		
	                     	// Each size gets one arc here, where rotation 0 draws every arc twice.
	                     	viewGraphics.setColor(R % 255,G % 255,B % 255);
	                     	// The arcs map into the view as the lines do, their angles turned with it.
	                     	viewGraphics.drawArc(spriteY - offsetY, bufWidth - 16 - (spriteX - offsetX - (palette / 2) + palette),
	                                 palette ,palette , 115 , 130 );
	
	                     	viewGraphics.drawArc(spriteY - offsetY+10, bufWidth - 16 - (spriteX - offsetX - (palette / 4) + (palette / 2)),
	                                 (palette / 2) ,(palette / 2) , 120 , 120 );
	
	                     	viewGraphics.drawArc(spriteY - offsetY+20, bufWidth - 16 - (spriteX - offsetX - (palette / 8) + (palette / 4)),
	                                 (palette / 4) ,(palette / 4) , 125 , 110 );

                             // Skips the image draw below, which needs a header.
                             continue;
                         }	               		                    
                    	tran = DirectGraphics.ROTATE_90;
                    	wx = spriteHeader[2] - spriteHeader[0];
                    	wy = spriteHeader[3];
                    	break;
                    case 1:
                        tran = 0;
                        wx = -spriteHeader[3];
                        wy = spriteHeader[2];
                        break;
                        
                    case 2:
                        tran = DirectGraphics.ROTATE_270;
                        wx = -spriteHeader[2];
                        wy = spriteHeader[1] - spriteHeader[3];
                        break;
                        
                    case 3:
                        tran = DirectGraphics.ROTATE_180;
                        wx = spriteHeader[3] - spriteHeader[1];
                        wy = spriteHeader[0] - spriteHeader[2];
                        break;
                        
                    case 4:
                        tran = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                        wx = -spriteHeader[2];
                        wy = spriteHeader[3];
                        break;
                        
                    case 5:
                        tran = DirectGraphics.FLIP_VERTICAL;
                        wx = spriteHeader[2] - spriteHeader[0];
                        wy = spriteHeader[1] - spriteHeader[3];
                        break;
                        
                    case 6:
                        tran = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
                        wx = spriteHeader[3] - spriteHeader[1];
                        wy = spriteHeader[2];
                        break;
                        
                    case 7:
                        tran = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_180;
                        wx = -spriteHeader[3];
                        wy = spriteHeader[0] - spriteHeader[2];
                        break;
                    }   
                    
                    // Uses the same mapping as the lines, (y, bufWidth - 16 - x), with wx and wy
                    // signed to suit the turned image.
                    directGraphics.drawImage(cachedImages[palette][type],
                        spriteY - offsetY - wy,
                        bufWidth - 16 - (spriteX - offsetX - wx),
                        Graphics.TOP | Graphics.LEFT, tran);
                    break;
                                
                case 2:   
                    tran = 0;
                    wx = 0;
                    wy = 0;
                    
                    // Mirrors rotation 1: transformation 3 draws with no transform, and the arc
                    // start angles move back 90 degrees, 25 becoming -65.
                    switch (transformation) {

                    case 0:
                    	if (type == -1){
                     		Random random = new Random();
                    		int R = random.nextInt();
                    		int G = random.nextInt();
                    		int B = random.nextInt();
                    		
                    		
                    		if (R<0) R = -R; 
                    		if (G<0) G = -G; 
                    		if (B<0) B = -B; 
                    		
	                     	viewGraphics.setColor(R % 255,G % 255,B % 255);
	                     	viewGraphics.drawArc(bufHeight - 16 - (spriteY - offsetY + palette), spriteX - offsetX-(palette / 2),
	                                 palette ,palette , -65 , 130 );

	                     	viewGraphics.drawArc(bufHeight - 16 - (spriteY - offsetY+10 + (palette / 2)), spriteX - offsetX-(palette / 4),
	                                 (palette / 2) ,(palette / 2) , -60 , 120 );

	                     	viewGraphics.drawArc(bufHeight - 16 - (spriteY - offsetY+20 + (palette / 4)), spriteX - offsetX-(palette / 8),
	                                 (palette / 4) ,(palette / 4) , -55 , 110 );

                             continue;
                         }                                   	
                    		tran = DirectGraphics.ROTATE_270;
                    		wx = spriteHeader[2];
                    		wy = spriteHeader[3] - spriteHeader[1];
                    		break;
                    	
                    case 1:
                        tran = DirectGraphics.ROTATE_180;
                        wx = spriteHeader[1] - spriteHeader[3];
                        wy = spriteHeader[2] - spriteHeader[0];
                        break;
                        
                    case 2:
                        tran = DirectGraphics.ROTATE_90;
                        wx = spriteHeader[0] - spriteHeader[2];
                        wy = -spriteHeader[3];
                        break;
                        
                    case 3:
                        tran = 0;
                        wx = spriteHeader[3];
                        wy = -spriteHeader[2];
                        break;
                        
                    case 4:
                        tran = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
                        wx = spriteHeader[0] - spriteHeader[2];
                        wy = spriteHeader[3] - spriteHeader[1];
                        break;
                        
                    case 5:
                        tran = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_180;
                        wx = spriteHeader[2];
                        wy = -spriteHeader[3];
                        break;
                        
                    case 6:
                        tran = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                        wx = spriteHeader[3];
                        wy = spriteHeader[2] - spriteHeader[0];
                        break;
                        
                    case 7:
                        tran = DirectGraphics.FLIP_VERTICAL;
                        wx = spriteHeader[1] - spriteHeader[3];
                        wy = -spriteHeader[2];
                        break;
                    }   
                    
                    // Rotation 2 maps (x, y) to (bufHeight - 16 - y, x), matching the lines.
                    directGraphics.drawImage(cachedImages[palette][type],
                        bufHeight - 16 - (spriteY - offsetY - wy),
                        spriteX - offsetX - wx,
                        Graphics.TOP | Graphics.LEFT, tran);
                    
                    break;
                }   
            }                 
            
            
            // The finished view goes to the caller at (x, y) in a single draw.
            g.drawImage(viewImage, x, y, Graphics.TOP | Graphics.LEFT);
            
        }
    }
}
