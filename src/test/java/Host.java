import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.Clip;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Runs the game as the host joins it: MicroEmulator's Headless starts the MIDlet in this JVM (one
 * MIDlet a JVM, so one test class a JVM), and the tests talk to the GameScreen it shows through
 * its own callbacks.
 */
final class Host {
    static DownthehillMidlet midlet;
    static GameScreen screen;
    /** The lengths of every vibrate call the device got since start. */
    static final List<Integer> vibrations = new Vector<Integer>();

    static void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "DownthehillMidlet"}));
        host.setDaemon(true);
        host.start();
        until("the game screen is shown", () -> MIDletBridge.getCurrentMIDlet() instanceof DownthehillMidlet
                && ((DownthehillMidlet) MIDletBridge.getCurrentMIDlet()).display != null
                && ((DownthehillMidlet) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof GameScreen, 20000);
        midlet = (DownthehillMidlet) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) midlet.display.getCurrent();
        // The host's device has no motor; this one passes every call on and notes the vibrations.
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations.add((Integer) args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
    }

    /** Starts the game if need be and brings it back to the main menu from any screen. */
    static void menu() throws Exception {
        start();
        until("the logo and splash end", () -> state() != 0, 10000);
        if (state() == 2) {
            key(-6);
        } else if (state() >= 3 && state() <= 5) {
            key(-7);
        }
        until("the menu shows", () -> state() == 1, 10000);
    }

    /** Touches New on the menu, as a player would, and waits for play. */
    static void newGame() throws Exception {
        menu();
        press("newButton");
        until("play starts", () -> state() == 2, 2000);
    }

    /** Touches the middle of one of the game's buttons. */
    static void press(String button) {
        MenuButton target = (MenuButton) get(button);
        touch(target.x + target.width / 2, target.y + 10);
    }

    /** Presses a key and waits for the game thread to take it. */
    static void key(int code) {
        screen.keyPressed(code);
        until("key " + code + " is taken", () -> (Integer) get("pendingKey") == 0, 2000);
    }

    /** Touches a point, and waits for the game thread to take what the release queued. */
    static void touch(int x, int y) {
        screen.pointerPressed(x, y);
        screen.pointerReleased(x, y);
        until("the touch is taken", () -> (Integer) get("pendingKey") == 0, 2000);
    }

    static int state() {
        return (Integer) get("screenState");
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(70L * n);
    }

    static void until(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int number(String name) {
        return (Integer) get(name);
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static Object get(String name) {
        return get(screen, name);
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Only to skip waiting: the frame counter tick, or the lives left. */
    static void set(String name, Object value) throws Exception {
        field(GameScreen.class, name).set(screen, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Paints the screen into a 640x360 image as the host does, and reads one pixel back. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(640, 360);
        screen.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The flat colour of one of the game's own images. */
    static int colour(String name) throws Exception {
        int[] rgb = new int[1];
        Image.createImage("/res/" + name + ".png").getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether the Java Sound clip behind one of the game's players is playing. */
    static boolean playing(String player) {
        Player audio = (Player) get(player);
        return audio != null && ((Clip) get(audio, "clip")).isRunning();
    }

    /** The record that saveGame wrote, opened for reading in its own order. */
    static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("record", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        if (data.length != 107) {
            throw new AssertionError("the record has " + data.length + " bytes");
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
