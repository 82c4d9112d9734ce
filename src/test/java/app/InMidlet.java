package app;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

// Runs a test class inside the game: MicroEmulator's headless launcher starts app.BCC in this JVM once,
// and each test class is loaded through the MIDlet's own class loader, beside the game's classes.
public final class InMidlet extends BlockJUnit4ClassRunner {
    /**
     * Shared by every test class: the MIDlet starts once per JVM.
     */
    private static MIDletClassLoader loader;

    public InMidlet(Class<?> testClass) throws Exception {
        // The test class comes from the MIDlet's loader, so its uses of app.BCC and Game reach the
        // running game's classes.
        super(start().loadClass(testClass.getName()));
    }

    // The test class is the MIDlet loader's, and so is its org.junit.Test: find the tests by the annotation's name
    protected List<FrameworkMethod> computeTestMethods() {
        List<FrameworkMethod> tests = new ArrayList<FrameworkMethod>();
        for (Method method : getTestClass().getJavaClass().getMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                if (annotation.annotationType().getName().equals("org.junit.Test")) {
                    tests.add(new FrameworkMethod(method));
                }
            }
        }
        return tests;
    }

    /**
     * Synchronized so that runners built at the same time start one MIDlet.
     */
    private static synchronized MIDletClassLoader start() throws Exception {
        if (loader != null) {
            return loader;
        }
        Thread launcher = new Thread() {
            public void run() {
                // A 320 by 240 screen, the game's classes and its JAD properties.
                Headless.main(new String[] { "--resizableDevice", "320", "240", "--appclasspath", "target/classes", "--propertiesjad", "src/main/jad/bcc.jad", "app.BCC" });
            }
        };
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        launcher.setDaemon(true);
        launcher.start();
        // One minute covers both the start and the splash images.
        long deadline = System.currentTimeMillis() + 60000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
            pause(deadline);
        }
        Vector splashes = new Vector();
        Object shown = null;
        // Polls the MIDlet's public splash field and keeps each new image once, in order.
        do {
            Object now = midlet.getClass().getField("splash").get(midlet);
            if (now != null && now != shown) {
                splashes.addElement(now);
            }
            shown = now;
            pause(deadline);
        } while (shown != null || splashes.isEmpty());
        loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // target/test-classes goes on the MIDlet's loader, so the test classes load beside the
        // game's.
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // The tests reach the game through Game, as the MIDlet's class loader holds it
        Class<?> game = loader.loadClass("app.Game");
        setField(game, "midlet", midlet);
        setField(game, "splashes", splashes);
        return loader;
    }

    private static void setField(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void pause(long deadline) throws InterruptedException {
        if (System.currentTimeMillis() > deadline) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        Thread.sleep(10);
    }
}
