/*
 * Checks AnimatedSprite against small hand-built maps: a sequence's frame stepping with and
 * without looping, the drawRegion transform each transform nibble pattern gives, and how far a
 * frame of several cells spans.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.Game;
import app.InMidlet;

@RunWith(InMidlet.class)
public class AnimatedSpriteTest {
    // One 4x4 tile (8x8 in the map's doubled coordinates), one cell a frame
    private static ByteArrays map(int frames, int transform) {
        // One tile of 8 × 8 in doubled coordinates draws as 4 × 4 pixels.
        ByteArrays map = new ByteArrays();
        map.tiles = new TileInfo[] { new TileInfo(0, 0, 8, 8) };
        map.frameCount = frames;
        map.frames = new Frame[frames];
        for (int i = 0; i < frames; i++) {
            map.frames[i] = new Frame(new Cell[] { new Cell(0, 0, 0, transform) });
        }
        // Sequence 0 runs from frame 1 to frame 2, so its relative frames are 0 and 1.
        map.sequences = new int[] { 1 << 16 | 2 };
        return map;
    }

    @Test
    public void aSequenceWrapsWhenLoopingAndFinishesWhenNot() {
        // The looping sequence steps 0, 1, then wraps back to 0 without finishing.
        AnimatedSprite sprite = new AnimatedSprite(null, map(4, 0x1001));
        sprite.setSequence(0);
        assertEquals(0, sprite.getRelativeFrame());
        sprite.advanceFrame();
        assertEquals(1, sprite.getRelativeFrame());
        sprite.advanceFrame();
        assertEquals(0, sprite.getRelativeFrame());
        assertFalse(sprite.isFinished());

        // After this call, stepping reaches relative frame 1, the sprite counts as finished, and
        // further steps stay on 1.
        sprite.setReversed(false);
        sprite.advanceFrame();
        assertEquals(1, sprite.getRelativeFrame());
        assertTrue(sprite.isFinished());
        sprite.advanceFrame();
        assertEquals(1, sprite.getRelativeFrame());
    }

    @Test
    public void transformNibblesGiveTheDrawRegionTransform() {
        Image tile = Image.createImage(4, 4);
        Graphics g = tile.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 2, 4);
        g.setColor(0x00FF00);
        g.fillRect(2, 0, 2, 2);
        // 0xF001 negates m00, which mirrors; 0x01F0 gives m01 1 and m10 -1, which is a quarter
        // turn; 0xF00F negates both diagonal terms, which is a half turn.
        int[][] cases = { { 0xF001, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR },
                { 0x01F0, javax.microedition.lcdui.game.Sprite.TRANS_ROT90 },
                { 0xF00F, javax.microedition.lcdui.game.Sprite.TRANS_ROT180 } };
        for (int c = 0; c < cases.length; c++) {
            Image painted = Image.createImage(4, 4);
            new AnimatedSprite(tile, map(1, cases[c][0])).paint(painted.getGraphics());
            Image expected = Image.createImage(4, 4);
            expected.getGraphics().drawRegion(tile, 0, 0, 4, 4, cases[c][1], 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 16; i++) {
                assertEquals(Game.pixel(expected, i % 4, i / 4), Game.pixel(painted, i % 4, i / 4));
            }
        }
    }

    @Test
    public void aFrameSpansItsCells() {
        ByteArrays map = map(1, 0x1001);
        map.frames[0] = new Frame(new Cell[] { new Cell(0, 0, 0, 0x1001), new Cell(8, 4, 0, 0x1001) });
        AnimatedSprite sprite = new AnimatedSprite(null, map);
        // Cells at (0,0) and (8,4), each 8 × 8 doubled, span 16 × 12 doubled, which is 8 × 6
        // pixels.
        assertEquals(8, sprite.getFrameWidth(0));
        assertEquals(6, sprite.getFrameHeight(0));
    }
}
