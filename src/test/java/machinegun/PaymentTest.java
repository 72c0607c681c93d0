/*
 * After paying, the saved count reads "4". A new MachineGun replaces instance and has no display
 * yet, so its startApp runs fully and opens a new menu directly, without the SMS screen.
 */
package machinegun;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaymentTest extends GameHarness {

    @Test
    public void paidSendsOpenTheMenuAndASecondStartGoesStraightThere() throws Exception {
        start(true);
        assertEquals("4", RecordStorage.loadRecord(GameConfig.smsKey));
        MenuCanvas first = (MenuCanvas) current();

        new MachineGun().startApp();
        waitFor(() -> current() instanceof MenuCanvas && current() != first);
    }
}
