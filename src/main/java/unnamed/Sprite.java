package unnamed;

import javax.microedition.lcdui.Image;

import app.BCC;

// An actor's animation over one of BCC's sprite groups ({entry count}, its Image, its short table),
// and the base of AnimatedSprite. The frame showing follows the time since the entry started.
public class Sprite
{
    protected boolean animating;
    protected boolean looping;
    protected int sequence;
    protected int sequenceLength;
    protected int speed;
    protected int timingMode;
    protected boolean tickDue;
    protected long elapsed;
    protected long lastTime;
    protected long interval;

    public int animId;
    // The drawRegion transform the sprite is drawn with: 0, or 2 mirrored
    public int direction;
    // Milliseconds each frame shows
    public int frameDuration;

    private Object[] group;
    private Image image;
    private boolean reversed;

    public Sprite()
    {
    }

    public Sprite(Object[] group)
    {
        this.group = group;
        this.image = (Image) group[1];
        // -1 until setAnim picks an entry. getFrameTick needs a sequenceLength of at least 1, so
        // setAnim must come first.
        this.animId = -1;
        this.looping = true;
        this.frameDuration = 100;
    }

    public void setAnim(int id)
    {
        animId = id;
        sequenceLength = BCC.getFrameCount(group, id);
        // Changing the entry restarts its clock at frame 0.
        lastTime = System.currentTimeMillis();
    }

    public void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    // Plays the entry's frames backwards, from its last frame
    public void setReversed(boolean reversed)
    {
        this.reversed = reversed;
        // This restarts the clock as well.
        lastTime = System.currentTimeMillis();
    }

    public void setSpeed(int speed)
    {
        this.speed = speed;
    }

    public void setDirection(int direction)
    {
        this.direction = direction;
    }

    // The frame now showing; a non-looping entry stays on its last frame once it has shown it
    public int getFrameTick()
    {
        // Example with five frames of 100 ms: at 450 ms frame 4 shows. At 550 ms a looping entry
        // is back at 0, and a non-looping one stays on 4 and is done. Reversed, 150 ms shows frame
        // 3.
        elapsed = System.currentTimeMillis() - lastTime;
        int shown = (int) (elapsed / frameDuration);
        animating = looping || shown < sequenceLength;
        int frame = animating ? shown % sequenceLength : sequenceLength - 1;
        return reversed ? sequenceLength - 1 - frame : frame;
    }

    public boolean isAnimDone()
    {
        // Refreshes animating from the clock. A looping entry is never done.
        getFrameTick();
        return !animating;
    }

    // The frame the entry ends on
    public int getLastFrame()
    {
        return reversed ? 0 : sequenceLength - 1;
    }

    public int getLayerWidth(int frame)
    {
        return BCC.getFrameWidth(group, animId, frame);
    }

    public int getLayerHeight(int frame)
    {
        return BCC.getFrameHeight(group, animId, frame);
    }

    public Object[] getGroup()
    {
        return group;
    }

    public Image getImageData()
    {
        return image;
    }

    public void setImageData(Image image)
    {
        this.image = image;
    }

    public void setImage(Image image)
    {
        setImageData(image);
    }
}
