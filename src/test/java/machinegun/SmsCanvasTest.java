/*
 * Runs the SMS screen unpaid, so every send fails. A key pressed at once gives -104, and the
 * screen then reaches -102 by itself. A key pressed after stateTimer passes 5 gives -102 directly.
 * A failed send shows -101, still does 1.5 seconds later, keeps sentCount at 0, saves nothing and
 * can be retried.
 */
package machinegun;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmsCanvasTest extends GameHarness {

    @BeforeClass
    public static void startUnpaid() throws Exception {
        start(false);
    }

    static byte stateOf(SmsCanvas canvas) {
        return (Byte) get(canvas, "stateCode");
    }

    @Test
    public void noticeGivesWayToWaitingByItselfAndOnALaterKey() throws Exception {
        // Nothing has been saved yet, so startApp handed the first canvas a count of 0.
        assertEquals(0, ((SmsCanvas) current()).sentCount);
        SmsCanvas early = new SmsCanvas(MachineGun.instance);
        early.keyPressed(0);
        assertEquals(-104, stateOf(early));
        waitFor(() -> stateOf(early) == -102);

        SmsCanvas later = new SmsCanvas(MachineGun.instance);
        waitFor(() -> (Integer) get(later, "stateTimer") > 5);
        later.keyPressed(0);
        assertEquals(-102, stateOf(later));
    }

    @Test
    public void failedSendNeverCountsAndCanBeRetried() throws Exception {
        SmsCanvas canvas = new SmsCanvas(MachineGun.instance);
        waitFor(() -> stateOf(canvas) == -102);
        canvas.keyPressed(GameConfig.leftSoftKey);
        waitFor(() -> stateOf(canvas) == -101);
        assertEquals(0, canvas.sentCount);
        assertEquals(null, RecordStorage.loadRecord(GameConfig.smsKey));
        Thread.sleep(1500L);
        assertEquals(-101, stateOf(canvas));
        waitFor(() -> stateOf(canvas) == -102);
        canvas.keyPressed(GameConfig.leftSoftKey);
        waitFor(() -> stateOf(canvas) == -101);
        assertEquals(0, canvas.sentCount);
    }
}
