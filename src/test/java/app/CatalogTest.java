/*
 * Checks the catalog through the running game's own BCC: what kind of value each entry index gives
 * back, the creature group's table and sizes, the texts, text wrapping, and that unloading an
 * image drops the actors drawing it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ByteArrays;
import unnamed.Sprite;

@RunWith(InMidlet.class)
public class CatalogTest {
    private final BCC bcc = Game.bcc();

    /**
     * Texts are 0-terminated, so the string stops at the first 0 byte.
     */
    private String text(int index) {
        byte[] bytes = bcc.getTextBytes(index);
        return new String(bytes, 0, ByteArrays.length(bytes));
    }

    @Test
    public void entriesLoadAsTheirStateSays() {
        Image font = bcc.loadImage(0);
        assertEquals(190, font.getWidth());
        assertEquals(96, font.getHeight());
        assertEquals(320, bcc.loadImage(8).getWidth());
        // Index 1 is the text data, so loading it as an image gives null; index 2 is an image, not
        // a sprite group.
        assertNull(bcc.loadImage(1));
        assertNull(bcc.getSprite(2, 2));
        Object[] creature = bcc.getSprite(3, 2);
        assertEquals(156, ((short[]) creature[0])[0]);
        // The group holds the very Image that loadImage(2) returns, not a second copy.
        assertSame(bcc.loadImage(2), creature[1]);
        assertEquals(5, BCC.getFrameCount(creature, 155));
        assertEquals(32, BCC.getFrameWidth(creature, 155, 4));
        short[] table = (short[]) creature[2];
        assertEquals(4 * 32, table[table[155 * 5 + 2] + 4 * 7 + 5]);
        assertEquals(16, BCC.getFrameHeight(Game.game().panelSprites, 9, 0));
        assertEquals("Play", text(0));
        assertEquals("Help", text(1));
        assertNotNull(Game.game().musicPlayer);
        // Index 0 is the font, so asking for it as a sound gives null.
        assertNull(bcc.loadSound(0));
    }

    @Test
    public void textsBreakAtSpacesWithinTheWidthAndAtLineBreaks() {
        Image font = bcc.getTileImage(Game.game().fontTile);
        byte[] text = "aaaa bbbb\ncc".getBytes();
        // "aaaa " / "bbbb" / "cc": four glyphs of 5 and a space of 3 make the widest line
        assertEquals(3, bcc.drawWrappedText(null, font, text, 0, 0, 30, 1000, 0, 20, false));
        // The widest line is "aaaa ", which is 4 × 5 + 3 = 23 px.
        assertEquals(23, bcc.measureWrapped(font, text, 30));
        // Three lines of 12 px each.
        assertEquals(3 * 12, bcc.measureHeight(font, text, 30, 1000));
        // Wide enough for all of it, it still breaks at the line break
        assertEquals(2, bcc.drawWrappedText(null, font, text, 0, 0, 1000, 1000, 0, 20, false));
    }

    @Test
    public void unloadingAnImageDropsTheActorsThatDrawIt() {
        GameScreen game = Game.game();
        Actor dropped = actorDrawing(bcc.loadImage(9));
        Actor kept = actorDrawing(bcc.loadImage(8));
        game.actors[30] = dropped;
        game.actors[31] = kept;
        bcc.unloadImage(9);
        assertNull(game.actors[30]);
        assertNull(dropped.sprite);
        assertSame(kept, game.actors[31]);
        // The slot is emptied again, so the shared game does not keep a stray actor for later
        // tests.
        game.actors[31] = null;
    }

    private Actor actorDrawing(Image image) {
        Actor actor = new Actor(0, bcc);
        actor.sprite = new Sprite(bcc.getSprite(3, 2));
        actor.sprite.setAnim(148);
        actor.sprite.setImageData(image);
        // Placed off screen, so the extra actors never show in a frame.
        actor.placeAt(-100, -100);
        return actor;
    }
}
