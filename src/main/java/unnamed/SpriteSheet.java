package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private Image image;
    private boolean tiled;
    private int tileWidth;
    private int tileHeight;
    private short[] offsetX;
    private short[] offsetY;

    /**
     * Tiles are numbered row by row. A 64x32 image with 16x16 tiles gives 8 tiles, and tile 5
     * starts at (16, 16). Integer division drops partial tiles at the right and bottom edges.
     */
    private void computeTileOffsets() {
        int columns = image.getWidth() / tileWidth;
        int rows = image.getHeight() / tileHeight;
        offsetX = new short[columns * rows];
        offsetY = new short[columns * rows];
        int index = 0;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                offsetX[index] = (short) (tileWidth * x);
                offsetY[index] = (short) (tileHeight * y);
                index++;
            }
        }

    }

    private SpriteSheet() {
    }

    public SpriteSheet(DataInputStream stream, int size) {
        image = readImage(stream, size);
    }

    public SpriteSheet(DataInputStream stream, int size, int tileW, int tileH) {
        tiled = true;
        tileWidth = tileW;
        tileHeight = tileH;
        image = readImage(stream, size);
        computeTileOffsets();
    }

    public SpriteSheet(DataInputStream stream, int size, int columns) {
        tiled = true;
        image = readImage(stream, size);
        // This form uses one row of equal columns. A 96-pixel-wide image with 6 columns gives
        // 16-pixel-wide tiles the full image height.
        tileWidth = image.getWidth() / columns;
        tileHeight = image.getHeight();
        computeTileOffsets();
    }

    /**
     * Loads image data from the input stream into the global buffer,
     * then creates an Image from the buffer.
     *
     * @param stream DataInputStream containing the image data
     * @param size   number of bytes to read, or 0 or less to read up to the buffer's length
     * @return Image created from the bytes read
     */
    private static Image readImage(DataInputStream stream, int size) {
        int bytesRead = 0;

        try {
            if (size > 0) {
                // All size bytes are read into the shared GameUtils.buffer. The image is built
                // from it before returning, since the next read overwrites it.
                stream.readFully(GameUtils.buffer, 0, size);
                bytesRead = size;
            } else {
                bytesRead = stream.read(GameUtils.buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }

        return Image.createImage(GameUtils.buffer, 0, bytesRead);
    }

    public final int getWidth() {
        return tiled ? tileWidth : image.getWidth();
    }

    public final int getHeight() {
        return tiled ? tileHeight : image.getHeight();
    }

    public final void drawAt(Graphics g, int x, int y) {
        // The clip is reset to a fixed 176x220 area, so a clip left by drawTile does not cut this
        // image.
        g.setClip(0, 0, 176, 220);
        g.drawImage(this.image, x, y, 0);
    }

    public final void drawTile(Graphics g, int tileIndex, int x, int y) {
        // Clipping to the tile rectangle and shifting the whole image by the tile's offset shows
        // only that tile at (x, y).
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(this.image, x - offsetX[tileIndex], y - offsetY[tileIndex], 0);
    }
}
