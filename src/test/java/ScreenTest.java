import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The screen's jobs, read from its painted pixels. */
public class ScreenTest {

    private static final int YELLOW = 0xFFFF00;
    private static final int WHITE = 0xFFFFFF;

    private MainScreen screen;

    @Before
    public void startHost() throws Exception {
        screen = Host.start();
    }

    @Test
    public void startShowsTheMainScreen() {
        assertTrue(Host.display().getCurrent() instanceof MainScreen);
    }

    @Test
    public void imageFontDrawsCentredRightAndLeftWithBmfWidths() {
        int[][] pixels = Host.paint();
        // "SOUND TEST": nine 5-pixel glyphs, each followed by 1 spacing, and a 5-pixel space: 58.
        assertArrayEquals(new int[] {88 - 29, 88 - 29 + 57}, Host.extent(pixels[2], YELLOW));
        // "TRACK" ends at 176 - 12.
        assertArrayEquals(new int[] {164 - 29, 163}, Host.extent(pixels[14], YELLOW));
        // The help lines start at the box's left edge, BOX_X.
        assertEquals(8, Host.extent(pixels[50], YELLOW)[0]);
        // Glyphs are one spacing pixel apart.
        assertEquals(0, pixels[2][59 + 5]);
    }

    @Test
    public void vectorFontDrawsTheSelectedTrackFromItsRectangles() throws Exception {
        int[][] zero = Host.paint();
        // The digit font draws in white at width - 8. These pixels differ between the digit 0 and
        // the digit 1.
        assertEquals(WHITE, zero[14][168]);
        assertEquals(0, zero[17][170]);
        Host.key(screen.getKeyCode(Canvas.RIGHT));
        int[][] one = Host.paint();
        // Pressing LEFT puts track 0 back so later tests see the starting state. The last assert
        // checks this.
        Host.key(screen.getKeyCode(Canvas.LEFT));
        assertEquals(0, one[14][168]);
        assertEquals(WHITE, one[17][172]);
        assertEquals(WHITE, Host.paint()[14][168]);
    }

    @Test
    public void helpTextIsWrappedToTheBoxAndBrokenAtDollar() throws Exception {
        int[][] pixels = Host.paint();
        int[] widths = new int[4];
        for (int i = 0; i < 4; i++) {
            int[] extent = Host.extent(pixels[50 + i * 10], YELLOW);
            widths[i] = extent[1] - extent[0] + 1;
        }
        // The third line, "TRACK, FIRE PLAYS IT.", ends at the '$' though "#" would still fit.
        assertArrayEquals(new int[] {131, 149, 112, 147}, widths);
        Field font = MainScreen.class.getDeclaredField("font");
        font.setAccessible(true);
        // A text that ends in a break gives its lines, the last one empty.
        assertArrayEquals(new String[] {"AB", "CD", ""},
                ((BitmapFont) font.get(screen)).wrapText("AB$CD\n", 160, 0));
    }

    @Test
    public void marqueeScrollsTwoCopiesOnePeriodApartInsideItsBox() throws Exception {
        Field scrollPos = MainScreen.class.getDeclaredField("scrollPos");
        scrollPos.setAccessible(true);
        int[] row;
        int set;
        // The screen's thread keeps moving scrollPos. This retries until the paint really used
        // 250.
        do {
            set = 250;
            scrollPos.setInt(screen, set);
            row = Host.paint()[28];
        } while (scrollPos.getInt(screen) != set);
        // Text 303 pixels wide, gap 20: the first copy ends at 8 - 250 + 302, the second starts
        // 323 after the first.
        assertEquals(YELLOW, row[60]);
        for (int x = 61; x < 81; x++) {
            assertEquals(0, row[x]);
        }
        assertEquals(YELLOW, row[81]);
        int[] extent = Host.extent(row, YELLOW);
        // The copies are cut at the box: drawing starts at x 8 and stops before 168, which is 176
        // - 8.
        assertTrue(extent[0] == 8 && extent[1] < 168);
    }

    @Test
    public void pictureShowsThePatchedPalette() throws Exception {
        int color = 0;
        // The picture loads on the screen's thread, so this polls for up to 5 s while the pixel is
        // still black.
        for (int i = 0; i < 50 && color == 0; i++) {
            color = Host.paint()[118][88];
            Thread.sleep(100L);
        }
        // Red here shows the palette was applied. Without the palette this pixel would be the
        // picture's grey.
        assertEquals(0xFF0000, color);
    }

    @Test
    public void arrowsShowWhereHelpLinesAreHiddenAndPointAllFourWays() throws Exception {
        int[][] top = Host.paint();
        Host.key(screen.getKeyCode(Canvas.DOWN));
        int[][] scrolled = Host.paint();
        // Pressing UP puts firstLine back to 0 for the tests that follow.
        Host.key(screen.getKeyCode(Canvas.UP));
        // At the top only the down arrow: widths 5, 3, 1 from y 91.
        assertArrayEquals(new int[] {61, 65}, Host.extent(top[91], WHITE));
        assertArrayEquals(new int[] {63, 63}, Host.extent(top[93], WHITE));
        // Row 45 is BOX_Y - 5, where the up arrow would be.
        assertArrayEquals(new int[] {-1, -1}, Host.extent(top[45], WHITE));
        // One line down: the last line shows, the up arrow, widths 1, 3, 5 from y 45, no down arrow.
        assertEquals(20, Host.extent(scrolled[80], YELLOW)[1] - 8 + 1);
        assertArrayEquals(new int[] {63, 63}, Host.extent(scrolled[45], WHITE));
        assertArrayEquals(new int[] {61, 65}, Host.extent(scrolled[47], WHITE));
        assertArrayEquals(new int[] {-1, -1}, Host.extent(scrolled[91], WHITE));

        Image image = Image.createImage(80, 20);
        // Direction 2 is left and direction 3 is right. The screen uses 0 for up and 1 for down.
        ImageLoader.drawArrow(image.getGraphics(), 60, 10, 2, 3, 0);
        int[][] left = Host.pixels(image);
        image = Image.createImage(80, 20);
        ImageLoader.drawArrow(image.getGraphics(), 60, 10, 3, 3, 0);
        int[][] right = Host.pixels(image);
        // Left: the point at x 60, the 5-pixel column at x 62; right: the other way round.
        assertArrayEquals(new int[] {60, 62}, Host.extent(left[10], 0));
        assertArrayEquals(new int[] {62, 62}, Host.extent(left[8], 0));
        assertArrayEquals(new int[] {61, 63}, Host.extent(right[10], 0));
        assertArrayEquals(new int[] {61, 61}, Host.extent(right[8], 0));
    }
}
