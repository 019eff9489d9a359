package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share one running game and run in name order, so b starts from the main menu that a
 * returns to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatchingGameTest {

    /**
     * The field is read on every call, so each use sees the screen the game holds at that moment.
     */
    static LevelScreen game() {
        return GameCanvas3.helpScreen;
    }

    /** The fall animation of each item of another colour, taken while the item is still thrown. */
    static final java.util.Map<Particle, Animation> otherColourFalls = new java.util.HashMap<>();

    /**
     * Moves the player under the lowest falling item of the current colour (or of another colour),
     * stepping aside from other-colour items about to land while it seeks the current colour.
     */
    static boolean steer(boolean rightColour, java.util.concurrent.Callable<Boolean> done, long ms) throws Exception {
        // A one-element array lets the lambda keep the key held between looks; 0 means no key is
        // held.
        int[] held = {0};
        GameHarness.waitFor(() -> {
            // Steering stops once the goal holds or play leaves state 201, so no key is pressed
            // outside play.
            if (done.call() || game().state != 201) {
                return true;
            }
            Particle best = null;
            Particle threat = null;
            for (int i = 0; i < game().items.size(); i++) {
                Particle p = (Particle) game().items.elementAt(i);
                boolean wrong = Particle.getKind(p) < 4 && Particle.getSide(p) != game().spriteSet;
                Animation fall = GameCanvas3.dataState.getSpriteSlot(p.fallImage);
                // The fall animation is recorded while the item is still in state 0. putIfAbsent
                // keeps the first one seen, and the end of test a checks those against the sprite
                // slots.
                if (wrong && Particle.getState(p) == 0 && fall != null) {
                    otherColourFalls.putIfAbsent(p, fall);
                }
                // Items past state 1 are neither targets nor threats.
                if (Particle.getState(p) > 1) {
                    continue;
                }
                // wrong != rightColour selects the wanted items: the current colour when
                // rightColour is true, another colour otherwise. Of those, the lowest on screen
                // (largest Y) wins.
                if (wrong != rightColour && (best == null || Particle.getPosY(p) > Particle.getPosY(best))) {
                    best = p;
                }
                // Positions are 16.16 fixed point, so 70 << 16 is 70 units. An other-colour item
                // is a threat when it is lower than 70 above the player and within 70 to either
                // side.
                if (wrong && rightColour && Particle.getPosY(p) > game().playerY - (70 << 16)
                        && Math.abs(Particle.getPosX(p) - game().playerX) < (70 << 16)) {
                    threat = p;
                }
            }
            int dx = best == null ? 0 : Particle.getPosX(best) - game().playerX;
            if (threat != null) {
                // A threat overrides the target: the player steps 9 units to the side away from
                // it.
                dx = Particle.getPosX(threat) > game().playerX ? -(9 << 16) : 9 << 16;
            }
            // The 3-unit dead zone leaves no key held while the target is nearly overhead.
            int want = dx > (3 << 16) ? GameHarness.RIGHT : dx < -(3 << 16) ? GameHarness.LEFT : 0;
            // Keys change only when the wanted direction changes. The old key is released first,
            // so two keys are never held together.
            if (want != held[0]) {
                if (held[0] != 0) {
                    GameCanvas2.instance.keyReleased(held[0]);
                }
                if (want != 0) {
                    GameCanvas2.instance.keyPressed(want);
                }
                held[0] = want;
            }
            return false;
        }, ms);
        // Any key still held is released, whether the wait ended on the goal or on the timeout.
        if (held[0] != 0) {
            GameCanvas2.instance.keyReleased(held[0]);
        }
        // The result is the goal itself, so leaving state 201 without reaching the goal returns
        // false.
        return done.call();
    }

    @Test
    public void a_singleGameThrowsItemsCatchesScoresAndEnds() throws Exception {
        GameHarness.toMainMenu(GameHarness.JAD);
        // A fresh save opens only the falling game; a tournament opens the catching game's levels.
        GameCanvas3.questState.unlock(GameCanvas3.helpScreen, 0);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("ready dialog", GameHarness.waitFor(() -> game().state == 200, 10000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> game().state == 201, 2000));
        assertEquals(4, game().tries);
        int time = game().getTimeLeft();

        // The thrower tosses items up to the drop point; there they fall.
        assertTrue(GameHarness.waitFor(() -> game().items.size() > 0, 3000));
        Particle item = (Particle) game().items.elementAt(0);
        int x0 = Particle.getPosX(item);
        assertTrue(GameHarness.waitFor(() -> Particle.getState(item) == 1, 3000));
        int y1 = Particle.getPosY(item);
        assertTrue(GameHarness.waitFor(() -> Particle.getPosX(item) != x0 && Particle.getPosY(item) > y1, 2000));

        // Keypad 3 and LEFT move the player.
        int start = game().playerX;
        GameCanvas2.instance.keyPressed('3');
        assertTrue(GameHarness.waitFor(() -> game().playerX > start, 2000));
        GameCanvas2.instance.keyReleased('3');
        int right = game().playerX;
        GameCanvas2.instance.keyPressed(GameHarness.LEFT);
        assertTrue(GameHarness.waitFor(() -> game().playerX < right, 2000));
        GameCanvas2.instance.keyReleased(GameHarness.LEFT);

        // Catching items of the current colour scores and fills the phase; the timer runs.
        assertTrue(steer(true, () -> game().hits >= 2, 20000));
        assertTrue(game().score >= 200 && game().getTimeLeft() < time);
        // Enough catches end the phase: the next starts with its full time and another colour.
        int colour = game().spriteSet;
        assertTrue(steer(true, () -> game().phaseIndex == 1, 30000));
        assertTrue(game().getTimeLeft() >= time && game().spriteSet != colour && game().hits == 0);

        // Each item of another colour costs a try; with none left (301) or time up (302) it is over.
        // At most every third item has another colour, and a phase may begin with seconds of no
        // throws, so the first is sought as long as the phase (28 s) and its last items' fall last.
        int tries = game().tries;
        assertTrue(steer(false, () -> game().tries < tries, 40000));
        assertTrue(steer(false, () -> game().state == 204, 40000));
        assertTrue(game().endReason == 301 || game().endReason == 302);
        // An item of another colour, once gone, leaves none of its sprite slots taken.
        int gone = 0;
        for (java.util.Map.Entry<Particle, Animation> fall : otherColourFalls.entrySet()) {
            if (!game().items.contains(fall.getKey())) {
                gone++;
                // Every slot from 1 to 300 is checked; the item's fall animation must be in none
                // of them.
                for (int slot = 1; slot <= 300; slot++) {
                    assertTrue(GameCanvas3.dataState.getSpriteSlot(slot) != fall.getValue());
                }
            }
        }
        assertTrue(gone > 0);
        GameHarness.press(GameHarness.FIRE);
        // Event 50 with score 0 shows the high-score dialog; its left key leads back to the menu.
        assertTrue(GameHarness.waitFor(() -> StateManager.instance.getState() == 50, 2000));
        GameHarness.press(GameHarness.FIRE);
        MainMenuScreen menu = (MainMenuScreen) GameCanvas3.menuScreen;
        assertTrue(GameHarness.waitFor(() -> StateManager.instance.getMenu() == menu.mainMenuItem, 5000));
    }

    @Test
    public void b_tournamentPlaysTheStoryIntroFirst() throws Exception {
        // A saved tournament standing at its second game resumes into the catching game.
        GameCanvas3.playerState.active = true;
        GameCanvas3.playerState.attemptCount = 1;
        GameCanvas3.playerState.level = 0;
        // Back from a game the main menu stands on Tournament; its first entry resumes.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("story intro", GameHarness.waitFor(() -> game().state == 222, 10000));
        Thread.sleep(3000);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> game().state == 200, 2000));
    }
}
