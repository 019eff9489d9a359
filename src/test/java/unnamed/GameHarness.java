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

    /**
     * This is a relative path, so the tests must run from the project root.
     */
    public static final String JAD = "src/main/jad/Alice.jad";
    // Key codes of GameView.keyCodes: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, 27 left soft, 29 right soft.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Made by the first start and reused afterwards.
     */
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
            // The system class loader lets the test share static fields such as
            // StateManager.instance with the game.
            args.add(0, "--usesystemclassloader");
        }
        // The memory record store is chosen only when the first emulator is made. Later starts
        // keep those stores, which DemoTest relies on across a relaunch.
        if (emulator == null) {
            args.addAll(0, Arrays.asList("--rms", "memory"));
            Headless headless = new Headless();
            // Headless keeps its Common private. Reflection takes it out so that initParams and
            // initMIDlet can be called again for each start.
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
        }
        emulator.initParams(args, new DeviceEntry("Resizable device", null,
                "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Both the display and the paintable area are set to 240x320.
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
        // This wait is not asserted; only reaching the main menu afterwards is checked.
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

    /**
     * Waits until the condition holds, for at most the given time of the game's own clock: the
     * frames it runs, each stretch between two looks counted as at most 80 ms, the longest step a
     * game takes in a frame of play (GameCanvas3.updateScreen). A slow or busy machine thus gets as many frames as a calm one; a game
     * that runs no frame at all gives up after ten times the time.
     */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long ms) throws Exception {
        // The wall-clock limit is ten times the game time, for a game that runs no frames.
        long giveUp = System.currentTimeMillis() + 10 * ms;
        long ran = 0;
        Object frame = viewField("lastFrameTime");
        while (ran < ms && System.currentTimeMillis() < giveUp) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
            Object now = viewField("lastFrameTime");
            // With no view, each look counts as the 20 ms sleep. Otherwise it counts the frame
            // clock's advance, capped at 80, so a 300 ms stall counts as 80.
            ran += frame == null || now == null ? 20 : Math.min((Long) now - (Long) frame, 80);
            frame = now;
        }
        // One last look is taken after the budget runs out.
        return condition.call();
    }

    /** Plays the falling game as it comes (answering its dialogs) until the condition holds. */
    static boolean play(java.util.concurrent.Callable<Boolean> until, long ms) throws Exception {
        return waitFor(() -> {
            // FIRE answers a suspended dialog or play screen state 101, only while the goal does
            // not yet hold.
            if (!until.call() && (StateManager.instance.isSuspended() || GameCanvas3.playScreen.state == 101)) {
                press(FIRE);
            }
            return until.call();
        }, ms);
    }

    /** The running game's view (GameCanvas2.instance), under whichever class loader runs the game. */
    static Object view() throws Exception {
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        // GameCanvas2 is loaded through the MIDlet's own loader, so this also works after a start
        // without the system class loader.
        return midlet == null ? null
                : midlet.getClass().getClassLoader().loadClass("unnamed.GameCanvas2").getField("instance").get(null);
    }

    /** A field of the running game's GameView, or null while there is none. */
    static Object viewField(String name) throws Exception {
        Object view = view();
        if (view == null) {
            return null;
        }
        Class<?> type = view.getClass();
        // The fields are declared on GameView, so the search walks up from the concrete view
        // class.
        while (!type.getName().equals("unnamed.GameView")) {
            type = type.getSuperclass();
        }
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    /**
     * Presses and releases a key, each held for a few frames, and each time waits until a frame of
     * the game has taken it from the key queue (or the game has ended).
     */
    public static void press(int keyCode) throws Exception {
        Object view = view();
        view.getClass().getMethod("keyPressed", int.class).invoke(view, keyCode);
        Thread.sleep(120);
        // A pressQueue of 0 means a frame has taken the press. destroyed ends the wait once the
        // game has closed.
        waitFor(() -> (Integer) viewField("pressQueue") == 0 || (Boolean) viewField("destroyed"), 5000);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, keyCode);
        Thread.sleep(120);
        // A releaseMask of 0 means a frame has taken the release.
        waitFor(() -> (Integer) viewField("releaseMask") == 0 || (Boolean) viewField("destroyed"), 5000);
    }
}
