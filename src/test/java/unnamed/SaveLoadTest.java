package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Progress (RMS store "0") and settings (store "-9") written in one start are read at the next.
 * The first start loads the game's classes through MicroEmulator's own class loader, so the second
 * (in the test's class loader) begins with fresh static state, as a new launch does.
 */
public class SaveLoadTest {

    @Test
    public void soundSwitchedOffInOneStartIsReadBackAtTheNext() throws Exception {
        GameHarness.start(GameHarness.JAD, false);
        // GameCanvas3 in this test refers to the test loader's copy, so the running game's class
        // is fetched from the MIDlet's own loader and read by reflection.
        Class<?> engine = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameCanvas3");
        Callable<Integer> menuState = () -> {
            Object menu = engine.getField("menuScreen").get(null);
            return menu == null ? -1 : menu.getClass().getField("state").getInt(menu);
        };
        assertTrue(GameHarness.waitFor(() -> menuState.call() == 112, 15000));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> menuState.call() == 114, 3000));
        // Options (the fourth item); each step of its sound option (music, effects, off) is saved.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        // Three FIREs step the sound option through music, effects and off, each saved; the mode
        // ends at 0.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(0, engine.getMethod("getSoundMode").invoke(engine.getField("rootState").get(null)));
        // Ends the first start so the next start reads only what was saved.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);

        GameHarness.start(GameHarness.JAD);
        assertTrue(GameHarness.waitFor(() -> GameCanvas3.menuScreen != null && GameCanvas3.menuScreen.state == 112, 15000));
        assertFalse(GameCanvas3.noSaveData);
        // Store "0" is read back at its saved size.
        assertEquals(221, GameCanvas2.instance.loadStore(0).length);
        // Store "0" gave back the mode saved (off; 1 when nothing is saved), store "-9" sound off.
        assertEquals(0, GameCanvas3.optionState.getSoundVolume());
        assertFalse(GameCanvas2.instance.soundOn);
        // Yes to the sound question turns sound on (music, as the mode saved was off) and saves it.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameCanvas3.rootState.getSoundMode() == 1 && GameCanvas2.instance.soundOn, 2000));
        // The first byte of store "-9" now holds 1: sound on.
        assertEquals(1, GameCanvas2.instance.loadStore(-9)[0]);
    }
}
