import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, as the host starts it, and reads the
 * painted screen.
 */
final class Host {

    static MainScreen screen;

    static synchronized MainScreen start() throws Exception {
        // The MIDlet is started once for the whole run. Later calls only bring the screen back.
        if (screen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "main"});
            // This waits up to 5 s for the MIDlet to show its screen.
            for (int i = 0; i < 100 && !(display().getCurrent() instanceof MainScreen); i++) {
                Thread.sleep(50L);
            }
            screen = (MainScreen) display().getCurrent();
        } else if (display().getCurrent() != screen) {
            // This replaces any Alert or other displayable an earlier test left current. The sleep
            // gives the switch time to happen.
            main.display.setCurrent(screen);
            Thread.sleep(300L);
        }
        return screen;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Paints the current screen and returns its pixels as 0xRRGGBB. */
    static int[][] paint() {
        int width = screen.getWidth();
        int height = screen.getHeight();
        Image image = Image.createImage(width, height);
        // The host paints the current displayable into an offscreen image, so tests can read the
        // screen as pixels.
        display().paint(image.getGraphics());
        return pixels(image);
    }

    static int[][] pixels(Image image) {
        int width = image.getWidth();
        int[] rgb = new int[width * image.getHeight()];
        image.getRGB(rgb, 0, width, 0, 0, width, image.getHeight());
        int[][] rows = new int[image.getHeight()][width];
        for (int i = 0; i < rgb.length; i++) {
            // Entry i belongs to row i / width and column i % width. Alpha is dropped so values
            // compare as plain 0xRRGGBB.
            rows[i / width][i % width] = rgb[i] & 0xFFFFFF;
        }
        return rows;
    }

    static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        // The sleep lets the key take effect and the repaint run before the caller reads pixels.
        Thread.sleep(300L);
    }

    /** First and last x in the row that have the colour, or {-1, -1}. */
    static int[] extent(int[] row, int color) {
        int[] result = {-1, -1};
        for (int x = 0; x < row.length; x++) {
            if (row[x] == color) {
                // Only the first match sets result[0]. Every match moves result[1].
                result[0] = result[0] < 0 ? x : result[0];
                result[1] = x;
            }
        }
        return result;
    }
}
