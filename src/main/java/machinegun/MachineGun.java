package machinegun;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It holds what the canvases share: the display, the playfield size and
 * centring offsets, the images and the random source. The game stays behind the SMS screen until
 * GameConfig.smsCount messages have been sent.
 */
public final class MachineGun extends MIDlet {
    static MachineGun instance;
    Display display;
    int screenWidth = GameConfig.screenWidth;
    int screenHeight = GameConfig.screenHeight;
    // Offsets that centre the 240x320 playfield, written by the canvases.
    int offsetX;
    int offsetY;
    BattleCanvas battleCanvas;
    MenuCanvas menuCanvas;
    Image starImage;
    Image fireImage;
    Image soldierFireImage;
    Image gunFireImage;
    Image helicopterImage;
    Image bombImage;
    Image smallBombImage;
    Image signImage;
    Image breakImage;
    Image terrainImage;
    Image endImage;
    Image[] soldierImages = new Image[5];
    Image[] gunFrames = new Image[2];
    String message;
    int[] rankScores = new int[6];
    String[] rankNames = new String[6];
    MessageBoard random = new MessageBoard();

    public MachineGun() {
        instance = this;
    }

    /**
     * Shows the menu once smsCount messages are saved as sent, else the SMS screen with the saved
     * count. A resume after pauseApp keeps the current screen.
     */
    protected void startApp() {
        if (this.display != null) {
            return;
        }
        this.display = Display.getDisplay(this);
        try {
            this.starImage = Image.createImage("/res/star.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String saved = RecordStorage.loadRecord(GameConfig.smsKey);
        int sentCount = saved == null ? 0 : Integer.parseInt(saved);
        if (sentCount >= GameConfig.smsCount) {
            this.menuCanvas = new MenuCanvas(this.display);
            this.menuCanvas.reset();
            this.menuCanvas.loadAndStart(true, 0);
            this.display.setCurrent(this.menuCanvas);
        } else {
            SmsCanvas smsCanvas = new SmsCanvas(this);
            smsCanvas.sentCount = sentCount;
            this.display.setCurrent(smsCanvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
