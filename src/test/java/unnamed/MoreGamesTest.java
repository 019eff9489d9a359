/*
 * Drives the main menu's sixth item to a link screen and checks its text and keys, then goes back
 * with the right soft key. It reopens the screen and presses the left soft key while the emulator
 * is wrapped in a recording proxy, expecting the game to be destroyed and the link's address
 * passed to the host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MoreGamesTest {

    @Test
    public void moreGamesShowsTheLinkGoesBackAndOpensItThenLeaves() throws Exception {
        toMainMenu(JAD);
        MainMenuTest.pick(6);
        Menu link = menu();
        assertTrue(MainMenuTest.shows("More games at game.example/alice")); // MoreAliceUrl of the JAD
        assertEquals(137, link.titleId); // Open | Back
        assertEquals(7, link.footerId);
        press(SOFT_RIGHT);
        assertTrue(waitFor(() -> menu() == GameCanvas3.menuScreen.mainMenuItem, 2000));
        // Open hands the address to the host (MicroEmulator shows its notice), then the game leaves.
        final String[] asked = new String[1];
        final MicroEmulator emulator = GameHarness.emulator;
        // Records the argument of platformRequest and forwards every call unchanged to the real
        // emulator.
        InvocationHandler recording = (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
                asked[0] = (String) args[0];
            }
            return method.invoke(emulator, args);
        };
        // The proxy is installed before the link is reopened, so the request is captured.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, recording));
        try {
            MainMenuTest.pick(6);
            press(SOFT_LEFT);
            assertTrue(waitFor(() -> (Boolean) viewField("destroyed"), 5000));
        } finally {
            // Restored in finally, so later tests get the real emulator even if the wait fails.
            MIDletBridge.setMicroEmulator(emulator);
        }
        assertEquals("http://game.example/alice", asked[0]);
    }
}
