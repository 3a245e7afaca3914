/*
 * Plays MIDI, WAV or AMR resources on up to four MMAPI players through a two-entry request queue
 * drained one entry per update call. Tables indexed by media number give each track's file number,
 * format, player slot, loop count and volume, and currentMedia records which media each slot last
 * started. Queue value 63 stops everything, 64 and above stop media (value - 64), and any other
 * value starts that media unless its slot is already playing. A failed start puts the request back
 * in the queue, and the end-of-media listener queues the finished track again.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

    /**
     * Player slots shared by all media; playerSlots maps each media index to one of these four.
     */
    private Player[] players = new Player[4];

    private static final String[] mimeTypes = {
        "audio/midi",
        "audio/x-wav",
        "audio/amr"
    };

    private static final String[] fileExtensions = {
        ".mid",
        ".wav",
        ".amr"
    };

    private byte[] mediaTypeIndexes;
    private byte[] loopCounts;
    private byte[] fileNames;
    private byte[] playerSlots;
    private byte[] volumes;
    private byte[] currentMedia = new byte[4];
    private byte[] queue;
    private byte lastQueueIndex;
    private byte tickCountdown;
    private byte masterVolume;
    private boolean enabled = true;
    private static int maxWaitTicks = 10;
    private static int maxStartWaitTicks = 2;
    private boolean started = false;

    public SoundPlayer(int numChannels, int numMedia, int volumeLevels) {
        this.playerSlots = new byte[5];
        this.loopCounts = new byte[5];
        this.volumes = new byte[5];
        this.queue = new byte[2];
        clearQueue();
    }

    public final void setTrackData(
            byte[] mediaTypeIndexes,
            byte[] fileNames,
            byte[] playerSlots,
            byte[] loopCounts) {

        this.mediaTypeIndexes = mediaTypeIndexes;
        this.fileNames = fileNames;
        this.playerSlots = playerSlots;
        this.loopCounts = loopCounts;
    }

    public final void update() {
        // tickCountdown is set only to 0 here, so each call decrements it to -1 and proceeds.
        if (--tickCountdown > 0) {
            return;
        }

        tickCountdown = 0;

        // Checks lastQueueIndex first because an empty queue holds -1 entries.
        if (lastQueueIndex >= 0 && queue[0] == 63) {
            dequeue();
            stopAll();
        } else if (lastQueueIndex >= 0 && queue[0] >= 64) {
            stopMedia((byte) (dequeue() - 64));
        } else if (lastQueueIndex >= 0 && !isPlaying(queue[0])) {
            byte index = dequeue();
            try {
                if (preparePlayer(index) || !enabled) {
                    ((VolumeControl) players[playerSlots[index]].getControl("VolumeControl"))
                            .setLevel(volumes[index] * masterVolume / 100);

                    if (!startPlayback(index) && enabled) {
                        enqueue(index);
                    }
                } else if (enabled) {
                    enqueue(index);
                }
            } catch (Exception e) {
            }
        }
    }

    public final void enqueue(byte itemIndex) {
        // The index is capped at the last slot, so enqueueing into a full queue overwrites the
        // newest entry: [3,5] plus 7 becomes [3,7].
        lastQueueIndex = (byte) (lastQueueIndex + 1 > queue.length - 1
                ? queue.length - 1
                : lastQueueIndex + 1);
        queue[lastQueueIndex] = itemIndex;
    }

    private void clearQueue() {
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
        lastQueueIndex = -1;
    }

    public final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                stopPlayer(i);
            }
        }
        clearQueue();
    }

    public final void stopMedia(byte index) {
        stopPlayer(playerSlots[index]);
    }

    public final void setVolumes(byte[] volumeLevels) {
        volumes = volumeLevels;
    }

    public final void setMasterVolume(byte newLevel) {
        masterVolume = newLevel;
    }

    private void stopPlayer(int index) {
        try {
            // stop() is followed by up to maxWaitTicks+1 one-millisecond sleeps while the player
            // still reports STARTED, before it is released.
            if (players[index] != null
                    && players[index].getState() != Player.CLOSED) {
                players[index].stop();
                for (int i = 0; i <= maxWaitTicks
                        && players[index].getState() == Player.STARTED; i++) {
                    Thread.sleep(1L);
                }
            }

            if (players[index] != null
                    && players[index].getState() != Player.CLOSED) {
                players[index].deallocate();
                players[index].close();
                // Nulling the slot makes preparePlayer build a fresh player the next time this
                // slot is used.
                players[index] = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    private byte dequeue() {
        byte result = queue[0];
        for (int i = 0; i < queue.length - 1; i++) {
            queue[i] = queue[i + 1];
        }
        queue[queue.length - 1] = -1;
        // The index never drops below -1, so dequeuing an empty queue returns -1 and leaves it empty.
        lastQueueIndex = (byte) (lastQueueIndex - 1 < -1 ? -1 : lastQueueIndex - 1);
        return result;
    }

    private boolean preparePlayer(int index) {
        try {
            // A new player is built when the slot is empty or holds different media. Otherwise the
            // existing one is reused only if it is REALIZED or PREFETCHED, so a slot still playing
            // reports failure.
            if (players[playerSlots[index]] == null
                    || index != currentMedia[playerSlots[index]]) {
                if (players[playerSlots[index]] != null) {
                    players[playerSlots[index]].close();
                }
                players[playerSlots[index]] = null;
                System.gc();
                Thread.sleep(1L);

                // fileNames holds numbers, so the name is decimal: file number 12 with type 0
                // gives "/12.mid".
                String path = "/"
                        + fileNames[index]
                        + fileExtensions[mediaTypeIndexes[index]];

                players[playerSlots[index]] = createPlayer(path, mimeTypes[mediaTypeIndexes[index]]);
                players[playerSlots[index]].addPlayerListener(this);
                players[playerSlots[index]].realize();

                // Gives up after about maxWaitTicks milliseconds if the player has not reached
                // REALIZED, so update can queue the request again.
                for (int i = 0; i <= maxWaitTicks
                        && players[playerSlots[index]].getState() != Player.REALIZED; i++) {
                    if (i == maxWaitTicks) {
                        return false;
                    }
                    Thread.sleep(1L);
                }

                players[playerSlots[index]].prefetch();
            } else if (players[playerSlots[index]].getState() != Player.REALIZED
                    && players[playerSlots[index]].getState() != Player.PREFETCHED) {
                return false;
            }

            // Rewinds so reused players start from the beginning.
            players[playerSlots[index]].setMediaTime(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean startPlayback(byte index) {
        try {
            // A count of 1 is left as the player's default single play.
            if (loopCounts[index] != 1) {
                players[playerSlots[index]].setLoopCount(loopCounts[index]);
            }

            players[playerSlots[index]].start();

            for (int i = 0; i <= maxStartWaitTicks
                    && players[playerSlots[index]].getState() != Player.STARTED; i++) {
                if (i == maxStartWaitTicks) {
                    return false;
                }
                Thread.sleep(1L);
            }

            // Recorded only after the player reports STARTED, so preparePlayer and the
            // end-of-media handler know what this slot holds.
            currentMedia[playerSlots[index]] = index;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Player createPlayer(String resourceName, String mimeType) {
        try {
            // Returns null on failure, which then makes addPlayerListener throw inside
            // preparePlayer and report false.
            return Manager.createPlayer(
                    getClass().getResourceAsStream(resourceName), mimeType);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isPlaying(int index) {
        if (players[playerSlots[index]] != null
                && players[playerSlots[index]].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player player, String eventType, Object eventData) {
        try {
            // Compares by reference; this matches only when the event string is the same instance
            // as the constant.
            if (eventType == END_OF_MEDIA) {
                byte slot = -1;

                for (byte i = 0; i < players.length; i++) {
                    if (players[i] == player) {
                        slot = i;
                        break;
                    }
                }

                if (slot != -1) {
                    // Queues the media that just ended on this slot again, so finished tracks keep
                    // being requested.
                    enqueue(currentMedia[slot]);
                }
            }
        } catch (Exception e) {
        }
    }
}
