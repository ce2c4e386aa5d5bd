import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real game in the test JVM: a headless MicroEmulator device (set up once per JVM, as
 * org.microemu.app.Headless does) gives lcdui its Image/Graphics/Canvas, and the resources are
 * found because surefire patches java.base with target/test-patch (the game reads them through
 * String.class). Nothing starts the game thread: step() calls paint() as MainGameCanvas.run does.
 * Annotate tests with @RunWith(GameHarness.Fresh.class): each test method then gets fresh copies
 * of the game classes (and of itself), so every static starts from its initial value (use
 * @Before, not @BeforeClass, which would run on the shared copies).
 */
public class GameHarness {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2,
            LEFT = -3, RIGHT = -4;

    public final MainGameCanvas canvas;
    /** What the last step() drew (the game draws into 128x127). */
    public final Image screen;

    /** Boots the game as GloftSCDA.startApp does, minus the thread; it stands on screen 0. */
    public GameHarness() {
        Common emulator = setUpDevice();
        MemoryRecordStoreManager store = new MemoryRecordStoreManager(); // no save at boot
        store.init(emulator);
        emulator.setRecordStoreManager(store);
        // This matches the 128x127 area the game draws into.
        screen = Image.createImage(128, 127);
        GloftSCDA.midlet = new GloftSCDA();
        canvas = GloftSCDA.canvas = new MainGameCanvas();
    }

    /** The device of org.microemu.app.Headless.main, made once per JVM and shared by all games. */
    private static Common setUpDevice() {
        // Only the first game in a JVM makes the device. Later ones reuse the device MIDletBridge
        // already holds.
        if (DeviceFactory.getDevice() == null) {
            Common emulator = (Common) field(new Headless(), "emulator");
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                            true, false), J2SEDevice.class);
        }
        return (Common) MIDletBridge.getMicroEmulator();
    }

    /** Runs n frames of the game loop: frameCount++ and one paint() on a fresh Graphics. */
    public GameHarness step(int n) {
        for (int i = 0; i < n; i++) {
            MainGameCanvas.frameCount++;
            canvas.paint(screen.getGraphics()); // a fresh Graphics, as each repaint gets
        }
        return this;
    }

    /** Steps until screenId is id; returns the frames it took; fails after max frames. */
    public int stepUntilScreen(int id, int max) {
        int frames = 0;
        // The screen is checked before any step, so a screen already shown returns 0 frames.
        for (; screenId() != id; frames++, step(1)) {
            if (frames == max) {
                throw new AssertionError("screen " + id + " not reached in " + max + " frames");
            }
        }
        return frames;
    }

    /** A key goes down: seen by the game at the next frame (isJustPressed, isHeld). */
    public GameHarness press(int keyCode) {
        canvas.keyPressed(keyCode);
        return this;
    }

    /** A key goes up: keysHeld drops it two frames later (the game's one-frame carry). */
    public GameHarness release(int keyCode) {
        canvas.keyReleased(keyCode);
        return this;
    }

    /** Press, one frame, release, two frames: the key is up again afterwards. */
    public GameHarness tap(int keyCode) {
        // The two trailing frames let keysHeld drop the key, so the next call starts with no key
        // down.
        return press(keyCode).step(1).release(keyCode).step(2);
    }

    /** A soft key: commandAction on the game's command if it shows one, else -6/-7 down+up. */
    public GameHarness softKey(boolean left) {
        Command c = (Command) get(MainGameCanvas.class, left ? "leftCommand" : "rightCommand");
        if (c != null) {
            canvas.commandAction(c, canvas);
            return this;
        }
        // The key goes down and up with no frame in between.
        return press(left ? SOFT_LEFT : SOFT_RIGHT).release(left ? SOFT_LEFT : SOFT_RIGHT);
    }

    public int screenId() {
        // screenId is read through reflection because the tests cannot reach it directly.
        return (Integer) get(MainGameCanvas.class, "screenId");
    }

    /** Reads a static field, private or not (e.g. get(MainGameCanvas.class, "leftCommand")). */
    public static Object get(Class<?> c, String name) {
        return access(c, null, name, false, null);
    }

    public static void set(Class<?> c, String name, Object value) {
        access(c, null, name, true, value);
    }

    /** Reads an instance field, private or not (declared by o's class or a superclass). */
    public static Object field(Object o, String name) {
        return access(o.getClass(), o, name, false, null);
    }

    private static Object access(Class<?> c, Object o, String name, boolean write, Object value) {
        // getDeclaredField sees only the class's own fields, so the search climbs the superclasses
        // until one declares the name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                if (write) {
                    f.set(o, value);
                }
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    /** JUnit runner: each test method runs on fresh copies of all default-package classes. */
    public static class Fresh extends BlockJUnit4ClassRunner {
        public Fresh(Class<?> c) throws InitializationError {
            super(c);
        }

        protected void runChild(FrameworkMethod method, RunNotifier notifier) {
            ClassLoader shared = GameHarness.class.getClassLoader();
            // A fresh copy is loaded by the child loader, not the shared one. Its runChild runs
            // directly, and that ends the recursion.
            if (getTestClass().getJavaClass().getClassLoader() != shared || isIgnored(method)) {
                super.runChild(method, notifier); // already a fresh copy: run it
                return;
            }
            try {
                // Both the game's and the tests' class locations go on the path, so both are
                // loaded again.
                URL[] path = { where(MainGameCanvas.class), where(GameHarness.class) };
                Fresh fresh = new Fresh(Class.forName(getTestClass().getName(), true,
                        new URLClassLoader(path, shared) {
                            // classes without a package (the game's, the tests') anew; the rest shared
                            protected synchronized Class<?> loadClass(String name, boolean resolve)
                                    throws ClassNotFoundException {
                                // Named packages (JUnit, MicroEmulator, lcdui, java) come from the
                                // parent, so the device made by setUpDevice is shared across
                                // tests.
                                if (name.indexOf('.') >= 0) {
                                    return super.loadClass(name, resolve);
                                }
                                // Returning a class this loader already defined avoids a second
                                // define of the same name, which would fail.
                                Class<?> c = findLoadedClass(name);
                                return c != null ? c : findClass(name);
                            }
                        }));
                for (FrameworkMethod m : fresh.getChildren()) {
                    // Only the method with this name runs on the fresh copy of the test class.
                    if (m.getName().equals(method.getName())) {
                        fresh.runChild(m, notifier);
                    }
                }
            } catch (Throwable e) {
                // A failure to build the copy is reported as started, failed and finished, so the
                // runner still counts the test.
                notifier.fireTestStarted(describeChild(method));
                notifier.fireTestFailure(new Failure(describeChild(method), e));
                notifier.fireTestFinished(describeChild(method));
            }
        }

        private static URL where(Class<?> c) {
            return c.getProtectionDomain().getCodeSource().getLocation();
        }
    }
}
