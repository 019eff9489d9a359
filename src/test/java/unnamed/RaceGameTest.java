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
        // Read after the power bar has run and just before the shot, so the last check measures
        // only the shot's movement.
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
        // The race timer has been running during the shots.
        assertTrue(race.getTimeLeft() < 120);

        // A checkpoint earns another go; after it the computer shoots at its own next checkpoint.
        assertTrue(waitFor(() -> race.state == 404, 10000));
        assertEquals(0, race.currentPlayer);
        shoot(race, me);
        assertTrue(waitFor(() -> race.currentPlayer == 1, 10000));
        assertTrue(waitFor(() -> race.state == 404 && race.currentPlayer == 0, 15000));
        // The computer's piece has moved from where it started.
        assertTrue(computer.getX() != computerX || computer.getY() != computerY);

        // The power bar (Tether.paintBar) grows evenly from empty at the shortest reach
        // (Tether.inset) to its full width at the longest (Tether.radius); drawn here for a piece
        // of the test's own while it swings, since the player's piece is idle.
        Tether bar = new Tether(GameCanvas3.getSpriteFrame(4098, 0), 0, me.getX(), me.getY(), race);
        java.lang.reflect.Method setState = Tether.class.getDeclaredMethod("setState", int.class);
        setState.setAccessible(true);
        // setState is private; state 2 is the one shoot() checks after the second FIRE.
        setState.invoke(bar, 2);
        java.lang.reflect.Field targetX = Tether.class.getDeclaredField("targetX");
        java.lang.reflect.Field targetY = Tether.class.getDeclaredField("targetY");
        targetX.setAccessible(true);
        targetY.setAccessible(true);
        int width = GameCanvas3.getSpriteFrame(4098, 4).regionWidth;
        for (int i = 0; i < 100; i++) {
            // A hundred steps of FixedMath.ONE / 50 each, checking the bar after every step.
            bar.tick(FixedMath.ONE / 50);
            double reach = Math.hypot(targetX.getInt(bar) - bar.getX(), targetY.getInt(bar) - bar.getY());
            // Worked example: a reach halfway between inset and radius should paint half the bar's
            // width; the result is clamped to 0..width.
            double even = width * (reach - Tether.inset) / (Tether.radius - Tether.inset);
            even = Math.max(0, Math.min(width, even));
            int painted = paintedWidth(bar);
            // Painted width is in whole columns, so it may sit up to one above or just under two
            // below the exact value.
            assertTrue(even + " " + painted, painted <= even + 1 && painted > even - 2); // whole pixels
        }

        // The hit that makes three raises the milestone once, not again in the next frame of the
        // same contact with the enemy, now killed or frozen.
        java.lang.reflect.Field field = Player2.class.getDeclaredField("enemies");
        field.setAccessible(true);
        Enemy enemy = null;
        for (Enemy e : (Enemy[]) field.get(race)) {
            enemy = e != null && !e.isDead() && !e.isFrozen() ? e : enemy;
        }
        Tether touch = new Tether(GameCanvas3.getSpriteFrame(4098, 0), 0, enemy.getPosX(), enemy.getPosY(), race);
        race.pieces[0] = touch;
        // Two hits already counted, so this one makes three.
        race.targetsHit[0] = 2;
        race.checkTargetHit(touch);
        Menu milestone = race.messageDialog;
        // Same contact again; the milestone dialog must stay the same object.
        race.checkTargetHit(touch);
        // Puts the player's piece back.
        race.pieces[0] = me;
        assertEquals(3, race.targetsHit[0]);
        assertTrue(milestone != null && milestone == race.messageDialog);
    }

    /** The width of what the piece's power bar paints, in columns of a blank screen. */
    static int paintedWidth(Tether piece) {
        // A mutable MIDP image starts out all white, so every column that holds any pixel that is
        // not white counts.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        piece.paintBar(screen.getGraphics());
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int width = 0;
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 320; y++) {
                // Alpha is masked off; only the colour is compared.
                if ((pixels[y * 240 + x] & 0xffffff) != 0xffffff) {
                    width++;
                    break;
                }
            }
        }
        return width;
    }
}
