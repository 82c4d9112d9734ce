/*
 * Tests Sprite's time-based frame choice, looping and reversal, mirrored drawing through BCC, and
 * ByteArrays' zero-terminated length. Sprites are built from entries of one shared BCC, and
 * elapsed time is faked by rewinding lastTime rather than by waiting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.BCC;
import app.Game;
import app.InMidlet;

@RunWith(InMidlet.class)
public class SpriteTest {
    private final BCC bcc = Game.bcc();

    // As if the entry had started that many milliseconds ago
    private static void startedAgo(Sprite sprite, long millis) {
        // Rewinding lastTime makes the sprite measure exactly millis of elapsed time, so the frame
        // assertions do not depend on timing.
        sprite.lastTime = System.currentTimeMillis() - millis;
    }

    @Test
    public void anEntryPlaysOnceLoopsOrRunsBackwards() {
        Sprite sprite = new Sprite(bcc.getSprite(3, 2));
        sprite.setAnim(100);
        sprite.setLooping(false);
        startedAgo(sprite, 450);
        // Without looping, 450 ms and 550 ms both give frame 4, and only the later time counts as
        // done.
        assertEquals(4, sprite.getFrameTick());
        assertFalse(sprite.isAnimDone());
        startedAgo(sprite, 550);
        assertEquals(4, sprite.getFrameTick());
        assertTrue(sprite.isAnimDone());

        sprite.setLooping(true);
        // The same 550 ms with looping wraps back to frame 0 and never counts as done.
        assertEquals(0, sprite.getFrameTick());
        assertFalse(sprite.isAnimDone());

        sprite.setReversed(true);
        startedAgo(sprite, 150);
        // Reversed playback at 150 ms gives frame 3, and its last frame becomes 0.
        assertEquals(3, sprite.getFrameTick());
        assertEquals(0, sprite.getLastFrame());
    }

    @Test
    public void directionTwoDrawsTheFrameMirrored() {
        Object[] creature = bcc.getSprite(3, 2);
        // The sheet is red on its left half and blue on its right, so a mirrored draw shows blue
        // at the left edge and red at the right.
        Image sheet = Image.createImage(32, 32);
        Graphics g = sheet.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 16, 32);
        g.setColor(0x0000FF);
        g.fillRect(16, 0, 16, 32);
        Sprite sprite = new Sprite(new Object[] { creature[0], sheet, creature[2] });
        sprite.setAnim(148);
        sprite.setDirection(2);
        Image screen = Image.createImage(32, 32);
        bcc.drawEntryTransformed(screen.getGraphics(), sprite.getGroup(), sprite.animId, 0, 0, 0, Graphics.TOP | Graphics.LEFT, sprite.direction);
        assertEquals(0x0000FF, Game.pixel(screen, 0, 0));
        assertEquals(0xFF0000, Game.pixel(screen, 31, 0));
    }

    @Test
    public void aTextEndsAtItsFirstZeroByte() {
        // Only the bytes before the first zero count; an array with no zero counts in full.
        assertEquals(2, ByteArrays.length(new byte[] { 'h', 'i', 0, 'x' }));
        assertEquals(2, ByteArrays.length("hi".getBytes()));
    }
}
