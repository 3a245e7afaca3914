/*
 * Checks that ImageLoader.loadImage reports a failed load as an Alert on the shared host display,
 * while still returning the unpatched picture, or null when the image itself is missing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A failed load is printed and shown in an Alert that stays until dismissed. */
public class ErrorReporterTest {

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    @After
    public void dismissAlert() throws Exception {
        // Calling start again puts the main screen back over any alert, so the next test begins
        // from it.
        Host.start();
    }

    private static Alert shownAlert() throws InterruptedException {
        // The alert appears asynchronously, so this polls up to 50 times, 50 ms apart; if none
        // appears, the cast below fails.
        for (int i = 0; i < 50 && !(Host.display().getCurrent() instanceof Alert); i++) {
            Thread.sleep(50L);
        }
        return (Alert) Host.display().getCurrent();
    }

    @Test
    public void missingPaletteGivesTheUnpatchedPictureAndAnAlert() throws Exception {
        Image picture = new ImageLoader().loadImage("/picture.png", "/missing.pal");
        int[] pixel = new int[1];
        picture.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The picture keeps its own colour when the palette is missing; the mask drops alpha.
        assertEquals(0x808080, pixel[0] & 0xFFFFFF);
        Alert alert = shownAlert();
        assertTrue(alert.getString().startsWith("getImageWithPalette: java.lang.NullPointerException"));
        // FOREVER keeps the alert until it is dismissed.
        assertEquals(Alert.FOREVER, alert.getTimeout());
    }

    @Test
    public void missingImageGivesNullAndAnAlert() throws Exception {
        assertNull(new ImageLoader().loadImage("/missing.png", "/picture.pal"));
        assertTrue(shownAlert().getString().startsWith("get"));
    }
}
