/*
 * Loads PNG resources after overwriting part of their bytes with data from a palette file, so one
 * image can be shown in different colours. readResourceBytes reads the image, readPaletteBytes
 * patches it in place, and loadImage decodes the result. A static helper draws small three-row
 * triangles.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {

   
    public ImageLoader() {
    }

    public final Image loadImage(String resourceName, String paletteFile) {
        Image image = null;
        try {
            // When the palette cannot be read, the image bytes come back unpatched and decode as
            // stored.
            byte[] imageData = readPaletteBytes(resourceName, paletteFile);
            // A failure in reading or decoding the image is reported and null is returned instead
            // of an image; a palette that cannot be read leaves the image unpatched.
            image = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            ErrorReporter.showError("getImageWithPalette: " + e + " " + resourceName);
        }
        return image;
    }

    /**
     * Palette file layout: byte 0 is the target offset in the image bytes, byte 1 is a count, and
     * count*3+4 bytes starting at byte 2 are copied over the image there. For example, offset 37
     * and count 16 copy 52 bytes into image[37] through image[88].
     */
    private byte[] readPaletteBytes(String img, String pal) {
    	byte[] image = readResourceBytes(img);
        byte[] paletteBytes = null;
        DataInputStream dataInputStream = null;
        int count = 0;
        int index = 0;
        try {
            InputStream paletteStream = getClass().getResourceAsStream(pal);
            // A missing palette leaves the stream null, so the next line throws; that is reported
            // and the image is returned unchanged.
            dataInputStream = paletteStream == null ? null : new DataInputStream(paletteStream);
            // available() is taken as the whole file length, and one read call is expected to fill
            // the buffer.
            paletteBytes = new byte[dataInputStream.available()];
            dataInputStream.read(paletteBytes);
            index = paletteBytes[0] & 255;
            count = paletteBytes[1] & 255;
            for (int i = index, sourceIndex = 2; i < (index + (count * 3) + 4); i++, sourceIndex++) {
                image[i] = paletteBytes[sourceIndex];
            }
        } catch (Exception e) {
            ErrorReporter.showError("getImageWithPalette: " + e);
        }
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException e2) {
                ErrorReporter.showError("getImageWithPalette - close stream: " + e2);
            }
        }
        return image;
    }

    private final byte[] readResourceBytes(String path) {
        byte[] result = null;
        byte[] buffer = new byte[256];
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                // Reads in 256-byte chunks until read reports no more data; a missing resource
                // throws, is reported, and returns null.
                int read = resourceAsStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            resourceAsStream.close();
            result = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            ErrorReporter.showError("getImageAsBytes: " + e);
        }
        return result;
    }

    // Draws a small three-step triangle; the horizontal position is fixed at 60
    public static void drawArrow(Graphics graphics, int x, int y, int direction, int size, int color) {
        int row = 0;
        graphics.setColor(color);
        int span = 1;
        int offset = 3;
        // Direction 0 points up: rows 1, 3 and 5 pixels wide starting at x 63, 62 and 61.
        // Direction 1 draws the same rows bottom to top, so it points down.
        if (direction == 0) {
            while (row < 3) {
                graphics.fillRect(offset + 60, y + row, span, 1);
                span += 2;
                offset--;
                row++;
            }
        } else if (direction == 1) {
            int reverseRow = 2;
            while (reverseRow >= 0) {
                graphics.fillRect(offset + 60, y + reverseRow, span, 1);
                span += 2;
                offset--;
                reverseRow--;
            }
        } else if (direction == 2) {
            // Direction 2 points left: columns at x 60, 61 and 62 are 1, 3 and 5 tall and centred
            // on y. Direction 3 mirrors this to point right, and any other direction draws
            // nothing.
            int column = 0;
            while (column < 3) {
                graphics.fillRect(column + 60, (y + offset) - 3, 1, span);
                span += 2;
                offset--;
                column++;
            }
        } else if (direction == 3) {
            int reverseColumn = 3;
            while (reverseColumn > 0) {
                graphics.fillRect(reverseColumn + 60, (y + offset) - 3, 1, span);
                span += 2;
                offset--;
                reverseColumn--;
            }
        }
    }
}
