/*
 * Draws a sound-test screen: a title, the selected track digit, a scrolling marquee, a four-line
 * window onto wrapped help text with arrows where lines are hidden, and a picture once it has
 * loaded. The constructor fills two font slots, wraps the help text once and sets up the sound
 * player, then starts a thread that never ends: it loads the picture, then every 50 ms ticks the
 * sound player, advances the marquee offset and asks for a repaint. keyPressed changes firstLine
 * and track and queues sound commands, and paint reads those fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's one screen: loads the fonts, the picture and the sounds, then moves the marquee
 * and the sound queue on its own thread.
 */
public final class MainScreen extends Canvas implements Runnable {

    /**
     * The '$' ends a line in wrapText: the help test shows the third line stopping there though
     * "#" would still fit.
     */
    private static final String HELP = "UP AND DOWN SCROLL THIS TEXT. LEFT AND RIGHT PICK A TRACK,"
            + " FIRE PLAYS IT.$# STOPS THE TRACK, * STOPS ALL.";
    private static final String MARQUEE = "PALETTE PICTURE, IMAGE FONT, DIGIT FONT AND MIDI TRACKS";
    private static final int BOX_X = 8;
    private static final int BOX_Y = 50;
    private static final int BOX_LINES = 4;
    private static final int LINE_HEIGHT = 10;

    private BitmapFont font = new BitmapFont(2);
    private Image picture;
    private SoundPlayer soundPlayer = new SoundPlayer(2, 2, 100);
    private String[] helpLines;
    /**
     * Index of the top visible help line, kept between 0 and helpLines.length - BOX_LINES by
     * keyPressed; it stays 0 when the text has four lines or fewer.
     */
    private int firstLine;
    private int track;
    /**
     * Grows by one each 50 ms tick and is never reset; drawScrolledText takes it as the marquee
     * offset.
     */
    private int scrollPos;

    public MainScreen(main midlet) {
        font.loadFont(0, "font", (byte) 1, (byte) 5, (byte) 7, (short) 198, (byte) 0);
        font.loadFont(1, "digits", (byte) 1, (byte) 5, (byte) 7, (short) 0, (byte) 1);
        // Wrapped once, to the width less both margins: a 176-pixel screen gives 160.
        helpLines = font.wrapText(HELP, getWidth() - 2 * BOX_X, 0);
        soundPlayer.setTrackData(new byte[] {0, 0}, new byte[] {0, 1}, new byte[] {0, 1}, new byte[] {-1, -1});
        soundPlayer.setVolumes(new byte[] {100, 80});
        soundPlayer.setMasterVolume((byte) 60);
        // Started last, so the thread runs only after every field is set.
        new Thread(this).start();
    }

    public void run() {
        // Loaded here rather than in the constructor, so that an error alert is shown over this
        // screen once main has made it current, and dismissing it returns here.
        picture = new ImageLoader().loadImage("/picture.png", "/picture.pal");
        while (true) {
            soundPlayer.update();
            scrollPos++;
            repaint();
            try {
                // Interrupts are ignored; the loop has no exit.
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        g.setColor(0);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0xFFFFFF);
        // Passing the full width with HCENTER centres the 58-pixel title: 88 - 29 gives x 59.
        font.drawText(g, "SOUND TEST", 0, 2, width, Graphics.HCENTER, 0);
        // The label ends 12 pixels from the edge, leaving room for the digit drawn from width - 8
        // in slot 1.
        font.drawText(g, "TRACK", width - 12, 14, 0, Graphics.RIGHT, 0);
        font.drawText(g, String.valueOf(track), width - 8, 14, 0, Graphics.LEFT, 1);
        font.drawScrolledText(g, MARQUEE, BOX_X, 28, width - 2 * BOX_X, Graphics.LEFT, 0, scrollPos,
                20, 0);
        // Resets the clip to the whole screen, so that no clip from the marquee box can cut off
        // the help lines and picture.
        g.setClip(0, 0, width, getHeight());
        // Lines go at y 50, 60, 70, 80, and the loop stops early if fewer lines remain.
        for (int i = 0; i < BOX_LINES && firstLine + i < helpLines.length; i++) {
            font.drawText(g, helpLines[firstLine + i], BOX_X, BOX_Y + i * LINE_HEIGHT, 0,
                    Graphics.LEFT, 0);
        }
        if (firstLine > 0) {
            ImageLoader.drawArrow(g, 60, BOX_Y - 5, 0, 3, 0xFFFFFF);
        }
        // Direction 1 points down, just below the fourth line: 50 + 4 * 10 + 1 = 91.
        if (firstLine + BOX_LINES < helpLines.length) {
            ImageLoader.drawArrow(g, 60, BOX_Y + BOX_LINES * LINE_HEIGHT + 1, 1, 3, 0xFFFFFF);
        }
        // Null until the thread has loaded it, and stays null if loading fails.
        if (picture != null) {
            g.drawImage(picture, width / 2, 110, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_POUND) {
            // 64 + track stops the selected track, as the help text says for '#'.
            soundPlayer.enqueue((byte) (64 + track));
        } else if (keyCode == KEY_STAR) {
            soundPlayer.enqueue((byte) 63);
        } else {
            // Other keys go through game actions, so arrow and fire keys work whatever the device
            // maps them to.
            int action = getGameAction(keyCode);
            if (action == UP && firstLine > 0) {
                firstLine--;
            } else if (action == DOWN && firstLine + BOX_LINES < helpLines.length) {
                firstLine++;
            } else if (action == LEFT || action == RIGHT) {
                track = action == LEFT ? 0 : 1;
            } else if (action == FIRE) {
                soundPlayer.enqueue((byte) track);
            }
        }
        repaint();
    }
}
