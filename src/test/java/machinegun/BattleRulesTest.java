/*
 * Tests the battle's rule methods one at a time, calling them by reflection on a single
 * BattleCanvas started once per class after the paid SMS path. Before each test, stage 1 is
 * restarted and state is set to 5, the paused state, so the running loop does not move anything
 * under the test. The arrays returned by array() are the canvas's own, so writing an element
 * changes the game directly.
 */
package machinegun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the battle, called on a paused stage so the loop leaves them alone. */
public class BattleRulesTest extends GameHarness {
    static BattleCanvas battle;

    @BeforeClass
    public static void pay() throws Exception {
        start(true);
        battle = newGame(0, true);
    }

    @Before
    public void pausedFreshStage() {
        // State and score are set after startStage, so they hold whatever startStage itself
        // assigned.
        call(battle, "startStage", 1);
        set(battle, "state", 5);
        set(battle, "score", 0);
    }

    static int[] array(String name) {
        return (int[]) get(battle, name);
    }

    static int field(String name) {
        return (Integer) get(battle, name);
    }

    /**
     * Health 1 makes a single hit enough; the caller chooses the state and position.
     */
    static void enemy(int slot, int state, int x, int y) {
        array("enemyState")[slot] = state;
        array("enemyHealth")[slot] = 1;
        array("enemyX")[slot] = x;
        array("enemyY")[slot] = y;
    }

    @Test
    public void shotsHitStrictlyInsideLivingEnemiesAndEveryOverlappingOne() {
        enemy(0, 3, 100, 100);
        // Both shots miss: x = 100 lies on the left edge and y = 126 is 26 below the top, so
        // neither counts as inside.
        call(battle, "hitTest", 100, 110);
        call(battle, "hitTest", 110, 126);
        assertEquals(3, array("enemyState")[0]);
        enemy(1, 2, 105, 105);
        enemy(2, 4, 105, 105);
        // The point (110, 110) lies inside all three enemies. Enemies 0 and 1 turn to 4, while
        // enemy 2, already at 4, neither changes nor scores, so the score is 2.
        call(battle, "hitTest", 110, 110);
        assertEquals(4, array("enemyState")[0]);
        assertEquals(4, array("enemyState")[1]);
        assertEquals(2, field("score"));
    }

    @Test
    public void helicopterTakesStageHealthPlusOneHitsAndPaysTenPlusAmmo() {
        List<String> sounds = sounds(battle);
        array("heliState")[0] = 2;
        array("heliHealth")[0] = 80;
        array("heliAmmo")[0] = 7;
        array("heliX")[0] = 50;
        // With health 80, the assert at the top of each pass shows the helicopter still in state 2
        // through 80 hits; only the 81st shot turns it to 4.
        for (int i = 0; i < 81; i++) {
            assertEquals(2, array("heliState")[0]);
            array("heliY")[0] = 20;
            call(battle, "hitTest", 90, 50);
        }
        assertEquals(4, array("heliState")[0]);
        // 10 for the kill plus the 7 ammo left gives 17.
        assertEquals(17, field("score"));
        assertTrue(sounds.contains("musicPlayer5 1"));
    }

    @Test
    public void pickupsHealOrAddALifeWithinTheirCaps() {
        List<String> sounds = sounds(battle);
        int[] active = array("itemActive");
        int[] type = array("itemType");
        set(battle, "health", 70);
        set(battle, "lives", 20);
        // Two heals of 20 take health from 70 to 90 and then to 100, not 110. The third pickup is
        // the life type and leaves lives at 20, so 20 is already the cap.
        for (int pick = 0; pick < 3; pick++) {
            active[0] = 1;
            type[0] = pick == 2 ? 1 : 0;
            array("itemX")[0] = 50;
            array("itemY")[0] = 50;
            call(battle, "hitTest", 55, 55);
            assertEquals(2, active[0]);
        }
        assertEquals(100, field("health"));
        assertEquals(20, field("lives"));
        assertTrue(sounds.contains("musicPlayer7 1"));
    }

    @Test
    public void anItemDropsEveryThirtyPointsAndWaitsForAFreeSlot() {
        int[] active = array("itemActive");
        call(battle, "addScore", 29);
        assertEquals(0, active[0]);
        call(battle, "addScore", 1);
        assertEquals(1, active[0]);
        active[1] = 1;
        // With slots 0 and 1 both busy, the drop due at 60 points cannot be placed. It is kept,
        // and the next addScore, even of 1 point, puts it in slot 0 once that slot is free.
        call(battle, "addScore", 30);
        active[0] = 0;
        call(battle, "addScore", 1);
        assertEquals(1, active[0]);
    }

    @Test
    public void stageIsClearedOnlyWhenNothingIsLeftToCome() {
        // A fresh stage still has its delay and helicopters to come; it reports cleared only when
        // both are zero and no enemy is active.
        assertFalse((Boolean) call(battle, "isStageCleared"));
        set(battle, "delayRemaining", 0);
        assertFalse((Boolean) call(battle, "isStageCleared"));
        set(battle, "helisRemaining", 0);
        assertTrue((Boolean) call(battle, "isStageCleared"));
        set(battle, "activeEnemies", 1);
        assertFalse((Boolean) call(battle, "isStageCleared"));
    }

    @Test
    public void certainDamageAlwaysLandsAndZeroHealthStartsDeath() {
        // Passing true makes every hit land, so 20 hits of 3 take exactly 60 from 100. The state
        // stays at 5 until health reaches zero.
        for (int i = 0; i < 20; i++) {
            call(battle, "damagePlayer", true, 3);
        }
        assertEquals(40, field("health"));
        assertEquals(5, field("state"));
        call(battle, "damagePlayer", true, 40);
        assertEquals(2, field("state"));
    }

    @Test
    public void spawnPicksTheStageTypeUntilAllSlotsAreBusy() {
        int[] stages = {1, 4, 7, 10, 12};
        // Stages 1, 4, 7, 10 and 12 spawn types 0 to 4 in turn, each into the next free slot.
        for (int i = 0; i < stages.length; i++) {
            set(battle, "stage", stages[i]);
            assertTrue((Boolean) call(battle, "spawnEnemy", 10, 10));
            assertEquals(i, array("enemyType")[i]);
        }
        for (int i = stages.length; i < 25; i++) {
            call(battle, "spawnEnemy", 10, 10);
        }
        // After 25 spawns, the next one finds no free slot and returns false.
        assertFalse((Boolean) call(battle, "spawnEnemy", 10, 10));
    }

    @Test
    public void aFallingEnemyLandsOnlyInsideAPlatformsWidth() {
        enemy(0, 1, 100, 165);
        enemy(1, 1, 29, 165);
        // At x = 100 a platform stops the fall at y = 167 instead of 170. At x = 29 nothing lies
        // beneath the enemy, so it falls the full 5.
        call(battle, "dropEnemy", 0, 5);
        call(battle, "dropEnemy", 1, 5);
        assertEquals(167, array("enemyY")[0]);
        assertEquals(170, array("enemyY")[1]);
    }
}
