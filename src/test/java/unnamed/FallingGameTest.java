package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.FIRE;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The falling game (GameLevel) on easy (level 1036 of src/main/data/levels.txt), chosen from
 * Single game. A player hugging the right wall meets one wall enemy (row 12), a star (row 20) and
 * an energy pickup (row 26); one hugging the left wall meets four enemies (rows 8-11), a life each
 * time round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FallingGameTest {

    /**
     * Set by startEasyGame and shared by both tests.
     */
    static PlayScreen game;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        GameHarness.toMainMenu(GameHarness.JAD);
    }

    /** Main menu: Single game, the falling game, easy; then get ready, the guide's run, and play. */
    static void startEasyGame() throws Exception {
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        game = GameCanvas3.playScreen;
        assertTrue(waitFor(() -> game.state == 102, 10000));
        press(FIRE);
        assertTrue(waitFor(() -> game.state == 104, 10000));
        press(FIRE);
        assertTrue(waitFor(() -> game.state == 106, 2000));
        // A fresh game starts with 4 energy and 3 lives; test b relies on this when it checks 4
        // after each lost life.
        assertEquals(4, game.energy);
        assertEquals(3, game.lives);
    }

    static int bonusScore() throws Exception {
        // bonusScore is private, so it is read through reflection.
        java.lang.reflect.Field field = PlayScreen.class.getDeclaredField("bonusScore");
        field.setAccessible(true);
        return field.getInt(game);
    }

    /** FIRE on the high-score dialog (event 53) back to the main menu, which fires 161 as it opens. */
    static void backToMainMenu() throws Exception {
        press(FIRE);
        assertTrue(waitFor(() -> StateManager.instance.getState() == 161, 10000));
    }

    @Test
    public void a_fallsToTheBottomAndPutsTheTotalInTheHighScores() throws Exception {
        startEasyGame();
        int startX = game.playerTrack.posX;
        GameCanvas2.instance.keyPressed(RIGHT);
        // Holding RIGHT keeps the player against the right wall (maxViewX) for the whole fall.
        assertTrue(waitFor(() -> game.playerTrack.posX == game.maxViewX, 3000));
        assertTrue(game.playerTrack.posX > startX);
        assertTrue("a wall enemy costs energy", waitFor(() -> game.energy == 3, 8000));
        assertEquals(3, game.lives);
        assertTrue(waitFor(() -> game.mode == 2, 2000));
        press(DOWN);
        assertEquals(0, game.mode);
        assertTrue("the star adds 100", waitFor(() -> bonusScore() == 100, 8000));
        assertTrue("energy pickup", waitFor(() -> game.energy == 4, 5000));
        GameCanvas2.instance.keyReleased(RIGHT);
        // Bottom: landing (107, 210, 211), walking off (109), then the level-end dialog (116).
        assertTrue(waitFor(() -> game.state == 109, 12000));
        assertTrue(waitFor(() -> game.state == 116, 8000));
        assertTrue(game.finished);
        assertSame(game.exitMenu, StateManager.instance.menu);
        press(FIRE);
        assertEquals(105, StateManager.instance.getState());
        int[] table = (int[]) ((Object[]) GameCanvas3.instance.scoreTables[0])[0];
        // The lowest entry is read before the new total can enter the table.
        int lowest = table[2];
        press(FIRE);
        assertEquals(50, StateManager.instance.getState());
        int total = ((Integer) StateManager.instance.stateArg).intValue();
        assertTrue("distance + 3 lives x 250 + one star", total > 3 * 250 + 100);
        // The high-score dialog takes the total in only where it beats an entry of the table.
        assertEquals(java.util.Arrays.toString(table), total > lowest, java.util.Arrays.stream(table).anyMatch(s -> s == total));
        backToMainMenu();
    }

    @Test
    public void b_losingAllLivesEndsInGameOver() throws Exception {
        startEasyGame();
        GameCanvas2.instance.keyPressed(LEFT);
        // Each lost life stops at state 115 with the game-over menu, and FIRE resumes play with
        // full energy.
        for (int lives = 2; lives >= 1; lives--) {
            assertTrue(waitFor(() -> game.state == 115, 15000));
            assertEquals(lives, game.lives);
            assertSame(game.gameOverMenu, StateManager.instance.menu);
            press(FIRE);
            assertEquals(106, game.state);
            assertEquals(4, game.energy);
        }
        assertTrue(waitFor(() -> game.state == 116, 15000));
        GameCanvas2.instance.keyReleased(LEFT);
        assertEquals(0, game.lives);
        assertFalse(game.finished);
        assertSame(game.restartMenu, StateManager.instance.menu);
        press(FIRE);
        assertEquals(105, StateManager.instance.getState());
        backToMainMenu();

        // Level data: a pickup's row byte of 128 or more is a row of 512 or more, in a level of
        // 600 rows (chunks), no enemy or ledge, one pickup, one guide waypoint.
        game.parseLevel(new byte[] {2, 88, 0, 0, 0, 0, 0, 1, 0x10, (byte) 0x80, 0, 1, 0, 1});
        assertEquals(FixedMath.intToFixed(512 * 44), game.coinY[0]);
    }
}
