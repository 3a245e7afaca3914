/*
 * Renders text in one of two font slots held in static tables. Each slot is either a PNG glyph
 * strip or a binary table of filled rectangles, and each has per-character widths read from a
 * matching metrics resource. loadFont fills a slot, and loadMetrics places each glyph at the
 * running sum of the widths before it. measureWidth, drawText and wrapText all read those tables,
 * so a font id must be loaded before any of them is called for it. drawText advances the pen by
 * each glyph's width plus spacing, drawScrolledText clips and scrolls text wider than its box, and
 * wrapText splits text at spaces and line breaks to fit a width.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {

    /**
     * Every table is static and indexed by font id, so all instances share them, and constructing
     * another instance replaces them with empty ones.
     */
    private static Image[] images;
    private static byte[][] glyphData;
    private static String[] charSets;
    private static byte[][] glyphWidths;
    /**
     * Horizontal pixel position of each glyph in one long strip, equal to the sum of the widths of
     * the glyphs before it.
     */
    private static short[][] glyphOffsets;
    private static byte[] charSpacing;
    private static byte[] spaceWidth;
    private static byte[] glyphHeight;
    /**
     * Strip width in pixels after which glyphs continue on the next row of the image, one glyph
     * height lower.
     */
    private static short[] imageColumns;
    private static byte[] fontType;
    /**
     * Scratch buffer that each wrapText call refills; it holds at most 128 lines.
     */
    private static String[] wrappedLines;

    /**
     * Allocates two slots per table, so the usable font ids are 0 and 1.
     */
    public BitmapFont(int fontCount) {
        try {
            images = new Image[2];
            glyphData = new byte[2][];
            charSets = new String[2];
            glyphWidths = new byte[2][];
            glyphOffsets = new short[2][];
            charSpacing = new byte[2];
            spaceWidth = new byte[2];
            glyphHeight = new byte[2];
            imageColumns = new short[2];
            fontType = new byte[2];
        } catch (Exception e) {
        }
    }

    public final void loadFont(
            int fontId,
            String fontName,
            byte unused1,
            byte unused2,
            byte charHeight,
            short columns,
            byte type) {
        try {
            // Type 0 loads "/name.png" for bitmap glyphs and type 1 loads "/name.bin" for
            // rectangle glyphs; any other type loads neither but still records the metrics.
            if (type == 0) {
                images[fontId] = Image.createImage("/" + fontName + ".png");
            } else if (type == 1) {
                glyphData[fontId] = readResourceBytes("/" + fontName + ".bin");
            }

            // Spacing of 1 pixel and a space width of 5 pixels are fixed for every font; any
            // failure is swallowed and leaves the slot partly filled.
            charSpacing[fontId] = 1;
            spaceWidth[fontId] = 5;
            glyphHeight[fontId] = charHeight;
            imageColumns[fontId] = columns;
            fontType[fontId] = type;
            loadMetrics(fontId, fontName);
        } catch (Exception e) {
        }
    }

    /**
     * Reads "/name.bmf": a modified-UTF string listing the characters in glyph order, followed by
     * one signed width byte per character.
     */
    private void loadMetrics(int fontId, String fontName) {
        try {
            InputStream inputStream = getClass().getResourceAsStream("/" + fontName + ".bmf");
            DataInputStream dataStream = new DataInputStream(inputStream);

            charSets[fontId] = dataStream.readUTF();
            int charCount = charSets[fontId].length();
            glyphWidths[fontId] = new byte[charCount];
            glyphOffsets[fontId] = new short[charCount];
            short currentOffset = 0;

            for (int i = 0; i < charCount; i++) {
                glyphWidths[fontId][i] = dataStream.readByte();
                // Offsets are running sums, so widths 4, 6 and 3 give offsets 0, 4 and 10.
                glyphOffsets[fontId][i] = currentOffset;
                currentOffset += glyphWidths[fontId][i];
            }

            try {
                dataStream.close();
            } catch (IOException e) {
            }
        } catch (Exception e) {
        }
    }

    public static int measureWidth(String text, int fontId) {
        int totalWidth = 0;
        try {
            for (int i = 0; i < text.length(); i++) {
                char currentChar = text.charAt(i);

                // Space, non-breaking space and underscore take the fixed space width, matching
                // isSpace so that measured and drawn widths agree.
                if (currentChar == ' '
                        || currentChar == 160
                        || currentChar == '_') {
                    totalWidth += spaceWidth[fontId];
                } else {
                    // A character missing from the set gives index -1; the resulting exception
                    // ends the loop, and the width summed so far is returned without the final
                    // adjustment.
                    int glyphIndex = charSets[fontId].indexOf(currentChar);
                    totalWidth += glyphWidths[fontId][glyphIndex] + charSpacing[fontId];
                }
            }
            // Removes the spacing added after the last glyph. With spacing 1, glyphs of width 4
            // and 6 measure 4+1+6+1-1 = 11, and an empty string measures -1.
            totalWidth -= charSpacing[fontId];
        } catch (Exception e) {
        }
        return totalWidth;
    }

    public static int getCharHeight(int fontId) {
        return glyphHeight[fontId];
    }

    public final void drawScrolledText(Graphics g, String text, int x, int y, int width, int align,
            int fontId, int scrollPos, int scrollGap, int scrollOffset) {
        int textWidth = measureWidth(text, fontId);

        // Text exactly as wide as the box also takes the scrolling path. The clip is left set on
        // the Graphics after the call.
        if (textWidth >= width) {
            // Text needs scrolling
            g.setClip(x, y, width, glyphHeight[fontId]);

            if (scrollPos > 0) {
                // Two copies, spaced by text width plus gap, wrap around
                int totalWidth = textWidth + scrollGap;

                for (int offset = 0; offset < 2; offset++) {
                    // Two copies spaced one period apart keep the box filled. For example,
                    // textWidth 150 and gap 20 give a period of 170; at scrollPos 200 the copies
                    // start 30 pixels left of x+scrollOffset and 140 pixels right of it.
                    drawText(g, text, x + scrollOffset - scrollPos % totalWidth
                            + offset * totalWidth, y, width, Graphics.LEFT, fontId);
                }
            } else {
                // Not scrolling yet: draw at the fixed offset
                drawText(g, text, x + scrollOffset, y, width, Graphics.LEFT, fontId);
            }
        } else {
            // Text fits without scrolling
            drawText(g, text, x, y, width, align, fontId);
        }
    }

    public final void drawText(
            Graphics graphics,
            String text,
            int startX,
            int startY,
            int alignWidth,
            int textAlignment,
            int fontId) {
        try {
            // Adjust X position based on alignment
            if (textAlignment == Graphics.HCENTER || textAlignment == Graphics.RIGHT) {
                int textWidth = measureWidth(text, fontId);

                if (textAlignment == Graphics.HCENTER) {
                    // Centres within alignWidth. For example, alignWidth 100 and text width 40
                    // shift the start right by 50 - 20 = 30.
                    startX += alignWidth / 2 - textWidth / 2;
                } else if (textAlignment == Graphics.RIGHT) {
                    // With RIGHT, startX is taken as the right edge of the text.
                    startX -= textWidth;
                }
            }

            // Draw each character
            for (int pos = 0; pos < text.length(); pos++) {
                char c = text.charAt(pos);

                // A font type other than 0 or 1 draws nothing and does not advance the pen.
                if (fontType[fontId] == 0) {
                    // Regular font with bitmap characters
                    startX += isSpace(c)
                            ? spaceWidth[fontId]
                            : drawBitmapChar(c, fontId, graphics, startX, startY);
                } else if (fontType[fontId] == 1) {
                    // Vector font with custom drawing
                    startX += isSpace(c)
                            ? spaceWidth[fontId]
                            : drawVectorChar(c, fontId, graphics, startX, startY);
                }
            }
        } catch (Exception e) {
        }
    }

    private int drawBitmapChar(
            char character,
            int fontId,
            Graphics graphics,
            int x,
            int y) {
        // Finds the index of the character in the character set
        int glyphIndex = charSets[fontId].indexOf(character);

        if (glyphIndex >= 0) {
            // The source rectangle is found by wrapping the glyph's strip offset into image rows.
            // With imageColumns 100 and height 10, offset 130 reads from x 30, y 10. A character
            // not in the set draws nothing and advances by 0.
            graphics.drawRegion(images[fontId],
                    glyphOffsets[fontId][glyphIndex] % imageColumns[fontId],
                    glyphOffsets[fontId][glyphIndex] / imageColumns[fontId] * glyphHeight[fontId],
                    glyphWidths[fontId][glyphIndex],
                    glyphHeight[fontId], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

            return glyphWidths[fontId][glyphIndex] + charSpacing[fontId];
        }

        return 0;
    }

    private int drawVectorChar(
            char character,
            int fontId,
            Graphics graphics,
            int x,
            int y) {
        // Find the index of the character in the character set
        int glyphIndex = charSets[fontId].indexOf(character);

        if (glyphIndex >= 0) {
            // The first two bytes per glyph form a pointer into the same array: the high part is
            // shifted left 7 bits, so bytes 1 and 4 point to 132. At that position the first byte
            // is the rectangle count, and the rectangle pairs begin two bytes later.
            int rectStartIndex = (glyphData[fontId][glyphIndex * 2] << 7)
                    + glyphData[fontId][glyphIndex * 2 + 1];

            for (int i = 0; i < glyphData[fontId][rectStartIndex]; i++) {
                int currentIndex = rectStartIndex + 2 + i * 2;

                // Each pair packs x and width into the first byte and y and height into the
                // second, one nibble each. Bytes 0x23 and 0x14 fill a 3 by 4 rectangle at x+2,
                // y+1. The mask with 15 removes sign bits left by the shift.
                graphics.fillRect(
                        (glyphData[fontId][currentIndex] >> 4 & 15) + x,
                        (glyphData[fontId][currentIndex + 1] >> 4 & 15) + y,
                        glyphData[fontId][currentIndex] & 15,
                        glyphData[fontId][currentIndex + 1] & 15);
            }

            // Advances by the metrics width, not by the extent of the rectangles drawn.
            return glyphWidths[fontId][glyphIndex] + charSpacing[fontId];
        }

        return 0;
    }

    private static boolean isSpace(char c) {
        if (c == ' ' || c == 160 || c == '_') {
            return true;
        }
        return false;
    }

    /**
     * Reads one byte at a time until end of stream; any failure, including a missing resource,
     * returns null.
     */
    private byte[] readResourceBytes(String fileName) {
        byte[] result = null;
        try {
            InputStream inputStream = getClass().getResourceAsStream(fileName);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            int currentByte = inputStream.read();

            while (currentByte >= 0) {
                byteStream.write(currentByte);
                currentByte = inputStream.read();
            }

            inputStream.close();
            result = byteStream.toByteArray();
        } catch (Exception e) {
        }
        return result;
    }

    public final String[] wrapText(String text, int maxWidth, int fontId) {
        String[] result = null;
        try {
            // Null or empty text returns null instead of an empty array, and any exception, such
            // as more than 128 lines, also returns null.
            if (text == null || text.equals("")) {
                return null;
            }

            int lastSpaceIndex = -1;
            int lineStartIndex = 0;
            int lineCount = 0;
            wrappedLines = new String[128];

            for (int i = 0; i < text.length(); i++) {
                // Only spaces, newlines and '$' are decision points; '$' acts as a forced line
                // break just like newline.
                if (text.charAt(i) != ' '
                        && text.charAt(i) != '\n'
                        && text.charAt(i) != '$') {
                    continue;
                }

                if (text.charAt(i) == '\n' || text.charAt(i) == '$') {
                    // Handle line break or special character
                    if (lastSpaceIndex >= lineStartIndex
                            && measureWidth(text.substring(lineStartIndex, i), fontId) >= maxWidth) {
                        wrappedLines[lineCount++] = text.substring(lineStartIndex, lastSpaceIndex);
                        lineStartIndex = lastSpaceIndex + 1;
                    }
                    wrappedLines[lineCount++] = text.substring(lineStartIndex, i);
                    lineStartIndex = i + 1;
                } else if (lastSpaceIndex >= lineStartIndex
                        && measureWidth(text.substring(lineStartIndex, i), fontId) >= maxWidth) {
                    // Handle wrapping at space
                    wrappedLines[lineCount++] = text.substring(lineStartIndex, lastSpaceIndex);
                    lineStartIndex = lastSpaceIndex + 1;
                }

                // Records every delimiter, including breaks, as the latest split candidate.
                lastSpaceIndex = i;
            }

            // Process remaining text
            if (lastSpaceIndex >= lineStartIndex
                    && measureWidth(text.substring(lineStartIndex), fontId) >= maxWidth) {
                wrappedLines[lineCount++] = text.substring(lineStartIndex, lastSpaceIndex);
                lineStartIndex = lastSpaceIndex + 1;
            }

            // The remainder always becomes the last line, so text ending in a break yields a final
            // empty string.
            wrappedLines[lineCount++] = text.substring(lineStartIndex);
            result = new String[lineCount];
            System.arraycopy(wrappedLines, 0, result, 0, result.length);

        } catch (Exception e) {
        }
        return result;
    }
}
