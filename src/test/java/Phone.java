import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet in MicroEmulator, headless in this JVM, and reads what it shows. */
final class Phone {

    /** The memory card root c/ of the started phone. */
    static File card;

    /** Starts the MIDlet with the memory roots c/ and e/ in a new temporary home folder. */
    static MIDlet start(String midletClass) throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        card = new File(home, ".microemulator/filesystem/c");
        card.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem", midletClass});
        return MIDletBridge.getCurrentMIDlet();
    }

    static MIDlet running() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Does the action on the phone's event thread, as a key or a command would, and returns once
     * the events it queued, such as a new current screen, have been handled, or the MIDlet ended.
     */
    static void act(MIDlet midlet, Runnable action) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display display = Display.getDisplay(midlet);
        display.callSerially(action);
        display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        for (int i = 0; !done.await(20, TimeUnit.MILLISECONDS) && running() == midlet; i++) {
            if (i == 250) throw new AssertionError("the phone did not answer");
        }
    }

    /**
     * Pauses and resumes the MIDlet, as the phone does around an incoming call, then gives a
     * thread that startApp started the time to enter its run().
     */
    static void pauseAndResume(MIDlet midlet) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(200);
    }

    /** How many threads are in the run() of the given class. */
    static int threadsRunning(String className) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(className) && frame.getMethodName().equals("run")) count++;
            }
        }
        return count;
    }

    static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * The given player as a phone's with a sound device has it: it reports a duration of a
     * minute, and once closed, as at the end of the song, stop() throws IllegalStateException.
     * Each setMediaTime it is asked for is recorded in seeks.
     */
    static Player soundPlayer(final Player player, final List<Long> seeks) {
        final boolean[] closed = {false};
        return (Player) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {Player.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    if (name.equals("getDuration")) return Long.valueOf(60000000L);
                    if (name.equals("setMediaTime")) seeks.add((Long) args[0]);
                    if (name.equals("close")) closed[0] = true;
                    if (name.equals("stop") && closed[0]) throw new IllegalStateException("sequencer not open");
                    try {
                        return method.invoke(player, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            });
    }

    static List<Long> seeks() {
        return new ArrayList<Long>();
    }
}
