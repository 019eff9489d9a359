package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable {
    // ---- Fields ----
    private int trackCount;
    private Player[] players;           // MMAPI Player objects for each track
    private int[] loopCounts;           // loop count for each track (-1 = infinite)
    private int[] priorities;           // priority for each track (higher = more important)
    private GameView canvas;            // parent canvas
    private Player currentPlayer;       // currently playing player
    private volatile boolean released;  // true after release()
    private int currentIndex;           // index of track currently playing (-1 = none)
    private int pendingIndex;           // index of track requested but not yet started
    private int volume = 100;           // global volume 0..100

    /**
     * Releases all resources held by this player.
     * Closes all tracks; safe to call multiple times.
     */
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        unload(-1);
    }

    /**
     * Returns whether sound output is currently enabled.
     * Checks the canvas settings, accounting for mute-on-pause behavior.
     * 
     * @return true if sound is enabled
     */
    public boolean isEnabled() {
        // Refresh local view of pause/sound options
        canvas.syncSettings(false);
        return !released
            && (canvas.soundMutedByPause
                ? canvas.soundBeforePause
                : canvas.soundOn);
    }

    /**
     * Enables or disables sound output globally.
     * If currently playing, stops it before changing state.
     * 
     * @param state true to enable sound, false to disable
     */
    public void setEnabled(boolean state) {
        if (isEnabled() == state) {
            return; // No change
        }
        if (canvas.soundMutedByPause) {
            // Defer application until resume by updating the stored "before pause" flag
            canvas.soundBeforePause = state;
            return;
        }
        stopCurrent(-1); // Stop immediately
        if (canvas.soundMutedByPause) {
            canvas.soundBeforePause = state;
        } else {
            canvas.soundOn = state;
        }
        // Push updated settings
        canvas.syncSettings(true);
    }

    /**
     * Maps sound format type IDs to MIME type strings.
     * 
     * @param codeFormat Format type: 1=WAV, 3=AMR, 9=iMelody, other=MIDI
     * @return MIME type string for audio playback
     */
    public static String getMimeType(byte codeFormat) {
        if (codeFormat == 1) {
            return "audio/x-wav";
        }
        if (codeFormat == 3) {
            return "audio/amr";
        }
        if (codeFormat == 9) {
            return "audio/imelody";
        }
        return "audio/midi";
    }

    /**
     * Main playback step (Runnable implementation).
     * Starts the pending track if sound is enabled.
     */
    public synchronized void run() {
        if (!isEnabled()) {
            return;
        }
        if (!canvas.soundOn) {
            return;
        }
        int index = pendingIndex;
        if (index < 0) {
            return;
        }
        if (currentIndex >= 0) {
            stopCurrent(0); // Stop the previous track
        }
        pendingIndex = -1;
        Player player = players[index];
        try {
            player.prefetch();
        }
        catch (Throwable t) {
            return;
        }
        try {
            player.setMediaTime(0);
        }
        catch (Throwable ex) {
        }
        try {
            player.setLoopCount(loopCounts[index]);
        }
        catch (Throwable ex) {
        }
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(volume);
        }
        try {
            player.start();
        }
        catch (Throwable t) {
            return;
        }
        currentIndex = index;
        currentPlayer = player;
    }

    /**
     * Loads a sound resource into a pre-allocated slot.
     * 
     * @param slot Slot index (0 to trackCount-1)
     * @param soundId Sound resource ID (low 10 bits index the format table)
     * @param loopCount Number of loops (-1 for infinite)
     * @param priority Priority for interrupt logic (higher = more important)
     */
    public synchronized void load(int slot, int soundId, int loopCount, int priority) {
        if (released) {
            return;
        }
        if (players[slot] != null) {
            unload(slot);
        }
        loopCounts[slot] = loopCount;
        priorities[slot] = priority;
        try {
            byte[] audioData = canvas.getBytes(soundId);
            // The format code of each entry is looked up by the low 10 bits of the id
            String mimeType = getMimeType(canvas.entryFlags[soundId & 0x3FF]);

            players[slot] = Manager.createPlayer(new ByteArrayInputStream(audioData), mimeType);
            players[slot].realize();
            players[slot].prefetch();
        }
        catch (Throwable t) {
        }
    }

    /**
     * Unloads a sound player slot or all slots.
     * Safe to call even if the sound is currently playing.
     * 
     * @param slot Slot index to unload, or -1 to unload all slots
     */
    public synchronized void unload(int slot) {
        if (slot == -1) {
            for (int i = 0; i < trackCount; i++) {
                unload(i);
            }
            return;
        }
        if (currentIndex == slot || pendingIndex == slot) {
            stopCurrent(0); // Stop before closing
        }
        if (players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
    }

    /**
     * Requests playback of a sound.
     * Does not start immediately; the sound is started by the next run().
     * Uses priority logic to decide whether to interrupt the current sound.
     * 
     * @param loops Unused
     * @param index Slot index to play
     */
    public synchronized void requestPlay(int loops, int index) {
        if (!isEnabled()) {
            return;
        }
        if (!canvas.soundOn) {
            return;
        }
        if (players[index] == null) {
            return;
        }
        // Permit replacing a pending request when the new priority is >= pending
        if (pendingIndex >= 0 && priorities[pendingIndex] > priorities[index]) {
            return;
        }
        // Check if a sound is currently playing and can't be interrupted
        int currentActive = currentIndex;
        Player activePlayer = currentPlayer;
        boolean currentIsPlaying = activePlayer != null
            && activePlayer.getState() == Player.STARTED;
        if (currentIsPlaying && priorities[currentActive] > priorities[index]) {
            return;
        }
        pendingIndex = index;
    }

    /**
     * Stops the currently playing sound and clears pending/current state.
     * 
     * @param index Unused
     */
    public synchronized void stopCurrent(int index) {
        if (currentPlayer != null) {
            try {
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                }
            }
            catch (Throwable t) {
            }
            currentPlayer = null;
        }
        pendingIndex = -1;
        currentIndex = -1;
    }

    /**
     * Sets the global volume level (0..100).
     * If a sound is currently playing, applies it immediately.
     * 
     * @param index Unused
     * @param value Volume level 0..100
     */
    public synchronized void setVolume(int index, int value) {
        volume = value;
        Controllable current = currentPlayer;
        if (current == null) {
            return;
        }
        VolumeControl vc = (VolumeControl) current.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(value);
        }
    }

    // ------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------

    /**
     * Creates a SoundPlayer for the given view.
     * Allocates internal arrays sized to trackCount.
     * 
     * @param view The parent view
     * @param trackCount Number of slots to pre-allocate (0 to trackCount-1)
     */
    public SoundPlayer(GameView view, int trackCount) {
        canvas = view;
        pendingIndex = -1;
        currentIndex = -1;
        this.trackCount = trackCount;
        loopCounts = new int[trackCount];
        priorities = new int[trackCount];
        players = new Player[trackCount];
        canvas.soundPlayer = this;
    }
}
