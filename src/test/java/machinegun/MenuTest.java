/*
 * Checks the main menu's title, its marker limits and the items that open a battle and the help
 * form, on one paid MIDlet shared by all tests.
 */
package machinegun;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends GameHarness {

    @BeforeClass
    public static void pay() throws Exception {
        start(true);
    }

    @Test
    public void titleGivesWayOnAKeyAndTheMarkerStopsAtTheEnds() {
        // A separate canvas that is not shown, so its keys and state are tested without the
        // displayed menu.
        MenuCanvas menu = new MenuCanvas(MachineGun.instance.display);
        menu.loadAndStart(false, 0);
        assertEquals(0, menu.state);
        menu.keyPressed(0);
        assertEquals(1, menu.state);
        menu.keyPressed(50);
        assertEquals(0, get(menu, "selectedItem"));
        // Five presses of -2 stop at item 3, so there are four items to move through, and -1 steps
        // back to 2.
        for (int i = 0; i < 5; i++) {
            menu.keyPressed(-2);
        }
        assertEquals(3, get(menu, "selectedItem"));
        menu.keyPressed(-1);
        assertEquals(2, get(menu, "selectedItem"));
    }

    @Test
    public void startAndContinueEachOpenStageOne() {
        newGame(0, false);
        newGame(1, true);
    }

    @Test
    public void helpOpensAndItsBackCommandReturnsToTheMenu() {
        MenuCanvas menu = menu();
        // Three presses up reach the top, two down reach item 2, and 53 opens the help form.
        menu.keyPressed(50);
        menu.keyPressed(50);
        menu.keyPressed(50);
        menu.keyPressed(56);
        menu.keyPressed(56);
        menu.keyPressed(53);
        waitFor(() -> current() instanceof HelpForm);
        HelpForm help = (HelpForm) current();
        help.commandAction(null, help);
        waitFor(() -> current() == menu);
    }
}
