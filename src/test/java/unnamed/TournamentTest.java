package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One tournament through the running game; the tests run in name order on the same MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {

    /**
     * Set in test a and used in test c's table check; this only works because the tests run in
     * name order on the same MIDlet.
     */
    static int fallingScore;

    static String label(Menu menu) throws Exception {
        // literalText is private; it is read from the first item of the menu.
        java.lang.reflect.Field text = TextBox.class.getDeclaredField("literalText");
        text.setAccessible(true);
        return (String) text.get(menu.items.elementAt(0));
    }

    @Test
    public void a_startsAtTheChosenDifficultyAndTheFirstGameEndsInTheResultAndCounts() throws Exception {
        toMainMenu(JAD);
        press(FIRE); // Tournament: none running, so "Start a new tournament?" (text 23)
        assertEquals(111, menu().rightKeyCode);
        press(FIRE);
        press(RIGHT); // Normal is locked before any tournament is won
        assertEquals(122, menu().rightKeyCode);
        press(LEFT);
        assertEquals(112, menu().rightKeyCode);
        press(FIRE);
        assertTrue(waitFor(() -> GameCanvas3.playScreen.state == 101, 5000));
        assertTrue(GameCanvas3.playerState.isActive());
        assertEquals(0, GameCanvas3.playScreen.playerIndex);
        assertEquals(1, GameCanvas3.playScreen.level);
        // The falling game played as it comes: its dialogs answered, the player falling to the end.
        assertTrue(play(() -> menu().rightKeyCode == 50, 45000));
        // The score travels as the argument of the result event.
        fallingScore = ((Integer) menu().rightKeyArg).intValue();
        press(FIRE); // the result dialog: Continue | Retry, over the game's high scores
        assertEquals(60, menu().rightKeyCode);
        assertEquals(52, menu().middleKeyCode);
        assertEquals(4, menu().titleId);
        press(FIRE);
        assertEquals(1, GameCanvas3.playerState.getAttemptCount());
        assertEquals(1, GameCanvas3.playerState.getSuccessCount());
        // After one game the tournament total is that game's score alone.
        assertEquals(fallingScore, GameCanvas3.playerState.getTotalScore());
        assertTrue(waitFor(() -> GameCanvas3.helpScreen.state == 222, 5000));
        assertEquals(1, GameCanvas3.helpScreen.level);
    }

    @Test
    public void b_pauseMenuHoldsTheGameOffersSoundAndHelpAndQuitsToTheMenu() throws Exception {
        LevelScreen game = GameCanvas3.helpScreen;
        press(FIRE);
        assertTrue(waitFor(() -> game.state == 200, 3000));
        press(FIRE);
        assertTrue(waitFor(() -> game.state == 201, 3000));
        press(SOFT_RIGHT);
        assertSame(game.pendingMenu, StateManager.instance.dialog);
        // Time left is read, then read again after 1.5 s; it must not change while the pause menu
        // is open.
        int timeLeft = game.getTimeLeft();
        Thread.sleep(1500);
        assertEquals(timeLeft, game.getTimeLeft());
        press(DOWN);
        press(RIGHT); // sound: music -> effects
        assertEquals(2, GameCanvas3.rootState.getSoundMode());
        press(LEFT);
        // LEFT steps the sound mode back to music.
        assertEquals(1, GameCanvas3.rootState.getSoundMode());
        press(DOWN);
        press(FIRE); // help opens on this game's page, and pages on to the next
        assertTrue(waitFor(() -> StateManager.instance.dialog.downKeyCode == 75, 2000));
        assertEquals(2, ((Integer) ((Object[]) StateManager.instance.dialog.downKeyArg)[0]).intValue());
        press(RIGHT);
        assertTrue(waitFor(() -> ((Integer) ((Object[]) StateManager.instance.dialog.downKeyArg)[0]).intValue() == 3, 2000));
        press(SOFT_RIGHT);
        assertSame(game.pendingMenu, StateManager.instance.dialog);
        press(DOWN); // from Help round to Continue
        press(FIRE);
        assertFalse(GameCanvas3.instance.isDialogOpen());
        // The clock runs again once the pause menu is closed.
        assertTrue(waitFor(() -> game.getTimeLeft() < timeLeft, 3000));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT); // "Really quit?"
        assertEquals(53, StateManager.instance.dialog.rightKeyCode);
        press(SOFT_RIGHT); // No
        assertSame(game.pendingMenu, StateManager.instance.dialog);
        press(SOFT_RIGHT);
        press(FIRE); // Yes
        assertTrue(waitFor(() -> GameCanvas3.menuScreen.state == 114, 5000));
        // The tournament goes on from the game that was left, which has not counted.
        assertTrue(GameCanvas3.playerState.isActive());
        // Still one attempt: the game that was quit does not count.
        assertEquals(1, GameCanvas3.playerState.getAttemptCount());
        press(FIRE);
        press(FIRE); // Continue
        assertTrue(waitFor(() -> game.state == 222, 5000));
    }

    /** Ends the game as its result dialog does (event 50 with the score), from its opening dialog. */
    static void endGame(BaseScreen game, int intro, int opening, boolean finished, int score) throws Exception {
        assertTrue(waitFor(() -> game.state == intro, 5000));
        press(FIRE);
        // Waits until the game is suspended behind its opening dialog, so that event 50 arrives
        // the way it does from the result dialog.
        assertTrue(waitFor(() -> game.state == opening && StateManager.instance.isSuspended(), 5000));
        // Decides whether this game counts as won.
        game.setFinished(finished);
        game.onEvent(50, new Integer(score));
    }

    @Test
    public void c_afterFourGamesTheRoundIsWonWithThreeAndUnlocksTheNextDifficulty() throws Exception {
        GameView view = GameCanvas3.instance.view;
        // Not finished and scored 0: a loss, so this game stays locked below.
        endGame(GameCanvas3.helpScreen, 222, 200, false, 0);
        press(FIRE);
        // A lost game shows text 66 with texts 33 and 44 put in for $0 and $1; a won one (below)
        // shows text 65.
        assertEquals(GameCanvas3.formatString(new String[] {view.getString(33), view.getString(44)}, 66), label(menu()));
        press(FIRE);
        assertFalse(GameCanvas3.questState.isUnlocked(GameCanvas3.helpScreen, 0));
        assertEquals(2, GameCanvas3.playerState.getAttemptCount());
        endGame(GameCanvas3.shopScreen, 99, 100, true, 20000);
        // 20000 goes in at the top of this game's table, above 3000 and 2000.
        assertArrayEquals(new int[] {20000, 3000, 2000}, (int[]) ((Object[]) GameCanvas3.achievementState.scoreTables[2])[0]);
        press(FIRE);
        assertEquals(GameCanvas3.formatString(new String[] {view.getString(34), view.getString(44)}, 65), label(menu()));
        assertTrue(GameCanvas3.questState.isUnlocked(GameCanvas3.shopScreen, 0));
        press(FIRE);
        endGame(GameCanvas3.statsScreen, 444, 400, true, 10000);
        press(FIRE);
        press(FIRE);
        // Three of four won: the round's score enters the easy tournament table, Normal opens.
        assertEquals(view.getString(67), label(menu()));
        // Worked example: the round scores fallingScore + 0 + 20000 + 10000 and goes in between
        // the table's 45000 and 30000.
        assertArrayEquals(new int[] {45000, fallingScore + 30000, 30000}, GameCanvas3.achievementState.defaultScores[0]);
        assertEquals(1, GameCanvas3.questState.getRetryCount());
        // The tournament is over once its round is won.
        assertFalse(GameCanvas3.playerState.isActive());
        press(FIRE);
        assertTrue(waitFor(() -> GameCanvas3.menuScreen.state == 114, 5000));
        press(FIRE);
        press(FIRE);
        press(RIGHT);
        // RIGHT now shows the same code as a difficulty that can be chosen, not the 122 it showed
        // while Normal was locked.
        assertEquals(112, menu().rightKeyCode);
    }
}
