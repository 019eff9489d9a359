/*
 * Drives each main-menu entry with GameHarness key presses in one emulator session, started once
 * for the class, and reads back the state manager's state, the current menu and the concatenated
 * texts of its boxes. The tests run in name order, and pick asserts that the main menu is showing,
 * so each test relies on the one before it returning there; g_exit destroys the game and so must
 * come last. Some steps set game state directly, through unlockAll, insertDefaultScore or the
 * timer fields, to reach branches that key presses alone would not reach quickly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each entry of the main menu, driven by keys from the main menu (Tournament, Single game, ... Exit). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu(JAD);
    }

    static int state() {
        return StateManager.instance.getState();
    }

    /** Moves the main menu's focus down to the entry (0 Tournament .. 6 More games, 7 Exit) and fires it. */
    static void pick(int entry) throws Exception {
        assertSame(GameCanvas3.menuScreen.mainMenuItem, menu());
        TextBox list = (TextBox) menu().subItems.elementAt(0);
        // Counts DOWN presses modulo the eight entries, so focus wraps from 7 to 0: with focus on
        // 6 and entry 1, (1 - 6 + 8) % 8 = 3 presses, which go 6→7→0→1.
        for (int i = (entry - list.focusIndex + 8) % 8; i > 0; i--) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The text the current menu shows, spaces dropped (wrapped rows lose the space they break at). */
    static String shown(TextBox box) {
        StringBuilder s = new StringBuilder();
        // Boxes with children are read only through their children, depth first; a leaf gives its
        // literal text, or else its string id when that id is positive, cut to [rangeStart,
        // rangeEnd) for ranged boxes.
        if (box.children != null) {
            for (int i = 0; i < box.children.size(); i++) {
                s.append(shown((TextBox) box.children.elementAt(i)));
            }
        } else if (box.text != null) {
            s.append(box.text);
        } else if (box.textIndex > 0) {
            String t = GameCanvas2.instance.getString(box.textIndex);
            s.append(box.ranged ? t.substring(box.rangeStart, box.rangeEnd) : t);
        }
        // Spaces are removed from the whole result, so a comparison does not depend on where rows
        // were broken.
        return s.toString().replace(" ", "");
    }

    static boolean shows(Object... texts) {
        StringBuilder s = new StringBuilder();
        // Joins every item of the current menu into one string; each wanted text must occur
        // somewhere in it, in any order, and the first one missing gives false.
        for (int i = 0; i < menu().items.size(); i++) {
            s.append(shown((TextBox) menu().items.elementAt(i)));
        }
        for (Object t : texts) {
            // An Integer is a string-table id and is resolved before comparing; anything else is
            // taken as a literal.
            String text = t instanceof Integer ? GameCanvas2.instance.getString((Integer) t) : (String) t;
            if (s.indexOf(text.replace(" ", "")) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Leaves a running game through its pause menu (right soft) and "Really quit?" (FIRE). */
    static void quitGame() throws Exception {
        // Presses at most ten times until a dialog opens; if none opens, the presses below still
        // run and the final waitFor assertion fails.
        for (int i = 0; i < 10 && !GameCanvas3.instance.isDialogOpen(); i++) {
            press(StateManager.instance.isSuspended() ? SOFT_LEFT : SOFT_RIGHT);
        }
        press(SOFT_RIGHT);
        press(FIRE);
        assertTrue(waitFor(() -> GameCanvas3.menuScreen.state == 114, 5000));
    }

    static int savedSoundMode() throws Exception {
        // Reads the first int of record 0, the sound mode as the options test checks it against
        // the live value.
        return new DataInputStream(new ByteArrayInputStream(GameCanvas2.instance.loadStore(0))).readInt();
    }

    @Test
    public void a_tournament() throws Exception {
        assertFalse(GameCanvas3.playerState.isActive());
        pick(0);
        assertTrue(state() == 110 && shows(23));
        press(FIRE);
        assertTrue(state() == 111 && shows(11));
        // Only Easy is open on a fresh save (index <= retryCount 0): Normal and Hard show the locked text.
        press(RIGHT);
        press(FIRE);
        assertTrue(state() == 122 && shows(63));
        press(SOFT_RIGHT);
        assertTrue(state() == 111 && shows(12));
        press(RIGHT);
        assertTrue(shows(13) && menu().rightKeyCode == 122);
        press(RIGHT);
        press(FIRE);
        // The main-menu item being cleared and the play screen past state 1 together show that a
        // game has actually begun.
        assertTrue(waitFor(() -> GameCanvas3.menuScreen.mainMenuItem == null && GameCanvas3.playScreen.state > 1, 5000));
        assertTrue(GameCanvas3.playerState.isActive());
        assertEquals(0, GameCanvas3.playScreen.playerIndex);
        // A tournament starts at level 1 with player 0, while the single game below starts at
        // level 0.
        assertEquals(1, GameCanvas3.playScreen.level);
        quitGame();
        // A tournament runs: Continue, Progress, New tournament.
        pick(0);
        assertTrue(shows(4, 30, 29));
        press(DOWN);
        press(FIRE);
        // Progress still reads 0% because the game above was quit at once.
        assertTrue(state() == 113 && shows(30, 31, "0%"));
        press(SOFT_RIGHT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Two DOWNs from Continue reach New tournament, which asks text 131 first; FIRE confirms
        // and returns to the difficulty page.
        assertTrue(shows(131));
        press(FIRE);
        assertTrue(state() == 111 && shows(11));
        press(SOFT_RIGHT);
        press(FIRE);
        assertEquals(114, state());
        assertTrue(waitFor(() -> GameCanvas3.menuScreen.mainMenuItem == null && GameCanvas3.playScreen.state > 1, 5000));
        quitGame();
    }

    @Test
    public void b_singleGame() throws Exception {
        pick(1);
        assertTrue(menu() == GameCanvas3.menuScreen.singleGameItem && shows(32, 33, 34, 35));
        press(FIRE);
        assertTrue(state() == 121 && shows(11) && menu().rightKeyCode == 120);
        // Fresh save: only Falling on Easy is open (questState.isUnlocked); others show text 64.
        press(RIGHT);
        press(FIRE);
        assertTrue(state() == 122 && shows(64));
        press(SOFT_RIGHT);
        assertTrue(state() == 121 && shows(12));
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(LEFT);
        // The second game of the list opens its difficulty page on the help screen's overlay.
        assertTrue(GameCanvas3.menuScreen.overlay == GameCanvas3.helpScreen && shows(11) && menu().rightKeyCode == 122);
        press(SOFT_RIGHT);
        press(UP);
        press(FIRE);
        press(FIRE);
        assertEquals(120, state());
        assertTrue(waitFor(() -> GameCanvas3.menuScreen.mainMenuItem == null && GameCanvas3.playScreen.state > 1, 5000));
        assertEquals(0, GameCanvas3.playScreen.playerIndex);
        assertEquals(0, GameCanvas3.playScreen.level);
        quitGame();
    }

    @Test
    public void c_highScores() throws Exception {
        pick(2);
        // The all-games page (19) shows 45000; RIGHT steps through the four game pages, each with
        // 3000, and back to 19, and LEFT from 19 wraps to 35.
        assertTrue(state() == 150 && shows(19, 11, "45000"));
        for (int id : new int[] {32, 33, 34, 35, 19}) {
            press(RIGHT);
            assertTrue(shows(id, id == 19 ? "45000" : "3000"));
        }
        press(LEFT);
        assertTrue(shows(35));
        press(SOFT_RIGHT);
    }

    @Test
    public void d_options() throws Exception {
        pick(3);
        assertTrue(menu() == GameCanvas3.menuScreen.optionsItem && shows(61, 28));
        int[] keys = {RIGHT, FIRE, LEFT, LEFT};
        // Sound starts at mode 1 (text 61): RIGHT gives 1→2, FIRE wraps 2→0, LEFT wraps 0→2, LEFT
        // gives 2→1. Each change is already in the saved record when it is checked.
        int[] modes = {2, 0, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(modes[i], GameCanvas3.rootState.getSoundMode());
            assertEquals(modes[i], savedSoundMode());
            assertTrue(shows(60 + modes[i]));
        }
        // Reset: "No" keeps everything, "Yes" clears progress (tournament, unlocks) and scores.
        GameCanvas3.questState.unlockAll();
        GameCanvas3.achievementState.insertDefaultScore(50000, "", 0);
        press(DOWN);
        press(FIRE);
        assertTrue(shows(36));
        // Right soft is No: the tournament stays active.
        press(SOFT_RIGHT);
        assertTrue(menu() == GameCanvas3.menuScreen.optionsItem && GameCanvas3.playerState.isActive());
        // FIRE opens the question again and FIRE answers Yes.
        press(FIRE);
        press(FIRE);
        assertSame(GameCanvas3.menuScreen.optionsItem, menu());
        assertFalse(GameCanvas3.playerState.isActive());
        assertEquals(0, GameCanvas3.questState.getRetryCount());
        assertFalse(GameCanvas3.questState.unlockGrid[1][0]);
        // The default table's top entry is back at 45000, with the inserted 50000 gone.
        assertEquals(45000, GameCanvas3.achievementState.defaultScores[0][0]);
        press(SOFT_RIGHT);
    }

    @Test
    public void e_help() throws Exception {
        pick(4);
        // Each help page pairs game text 32+k with help text 38+k; LEFT from the first page wraps
        // to the last.
        assertTrue(waitFor(() -> state() == 0 && shows(32, 38), 2000));
        press(RIGHT);
        assertTrue(waitFor(() -> state() == 0 && shows(33, 39), 2000));
        press(LEFT);
        assertTrue(waitFor(() -> state() == 0 && shows(32, 38), 2000));
        press(LEFT);
        assertTrue(waitFor(() -> state() == 0 && shows(35, 41), 2000));
        press(SOFT_RIGHT);

        // Text boxes: a line ending in a space keeps its words when wrapped; a spacing change lays
        // the rows out as a fresh layout does; a story panel (Cutscene) ends at the screen's right
        // edge, right of its icon.
        TextBox wrapped = TextBox.ofTextList("one two \nthree");
        wrapped.setSize(200, 100);
        wrapped.wrapText();
        // Spaces are dropped, so this checks only that no word is lost where the trailing-space
        // line is wrapped.
        assertEquals("onetwothree", shown(wrapped));
        TextBox list = TextBox.ofList();
        list.setSize(200, 200);
        for (int i = 0; i < 3; i++) {
            list.add(TextBox.ofText("row"));
        }
        list.setSpacing(10);
        int top = ((TextBox) list.children.elementAt(0)).posY;
        // Moving the list to its own position lays it out again; the first row must stay where the
        // spacing change put it.
        list.moveTo(list.getX(), list.getY());
        assertEquals(((TextBox) list.children.elementAt(0)).posY, top);
        Cutscene story = new Cutscene();
        story.addFrame(93, 3000, new PixelBuffer(11264, 1));
        TextBox text = (TextBox) story.textPanels.elementAt(0);
        // The text panel ends exactly at the screen's right edge.
        assertEquals(ScreenUtil.screenWidth, text.posX + text.getWidth());
        assertTrue(text.posX > ((TextBox) story.iconPanels.elementAt(0)).posX);
    }

    @Test
    public void f_about() throws Exception {
        pick(5);
        assertTrue(menu() == GameCanvas3.menuScreen.aboutItem && shows("support@game.example", "1.0.8"));
        press(SOFT_RIGHT);
    }

    @Test
    public void g_exit() throws Exception {
        pick(7);
        assertTrue(shows(22));
        press(SOFT_RIGHT);
        // In demo mode the time-left dialog comes instead of the end.
        GameCanvas3.timerState.timerActive = true;
        GameCanvas3.timerState.remainingMillis = 125000;
        pick(7);
        press(FIRE);
        // 125000 ms is 125 s, shown as 2:05; the dialog replaces the end, so the view is not
        // destroyed.
        assertTrue(state() == 100 && menu().titleId == 129 && shows("2:05"));
        assertFalse((Boolean) viewField("destroyed"));
        GameCanvas3.timerState.timerActive = false;
        // The time-left dialog does not return to the main menu by itself, and pick asserts the
        // main menu, so it is set back by hand.
        StateManager.instance.setMenu(GameCanvas3.menuScreen.mainMenuItem);
        pick(7);
        press(FIRE);
        // With the timer off, confirming Exit destroys the view; no later test can run in this
        // session.
        assertTrue(waitFor(() -> (Boolean) viewField("destroyed"), 3000));
    }
}
