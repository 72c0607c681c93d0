package machinegun;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the box behind the main menu and the pause menu, and gives the game its random numbers.
 */
public final class MessageBoard {
    private Random random = new Random();

    /**
     * A light filled box with a black border, for black text on top.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(255, 240, 200);
        g.fillRect(x, y, w, h);
        g.setColor(0, 0, 0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Returns a number from 0 to n - 1.
     */
    public int nextRandom(int n) {
        return this.random.nextInt(n);
    }
}
