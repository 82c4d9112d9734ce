/*
 * Lays out and paints one screen of text, scroll text, images and shapes held in a flat short
 * array of 14-slot records. The records are chained by a forward link in slot 2 and a backward
 * link in slot 3. resetToScreen or setViewport should run first to pick the mode: 1 keeps caller
 * positions, 2 stacks elements downward with a gap, 3 stacks them across. Each add writes a record
 * at nextOffset, and appendNode links it and re-lays out the chain. A parallel table of 4-short
 * entries from addElement holds per-entry values that selection and scrolling index into.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ByteArrays;

public class LayoutScreen {
    private BCC engine;
    /**
     * Text bytes used by any text or scroll-text element whose text id is -1.
     */
    byte[] binaryData;
    // 14 shorts per element: type, -14, next, previous, x, y, width, height,
    // requested x, requested y, anchor, text id, skip flag, image id
    short[] elements;
    /**
     * Records written so far; record i starts at offset i * 14.
     */
    short elementCount;
    /**
     * Array offset (index times 14) of the selected element, not its index.
     */
    short selectedOffset;
    private short rowCounter;
    private short columnCounter;
    /**
     * Offset where the next record is written; appendNode advances it by 14.
     */
    private short nextOffset;
    /**
     * 1 keeps caller positions, 2 stacks elements top to bottom, 3 stacks them left to right.
     */
    private short layoutMode;
    private short defaultAlign;
    private short viewWidth;
    short viewHeight;
    private short originX;
    short originY;
    private short gapSize;
    /**
     * Offset of the most recently appended record, or -1 while the chain is empty.
     */
    private short lastNodeIndex;
    /**
     * Offset of the scroll-text record, or -1. Its slot 7 height is the visible window that
     * scrollBy clamps against.
     */
    private short scrollTargetIndex;
    short scrollLength;
    /**
     * Pixels the stored positions are shifted up (offsetY) or left (offsetX) to keep the selection
     * inside the viewport.
     */
    short offsetY;
    short offsetX;
    /**
     * Pixels of scroll text hidden above its window; passed to drawText as the skip amount.
     */
    private short scrollPosition;
    private short elementCapacity;
    /**
     * Four shorts per entry: text id, value, a slot set to -1, and a slot set to 0.
     */
    short[] tableData;
    short tableSize;
    private short tableCapacity;
    short footerImage;
    private short footerX;
    private short footerY;
    private short footerAnchor;
    short headerImage;
    private short headerX;
    private short headerY;
    private short headerAnchor;
    private int overlayX;
    private int overlayImage;
    private int overlayY;
    private int overlayWidth;
    private int overlayHeight;
    private int overlayAnchor;
    short scrollIndex;
    short selectIndex;
    short currentIndex;
    short firstIndex;
    short lastIndex;
    short focusIndex;
    short hoverIndex;
    short pressIndex;
    short dragIndex;

    /**
     * Starts with room for 6 records (84 shorts) and 5 table entries (20 shorts). All slots are
     * preset to -1 so unwritten link, colour and text slots read as absent.
     */
    LayoutScreen(BCC engine) {
        this.engine = engine;
        this.elementCount = 0;
        this.rowCounter = 1;
        this.columnCounter = 1;
        this.nextOffset = 0;
        this.lastNodeIndex = -1;
        this.selectedOffset = 0;
        this.scrollTargetIndex = -1;
        this.scrollLength = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.scrollPosition = 0;
        this.overlayX = -1;
        this.headerImage = -1;
        this.footerImage = -1;
        this.binaryData = null;
        this.elementCapacity = 84;
        this.elements = new short[this.elementCapacity];
        ByteArrays.fill(this.elements, (short) -1, this.elementCapacity);
        this.tableSize = 0;
        this.tableCapacity = 20;
        this.tableData = new short[this.tableCapacity];
        ByteArrays.fill(this.tableData, (short) -1, this.tableCapacity);
        this.focusIndex = -1;
        this.hoverIndex = -1;
        this.pressIndex = -1;
        this.dragIndex = -1;
        this.scrollIndex = -1;
        this.selectIndex = -1;
        this.firstIndex = -1;
        this.currentIndex = -1;
        this.lastIndex = -1;
    }

    /**
     * Anchor 20 is TOP|LEFT in MIDP Graphics; the viewport covers the whole screen.
     */
    final void resetToScreen() {
        this.layoutMode = 1;
        this.defaultAlign = 20;
        this.originX = 0;
        this.originY = 0;
        this.viewWidth = (short) this.engine.screenWidth;
        this.viewHeight = (short) this.engine.screenHeight;
    }

    /**
     * Anchor 17 is TOP|HCENTER; gap is the space appendNode leaves after each stacked element.
     */
    final void setViewport(int x, int y, int width, int height, int cols, int gap) {
        this.layoutMode = 2;
        this.defaultAlign = 17;
        this.originX = (short) x;
        this.originY = (short) y;
        this.viewWidth = (short) width;
        this.viewHeight = (short) height;
        this.gapSize = (short) gap;
    }

    final int addElement(int textId, int value, int extra, int fontId) {
        // Doubles the table before an entry would reach its end. E.g. capacity 20 with tableSize
        // 16 grows to 40 first. Old data is copied through a temporary array, and new slots read
        // -1.
        if (this.tableSize + 4 >= this.tableCapacity) {
            short newCapacity = (short) (this.tableCapacity << 1);
            short[] oldTable = new short[this.tableCapacity];
            ByteArrays.copy(oldTable, this.tableData, this.tableCapacity);
            this.tableData = new short[newCapacity];
            ByteArrays.fill(this.tableData, (short) -1, newCapacity);
            ByteArrays.copy(this.tableData, oldTable, this.tableCapacity);
            this.tableCapacity = newCapacity;
        }
        this.tableData[this.tableSize] = (short) textId;
        this.tableData[this.tableSize + 1] = (short) value;
        this.tableData[this.tableSize + 2] = -1;
        this.tableData[this.tableSize + 3] = 0;
        // The first entry becomes both the first and the current one.
        if (this.firstIndex == -1) {
            this.firstIndex = this.tableSize;
            this.currentIndex = this.tableSize;
        }
        // Adds a type-1 text element with measured size and default anchor. Selection sets
        // currentIndex to element index times 4, so entries line up with elements only when every
        // element comes from here.
        this.createElement(-1, textId, fontId, 0, 0, -1, -1, false, 1, -1);
        this.tableSize += 4;
        return this.tableSize - 4;
    }

    /**
     * For types below 4 (text, scroll text, image), converts the stored y back to a top edge using
     * the stored anchor, then applies the requested anchor and subtracts offsetY. E.g. y 100,
     * height 20 and stored anchor 32 give 80; requested anchor 2 gives 90; offsetY 10 gives 80.
     */
    final int getAlignedY(int index, int anchor) {
        int y = this.elements[index * 14 + 5];
        short storedAnchor = this.elements[index * 14 + 10];
        if (this.elements[index * 14] < 4) {
            if ((storedAnchor & 32) == 32) {
                y -= this.elements[index * 14 + 7];
            } else if ((storedAnchor & 2) == 2) {
                y -= this.elements[index * 14 + 7] >> 1;
            }
        }
        if ((anchor & 32) == 32) {
            y += this.elements[index * 14 + 7];
        } else if ((anchor & 2) == 2) {
            y += this.elements[index * 14 + 7] >> 1;
        }
        return y - this.offsetY;
    }

    final int getElementHeight(int index) {
        return this.elements[index * 14 + 7];
    }

    /**
     * Rounds half up. E.g. 9 percent of a 176-pixel screen is 1584 / 100 = 15 with remainder 84,
     * which is above 49, so the result is 16.
     */
    final int percentToPixels(int percent) {
        if (percent == 0) {
            return 0;
        }
        int width = this.engine.screenWidth;
        return width * percent / 100 + ((this.engine.screenWidth * percent % 100 > 49) ? 1 : 0);
    }

    /**
     * Slot 13 holds the font or image id the selected element is drawn with.
     */
    final void setCurrentImageId(int imageId) {
        if (this.selectedOffset > -1) {
            this.elements[this.selectedOffset + 13] = (short) imageId;
        }
    }

    final void setBinaryData(byte[] data) {
        this.binaryData = data;
    }

    /**
     * currentIndex must hold the start of an entry in tableData; slot 1 of that entry is the
     * value.
     */
    final int getCurrentValue() {
        return this.tableData[currentIndex + 1];
    }

    final int getCurrentFlag() {
        return this.tableData[currentIndex + 2];
    }

    final void setCurrentFlag(boolean flag) {
        this.tableData[currentIndex + 3] = (short) (flag ? 1 : 0);
    }

    final int getCurrentIndex() {
        return this.selectedOffset / 14;
    }

    /**
     * Follows the slot 2 link, which appendNode points at the element appended after this one,
     * skipping any element whose slot 12 is 1. From the last element the link is -1, so the walk
     * restarts at offset 0. E.g. with records at 0, 14 and 28, selecting 14 moves to 28 and
     * returns 2; selecting 28 wraps to 0.
     */
    final int selectPrevious() {
        short offset = (short) ((this.elements[this.selectedOffset + 2] == -1) ? 0 : this.elements[this.selectedOffset + 2]);
        while (this.elements[offset + 12] == 1) {
            offset = (short) ((this.elements[offset + 2] == -1) ? 0 : this.elements[offset + 2]);
        }
        if (offset > 0) {
            this.selectedOffset = (short) offset;
            this.currentIndex = (short) (this.selectedOffset / 14 << 2);
            // If the new selection ends below the viewport, offsetY is set to exactly the
            // overflow, so its bottom edge meets the viewport's bottom edge.
            if (this.layoutMode == 2) {
                if (this.getBottomOverflow() > 0) {
                    this.offsetY = (short) this.getBottomOverflow();
                }
            } else if (this.layoutMode == 3 && this.getRightOverflow() > 0) {
                this.offsetX = (short) this.getRightOverflow();
            }
            return offset / 14;
        }
        // Reached when the walk lands on offset 0: select the first element, drop the shift and
        // point currentIndex back at the first entry.
        this.selectedOffset = 0;
        if (this.layoutMode == 2) {
            this.offsetY = 0;
        } else if (this.layoutMode == 3) {
            this.offsetX = 0;
        }
        this.currentIndex = (short) (this.firstIndex);
        return selectedOffset / 14;
    }

    /**
     * Follows the slot 3 link, toward the element appended before this one. From the first
     * element, whose link is -1, it jumps to the last record at (elementCount - 1) * 14. E.g. with
     * 3 elements, index 0 moves to offset 28 and returns 2.
     */
    final int selectNext() {
        int offset = (this.elements[this.selectedOffset + 3] == -1) ? ((this.elementCount - 1) * 14) : this.elements[this.selectedOffset + 3];
        while (this.elements[offset + 12] == 1) {
            offset = (this.elements[offset + 3] == -1) ? ((this.elementCount - 1) * 14) : this.elements[offset + 3];
        }
        if (offset > -1) {
            this.selectedOffset = (short) offset;
            this.currentIndex = (short) (this.selectedOffset / 14 << 2);
            // Unlike selectPrevious, this resets the shift to 0 when the new selection fits.
            if (this.layoutMode == 2) {
                if (this.getBottomOverflow() > 0) {
                    this.offsetY = (short) this.getBottomOverflow();
                } else {
                    this.offsetY = 0;
                }
            } else if (this.layoutMode == 3) {
                if (this.getRightOverflow() > 0) {
                    this.offsetX = (short) this.getRightOverflow();
                } else {
                    this.offsetX = 0;
                }
            }
            return offset / 14;
        }
        this.selectedOffset = (short) ((this.elementCount - 1) * 14);
        if (this.layoutMode == 2) {
            if (this.getBottomOverflow() > 0) {
                this.offsetY = (short) this.getBottomOverflow();
            }
        } else if (this.layoutMode == 3 && this.getRightOverflow() > 0) {
            this.offsetX = (short) this.getRightOverflow();
        }
        this.currentIndex = (short) (this.firstIndex);
        return this.selectedOffset / 14;
    }

    /**
     * The overlay is anchored with 17 (TOP|HCENTER) whatever anchor is passed.
     */
    final void setOverlay(int x, int image, int y, int width, int height, int anchor) {
        this.overlayX = x;
        this.overlayImage = image;
        this.overlayY = y;
        this.overlayWidth = width;
        this.overlayHeight = height;
        this.overlayAnchor = 17;
    }

    /**
     * Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits bottomMargin pixels above the
     * screen bottom.
     */
    final void setHeader(int imageId, int x, int bottomMargin) {
        this.headerImage = (short) imageId;
        this.engine.getImageWidth(imageId);
        this.engine.getImageHeight(imageId);
        this.headerX = (short) x;
        this.headerY = (short) (this.engine.screenHeight - bottomMargin);
        this.headerAnchor = 36;
    }

    /**
     * Anchor 40 is BOTTOM|RIGHT, so the image's bottom-right corner sits the given margins in from
     * the screen's bottom-right corner.
     */
    final void setFooter(int imageId, int rightMargin, int bottomMargin) {
        this.footerImage = (short) imageId;
        this.engine.getImageWidth(imageId);
        this.engine.getImageHeight(imageId);
        this.footerX = (short) (this.engine.screenWidth - rightMargin);
        this.footerY = (short) (this.engine.screenHeight - bottomMargin);
        this.footerAnchor = 40;
    }

    /**
     * A type-2 element with explicit size; createElement makes it the scroll target and measures
     * its full text height.
     */
    final int addScrollText(int textId, int fontId, int x, int y, int width, int height, int anchor) {
        return this.createElement(-1, textId, fontId, x, y, width, height, false, 2, anchor);
    }

    /**
     * A type-3 element sized from the image. In list and row modes, the stacked coordinate starts
     * at 0 and is set later by appendNode's relayout.
     */
    final int addImage(int imageId, int x, int y, int anchor) {
        int posX = 0;
        int posY = 0;
        int align = (anchor < 0) ? this.defaultAlign : anchor;
        int width = this.engine.getImageWidth(imageId);
        int height = this.engine.getImageHeight(imageId);
        short offset = this.nextOffset;
        if (this.layoutMode == 1) {
            posX = x;
            posY = y;
        } else if (this.layoutMode == 2) {
            posX = this.originX;
            this.advanceColumn(false);
        } else if (this.layoutMode == 3) {
            posY = this.originY;
            this.advanceRow(false);
        }
        int alignedX = this.alignX(posX, align);
        int alignedY = this.alignY(posY, align);
        // Slot 11 keeps its preset -1, so painting sets no colour for images.
        this.elements[offset + 1] = -14;
        this.elements[offset] = 3;
        this.elements[offset + 4] = (short) alignedX;
        this.elements[offset + 5] = (short) alignedY;
        this.elements[offset + 6] = (short) width;
        this.elements[offset + 7] = (short) height;
        this.elements[offset + 8] = (short) x;
        this.elements[offset + 9] = (short) y;
        this.elements[offset + 10] = (short) align;
        this.elements[offset + 12] = 0;
        this.elements[offset + 13] = (short) imageId;
        return this.appendNode(-1, offset, false);
    }

    /**
     * With a scroll target, scrolls its text, doing nothing when the content is shorter than the
     * window. A negative delta moves up and settles at 0. A positive delta moves down until
     * position reaches scrollLength minus the window height, then holds there. E.g. length 300
     * with window 100 holds at 200.
     */
    final void scrollBy(int delta) {
        if (this.scrollTargetIndex > -1) {
            if (this.scrollLength < this.elements[this.scrollTargetIndex + 7]) {
                return;
            }
            if (delta < 0) {
                this.scrollPosition = (short) ((this.scrollPosition > 0) ? (this.scrollPosition + delta) : 0);
                return;
            }
        else if (delta > 0) {
                this.scrollPosition = (short) ((this.scrollPosition < this.scrollLength - this.elements[this.scrollTargetIndex + 7]) ? (this.scrollPosition + delta) : (this.scrollLength - this.elements[this.scrollTargetIndex + 7]));
                return;
            }
        } else if (this.elementCount > BCC.visibleEntries && this.layoutMode == 2) {
            if (delta < 0) {
                this.selectNext();
                return;
            }
        else if (delta > 0) {
                this.selectPrevious();
            }
        }
    }

    /**
     * Mode 1 reports scroll text hidden above its window, mode 2 a list shifted up; other modes
     * report false.
     */
    final boolean canScrollBack() {
        if (this.layoutMode == 1) {
            if (this.scrollPosition > 0) {
                return true;
            }
            return false;
        } else if (this.layoutMode == 2) {
            if (this.offsetY > 0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Mode 1 reads the scroll target's slot 7, so a scroll-text element must exist. In mode 2,
     * forward is possible until the last element is selected.
     */
    final boolean canScrollForward() {
        if (this.layoutMode == 1) {
            if (this.scrollPosition < this.scrollLength - this.elements[this.scrollTargetIndex + 7]) {
                return true;
            }
            return false;
        } else if (this.layoutMode == 2) {
            if (this.selectedOffset / 14 != this.elementCount - 1) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Draws records in storage order inside the viewport clip, then the overlay, header and footer
     * on the full screen, then restores the caller's clip. In list mode, y is rebuilt as it goes
     * rather than read from slot 5; row mode does the same for x.
     */
    final void paintElements(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int base = 0;
        int x = (this.layoutMode == 3) ? (this.originX - this.offsetX) : 0;
        int y = (this.layoutMode == 2) ? (this.originY - this.offsetY) : 0;
        g.setClip(this.originX, this.originY, this.viewWidth, this.viewHeight);
        for (int index = 0; index < this.elementCount; index++) {
            short type = this.elements[base];
            // Slot 11 serves as both colour and text id: any value above -1 is also set as the
            // drawing colour.
            short color = this.elements[base + 11];
            short imageId = this.elements[base + 13];
            short width = this.elements[base + 6];
            short height = this.elements[base + 7];
            short anchor = this.elements[base + 10];
            short textId = this.elements[base + 11];
            int drawX = (this.layoutMode == 3) ? x : (this.elements[base + 4] - this.offsetX);
            // E.g. originY 40, offsetY 0, gap 4 and heights 20 and 30 place the first element at
            // 40 and the second at 40 + 20 + 4 = 64.
            int drawY = (this.layoutMode == 2) ? (y += ((index > 0) ? gapSize : 0)) : (this.elements[base + 5] - this.offsetY);
            if (color > -1) {
                g.setColor(color);
            }
            // Skip elements lying wholly above or below the viewport's vertical range.
            if (!(drawY + height < this.originY || drawY > this.originY + this.viewHeight)) {
                if (type == 1) {
                    int skip = 0;
                    // Text starting above the viewport is drawn from its top edge, with the hidden
                    // pixels passed as skip so only visible lines appear.
                    if (drawY < this.originY) {
                        skip = this.originY - drawY;
                        drawY = this.originY;
                    }
                    if (textId > -1) {
                        this.engine.drawText(g, this.engine.getTileImage(imageId), textId, drawX, drawY, this.viewWidth, this.originY + this.viewHeight - drawY, skip, anchor);
                    } else {
                        // Without a text id, binaryData is copied into a buffer with a trailing 0
                        // byte; with no data the buffer holds only that 0.
                        int length = (this.binaryData == null) ? 0 : ByteArrays.length(this.binaryData);
                        byte[] text = new byte[length + 1];
                        for (int pos = 0; pos < length; pos++) {
                            text[pos] = this.binaryData[pos];
                        }
                        text[length] = 0;
                        this.engine.drawText(g, this.engine.getTileImage(imageId), text, drawX, drawY, this.viewWidth, this.originY + this.viewHeight - drawY, skip, anchor);
                    }
                } else if (type == 2) {
                    if (textId == -1) {
                        // Scroll text uses scrollPosition as its skip amount and is drawn within
                        // its own width and height.
                        this.engine.drawText(g, this.engine.getTileImage(imageId), this.binaryData, drawX, drawY, width, height, this.scrollPosition, anchor);
                    } else {
                        this.engine.drawText(g, this.engine.getTileImage(imageId), textId, drawX, drawY, width, height, this.scrollPosition, anchor);
                    }
                } else if (type == 3) {
                    this.engine.drawImageById(g, imageId, drawX, drawY, anchor);
                } else if (type == 5) {
                    g.fillRect(drawX, drawY, width, height);
                } else if (type == 4) {
                    g.drawRect(drawX, drawY, width, height);
                } else if (type == 7) {
                    g.fillRoundRect(drawX, drawY, width, height, 20, 20);
                } else if (type == 6) {
                    g.drawRoundRect(drawX, drawY, width, height, 20, 20);
                } else if (type == 9) {
                    g.fillArc(drawX, drawY, width, height, 0, 360);
                } else if (type == 8) {
                    g.drawArc(drawX, drawY, width, height, 0, 360);
                }
            }
            // Advance the running position by this element's size in the stacking direction.
            y += (this.layoutMode == 2) ? height : 0;
            x += (this.layoutMode == 3) ? width : 0;
            base += 14;
        }
        // The overlay, header and footer may lie outside the viewport, so clip back to the whole
        // screen.
        g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        if (this.overlayX > -1) {
            Image overlay = this.engine.getTileImage(this.overlayImage);
            this.engine.drawText(g, overlay, this.overlayX, this.overlayY, this.overlayWidth, this.overlayHeight, engine.screenHeight, 0, this.overlayAnchor);
        }
        // The header image depends on the current game screen state
        if (engine.canvas.logic != null && (engine.canvas.logic.frameCounter != 1
                || !engine.canvas.logic.busy && engine.canvas.logic.alertTimer <= 0 && engine.canvas.logic.bannerTimer <= 0 && engine.canvas.logic.bossHp <= -1 && engine.canvas.logic.achieveTimer <= 0
                || engine.canvas.logic.activeSlot2 != -1) && this.headerImage > -1) {
            this.engine.drawImageById(g, this.headerImage, this.headerX, this.headerY, this.headerAnchor);
        }
        if (this.footerImage > -1) {
            this.engine.drawImageById(g, this.footerImage, this.footerX, this.footerY, this.footerAnchor);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Only modes 2 and 3 shift x: HCENTER (1) adds half the viewport width and RIGHT (8) adds the
     * full width. E.g. width 176 with HCENTER adds 88.
     */
    private int alignX(int value, int anchor) {
        int result = value;
        if (this.layoutMode == 3 || this.layoutMode == 2) {
            if ((anchor & 1) == 1) {
                result += this.viewWidth >> 1;
            } else if ((anchor & 8) == 8) {
                result += this.viewWidth;
            }
        }
        return result;
    }

    /**
     * VCENTER (2) adds (viewHeight - 1) / 2, e.g. 99 for 200; BOTTOM (32) adds the full height.
     * Mode 1 keeps the value as given.
     */
    private int alignY(int value, int anchor) {
        int result = value;
        if (this.layoutMode == 3 || this.layoutMode == 2) {
            if ((anchor & 2) == 2) {
                result += this.viewHeight - 1 >> 1;
            } else if ((anchor & 32) == 32) {
                result += this.viewHeight;
            }
        }
        return result;
    }

    /**
     * Positive when the selected element's bottom extends below the viewport. E.g. y 230, height
     * 20, originY 40 and viewHeight 200 give 250 - 240 = 10.
     */
    private int getBottomOverflow() {
        return this.elements[this.selectedOffset + 5] + this.elements[this.selectedOffset + 7] - (this.originY + this.viewHeight);
    }

    private int getRightOverflow() {
        return this.elements[this.selectedOffset + 4] + this.elements[this.selectedOffset + 6] - (this.originX + this.viewWidth);
    }

    private void advanceColumn(boolean skip) {
        if (!skip) {
            ++this.columnCounter;
        }
    }

    private void advanceRow(boolean skip) {
        if (!skip) {
            ++this.rowCounter;
        }
    }

    /**
     * Links the record at offset into the chain and re-lays out every element, returning the new
     * element index. With relayoutOnly set, it only re-lays out from offset and returns index
     * unchanged. A non-negative index skips both linking and layout.
     */
    private int appendNode(int index, int offset, boolean relayoutOnly) {
        // Doubling happens once the record just written reaches the end. E.g. capacity 84 with a
        // record at 70 grows to 168, so the next record at 84 fits.
        if (offset + 14 >= this.elementCapacity) {
            short newCapacity = (short) (this.elementCapacity << 1);
            short[] oldElements = new short[this.elementCapacity];
            ByteArrays.copy(oldElements, this.elements, this.elementCapacity);
            this.elements = new short[newCapacity];
            ByteArrays.fill(this.elements, (short) -1, newCapacity);
            ByteArrays.copy(this.elements, oldElements, this.elementCapacity);
            this.elementCapacity = newCapacity;
        }
        if (index < 0) {
            int node = offset;
            if (!relayoutOnly) {
                // Tie the new record after the last one in both directions; the very first record
                // instead becomes the selection.
                if (this.lastNodeIndex > -1) {
                    this.elements[offset + 3] = this.lastNodeIndex;
                    node = this.lastNodeIndex;
                    this.elements[node + 2] = this.nextOffset;
                } else {
                    this.elements[offset + 3] = -1;
                    this.selectedOffset = this.nextOffset;
                }
                this.elements[offset + 2] = -1;
                this.lastNodeIndex = this.nextOffset;
                node = this.nextOffset;
            }
            // Walk back to the first node, then lay out all nodes in order
            while (this.elements[node + 3] > -1) {
                node = this.elements[node + 3];
            }
            // Row mode packs x from originX with no gap; list mode packs y from originY with gap
            // after each element.
            if (this.layoutMode == 3) {
                int pos = this.originX;
                while (node > -1) {
                    this.elements[node + 4] = (short) pos;
                    pos += this.elements[node + 6];
                    node = this.elements[node + 2];
                }
            } else if (this.layoutMode == 2) {
                int pos = this.originY;
                while (node > -1) {
                    this.elements[node + 5] = (short) pos;
                    pos += this.elements[node + 7] + gapSize;
                    node = this.elements[node + 2];
                }
            }
        }
        // The count before incrementing is the new element's index.
        if (!relayoutOnly) {
            this.nextOffset += 14;
            return this.elementCount++;
        }
        return index;
    }

    /**
     * Builds a record at nextOffset. Text comes from the id, from binaryData when the id is -1, or
     * is a single zero byte when neither is available. A negative width or height is measured with
     * the font wrapped to the viewport width. A vertical anchor also pulls y up by the measured
     * height, or by half for VCENTER. The font id goes in slot 13, the slot images use for their
     * id.
     */
    private int createElement(int reserved, int textId, int fontId, int x, int y, int width, int height, boolean reservedFlag, int type, int anchor) {
        int posX = 0;
        int posY = 0;
        byte[] text;
        if (textId == -1 && this.binaryData != null) {
            text = this.binaryData;
        } else if (textId == -1) {
            text = new byte[1];
        } else {
            text = this.engine.getTextBytes(textId);
        }
        int align = (anchor < 0) ? this.defaultAlign : anchor;
        if (width < 0) {
            width = this.engine.measureWrapped(this.engine.getTileImage(fontId), text, this.viewWidth);
        }
        if (height < 0) {
            height = this.engine.measureHeight(this.engine.getTileImage(fontId), text, this.viewWidth, this.viewHeight);
        }
        short offset = this.nextOffset;
        // A type-2 record becomes the single scroll target; adding another replaces it.
        if (type == 2) {
            this.scrollTargetIndex = (short) offset;
            this.scrollLength = (short) this.engine.textHeightFlag(this.engine.getTileImage(fontId), text, width, height, false);
        }
        if (this.layoutMode == 1) {
            posX = x;
            posY = y;
        } else if (this.layoutMode == 2) {
            posX = this.originX;
            this.advanceColumn(false);
        } else if (this.layoutMode == 3) {
            posY = this.originY;
            this.advanceRow(false);
        }
        posX = this.alignX(posX, align);
        posY = this.alignY(posY, align);
        if ((align & 2) == 2) {
            posY -= this.engine.measureHeight(this.engine.getTileImage(fontId), text, this.viewWidth, this.viewHeight) >> 1;
        } else if ((align & 32) == 32) {
            posY -= this.engine.measureHeight(this.engine.getTileImage(fontId), text, this.viewWidth, this.viewHeight);
        }
        this.elements[offset + 1] = -14;
        this.elements[offset] = (short) type;
        this.elements[offset + 4] = (short) posX;
        this.elements[offset + 5] = (short) posY;
        this.elements[offset + 6] = (short) width;
        this.elements[offset + 7] = (short) height;
        this.elements[offset + 8] = (short) x;
        this.elements[offset + 9] = (short) y;
        this.elements[offset + 11] = (short) textId;
        this.elements[offset + 10] = (short) align;
        this.elements[offset + 12] = 0;
        this.elements[offset + 13] = (short) fontId;
        return this.appendNode(-1, offset, false);
    }

    /**
     * Leaves the engine and arrays null, so only members that do not touch them work on such an
     * instance.
     */
    public LayoutScreen() {}

    /**
     * Reads count bits (1 to 32) from an MSB-first stream of 32-bit words, starting at bitOffset.
     * When the span crosses a word boundary, the spill-over comes from the top of the next word.
     * E.g. bitOffset 30 and count 4 take the low 2 bits of word 0, then the top 2 of word 1.
     */
    public static int readBits(int[] bits, int bitOffset, int count) {
        // Java masks shift distances to five bits, so without this return, count 0 would shift by
        // 32, which is a shift by 0, and return a whole shifted word.
        if (count == 0) {
            return 0;
        }
        int word = bitOffset >> 5;
        int shift = bitOffset - (word << 5);
        int overflow = 0;
        int low = 0;
        if (count + shift > 32) {
            overflow = count + shift - 32;
            count -= overflow;
            low = bits[word + 1] >>> 32 - overflow;
        }
        int high = bits[word];
        // Shift left to drop bits before the offset, shift unsigned right to keep count bits, then
        // make room for the spill-over bits.
        return high << shift >>> 32 - count << overflow | low;
    }
}
