/*
 * Runs the game's menu, help and play screens over the BCC engine. loadCatalog has to run first:
 * it loads the catalog entries, derives the static layout values that Actor reads from the screen
 * size and the creature's first body frame, builds the menu and help LayoutScreens, drops the
 * creature in from above the screen and starts the tune. After that, update, render and keyPressed
 * all branch on screen. In PLAY, the arrow keys set handMove, update moves playerX by it and ticks
 * every actor, and fire picks up or tosses the actor under the hand. pause and resume flip
 * engine.isPause, which update checks first.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import unnamed.Sprite;

// The game that GameCanvas runs: the menu, the help text, and the creature played with by hand.
public final class GameScreen {
	// Catalog indices (the catalog /res lists the files in this order)
	private static final int FONT = 0;
	private static final int TEXTS = 1;
	private static final int CREATURE_IMAGE = 2;
	private static final int CREATURE_SPRITES = 3;
	private static final int MUSIC = 4;
	/**
	 * Indices 5 to 7 are not used here; StartupTest matches them against the splash images the
	 * MIDlet showed.
	 */
	private static final int BACKGROUND = 8;
	private static final int EDGE = 9;
	private static final int PANEL_SPRITES = 10;
	private static final int SELECT_ICON = 11;
	private static final int BACK_ICON = 12;
	// Text indices
	private static final int TEXT_PLAY = 0;
	private static final int TEXT_HELP = 1;
	private static final int TEXT_HELP_BODY = 2;
	private static final int TEXT_CAPTION = 3;
	// Screens, also the values of the menu's entries
	static final int MENU = 0;
	/**
	 * The menu entries carry these values, so keyPressed can assign menu.getCurrentValue()
	 * straight to screen.
	 */
	static final int HELP = 1;
	static final int PLAY = 2;

	/**
	 * Pixels the hand moves per update while a direction key is down: ten updates move it 40 px.
	 */
	private static final int HAND_STEP = 4;
	/**
	 * On release, lastMove times this goes to setTarget, giving -3, 3, or 0 if the hand never
	 * moved.
	 */
	private static final int TOSS_PUSH = 3;

	// Read by Actor: the screen, the floor area and the hand, set by loadCatalog
	static int screenWidth;
	static int screenHeight;
	static int screenWidth2;
	static int viewWidth;
	static int viewHeight;
	static int cameraX;
	static int itemIndex;
	static int playerX;
	static int cursorY;
	static int floorY;
	static int ceilingY;
	static int baseY3;
	static int narrow;
	static int coinSize;
	static int displayFlagH;
	static int tossSpeedStart;
	static int tossSpeedLimit;
	static int turnMargin;
	static int colCount;
	static int tickCount;
	static int unitSize;
	static int yOffset;
	static int ballRadius;
	static int displayFlagE;
	static int landInset;
	static int bannerRow;
	static int fieldFlag;
	static int bonusCount;
	static int displayFlagF;
	static int ammoX;
	static int brickGap;
	static int hintRowY;
	static int bevel;
	static int bodyInset;
	static int edgeMargin;
	static int sideMargin;
	static int coinGap;
	static int coinCount;
	static int mapWidth;
	static int turnGap;
	// Shown by BCC.drawText in place of text 387
	static Vector eventQueue = new Vector();
	static int currentIconIndex;

	private BCC engine;
	Player musicPlayer;
	int fontTile;
	boolean portrait;
	Image backgroundImage;
	Image edgeImage;
	Object[] panelSprites;
	Actor[] actors;
	short hoverIndex;
	boolean carrying;
	int frameCounter;
	boolean busy;
	int alertTimer;
	int bannerTimer;
	int bossHp;
	int achieveTimer;
	int activeSlot2;
	int screen;
	LayoutScreen menu;
	LayoutScreen help;
	private int lineHeight;
	private byte[] caption;
	private int handMove;
	private int lastMove;

	/**
	 * There are 32 actor slots and loadCatalog fills only slot 0; hoverIndex of -1 means nothing
	 * is carried.
	 */
	GameScreen(BCC engine) {
		this.engine = engine;
		this.actors = new Actor[32];
		this.hoverIndex = -1;
		this.bossHp = -1;
		this.activeSlot2 = -1;
		this.screen = MENU;
	}

	/**
	 * Order matters: the text data is loaded before getTextBytes, initTiles runs before any
	 * addTileSimple, and fontTile exists before lineHeight is read. busy stays true until the
	 * music has started.
	 */
	final void loadCatalog() {
		busy = true;
		engine.loadTextData(engine.getImagePath(TEXTS));
		engine.initTiles();
		fontTile = engine.addTileSimple(FONT, -1, -1);
		int selectTile = engine.addTileSimple(SELECT_ICON, -1, -1);
		int backTile = engine.addTileSimple(BACK_ICON, -1, -1);
		backgroundImage = engine.loadImage(BACKGROUND);
		edgeImage = engine.loadImage(EDGE);
		panelSprites = engine.getSprite(PANEL_SPRITES, CREATURE_IMAGE);
		portrait = engine.canvas.getHeight() > engine.canvas.getWidth();
		lineHeight = engine.getRowCount(engine.getTileImage(fontTile));
		caption = engine.getTextBytes(TEXT_CAPTION);

		Object[] group = engine.getSprite(CREATURE_SPRITES, CREATURE_IMAGE);
		int w = engine.screenWidth;
		int h = engine.screenHeight;
		// Frame 0 of entry 148 gives the body size that most of the layout values below are built
		// from.
		int bodyW = BCC.getFrameWidth(group, 148, 0);
		int bodyH = BCC.getFrameHeight(group, 148, 0);
		// The floor area holds the creature's feet: the lower half of the screen
		int floorTop = h / 2;
		// One line's height is left below the floor for the hand's mark. With h 240 and a 12-pixel
		// line, the floor spans y 120 to 228 and the mark takes 228 to 240.
		int floorH = h / 2 - lineHeight;
		screenWidth = w;
		screenHeight = h;
		viewWidth = w;
		viewHeight = h;
		cameraX = 0;
		playerX = w / 2;
		colCount = bodyW;
		// Drops fall a screen's height plus up to the floor's depth
		baseY3 = floorH;
		// The y at which a body of this height stands with its feet on floorTop.
		floorY = floorTop - bodyH;
		itemIndex = h;
		ceilingY = h;
		// A tossed creature comes back in from just above the top and lands on the middle of the floor
		cursorY = bodyH;
		coinSize = bodyH * 2;
		// The middle of the floor: 120 + 108 / 2 = 174 in the example above.
		narrow = floorTop + floorH / 2;
		tossSpeedStart = 2;
		tossSpeedLimit = 16;
		displayFlagH = 10;
		// With w 320 and bodyW 32 this is 320 - 32 + 10 = 298.
		screenWidth2 = w - bodyW + displayFlagH;
		turnMargin = bodyW;
		turnGap = bodyW;
		tickCount = bodyW;
		unitSize = bodyW;
		coinGap = bodyW;
		edgeMargin = bodyW / 2;
		sideMargin = bodyW / 2;
		bodyInset = bodyH / 4;
		ballRadius = bodyH / 2;
		yOffset = -bodyH;
		displayFlagE = -bodyH;
		landInset = bodyH;
		bannerRow = 0;
		fieldFlag = floorTop;
		bonusCount = bodyH;
		displayFlagF = 0;
		ammoX = 0;
		brickGap = 0;
		bevel = 0;
		hintRowY = h / 4;
		coinCount = 0;
		mapWidth = h - bodyH;

		menu = new LayoutScreen(engine);
		// One entry row, centred vertically: (240 - 12) / 2 = 114.
		menu.setViewport(0, (h - lineHeight) / 2, w, lineHeight, 1, lineHeight);
		// Play is added first, so it is the entry selected at the start.
		menu.addElement(TEXT_PLAY, PLAY, 0, fontTile);
		menu.addElement(TEXT_HELP, HELP, 0, fontTile);
		menu.setHeader(selectTile, 2, 2);
		help = new LayoutScreen(engine);
		help.resetToScreen();
		// Inset 8 px on each side, so the text is w - 16 wide, with four lines' height kept back
		// from the screen.
		help.addScrollText(TEXT_HELP_BODY, fontTile, 8, 8, w - 16, h - 4 * lineHeight, Graphics.TOP | Graphics.LEFT);
		help.setFooter(backTile, 2, 2);

		Actor creature = new Actor(0, engine);
		creature.slot = 0;
		creature.sprite = new Sprite(group);
		creature.setBodySize(bodyW, bodyH);
		creature.setZone(0, floorTop, w, floorH);
		// Centred horizontally, with its feet a whole screen height above floorTop, so it starts
		// off the top and falls in: 120 - 32 - 240 = -152 with a 32-pixel body.
		creature.placeAt((w - bodyW) / 2, floorTop - bodyH - screenHeight);
		actors[0] = creature;
		creature.reset();

		// loadSound sets musicPlayer, so playMusic has to come after it.
		engine.loadSound(MUSIC);
		playMusic(true);
		busy = false;
	}

	/**
	 * frameCounter stops while paused but still counts on the menu and help screens; only PLAY
	 * moves the hand and actors.
	 */
	final void update() {
		if (engine.isPause) {
			return;
		}
		frameCounter++;
		if (screen != PLAY) {
			return;
		}
		// Clamped to 0..screenWidth: playerX 2 moving left gives 2 - 4 = -2, which becomes 0.
		playerX = Math.max(0, Math.min(screenWidth, playerX + handMove * HAND_STEP));
		for (int i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			if (actor == null) {
				continue;
			}
			actor.tickBehaviour(33, 0);
			// The carried actor's x follows the hand's centre, and its y is left to its own tick.
			if (carrying && i == hoverIndex) {
				actor.placeAt(playerX - actor.getWidth() / 2, actor.getY());
			} else if (actor.pendingDir > -1 && actor.getY() + actor.getHeight() < 0) {
				actor.setHeldDir(-1);
			} else if (actor.lastDir > -1 && actor.state == -1) {
				// Back on the floor after a toss: it goes on with its own life
				actor.clearAll();
				actor.scheduleThink();
			}
		}
	}

	/**
	 * Slots are drawn in index order, so a higher slot paints over a lower one.
	 */
	final void render(Graphics g) {
		if (screen != PLAY) {
			g.setColor(0);
			g.fillRect(0, 0, engine.canvas.getWidth(), engine.canvas.getHeight());
			(screen == MENU ? menu : help).paintElements(g);
			return;
		}
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			if (actor != null) {
				Sprite sprite = actor.sprite;
				engine.drawEntryTransformed(g, sprite.getGroup(), sprite.animId, sprite.getFrameTick(), actor.getX(), actor.getY(), Graphics.TOP | Graphics.LEFT, sprite.direction);
			}
		}
		// The hand: a mark centred on playerX in the strip below the floor area
		g.setColor(0xFFFFFF);
		// A lineHeight square centred on playerX, in the strip that floorH leaves at the bottom.
		g.fillRect(playerX - lineHeight / 2, screenHeight - lineHeight, lineHeight, lineHeight);
		engine.drawAnchoredText(g, engine.getTileImage(fontTile), caption, engine.posX, 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * In PLAY, fire either releases the carried actor or picks up the first actor, by slot order,
	 * whose x span includes playerX at either edge; if none does, nothing changes.
	 */
	final void keyPressed(int flag) {
		if (screen == MENU) {
			if (flag == BCC.keyUp) {
				menu.selectPrevious();
			} else if (flag == BCC.keyDown) {
				menu.selectNext();
			} else if (flag == BCC.keyFire || flag == BCC.keySoftLeft) {
				screen = menu.getCurrentValue();
			}
		} else if (screen == HELP) {
			if (flag == BCC.keyUp) {
				help.scrollBy(-lineHeight);
			} else if (flag == BCC.keyDown) {
				help.scrollBy(lineHeight);
			} else if (flag == BCC.keySoftLeft || flag == BCC.keySoftRight) {
				screen = MENU;
			}
		} else if (flag == BCC.keyLeft || flag == BCC.keyRight) {
			handMove = flag == BCC.keyLeft ? -1 : 1;
			lastMove = handMove;
		} else if (flag == BCC.keyFire) {
			if (carrying) {
				// hoverIndex is valid here because carrying is only set together with it.
				Actor actor = actors[hoverIndex];
				actor.setHeldFlag(false);
				// lastMove keeps the last direction after the key is let go, so a toss right after
				// moving left pushes to the left.
				actor.setTarget(0, lastMove * TOSS_PUSH);
				carrying = false;
				hoverIndex = -1;
				return;
			}
			for (int i = 0; i < actors.length; i++) {
				Actor actor = actors[i];
				if (actor != null && playerX >= actor.getX() && playerX <= actor.getX() + actor.getWidth()) {
					actor.setHeldFlag(true);
					hoverIndex = (short) i;
					carrying = true;
					return;
				}
			}
		} else if (flag == BCC.keySoftRight) {
			screen = MENU;
		}
	}

	/**
	 * Letting go of either arrow stops the hand, even if the other arrow is still held.
	 */
	final void keyReleased(int flag) {
		if (flag == BCC.keyLeft || flag == BCC.keyRight) {
			handMove = 0;
		}
	}

	final void pause() {
		engine.isPause = true;
		playMusic(false);
	}

	final void resume() {
		engine.isPause = false;
		playMusic(true);
	}

	// Starts or stops the tune when there is one (BCC.loadSound sets musicPlayer)
	private void playMusic(boolean play) {
		if (musicPlayer != null) {
			try {
				if (play) {
					musicPlayer.start();
				} else {
					musicPlayer.stop();
				}
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	// The actor in the slot turns and walks toward the hand
	final void aimActorAtPlayer(short slot) {
		Actor actor = actors[slot];
		int center = actor.getX() + actor.getWidth() / 2;
		if (playerX > center) {
			actor.state = 1;
			actor.timer = (short) (playerX - center);
			actor.velocityY = (short) Actor.walkSpeed;
			actor.sprite.setAnim(154);
		} else {
			actor.state = 3;
			actor.timer = (short) (center - playerX);
			actor.velocityY = (short) -Actor.walkSpeed;
			actor.sprite.setAnim(155);
		}
		actor.sprite.setLooping(true);
	}
}
