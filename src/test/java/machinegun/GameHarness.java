/*
 * Boots the MIDlet in a headless 240x320 MicroEmulator and, when paid, answers the sms: scheme and
 * works through the SMS screen until the menu appears. Tests then reach the game through
 * MachineGun.instance and its display. They read and write private fields, call private methods by
 * reflection, and poll with waitFor, because the game's own threads change its state
 * asynchronously. start must run first in each class, since current() returns null until startApp
 * has set the display.
 */
package machinegun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Starts the game headless in MicroEmulator, as the host does, and drives it through its own keys,
 * loops and methods. Surefire gives each test class a fresh JVM.
 */
abstract class GameHarness {

    /** The paid answer to the sms: connection; test code only. Counts the messages sent. */
    static final class PaidSms extends ConnectorAdapter implements MessageConnection, TextMessage {
        /**
         * Counts the send calls, so start can compare the total with smsCount.
         */
        int sent;

        /**
         * Returns itself for every name, so one object serves as both the connection and the
         * message, and the text it is given is dropped.
         */
        public Connection open(String name, int mode, boolean timeouts) {
            return this;
        }

        public Message newMessage(String type) {
            return this;
        }

        /**
         * Returns without error, so SmsSender records the send as successful.
         */
        public void send(Message message) {
            this.sent++;
        }

        public void setPayloadText(String text) {
        }

        public void close() {
        }
    }

    static void start(boolean paid) throws Exception {
        PaidSms sms = new PaidSms();
        if (paid) {
            // Registered only when paid. In the unpaid classes, sends end in the failure that
            // SmsCanvasTest checks.
            ImplFactory.registerGCF("sms", sms);
        }
        // The system class loader makes the test and the game share classes, so static fields such
        // as MachineGun.instance can be read here.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "machinegun.MachineGun"});
        waitFor(() -> current() instanceof SmsCanvas);
        if (paid) {
            SmsCanvas canvas = (SmsCanvas) current();
            // Waiting for stateTimer to pass 5 makes the key press move straight to -102 rather
            // than -104, as SmsCanvasTest shows.
            waitFor(() -> (Integer) get(canvas, "stateTimer") > 5);
            canvas.keyPressed(0);
            for (int i = 0; i < GameConfig.smsCount; i++) {
                waitFor(() -> (Byte) get(canvas, "stateCode") == -102);
                // The saved count is read before each send: null before the first, then "1", "2"
                // and so on, so each successful send is stored before the canvas returns to -102.
                assertEquals(i == 0 ? null : String.valueOf(i), RecordStorage.loadRecord(GameConfig.smsKey));
                canvas.keyPressed(GameConfig.leftSoftKey);
                waitFor(() -> (Byte) get(canvas, "stateCode") != -103);
            }
            waitFor(() -> current() instanceof MenuCanvas);
            assertEquals(GameConfig.smsCount, sms.sent);
        }
    }

    /** From the menu, picks item (0 start, 1 continue) and waits for play at stage 1. */
    static BattleCanvas newGame(int item, boolean fire) {
        MenuCanvas menu = menu();
        // Three presses of 50 bring the marker to the top item from any position, because it stops
        // at the ends.
        for (int i = 0; i < 3; i++) {
            menu.keyPressed(50);
        }
        for (int i = 0; i < item; i++) {
            menu.keyPressed(56);
        }
        menu.keyPressed(53);
        waitFor(() -> current() instanceof BattleCanvas);
        BattleCanvas battle = (BattleCanvas) current();
        assertEquals(1, get(battle, "stage"));
        assertEquals(0, get(battle, "state"));
        // Without the fire key, the canvas leaves state 0 by itself, and the wait below covers
        // both cases.
        if (fire) {
            battle.keyPressed(53);
        }
        waitFor(() -> (Integer) get(battle, "state") == 1);
        return battle;
    }

    /** Returns to the menu from wherever the game is, and waits for its list. */
    static MenuCanvas menu() {
        if (current() instanceof BattleCanvas) {
            call(current(), "returnToMenu", 1, false);
        }
        waitFor(() -> current() instanceof MenuCanvas && (Boolean) get(current(), "ready"));
        MenuCanvas menu = (MenuCanvas) current();
        // State 0 is the title; any key moves it to state 1, the item list.
        if (menu.state == 0) {
            menu.keyPressed(0);
        }
        return menu;
    }

    /**
     * Checks that the battle made its eight sound players and swaps them for ones that log each
     * start as "musicPlayerN loopCount".
     */
    static List<String> sounds(BattleCanvas battle) {
        // A Vector is synchronized, so the game's thread can add starts while the test reads the
        // list.
        List<String> started = new Vector<>();
        for (int n = 1; n <= 8; n++) {
            String name = "musicPlayer" + n;
            assertTrue(name, get(battle, name) instanceof Player);
            // A one-element array lets the handler remember the last setLoopCount and report it
            // with the next start.
            int[] loops = new int[1];
            set(battle, name, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("setLoopCount")) {
                            loops[0] = (Integer) args[0];
                        } else if (method.getName().equals("start")) {
                            started.add(name + " " + loops[0]);
                        }
                        return null;
                    }));
        }
        return started;
    }

    static Displayable current() {
        MachineGun game = MachineGun.instance;
        return game == null || game.display == null ? null : game.display.getCurrent();
    }

    static boolean destroyed() {
        // Looked up on MIDlet.class, since the flag is declared there and not on MachineGun.
        return (Boolean) get(MachineGun.instance, MIDlet.class, "destroyed");
    }

    static void waitFor(Callable<Boolean> condition) {
        // Each wait is limited to 10 seconds and fails with "timed out".
        long end = System.currentTimeMillis() + 10000L;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(10L);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        return get(target, target.getClass(), name);
    }

    static Object get(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            // Only fields declared on the target's own class are found, unlike get with an
            // explicit class.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of the game by name; ints and booleans are passed as primitives. */
    static Object call(Object target, String name, Object... args) {
        try {
            // Methods are matched by name and argument count only, and the first match is used.
            // Integer and Boolean arguments are unboxed to int and boolean by invoke.
            for (Method method : target.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
