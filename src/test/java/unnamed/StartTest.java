package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLoadingLogosAndTitleToTheMainMenu() throws Exception {
        GameHarness.start(GameHarness.JAD);
        // Loading (steps 0-5) ends in the first logo; the logos then run on their own timers.
        assertTrue(GameHarness.waitFor(() -> GameCanvas3.menuScreen != null && GameCanvas3.menuScreen.state == 110, 10000));
        // Loading stopped at step 5, its last step.
        assertEquals(5, GameCanvas3.instance.progress);
        assertTrue(GameHarness.waitFor(() -> GameCanvas3.menuScreen.state == 111, 5000));
        // The "enable sound?" question (text 43), then the title screen, then the menu.
        assertTrue(GameHarness.waitFor(() -> GameCanvas3.menuScreen.state == 112, 5000));
        GameHarness.press(GameHarness.FIRE);
        // FIRE answers yes to the sound question; the title screen follows.
        assertTrue(GameHarness.waitFor(() -> StateManager.instance.getState() == 102, 3000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameCanvas3.menuScreen.state == 114, 3000));
        // Yes with nothing saved gives mode 1, music.
        assertEquals(1, GameCanvas3.rootState.getSoundMode());
    }
}
