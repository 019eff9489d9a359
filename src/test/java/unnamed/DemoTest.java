package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class DemoTest {

    @Test
    public void demoTimeRunsDownInTheGamesAndOnExpiryEndsTheGameWithTheBuyOrExitDialog() throws Exception {
        File jad = File.createTempFile("demo", ".jad");
        // The copied JAD exists only for this JVM.
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8");
        // The demo properties are appended to a copy of the JAD. DemoTime: 1 shows up as 60000 ms,
        // as the assertion below checks.
        Files.write(jad.toPath(), (text + "DemoMode: On\nDemoTime: 1\nDemoUrl: http://localhost/buy\n").getBytes("UTF-8"));
        toMainMenu(jad.getPath());
        GameCanvas3 timer = GameCanvas3.timerState;
        Thread.sleep(500);
        assertEquals(60000, timer.remainingMillis); // the menus spend no demo time
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE); // Single game, Falling, Easy
        PlayScreen game = GameCanvas3.playScreen;
        // First run: the time runs down while playing; the fall from play (106) to the exit scroll (109) is timed.
        assertTrue(play(() -> game.state == 106, 15000));
        int atPlay = timer.remainingMillis;
        assertTrue(play(() -> game.state == 109, 30000));
        int fall = atPlay - timer.remainingMillis;
        // The fall lasts over 5 s of demo time. The second run uses this length to let the time
        // run out during the exit scroll.
        assertTrue(fall > 5000);
        assertTrue(play(() -> menu().middleKeyCode == 52, 10000));
        press(SOFT_RIGHT); // Retry
        // Second run: held at the game's "Pause" dialog (104) so the time runs out in the exit scroll,
        // the state whose leaving sets the game's own exit menu.
        assertTrue(play(() -> game.state == 104, 10000));
        // The game is held at the pause dialog until only the fall's time plus 1.2 s is left, so
        // the time expires after FIRE resumes play.
        assertTrue(waitFor(() -> timer.remainingMillis <= fall + 1200, 40000));
        press(FIRE);
        assertTrue(waitFor(() -> menu().rightKeyCode == 49, 20000));
        Thread.sleep(1000);
        assertEquals(0, timer.remainingMillis);
        assertEquals(0, game.state);
        assertEquals(129, menu().titleId); // Buy | Exit, over text 126/127
        assertEquals(48, menu().middleKeyCode);
        assertTrue(StateManager.instance.isSuspended());
        // The spent time is saved: the record ends with the remaining time, 0.
        byte[] record = GameCanvas3.instance.view.loadStore(0);
        // The last 4 bytes of record 0 are read as one big-endian int.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record, record.length - 4, 4));
        assertEquals(0, in.readInt());
        // Buy opens DemoUrl; on a device that refuses the link, text 130 comes, with only Exit left.
        final String[] asked = new String[1];
        final MicroEmulator emulator = GameHarness.emulator;
        // A proxy stands in for the emulator. It records the URL and refuses platformRequest with
        // a SecurityException; every other call goes to the real emulator.
        InvocationHandler refusing = (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
                asked[0] = (String) args[0];
                throw new SecurityException("refused");
            }
            return method.invoke(emulator, args);
        };
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, refusing));
        try {
            press(FIRE);
            assertTrue(waitFor(() -> menu().middleKeyCode == 48 && menu().rightKeyCode == 0, 3000));
        } finally {
            // The real emulator is restored in finally, even when the wait fails.
            MIDletBridge.setMicroEmulator(emulator);
        }
        assertEquals("http://localhost/buy", asked[0]);
        TextBox body = (TextBox) ((TextBox) menu().items.elementAt(0)).children.elementAt(0);
        assertEquals(130, body.textIndex);
        assertEquals(0, game.state);
        // A new launch (fresh classes, the same stores) reads the spent time and opens on the dialog.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        GameHarness.start(jad.getPath(), false);
        // The new launch loads its classes through the MIDlet class loader, so its StateManager is
        // a different class from the test's and is reached only by reflection.
        Class<?> states = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.StateManager");
        assertTrue(waitFor(() -> {
            // instance and menu stay null until the new launch has set them.
            Object manager = states.getField("instance").get(null);
            Object shown = manager == null ? null : states.getField("menu").get(manager);
            return shown != null && shown.getClass().getField("rightKeyCode").getInt(shown) == 49;
        }, 15000));
    }
}
