import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts a MIDlet of the suite in MicroEmulator's Headless runner, inside the test's JVM, and
 * hands it keys and taps through the emulator's display, as the phone does.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static void start(String midlet) {
        start(midlet, System.getProperty("suite.jad"));
    }

    /** As start, with the properties of the JAD given. */
    static void start(String midlet, String jad) {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", jad, midlet});
    }

    /**
     * Starts the MIDlet as a new start of the phone does: the emulator loads its classes anew
     * (type() gives them) and keeps the record store in files under home, the same for every start
     * in this JVM.
     */
    static void startAnew(String midlet, String home) {
        System.setProperty("user.home", home);
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "strict",
                "--resizableDevice", "240", "320", "--propertiesjad", System.getProperty("suite.jad"), midlet});
    }

    /** Waits for part 2's main menu, pressing fire through the splash, prompts and title. */
    static void mainMenu() {
        waitFor("main menu", () -> mm("menuType") == 4, FIRE);
    }

    /** Starts part 2 and from its main menu Play, New game and level 0, whose intro starts level 1. */
    static void newGame() {
        start("MainMidlet");
        mainMenu();
        key(FIRE);
        key(FIRE);
        key(FIRE);
    }

    /** Leaves the MIDlet from its main menu through Exit and yes, as a user does. */
    static void exit() {
        Object first = MIDletBridge.getCurrentMIDlet();
        waitFor("Exit", () -> option() == 17, UP);
        key(FIRE);
        key(FIRE);
        waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != first, 0);
    }

    /**
     * The saved data of a phone that has played further: the slots given as slot, value pairs of
     * the options record that the game saved under home (MainMenu.saveOptions, nine ints) are set
     * to the values the game writes there, for the next startAnew to read.
     */
    static void saved(String home, int... slotValues) throws Exception {
        // The file record store keeps the store's one record last in its file
        Path file = Files.walk(Paths.get(home)).filter(p -> p.endsWith("options.cfg.rs")).findFirst().get();
        byte[] bytes = Files.readAllBytes(file);
        for (int i = 0; i < slotValues.length; i += 2) {
            ByteBuffer.wrap(bytes).putInt(bytes.length - 4 * (9 - slotValues[i]), slotValues[i + 1]);
        }
        Files.write(file, bytes);
    }

    /** A class of the MIDlet running now, as its own class loader has it. */
    static Class type(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Canvas canvas() {
        return (Canvas) display().getCurrent();
    }

    /** Presses and releases a key, then lets the frame loop see it. */
    static void key(int code) {
        display().keyPressed(code);
        pause(120);
        display().keyReleased(code);
        pause(120);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        pause(120);
        display().pointerReleased(x, y);
        pause(120);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen as the emulator last painted it. */
    static BufferedImage screenImage() {
        try {
            Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
            context.setAccessible(true);
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            Object image = ((EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage();
            return (BufferedImage) ((J2SEMutableImage) image).getImage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of a class of the suite or of its superclasses, private ones included. */
    static Object get(Class type, String name) {
        try {
            Field f;
            try {
                f = type.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                return get(type.getSuperclass(), name);
            }
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a static field of a class of the suite, private ones included. */
    static void set(Class type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of a class of the suite by its name, private ones included. */
    static Object call(Class type, String name, Object... args) {
        try {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int intOf(Class type, String name) {
        return ((Number) get(type, name)).intValue();
    }

    /** A static int of a class of the MIDlet running now. */
    static int of(String type, String name) {
        return intOf(type(type), name);
    }

    /** A static int of MainMenu, of BattleMenu (part 2) and of GameScreen (part 1), as of() reads it. */
    static int mm(String name) {
        return of("MainMenu", name);
    }

    static int bm(String name) {
        return of("BattleMenu", name);
    }

    static int screen(String name) {
        return of("GameScreen", name);
    }

    /** An element of a static array of BattleMenu. */
    static int bm(String name, int i) {
        return Array.getInt(get(type("BattleMenu"), name), i);
    }

    /** A static int array of GameScreen. */
    static int[] screenInts(String name) {
        return (int[]) get(type("GameScreen"), name);
    }

    /** The options of the menu on screen, as a list. */
    static String options() {
        int[] options = (int[]) get(type("BaseCanvas"), "options");
        return Arrays.toString(Arrays.copyOf(options, of("BaseCanvas", "optionCount")));
    }

    /** The option of the menu on screen that is selected. */
    static int option() {
        return ((int[]) get(type("BaseCanvas"), "options"))[of("BaseCanvas", "selectedIndex")];
    }

    /** Confirms messages (scripts and events of a level queue them at any time) until none shows. */
    static void messages() {
        waitFor("no message", () -> mm("activeMessage") == -1 && mm("queueHead") == mm("queueTail"), FIRE);
    }

    /** Presses the key until the condition holds, confirming messages in between. */
    static void press(int code, String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never reached: " + what);
            }
            messages();
            key(code);
        } while (!c.holds());
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds, pressing the key (if any) each time it does not. */
    static void waitFor(String what, Condition c, int keyCode) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never reached: " + what);
            }
            if (keyCode != 0) {
                key(keyCode);
            } else {
                pause(50);
            }
        }
    }
}
