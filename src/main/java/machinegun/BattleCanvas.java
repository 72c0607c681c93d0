/*
 * Runs the whole play screen of a shooting game. A background thread in run() advances the game
 * about every 25 ms and asks for a repaint. paint() draws whatever the shared static fields hold,
 * and the key handlers steer a crosshair, set off bombs and drive a pause menu. Play is a state
 * machine on state and phase: stage intro, play, game over, stage clear, final ending and pause.
 * Soldiers, helicopters, projectiles and items live in fixed slot arrays where a zero state marks
 * a free slot. loadAssets must fill the images before paint uses them, and releaseAssets waits for
 * a paint in progress before dropping them.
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BattleCanvas extends Canvas implements Runnable, CommandListener {
   private static boolean assetsLoaded = false;
   private static boolean endImageLoaded = false;
   /**
    * Set by paint for its whole drawing pass and polled by releaseAssets on another thread, so
    * that images are not nulled while a frame is still being drawn with them.
    */
   private static boolean painting = false;
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private static int menuIndex;
   private static int stage;
   /**
    * Top-level mode: 0 stage intro, 1 play, 2 game over, 3 stage clear, 4 final ending, 5 pause
    * menu. run() has no branch for 5, so nothing in the world moves while the menu is open.
    */
   private static int state;
   /**
    * Mode that the pause menu returns to when it closes.
    */
   private static int previousState;
   /**
    * Sub-step inside states 0 and 3: 0 opens the band, 2 shows the text, 1 closes the band; in
    * state 3 only, 3 and 4 run a black wipe down and back up.
    */
   private static int phase;
   /**
    * Height in pixels of the banner band drawn centred on the playfield. It grows from 15 to at
    * least 45 and shrinks back to 15 or less.
    */
   private static int transitionCounter;
   private static int pauseTimer;
   /**
    * Height of the black rectangle drawn down from the top during the stage-clear wipe.
    */
   private static int wipeOffset;
   private static int textX;
   private static int textY;
   private static boolean paused = false;
   /**
    * Twelve entries that alternate one character and an empty string. Each entry falls as its own
    * letter in the stage-clear animation, indexed with messageX, messageY, messageState and
    * messageBounce.
    */
   private static String[] messageLines = new String[]{"恭", "", "喜", "", "您", "", "过", "", "关", "", "！", ""};
   private static int[] messageX = new int[12];
   private static int[] messageY = new int[12];
   private static int[] messageState = new int[12];
   private static int[] messageBounce = new int[12];
   /**
    * Tick counter for the game-over and ending animations; paint reveals more of each screen as
    * the counter passes fixed thresholds.
    */
   private static int stepCounter;
   /**
    * Keeps the run() loop alive; releaseAssets(true) clears it, which ends the thread after its
    * current tick.
    */
   private static boolean running = false;
   private static int health;
   private static int maxHealth;
   private static boolean hitFlash = false;
   /**
    * Points earned in the current stage only; startStage resets it while score keeps the running
    * total.
    */
   private static int stagePoints;
   private static int score;
   /**
    * Positions of the four wreck fragments drawn over a destroyed helicopter, relative to its
    * top-left corner.
    */
   private static int[] breakOffsetX = new int[]{22, 16, 71, 68};
   private static int[] breakOffsetY = new int[]{9, 38, 20, 38};
   /**
    * Ten platforms given by left edge, top and width in the three parallel arrays. Soldiers land
    * on a platform when their feet cross its top, and walk within its edges.
    */
   private static int[] terrainX = new int[]{200, 0, 29, 189, 129, 78, 54, 0, 147, 95};
   private static int[] terrainTop = new int[]{76, 121, 193, 85, 113, 92, 165, 147, 65, 248};
   private static int[] terrainWidth = new int[]{76, 17, 188, 67, 30, 144, 65, 105, 29, 240};
   /**
    * Twenty-five soldier slots. enemyState is 0 free, 1 hopping, 2 walking, 3 standing and firing,
    * 4 dying.
    */
   private static int[] enemyState = new int[25];
   private static int[] enemyX = new int[25];
   private static int[] enemyY = new int[25];
   /**
    * Start and end x of the current hop or walk. Whether enemyToX is above enemyFromX decides the
    * facing and the direction of motion.
    */
   private static int[] enemyFromX = new int[25];
   private static int[] enemyToX = new int[25];
   /**
    * Ticks left in the death drift before the slot is freed.
    */
   private static int[] deathTimer = new int[25];
   private static int[] enemyHealth = new int[25];
   private static int[] enemyType = new int[25];
   /**
    * Bursts still to fire after the current one, and shots left in the current burst.
    */
   private static int[] burstsLeft = new int[25];
   private static int[] shotsLeft = new int[25];
   private static boolean[] firing = new boolean[25];
   /**
    * Two helicopter slots. heliState is 0 free, 1 descending, 2 hovering and dropping soldiers, 3
    * climbing away empty, 4 falling as a wreck.
    */
   private static int[] heliState = new int[2];
   private static int[] heliX = new int[2];
   private static int[] heliY = new int[2];
   private static int[] heliHealth = new int[2];
   /**
    * Soldiers the helicopter still has to drop; it also scales the blue half of its bar and adds
    * to the kill score.
    */
   private static int[] heliAmmo = new int[2];
   /**
    * Twenty slots for enemy projectiles. Type 0 rises, vanishes, then falls back in from above the
    * top. Type 1 grows in place until it strikes.
    */
   private static int[] effectActive = new int[20];
   private static int[] effectType = new int[20];
   private static int[] effectX = new int[20];
   private static int[] effectY = new int[20];
   /**
    * Advances by 2 each tick and drives the phases of each effect. It is also the sort key that
    * orders the slots.
    */
   private static int[] effectProgress = new int[20];
   /**
    * Aim point in playfield coordinates, kept within 0..screenWidth horizontally and 0..240
    * vertically.
    */
   private static int crosshairX;
   private static int crosshairY;
   /**
    * Random jitter added to the aim point each tick; both the hit test and the drawn fire use the
    * jittered point.
    */
   private static int shakeX;
   private static int shakeY;
   /**
    * Held direction: 0 still, 1 up, 2 right, 3 down, 4 left, 5 up-right, 6 down-right, 7
    * down-left, 8 up-left. Each tick the crosshair moves 4 pixels on each axis involved.
    */
   private static int moveDirection;
   /**
    * Chooses between the two gun frames; paint flips it on frames divisible by 4.
    */
   private static int frameToggle = 0;
   /**
    * Bomb time remaining. Each bomb adds 5000 and run() takes off 25 per tick, so one bomb lasts
    * 200 ticks.
    */
   private static int bombTimer;
   /**
    * Lives also serve as bomb stock: the fire key spends one. A stage clear or a life item gives
    * one back, and items cap the count at maxLives.
    */
   private static int lives;
   private static int maxLives;
   private static int[] blastX = new int[5];
   private static int[] blastY = new int[5];
   /**
    * Fixed x positions of the five extra gun sprites drawn while a bomb is active.
    */
   private static int[] blastGunX = new int[]{20, 70, 120, 170, 220};
   /**
    * Points between item drops.
    */
   private int spawnInterval = 30;
   /**
    * Two item slots. itemActive is 0 free, 1 falling, 2 collected and flying off. Type 0 restores
    * health and type 1 adds a life.
    */
   private static int[] itemActive = new int[2];
   private static int[] itemType = new int[2];
   private static int[] itemX = new int[2];
   private static int[] itemY = new int[2];
   /**
    * Points still needed before the next item drops; addScore counts it down and refills it by
    * spawnInterval.
    */
   private static int spawnCountdown;
   private Display display;
   /**
    * Ticks since the stage started. Since each tick sleeps 25 ms, frameCount * 25 is used as
    * elapsed milliseconds in the fire timing.
    */
   private static int frameCount;
   /**
    * Firing tables indexed by enemyType: cycle length in those millisecond units, shots per burst,
    * and bursts per standing spell. Type 3, for example, fires three bursts of ten shots. A new
    * burst starts whenever frameCount is a multiple of 1000 / 25 = 40.
    */
   private static int[] fireCycles = new int[]{1000, 10000, 1000, 1000, 3000};
   private static int[] shotsPerBurst = new int[]{1, 1, 5, 10, 1};
   private static int[] burstCounts = new int[]{3, 1, 1, 3, 2};
   /**
    * Soldiers spawned and not yet shot down. It counts toward the stage-clear test and caps
    * spawning at 25.
    */
   private static int activeEnemies;
   /**
    * Number of soldiers that enter from the screen sides before helicopters take over;
    * delayRemaining counts it down per stage.
    */
   private static int initialDelay;
   private static int delayRemaining;
   private int heliMaxAmmo;
   /**
    * Helicopter hit points per stage, indexed by stage - 1. A helicopter falls on the hit that
    * takes it below zero, so stage 1 needs 81 hits.
    */
   private static int[] stageHealth = new int[]{80, 80, 80, 80, 90, 100, 100, 110, 120, 130, 140, 150};
   private static int maxHelis;
   private static int activeHelis;
   private static int helisPerStage;
   private static int helisRemaining;
   /**
    * One player per sound. Every place that plays a sound first stops all the others, so only one
    * sound is heard at a time.
    */
   private Player musicPlayer1 = null;
   private Player musicPlayer2 = null;
   private Player musicPlayer3 = null;
   private Player musicPlayer4 = null;
   private Player musicPlayer5 = null;
   private Player musicPlayer6 = null;
   private Player musicPlayer7 = null;
   private Player musicPlayer8 = null;

   /**
    * MachineGun.instance must already hold screenWidth and screenHeight, because the playfield
    * offsets are computed here.
    */
   public BattleCanvas(Display display) {
      this.setFullScreenMode(true);
      this.display = display;

      // If one createPlayer call throws, the players after it stay null, and the exception is only
      // printed.
      try {
         System.out.println("initSound");
         this.musicPlayer1 = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/Start.mid"), "audio/midi");
         this.musicPlayer2 = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/StageClear.mid"), "audio/midi");
         this.musicPlayer3 = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/5.mid"), "audio/midi");
         this.musicPlayer4 = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/HitEnermy.mid"), "audio/midi");
         this.musicPlayer5 = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/HitEnermy.mid"), "audio/midi");
         this.musicPlayer6 = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/5.mid"), "audio/midi");
         this.musicPlayer7 = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/HitItem.mid"), "audio/midi");
         this.musicPlayer8 = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/Dead.mid"), "audio/midi");
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Centres the playfield in the canvas. For example, a 240 by 320 canvas around a 240 by 240
      // playfield gives offsetX 0 and offsetY 40, and paint fills those margins grey.
      MachineGun.instance.offsetX = (this.getWidth() - MachineGun.instance.screenWidth) / 2;
      MachineGun.instance.offsetY = (this.getHeight() - MachineGun.instance.screenHeight) / 2;
      initialDelay = 15;
      maxHelis = 1;
      helisPerStage = 5;
      maxLives = 20;
      this.heliMaxAmmo = 11;
      maxHealth = 100;
      this.repaint();
   }

   /**
    * Set 1 loads the play images and raises assetsLoaded. Set 2 loads only the ending picture and
    * raises endImageLoaded. paint checks these flags before touching the images. With startThread
    * true, the game loop thread is started unless one is already running.
    */
   public final void loadAssets(int set, boolean startThread) {
      try {
         if (set == 1) {
            MachineGun.instance.fireImage = Image.createImage("/res/fire.png");
            MachineGun.instance.soldierFireImage = Image.createImage("/res/soilderfire.png");
            MachineGun.instance.gunFireImage = Image.createImage("/res/gunfire.png");
            MachineGun.instance.helicopterImage = Image.createImage("/res/helicopter.png");
            MachineGun.instance.soldierImages[0] = Image.createImage("/res/green.png");
            MachineGun.instance.soldierImages[1] = Image.createImage("/res/yellow.png");
            MachineGun.instance.soldierImages[2] = Image.createImage("/res/blue.png");
            MachineGun.instance.soldierImages[3] = Image.createImage("/res/red.png");
            MachineGun.instance.soldierImages[4] = Image.createImage("/res/black.png");
            MachineGun.instance.bombImage = Image.createImage("/res/bomb.png");
            MachineGun.instance.smallBombImage = Image.createImage("/res/bombl.png");
            MachineGun.instance.signImage = Image.createImage("/res/sign.png");
            MachineGun.instance.breakImage = Image.createImage("/res/break1.png");
            MachineGun.instance.gunFrames[0] = Image.createImage("/res/gun1.png");
            MachineGun.instance.gunFrames[1] = Image.createImage("/res/gun2.png");
            MachineGun.instance.terrainImage = Image.createImage("/res/terrain2.png");
            Image.createImage("/res/menu.png");
            assetsLoaded = true;
         } else if (set == 2) {
            MachineGun.instance.endImage = Image.createImage("/res/end.png");
            endImageLoaded = true;
         }

         if (startThread && !running) {
            try {
               // running is raised before the thread starts, so a second call made meanwhile sees
               // it and does not start a second loop.
               running = true;
               (new Thread(this)).start();
            } catch (Exception e) {
               e.printStackTrace();
               MachineGun.instance.message = "Exception in new Thread():" + e;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Drops every image reference. With stopThread true it also ends the game loop; the ending path
    * passes false so the loop keeps running while images are swapped.
    */
   private static void releaseAssets(boolean stopThread) {
      try {
         if (stopThread) {
            running = false;
         }

         // The flags are cleared before waiting, so a paint that begins during the wait skips the
         // image drawing instead of reaching for images about to be nulled.
         assetsLoaded = false;
         endImageLoaded = false;

         // wait until a paint in progress has finished with the images
         while(painting) {
            Thread.sleep(100L);
         }

         MachineGun.instance.fireImage = null;
         MachineGun.instance.soldierFireImage = null;
         MachineGun.instance.gunFireImage = null;
         MachineGun.instance.helicopterImage = null;
         MachineGun.instance.soldierImages[0] = null;
         MachineGun.instance.soldierImages[1] = null;
         MachineGun.instance.soldierImages[2] = null;
         MachineGun.instance.soldierImages[3] = null;
         MachineGun.instance.soldierImages[4] = null;
         MachineGun.instance.bombImage = null;
         MachineGun.instance.smallBombImage = null;
         MachineGun.instance.signImage = null;
         MachineGun.instance.breakImage = null;
         MachineGun.instance.gunFrames[0] = null;
         MachineGun.instance.gunFrames[1] = null;
         MachineGun.instance.terrainImage = null;
         MachineGun.instance.endImage = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Starts a new game at stage 1 with score 0 and two lives; the mode argument is not read here.
    */
   public final void resetGame(int mode) {
      score = 0;
      lives = 2;
      this.startStage(1);
   }

   /**
    * Resets everything that belongs to one stage: slots, crosshair, counters, spawn quotas. Score
    * and lives carry over. It leaves state 0, phase 0 and a band of 15, so the next run() ticks
    * play the stage intro.
    */
   private void startStage(int newStage) {
      stage = newStage;
      health = maxHealth;
      stagePoints = 0;
      // Item drops are counted afresh each stage.
      spawnCountdown = this.spawnInterval;
      hitFlash = false;

      for(int i = 0; i < 2; ++i) {
         heliState[i] = 0;
      }

      for(int i = 0; i < 25; ++i) {
         enemyState[i] = 0;
      }

      for(int i = 0; i < 20; ++i) {
         effectActive[i] = 0;
      }

      for(int i = 0; i < 2; ++i) {
         itemActive[i] = 0;
      }

      crosshairX = MachineGun.instance.screenWidth / 2;
      crosshairY = MachineGun.instance.screenHeight / 2;
      moveDirection = 0;
      bombTimer = 0;
      frameCount = 0;
      activeEnemies = 0;
      activeHelis = 0;
      delayRemaining = initialDelay;
      helisRemaining = helisPerStage;
      phase = 0;
      transitionCounter = 15;
      state = 0;
   }

   /**
    * Only an EXIT command has an effect: it quits the application.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command.getCommandType() == Command.EXIT) {
         MachineGun.quitApp();
      }

   }

   /**
    * Draws in back-to-front order: sky, helicopters, terrain, soldiers, items, effects, gun,
    * status bar, then overlays for the current state. Later drawing covers earlier drawing. All
    * positions are in playfield coordinates shifted by the left and top offsets.
    */
   protected final void paint(Graphics graphics) {
      int left = MachineGun.instance.offsetX;
      int top = MachineGun.instance.offsetY;
      int width = MachineGun.instance.screenWidth;
      int height = MachineGun.instance.screenHeight;
      // The width of one "A" stands in for the width of every score digit when right-aligning the
      // score; the width of "??" sizes the pause menu.
      int charWidth = this.font.stringWidth("A");
      int menuCharWidth = this.font.stringWidth("??");
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      painting = true;
      if (assetsLoaded) {
         // Toggles once per painted frame on frames divisible by 4, alternating the gun frame used
         // by drawGunner.
         if (frameCount % 4 == 0) {
            frameToggle = 1 - frameToggle;
         }

         graphics.setClip(left, top, width, height);
         graphics.setColor(0, 128, 255);
         // Sky strip across the top 88 rows; the terrain image drawn later covers the rest.
         graphics.fillRect(left, top, 240, 88);

         for(int heli = 0; heli < 2; ++heli) {
            if (heliState[heli] > 0) {
               graphics.setClip(left, top, width, height);
               graphics.setColor(0, 0, 0);
               // The rotor bar jumps 73 pixels every two frames, which makes it appear to spin.
               if (frameCount % 4 <= 1) {
                  graphics.fillRect(left + heliX[heli] - 30, top + heliY[heli] + 5, 70, 2);
               } else {
                  graphics.fillRect(left + heliX[heli] - 30 + 73, top + heliY[heli] + 5, 70, 2);
               }

               int x = left + heliX[heli];
               int y = top + heliY[heli];
               graphics.drawImage(MachineGun.instance.helicopterImage, x, y, 0);
               // On even frames, three 40-degree wedges start 5 degrees further round per frame to
               // show a turning tail rotor.
               if (frameCount % 2 == 0) {
                  graphics.setColor(0, 0, 0);
                  x = left + heliX[heli] + 100;
                  y = top + heliY[heli] + 2;
                  graphics.fillArc(x, y, 30, 30, 0 + frameCount * 5, 40);
                  graphics.fillArc(x, y, 30, 30, 120 + frameCount * 5, 40);
                  graphics.fillArc(x, y, 30, 30, 240 + frameCount * 5, 40);
               }

               // Three figures are shown in the cabin, 24 pixels apart, using the frame 110 pixels
               // into the first soldier strip.
               for(int n = 0; n < 3; ++n) {
                  System.out.println("jjjjjjjjjjj");
                  x = left + heliX[heli] + 26 + n * 24;
                  y = top + heliY[heli] + 23;
                  // Each soldier image is a horizontal strip of frames. setClip opens a window at
                  // the soldier's spot, and drawing the strip at x minus an offset picks the frame
                  // shown through it. For example, x - 66 shows the frame that starts 66 pixels
                  // into the strip.
                  graphics.setClip(x - 9, y, 24, 26);
                  graphics.drawImage(MachineGun.instance.soldierImages[0], x - 110, y, 0);
               }

               // A falling wreck alternates every two frames between two cuts of the break image
               // at each of the four fragment spots.
               if (heliState[heli] == 4) {
                  if (frameCount % 4 <= 1) {
                     for(int part = 0; part < 4; ++part) {
                        int partX = left + heliX[heli] + breakOffsetX[part];
                        int partY = top + heliY[heli] + breakOffsetY[part];
                        graphics.setClip(partX, partY, 25, 26);
                        graphics.drawImage(MachineGun.instance.breakImage, partX + 2, partY - 5, 0);
                        graphics.setClip(partX, partY, 13, 22);
                        graphics.drawImage(MachineGun.instance.breakImage, partX, partY - 35, 0);
                     }
                  } else {
                     for(int part = 0; part < 4; ++part) {
                        int partX = left + heliX[heli] + breakOffsetX[part];
                        int partY = top + heliY[heli] + breakOffsetY[part];
                        graphics.setClip(partX, partY, 25, 24);
                        graphics.drawImage(MachineGun.instance.breakImage, partX + 2, partY - 5 - 19, 0);
                        graphics.setClip(partX, partY, 12, 22);
                        graphics.drawImage(MachineGun.instance.breakImage, partX - 13, partY - 35, 0);
                     }
                  }
               }

               graphics.setClip(left, top, width, height);
               graphics.setColor(255, 255, 0);
               x = left + heliX[heli] + 20;
               y = top + heliY[heli] + 17;
               graphics.fillRect(x, y, 50, 3);
               graphics.setColor(255, 0, 0);
               // Left half shows health, right half shows ammo, each 25 pixels at full. For
               // example, health 40 of 80 gives 25 * 40 / 80 = 12 pixels. The clamped health of -1
               // gives 0 because integer division truncates toward zero.
               graphics.fillRect(x, y, 25 * heliHealth[heli] / stageHealth[stage - 1], 3);
               graphics.setColor(0, 0, 255);
               graphics.fillRect(x + 25, y, 25 * heliAmmo[heli] / this.heliMaxAmmo, 3);
            }
         }

         graphics.setClip(left, top, width, height);
         graphics.drawImage(MachineGun.instance.terrainImage, left, top, 0);
         graphics.setColor(0);
         graphics.drawString("菜单", 200, 300, 0);
         if (hitFlash) {
            graphics.setColor(255, 0, 0);
            graphics.fillRect(left, top, 4, height);
            graphics.fillRect(left + width - 4, top, 4, height);
            graphics.fillRect(left, top, width, 4);
            graphics.fillRect(left, top + height - 4, width, 4);
         }

         // Picks the sprite frame from enemyState. Facing comes from comparing enemyToX with
         // enemyFromX, and the right-facing window starts 9 pixels further left than the
         // left-facing one.
         for(int i = 0; i < 25; ++i) {
            int x = left + enemyX[i];
            int y = top + enemyY[i];
            if (enemyState[i] == 1) {
               if (enemyToX[i] > enemyFromX[i]) {
                  graphics.setClip(x - 9, y, 24, 26);
                  graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 66, y, 0);
                  if (enemyType[i] == 2 && firing[i]) {
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 132, y, 0);
                  }
               } else {
                  graphics.setClip(x, y, 24, 26);
                  graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 22, y, 0);
                  if (enemyType[i] == 2 && firing[i]) {
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 110, y, 0);
                  }
               }
            } else if (enemyState[i] == 2) {
               // Walking soldiers swap between two frames every five frames.
               if (enemyToX[i] > enemyFromX[i]) {
                  graphics.setClip(x - 9, y, 24, 26);
                  if (frameCount % 10 < 5) {
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 44, y, 0);
                  } else {
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 66, y, 0);
                  }

                  if (enemyType[i] == 2 && firing[i]) {
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 132, y, 0);
                  }
               } else if (enemyToX[i] <= enemyFromX[i]) {
                  graphics.setClip(x, y, 24, 26);
                  if (frameCount % 10 < 5) {
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 22, y, 0);
                  } else {
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x, y, 0);
                  }

                  if (enemyType[i] == 2 && firing[i]) {
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 110, y, 0);
                  }
               }
            } else if (enemyState[i] == 3) {
               // Type 1 shows its throwing frame while firing and otherwise bobs 5 pixels every
               // five frames; other types use one standing frame.
               if (enemyType[i] == 1) {
                  if (firing[i]) {
                     graphics.setClip(x - 9, y, 24, 26);
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 132, y, 0);
                  } else if (frameCount % 10 < 5) {
                     graphics.setClip(x, y - 5, 22, 26);
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 110, y - 5, 0);
                  } else {
                     graphics.setClip(x, y, 24, 26);
                     graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 110, y, 0);
                  }
               } else {
                  graphics.setClip(x - 9, y, 24, 26);
                  graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 110, y, 0);
               }

               // Types 0, 2 and 3 show a muzzle flash on every fourth frame while firing; types 1
               // and 4 launch effects instead.
               if ((enemyType[i] == 0 || enemyType[i] == 2 || enemyType[i] == 3) && firing[i] && frameCount % 4 == 0) {
                  graphics.drawImage(MachineGun.instance.soldierFireImage, x, y, 0);
               }
            } else if (enemyState[i] == 4) {
               graphics.setClip(x - 9, y, 22, 26);
               graphics.drawImage(MachineGun.instance.soldierImages[enemyType[i]], x - 88, y, 0);
            }
         }

         for(int i = 0; i < 2; ++i) {
            if (itemActive[i] > 0) {
               int x = left + itemX[i];
               int y = top + itemY[i];
               // Both item types come from the sign image, with different clip boxes matching the
               // hit boxes used in hitTest.
               if (itemType[i] == 0) {
                  graphics.setClip(x, y, 13, 12);
                  graphics.drawImage(MachineGun.instance.signImage, x, y - 13, 0);
               } else if (itemType[i] == 1) {
                  graphics.setClip(x, y, 10, 13);
                  graphics.drawImage(MachineGun.instance.signImage, x - 14, y, 0);
               }
            }
         }

         for(int i = 0; i < 20; ++i) {
            int x = left + effectX[i];
            int y = top + effectY[i];
            if (effectActive[i] == 1) {
               if (effectType[i] == 0) {
                  // A type 0 effect is drawn small while rising (progress below 70), not at all
                  // from 70 to 100, and large while falling (above 100).
                  if (effectProgress[i] < 70) {
                     graphics.setClip(x, y, 5, 7);
                     if (frameCount % 10 < 5) {
                        graphics.drawImage(MachineGun.instance.smallBombImage, x, y, 0);
                     } else {
                        graphics.drawImage(MachineGun.instance.smallBombImage, x - 5, y, 0);
                     }
                  } else if (effectProgress[i] > 100) {
                     graphics.setClip(x, y, 17, 37);
                     if (frameCount % 10 < 5) {
                        graphics.drawImage(MachineGun.instance.bombImage, x - 17, y, 0);
                     } else {
                        graphics.drawImage(MachineGun.instance.bombImage, x, y, 0);
                     }
                  }
               } else if (effectType[i] == 1) {
                  // The marker grows with progress: 5 pixels at 0, 5 + 27 * 25 / 50 = 18 at 25,
                  // and 32 when it strikes at 50.
                  int size = 5 + 27 * effectProgress[i] / 50;
                  graphics.setClip(left, top, width, height);
                  graphics.setColor(0, 0, 0);
                  graphics.drawLine(x - size, y, x + size, y);
                  graphics.drawLine(x, y - size, x, y + size);
                  graphics.setColor(160, 160, 160);
                  graphics.fillArc(x - size / 2, y - size / 2, size, size, 0, 356);
                  graphics.setColor(0, 0, 0);
                  graphics.drawArc(x - size / 2, y - size / 2, size, size, 0, 356);
                  graphics.setColor(255, 0, 0);
                  graphics.fillArc(x - size / 3, y - size / 3, size * 2 / 3, size * 2 / 3, 0, 356);
               }
            }
         }

         graphics.setClip(left, top, width, height);
         // Outside play the gun is drawn still, without fire. During play drawGunner adds muzzle
         // fire and recoil.
         if (state != 1) {
            int gunY = 250 + crosshairY * 15 / 240;
            int gunX = left + crosshairX - 13;
            graphics.drawImage(MachineGun.instance.gunFrames[0], gunX, top + gunY, 0);
         } else if (state == 1) {
            // While a bomb is active, five extra gunners at fixed x positions fire at the random
            // blast points.
            if (bombTimer > 0) {
               for(int i = 0; i < 5; ++i) {
                  drawGunner(graphics, blastX[i], blastY[i], blastGunX[i], left, top);
               }
            }

            // The gun fires at the jittered point while the white crosshair stays at the steady
            // aim point.
            drawGunner(graphics, crosshairX + shakeX, crosshairY + shakeY, crosshairX, left, top);
            int centerX = left + crosshairX;
            int centerY = top + crosshairY;
            graphics.setColor(255, 255, 255);
            graphics.drawArc(centerX - 10, centerY - 10, 20, 20, 0, 356);
            graphics.drawLine(centerX - 15, centerY, centerX + 15, centerY);
            graphics.drawLine(centerX, centerY - 15, centerX, centerY + 15);
         }

         int iconX = left + 2;
         int iconY = top + 2;
         graphics.setClip(iconX, iconY, 13, 12);
         graphics.drawImage(MachineGun.instance.signImage, iconX, iconY - 13, 0);
         graphics.setClip(left, top, width, height);
         graphics.setColor(255, 255, 0);
         int barX = left + 2 + 13;
         int barY = top + 2 + 3;
         graphics.fillRect(barX + 1, barY, 27, 6);
         graphics.setColor(255, 0, 0);
         // Health bar scaled to 25 pixels. For example, health 50 of 100 draws 12 pixels.
         graphics.fillRect(barX + 2, barY + 1, 25 * health / maxHealth, 4);

         // Up to ten lives are shown as icons 12 pixels apart. Above ten, an icon with the number
         // is drawn instead.
         for(int i = 0; i < lives; ++i) {
            if (lives > 10) {
               String livesText = Integer.toString(lives);
               graphics.setColor(255, 255, 255);
               int lifeX = left;
               int lifeY = top + 114;
               graphics.setClip(lifeX, lifeY, 10, 13);
               graphics.drawImage(MachineGun.instance.signImage, lifeX - 16, lifeY, 0);
               graphics.setClip(left, top, width, height);
               graphics.drawString(livesText, left + 10 + 3, top + 114 + 2, 0);
               graphics.setClip(left, top, width, height);
            } else {
               int lifeX = left + i * 12;
               int lifeY = top + 114;
               graphics.setClip(lifeX, lifeY, 10, 13);
               graphics.drawImage(MachineGun.instance.signImage, lifeX - 16, lifeY, 0);
            }
         }

         graphics.setClip(left, top, width, height);
         String scoreText = Integer.toString(score);
         graphics.setColor(0, 0, 0);
         graphics.setClip(left + width - charWidth * 5 - 3, top + 2, 14, 13);
         graphics.setClip(left, top, width, height);
         // Right-aligned by assuming every digit is as wide as "A".
         graphics.drawString(scoreText, left + width - scoreText.length() * charWidth, top + 2, 0);
         graphics.setClip(left, top, width, height);
         // The band is centred vertically: with a 240-pixel playfield and transitionCounter 45, it
         // starts 97 pixels below the top. Red stripes sit along both its edges.
         if (state == 0) {
            int bandX = left;
            int bandY = top + (height - transitionCounter) / 2;
            graphics.setColor(255, 255, 0);
            graphics.fillRect(bandX, bandY, width, transitionCounter);
            graphics.setColor(255, 0, 0);
            graphics.fillRect(bandX, bandY, width, 3);
            graphics.fillRect(bandX, bandY + 5, width, 1);
            graphics.fillRect(bandX, bandY + transitionCounter - 3, width, 3);
            graphics.fillRect(bandX, bandY + transitionCounter - 6, width, 1);
            if (phase == 2) {
               graphics.setColor(0, 0, 0);
               int x = left + textX;
               int y = top + textY;
               // textX starts at the right edge and run() moves it left, scrolling the stage
               // caption across the band.
               graphics.drawString("第 " + stage + "关" + " *准备开始！", x, y, 0);
            }
         } else if (state == 3) {
            int bandX = left;
            int bandY = top + (height - transitionCounter) / 2;
            graphics.setColor(255, 255, 0);
            graphics.fillRect(bandX, bandY, width, transitionCounter);
            graphics.setColor(255, 0, 0);
            graphics.fillRect(bandX, bandY, width, 3);
            graphics.fillRect(bandX, bandY + 5, width, 1);
            graphics.fillRect(bandX, bandY + transitionCounter - 3, width, 3);
            graphics.fillRect(bandX, bandY + transitionCounter - 6, width, 1);
            if (phase == 2) {
               graphics.setColor(0, 0, 0);

               // Each letter is drawn at its own falling position, shifted 20 pixels right.
               for(int i = 0; i < 12; ++i) {
                  int x = left + 20 + messageX[i];
                  int y = top + messageY[i];
                  graphics.drawString(messageLines[i], x, y, 0);
               }
            } else if (phase == 3 || phase == 4) {
               graphics.setColor(0, 0, 0);
               // The black wipe grows down from the top in phase 3 and shrinks back in phase 4.
               graphics.fillRect(left, top, width, wipeOffset);
            }
         } else if (state == 2) {
            graphics.setColor(255, 0, 0);

            // fill the screen with red lines, one more line of every five per step
            for(int row = 0; row < height; ++row) {
               int rowX = left;
               int rowY = top + row;
               // Row r is filled once stepCounter reaches r % 5. At step 2, rows 0, 1 and 2 of
               // every five are red; from step 4 on the playfield is solid red.
               if (stepCounter >= 0 && row % 5 == 0) {
                  graphics.fillRect(rowX, rowY, width, 1);
               } else if (stepCounter >= 1 && row % 5 == 1) {
                  graphics.fillRect(rowX, rowY, width, 1);
               } else if (stepCounter >= 2 && row % 5 == 2) {
                  graphics.fillRect(rowX, rowY, width, 1);
               } else if (stepCounter >= 3 && row % 5 == 3) {
                  graphics.fillRect(rowX, rowY, width, 1);
               } else if (stepCounter >= 4 && row % 5 == 4) {
                  graphics.fillRect(rowX, rowY, width, 1);
               }
            }

            graphics.setColor(0, 0, 0);
            // Text appears in two steps, at ticks 6 and 8 of the game-over count.
            if (stepCounter >= 6) {
               graphics.drawString("结束！", left + 20, top + 20, 0);
            }

            if (stepCounter >= 8) {
               int x = left + 40;
               int y = top + 40;
               graphics.drawString("对不起！", x, y, 0);
               graphics.drawString("在这场战争中", x, y + 20, 0);
               graphics.drawString("你", x, y + 40, 0);
               graphics.drawString("牺牲了！", x, y + 60, 0);
            }
         }

         if (state == 5) {
            // Box width is four "??" widths plus 42 margins. Each of the three rows is one "??"
            // width plus 2 high, with 20 pixels of padding.
            int boxWidth = (menuCharWidth << 2) + 20 + 22;
            int boxHeight = (menuCharWidth + 2) * 3 + 20;
            int boxX = left + width - 2 - boxWidth;
            int boxY = top + height - 2 - boxHeight;
            MessageBoard.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(0, 0, 0);
            graphics.drawString("返回游戏", boxX + 18, boxY + 10, 0);
            graphics.drawString("重新再来", boxX + 18, boxY + 10 + (menuCharWidth + 2), 0);
            // The addition binds tighter than the shift, so this is 2 * (menuCharWidth + 2), the
            // third row.
            graphics.drawString("返回菜单", boxX + 18, boxY + 10 + (menuCharWidth + 2 << 1), 0);
            // The star marks the selected row, one row height per menuIndex.
            graphics.drawImage(MachineGun.instance.starImage, boxX + 8, boxY + 14 + (menuCharWidth + 2) * menuIndex, 0);
         }
      }

      // The ending screen needs only the end image, so it is drawn even though assetsLoaded was
      // cleared when the ending began.
      if (endImageLoaded && state == 4) {
         graphics.setClip(left, top, width, height);
         // Steps 0 to 4 reveal the picture one more row of every five per step, each row drawn
         // through a 1-pixel clip.
         if (stepCounter <= 4) {
            for(int row = 0; row < height; ++row) {
               int rowX = left;
               int rowY = top;
               if (stepCounter >= 0 && row % 5 == 0) {
                  graphics.setClip(rowX, rowY + row, width, 1);
                  graphics.drawImage(MachineGun.instance.endImage, rowX, rowY, 0);
               } else if (stepCounter >= 1 && row % 5 == 1) {
                  graphics.setClip(rowX, rowY + row, width, 1);
                  graphics.drawImage(MachineGun.instance.endImage, rowX, rowY, 0);
               } else if (stepCounter >= 2 && row % 5 == 2) {
                  graphics.setClip(rowX, rowY + row, width, 1);
                  graphics.drawImage(MachineGun.instance.endImage, rowX, rowY, 0);
               } else if (stepCounter >= 3 && row % 5 == 3) {
                  graphics.setClip(rowX, rowY + row, width, 1);
                  graphics.drawImage(MachineGun.instance.endImage, rowX, rowY, 0);
               } else if (stepCounter >= 4 && row % 5 == 4) {
                  graphics.setClip(rowX, rowY + row, width, 1);
                  graphics.drawImage(MachineGun.instance.endImage, rowX, rowY, 0);
               }
            }
         } else {
            // After step 4 the picture slides left 2 pixels per step, stopping at 20. Step 5 gives
            // -2 and step 14 onward gives -20.
            int slide = -(stepCounter - 4) << 1 < -20 ? -20 : -(stepCounter - 4) << 1;
            graphics.drawImage(MachineGun.instance.endImage, left + slide, top, 0);
         }

         graphics.setClip(left, top, width, height);
         int x = left + 80;
         int y = top + 40;
         graphics.setColor(255, 255, 0);
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
         // The lines of text appear at steps 15, 16 and 17; run() leaves for the menu at step 25
         // unless a key does it sooner.
         if (stepCounter >= 15) {
            graphics.drawString("任务完成！", x + 10, y, 0);
         }

         if (stepCounter >= 16) {
            graphics.drawString("恭喜您！！", x + 20, y + 20, 0);
         }

         if (stepCounter >= 17) {
            graphics.drawString("您已完成所有任务！", x - 5, y + 40, 0);
            graphics.setColor(200, 200, 200);
            graphics.drawString("寶石星球", x + 10, y + 80, 0);
            graphics.drawString("Gemmy Planet(c)", x - 5, y + 100, 0);
            graphics.drawString("返回", 200, 300, 0);
         }
      }

      // Cleared before the grey margins are drawn, since those use no images.
      painting = false;
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      graphics.setColor(125, 125, 125);
      // Fills the four margins around the centred playfield so nothing outside it shows.
      graphics.fillRect(0, 0, this.getWidth(), top);
      graphics.fillRect(0, this.getHeight() - top, this.getWidth(), top);
      graphics.fillRect(0, 0, left, this.getHeight());
      graphics.fillRect(this.getWidth() - left, 0, left, this.getHeight());
      graphics.setColor(267386880);
   }

   /**
    * One loop pass is one tick: update the current state, request a repaint, sleep 25 ms, then
    * count the frame. It runs until releaseAssets(true) clears running.
    */
   public final void run() {
      while(running) {
         if (state == 0) {
            if (phase == 0) {
               // Starting from 15, the band reaches 47 after eight ticks, then switches to the
               // caption.
               transitionCounter += 4;
               if (transitionCounter >= 45) {
                  // The caption starts at the right edge, 14 pixels below the top of a 45-pixel
                  // band.
                  textX = MachineGun.instance.screenWidth;
                  textY = (MachineGun.instance.screenHeight - 45) / 2 + 22 - 8;
                  phase = 2;
                  if (MachineGun.instance.menuCanvas.soundEnabled) {
                     try {
                        this.musicPlayer8.stop();
                        this.musicPlayer3.stop();
                        this.musicPlayer4.stop();
                        this.musicPlayer5.stop();
                        this.musicPlayer6.stop();
                        this.musicPlayer7.stop();
                        this.musicPlayer1.stop();
                        this.musicPlayer2.stop();
                        // A loop count of 1 plays the sound once.
                        this.musicPlayer1.setLoopCount(1);
                        this.musicPlayer1.start();
                     } catch (Exception e) {
                     }
                  }
               }
            } else if (phase == 1) {
               transitionCounter -= 4;
               if (transitionCounter <= 15) {
                  state = 1;
               }
            } else if (phase == 2) {
               textX -= 6;
               // The caption scrolls 6 pixels per tick and the band starts closing once its start
               // is 80 pixels past the left edge. Closing takes eight more ticks, from 47 down to
               // 15, before play begins.
               if (textX + 80 <= 0) {
                  phase = 1;
               }
            }
         } else if (state == 2) {
            // Game over only counts up to 25 for the paint reveal. keyPressed returns to the menu
            // on any key in this state.
            if (stepCounter < 25) {
               ++stepCounter;
            }
         } else if (state == 3) {
            if (phase == 0) {
               transitionCounter += 4;
               if (transitionCounter >= 45) {
                  // Letters are set up in a staircase above the band. Letter 0 starts at x 20, y 0
                  // and letter 11 at x 152, y -165. The last letter bounces five times and the
                  // others twice.
                  for(int i = 0; i < 12; ++i) {
                     messageX[i] = 20 + i * 12;
                     messageY[i] = i * -15;
                     messageState[i] = 0;
                     if (i == 11) {
                        messageBounce[i] = 5;
                     } else {
                        messageBounce[i] = 2;
                     }
                  }

                  if (MachineGun.instance.menuCanvas.soundEnabled) {
                     try {
                        this.musicPlayer8.stop();
                        this.musicPlayer3.stop();
                        this.musicPlayer4.stop();
                        this.musicPlayer5.stop();
                        this.musicPlayer6.stop();
                        this.musicPlayer7.stop();
                        this.musicPlayer1.stop();
                        this.musicPlayer2.stop();
                        this.musicPlayer2.setLoopCount(1);
                        this.musicPlayer2.start();
                     } catch (Exception e) {
                     }
                  }

                  phase = 2;
               }
            } else if (phase == 1) {
               transitionCounter -= 4;
               if (transitionCounter <= 15) {
                  this.startStage(stage + 1);
               }
            } else if (phase == 2) {
               // Same resting line as the intro caption.
               int baseline = (MachineGun.instance.screenHeight - 45) / 2 + 22 - 8;

               for(int i = 0; i < 12; ++i) {
                  // Letter states: 0 falls 6 pixels per tick, 1 rises 4 per tick until 8 pixels
                  // above the line, 2 has settled. Each arrival at the line uses up one bounce
                  // until none are left.
                  if (messageState[i] == 0) {
                     messageY[i] += 6;
                     if (messageY[i] >= baseline) {
                        if (messageBounce[i] <= 0) {
                           // Only the last letter settling moves the sequence on, so the screen
                           // waits for it whatever the other letters do.
                           if (i == 11) {
                              if (stage == 12) {
                                 stepCounter = 0;
                                 releaseAssets(false);
                                 this.loadAssets(2, false);
                                 state = 4;
                              } else {
                                 pauseTimer = 0;
                                 wipeOffset = 0;
                                 phase = 3;
                              }
                           }

                           messageState[i] = 2;
                        } else {
                           --messageBounce[i];
                           messageState[i] = 1;
                        }
                     }
                  } else if (messageState[i] == 1) {
                     messageY[i] -= 4;
                     if (messageY[i] <= baseline - 8) {
                        messageState[i] = 0;
                     }
                  }
               }
            } else if (phase == 3) {
               wipeOffset += 6;
               // The wipe grows 6 pixels per tick to the full height, then shrinks back. After
               // that, phase 1 closes the band and startStage opens the next stage's intro.
               if (wipeOffset >= MachineGun.instance.screenHeight) {
                  phase = 4;
               }
            } else if (phase == 4) {
               wipeOffset -= 6;
               if (wipeOffset <= 0) {
                  phase = 1;
               }
            }
         } else if (state == 4) {
            if (MachineGun.instance.menuCanvas.soundEnabled) {
               try {
                  this.musicPlayer8.stop();
                  this.musicPlayer3.stop();
                  this.musicPlayer4.stop();
                  this.musicPlayer5.stop();
                  this.musicPlayer6.stop();
                  this.musicPlayer7.stop();
                  this.musicPlayer1.stop();
                  this.musicPlayer2.setLoopCount(1);
                  this.musicPlayer2.start();
                  System.out.println("playStageAllClear");
               } catch (Exception e) {
                  System.out.println("playStageAllClear error");
               }
            }

            // The ending lasts 25 ticks, then returns to the menu.
            ++stepCounter;
            if (stepCounter >= 25) {
               this.returnToMenu(1, false);
            }
         } else if (state == 1) {
            hitFlash = false;
            // Until the side-entry quota is used up, soldiers walk in from the edges; only then do
            // helicopters appear.
            if (delayRemaining <= 0) {
               // At most maxHelis helicopters are in the air, and a new one can appear only every
               // 40 ticks while the stage quota lasts.
               if (frameCount % 40 == 0 && activeHelis < maxHelis && helisRemaining > 0) {
                  for(int i = 0; i < 2; ++i) {
                     if (heliState[i] == 0) {
                        heliX[i] = MachineGun.instance.random.nextRandom(MachineGun.instance.screenWidth - 59);
                        // It starts fully above the top; 59 is the helicopter height used in all
                        // its position checks.
                        heliY[i] = -59;
                        heliHealth[i] = stageHealth[stage - 1];
                        heliAmmo[i] = this.heliMaxAmmo;
                        heliState[i] = 1;
                        ++activeHelis;
                        --helisRemaining;
                        break;
                     }
                  }
               }

               for(int i = 0; i < 2; ++i) {
                  if (heliState[i] == 1) {
                     // Descending moves 4 pixels every fourth tick until the bottom reaches row
                     // 50. From -59 that takes 13 moves, or 52 ticks.
                     if (frameCount % 4 == 0) {
                        heliY[i] += 4;
                        if (heliY[i] + 59 >= 50) {
                           heliState[i] = 2;
                        }
                     }
                  } else if (heliState[i] == 3) {
                     if (frameCount % 4 == 0) {
                        heliY[i] -= 4;
                        if (heliY[i] + 59 <= 0) {
                           --activeHelis;
                           heliState[i] = 0;
                        }
                     }
                  } else if (heliState[i] == 4) {
                     // A wreck falls 8 pixels per tick and frees its slot once its bottom reaches
                     // row 240. activeHelis was already lowered when it was shot.
                     heliY[i] += 8;
                     if (heliY[i] + 59 >= 240) {
                        heliState[i] = 0;
                     }
                  }
               }

               if (frameCount % 40 == 0 && activeEnemies < 25) {
                  // A random starting helicopter, so neither slot always drops first.
                  int first = MachineGun.instance.random.nextRandom(2);

                  for(int n = 0; n < 2; ++n) {
                     int heli = (first + n) % 2;
                     if (heliState[heli] == 2 && heliHealth[heli] > 0) {
                        int heliPosX = heliX[heli];
                        int heliPosY = heliY[heli];
                        int dropX;
                        // Drops land up to 80 pixels toward the centre from the helicopter's left
                        // edge.
                        if (heliPosX < MachineGun.instance.screenWidth / 2) {
                           dropX = heliPosX + MachineGun.instance.random.nextRandom(80);
                        } else {
                           dropX = heliPosX - MachineGun.instance.random.nextRandom(80);
                        }

                        // Ammo is spent only when a soldier slot was free, so a full field delays
                        // drops instead of wasting them. A helicopter with no ammo left climbs
                        // away.
                        if (this.spawnEnemy(dropX, heliPosY)) {
                           --heliAmmo[heli];
                           if (heliAmmo[heli] <= 0) {
                              heliState[heli] = 3;
                           }

                           ++activeEnemies;
                        }
                     }
                  }
               }
            } else if (frameCount % 40 == 0 && activeEnemies < 25) {
               int spawnX = MachineGun.instance.random.nextRandom(2) == 0 ? 0 : MachineGun.instance.screenWidth;
               // Side entries come in at a random height; the 26 subtracted is the soldier height.
               int spawnY = MachineGun.instance.random.nextRandom(185) + 55 - 26 - 5;
               if (this.spawnEnemy(spawnX, spawnY)) {
                  ++activeEnemies;
                  --delayRemaining;
               }
            }

            for(int i = 0; i < 25; ++i) {
               if (enemyState[i] == 1) {
                  // bounce the hop off the screen edges
                  if (enemyToX[i] > enemyFromX[i]) {
                     // Mirrors both ends about the edge so the soldier turns around. With a
                     // 240-pixel screen, a hop from 200 to 230 that reaches x 218 becomes one from
                     // 280 to 250. It now moves left, and since x is below the new midpoint 265,
                     // it falls.
                     if (enemyX[i] + 22 >= MachineGun.instance.screenWidth) {
                        enemyFromX[i] = MachineGun.instance.screenWidth + (MachineGun.instance.screenWidth - enemyFromX[i]);
                        enemyToX[i] = MachineGun.instance.screenWidth - (enemyToX[i] - MachineGun.instance.screenWidth);
                     }
                  } else if (enemyX[i] <= 0) {
                     enemyFromX[i] = -enemyFromX[i];
                     enemyToX[i] = -enemyToX[i];
                  }

                  // A hop moves 1 pixel per tick. Before the midpoint it rises by an eighth of the
                  // distance left to the midpoint; after it, it falls the same way. From 100 to
                  // 130 the midpoint is 115: at x 101 it rises (115 - 101) / 8 = 1, and at x 123
                  // it falls 1.
                  int middle = (enemyToX[i] + enemyFromX[i]) / 2;
                  if (enemyToX[i] > enemyFromX[i]) {
                     ++enemyX[i];
                     if (enemyX[i] < middle) {
                        int rise = (middle - enemyX[i]) / 8;
                        // Near the midpoint the eighth rounds to zero, so a random step keeps the
                        // arc from flattening.
                        if (rise == 0) {
                           rise = MachineGun.instance.random.nextRandom(2);
                        }

                        enemyY[i] -= rise;
                     } else if (enemyX[i] > middle) {
                        this.dropEnemy(i, (enemyX[i] - middle) / 8);
                     }
                  } else {
                     --enemyX[i];
                     if (enemyX[i] > middle) {
                        int rise = (enemyX[i] - middle) / 8;
                        if (rise == 0) {
                           rise = MachineGun.instance.random.nextRandom(2);
                        }

                        enemyY[i] -= rise;
                     } else if (enemyX[i] < middle) {
                        this.dropEnemy(i, (middle - enemyX[i]) / 8);
                     }
                  }
               } else if (enemyState[i] == 2) {
                  // Walking moves 2 pixels per tick. Within 2 pixels of the target the soldier
                  // picks its next move.
                  if (enemyToX[i] >= enemyX[i] + 2) {
                     enemyX[i] += 2;
                  } else if (enemyToX[i] <= enemyX[i] - 2) {
                     enemyX[i] -= 2;
                  } else {
                     chooseEnemyMove(i, false, false);
                  }

                  // Type 2 fires while walking, since chooseEnemyMove never gives it the standing
                  // state. It fires five shots, one every fourth tick, whenever frameCount is a
                  // multiple of 40.
                  if (enemyType[i] == 2) {
                     if (firing[i]) {
                        if (frameCount % 4 == 0 && shotsLeft[i] > 0) {
                           --shotsLeft[i];
                           if (shotsLeft[i] <= 0) {
                              firing[i] = false;
                           }

                           this.damagePlayer(false, 1);
                        }
                     } else if (frameCount * 25 % fireCycles[enemyType[i]] == 0) {
                        shotsLeft[i] = shotsPerBurst[enemyType[i]];
                        firing[i] = true;
                     }
                  }
               } else if (enemyState[i] == 3) {
                  // Standing soldiers fire one shot every fourth tick. Type 1 launches a rising
                  // effect, type 4 a growing marker, and the rest hit directly with an 80 percent
                  // roll.
                  if (firing[i]) {
                     if (frameCount % 4 == 0 && shotsLeft[i] > 0) {
                        --shotsLeft[i];
                        if (enemyType[i] == 1) {
                           addEffect(enemyX[i], enemyY[i], 0);
                        } else if (enemyType[i] == 4) {
                           addEffect(enemyX[i], enemyY[i], 1);
                        } else {
                           this.damagePlayer(false, 1);
                        }

                        if (shotsLeft[i] <= 0) {
                           firing[i] = false;
                           // After the last burst the soldier must walk or hop, because firing is
                           // skipped for that choice.
                           if (burstsLeft[i] <= 0) {
                              chooseEnemyMove(i, false, true);
                           }
                        }
                     }
                  } else if (frameCount * 25 % fireCycles[enemyType[i]] == 0) {
                     --burstsLeft[i];
                     shotsLeft[i] = shotsPerBurst[enemyType[i]];
                     firing[i] = true;
                  }
               } else if (enemyState[i] == 4) {
                  // A dying soldier drifts up and left 3 pixels per tick for 61 ticks before its
                  // slot is freed.
                  enemyX[i] -= 3;
                  enemyY[i] -= 3;
                  --deathTimer[i];
                  if (deathTimer[i] < 0) {
                     enemyState[i] = 0;
                  }
               }
            }

            // keep the effects ordered by progress
            for(int last = 19; last >= 0; --last) {
               // All five arrays are swapped together so each slot's fields stay with it. Paint
               // draws slots in index order, so effects with more progress end up drawn on top.
               for(int i = 0; i < last; ++i) {
                  if (effectProgress[i] > effectProgress[i + 1]) {
                     int swap = effectActive[i];
                     effectActive[i] = effectActive[i + 1];
                     effectActive[i + 1] = swap;
                     swap = effectType[i];
                     effectType[i] = effectType[i + 1];
                     effectType[i + 1] = swap;
                     swap = effectX[i];
                     effectX[i] = effectX[i + 1];
                     effectX[i + 1] = swap;
                     swap = effectY[i];
                     effectY[i] = effectY[i + 1];
                     effectY[i + 1] = swap;
                     swap = effectProgress[i];
                     effectProgress[i] = effectProgress[i + 1];
                     effectProgress[i + 1] = swap;
                  }
               }
            }

            for(int i = 0; i < 20; ++i) {
               if (effectActive[i] == 1) {
                  if (effectType[i] == 0) {
                     // A type 0 effect rises 4 pixels per tick for 34 ticks, stays hidden while
                     // progress goes from 70 to 98, then restarts 37 pixels above the top at 100.
                     // It then falls 6 per tick and strikes at progress 194, 97 ticks after
                     // launch, unless shot first.
                     effectProgress[i] += 2;
                     if (effectType[i] == 0) {
                        if (effectProgress[i] < 70) {
                           effectY[i] -= 4;
                        } else if (effectProgress[i] == 100) {
                           effectY[i] = -37;
                        } else if (effectProgress[i] > 100) {
                           effectY[i] += 6;
                        }
                     }

                     // A falling bomb that reaches the bottom always hits, for 7.
                     if (effectProgress[i] > 100 && effectY[i] >= 240) {
                        this.damagePlayer(true, 7);
                        effectActive[i] = 0;
                     }
                  } else if (effectType[i] == 1) {
                     effectProgress[i] += 2;
                     // A growing marker strikes after 25 ticks, always hitting for 5.
                     if (effectProgress[i] >= 50) {
                        this.damagePlayer(true, 5);
                        effectActive[i] = 0;
                     }
                  }
               }
            }

            for(int i = 0; i < 2; ++i) {
               if (itemActive[i] == 1) {
                  // Falling items drift 2 pixels per tick and are lost below row 240. Collected
                  // items fly up and left until fully off the top-left corner.
                  itemY[i] += 2;
                  if (itemY[i] > 240) {
                     itemActive[i] = 0;
                  }
               } else if (itemActive[i] == 2) {
                  itemX[i] -= 6;
                  itemY[i] -= 6;
                  if (itemX[i] + 30 < 0 && itemY[i] + 30 < 0) {
                     itemActive[i] = 0;
                  }
               }
            }

            if (bombTimer > 0) {
               // While the bomb lasts, the five blast points jump to new random spots each tick.
               bombTimer -= 25;

               for(int i = 0; i < 5; ++i) {
                  blastX[i] = MachineGun.instance.random.nextRandom(MachineGun.instance.screenWidth);
                  blastY[i] = MachineGun.instance.random.nextRandom(240);
               }
            } else {
               try {
                  // The bomb sound was started with loop count -1, which repeats without end, so
                  // it is stopped here once the timer runs out.
                  this.musicPlayer6.stop();
               } catch (Exception e) {
               }
            }

            if (moveDirection == 1) {
               crosshairY -= 4;
            } else if (moveDirection == 2) {
               crosshairX += 4;
            } else if (moveDirection == 3) {
               crosshairY += 4;
            } else if (moveDirection == 4) {
               crosshairX -= 4;
            } else if (moveDirection == 5) {
               crosshairX += 4;
               crosshairY -= 4;
            } else if (moveDirection == 6) {
               crosshairX += 4;
               crosshairY += 4;
            } else if (moveDirection == 7) {
               crosshairX -= 4;
               crosshairY += 4;
            } else if (moveDirection == 8) {
               crosshairX -= 4;
               crosshairY -= 4;
            }

            // Keeps the aim inside the playfield, whose height is taken as 240.
            crosshairX = crosshairX < 0 ? 0 : crosshairX;
            crosshairX = crosshairX > MachineGun.instance.screenWidth ? MachineGun.instance.screenWidth : crosshairX;
            crosshairY = crosshairY < 0 ? 0 : crosshairY;
            crosshairY = crosshairY > 240 ? 240 : crosshairY;
            shakeX = MachineGun.instance.random.nextRandom(11) - 5;
            shakeY = MachineGun.instance.random.nextRandom(11) - 5;
            boolean cleared = false;
            // Shots are tested only every fourth tick, the same frameCount % 4 == 0 test
            // drawGunner uses to show fire. The bomb points are tested only while the stage is not
            // yet cleared.
            if (frameCount % 4 == 0) {
               cleared = this.hitTest(crosshairX + shakeX, crosshairY + shakeY);
               if (bombTimer > 0) {
                  for(int i = 0; i < 5 && !cleared; ++i) {
                     cleared = this.hitTest(blastX[i], blastY[i]);
                  }
               }
            }

            // A single helicopter can give 10 points or more, and 40
            // points end the stage even if enemies remain.
            if (stagePoints >= 40) {
               cleared = true;
            }

            if (cleared) {
               phase = 0;
               // Clearing a stage returns one life, which is also one bomb.
               ++lives;
               transitionCounter = 15;
               state = 3;
               // Clearing stage 12 skips the stage-clear band and goes straight to the ending,
               // swapping the play images for the end image.
               if (stage == 12) {
                  stepCounter = 0;
                  stage = 1;
                  releaseAssets(false);
                  this.loadAssets(2, false);
                  state = 4;
               }

               if (stage == 12) {
                  stage = 1;
               }
            }
         }

         this.repaint();

         try {
            Thread.sleep(25L);
         } catch (Exception e) {
            e.printStackTrace();
            MachineGun.instance.message = "Exception in run():" + e;
         }

         ++frameCount;
      }

   }

   /**
    * Digit keys 48 to 57 are the Canvas number keys 0 to 9; each action also accepts a negative
    * device key code.
    */
   public final void keyPressed(int keyCode) {
      // On the game-over and ending screens any key goes back to the menu.
      if (state != 2 && state != 4) {
         if (state == 5) {
            switch(keyCode) {
            // In the pause menu, 0 or the right soft key resumes, 5, fire or the left soft key
            // takes the highlighted row, and 2 and 8 move the highlight, which stops at the first
            // and third rows.
            case -7:
            case 48:
               state = previousState;
               break;
            case -6:
            case -5:
            case 53:
               switch(menuIndex) {
               case 0:
                  state = previousState;
                  break;
               case 1:
                  // Restart keeps the current stage but resets score and lives as for a new game.
                  score = 0;
                  lives = 2;
                  this.startStage(stage);
                  break;
               case 2:
                  this.returnToMenu(1, false);
                  break;
               default:
                  break;
               }
               break;
            case -2:
            case 56:
               if (menuIndex + 1 <= 2) {
                  ++menuIndex;
               }
               break;
            case -1:
            case 50:
               if (menuIndex - 1 >= 0) {
                  --menuIndex;
               }
               break;
            default:
               break;
            }
         } else {
            switch(keyCode) {
            case -7:
            case -6:
            case 48:
               // Opening the menu remembers the mode and always highlights the first row.
               previousState = state;
               menuIndex = 0;
               state = 5;
               break;
            case -5:
            case 53:
               // Fire skips the stage intro at once. On the stage-clear screen it cuts to the
               // wipe, or to the ending after stage 12.
               if (state == 0) {
                  state = 1;
               } else if (state == 3) {
                  if (phase == 2) {
                     if (stage == 12) {
                        stepCounter = 0;
                        releaseAssets(false);
                        this.loadAssets(2, false);
                        state = 4;
                     } else {
                        pauseTimer = 0;
                        wipeOffset = 0;
                        phase = 3;
                     }
                  } else if (phase == 0) {
                     pauseTimer = 0;
                     wipeOffset = 0;
                     phase = 3;
                  }
               } else if (state == 4) {
                  if (stepCounter < 25) {
                     stepCounter = 25;
                  } else {
                     this.returnToMenu(1, true);
                  }
               } else if (state == 1 && lives > 0) {
                  --lives;
                  bombTimer += 5000;
                  if (MachineGun.instance.menuCanvas.soundEnabled) {
                     try {
                        this.musicPlayer8.stop();
                        this.musicPlayer3.stop();
                        this.musicPlayer4.stop();
                        this.musicPlayer5.stop();
                        this.musicPlayer6.stop();
                        this.musicPlayer7.stop();
                        this.musicPlayer1.stop();
                        this.musicPlayer2.stop();
                        // -1 loops the bomb sound until run() stops it when the timer ends.
                        this.musicPlayer6.setLoopCount(-1);
                        this.musicPlayer6.start();
                     } catch (Exception e) {
                     }
                  }
               }
               break;
            case -4:
            case 54:
               // Left, right and the diagonal keys set a direction in any state, but run() only
               // moves the crosshair during play.
               moveDirection = 2;
               break;
            case -3:
            case 52:
               moveDirection = 4;
               break;
            case -2:
            case 56:
               // Up and down set a direction only during play.
               if (state == 1) {
                  moveDirection = 3;
               }
               break;
            case -1:
            case 50:
               if (state == 1) {
                  moveDirection = 1;
               }
               break;
            case 49:
               moveDirection = 8;
               break;
            case 51:
               moveDirection = 5;
               break;
            case 55:
               moveDirection = 7;
               break;
            case 57:
               moveDirection = 6;
               break;
            default:
               break;
            }
         }

         this.repaint();
      } else {
         this.returnToMenu(1, false);
      }
   }

   /**
    * Releasing any direction key stops all movement, even if another direction key is still held.
    */
   public final void keyReleased(int keyCode) {
      switch(keyCode) {
      case -4:
      case 54:
         moveDirection = 0;
         break;
      case -3:
      case 52:
         moveDirection = 0;
         break;
      case -2:
      case 56:
         moveDirection = 0;
         break;
      case -1:
      case 50:
         moveDirection = 0;
         break;
      case 49:
         moveDirection = 0;
         break;
      case 51:
         moveDirection = 0;
         break;
      case 55:
         moveDirection = 0;
         break;
      case 57:
         moveDirection = 0;
      }

      this.repaint();
   }

   /**
    * Chooses a soldier's next action. forceHop gives a short hop, used for newly spawned soldiers.
    * skipFiring rules out standing to fire and is forced for type 2. Otherwise a roll of 0 or 1
    * stands and fires, 2 or 3 hops, and higher rolls walk.
    */
   private static void chooseEnemyMove(int enemy, boolean forceHop, boolean skipFiring) {
      int walkDistance = 0;
      int direction = MachineGun.instance.random.nextRandom(2);
      if (enemyType[enemy] == 2) {
         skipFiring = true;
      }

      // 0 = stand and fire, 1 = hop, 2 = walk
      int action;
      if (forceHop) {
         action = 1;
      } else if (skipFiring) {
         if (MachineGun.instance.random.nextRandom(4) > 2) {
            action = 1;
         } else {
            action = 2;
         }
      } else {
         int roll = MachineGun.instance.random.nextRandom(10);
         if (roll <= 1) {
            action = 0;
         } else if (roll <= 3) {
            action = 1;
         } else {
            action = 2;
         }
      }

      switch(action) {
      case 0:
         // The first burst starts immediately, so one fewer burst is left to count down.
         burstsLeft[enemy] = burstCounts[enemyType[enemy]] - 1;
         shotsLeft[enemy] = shotsPerBurst[enemyType[enemy]];
         firing[enemy] = true;
         enemyState[enemy] = 3;
         break;
      case 1: {
         // A chosen hop covers 20 plus a random amount of up to 14 more pixels in a random
         // direction.
         int hop = MachineGun.instance.random.nextRandom(15) + 20;
         enemyFromX[enemy] = enemyX[enemy];
         enemyToX[enemy] = enemyX[enemy] + (direction == 0 ? 1 : -1) * hop;
         enemyState[enemy] = 1;
         break;
      }
      case 2: {
         int platform = -1;

         // The soldier is on a platform when its feet, 26 pixels below enemyY, are exactly at the
         // platform's top. landing in dropEnemy snaps to that height.
         for(int t = 0; t < 10; ++t) {
            if (enemyY[enemy] == terrainTop[t] - 26) {
               platform = t;
               break;
            }
         }

         int spaceRight;
         int spaceLeft;
         if (platform == -1) {
            spaceRight = MachineGun.instance.screenWidth - 22 - enemyX[enemy];
            spaceLeft = enemyX[enemy];
         } else {
            // Room is measured to the platform edges, allowing for the 22-pixel sprite. On
            // platform 2 (x 29, width 188), a soldier at x 100 has 29 + 188 - 22 - 100 = 95 to the
            // right, so it walks nextRandom(47) + 47 pixels.
            spaceRight = terrainX[platform] + terrainWidth[platform] - 22 - enemyX[enemy];
            spaceLeft = enemyX[enemy] - terrainX[platform];
         }

         // With 8 pixels of room or less in the chosen direction, the walk becomes a longer hop of
         // at least 30 pixels, which can carry the soldier off the platform.
         if (direction == 0 && spaceRight > 8) {
            walkDistance = MachineGun.instance.random.nextRandom(spaceRight / 2) + spaceRight / 2;
         } else if (direction == 1 && spaceLeft > 8) {
            walkDistance = MachineGun.instance.random.nextRandom(spaceLeft / 2) + spaceLeft / 2;
         } else {
            action = 1;
         }

         if (action == 1) {
            int hop = MachineGun.instance.random.nextRandom(30) + 30;
            enemyFromX[enemy] = enemyX[enemy];
            enemyToX[enemy] = enemyX[enemy] + (direction == 0 ? 1 : -1) * hop;
            enemyState[enemy] = 1;
         } else {
            enemyFromX[enemy] = enemyX[enemy];
            enemyToX[enemy] = enemyX[enemy] + (direction == 0 ? 1 : -1) * walkDistance;
            enemyState[enemy] = 2;
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Applies one tick of falling. If the feet would cross a platform's top this tick, the soldier
    * lands on it and picks a new move. Otherwise it falls the full amount.
    */
   private void dropEnemy(int enemy, int fall) {
      int landingY = -1;
      boolean landed = false;

      for(int t = 0; t < 10 && !landed; ++t) {
         int platformX = terrainX[t];
         int platformTop = terrainTop[t];
         int platformWidth = terrainWidth[t];
         // The sprite must lie strictly inside the platform's span. Example: on platform 0 (x 200,
         // top 76, width 76), a soldier at x 210 with feet at 74 falling 3 lands, since 74 <= 76
         // <= 77, and stops at y 50.
         if (enemyX[enemy] > platformX && enemyX[enemy] + 22 < platformX + platformWidth
               && enemyY[enemy] + 26 <= platformTop && enemyY[enemy] + 26 + fall >= platformTop) {
            landingY = terrainTop[t];
            landed = true;
         }
      }

      if (landed) {
         enemyY[enemy] = landingY - 26;
         chooseEnemyMove(enemy, false, false);
      } else {
         enemyY[enemy] += fall;
      }

   }

   /**
    * Fills the first free soldier slot with one hit point and a type chosen by stage, then starts
    * it with a short hop. Returns false when all 25 slots are in use, so callers count the soldier
    * only on true.
    */
   private boolean spawnEnemy(int x, int y) {
      for(int i = 0; i < 25; ++i) {
         if (enemyState[i] == 0) {
            enemyX[i] = x;
            enemyY[i] = y;
            enemyHealth[i] = 1;
            // Stages bring in tougher types in steps: 1 uses type 0, 2 and 3 mix 0 and 1, 4 uses
            // 1, 5 and 6 mix 1 and 2, 7 uses 2, 8 and 9 mix 2 and 3, 10 uses 3, 11 mixes 3 and 4,
            // and 12 uses 4.
            if (stage == 1) {
               enemyType[i] = 0;
            } else if (stage == 2) {
               enemyType[i] = MachineGun.instance.random.nextRandom(2);
            } else if (stage == 3) {
               enemyType[i] = MachineGun.instance.random.nextRandom(2);
            } else if (stage == 4) {
               enemyType[i] = 1;
            } else if (stage == 5) {
               enemyType[i] = MachineGun.instance.random.nextRandom(2) + 1;
            } else if (stage == 6) {
               enemyType[i] = MachineGun.instance.random.nextRandom(2) + 1;
            } else if (stage == 7) {
               enemyType[i] = 2;
            } else if (stage == 8) {
               enemyType[i] = MachineGun.instance.random.nextRandom(2) + 2;
            } else if (stage == 9) {
               enemyType[i] = MachineGun.instance.random.nextRandom(2) + 2;
            } else if (stage == 10) {
               enemyType[i] = 3;
            } else if (stage == 11) {
               enemyType[i] = MachineGun.instance.random.nextRandom(2) + 3;
            } else if (stage == 12) {
               enemyType[i] = 4;
            }

            chooseEnemyMove(i, true, false);
            return true;
         }
      }

      return false;
   }

   /**
    * Starts an effect in the first free slot. When all 20 are busy, the shot is dropped without
    * any effect.
    */
   private static void addEffect(int x, int y, int type) {
      for(int i = 0; i < 20; ++i) {
         if (effectActive[i] == 0) {
            effectX[i] = x;
            effectY[i] = y;
            effectProgress[i] = 0;
            effectType[i] = type;
            effectActive[i] = 1;
            return;
         }
      }

   }

   /**
    * A certain hit always lands; otherwise the hit lands only when the roll is below 80. Reaching
    * zero health switches to the game-over state, which run() animates and keyPressed ends.
    */
   private void damagePlayer(boolean certain, int amount) {
      int roll = MachineGun.instance.random.nextRandom(100);
      if (certain || roll < 80) {
         hitFlash = true;
         health -= amount;
         if (health <= 0) {
            if (MachineGun.instance.menuCanvas.soundEnabled) {
               try {
                  this.musicPlayer8.stop();
                  this.musicPlayer3.stop();
                  this.musicPlayer4.stop();
                  this.musicPlayer5.stop();
                  this.musicPlayer6.stop();
                  this.musicPlayer7.stop();
                  this.musicPlayer1.stop();
                  this.musicPlayer2.stop();
                  this.musicPlayer8.setLoopCount(1);
                  this.musicPlayer8.start();
               } catch (Exception e) {
               }
            }

            stepCounter = 0;
            state = 2;
         }
      }

   }

   /**
    * The stage is cleared only when no helicopter that is descending or hovering still has
    * soldiers to drop, none remain to spawn, the side-entry quota is used up, and every spawned
    * soldier has been shot. Helicopters climbing away or falling do not block it.
    */
   private static boolean isStageCleared() {
      boolean cleared = true;
      if (activeHelis != 0) {
         for(int i = 0; i < 2; ++i) {
            if ((heliState[i] == 1 || heliState[i] == 2) && heliAmmo[i] > 0) {
               cleared = false;
               break;
            }
         }
      }

      if (helisRemaining > 0) {
         cleared = false;
      }

      if (delayRemaining > 0) {
         cleared = false;
      }

      if (activeEnemies > 0) {
         cleared = false;
      }

      return cleared;
   }

   /**
    * Adds to both stage and total score and counts down to the next item. Example: with 30 to go,
    * a helicopter kill with 11 ammo left scores 21, leaving 9. Nine soldier kills later an item
    * drops and the countdown is refilled to 30. If both item slots are busy, the countdown stays
    * at zero or below and the next point tries again.
    */
   private void addScore(int points) {
      stagePoints += points;
      score += points;
      spawnCountdown -= points;
      if (spawnCountdown <= 0) {
         for(int i = 0; i < 2; ++i) {
            if (itemActive[i] == 0) {
               itemX[i] = MachineGun.instance.random.nextRandom(MachineGun.instance.screenWidth - 13);
               itemY[i] = -12;
               itemType[i] = MachineGun.instance.random.nextRandom(2);
               itemActive[i] = 1;
               spawnCountdown += this.spawnInterval;
               break;
            }
         }
      }

   }

   /**
    * Edges are excluded. A box of zero width or height therefore never contains a point, which
    * hitTest relies on for hidden effects.
    */
   private static boolean containsPoint(int x, int y, int w, int h, int px, int py) {
      if (px > x && px < x + w && py > y && py < y + h) {
         return true;
      }
      return false;
   }

   /**
    * Stops every sound, ends the game loop and frees the images. Unless stayOnScreen is true, it
    * restarts the menu canvas and shows it; the mode argument is not read.
    */
   private void returnToMenu(int mode, boolean stayOnScreen) {
      try {
         this.musicPlayer8.stop();
         this.musicPlayer3.stop();
         this.musicPlayer4.stop();
         this.musicPlayer5.stop();
         this.musicPlayer6.stop();
         this.musicPlayer7.stop();
         this.musicPlayer1.stop();
         this.musicPlayer2.stop();
      } catch (Exception e) {
      }

      MachineGun.instance.menuCanvas.state = 1;
      releaseAssets(true);
      if (!stayOnScreen) {
         MachineGun.instance.menuCanvas.loadAndStart(true, 0);
         this.display.setCurrent(MachineGun.instance.menuCanvas);
      }

   }

   /**
    * The gun's height follows the target's height: a target at row 120 puts the gun at 240 + 120 *
    * 15 / 240 = 247. On firing frames the fire images are drawn and the gun drops 2 more pixels as
    * recoil.
    */
   private static void drawGunner(Graphics graphics, int targetX, int targetY, int gunX, int left, int top) {
      int gunY = 240 + targetY * 15 / 240;
      if (frameCount % 4 == 0) {
         graphics.drawImage(MachineGun.instance.gunFireImage, left + gunX - 15, top + gunY - 45, 0);
         graphics.drawImage(MachineGun.instance.fireImage, left + targetX - 10, top + targetY - 10, 0);
         gunY += 2;
      }

      graphics.drawImage(MachineGun.instance.gunFrames[frameToggle], left + gunX - 13, top + gunY, 0);
   }

   /**
    * Tests one shot point against soldiers, then helicopters, then effects, then items. It returns
    * true as soon as a kill clears the stage, which also stops the remaining checks.
    */
   private boolean hitTest(int x, int y) {
      boolean cleared = false;

      // The loop does not stop after a hit, so one shot can kill every soldier overlapping the
      // point. Dying soldiers are skipped.
      for(int i = 0; i < 25 && !cleared; ++i) {
         if (enemyState[i] != 0 && enemyState[i] != 4) {
            if (containsPoint(enemyX[i], enemyY[i], 22, 26, x, y)) {
               --enemyHealth[i];
               if (enemyHealth[i] <= 0) {
                  if (MachineGun.instance.menuCanvas.soundEnabled) {
                     try {
                        this.musicPlayer8.stop();
                        this.musicPlayer3.stop();
                        this.musicPlayer4.stop();
                        this.musicPlayer5.stop();
                        this.musicPlayer6.stop();
                        this.musicPlayer7.stop();
                        this.musicPlayer1.stop();
                        this.musicPlayer2.stop();
                        this.musicPlayer4.setLoopCount(1);
                        this.musicPlayer4.start();
                     } catch (Exception e) {
                     }
                  }

                  --activeEnemies;
                  deathTimer[i] = 60;
                  enemyState[i] = 4;
                  this.addScore(1);
                  cleared = isStageCleared();
               }
            }
         }
      }

      for(int i = 0; i < 2 && !cleared; ++i) {
         if (heliState[i] == 1 || heliState[i] == 2 || heliState[i] == 3) {
            // The helicopter hit box leaves out the rotor and tail: 52 by 33 pixels starting at
            // (17, 15) from its corner.
            if (containsPoint(heliX[i] + 17, heliY[i] + 15, 52, 33, x, y)) {
               // Each hit jolts the helicopter up or down a little. If the jolt has pushed heliY
               // past 26, it is reset to about 26 so it stays near the top.
               heliY[i] += MachineGun.instance.random.nextRandom(5) - 2;
               if (heliY[i] + 29 > 55) {
                  heliY[i] = 26 + MachineGun.instance.random.nextRandom(6) - 3;
               }

               --heliHealth[i];
               // Health is clamped at -1 so a wreck cannot go further below zero; the helicopter
               // is destroyed on the hit that takes it from 0 to -1.
               heliHealth[i] = heliHealth[i] < 0 ? -1 : heliHealth[i];
               if (heliHealth[i] < 0) {
                  if (MachineGun.instance.menuCanvas.soundEnabled) {
                     try {
                        this.musicPlayer8.stop();
                        this.musicPlayer3.stop();
                        this.musicPlayer4.stop();
                        this.musicPlayer5.stop();
                        this.musicPlayer6.stop();
                        this.musicPlayer7.stop();
                        this.musicPlayer1.stop();
                        this.musicPlayer2.stop();
                        this.musicPlayer5.setLoopCount(1);
                        this.musicPlayer5.start();
                        System.out.println("playHitHelicopter");
                     } catch (Exception e) {
                     }
                  }

                  --activeHelis;
                  heliState[i] = 4;
                  // A kill scores 10 plus the soldiers it never dropped: 21 for a helicopter shot
                  // before its first drop.
                  this.addScore(10 + heliAmmo[i]);
                  cleared = isStageCleared();
               }
            }
         }
      }

      for(int i = 0; i < 20 && !cleared; ++i) {
         if (effectActive[i] == 1) {
            // A type 0 effect has no box while hidden, so it cannot be shot then. A marker's box
            // matches its drawn size.
            int boxX = 0;
            int boxY = 0;
            int boxWidth = 0;
            int boxHeight = 0;
            if (effectType[i] == 0) {
               if (effectProgress[i] < 70) {
                  boxX = effectX[i];
                  boxY = effectY[i];
                  boxWidth = 5;
                  boxHeight = 7;
               } else if (effectProgress[i] > 100) {
                  boxX = effectX[i];
                  boxY = effectY[i];
                  boxWidth = 17;
                  boxHeight = 37;
               }
            } else if (effectType[i] == 1) {
               int size = 5 + 27 * effectProgress[i] / 50;
               boxX = effectX[i] - size / 2;
               boxY = effectY[i] - size / 2;
               boxWidth = size;
               boxHeight = size;
            }

            if (containsPoint(boxX, boxY, boxWidth, boxHeight, x, y)) {
               effectActive[i] = 0;
            }
         }
      }

      for(int i = 0; i < 2 && !cleared; ++i) {
         // Only falling items can be collected; a collected one flies off and cannot be taken
         // again.
         if (itemActive[i] == 1) {
            int boxWidth = 0;
            int boxHeight = 0;
            if (itemType[i] == 0) {
               boxWidth = 13;
               boxHeight = 12;
            } else if (itemType[i] == 1) {
               boxWidth = 10;
               boxHeight = 13;
            }

            if (containsPoint(itemX[i], itemY[i], boxWidth, boxHeight, x, y)) {
               if (MachineGun.instance.menuCanvas.soundEnabled) {
                  try {
                     this.musicPlayer8.stop();
                     this.musicPlayer3.stop();
                     this.musicPlayer4.stop();
                     this.musicPlayer5.stop();
                     this.musicPlayer6.stop();
                     this.musicPlayer7.stop();
                     this.musicPlayer1.stop();
                     this.musicPlayer2.stop();
                     this.musicPlayer7.setLoopCount(1);
                     this.musicPlayer7.start();
                     System.out.println("playHitItem");
                  } catch (Exception e) {
                     System.out.println("playHitItem error");
                  }
               }

               if (itemType[i] == 0) {
                  // Health rises by 20 up to maxHealth, and lives rise by 1 up to maxLives.
                  health = health + 20 > maxHealth ? maxHealth : health + 20;
               } else if (itemType[i] == 1) {
                  lives = lives + 1 > maxLives ? maxLives : lives + 1;
               }

               itemActive[i] = 2;
            }
         }
      }

      return cleared;
   }
}
