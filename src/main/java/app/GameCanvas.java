/*
 * Runs a full-screen MIDP game. The constructor builds the GameScreen and stores itself in a
 * static instance. run() is the game-loop thread: it loads the catalog, then calls update, repaint
 * and serviceRepaints about every 33 ms. Until running becomes true, paint only shows the engine's
 * splash image; after that it hands all drawing to GameScreen.render. Key codes become one-bit
 * flags for GameScreen, and visibility changes pause or resume it.
 */
package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    GameScreen logic;
    private boolean running;
    private int frameCount;
    private BCC engine;
    private static GameCanvas instance;
    /**
     * Set true by every key press; nothing in this class resets it.
     */
    public static boolean keyPressedFlag = false;

    public GameCanvas(BCC engine) {
        this.running = false;
        this.engine = engine;
        this.setFullScreenMode(true);
        this.logic = new GameScreen(this.engine);
        // paint sizes the splash background through this static instance, so it must be set before
        // the first paint.
        GameCanvas.instance = this;
    }

    protected final void paint(Graphics g) {
        // Before the loop starts, clear to white so nothing from an earlier screen shows when no
        // splash is set.
        if (!this.running) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
		
        if (!this.running) {
            if (this.engine.splash != null) {
                // White background behind image 5, black behind any other splash image
                if (this.engine.splash == engine.loadImage(5)) {
                    g.setColor(0xFFFFFF);
                }
                else {
                    g.setColor(0);
                }
                g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
				
                g.drawImage(this.engine.splash, GameCanvas.instance.getWidth() >> 1, GameCanvas.instance.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        // The first paint after running becomes true releases images 5 to 7 and clears the
        // reference, so this block runs only once unless splash is set again.
        if (this.engine.splash != null) {
            this.engine.unloadImage(5);
            this.engine.unloadImage(6);
            this.engine.unloadImage(7);
            this.engine.splash = null;
            System.gc();
        }
        this.frameCount++;
        this.logic.render(g);
    }

    public final void run() {
        try {
            this.logic.loadCatalog();
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
        // A 33 ms frame gives roughly 30 updates per second.
        long frameMillis = 33L;
        long lastTick = System.currentTimeMillis();
        running = true;
        while (running) {
            long now = System.currentTimeMillis();
            // This is computed before the update, so after a late frame it is zero or negative and
            // the loop goes straight round. E.g. 20 ms elapsed sleeps 13 ms, while 34 ms elapsed
            // updates and skips the sleep.
            long sleepMillis = frameMillis - (now - lastTick);
            if (now - lastTick > frameMillis) {
                lastTick = now;
                try {
                    this.logic.update();
                    this.repaint();
                    // serviceRepaints returns only after the pending paint completes, so the next
                    // update cannot start mid-render.
                    this.serviceRepaints();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } 
            }
            try {
                if (sleepMillis > 0L) {
                    Thread.sleep(sleepMillis);
                }
            } catch (InterruptedException ignored) {}
        }
    }

    protected final void hideNotify() {
        this.logic.pause();
    }

    protected final void showNotify() {
        this.logic.resume();
    }

    /**
     * Maps a key code to one bit. The codes -1 to -9 and the matching game constants give 1 to
     * 256, digits 0 to 9 give 512 to 262144, star gives 524288 and pound 1048576. Any other code
     * gives 0, so GameScreen receives an empty flag.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -1: 
            case UP: {
                return 1;
            }
            case -2: 
            case DOWN: {
                return 2;
            }
            case -3: 
            case LEFT: {
                return 4;
            }
            case -4: 
            case RIGHT: {
                return 8;
            }
            case -5: 
            case FIRE: {
                return 16;
            }
            case -6: 
            case GAME_A: {
                return 32;
            }
            case -7: 
            case GAME_B: {
                return 64;
            }
            case -8: 
            case GAME_C: {
                return 128;
            }
            case -9: 
            case GAME_D: {
                return 256;
            }
            case KEY_STAR: {
                return 524288;
            }
            case KEY_POUND: {
                return 1048576;
            }
            case KEY_NUM0: {
                return 512;
            }
            case KEY_NUM1: {
                return 1024;
            }
            case KEY_NUM2: {
                return 2048;
            }
            case KEY_NUM3: {
                return 4096;
            }
            case KEY_NUM4: {
                return 8192;
            }
            case KEY_NUM5: {
                return 16384;
            }
            case KEY_NUM6: {
                return 32768;
            }
            case KEY_NUM7: {
                return 65536;
            }
            case KEY_NUM8: {
                return 131072;
            }
            case KEY_NUM9: {
                return 262144;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Synchronized with keyReleased so press and release events reach GameScreen one at a time.
     */
    protected final synchronized void keyPressed(int keyCode) {
		System.out.println("keypressed " + keyCode);
        GameCanvas.keyPressedFlag = true;
        this.logic.keyPressed(GameCanvas.keyToFlag(keyCode));
    }

    protected final synchronized void keyReleased(int keyCode) {
        this.logic.keyReleased(GameCanvas.keyToFlag(keyCode));
    }

}
