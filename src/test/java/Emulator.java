import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator's headless device inside the test JVM (one per JVM: surefire
 * forks a JVM per test class) and reaches the running canvas through MicroEmulator's MIDlet class
 * loader, which is the only loader under which the game finds its resources.
 */
final class Emulator {
    // MicroEmulator device key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Object midlet;
    static Object canvas;

    static void start() throws Exception {
        final String jad = System.getProperty("jad", "src/main/jad/GloftALTU.jad");
        Thread boot = new Thread() {
            public void run() {
                Headless.main(new String[] {"--resizableDevice", "360", "640", "--rms", "memory", "--propertiesjad", jad,
                        "GloftALTU"});
            }
        };
        boot.setDaemon(true);
        boot.start();
        long end = System.currentTimeMillis() + 30000;
        // Until startApp has made something current
        while (current() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null && midlet.getClass().getName().equals("GloftALTU")) {
            canvas = midlet.getClass().getField("canvas").get(null);
        }
        if (canvas == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    static Object current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    static Class type() {
        return canvas.getClass();
    }

    static Field field(String name) throws Exception {
        Field f = type().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int getInt(String name) throws Exception {
        return ((Number) field(name).get(canvas)).intValue();
    }

    static boolean getBool(String name) throws Exception {
        return ((Boolean) field(name).get(canvas)).booleanValue();
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static Object call(String name) throws Exception {
        Method m = type().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    static Object call(String name, boolean arg) throws Exception {
        Method m = type().getDeclaredMethod(name, boolean.class);
        m.setAccessible(true);
        return m.invoke(canvas, arg);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void waitInput() throws Exception {
        until(new Condition() {
            public boolean holds() throws Exception {
                return getInt("inputDelay") <= 0;
            }
        }, 5000);
    }

    // Waits out the input delay so that the key is taken, then presses it as the device does:
    // through MicroEmulator's event queue, which also runs the paints
    static void key(int code) throws Exception {
        waitInput();
        display().keyPressed(code);
        display().keyReleased(code);
        frames(4);
    }

    static void tap(int x, int y) throws Exception {
        waitInput();
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(4);
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(60L * count);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    // Waits for the condition, then lets the screen paint a few frames as a player would
    static void waitFor(Condition c, long millis) throws Exception {
        until(c, millis);
        frames(4);
    }

    static void until(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt("currentState") == state;
            }
        }, 20000);
    }

    // From the main menu: moves the cursor to the entry with this id and opens it
    static void menuItem(int id) throws Exception {
        waitState(7);
        int[] items = (int[]) get("currentMenuItems");
        int index = 0;
        while (items[index] != id) {
            index++;
        }
        while (getInt("menuCursor") != index) {
            key(DOWN);
        }
        key(FIRE);
    }

    // The sound question answered NO, and the title, to the main menu
    static void toMenu() throws Exception {
        waitState(5);
        key(SOFT_RIGHT);
        waitState(6);
        key(FIRE);
        waitState(7);
    }

    static int bankerScreen() throws Exception {
        return ((Number) get("bankerScreen")).intValue();
    }

    /**
     * Plays the running game with keys until its result (gameMode 9): every box in turn, NO DEAL
     * to every offer except the one numbered dealAt (from 1), and at the final question keeps the
     * own box or swaps it. Returns the offers made.
     */
    static java.util.Vector play(int dealAt, boolean swap) throws Exception {
        return play(dealAt, swap, Integer.MAX_VALUE);
    }

    // As above, and takes the first offer that reaches dealFrom (pence)
    static java.util.Vector play(int dealAt, boolean swap, int dealFrom) throws Exception {
        return play(dealAt, swap, dealFrom, null);
    }

    // As above, and stops early once the condition holds
    static java.util.Vector play(int dealAt, boolean swap, int dealFrom, Condition stop) throws Exception {
        java.util.Vector offers = new java.util.Vector();
        int made = -1;
        long end = System.currentTimeMillis() + 400000;
        while (getInt("currentState") == 9 && getInt("gameMode") != 9 && (stop == null || !stop.holds())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not end");
            }
            int mode = getInt("gameMode");
            int screen = bankerScreen();
            if (mode == 0 || mode == 7 || mode == 4 && (screen == 1 || screen == 2)) {
                key(SOFT_RIGHT);
            } else if (mode == 2 && !getBool("animating") && getInt("boardStage") == 2 && !getBool("boardHidden")) {
                key(FIRE);
            } else if (mode == 3 && (((Number) get("moveMode")).intValue() == 1) && getInt("boardStage") != 3) {
                // A stray NEXT on the board opened the value list
                key(SOFT_RIGHT);
            } else if (mode == 4 && screen == 8 && !getBool("dealChoiceMade")) {
                // A press that the input delay dropped is repeated for the same offer
                int offer = getInt("currentOffer");
                if (getInt("offerRound") != made) {
                    made = getInt("offerRound");
                    offers.addElement(new Integer(offer));
                }
                key(offers.size() == dealAt || offer >= dealFrom ? SOFT_LEFT : SOFT_RIGHT);
            } else if (mode == 4 && screen == 10) {
                key(swap ? SOFT_RIGHT : SOFT_LEFT);
            } else {
                frames(1);
            }
        }
        return offers;
    }

    // The result screen: once the own box is open, the host's words, the stats, the graph, then on
    static void leaveResult() throws Exception {
        waitOwnBoxOpen();
        key(FIRE);
        key(FIRE);
        waitState(11);
        key(FIRE);
        waitState(12);
        key(FIRE);
    }

    static void waitOwnBoxOpen() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !getBool("boardHidden");
            }
        }, 10000);
    }

    static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return (BufferedImage) image.getImage();
    }
}
