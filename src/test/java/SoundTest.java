/*
 * Plays tracks through MIDI in MicroEmulator's headless host and checks them by reading, through
 * reflection, the host's private player list and each player's sequencer. One test presses keys on
 * the main screen and waits for a track to start and then stop. The other builds a one-track
 * SoundPlayer, starts an item with update, waits for the host to close the finished player, and
 * expects the item back in the queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Tracks played for real through the host's MIDI player (stubs/asound.conf stands in for the speaker). */
public class SoundTest {

    /**
     * Reads a private field by reflection; a null owner reads a static field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Waits up to three seconds for a host media player to be STARTED with its sequencer really
     * running, or for none to be; returns whether one is.
     */
    private static boolean playing(boolean expected) throws Exception {
        // Starting at the opposite value makes the loop poll at least once.
        boolean result = !expected;
        // Up to 30 polls, 100 ms apart: three seconds.
        for (int i = 0; i < 30 && result != expected; i++) {
            Thread.sleep(100L);
            // Recomputed each poll: true only if some player is STARTED with its sequencer
            // running, so an empty list gives false.
            result = false;
            for (Object player : (List<?>) field(MIDletBridge.class, null, "players")) {
                Sequencer sequencer = (Sequencer) field(player.getClass(), player, "sequencer");
                result |= ((Player) player).getState() == Player.STARTED && sequencer.isRunning();
            }
        }
        return result;
    }

    @Test
    public void fireStartsTheTrackAndPoundOrStarStopsIt() throws Exception {
        MainScreen screen = Host.start();
        int fire = screen.getKeyCode(Canvas.FIRE);
        Host.key(fire);
        assertTrue(playing(true));
        Host.key(Canvas.KEY_POUND);
        // playing(false) waits for every player to stop, then must report none playing.
        assertFalse(playing(false));
        Host.key(fire);
        assertTrue(playing(true));
        Host.key(Canvas.KEY_STAR);
        assertFalse(playing(false));
    }

    @Test
    public void finishedItemIsQueuedAgainThroughPlayerUpdate() throws Exception {
        Host.start();
        SoundPlayer soundPlayer = new SoundPlayer(1, 1, 100);
        soundPlayer.setTrackData(new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {1});
        soundPlayer.setVolumes(new byte[] {100});
        soundPlayer.setMasterVolume((byte) 100);
        soundPlayer.enqueue((byte) 0);
        soundPlayer.update();
        Player player = ((Player[]) field(SoundPlayer.class, soundPlayer, "players"))[0];
        assertEquals(Player.STARTED, player.getState());
        // -1 shows that update has taken the item out of the queue.
        assertEquals((byte) -1, field(SoundPlayer.class, soundPlayer, "lastQueueIndex"));
        // The one-second tune ends, the host closes the player and sends END_OF_MEDIA.
        for (int i = 0; i < 50 && player.getState() != Player.CLOSED; i++) {
            Thread.sleep(100L);
        }
        // Gives the END_OF_MEDIA handling time to put the item back before the fields are read.
        Thread.sleep(100L);
        assertEquals((byte) 0, field(SoundPlayer.class, soundPlayer, "lastQueueIndex"));
        assertEquals(0, ((byte[]) field(SoundPlayer.class, soundPlayer, "queue"))[0]);
    }
}
