/*
 * Runs a pay-to-start screen. It shows the total price, waits for the left soft key to send each
 * text message through SmsSender, and records each confirmed send with RecordStorage. Once the
 * configured number of messages is confirmed, it opens a fresh main menu. A thread started in the
 * constructor runs a small state machine at about one step per 100 ms. keyPressed moves the
 * machine forward, and the right soft key leaves the application instead. setState resets the
 * shared step counter, so every timed state counts from the moment it is entered.
 */
package machinegun;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmsCanvas extends Canvas implements Runnable {
    private MachineGun game;
    private Thread thread;
    private boolean running;
    private int charWidth;
    private int lineHeight;
    private SmsSender smsSender;
    private byte stateCode;
    private int stateTimer;
    private Image coverImage;
    private StringBuffer textBuffer;
    /**
     * Number of sends confirmed in this session. It is compared with GameConfig.smsCount to choose
     * between asking for another send and finishing.
     */
    public int sentCount;

    public SmsCanvas(MachineGun game) {
        this.game = game;
        this.setFullScreenMode(true);
        // Font.getFont(0, 1, 8) is the small bold system font; the same font is used in paint.
        Font font = Font.getFont(0, 1, 8);
        // Width of one CJK character, used to place the two-character right-hand label.
        this.charWidth = font.stringWidth("好");
        this.lineHeight = font.getHeight();
        try {
            this.coverImage = Image.createImage(GameConfig.coverImagePath);
        } catch (IOException ex) {
        }
        // The sender is built once here and reused for every send in this session.
        this.smsSender = new SmsSender(GameConfig.smsPort, GameConfig.serviceNumber);
        if (this.textBuffer == null) {
            this.textBuffer = new StringBuffer();
        }
        // Starts on the price notice. The state must be set before the thread starts, because run
        // switches on it at once.
        this.setState((byte) -104);
        this.running = true;
        if (this.thread == null) {
            this.thread = new Thread(this);
        }
        this.thread.start();
    }

    public final void run() {
        long startTime = 0L;
        long elapsed = 0L;
        while (this.running) {
            // Each loop is paced to about 100 ms, so the counts below are roughly tenths of a
            // second. For example, 20 steps is about 2 seconds.
            startTime = System.currentTimeMillis();
            switch (this.stateCode) {
                case -104:
                    this.stateTimer++;
                    // After about 2 seconds the notice moves on to the send prompt by itself.
                    // keyPressed can skip it after 5 steps.
                    if (this.stateTimer > 20) {
                        this.setState((byte) -102);
                    }
                    break;
                case -103:
                    // Polls the sender every step: status 1 counts a confirmed send and -1 shows
                    // the failure notice. Any other status keeps the canvas waiting in this state.
                    if (this.smsSender.getStatus() == 1) {
                        this.sentCount++;
                        // The last argument is true only for the send that reaches the configured
                        // count.
                        if (this.sentCount == GameConfig.smsCount) {
                            RecordStorage.saveRecords(GameConfig.smsKey, String.valueOf(this.sentCount), true);
                        } else {
                            RecordStorage.saveRecords(GameConfig.smsKey, String.valueOf(this.sentCount), false);
                        }
                        if (this.sentCount < GameConfig.smsCount) {
                            this.setState((byte) -102);
                        } else {
                            this.setState((byte) -100);
                        }
                    } else if (this.smsSender.getStatus() == -1) {
                        this.setState((byte) -101);
                    }
                    break;
                case -102:
                    break;
                // Failure notice; after about 2 seconds it returns to the send prompt.
                case -101:
                    this.stateTimer++;
                    if (this.stateTimer > 20) {
                        this.setState((byte) -102);
                    }
                    break;
                case -100:
                    this.stateTimer++;
                    if (this.stateTimer > 10) {
                        // Stops this loop and drops its references. If a display is present, it
                        // then builds a new battle screen and menu, starts the menu thread and
                        // shows the menu.
                        this.running = false;
                        this.thread = null;
                        this.smsSender = null;
                        this.textBuffer = null;
                        if (this.game.menuCanvas == null) {
                            this.game.menuCanvas = new MenuCanvas(this.game.display);
                        }
                        if (this.game.display != null) {
                            this.game.battleCanvas = new BattleCanvas(this.game.display);
                            this.game.menuCanvas = new MenuCanvas(this.game.display);
                            this.game.menuCanvas.reset();
                            this.game.menuCanvas.loadAndStart(true, 0);
                            this.game.display.setCurrent(this.game.menuCanvas);
                        }
                    }
            }
            this.repaint();
            this.serviceRepaints();
            elapsed = System.currentTimeMillis();
            // Sleeps for whatever is left of 100 ms. For example, a step that took 30 ms sleeps
            // for 70. A step taking 100 ms or more does not sleep.
            if (elapsed - startTime < 100L) {
                try {
                    Thread.sleep(100L - elapsed + startTime);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(this.coverImage, 0, 0, 0);
        g.setFont(Font.getFont(0, 1, 8));
        // Anchor 33 is HCENTER | BOTTOM, so each line is centred on this x with its bottom at the
        // given y.
        int screenCenterX = GameConfig.screenWidth >> 1;
        switch (this.stateCode) {
            case -104:
                g.setColor(0);
                g.drawString("\u3010\u7b2c\u4e00\u6b21\u73a9\u672c\u6e38\u620f\u3011", screenCenterX, 58, 33);
                g.drawString("\u3010\u60a8\u9700\u8981\u53d1\u9001\u77ed\u4fe1\u3011", screenCenterX, 88, 33);
                g.drawString("\u3010\u4ee5\u83b7\u53d6\u514d\u8d39\u6388\u6743\u3011", screenCenterX, 118, 33);
                this.textBuffer.delete(0, this.textBuffer.length());
                // Shows the total price as smsCount * pricePerSms. With the default values that is
                // 4 * 1 = 4.
                this.textBuffer.append("\u3010\u672c\u6e38\u620f\u6536\u8d39\u3011").append(GameConfig.smsCount * GameConfig.pricePerSms).append("\u5143\u3011");
                g.drawString(this.textBuffer.toString(), screenCenterX, 148, 33);
                g.drawString("\u3010\u4e0d\u542b\u901a\u4fe1\u8d39\u3011", screenCenterX, 178, 33);
                break;
            case -103:
                g.setColor(0);
                g.drawString("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1...", screenCenterX, GameConfig.screenHeight - 30, 33);
                break;
            case -102:
                g.setColor(0);
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("\u3010\u9700\u8981\u53d1\u9001").append(GameConfig.smsCount).append("\u6761\u77ed\u4fe1\u3011");
                g.drawString(this.textBuffer.toString(), screenCenterX, 28, 33);
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("\u3010\u6bcf\u6761\u6536\u53d6").append(GameConfig.pricePerSms).append("\u5143\u8d39\u7528\u3011");
                g.drawString(this.textBuffer.toString(), screenCenterX, 58, 33);
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("\u3010\u60a8\u5df2\u53d1\u9001");
                this.textBuffer.append(String.valueOf(this.sentCount));
                this.textBuffer.append(String.valueOf("\u6761\u77ed\u4fe1\u3011"));
                g.drawString(this.textBuffer.toString(), screenCenterX, 148, 33);
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("\u3010\u8fd8\u9700\u53d1\u9001");
                // Remaining sends. For example, with 4 required and 1 sent, it shows 3.
                this.textBuffer.append(String.valueOf(GameConfig.smsCount - this.sentCount));
                this.textBuffer.append(String.valueOf("\u6761\u77ed\u4fe1\u3011"));
                g.drawString(this.textBuffer.toString(), screenCenterX, 178, 33);
                g.setColor(16711680);
                int yPos = GameConfig.screenHeight - this.lineHeight - 2;
                g.drawString("\u53d1\u9001", 2, yPos, 0);
                // Soft-key labels on the bottom corners. The right one is two characters wide, so
                // it starts 2 * charWidth + 2 pixels from the right edge.
                g.drawString("\u9000\u51fa", GameConfig.screenWidth - (this.charWidth << 1) - 2, yPos, 0);
                break;
            case -101:
                g.setColor(0);
                g.drawString("\u3010\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\u3011", screenCenterX, 88, 33);
                g.drawString("\u30102\u79d2\u540e\u53ef\u91cd\u65b0\u53d1\u9001\u3011", screenCenterX, 118, 33);
                break;
            case -100:
                g.setColor(0);
                g.drawString("\u77ed\u4fe1\u53d1\u9001\u6210\u529f!", screenCenterX, GameConfig.screenHeight - 30, 33);
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.stateCode == -104) {
            if (this.stateTimer > 5) {
                this.setState((byte) -102);
            }
        } else if (this.stateCode == -102 && this.sentCount < GameConfig.smsCount) {
            if (keyCode == GameConfig.leftSoftKey) {
                // The state changes before send() is called, so the run loop is already polling
                // the sender's status when the send begins.
                this.setState((byte) -103);
                this.smsSender.send();
            } else if (keyCode == GameConfig.rightSoftKey) {
                MachineGun mainGame = this.game;
                try {
                    // The right soft key opens a web page through the platform, then shuts the
                    // MIDlet down.
                    mainGame.platformRequest("http://portal.example");
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
                mainGame.menuCanvas = null;
                mainGame.destroyApp(true);
                mainGame.notifyDestroyed();
            }
        }
    }

    private void setState(byte state) {
        this.stateCode = state;
        this.stateTimer = 0;
    }
}
