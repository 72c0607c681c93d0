/*
 * Plays a live battle the way a player would, through keyPressed and keyReleased with the game
 * loop running, and uses waitFor on the loop's results instead of calling the rule methods. Each
 * test starts a new game from the menu with newGame, so the score, lives and stage begin fresh,
 * and it replaces the sound players where a test checks them.
 */
package machinegun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest extends GameHarness {

    @BeforeClass
    public static void pay() throws Exception {
        start(true);
    }

    static int field(BattleCanvas battle, String name) {
        return (Integer) get(battle, name);
    }

    /** Pauses, puts enemy 0 standing under the crosshair, and resumes. */
    static void enemyUnderCrosshair(BattleCanvas battle) {
        // Key 48 toggles pause, so the enemy's fields are written while the loop leaves them
        // alone, and the second press resumes play.
        battle.keyPressed(48);
        ((int[]) get(battle, "enemyState"))[0] = 3;
        ((int[]) get(battle, "enemyHealth"))[0] = 1;
        ((int[]) get(battle, "enemyX"))[0] = field(battle, "crosshairX") - 11;
        ((int[]) get(battle, "enemyY"))[0] = field(battle, "crosshairY") - 13;
        battle.keyPressed(48);
    }

    @Test
    public void aimingMovesWhileHeldWithinThePlayfield() throws Exception {
        BattleCanvas battle = newGame(0, true);
        int x = field(battle, "crosshairX");
        battle.keyPressed(52);
        waitFor(() -> field(battle, "crosshairX") <= x - 8);
        battle.keyReleased(52);
        // The short sleep lets any loop pass still in progress finish before the stopped position
        // is read.
        Thread.sleep(50L);
        int stopped = field(battle, "crosshairX");
        Thread.sleep(100L);
        assertEquals(stopped, field(battle, "crosshairX"));

        battle.keyPressed(57);
        // Key 57 moves the crosshair diagonally, and both axes stop at 240 while the key is held.
        waitFor(() -> field(battle, "crosshairX") == 240 && field(battle, "crosshairY") == 240);
        Thread.sleep(100L);
        assertEquals(240, field(battle, "crosshairX"));
        assertEquals(240, field(battle, "crosshairY"));
        battle.keyReleased(57);
    }

    @Test
    public void shootingFreesTheEnemyAndScores() {
        BattleCanvas battle = newGame(0, true);
        List<String> sounds = sounds(battle);
        enemyUnderCrosshair(battle);
        waitFor(() -> ((int[]) get(battle, "enemyState"))[0] == 4);
        assertTrue(sounds.contains("musicPlayer4 1"));
        // The check is at least 1, because the running loop may score other hits by then.
        assertTrue(field(battle, "score") >= 1);
        waitFor(() -> ((int[]) get(battle, "enemyState"))[0] != 4);
    }

    @Test
    public void fireInPlayDropsABombForALife() {
        BattleCanvas battle = newGame(0, true);
        List<String> sounds = sounds(battle);
        battle.keyPressed(53);
        // The bomb costs one of the two starting lives, and its sound loops with count -1, which
        // repeats it until stopped.
        assertEquals(1, field(battle, "lives"));
        assertTrue(field(battle, "bombTimer") > 4000);
        assertTrue(sounds.contains("musicPlayer6 -1"));
    }

    @Test
    public void pauseMenuResumesRestartsAndReturnsToTheMenu() {
        BattleCanvas battle = newGame(0, true);
        battle.keyPressed(48);
        assertEquals(5, field(battle, "state"));
        // From pause, -7 returns to play, and -6 followed by 53 also leaves the game in play.
        battle.keyPressed(-7);
        assertEquals(1, field(battle, "state"));
        battle.keyPressed(-6);
        battle.keyPressed(53);
        assertEquals(1, field(battle, "state"));

        set(battle, "score", 7);
        set(battle, "lives", 5);
        // The second pause-menu item restarts: state returns to 0, the score to 0 and lives to 2,
        // whatever the values 7 and 5 were.
        battle.keyPressed(-7);
        battle.keyPressed(56);
        battle.keyPressed(53);
        assertEquals(0, field(battle, "state"));
        assertEquals(0, field(battle, "score"));
        assertEquals(2, field(battle, "lives"));

        // The third item leaves for the menu.
        battle.keyPressed(48);
        battle.keyPressed(56);
        battle.keyPressed(56);
        battle.keyPressed(53);
        waitFor(() -> current() instanceof MenuCanvas);
    }

    @Test
    public void fortyPointsClearTheStageAndFireSkipsAhead() {
        BattleCanvas battle = newGame(0, true);
        List<String> sounds = sounds(battle);
        set(battle, "stagePoints", 39);
        // One kill on top of 39 stage points reaches 40. This clears the stage and adds a life, so
        // lives go from 2 to 3.
        enemyUnderCrosshair(battle);
        waitFor(() -> field(battle, "state") == 3);
        assertEquals(3, field(battle, "lives"));
        waitFor(() -> field(battle, "phase") == 2);
        assertTrue(sounds.contains("musicPlayer2 1"));
        // Key 53 skips from phase 2 to 3, and the game then moves to stage 2, waiting in state 0.
        battle.keyPressed(53);
        assertEquals(3, field(battle, "phase"));
        waitFor(() -> field(battle, "stage") == 2 && field(battle, "state") == 0);
    }

    @Test
    public void deathShowsItsScreenAndAnyKeyReturnsToAFreshGame() {
        BattleCanvas battle = newGame(0, true);
        List<String> sounds = sounds(battle);
        set(battle, "score", 9);
        set(battle, "health", 1);
        // With health at 1, this effect ends the player's life, and the loop moves to state 2.
        call(battle, "addEffect", 0, 0, 1);
        waitFor(() -> field(battle, "state") == 2);
        assertTrue(sounds.contains("musicPlayer8 1"));
        battle.keyPressed(49);
        waitFor(() -> current() instanceof MenuCanvas);
        // The new game starts with health 100, score 0 and 2 lives, so nothing is carried over
        // from the game that ended.
        BattleCanvas next = newGame(0, true);
        assertEquals(100, field(next, "health"));
        assertEquals(0, field(next, "score"));
        assertEquals(2, field(next, "lives"));
    }

    @Test
    public void clearingStageTwelveLeadsToTheEndingAndBackToTheMenu() {
        BattleCanvas battle = newGame(0, true);
        List<String> sounds = sounds(battle);
        set(battle, "stage", 12);
        set(battle, "stagePoints", 39);
        enemyUnderCrosshair(battle);
        // Clearing stage 12 leads to state 4, which then returns to the menu without a key press.
        waitFor(() -> field(battle, "state") == 4);
        waitFor(() -> current() instanceof MenuCanvas);
        assertTrue(sounds.contains("musicPlayer2 1"));
    }
}
