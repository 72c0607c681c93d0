/*
 * Pays through the SMS screen, moves the menu marker down three times to the last item, selects
 * it, and expects the MIDlet to be destroyed.
 */
package machinegun;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuQuitTest extends GameHarness {

    @Test
    public void quitItemDestroysTheMidlet() throws Exception {
        start(true);
        MenuCanvas menu = menu();
        for (int i = 0; i < 3; i++) {
            menu.keyPressed(56);
        }
        menu.keyPressed(53);
        assertTrue(destroyed());
    }
}
