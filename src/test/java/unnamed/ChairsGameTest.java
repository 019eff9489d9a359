package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.FIRE;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.Test;

/** Musical chairs (GameCanvas3.shopScreen, a BattleScene) chosen from Single game and played to its end. */
public class ChairsGameTest {

    /**
     * One degree in 16.16 fixed point, so 90 * DEG is 90 degrees (5898240).
     */
    static final int DEG = 65536;

    @Test
    public void chairsFromSingleGameRoundsPowersAndScore() throws Exception {
        GameHarness.toMainMenu(GameHarness.JAD);
        ShopScreen s = GameCanvas3.shopScreen;
        // Single game offers a difficulty once the tournament has won it; Easy is unlocked as that win does.
        GameCanvas3.questState.unlock(s, 0);
        press(GameHarness.DOWN);
        press(FIRE); // Single game: the game list
        press(GameHarness.DOWN);
        press(GameHarness.DOWN);
        press(FIRE); // Chairs: its difficulty page
        press(FIRE); // Easy
        assertTrue(waitFor(() -> s.state == 100, 5000)); // start button
        press(FIRE); // status dialog of round 1
        press(FIRE);
        assertTrue(waitFor(() -> s.state == 102, 2000));
        holdPickups(s); // no random pickup on the player's way while the powers are checked
        assertEquals(6, s.enemies.length);
        assertEquals(6, s.segments.length);
        int[] start = new int[6];
        for (int i = 0; i < 6; i++) {
            start[i] = s.enemies[i].angle;
        }
        Steerer p = ShopScreen.player;
        assertEquals(0, p.getMode()); // seated on the chair at 30 degrees

        // Push-in power (kind 4): LEFT leaves the chair, and the player takes the occupied chair at 90.
        Steerer occupant = s.segments[1].slots[0];
        // The pickup is placed at the player's own angle and radius, so the player takes it
        // without moving.
        s.pickups[0] = new Projectile(4, 5000, p.angle, p.radius);
        assertTrue(waitFor(() -> ShopScreen.pushIn, 1000));
        press(LEFT);
        assertTrue(waitFor(() -> p.getMode() == 0 && s.segments[1].slots[0] == p, 3000));
        assertEquals(90 * DEG, p.angle);
        assertFalse(ShopScreen.pushIn); // spent by the push-in
        assertTrue(occupant.getMode() != 0);

        // Speed power (kind 0): Steerer triples the player's step between chairs. On foot the way to the
        // next chair takes at least 1.1 s, some 55 degrees a second; by the round's own clock over the
        // frames of the walk, the player now goes over 100.
        s.pickups[0] = new Projectile(0, 5000, p.angle, p.radius);
        assertTrue(waitFor(() -> ShopScreen.speedBoost, 1000));
        press(LEFT);
        int[] walk = {-1, 0, 0, 0}; // round clock and angle at the first and the last look while walking
        assertTrue(waitFor(() -> {
            if (p.getMode() == 4) {
                if (walk[0] < 0) {
                    walk[0] = roundTime(s);
                    walk[1] = p.angle;
                }
                walk[3] = p.angle;
                walk[2] = roundTime(s);
            }
            // Mode 4 is walking. The wait ends past 138 degrees once the player is neither walking
            // nor in mode 2.
            return p.angle >= 138 * DEG && p.getMode() != 4 && p.getMode() != 2;
        }, 3000));
        // The round clock counts down, so walk[0] - walk[2] is the elapsed 16.16 time. For
        // example, 0.5 s (32768) elapsed needs an angle gain of more than 3276800, which is 50
        // degrees.
        assertTrue(walk[3] > walk[1] && walk[3] - walk[1] > 100L * (walk[0] - walk[2]));

        // Pickups spawn outside the ring; the pieces walk round and sit on other chairs.
        s.spawnTimer = 0;
        assertTrue(waitFor(() -> java.util.Arrays.stream(s.pickups).anyMatch(k -> k != null), 1000));
        for (Projectile k : s.pickups) {
            // Each spawned pickup lies exactly one Junction.stepLong outside the ring's scaled
            // radius.
            assertTrue(k == null || k.radius == s.scaledRadius + Junction.stepLong);
        }
        holdPickups(s); // no +10 s pickup lengthens the rounds below
        assertTrue(waitFor(() -> {
            for (int i = 0; i < 6; i++) {
                // A piece seated (mode 0) away from its start angle has walked round and sat on
                // another chair.
                if (s.enemies[i].getMode() == 0 && s.enemies[i].angle != start[i]) {
                    return true;
                }
            }
            return false;
        }, 15000));

        // The round timer (29 s) runs out with the player off a chair: a life is lost and the round is played again.
        endRoundOffChair(s, p);
        assertTrue(waitFor(() -> s.state == 107, 3000));
        assertEquals(2, s.lives);
        press(FIRE); // "You are out!": the status dialog of round 1 again
        press(FIRE);
        assertTrue(waitFor(() -> s.state == 102, 2000));
        assertEquals(1, ShopScreen.currentLevel);
        assertEquals(6, s.enemies.length);
        holdPickups(s);

        // The last life lost ends the game: its dialog, then the score goes to the high-score table (event 50).
        s.lives = 1; // as after two rounds lost
        endRoundOffChair(s, ShopScreen.player);
        assertTrue(waitFor(() -> s.state == 105, 3000));
        // The score is 16.16 fixed point; shifting right by 16 drops the fraction.
        int score = (int) (s.score >> 16);
        assertTrue(score > 500); // 2 x 250 for the pickups, and time seated
        press(FIRE);
        assertTrue(waitFor(() -> StateManager.instance.getState() == 50, 2000));
        int[] table = (int[]) ((Object[]) GameCanvas3.achievementState.scoreTables[2])[0]; // chairs, Easy
        // The score must be in the table unless it is no higher than its lowest entry, table[2].
        assertTrue(score <= table[2] || java.util.Arrays.stream(table).anyMatch(v -> v == score));
        press(FIRE);
        assertTrue(waitFor(() -> GameCanvas3.menuScreen.state == 114, 5000));

        // Back at the menu, the rules the round rests on. A push-in takes the occupied head seat
        // alone, with no second slot in the queue, and the evicted walker leaving frees no seat.
        for (int sitters = 1; sitters <= 3; sitters += 2) {
            Junction seat = new Junction(1, s.scaledRadius);
            seat.next = seat.prev = new Junction(2, s.scaledRadius);
            Steerer first = null;
            for (int i = 0; i < sitters; i++) {
                Steerer sitter = new Steerer(i);
                sitter.attach(seat);
                seat.enqueue(sitter, true, false);
                first = first == null ? sitter : first;
            }
            Steerer pusher = ShopScreen.player;
            pusher.attach(seat);
            ShopScreen.pushIn = true;
            // The push-in is armed with a full power duration before the pusher enqueues.
            ShopScreen.powerTimer = Steerer.powerDuration;
            seat.enqueue(pusher, true, false);
            assertEquals(1, pusher.getMode());
            assertTrue(seat.slots[0] == pusher && seat.slots[1] == null && seat.slots[2] == null);
            assertEquals(0, seat.waiting.size());
            // The evicted first sitter leaving must not give slot 0 back or hand it to anyone
            // else.
            first.toggleAndApply(false);
            assertSame(pusher, seat.slots[0]);
        }

        // A new round time shows the timer even when the warning blink has hidden it.
        java.lang.reflect.Field visible = BaseScreen.class.getDeclaredField("blinkVisible");
        visible.setAccessible(true);
        s.setTimeLeft(FixedMath.intToFixed(5));
        s.startWarning(BaseScreen.WARN_TIME);
        // Half-second steps are taken until the warning blink has hidden the timer.
        while (visible.getBoolean(s)) {
            s.consumeTime(FixedMath.HALF);
        }
        s.setTimeLeft(FixedMath.intToFixed(29));
        s.consumeTime(FixedMath.ONE_TENTH);
        assertTrue(visible.getBoolean(s));
    }

