/*
 * Shows the menu screens: a title picture that moves on to a four-item main menu, and a six-row
 * ranking table. A background thread started by loadAndStart advances the tick about every 25 ms
 * and repaints. Key presses change state or hand the display to another screen. The ready, loaded
 * and painting flags are shared between the key handler, paint and release. Because of them,
 * release must run before the images are dropped or another canvas takes over, and loadAndStart
 * must run again before this canvas draws anything.
 */
package machinegun;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * True only while all four images are loaded; paint draws nothing else while it is false.
     */
    private boolean loaded = false;
    /**
     * Set for the length of each paint call, so release can wait until no draw is using the
     * images.
     */
    private boolean painting = false;
    /**
     * Keeps the run loop going; only release(true) clears it once the thread has started.
     */
    private boolean threadRunning = false;
    private int tick = 0;
    /**
     * Index 0 to 3 of the highlighted main-menu row; keyPressed keeps it in that range.
     */
    private int selectedItem = 0;
    // 0: 片头画面, 1: 主菜单, 2/3: 排行榜
    int state = 0;
    private int keyCounter = 0;
    private Display display;
    private boolean fading;
    boolean soundEnabled = true;
    private Image panelImage;
    private Image buttonImage;
    private Image titleImage;
    private Image medalImage;
    private int introTimer;
    private boolean closingStarted;
    private int closeTimer;
    /**
     * Set only at the end of a loadAndStart whose four image loads succeeded; keyPressed ignores
     * all input while it is false.
     */
    private boolean ready;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Full-screen mode lets the canvas draw on the whole display, including the soft-key area.
     */
    public MenuCanvas(Display display) {
        this.setFullScreenMode(true);
        this.display = display;
        try {
            System.out.println("init menu's sound");
            // Opens and at once closes the menu music resource, so a missing file only prints a
            // stack trace and construction goes on.
            this.getClass().getResourceAsStream("/sound/Menu.mid").close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The offsets centre a 240x320 layout on the real screen. For
        // example, a 200-pixel-wide screen gives (240 - 200) / 2 = 20.
        MachineGun.instance.offsetX = (240 - MachineGun.instance.screenWidth) / 2;
        MachineGun.instance.offsetY = (320 - MachineGun.instance.screenHeight) / 2;
    }

    /**
     * If any image fails to load, the exception skips both the thread start and ready = true, so
     * the canvas ignores keys. The thread is started only when it is not already running, so
     * repeated calls never start a second loop.
     */
    public final void loadAndStart(boolean startThread, int introType) {
        try {
            this.introTimer = 10;
            this.closingStarted = false;
            this.fading = false;
            this.buttonImage = Image.createImage("/res/mdl2.png");
            this.panelImage = Image.createImage("/res/mdl1.png");
            this.titleImage = Image.createImage("/res/title-screen.png");
            this.medalImage = Image.createImage("/res/medal.png");
            this.loaded = true;
            if (startThread && !this.threadRunning) {
                try {
                    this.threadRunning = true;
                    new Thread(this).start();
                } catch (Exception ex) {
                    this.threadRunning = false;
                    ex.printStackTrace();
                    // A failed thread start is reported through the shared message text, and
                    // threadRunning is cleared so a later call can try again.
                    MachineGun.instance.message = "Exception in new Thread():" + ex;
                }
            }
            this.ready = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing ready first stops key handling, and clearing loaded makes the next paint skip all
     * drawing. The loop then polls every 100 ms until any paint already in progress finishes, and
     * only then are the images set to null, so a draw never meets a missing image.
     */
    private void release(boolean stopThread) {
        try {
            this.ready = false;
            if (stopThread) {
                this.threadRunning = false;
            }
            this.loaded = false;
            while (this.painting) {
                Thread.sleep(100L);
            }
            this.titleImage = null;
            this.panelImage = null;
            this.buttonImage = null;
            this.medalImage = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restarts the tick count that run uses to leave the title picture, and clears the shared
     * message text.
     */
    public final void reset() {
        this.tick = 0;
        MachineGun.instance.message = "";
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    protected final void paint(Graphics g) {
        int startX = MachineGun.instance.offsetX;
        int startY = MachineGun.instance.offsetY;
        int screenWidth = MachineGun.instance.screenWidth;
        int screenHeight = MachineGun.instance.screenHeight;
        // Menu rows and the menu box are sized from the pixel width of a short sample string, not
        // from the font height.
        int lineSpacing = this.font.stringWidth("big");
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        this.painting = true;
        if (this.loaded) {
            if (this.fading) {
                g.setClip(startX, startY, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                g.fillRect(startX, startY, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                g.fillRect(startX, startY, screenWidth, screenHeight);
                int textY = startY + (screenHeight - this.panelImage.getHeight()) / 2;
                g.drawImage(this.panelImage, 0, 0, 0);
                if (this.tick > 4) {
                    textY = textY + (this.panelImage.getHeight() + 3);
                    g.drawImage(this.buttonImage, 0, 0, 0);
                    g.setColor(255, 0, 0);
                    g.drawString("宝石星球", startX + (screenWidth - this.font.stringWidth("宝石星球")) / 2, textY + (this.buttonImage.getHeight() + 3), 0);
                }
            } else if (this.state == 0) {
                g.setClip(startX, startY, screenWidth, screenHeight);
                g.drawImage(this.titleImage, 0, 0, 0);
            } else if (this.state == 1) {
                // Box sized for four rows. For example, a lineSpacing of 20 gives a width of
                // 20*4+14 = 94 and a height of 22*4+20 = 108. Its corner sits so that the box
                // touches the bottom-right edge of the visible area.
                int boxWidth = (lineSpacing << 2) + 14;
                int boxHeight = ((lineSpacing + 2) << 2) + 20;
                int boxX = startX + screenWidth - boxWidth;
                int boxY = startY + screenHeight - boxHeight;
                g.setClip(startX, startY, screenWidth, screenHeight);
                g.drawImage(this.titleImage, 0, 0, 0);
                MessageBoard.drawFrame(g, boxX, boxY, boxWidth, boxHeight);
                g.setColor(0, 0, 0);
                g.drawString("\u5f00\u59cb\u6e38\u620f", boxX + 18, boxY + 10, 0);
                g.drawString("\u7ee7\u7eed\u6e38\u620f", boxX + 18, boxY + 10 + (lineSpacing + 2), 0);
                g.drawString("\u5e2e\u52a9\u8d44\u6599", boxX + 18, boxY + 10 + ((lineSpacing + 2) << 1), 0);
                g.drawString("\u9000\u51fa\u6e38\u620f", boxX + 18, boxY + 10 + (lineSpacing + 2) * 3, 0);
                // The marker is drawn in the row of the current selection. Rows are lineSpacing +
                // 2 apart, starting 10 pixels below the top of the box.
                g.drawImage(MachineGun.instance.starImage, boxX + 8, boxY + 10 + (lineSpacing + 2) * this.selectedItem, 0);
            } else if (this.state == 2 || this.state == 3) {
                g.setClip(startX, startY, screenWidth, screenHeight);
                g.drawImage(this.titleImage, startX, startY, 0);
                g.fillRect(startX + 2, startY + 4, 240, 30);
                g.setColor(255, 255, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("\u6392\u884c", startX + 5 + 7, startY + 6, 0);
                g.drawString("\u540d\u5b57", startX + 60 + 7, startY + 6, 0);
                g.drawString("\u5b98\u4f4d", startX + 115 + 7, startY + 6, 0);
                g.drawString("\u6218\u7ee9", startX + 170 + 7, startY + 6, 0);
                // Six fixed rows, each 20 pixels high, starting 29 pixels below the top. A row
                // with a score of 0 or less gets only its background fill and no text.
                for (int index = 0; index < 6; ++index) {
                    g.setClip(startX, startY, screenWidth, screenHeight);
                    g.setColor(0, 64, 128);
                    g.fillRect(startX + 4 - 4, startY + 29 + index * 20 + 1 + 1, 240, 280);
                    g.fillRect(startX + 47, startY + 29 + index * 20 + 1, 50, 20);
                    g.fillRect(startX + 90, startY + 29 + index * 20 + 1, 50, 20);
                    g.fillRect(startX + 133, startY + 29 + index * 20 + 1, 50, 20);
                    g.setColor(255, 255, 0);
                    int score = MachineGun.instance.rankScores[index];
                    // Rank index from the score, in steps of 80. For example, a score of 250 gives
                    // 3.
                    int medals = MachineGun.instance.rankScores[index] / 80;
                    if (score > 0) {
                        g.drawString(Integer.toString(index + 1), startX + 17 + 2,
                                startY + 29 + index * 20 + 2, 0);
                        int labelX = startX + 47 + 2 + (38 - this.font.stringWidth(MachineGun.instance.rankNames[index])) / 2;
                        g.drawString(MachineGun.instance.rankNames[index], labelX,
                                startY + 29 + index * 20 + 2, 0);
                        int imgX = startX + 90 + 10;
                        int imgY = startY + 29 + index * 20 + 2;
                        // The medal image is a grid of 18x12 cells. The clip shows one cell and
                        // the image is shifted so the wanted cell falls inside it. Indexes 0 to 7
                        // use the first column: for index 3 the image is drawn 36 pixels higher.
                        // From 8 on, the image is also moved 18 pixels left to reach the second
                        // column, and index 8 gives its top cell.
                        g.setClip(imgX, imgY, 18, 12);
                        if (medals <= 7) {
                            g.drawImage(this.medalImage, imgX, imgY - medals * 12, 0);
                        } else {
                            g.drawImage(this.medalImage, imgX - 18, imgY - 12 * (medals - 8), 0);
                        }
                        // The clip is set back to the full visible area so the score text is not
                        // cut to the medal cell.
                        g.setClip(startX, startY, screenWidth, screenHeight);
                        String scoreStr = Integer.toString(score);
                        g.drawString(scoreStr, startX + 133 + (38 - this.font.stringWidth(scoreStr)) / 2 + 2,
                                startY + 29 + index * 20 + 2, 0);
                    }
                }
            }
        }

        g.setColor(255, 255, 255);
        this.painting = false;
    }

    /**
     * Any accepted key adds to the counter and ends with a repaint.
     */
    public final void keyPressed(int key) {
        if (this.ready) {
            this.keyCounter += 20;
            if (this.fading) {
                this.release(false);
                this.loadAndStart(false, 0);
                this.fading = false;
            } else if (this.state == 0) {
                this.state = 1;
            } else if (this.state == 2) {
                // From the plain ranking view, any key returns to the main menu. From state 3, any
                // key instead goes on to the battle screen.
                this.state = 1;
            } else if (this.state == 3) {
                // Stops this canvas's thread and frees its images before handing the display to
                // battleCanvas.
                this.release(true);
                MachineGun.instance.battleCanvas.loadAssets(1, true);
                this.display.setCurrent(MachineGun.instance.battleCanvas);
            } else if (this.state == 1) {
                // The negative codes are device-specific soft and navigation keys. 53, 56 and 50
                // are the Canvas codes for the numeric 5, 8 and 2 keys, used here as select, down
                // and up.
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        switch (this.selectedItem) {
                            case 0:
                                // Release with the thread stopped before a new BattleCanvas
                                // replaces battleCanvas. Items 0 and 1 take the same path.
                                this.release(true);
                                MachineGun.instance.battleCanvas = new BattleCanvas(this.display);
                                this.display.setCurrent(MachineGun.instance.battleCanvas);
                                MachineGun.instance.battleCanvas.resetGame(1);
                                MachineGun.instance.battleCanvas.loadAssets(1, true);
                                break;
                            case 1:
                                this.release(true);
                                MachineGun.instance.battleCanvas = new BattleCanvas(this.display);
                                this.display.setCurrent(MachineGun.instance.battleCanvas);
                                MachineGun.instance.battleCanvas.resetGame(1);
                                MachineGun.instance.battleCanvas.loadAssets(1, true);
                                break;
                            case 2:
                                // The help form takes the display without release being called, so
                                // this canvas keeps its images and its thread keeps running.
                                this.display.setCurrent(new HelpForm(this.display, 0));
                                break;
                            case 3:
                                this.release(true);
                                MachineGun.quitApp();
                        }
                        break;
                    case -2:
                    case 56:
                        // Down stops at the last row and up stops at the first; neither wraps
                        // round.
                        if (this.selectedItem + 1 <= 3) {
                            ++this.selectedItem;
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.selectedItem - 1 >= 0) {
                            --this.selectedItem;
                        }
                }
            }
            this.repaint();
        }
    }

    public final void run() {
        // While not fading, the title picture moves on to the main menu once the tick passes 30.
        // That is about 31 frames of 25 ms sleep plus the time the repaints take.
        while (this.threadRunning) {
            if (this.fading) {
                if (this.introTimer > 0) {
                    --this.introTimer;
                } else if (this.closingStarted) {
                    --this.closeTimer;
                    if (this.closeTimer <= 0) {
                        this.release(false);
                        this.loadAndStart(false, 0);
                        this.tick = 0;
                        this.fading = false;
                    }
                } else {
                    this.closeTimer = 40;
                    this.closingStarted = true;
                }
            } else if (this.tick > 30) {
                if (this.state == 0) {
                    this.state = 1;
                }
            }
            ++this.tick;
            this.repaint();
            try {
                Thread.sleep(25L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
