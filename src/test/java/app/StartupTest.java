/*
 * Checks start-up: InMidlet collected exactly three distinct splash images in order, each matching
 * catalog image 5 to 7 at its top-left pixel, splash is null once they are done, and frameCounter
 * climbs more than two past its first reading, so the loop runs.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class StartupTest {
    @Test
    public void showsTheSplashImagesThenRunsTheGameLoop() throws Exception {
        final BCC bcc = Game.bcc();
        Vector shown = Game.splashes;
        assertEquals(3, shown.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(Game.pixel(bcc.loadImage(5 + i), 0, 0), Game.pixel((Image) shown.elementAt(i), 0, 0));
        }
        assertNull(bcc.splash);
        final int frames = Game.game().frameCounter;
        new Game() {
            protected boolean done() {
                return Game.game().frameCounter > frames + 2;
            }
        }.await("the game loop updates the game");
    }
}
