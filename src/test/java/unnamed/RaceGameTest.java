package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class RaceGameTest {

    /** Look-around to aiming, FIRE locks the aim and starts the power bar, FIRE shoots; waits for the stop. */
    static void shoot(Player2 race, Tether piece) throws Exception {
        press(FIRE);
        assertEquals(401, race.state);
        assertEquals(1, piece.getState());
        press(FIRE);
        assertEquals(2, piece.getState());
        Thread.sleep(760);
        int x = piece.getX();
        press(FIRE);
        assertTrue("the piece stops", waitFor(() -> piece.idle, 8000));
        assertTrue("the piece moved towards the checkpoint", piece.getX() > x);
    }

    @Test
    public void raceFromSingleGameShootsCountsACheckpointAndGivesTheComputerItsTurn() throws Exception {
        toMainMenu(JAD);
        // Race Easy opens once it has been won (in a tournament); that saved unlock is set here.
        GameCanvas3.questState.unlock(GameCanvas3.statsScreen, 0);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        Player2 race = (Player2) GameCanvas3.statsScreen;
        assertTrue(waitFor(() -> race.state == 400, 10000));
        press(FIRE);
        assertEquals(404, race.state);
        Tether me = race.pieces[0];
        Tether computer = race.pieces[1];
        int computerX = computer.getX();
        int computerY = computer.getY();

        // Level 4104's first checkpoint lies one and a half cells east of the start; rough ground
        // (random per load) may take a few shots, and the computer moves between them.
        for (int i = 0; i < 6 && race.piecesPlaced[0] == 0; i++) {
            assertTrue(waitFor(() -> race.state == 404 && race.currentPlayer == 0, 15000));
            shoot(race, me);
        }
        assertEquals(1, race.piecesPlaced[0]);
        assertTrue(race.getTimeLeft() < 120);

        // A checkpoint earns another go; after it the computer shoots at its own next checkpoint.
        assertTrue(waitFor(() -> race.state == 404, 10000));
        assertEquals(0, race.currentPlayer);
        shoot(race, me);
        assertTrue(waitFor(() -> race.currentPlayer == 1, 10000));
        assertTrue(waitFor(() -> race.state == 404 && race.currentPlayer == 0, 15000));
        assertTrue(computer.getX() != computerX || computer.getY() != computerY);
    }
}
