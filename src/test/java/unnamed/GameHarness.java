package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: starts PrivoVio.AliceMIDlet in MicroEmulator headless, in this JVM (the system class
 * loader, so the test sees the game's own classes), on a 240x320 display, and presses keys on the
 * game's canvas as the host does.
 */
public class GameHarness {

    public static final String JAD = "src/main/jad/Alice.jad";
    // Key codes of GameView.keyCodes: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, 27 left soft, 29 right soft.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static Common emulator;

    /** Starts the MIDlet with the properties of the given JAD; the emulator is made once per JVM. */
    public static void start(String jad) throws Exception {
        start(jad, true);
    }

    /**
     * With systemClassLoader false, MicroEmulator's own MIDlet class loader loads the game's classes
     * afresh, as a new launch does (the test then reaches them only by reflection). The record
     * stores (memory) are made with the emulator and kept from one start to the next.
     */
    public static void start(String jad, boolean systemClassLoader) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("PrivoVio.AliceMIDlet", "--propertiesjad", jad));
        if (systemClassLoader) {
            args.add(0, "--usesystemclassloader");
        }
        if (emulator == null) {
            args.addAll(0, Arrays.asList("--rms", "memory"));
            Headless headless = new Headless();
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
        }
        emulator.initParams(args, new DeviceEntry("Resizable device", null,
                "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        emulator.initMIDlet(true);
    }

    /** Starts the MIDlet and answers the sound question (FIRE: yes) and the title screen, up to the main menu. */
    public static void toMainMenu(String jad) throws Exception {
        start(jad);
        if (!waitFor(() -> GameCanvas3.menuScreen != null && GameCanvas3.menuScreen.state == 112, 15000)) {
            throw new AssertionError("no sound question");
        }
        press(FIRE);
        waitFor(() -> StateManager.instance.getState() == 102, 3000);
        press(FIRE);
        if (!waitFor(() -> GameCanvas3.menuScreen.state == 114, 3000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** The menu or dialog the state manager shows now. */
    public static Menu menu() {
        return StateManager.instance.getMenu();
    }

    /** Waits until the condition holds, for at most the given time; returns whether it held. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** Presses and releases a key, each held for a few frames so the game's key polling sees it. */
    public static void press(int keyCode) throws Exception {
        GameCanvas2.instance.keyPressed(keyCode);
        Thread.sleep(120);
        GameCanvas2.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }
}
