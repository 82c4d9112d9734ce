package app;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// The running game, as the tests reach it (InMidlet sets it), and a wait for what its loop does.
public abstract class Game {
    /**
     * Set by InMidlet through reflection once the MIDlet is running.
     */
    private static BCC midlet;
    // The splash images the MIDlet showed while it started, in order
    static Vector splashes;

    public static BCC bcc() {
        return midlet;
    }

    static GameScreen game() {
        return bcc().canvas.logic;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    protected abstract boolean done();

    public final void await(String what) throws InterruptedException {
        // Polls every 5 ms and fails after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(5);
        }
    }
}
