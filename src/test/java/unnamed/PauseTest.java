package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void hostPauseOpensThePausedDialogAndSoundComesBackAfterResume() throws Exception {
        GameHarness.toMainMenu(GameHarness.JAD);
        GameCanvas3 game = GameCanvas3.instance;
        GameCanvas2 canvas = GameCanvas2.instance;
        assertTrue(GameHarness.waitFor(() -> game.isSoundPlaying(), 2000));
        // The host pauses the MIDlet (MicroEmulator does so when its window is iconified).
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Calls the host's pause directly, the same entry point the emulator uses.
        host.pauseApp();
        assertTrue(GameHarness.waitFor(() -> game.isDialogOpen(), 2000));
        // A pause stops the playing sound and also turns sound off.
        assertFalse(game.isSoundPlaying());
        assertFalse(canvas.soundOn);
        host.startApp();
        // The show event waits 750 ms; sound is back 2 s later, the music once the dialog is closed.
        assertTrue(GameHarness.waitFor(() -> canvas.soundOn && !canvas.soundMutedByPause, 5000));
        assertTrue(game.isDialogOpen());
        assertFalse(game.isSoundPlaying());
        // FIRE closes the paused dialog; only then does the music start again.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> !game.isDialogOpen() && game.isSoundPlaying(), 2000));
        assertTrue(GameCanvas3.menuScreen.state == 114);
    }
}
