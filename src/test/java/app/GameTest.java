/*
 * Drives the one running game through its canvas's key and visibility calls, and checks the menu,
 * help scrolling, the pick-up, follow, toss and fall of the creature, pausing, aimActorAtPlayer,
 * and a kind-2 actor's turn. Every test shares the same GameScreen, so a test may start on
 * whatever screen the previous one left, and open() first brings the game back to the menu.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Sprite;

@RunWith(InMidlet.class)
public class GameTest {
    private final BCC bcc = Game.bcc();
    private final GameScreen game = Game.game();
    private final Actor creature = game.actors[0];

    private void press(int keyCode) {
        bcc.canvas.keyPressed(keyCode);
    }

    /**
     * Each press is only made if needed, so this works from any screen and any menu selection.
     */
    private void open(int screen) {
        if (game.screen != GameScreen.MENU) {
            press(-7);
        }
        if (game.menu.getCurrentValue() != screen) {
            press(-2);
        }
        press(-5);
        assertEquals(screen, game.screen);
    }

    /**
     * state -1 with lastDir -1 is the settled state that update leaves after clearAll; then the
     * feet must lie between zoneBounds[1] and zoneBounds[3].
     */
    private void awaitOnTheFloor(String what) throws InterruptedException {
        new Game() {
            protected boolean done() {
                return creature.state == -1 && creature.lastDir == -1;
            }
        }.await(what);
        int feet = creature.getY() + creature.getHeight();
        assertTrue(feet >= creature.zoneBounds[1] && feet <= creature.zoneBounds[3]);
    }

    @Test
    public void menuSelectsItsEntriesAndOpensPlayAndHelp() {
        press(-7);
        assertEquals(GameScreen.MENU, game.screen);
        int first = game.menu.getCurrentValue();
        press(-2);
        assertTrue(first != game.menu.getCurrentValue());
        press(-1);
        assertEquals(first, game.menu.getCurrentValue());
        open(GameScreen.PLAY);
        press(-7);
        assertEquals(GameScreen.MENU, game.screen);
        if (game.menu.getCurrentValue() != GameScreen.HELP) {
            press(-1);
        }
        press(-6);
        assertEquals(GameScreen.HELP, game.screen);
    }

    /**
     * A frame filled in the default black shows the bytes given by setBinaryData as lit pixels
     * mid-row, while its left edge stays black.
     */
    @Test
    public void anEntryWithoutATextIdIsMadeAndShowsTheBinaryData() {
        LayoutScreen entries = new LayoutScreen(bcc);
        entries.setViewport(0, 0, 100, 12, 1, 12);
        entries.addElement(-1, 1, 0, game.fontTile);
        entries.setBinaryData("aaaa".getBytes());
        entries.addElement(-1, 2, 0, game.fontTile);
        Image frame = Image.createImage(100, 24);
        frame.getGraphics().fillRect(0, 0, 100, 24);
        entries.paintElements(frame.getGraphics());
        // The glyphs, solid blocks, stand in the middle of the row
        assertTrue(Game.pixel(frame, 50, 6) != 0);
        assertEquals(0, Game.pixel(frame, 5, 6));
    }

    @Test
    public void helpScrollsItsText() {
        open(GameScreen.HELP);
        // Scrolls back to the top first, so the single step down is the only scroll that counts.
        while (game.help.canScrollBack()) {
            press(-1);
        }
        press(-2);
        assertTrue(game.help.canScrollBack());
        press(-1);
        assertFalse(game.help.canScrollBack());
        press(-6);
        assertEquals(GameScreen.MENU, game.screen);
    }

    @Test
    public void theCreatureDropsInIsPickedUpFollowsTheHandIsTossedAndFallsBack() throws Exception {
        open(GameScreen.PLAY);
        // Pausing stops updates from ticking the creature while it is placed and reset.
        bcc.canvas.hideNotify();
        Thread.sleep(50);
        creature.placeAt(150, GameScreen.floorY - GameScreen.screenHeight);
        creature.reset();
        bcc.canvas.showNotify();
        awaitOnTheFloor("the creature drops in");

        // Putting the hand on the creature's centre makes the fire press find it.
        GameScreen.playerX = creature.getX() + creature.getWidth() / 2;
        press(-5);
        assertTrue(game.carrying);
        assertTrue(creature.isHeld());
        assertEquals(0, game.hoverIndex);

        final int from = GameScreen.playerX;
        // The key stays down until the hand has moved 40 px, which is ten updates at 4 px each.
        press(-3);
        new Game() {
            protected boolean done() {
                return GameScreen.playerX <= from - 40;
            }
        }.await("the hand moves left");
        bcc.canvas.keyReleased(-3);
        // The hand's mark, in the strip below the floor area, is drawn where the hand is
        int hand = GameScreen.playerX;
        int mark = bcc.getRowCount(bcc.getTileImage(game.fontTile));
        Image frame = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        game.render(frame.getGraphics());
        // The middle of the bottom strip, where the mark is drawn.
        int y = GameScreen.screenHeight - mark / 2;
        assertEquals(0xFFFFFF, Game.pixel(frame, hand, y));
        // One mark's width to the right of the hand, the frame shows the background again.
        assertEquals(Game.pixel(game.backgroundImage, hand + mark, y), Game.pixel(frame, hand + mark, y));
        new Game() {
            protected boolean done() {
                return creature.getX() == GameScreen.playerX - creature.getWidth() / 2;
            }
        }.await("the creature follows the hand");

        int tossedAt = creature.getX();
        press(-5);
        assertFalse(game.carrying);
        assertFalse(creature.isHeld());
        new Game() {
            protected boolean done() {
                return creature.lastDir > -1;
            }
        }.await("the creature leaves the top and comes back down");
        awaitOnTheFloor("the creature falls back to the floor");
        // The last move was to the left, so the toss pushes the creature left of where it was let
        // go.
        assertTrue(creature.getX() < tossedAt);
    }

    @Test
    public void pauseStopsTheFramesAndResumeStartsThemAgain() throws Exception {
        bcc.canvas.hideNotify();
        Thread.sleep(50);
        // Sampled after 50 ms, so no update is still in progress when the count is taken.
        final int frames = game.frameCounter;
        Thread.sleep(200);
        assertEquals(frames, game.frameCounter);
        bcc.canvas.showNotify();
        new Game() {
            protected boolean done() {
                return game.frameCounter > frames;
            }
        }.await("the frames go on");
    }

    @Test
    public void aimActorAtPlayerWalksTowardTheHandFromEitherSide() throws Exception {
        bcc.canvas.hideNotify();
        Thread.sleep(50);
        // The game is paused so that only the explicit ticks here move the creature.
        try {
            int center = creature.getX() + creature.getWidth() / 2;
            GameScreen.playerX = center + 40;
            game.aimActorAtPlayer((short) 0);
            assertEquals(154, creature.sprite.animId);
            creature.tickBehaviour(0, 0);
            // One tick moves the centre one walkSpeed toward the hand.
            assertEquals(center + Actor.walkSpeed, creature.getX() + creature.getWidth() / 2);

            GameScreen.playerX = center - 40;
            game.aimActorAtPlayer((short) 0);
            assertEquals(155, creature.sprite.animId);
            creature.tickBehaviour(0, 0);
            // Aiming back the other way and ticking once returns the centre to where it started.
            assertEquals(center, creature.getX() + creature.getWidth() / 2);
        } finally {
            bcc.canvas.showNotify();
        }
    }

    @Test
    public void aKindTwoActorTurnsAroundAtTheEndOfItsRunUnlessGuarded() {
        Actor runner = new Actor(2, bcc);
        runner.sprite = new Sprite(bcc.getSprite(3, 2));
        runner.sprite.setAnim(148);
        runner.setBodySize(32, 32);
        runner.placeAt(100, 100);
        runner.state = 3;
        runner.timer = 0;
        runner.tickBehaviour(0, 0);
        assertEquals(1, runner.state);
        assertEquals(-Actor.runSpeed, runner.velocityY);
        runner.timer = 0;
        runner.flagGuard = true;
        runner.tickBehaviour(0, 0);
        assertEquals(-1, runner.state);
    }
}
