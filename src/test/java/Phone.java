import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet suite in MicroEmulator without a window, the way the host does: its classes come
 * from MicroEmulator's MIDlet class loader, which serves the suite's resources, and keys, taps and
 * frames reach the canvas through the emulator's display. Read the game's statics with get().
 */
final class Phone implements AutoCloseable {
    static final File JAR = new File(System.getProperty("midlet.jar", "target/GloftSOFD.jar"));
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private final AtomicInteger repaints = new AtomicInteger();
    private volatile BufferedImage screen;
    private final Common common;
    private final MIDlet midlet;

    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    };

    // Starts the suite; a record store manager given here keeps the saved game across starts.
    Phone(RecordStoreManager rms) {
        displayComponent.addDisplayRepaintListener(image -> {
            screen = (BufferedImage) ((J2SEMutableImage) image).getImage();
            repaints.incrementAndGet();
        });
        common = new Common(context);
        if (rms != null) {
            common.setRecordStoreManager(rms);
        }
        List<String> params = new ArrayList<>();
        for (String p : new String[] {"--rms", "memory", "--resizableDevice", "240", "320", JAR.getAbsolutePath()}) {
            params.add(p);
        }
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet instanceof Launcher) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    Phone() {
        this(null);
    }

    RecordStoreManager recordStores() {
        return common.getRecordStoreManager();
    }

    MIDlet midlet() {
        return midlet;
    }

    // ---------------------------------------------------------------- the game's state

    private Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // A static of the game's class cls, or a field of the object it holds: "player.posX".
    Object get(String cls, String path) {
        try {
            String[] parts = path.split("\\.");
            Object o = field(cls, parts[0]).get(null);
            for (int i = 1; i < parts.length; i++) {
                Field f = o.getClass().getDeclaredField(parts[i]);
                f.setAccessible(true);
                o = f.get(o);
            }
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    int num(String cls, String path) {
        Object o = get(cls, path);
        return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
    }

    int game(String path) {
        return num("GameCanvas", path);
    }

    int actor(String path) {
        return num("Actor", path);
    }

    void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    // Calls a static method of the game on the emulator's event thread, between two frames.
    Object call(String cls, String name, Object... args) throws Exception {
        Object[] result = new Object[1];
        onEventThread(() -> {
            try {
                for (Method m : Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        result[0] = m.invoke(null, args);
                        return;
                    }
                }
                throw new NoSuchMethodException(name);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result[0];
    }

    // Calls a callback of the game's canvas, such as hideNotify, on the event thread.
    void canvas(String name) throws Exception {
        onEventThread(() -> {
            try {
                Object c = display().getCurrent();
                Method m = c.getClass().getDeclaredMethod(name);
                m.setAccessible(true);
                m.invoke(c);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    int screenNumber() {
        return game("currentScreen");
    }

    // ---------------------------------------------------------------- input and frames

    private DisplayAccess display() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    void keyDown(int key) {
        display().keyPressed(key);
    }

    void keyUp(int key) {
        display().keyReleased(key);
    }

    // One press of a key, then the frames it takes to act on it.
    void press(int key) throws Exception {
        keyDown(key);
        keyUp(key);
        frames(2);
    }

    // A soft key: its label plays a short press animation before the key acts.
    void softKey(int key) throws Exception {
        press(key);
        frames(6);
    }

    void hold(int key, int frames) throws Exception {
        keyDown(key);
        frames(frames);
        keyUp(key);
        frames(1);
    }

    // The touch screen pressed and held at (x, y), then lifted.
    void display(int x, int y) {
        display().pointerPressed(x, y);
    }

    void release(int x, int y) throws Exception {
        display().pointerReleased(x, y);
        frames(1);
    }

    void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    void onEventThread(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        RuntimeException[] error = new RuntimeException[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                error[0] = e;
            } finally {
                done.countDown();
            }
        });
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            if (destroyed()) {
                return;
            }
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    void frames(int n) throws Exception {
        int target = repaints.get() + n;
        long end = System.currentTimeMillis() + 20000;
        while (repaints.get() < target && !destroyed()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no frames painted");
            }
            Thread.sleep(2);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    // Runs frames until the check holds; fails after the given number of frames.
    void until(String what, int maxFrames, Check check) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (check.ok()) {
                return;
            }
            frames(1);
        }
        if (!check.ok()) {
            throw new AssertionError("not reached: " + what + " (screen " + screenNumber() + ")");
        }
    }

    void waitScreen(int n) throws Exception {
        until("screen " + n, 400, () -> screenNumber() == n);
    }

    // The last frame the emulator painted.
    BufferedImage screen() {
        return screen;
    }

    boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    // ---------------------------------------------------------------- ways through the game

    // Start-up, sound off, title: the main menu.
    Phone toMenu() throws Exception {
        waitScreen(23);
        softKey(RSK);
        waitScreen(18);
        press('5');
        waitScreen(2);
        return this;
    }

    // From the main menu, a new game, its prologue and the stage map.
    Phone toMap() throws Exception {
        toMenu();
        press(FIRE);
        if (game("menuDialogOpen") == 1) {
            softKey(LSK);
        }
        waitScreen(20);
        softKey(LSK);
        waitScreen(19);
        until("the map page", 100, () -> game("pageWipeState") == 0 && game("pathPhase") == 2);
        return this;
    }

    // Stage n, unlocked on the map, chosen and loaded.
    Phone toStage(int n) throws Exception {
        toMap();
        set("GameCanvas", "unlockedStages", n + 1);
        for (int i = 0; i < n; i++) {
            press(RIGHT);
            until("stage " + (i + 1), 100, () -> game("pageWipeState") == 0 && game("pathPhase") == 2);
        }
        softKey(FIRE);
        waitScreen(9);
        play();
        // The shop tutorial of the first coin is left to its own test.
        set("Actor", "tipShown", true);
        return this;
    }

    // The loading screen runs to its end and a key starts play.
    Phone play() throws Exception {
        until("loaded", 300, () -> game("animFrame") > 79 && game("loadingDone") == 1);
        press('5');
        waitScreen(8);
        until("the curtain opened", 60, () -> game("letterboxHeight") == 0);
        return this;
    }

    // The key each quick-time prompt asks for, as GameCanvas.promptKeyMasks lists them.
    static final int[] PROMPT_KEYS = {FIRE, LEFT, RIGHT, UP, DOWN};

    // Answers what stops play: a message or dialogue is read, the shop tutorial's shop is left at
    // once, a quick-time prompt gets its key. Returns false when nothing was in the way.
    boolean handlePopup() throws Exception {
        if (screenNumber() == 32) {
            frames(11);
            press('5');
            waitScreen(8);
            return true;
        }
        if (game("promptActive") == 1 && actor("slowMotion") == 1) {
            press(PROMPT_KEYS[game("promptKeyIndex")]);
            return true;
        }
        if (game("effectActive") == 1 && (game("effectType") == 1 || game("effectType") == 5 || game("effectType") == 14)) {
            if (actor("shopTipStep") == 2) {
                softKey(RSK);
                waitScreen(31);
                softKey(RSK);
                waitScreen(8);
            } else {
                press(FIRE);
            }
            return true;
        }
        return false;
    }

    // Walks the player to world x, jumping where it is blocked and answering popups on the way.
    void walkTo(int x) throws Exception {
        int last = -1;
        int still = 0;
        for (int i = 0; i < 800 && (screenNumber() == 8 || screenNumber() == 32); i++) {
            int px = game("player.posX");
            if (Math.abs(px - x) < 6) {
                break;
            }
            keyUp(LEFT);
            keyUp(RIGHT);
            if (handlePopup()) {
                continue;
            }
            keyDown(px < x ? RIGHT : LEFT);
            if (px == last && ++still > 2) {
                press(UP);
                still = 0;
            }
            last = px;
            frames(1);
        }
        keyUp(LEFT);
        keyUp(RIGHT);
        frames(1);
        if (screenNumber() == 8 && Math.abs(game("player.posX") - x) >= 6) {
            throw new AssertionError("the player did not reach x " + x + ", stands at " + game("player.posX"));
        }
    }

    // Item i of the pause menu (0 resume, 1 restart, 2 sound, 3 help, 4 main menu, 5 exit),
    // chosen with its confirmation box answered yes.
    void pauseMenu(int item) throws Exception {
        softKey(LSK);
        waitScreen(14);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        softKey(FIRE);
        if (game("menuDialogOpen") == 1) {
            softKey(LSK);
        }
    }

    // Walks the player right until the check holds.
    void walkRightUntil(String what, int maxFrames, Check check) throws Exception {
        keyDown(RIGHT);
        until(what, maxFrames, check);
        keyUp(RIGHT);
    }

    // The level actors of a type that are still there.
    int count(int type) {
        Object[] actors = (Object[]) get("GameCanvas", "actors");
        int n = 0;
        for (int i = 0; i < game("actorCount"); i++) {
            if (actors[i] != null && typeOf(actors[i]) == type) {
                n++;
            }
        }
        return n;
    }

    private static int typeOf(Object actor) {
        try {
            Field f = actor.getClass().getDeclaredField("type");
            f.setAccessible(true);
            return f.getInt(actor);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws Exception {
        // Screen 11 ends the game's loop, which then destroys the MIDlet itself.
        if (!destroyed()) {
            set("GameCanvas", "currentScreen", 11);
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread) {
                t.join(1000);
            }
        }
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        if (c != null) {
            c.getMIDletAccess().destroyApp(true);
        }
        MIDletAccess launcher = MIDletBridge.getMIDletAccess();
        if (launcher != null) {
            launcher.destroyApp(true);
        }
        MIDletBridge.clear();
        InputMethod im = context.getDeviceInputMethod();
        im.dispose();
        Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
        f.setAccessible(true);
        ((java.util.Timer) f.get(im)).cancel();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread) {
                t.join(1000);
                if (t.isAlive()) {
                    t.interrupt();
                    t.join(2000);
                }
            }
        }
    }
}
