/*
 * Draws an animated sprite built from tile cells: each frame of the ByteArrays map lists cells
 * that point at rectangles of one Image, with positions and a 2x2 flip/rotate matrix in units that
 * are halved when drawn. The constructor caches per-frame sizes and X extents. paint draws the
 * current frame's cells through Graphics.drawRegion and, while animating, moves to the next frame.
 * setSequence limits the frame to a range from firstFrame to lastFrame, and advanceFrame,
 * advanceOnce and updateFrame keep it inside that range. Animation flags, speed and timing live in
 * the Sprite superclass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite
{
    /**
     * Source image that the tiles' rectangles are cut from; setting it to null also drops the
     * cached sizes.
     */
    private Image image;
    private ByteArrays map;
    /**
     * Absolute index into map.frames of the frame that paint draws, not an index relative to the
     * sequence.
     */
    private int frame;
    /**
     * Inclusive sequence bounds, both 0 until setSequence is called; a firstFrame of -1 skips the
     * upper-bound clamp and a lastFrame of -1 skips the lower one.
     */
    private int firstFrame;
    private int lastFrame;
    /**
     * Screen position added to every cell's drawn position; set by setOffset, paintAt and
     * paintAnchored.
     */
    private int offsetX;
    private int offsetY;
    // Per frame: width << 16 | height
    private int[] frameSizes;
    // Per frame: minX << 16 | maxX
    private int[] frameExtents;
    /**
     * Set once a non-looping sequence lands on lastFrame; advanceFrame then does nothing until
     * setSequence, setReversed or setFrameIndex clears it.
     */
    private boolean finished;
    /**
     * Picks which bound the stepping methods jump to when the frame leaves the sequence; only the
     * constructor assigns it, and it sets it to true.
     */
    private boolean wrapToStart;
    private int maxCellCount;

    public AnimatedSprite(Image image, ByteArrays mapData)
    {
        this.map = mapData;
        this.image = image;

        this.offsetX = 0;
        this.offsetY = 0;
        this.frame = 0;
        this.lastFrame = 0;
        this.firstFrame = 0;
        this.finished = false;

        this.maxCellCount = 0;
        for (int frameIdx = 0; frameIdx < this.map.frameCount; ++frameIdx)
        {
            if (this.map.frames[frameIdx].cellCount > this.maxCellCount)
            {
                this.maxCellCount = this.map.frames[frameIdx].cellCount;
            }
        }

        {
            // New sprites start animating and looping, so each paint moves to the next frame and
            // sequences repeat.
            super.animating = true;
            super.looping = true;
        }

        this.wrapToStart = true;

        // frameSizes is still null here, so getFrameWidth and getFrameHeight measure each frame
        // from its cells; with firstFrame still 0, each index is used as given.
        final int[] sizes = new int[this.map.frameCount];
        for (int frameIdx = 0, nFrames = this.map.frameCount; frameIdx < nFrames; ++frameIdx)
        {
            // Width and height are cut to 16 bits each and packed as width << 16 | height.
            sizes[frameIdx] = (char) getFrameWidth(frameIdx) << 16 | (char) getFrameHeight(frameIdx);
        }
        this.frameSizes = sizes;

        final int[] extents = new int[this.map.frameCount];
        for (int frameIdx = 0, nFrames = this.map.frameCount; frameIdx < nFrames; ++frameIdx)
        {
            // minX starts at 0, so only cells left of the origin lower it; frameExtents is still
            // null during construction, so the cell scans below run.
            short minX = 0;

            if (this.frameExtents == null)
            {
                for (int n = this.map.frames[frameIdx].cellCount, i = 0; i < n; i++)
                    if (this.map.frames[frameIdx].cells[i].getX() < minX)
                        minX = this.map.frames[frameIdx].cells[i].getX();
            }

            else
                minX = (short)(this.frameExtents[frameIdx] >> 16);

            int maxX = 0;

            if (this.frameExtents == null)
            {
                for (int n = this.map.frames[frameIdx].cellCount, i = 0; i < n; i++)
                {
                    final TileInfo tile = this.map.tiles[this.map.frames[frameIdx].cells[i].getTileIndex()];

                    if (this.map.frames[frameIdx].cells[i].getX() + tile.width > maxX)
                    {
                        maxX = this.map.frames[frameIdx].cells[i].getX() + tile.width;
                    }
                }
            }

            else
            {
                maxX = this.frameExtents[frameIdx] & 0xffff;
            }

            // Values stay in map units, not halved: cells at x -6 width 10 and x 4 width 12 give
            // minX -6 and maxX 16. The char cast stores a negative minX as its 16-bit two's
            // complement, and the short cast in the else branch restores the sign.
            extents[frameIdx] = (char) minX << 16 | (char) maxX;
        }
        this.frameExtents = extents;
    }

    public final void paint(Graphics g)
    {
        // Draws the cells from last to first, so cell 0 is drawn last and ends up on top.
        final int cellCount = this.map.frames[this.frame].cellCount;

        for (int cellIdx = cellCount - 1; cellIdx >= 0; --cellIdx)
        {
            final Cell cell = this.map.frames[this.frame].cells[cellIdx];
            final TileInfo tile = this.map.tiles[cell.getTileIndex()];

            // Odd map coordinates are rounded up to even and written back into the shared Cell, so
            // the halving is exact: x 7 becomes 8 and draws at 4, and x -3 becomes -2 and draws at
            // -1.
            if (cell.getX() % 2 != 0)
            {
                cell.setX((short) (cell.getX() + 1));
            }

            if (cell.getY() % 2 != 0)
            {
                cell.setY((short) (cell.getY() + 1));
            }

            final int drawX = cell.getX() / 2;
            final int drawY = cell.getY() / 2;
            final int tileX = tile.x / 2;
            final int tileY = tile.y / 2;
            final int tileWidth = tile.width / 2;
            final int tileHeight = tile.height / 2;

            // A tile 0 or 1 map unit wide or tall halves to zero and is skipped.
            if (tileWidth != 0 && tileHeight != 0)
            {
                // The transform holds a 2x2 matrix as four nibbles, 15 standing for -1
                short m00 = (short) (cell.getTransform() >> 12 & 15);
                short m01 = (short) (cell.getTransform() >> 8 & 15);
                short m10 = (short) (cell.getTransform() >> 4 & 15);
                short m11 = (short) (cell.getTransform() & 15);

                // Each nibble is 0, 1 or 15 (-1). For example, 0xF001 gives m00 -1 and m11 1, a
                // horizontal mirror.
                if (m00 == 15)
                {
                    m00 = -1;
                }

                if (m01 == 15)
                {
                    m01 = -1;
                }

                if (m10 == 15)
                {
                    m10 = -1;
                }

                if (m11 == 15)
                {
                    m11 = -1;
                }

                // Maps the matrix to the MIDP Sprite transform constants that drawRegion takes: 0
                // none, 1 mirror+rot180, 2 mirror, 3 rot180, 4 mirror+rot270, 5 rot90, 6 rot270, 7
                // mirror+rot90. Any other matrix leaves 0, so the tile is drawn untransformed.
                int transform = 0;
                if (m01 == 0 && m10 == 0)
                {
                    if (m00 == 1 && m11 == 1)
                    {
                        transform = 0;
                    }

                    else if (m00 == -1 && m11 == -1)
                    {
                        transform = 3;
                    }

                    else if (m00 == -1 && m11 == 1)
                    {
                        transform = 2;
                    }

                    else if (m00 == 1 && m11 == -1)
                    {
                        transform = 1;
                    }
                }

                else if (m00 == 0 && m11 == 0)
                {
                    if (m01 == -1 && m10 == 1)
                    {
                        transform = 6;
                    }

                    else if (m01 == 1 && m10 == -1)
                    {
                        transform = 5;
                    }

                    else if (m01 == 1 && m10 == 1)
                    {
                        transform = 4;
                    }

                    else if (m01 == -1 && m10 == -1)
                    {
                        transform = 7;
                    }
                }

                g.drawRegion(this.image, tileX, tileY, tileWidth, tileHeight, transform, this.offsetX + drawX, this.offsetY + drawY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Each paint moves on one frame while animating is set, so the frame rate follows the rate
        // of paint calls.
        if (super.animating)
        {
            this.advanceFrame();
        }
    }

    public final void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * An index below firstFrame is taken as relative to the sequence start: with firstFrame 10, 3
     * means frame 13, while 12 stays 12. Indices at or past frameCount give 0.
     */
    public final int getFrameHeight(int frame)
    {
        if (frame < this.firstFrame)
        {
            frame += this.firstFrame;
        }

        if (frame >= this.map.frameCount)
        {
            return 0;
        }

        int minY = 65535;
        int maxY = 0;
        int height = 0;

        // Finds the lowest top and highest bottom in map units, halves each toward zero, then
        // subtracts. Cells at y -4 height 10 and y 6 height 8 give -2 and 7, so the height is 9. A
        // frame with no cells leaves minY at 65535 and gives -32767.
        if (this.frameSizes == null)
        {
            for (int i = 0, n = this.map.frames[frame].cellCount; i < n; ++i)
            {
                final Cell cell = this.map.frames[frame].cells[i];

                if (cell.getY() < minY)
                {
                    minY = cell.getY();
                }

                final TileInfo tile = this.map.tiles[this.map.frames[frame].cells[i].getTileIndex()];

                if (this.map.frames[frame].cells[i].getY() + tile.height > maxY)
                {
                    maxY = this.map.frames[frame].cells[i].getY() + tile.height;
                }
            }

            maxY /= 2;
            minY /= 2;
            height = maxY - minY;
        }

        else
        {
            // The cached height is the low 16 bits, read unsigned.
            height = this.frameSizes[frame] & 0xffff;
        }

        return height;
    }

    public final int getFrameWidth(int frame)
    {
        if (frame < this.firstFrame)
        {
            frame += this.firstFrame;
        }

        if (frame >= this.map.frameCount)
        {
            return 0;
        }

        int minX = 65535;
        int maxX = 0;
        int width = 0;

        // Same scan as getFrameHeight, but along X.
        if (this.frameSizes == null)
        {
            for (int i = 0, n = this.map.frames[frame].cellCount; i < n; ++i)
            {
                final Cell cell = this.map.frames[frame].cells[i];

                if (cell.getX() < minX)
                {
                    minX = cell.getX();
                }

                final TileInfo tile = this.map.tiles[this.map.frames[frame].cells[i].getTileIndex()];

                if (this.map.frames[frame].cells[i].getX() + tile.width > maxX)
                {
                    maxX = this.map.frames[frame].cells[i].getX() + tile.width;
                }
            }

            maxX /= 2;
            minX /= 2;
            width = maxX - minX;
        }

        else
        {
            width = this.frameSizes[frame] >> 16;
        }

        return width;
    }

    public final void setSequence(int sequence)
    {
        // Records the sequence number in Sprite and restarts playback at the sequence's first
        // frame, clearing finished.
        super.sequence = sequence;

        // Each sequence entry packs firstFrame << 16 | lastFrame
        final int firstFrame = this.map.sequences[sequence] >> 16;
        // Example: entry 0x00050009 gives firstFrame 5, lastFrame 9, frame 5 and sequenceLength 5.
        // The signed shift turns a high half of all ones into -1.
        final int lastFrame = this.map.sequences[sequence] & 0xffff;
        this.firstFrame = firstFrame;
        this.lastFrame = lastFrame;
        this.frame = firstFrame;

        super.sequenceLength = this.lastFrame - this.firstFrame + 1;

        this.finished = false;
    }

    /**
     * Steps forward one frame, wrapping to 0 past the last map frame. For a 5..9 sequence, a
     * looping sprite goes 9, 10, 5. A non-looping one stops at 9 and sets finished, after which
     * every call returns at once.
     */
    public final void advanceFrame()
    {
        if (this.finished)
            return;

        ++this.frame;
        if (this.frame >= this.map.frameCount)
            this.frame = 0;

        // Past lastFrame, a looping sequence restarts at firstFrame and a non-looping one holds at
        // lastFrame, since wrapToStart is true.
        if (this.firstFrame != -1 && this.frame > this.lastFrame)
            if (super.looping)
                this.frame = this.wrapToStart ? this.firstFrame : this.lastFrame;
            else
                this.frame = this.wrapToStart ? this.lastFrame : this.firstFrame;

        // Landing below firstFrame, as after the wrap to 0, moves the frame to firstFrame in both
        // modes.
        if (this.lastFrame != -1 && this.frame < this.firstFrame)
            if (super.looping)
                this.frame = this.wrapToStart ? this.firstFrame : this.lastFrame;
            else
                this.frame = this.wrapToStart ? this.firstFrame : this.lastFrame;

        if (this.frame == this.lastFrame && !super.looping)
            this.finished = true;
    }

    public final void setAnimating(boolean animating)
    {
        super.animating = animating;
    }

    /**
     * Sets Sprite's looping flag, not a direction, and clears finished so a stopped non-looping
     * sequence plays again.
     */
    public final void setReversed(boolean looping)
    {
        super.looping = looping;
        this.finished = false;
    }

    /**
     * For example, frame 7 with firstFrame 5 gives 2.
     */
    public final int getRelativeFrame()
    {
        return this.frame - this.firstFrame;
    }

    public final int getSequenceLength()
    {
        return this.lastFrame - this.firstFrame + 1;
    }

    public final boolean isFinished()
    {
        return this.finished;
    }

    /**
     * Uses the same relative-index rule as getFrameHeight. finished is cleared only when the new
     * frame is before lastFrame.
     */
    public final void setFrameIndex(int frame)
    {
        if (frame < this.firstFrame)
            frame += this.firstFrame;

        this.frame = frame;
        if (this.frame < this.lastFrame)
        {
            this.finished = false;
        }
    }

    /**
     * Clearing the image drops both caches; getFrameWidth and getFrameHeight then rescan the cells
     * on every call, since no method here refills them.
     */
    public final void setImage(Image image)
    {
        this.image = image;
        if (this.image == null)
        {
            this.frameExtents = null;
            this.frameSizes = null;
        }
    }

    public final Image getImage()
    {
        return this.image;
    }

    public final void setSpeed(int speed)
    {
        super.speed = speed;
    }

    public final void paintAt(Graphics g, int x, int y)
    {
        this.setOffset(x, y);
        this.paint(g);
    }

    /**
     * Places and draws the sprite exactly as paintAt does.
     */
    public final void paintAnchored(Graphics g, int x, int y, int anchor)
    {
        this.setOffset(x, y);
        this.paint(g);
    }

    /**
     * Steps forward without checking or setting finished and without wrapping at frameCount; past
     * lastFrame it clamps the same way advanceFrame does.
     */
    public final void advanceOnce()
    {
        ++this.frame;
        if (this.firstFrame != -1 && this.frame > this.lastFrame)
            if (super.looping)
                this.frame = this.wrapToStart ? this.firstFrame : this.lastFrame;
            else
                this.frame = this.wrapToStart ? this.lastFrame : this.firstFrame;
    }

    /**
     * A tick is due on every call when timingMode is -1; otherwise it is due once the time since
     * Sprite's lastTime reaches interval. lastTime is not updated here.
     */
    public final void updateFrame()
    {
        if (super.timingMode == -1)
            super.tickDue = true;
        else
        {
            super.elapsed = System.currentTimeMillis() - super.lastTime;
            super.tickDue = super.elapsed >= super.interval;
        }

        if (super.tickDue)
        {
            // A due tick steps backward, and going below 0 wraps to sequenceLength - 1 (3 for a
            // 0..3 sequence). Under a nonzero firstFrame the frame returns to firstFrame, so a
            // 5..9 sequence goes 7, 6, 5 and then stays at 5.
            --this.frame;
            if (this.frame < 0)
                this.frame = super.sequenceLength - 1;

            if (this.firstFrame != -1 && this.frame > this.lastFrame)
                if (super.looping)
                    this.frame = this.wrapToStart ? this.firstFrame : this.lastFrame;
                else
                    this.frame = this.wrapToStart ? this.lastFrame : this.firstFrame;

            if (this.lastFrame != -1 && this.frame < this.firstFrame)
                if (super.looping)
                    this.frame = this.wrapToStart ? this.firstFrame : this.lastFrame;
                else
                    this.frame = this.wrapToStart ? this.firstFrame : this.lastFrame;
        }
    }

    public final Object getMap()
    {
        return this.map;
    }

    public final void setMap(Object map)
    {
        // A non-ByteArrays map throws ClassCastException; a null map also drops both caches.
        this.map = (ByteArrays) map;
        if (map == null)
        {
            this.frameExtents = null;
            this.frameSizes = null;
        }
    }

    /**
     * After this, sizes are measured from the current cell data on each call.
     */
    public final void clearCache()
    {
        this.frameSizes = null;
        this.frameExtents = null;
    }
}