    /** The round timer (BaseScreen.timeLeft, 16.16 seconds). */
    private static int roundTime(ShopScreen s) throws Exception {
        // timeLeft is private to BaseScreen and is read through reflection.
        java.lang.reflect.Field field = BaseScreen.class.getDeclaredField("timeLeft");
        field.setAccessible(true);
        return field.getInt(s);
    }

    private static void holdPickups(ShopScreen s) {
        // A spawn timer this large puts the next spawn far off, and clearing the array removes any
        // pickup already out.
        s.spawnTimer = 1000000;
        java.util.Arrays.fill(s.pickups, null);
    }

    /** Waits for the end of the round timer; in its last second the player leaves a chair it sits on. */
    private static void endRoundOffChair(ShopScreen s, Steerer p) throws Exception {
        // The 40 s wait covers the 29 s round. It also ends if the round ends some other way.
        assertTrue(waitFor(() -> s.getTimeLeft() == 0 || s.state != 102, 40000));
        // LEFT is pressed again each time the player sits back down, so the round ends with it off
        // a chair.
        while (s.state == 102) {
            if (p.getMode() == 0) {
                press(LEFT);
            }
            Thread.sleep(20);
        }
        assertTrue(waitFor(() -> s.state == 104, 1000)); // the 2-s pause
        assertTrue(p.getMode() != 0);
    }
}
