/*
 * Unpaid, waits for the SMS screen to reach -102 and expects the right soft key there to destroy
 * the MIDlet at once, without a send.
 */
package machinegun;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsQuitTest extends GameHarness {

    @Test
    public void rightSoftKeyDestroysTheMidlet() throws Exception {
        start(false);
        SmsCanvas canvas = (SmsCanvas) current();
        waitFor(() -> (Byte) get(canvas, "stateCode") == -102);
        canvas.keyPressed(GameConfig.rightSoftKey);
        assertTrue(destroyed());
    }
}
