/*
 * Lays out and draws the menu screens of a 176x208 canvas. layout measures a menu's header,
 * optional secondary lines and bottom margin into freeHeight and, when the screen id changes, pops
 * and pushes seven-short scroll frames. paintMenu then draws the background, optional subclass
 * header, title, list or text block and scroll indicator for the menu's type. Drawing uses frames
 * from the sprite sheets in menuPanels when menuPanels[0] is loaded, and otherwise falls back to
 * bitmap fonts, filled rectangles and line patterns. Many helpers write frame info into the shared
 * scratchRect and spareRect buffers, so a value read from one must be used before the next
 * getFrameInfo call fills the same buffer. layout has to run for a menu before paintMenu draws it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply paintExtra, the header drawn when flag 32768 is set, and getCenterImage, the
 * picture shown by type 128. Everything else here is final.
 */
public abstract class CanvasRenderer extends MainScreen {

    /**
     * The vertical space left for a menu's list once layout has subtracted the header, bottom
     * margin, secondary lines and padding. paintMenu uses it as the list or text area height.
     */
    private int freeHeight;

    private int scrollPos;

    /**
     * Counts the title-arrow draws of drawTitle when no panel sheet is loaded.
     */
    private int arrowTicks;

    /**
     * Only scrollPos is cleared. The scroll frames in frames and frameIndex keep their values.
     */
    public final void reset() {
        this.scrollPos = 0;
    }

    /**
     * Recomputes the free list height for the menu being entered and, when the screen id changes,
     * may push a scroll frame into the frames array. It reads menu's flags, title lines and items.
     */
    public final void layout(MenuList menu, MenuList previous) {
        int flags = menu.getFlags();
        // Twice the padding is always taken from the free height, whichever branch sets the header
        // height.
        int bottomBar = this.padding + this.padding;
        int headerHeight = 0;
        char[][] titleLines = menu.getTitleLines();
        // With a sheet and flag 32768, the header height is frame 0's entry 1 plus entry 3, the
        // same pair drawTitle uses as a height. Each title line then adds one HUD line plus
        // lineGap.
        if (this.menuPanels[0] != null && Flags.hasFlag(32768, flags)) {
            int[] metrics = new int[4];
            this.menuPanels[0].getFrameInfo(0, metrics);
            headerHeight = metrics[3] + metrics[1];
            if (titleLines != null) {
                headerHeight += titleLines.length * (getFontHud().getHeight() + this.lineGap);
            }
        } else if (titleLines != null) {
            // Without flag 32768, a titled menu reserves the extent of frame 1 when the sheet is
            // loaded. With no sheet it reserves one HUD line plus gap per title line. An untitled
            // menu keeps a header height of 0.
            if (this.menuPanels[0] != null) {
                // The shared scratchRect buffer is reused here. Any earlier contents are overwritten by
                // getFrameInfo.
                int[] metrics = this.scratchRect;
                this.menuPanels[0].getFrameInfo(1, metrics);
                headerHeight = metrics[3] + metrics[1];
            } else {
                headerHeight = (getFontHud().getHeight() + this.lineGap) * titleLines.length;
            }
        }
        int secondary = 0;
        // Flag 131072 reserves room for the menuLines that paintMenu draws under the list. For
        // example, 3 lines of a 10 px small font with gap 2 take 3*12 = 36 px.
        if (Flags.hasFlag(131072, flags)) {
            secondary = this.menuLines.length * (getFontSmall().getHeight() + this.lineGap);
        }
        int bottomMargin;
        // The bottom margin is frame 11's height plus a gap when the sheet exists. Otherwise it is
        // one HUD line plus a gap.
        if (this.menuPanels[0] != null) {
            int[] metrics = this.scratchRect;
            this.menuPanels[0].getFrameInfo(11, metrics);
            bottomMargin = metrics[3] + this.lineGap;
        } else {
            bottomMargin = getFontHud().getHeight() + this.lineGap;
        }
        // Free height is what is left of the 208 px screen. For example, a 40 px header, a 20 px
        // bottom margin, no secondary lines and padding 4 give 208-40-20-0-8 = 140. This can go
        // negative on tall headers.
        this.freeHeight = 208 - headerHeight - bottomMargin - secondary - bottomBar;
        // Frames change only when the screen id changes. Laying out the same screen again keeps
        // its current frame and scroll state.
        if (menu.getScreenId() != previous.getScreenId()) {
            // Leaving a type outside this set pops the frame that was pushed on entering it,
            // because the entry test below uses the same set. This keeps frameIndex balanced.
            int previousKind = previous.getType();
            // These types never call popFrame when left. Every other type does.
            if (previousKind != 0 && previousKind != 1 && previousKind != 4 && previousKind != 8 && previousKind != 16 && previousKind != 1024 && previousKind != 4096) {
                popFrame();
            }
            int kind = menu.getType();
            // Entering a screen of any type outside this set pushes a new scroll frame sized from
            // that screen's list.
            if (kind != 0 && kind != 1 && kind != 4 && kind != 8 && kind != 16 && kind != 1024 && kind != 4096) {
                // The gap is added back because every row is counted with its trailing gap. For
                // example, freeHeight 140, gap 2 and a 10 px font give 142/12 = 11 visible rows.
                int listInset = this.freeHeight + this.lineGap;
                int itemCount = menu.getLineCount();
                int rowHeight = getFontSmall().getHeight() + this.lineGap;
                // each scroll frame takes 7 shorts
                this.frameIndex = Math.min(this.frameIndex + 1, 4);
                int frameBase = this.frameIndex * 7;
                // A zero row height would divide by zero, so in that case the visible count and
                // the overflow count are both set to 0.
                if (rowHeight != 0) {
                    short visibleCount = (short) (listInset / rowHeight);
                    this.frames[frameBase + 1] = visibleCount;
                    // Slot 2 holds how many items lie beyond the first page. For example, 20 items
                    // with 11 visible give 9. The value is negative when every item fits.
                    this.frames[frameBase + 2] = (short) (itemCount - visibleCount);
                } else {
                    this.frames[frameBase + 2] = (short) 0;
                    this.frames[frameBase + 1] = (short) 0;
                }
                // Slot 3 keeps the row height and slot 4 the item count, which paintMenu passes as
                // the scrollbar total. Slots 0, 5 and 6 start at 0. paintMenu reads a nonzero slot
                // 0 as a previous page.
                this.frames[frameBase + 3] = (short) rowHeight;
                this.frames[frameBase + 4] = (short) itemCount;
                this.frames[frameBase] = (short) 0;
                this.frames[frameBase + 6] = (short) 0;
                this.frames[frameBase + 5] = (short) 0;
            }
        }
    }

    /**
     * Draws the whole screen for menu. Its layout must already have set freeHeight, and for
     * types 2 and 512 a scroll frame.
     */
    public final void paintMenu(Graphics g, MenuList menu) {
        // The clip is reset to the full 176x208 screen first, because drawRoundFrame and
        // drawTitle leave narrower clips or offsets behind.
        g.setClip(0, 0, 176, 208);
        int type = menu.getType();
        int flags = menu.getFlags();
        // Flag 524288 skips the background, so whatever is already on the screen stays underneath.
        if (!Flags.hasFlag(524288, flags)) {
            drawMenuBackground(g);
        }
        int topY = 0;
        // With flag 32768 the subclass draws its header from y 0, and its returned height pushes
        // every later element down.
        if (Flags.hasFlag(32768, flags)) {
            topY = 0 + paintExtra(g, 0);
        }
        // textChars and labelChars go to drawText before the type switch. Type 1024 reassigns
        // textChars later in this same call, so the value used here is the one left by an earlier
        // paint.
        drawText(g, this.textChars, this.labelChars);
        // Types 2048 and any unlisted type draw nothing more after the background, header and
        // drawText.
        switch (type) {
            case 1:
            case 4:
            case 8:
            case 16:
            case 256: {
                // The list area starts below the header and the title height that drawTitle
                // returns, plus one padding.
                int listTop = topY + drawTitle(g, topY, menu.getTitleLines(), flags, false, false) + this.padding;
                int fillHeight = this.freeHeight;
                // Type 16 puts a wrapped hint containing the hold counter in the upper half, with
                // a negative counter shown as 0. The list is then confined to the lower half.
                if (type == 16) {
                    char[] valueChars = Integer.toString(this.holdCounter >= 0 ? this.holdCounter : 0).toCharArray();
                    char[][] hintLines = wrapLines(TextData.getString(hasFlag(1)
                            ? 65618
                            : 65617), new char[][]{valueChars}, 16385, 1, -1, false);
                    // hintY sits a quarter of the way down, raised one HUD line for each extra
                    // hint line. For example, fillHeight 140 with 2 lines of 12 px gives listTop +
                    // 35 - 12 = listTop + 23.
                    int hintY = listTop + (fillHeight / 4 - (hintLines.length - 1) * getFontHud().getHeight());
                    for (int i = 0; i < hintLines.length; i++) {
                        getFontHud().drawChars(g, hintLines[i], 88, hintY, 3);
                        hintY += getFontHud().getHeight() + this.lineGap;
                    }
                    // The list moves down by half the area and keeps the other half as its height.
                    listTop += fillHeight / 2;
                    fillHeight /= 2;
                }
                if (menu.getItems() != null) {
                    int listHeight = fillHeight;
                    int startY = listTop;
                    int itemHeight = getFontHud().getHeight();
                    int allItemCount = menu.getItems().length;
                    int visibleCount = allItemCount;
                    int menuType = menu.getType();
                    char[][][] allItems = menu.getItems();
                    boolean reachedEnd = false;
                    int totalHeight;
                    int startIndex;
                    // For type 256 the page starts at the selection and adds items while the
                    // running height, with a gap before every item past index 0, stays below
                    // listHeight. If the page reaches the last item and the previous item plus a
                    // gap still fits, the selection itself is moved back one and the scan
                    // restarts. The last page is therefore filled from the end, and the menu's
                    // selection is changed as a side effect.
                    if (menuType == 256) {
                        // page starts at the selection; step back while the previous item still fits
                        while (true) {
                            totalHeight = 0;
                            startIndex = menu.getSelected();
                            int index = startIndex;
                            while (index < allItems.length) {
                                int previousHeight = totalHeight;
                                if (index > 0) {
                                    totalHeight += this.lineGap;
                                }
                                totalHeight += itemHeight * allItems[index].length;
                                if (totalHeight >= listHeight) {
                                    totalHeight = previousHeight;
                                    break;
                                }
                                index++;
                            }
                            // For example, 10 one-line items of 12 px with gap 2 cost 14 each, and
                            // listHeight is 100. Starting at 3 gives 7 items and 98 px, and adding
                            // item 2 would make 112. So the selection settles at 3 and reachedEnd
                            // is set.
                            if (index == allItems.length) {
                                if (startIndex > 0 && totalHeight + (itemHeight * allItems[startIndex - 1].length + this.lineGap) < listHeight) {
                                    menu.setSelected(menu.getSelected() - 1);
                                    continue;
                                }
                                reachedEnd = true;
                            }
                            visibleCount = index - startIndex;
                            break;
                        }
                    } else {
                        // Other types scan from item 0. Once an item's midpoint passes half the
                        // list height and the selection has not been reached, the top item is
                        // dropped if the items after it would overflow. This scrolls the window so
                        // the selection moves toward the middle.
                        boolean selectionReached = false;
                        startIndex = 0;
                        totalHeight = 0;
                        for (int item = 0; item < allItems.length; item++) {
                            int previousHeight = totalHeight;
                            if (item > 0) {
                                totalHeight += this.lineGap;
                            }
                            totalHeight += itemHeight * allItems[item].length;
                            int currentRemaining = listHeight - totalHeight;
                            if ((previousHeight + totalHeight) / 2 > listHeight / 2) {
                                int heightNeeded = 0;
                                // The loop has an empty body. The condition adds each following
                                // item and its gap to heightNeeded until the sum exceeds
                                // currentRemaining or the items run out.
                                for (int next = item + 1; next < allItems.length
                                        && (heightNeeded += itemHeight * allItems[next].length + this.lineGap) <= currentRemaining; next++) {
                                }
                                if (!selectionReached && heightNeeded > currentRemaining) {
                                    // Dropping the top item removes its lines and one gap from the
                                    // running height, and the window start advances.
                                    totalHeight -= itemHeight * allItems[startIndex].length + this.lineGap;
                                    startIndex++;
                                }
                            }
                            // The first item that overflows after the selection is visible is left
                            // out, and the height goes back to the value before it.
                            if (currentRemaining < 0 && selectionReached) {
                                totalHeight = previousHeight;
                                visibleCount = item - startIndex;
                                break;
                            }
                            if (item == menu.getSelected()) {
                                selectionReached = true;
                            }
                            visibleCount = item + 1 - startIndex;
                        }
                    }
                    // truncated decides the arrows below and is true whenever fewer items are
                    // drawn than the menu holds.
                    boolean truncated = visibleCount != allItemCount;
                    // The drawn block is centred vertically by giving half the unused height to
                    // the top. For example, listHeight 100 and totalHeight 98 start the first item
                    // 1 px below startY.
                    int itemY = startY + (listHeight - totalHeight) / 2;
                    // boxX is margin + (176 - 2*margin)/2, which always comes out as the screen
                    // centre, 88.
                    int boxWidth = 176 - (this.margin << 1);
                    int boxX = this.margin + boxWidth / 2;
                    for (int item = startIndex; item < startIndex + visibleCount; item++) {
                        if (item < allItems.length) {
                            boolean selected = false;
                            // Types 1, 4, 8 and 16 highlight the selected item. For type 256 the
                            // next statement overrides this and highlights the item at lastRank -
                            // 1 instead.
                            if (menu.getSelected() == item && (menuType == 1 || menuType == 16 || menuType == 4 || menuType == 8))
                                selected = true;
                            if (menuType == 256)
                                selected = item == this.lastRank - 1;
                            int maxStringWidth = 0;
                            for (int j = 0; j < allItems[item].length; j++)
                                maxStringWidth = Math.max(maxStringWidth, getFontHud().measure(allItems[item][j]));
                            if (selected)
                                if (this.menuPanels[0] != null) {
                                    int[] metrics = this.scratchRect;
                                    int selectedFrame = 9;
                                    int extraHeight = getFontHud().getHeight();
                                    if (allItems[item].length > 1) {
                                        selectedFrame = 10;
                                        extraHeight = 2 * getFontHud().getHeight();
                                    }
                                    this.menuPanels[0].getFrameInfo(selectedFrame, metrics);
                                    this.menuPanels[0].paintFrame(g, selectedFrame, -1, 88 - metrics[2] / 2,
                                            itemY - (metrics[3] - extraHeight) / 2, 0);
                                } else {
                                    // Without the sheet, a filled bar 30 px wider than the item's
                                    // widest line is drawn behind each of its lines.
                                    int rectWidth = maxStringWidth + 30;
                                    int y = itemY;
                                    g.setColor(8388608);
                                    for (int j = 0; j < allItems[item].length; j++) {
                                        g.fillRect(boxX - rectWidth / 2, y, rectWidth, itemHeight);
                                        y += itemHeight;
                                    }
                                }
                            // Colour 0 is set again before the text, because the highlight changed
                            // the current colour.
                            g.setColor(0);
                            int currentY = itemY;
                            for (int k = 0; k < allItems[item].length; k++) {
                                // Anchor 17 is HCENTER|TOP, so each line hangs centred below
                                // currentY.
                                getFontHud().drawChars(g, allItems[item][k], boxX, currentY, 17);
                                currentY += itemHeight;
                            }
                            // The next item starts after this item's last line plus one gap.
                            itemY = currentY + this.lineGap;
                        }
                    }
                    boolean hasPrevArrow = false;
                    boolean hasNextArrow = false;
                    // Non-256 lists show both arrows whenever they are truncated. Type 256 shows
                    // the previous arrow only when the selection is above 0, and the next arrow
                    // unless the page reached the last item.
                    if (menuType != 256) {
                        if (truncated) {
                            hasPrevArrow = true;
                            hasNextArrow = true;
                        }
                    } else if (truncated) {
                        if (menu.getSelected() > 0) {
                            hasPrevArrow = true;
                        }
                        if (!reachedEnd) {
                            hasNextArrow = true;
                        }
                    }
                    // Flag 262144 passes a total of 0. paintScrollbar then draws neither the sheet
                    // bar nor the fallback track, and keeps only the fallback arrow labels.
                    if (Flags.hasFlag(262144, menu.getFlags()))
                        allItemCount = 0;
                    paintScrollbar(g, 176, startY, 0, listHeight, hasPrevArrow, hasNextArrow, startIndex, visibleCount, allItemCount);
                    g.setColor(0);
                }
                if (Flags.hasFlag(131072, flags)) {
                    g.setColor(0);
                    // menuLines start one freeHeight plus a gap below listTop, inside the band
                    // layout reserved for them under flag 131072.
                    int linesY = listTop + (this.freeHeight + this.lineGap);
                    drawLines(g, this.menuLines, 0, this.menuLines.length, getFontSmall(), 88, linesY, this.lineGap, 17 | 0x100);
                }
                return;
            }
            case 2:
            case 512: {
                g.setColor(0);
                // Types 2 and 512 page a block of text using the current scroll frame. The title
                // is followed by lineGap here, not padding.
                int listTop = topY + (drawTitle(g, topY, menu.getTitleLines(), flags, false, false) + this.lineGap);
                // A frameIndex of -1 means no frame has been pushed. Otherwise slot 0 of the
                // current frame decides whether an earlier page exists.
                boolean hasPrev = this.frameIndex != -1 && this.frames[this.frameIndex * 7] != 0;
                boolean hasNext = !isLastPage();
                // No more lines are shown than the first item holds, even if getVisibleCount is
                // larger.
                int count = Math.min(menu.getItems()[0].length, getVisibleCount());
                int left = this.margin;
                int textWidth = 176 - (left << 1);
                // When either arrow is shown, the text column narrows by innerGap so the scrollbar
                // can sit at its right edge.
                if (hasPrev || hasNext) {
                    textWidth -= 0 + this.innerGap;
                }
                int fillHeight = this.freeHeight;
                int centerY = listTop + fillHeight / 2;
                int first = getFirstVisible();
                // Anchor 3 is HCENTER|VCENTER, so the visible lines are centred on the middle of
                // the free area and on the narrowed column.
                drawLines(g, menu.getItems()[0], first, first + count, getFontSmall(), left + textWidth / 2, centerY, this.lineGap, 3);
                int total;
                if (Flags.hasFlag(262144, flags)) {
                    total = 0;
                } else {
                    // The total comes from slot 4 of the current frame, so this path expects
                    // layout to have pushed a frame for the screen.
                    total = this.frames[this.frameIndex * 7 + 4];
                }
                paintScrollbar(g, left + textWidth + this.innerGap, listTop, 0, fillHeight, hasPrev, hasNext, first, count, total);
                return;
            }
            case 32:
            case 64: {
                // textTop leaves two adjustX(384, 384) insets plus the small-font height of every
                // text line above the bottom edge.
                int textTop = 208 - 2 * adjustX(384, 384) - getFontSmall().getHeight() * menu.getItems()[0].length;
                int bgColor;
                Image image;
                // Only type 64 supplies an image. Both types use the same fill colour.
                if (type == 64) {
                    bgColor = 16777215;
                    image = this.licensorImage;
                } else {
                    bgColor = 16777215;
                    image = null;
                }
                g.setColor(bgColor);
                g.fillRect(0, 0, 176, 208);
                if (image != null) {
                    g.drawImage(image, 88, 104, 3);
                }
                // Type 64 also fills a band from textTop to the bottom edge before any text is
                // drawn over it.
                if (type == 64) {
                    g.setColor(0);
                    g.fillRect(0, textTop, 176, 208 - textTop);
                }
                // Text appears only while blinkTextShown is true. The fills and image above are
                // drawn either way.
                if (this.blinkTextShown) {
                    int textY = textTop + adjustX(384, 384);
                    g.setColor(0);
                    int first = getFirstVisible();
                    drawLines(g, menu.getItems()[0], first, first + getVisibleCount(), getFontSmall(), 88, textY, this.lineGap, 17);
                }
                return;
            }
            case 128: {
                // The image is centred halfway between topY and the bottom edge.
                int imageY = (topY + 208) / 2;
                g.drawImage(getCenterImage(), 88, imageY, 3);
                getCenterImage().getHeight();
                if (this.blinkTextShown) {
                    g.setColor(0);
                    // The text block starts one adjustX inset plus the small-font height of all
                    // its lines above the bottom edge. Anchor 17 draws each line downward from
                    // there.
                    int textY = 208 - adjustX(384, 384) - getFontSmall().getHeight() * menu.getItems()[0].length;
                    int first = getFirstVisible();
                    drawLines(g, menu.getItems()[0], first, first + getVisibleCount(), getFontSmall(), 88, textY, this.lineGap, 17);
                    return;
                }
                break;
            }
            // Type 1024 draws each item over frames of menuPanels[1] with an icon from
            // menuPanels[i + 1]. menuPanels therefore needs more entries than the menu has items.
            case 1024: {
                int listTop = topY + drawTitle(g, topY, menu.getTitleLines(), flags, false, false) + this.padding;
                if (menu.getItems() != null) {
                    int listHeight = this.freeHeight;
                    int startY = listTop;
                    int itemHeight = getFontSmall().getHeight();
                    int allItemCount = 0;
                    int[] metrics = this.scratchRect;
                    int[] panelBuffs = this.spareRect;
                    this.menuPanels[1].getFrameInfo(2, metrics);
                    int frameHeight = metrics[3];
                    int spacing = adjustX(112, 112);
                    int outlineHeight = frameHeight + spacing;
                    char[][][] allItems = menu.getItems();
                    int fitHeight = 0;
                    int totalHeight = 0;
                    int keyWidth = 0;
                    // allItemCount counts only the leading items whose summed height (items plus
                    // spacing) fits listHeight. totalHeight keeps the full height for the
                    // scrollbar test below.
                    for (int k = 0; k < allItems.length; k++) {
                        for (int b = 0; b < allItems[k].length; b++)
                            keyWidth = Math.max(keyWidth, getFontMain().measure(allItems[k][b]));
                        totalHeight += frameHeight + (k > 0 ? spacing : 0);
                        if (totalHeight <= listHeight) {
                            fitHeight = totalHeight;
                            allItemCount = k + 1;
                        }
                    }
                    // keyWidth is the widest line of any item in the main font. It centres one
                    // shared text column inside frame 2, offset by that frame's entry 0.
                    int startX = 88 + metrics[0] + (metrics[2] - keyWidth) / 2;
                    int itemY = startY + (listHeight - fitHeight) / 2;
                    int windowStart = 0;
                    // The window puts the selection in its middle and is clamped so it ends at the
                    // last item. For example, 5 items, 2 rows and selection 4 give 4 - 1 = 3, so
                    // items 3 and 4 are shown.
                    if (menu.getSelected() >= allItemCount / 2)
                        windowStart = menu.getSelected() - allItemCount / 2;
                    if (windowStart + allItemCount > allItems.length)
                        windowStart = allItems.length - allItemCount;
                    this.menuPanels[1].getFrameInfo(8, panelBuffs);
                    // Label mode 0 gives drawText the menu's label on the next paint. Any other
                    // mode clears it.
                    if (menu.getLabelMode() == 0) {
                        this.textChars = menu.getLabel();
                    } else {
                        this.textChars = null;
                    }
                    for (int i = windowStart; i < windowStart + allItemCount; i++) {
                        boolean selected = (menu.getSelected() == i);
                        g.setColor(0);
                        SpriteSheet itemPanel = this.menuPanels[1];
                        SpriteSheet iconPanel = this.menuPanels[i + 1];
                        // Items with ids other than 0 or 1 draw nothing but still take a row.
                        if (menu.getItemId(i) == 0) {
                            iconPanel.paintFrame(g, 0, -1, 88, itemY, 0);
                            if (selected) {
                                itemPanel.paintFrame(g, 2, -1, 88, itemY, 0);
                            } else {
                                itemPanel.paintFrame(g, 3, -1, 88, itemY, 0);
                            }
                            // The item's lines are centred on the middle of frame 2's height.
                            // Anchor 6 is LEFT|VCENTER, so each line is vertically centred on
                            // textY.
                            int textY = itemY + metrics[3] / 2 - (allItems[i].length - 1) * itemHeight / 2;
                            for (int j = 0; j < allItems[i].length; j++) {
                                getFontMain().drawChars(g, allItems[i][j], startX, textY, 6);
                                textY += itemHeight;
                            }
                        } else if (menu.getItemId(i) == 1) {
                            iconPanel.paintFrame(g, 1, -1, 88, itemY, 0);
                            itemPanel.paintFrame(g, 5, -1, 88, itemY, 0);
                            if (selected) {
                                itemPanel.paintFrame(g, 2, -1, 88, itemY, 0);
                            } else {
                                itemPanel.paintFrame(g, 3, -1, 88, itemY, 0);
                            }
                            int textY = itemY + metrics[3] / 2 - (allItems[i].length - 1) * itemHeight / 2;
                            for (int j = 0; j < allItems[i].length; j++) {
                                getFontSmall().drawChars(g, allItems[i][j], startX, textY, 6);
                                textY += itemHeight;
                            }
                        }
                        // Every row advances by frame height plus spacing, including rows whose id
                        // draws nothing.
                        itemY += outlineHeight;
                    }
                    // The scrollbar appears only when the whole list is taller than the area, and
                    // then always with both arrows.
                    if (totalHeight > listHeight)
                        paintScrollbar(g, 176, startY, 0, listHeight, true, true, windowStart, allItemCount, allItems.length);
                }
                return;
            }
            case 2048:
                return;
            // Type 4096 draws a title with both arrows, a ruled box of rows each ending in a
            // counter, and a description of the selected item in a band at the bottom.
            case 4096: {
                int listTop = topY + drawTitle(g, topY, menu.getTitleLines(), flags, true, true) + this.padding;
                int fillHeight = this.freeHeight;
                // The buffer is cleared before frame 40's info is read into it. Entry 3 of that
                // info sets the minimum row height.
                int[] counterMetrics = this.scratchRect;
                for (int i = 0; i < 4; i++)
                    counterMetrics[i] = 0;
                this.menuPanels[0].getFrameInfo(40, counterMetrics);
                int y = listTop + this.padding;
                int boxX = this.margin;
                char[][][] items = menu.getItems();
                int fullCount = items.length;
                int lineHeight = getFontSmall().getHeight();
                // Rows get two text lines when the item array is shorter than the menu's line
                // count.
                int textHeight = fullCount < menu.getLineCount() ? lineHeight * 2 : lineHeight;
                // Row height is the larger of the text height and the counter frame height, plus
                // padding.
                int minRowHeight = (textHeight > counterMetrics[3] ? textHeight : counterMetrics[3]) + this.padding;
                int selection = menu.getSelected();
                int boxWidth = 176 - 2 * this.margin;
                // The description text id is the selection plus 67. It is wrapped to the box width
                // in the small font.
                char[][] desc = MenuBase2.buildLines(getFontSmall(), TextData.getString(selection + 67), boxWidth, null);
                // A band of rankDescLines small-font lines is reserved at the bottom of the free
                // area for the description.
                int titleHeight = this.rankDescLines * lineHeight;
                int descHeight = desc.length * lineHeight;
                // freeH is the height left for the row box after the description band, one gap and
                // padding above and below.
                int freeH = fillHeight - titleHeight - this.lineGap - 2 * this.padding;
                // The description is centred in its band but never starts above 1 px below the row
                // box. For example, listTop 40, fillHeight 140, band 30, description 20 and
                // padding 4 give max(155, 44 + 101) = 155.
                int textY = Math.max(listTop + fillHeight - titleHeight + (titleHeight - descHeight) / 2, y + freeH + 1);
                drawLines(g, getFontSmall(), desc, 0, 88, textY, 17);
                int tentativeTotal = fullCount * minRowHeight + 4;
                int shownRows = fullCount;
                // Rows that do not fit are cut to the count that fits. rowHeight then spreads freeH
                // over the shown rows. For example, freeH 124, row 24 and 10 items give 244 >=
                // 124, so 5 rows of (120/5) = 24 px.
                if (tentativeTotal >= freeH) {
                    shownRows = (freeH - 4) / minRowHeight;
                }
                int rowHeight = (freeH - 4) / shownRows;
                // The remainder of the integer division is split so the box is centred in freeH.
                int rowY = y + (freeH - shownRows * rowHeight - 4) / 2;
                int frameHeight = shownRows * rowHeight + 4;
                for (int i = 0; i < shownRows; i++) {
                    g.setColor(11976694);
                    g.drawLine(boxX + 2, rowY + 2 + i * rowHeight, boxX + boxWidth - 4, rowY + 2 + i * rowHeight);
                }
                drawRoundFrame(g, boxX, rowY, boxWidth, frameHeight);
                // Content inside the box is inset by the 2 px border, so the usable width shrinks
                // by 4.
                int highlightX = boxX + 2;
                rowY += 2;
                int textX = boxX + this.margin;
                boxWidth -= 4;
                int scrollOffset = 0;
                // The rows form a window around the selection, clamped to the end of the list. For
                // example, 10 items, 5 rows and selection 8 give 6, which is clamped to 5, so rows
                // 5 to 9 are shown.
                if (selection >= shownRows / 2)
                    scrollOffset = selection - shownRows / 2;
                if (scrollOffset + shownRows > items.length)
                    scrollOffset = items.length - shownRows;
                for (int row = scrollOffset; row < scrollOffset + shownRows; row++) {
                    int itemIndex = row % items.length;
                    g.setColor(11976694);
                    int rowTextY = rowY + rowHeight / 2 - items[itemIndex].length * lineHeight / 2;
                    // The filled highlight is drawn only when the main and small fonts are the
                    // same object. Otherwise the selected row stands out by being drawn in the
                    // main font.
                    if (getFontMain() == getFontSmall() && selection == itemIndex) {
                        g.setColor(2065488);
                        g.fillRect(highlightX, rowY + 1, boxWidth, rowHeight - 1);
                    }
                    drawLines(g, selection == itemIndex ? getFontMain() : getFontSmall(), items[itemIndex], 0, textX, rowTextY, 20);
                    // The counter is drawn as active unless the item id is 1, and it shows that
                    // item's entry in levelValues.
                    paintCounter(g, rowY, rowHeight, counterMetrics, menu.getItemId(itemIndex) != 1, selection == itemIndex, this.levelValues[itemIndex]);
                    rowY += rowHeight;
                }
                paintScrollbar(g, 176, listTop, 0, fillHeight, true, true, scrollOffset, shownRows, fullCount);
                return;
            }
            // Type 8192 draws up to three cards, each with a best score on the right, item lines
            // and a five-slot star row.
            case 8192: {
                int listTop = topY + drawTitle(g, topY, menu.getTitleLines(), flags, true, true) + this.padding;
                if (menu.getItems() != null) {
                    int fillHeight = this.freeHeight;
                    int listY = listTop;
                    int lineHeight = getFontHud().getHeight();
                    // A card holds two HUD lines, one gap and a 1 px separator.
                    int cardHeight = lineHeight + this.lineGap + lineHeight + 1;
                    int listHeight = fillHeight - 2 * this.padding;
                    int listWidth = 176 - 2 * this.margin;
                    // Three cards plus the 4 px border must fit, or fewer cards are shown. For
                    // example, a 27 px card and listHeight 70 give 85 >= 70, so (70 - 4)/27 = 2
                    // cards.
                    int fullHeight = cardHeight * 3 + 4;
                    int visibleCards = 3;
                    if (fullHeight >= listHeight)
                        visibleCards = (listHeight - 4) / cardHeight;
                    // Each card's inner height shares the space left after the 4 px border and the
                    // 1 px separators. It is capped at cardHeight + 2*padding.
                    int cardHeightInner = (listHeight - 4 - visibleCards) / visibleCards;
                    if (cardHeightInner > cardHeight + 2 * this.padding)
                        cardHeightInner = cardHeight + 2 * this.padding;
                    // The box holds each card's inner height plus its 1 px separator, plus the 4
                    // px border.
                    int frameHeight = visibleCards * (cardHeightInner + 1) + 4;
                    int rowY = listY + this.padding + (listHeight - frameHeight) / 2;
                    int cardX = this.margin;
                    drawRoundFrame(g, cardX, rowY, listWidth, frameHeight);
                    rowY += 2;
                    cardX += 2;
                    listHeight -= 4;
                    listWidth -= 4;
                    char[][][] items = menu.getItems();
                    int startIndex;
                    // When all three cards fit, the list starts at card 0. Otherwise it starts at
                    // the selection and the modulo wraps past the last item.
                    if (visibleCards != 3) {
                        startIndex = menu.getSelected();
                    } else {
                        startIndex = 0;
                    }
                    for (int card = startIndex; card < startIndex + visibleCards; card++) {
                        int idx = card % items.length;
                        g.setColor(11976694);
                        // Every card gets a separator under it except the last one when all three
                        // are shown.
                        if (card != startIndex + visibleCards - 1 || visibleCards != 3) {
                            g.drawLine(cardX, rowY + (cardHeightInner + 1), cardX + listWidth, rowY + (cardHeightInner + 1));
                        }
                        int textX = cardX + this.innerGap;
                        // Anchor 10 is RIGHT|VCENTER. The score's right edge sits as far from the
                        // right screen edge as textX is from the left.
                        getFontBig().drawString(g, "" + this.bestScores[idx], 176 - textX, rowY + cardHeightInner / 2, 10);
                        int textY = rowY + cardHeightInner / 2;
                        // The first line is bottom-anchored (36 is BOTTOM|LEFT) at the card's
                        // middle. Each later line moves down one HUD line.
                        for (int j = 0; j < items[idx].length; j++) {
                            if (j > 0) {
                                textY += lineHeight;
                            }
                            getFontHud().drawChars(g, items[idx][j], textX, textY, 36);
                        }
                        int starsY = textY + this.lineGap;
                        // The stars start one gap below the last text line's anchor point.
                        paintStars(g, this.bestStars[idx], textX, starsY, 20);
                        rowY += cardHeightInner + 1;
                    }
                    if (fullHeight > listHeight)
                        paintScrollbar(g, 176, listY, 0, fillHeight, true, true, startIndex, visibleCards, 3);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * With the sheet, the screen is cleared and frame 17 is centred on it. Otherwise the screen is
     * cleared and filled with 2 px gradient bands.
     */
    public final void drawMenuBackground(Graphics g) {
        if (this.menuPanels[0] != null) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            int[] buttonMetrics = this.scratchRect;
            this.menuPanels[0].getFrameInfo(17, buttonMetrics);
            this.menuPanels[0].paintFrame(g, 17, -1, 88 - buttonMetrics[2] / 2, 104 - buttonMetrics[3] / 2, 0);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        int skyHeight = 104;
        // gradient bands drawn symmetrically from the top and bottom edges
        for (int i = 0; i < skyHeight; i += 2) {
            // The blend weight runs from 0 up to 254 out of 256. For example, i = 52 gives
            // 256*52/104 = 128.
            int skyColor = 256 * i / skyHeight;
            int groundColor = 8323072 & 0xFF00FF;
            g.setColor((0 + (skyColor * 0 >> 8) & 0xFF00FF) << 8 | groundColor + ((0 - groundColor) * skyColor >> 8) & 0xFF00FF);
            // Each band colour is painted at row i and mirrored at 208 - i - 2, so both edges
            // match and the bands meet at the middle.
            g.fillRect(0, i, 176, 2);
            g.fillRect(0, 208 - i - 2, 176, 2);
        }
    }

    /**
     * Draws a counter row at vertical position top with the given height, using the icon frame size
     * in iconMetrics. It returns the horizontal space left of the number. With g null only the frame
     * paints are skipped, so wrapText can measure.
     */
    private int paintCounter(Graphics g, int top, int height, int[] iconMetrics, boolean active, boolean selected, int value) {
        // Elements are laid out right to left from 176 minus both margins. The icon comes first,
        // then frame 42 one margin to its left, then the number innerGap left of that, drawn with
        // anchor 10 (RIGHT|VCENTER).
        int sideMargins = this.margin + this.margin;
        int right = 176 - sideMargins;
        int iconX = right - iconMetrics[2];
        int centerY = top + (height - iconMetrics[3]) / 2;
        if (g != null) {
            if (active) {
                this.menuPanels[0].paintFrame(g, 40, -1, iconX, centerY, 0);
            } else {
                this.menuPanels[0].paintFrame(g, 39, -1, iconX, centerY, 0);
            }
        }
        int[] dims = this.spareRect;
        this.menuPanels[0].getFrameInfo(42, dims);
        int elemX = iconX - (this.margin + dims[2]);
        int elemY = top + (height - dims[3]) / 2;
        if (g != null)
            this.menuPanels[0].paintFrame(g, 42, -1, elemX, elemY, 0);
        int textX = elemX - this.innerGap;
        int textY = top + height / 2;
        if (selected) {
            // The selected row draws the number in the main font, but the returned width is always
            // measured with the small font.
            getFontMain().drawString(g, value + "", textX, textY, 10);
        } else {
            getFontSmall().drawString(g, value + "", textX, textY, 10);
        }
        // remaining width left of the counter
        return textX - getFontSmall().measure((value + "").toCharArray()) - sideMargins;
    }

    /**
     * Draws five star slots: filled frame 42 for the first stars slots and frame 41 for the rest.
     * Without the sheet, filled slots draw "*" spaced by the width of "W". The row is first moved
     * from the given anchor to its top-left corner. A value of 0 or less leaves every slot empty,
     * and 5 or more fills them all.
     */
    public final void paintStars(Graphics g, int stars, int anchorX, int anchorY, int anchor) {
        int letterWidth = getFontHud().measure("W".toCharArray());
        int[] starFrameInfo = this.scratchRect;
        if (this.menuPanels[0] != null) {
            this.menuPanels[0].getFrameInfo(42, starFrameInfo);
            anchorX = alignX(anchorX, 5 * starFrameInfo[2], anchor);
            anchorY = alignY(anchorY, starFrameInfo[3], anchor);
        } else {
            anchorX = alignX(anchorX, letterWidth * 5, anchor);
            anchorY = alignY(anchorY, letterWidth, anchor);
        }
        for (int i = 0; i < 5; i++) {
            if (this.menuPanels[0] != null) {
                if (i <= stars - 1) {
                    this.menuPanels[0].paintFrame(g, 42, -1, anchorX + i * starFrameInfo[2], anchorY, 0);
                } else {
                    this.menuPanels[0].paintFrame(g, 41, -1, anchorX + i * starFrameInfo[2], anchorY, 0);
                }
            } else {
                getFontMain().drawString(g, i <= stars - 1 ? "*" : "", anchorX + i * letterWidth, anchorY, 20);
            }
        }
    }

    /**
     * Turns an anchored x into a left edge: HCENTER (1) subtracts half the width, RIGHT (8)
     * subtracts all of it, and LEFT leaves x unchanged. For example, x 88, width 40 and anchor 17
     * give 68.
     */
    private static int alignX(int x, int w, int anchor) {
        if ((anchor & 0x1) != 0) {
            x -= w / 2;
        } else if ((anchor & 0x8) != 0) {
            x -= w;
        }
        return x;
    }

    /**
     * Turns an anchored y into a top edge: VCENTER (2) subtracts half the height and BOTTOM (32)
     * all of it.
     */
    private static int alignY(int y, int h, int anchor) {
        if ((anchor & 0x2) != 0) {
            y -= h / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= h;
        }
        return y;
    }

    /**
     * Fills the interior, inset 2 px, under a clip saved and restored with pushClip and popClip.
     * The fill is tiles of frame 43 from game.menuPanels[0] when that exists, or diagonal hatching
     * otherwise. Two rounded outlines are drawn on top, and the method returns 2.
     */
    public final int drawRoundFrame(Graphics g, int x, int y, int w, int h) {
        int innerH = h - 2;
        int innerW = w - 2;
        int innerY = y + 2;
        int innerX = x + 2;
        if (this.game.menuPanels[0] != null) {
            int[] metrics = this.scratchRect;
            this.game.menuPanels[0].getFrameInfo(43, metrics);
            pushClip(g);
            g.clipRect(innerX, innerY, innerW, innerH);
            // The <= bounds add one extra row and column so partial tiles reach the edges, and the
            // clip trims the overflow. For example, an inner width of 100 with 16 px tiles paints
            // 7 columns.
            for (int row = 0; row <= innerH / metrics[3]; row++) {
                for (int col = 0; col <= innerW / metrics[2]; col++) {
                    this.game.menuPanels[0].paintFrame(g, 43, -1, innerX + col * metrics[2], innerY + row * metrics[3], 0);
                }
            }
            popClip(g);
        } else {
            pushClip(g);
            g.clipRect(innerX, innerY, innerW, innerH);
            g.setColor(11970970);
            // Starting at -innerH makes the 45-degree lines also cover the lower-left corner. A
            // step of 2 leaves alternate pixels empty.
            for (int i = -innerH; i < innerW; i += 2) {
                g.drawLine(innerX + i, innerY, innerX + i + innerH, innerY + innerH);
            }
            popClip(g);
        }
        int arc = GameObject.scaleY(10);
        g.setColor(9675250);
        for (int i = 0; i < 1; i++)
            g.drawRoundRect(x, y, w, h, arc, arc);
        g.setColor(11976694);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, arc, arc);
        return 2;
    }

    /**
     * With the sheet, nothing is drawn unless there is an arrow and a nonzero total. The bar frame
     * 12 is then centred on the bottom screen edge, with overlays 14 for next and 13 for previous,
     * and the position arguments are not used. Without the sheet, text labels mark the arrows at
     * the top and bottom of the given column, with a track and thumb between them.
     */
    private void paintScrollbar(Graphics g, int x, int y, int width, int height, boolean hasPrev, boolean hasNext, int start, int count, int total) {
        if (this.menuPanels[0] != null) {
            if ((hasPrev || hasNext) && total != 0) {
                int[] metrics = this.scratchRect;
                this.menuPanels[0].getFrameInfo(12, metrics);
                int frameY = 208 - metrics[3];
                int frameX = (176 - metrics[2]) / 2;
                this.menuPanels[0].paintFrame(g, 12, -1, frameX, frameY, 0);
                if (hasNext)
                    this.menuPanels[0].paintFrame(g, 14, -1, frameX, frameY, 0);
                if (hasPrev)
                    this.menuPanels[0].paintFrame(g, 13, -1, frameX, frameY, 0);
                return;
            }
        } else {
            if (hasPrev)
                getFontSmall().drawChars(g, getDefaultLabel(), x, y, 20);
            if (hasNext)
                getFontSmall().drawChars(g, getWarnLabel(), x, y + height, 36);
            if ((hasPrev || hasNext) && total != 0) {
                int arrowHeight = getFontSmall().getHeight();
                int trackTop = y + arrowHeight;
                int trackHeight = height - (arrowHeight << 1);
                g.setColor(0);
                g.fillRoundRect(x, trackTop, width, trackHeight, width, width);
                g.setColor(16777215);
                // The thumb spans start to start + count out of total along the track. For
                // example, a track of 80, start 5, count 10 and total 20 place it 20 px down and
                // 40 px tall.
                int thumbTop = trackTop + trackHeight * start / total;
                g.fillRoundRect(x, thumbTop, width, trackTop + trackHeight * (start + count) / total - thumbTop, width, width);
            }
        }
    }

    /**
     * Wraps text to a width that depends on the screen. Screen 10 measures the space left beside
     * a counter sized for the value 99.
     */
    public final char[][] wrapLines(char[] text, char[][] args, int flags, int screenId, int itemId, boolean isTitle) {
        // Titles get the width minus four margins in the HUD font. Flag 65536 or itemId -1 gives
        // the full width inside two margins. Other texts leave innerGap for a scrollbar. Screens
        // 17 to 19 wrap in the small font.
        boolean wideText = Flags.hasFlag(65536, flags);
        int width;
        BitmapFont font;
        if (isTitle) {
            width = 176 - 4 * this.margin;
            font = getFontHud();
        } else if (screenId == 10) {
            font = getFontSmall();
            width = paintCounter(null, 0, font.getHeight(), this.scratchRect, true, true, 99);
        } else {
            if (wideText || itemId == -1) {
                width = 176 - 2 * this.margin;
            } else {
                width = 176 - 2 * this.margin - this.innerGap;
            }
            if (screenId == 17 || screenId == 18 || screenId == 19) {
                font = getFontSmall();
            } else {
                font = getFontHud();
            }
        }
        // buildLines wraps text to the chosen width and font and receives args with it.
        return MenuBase2.buildLines(font, text, width, args);
    }

    /**
     * end is clamped to the array length.
     */
    private static int drawLines(Graphics g, char[][] lines, int start, int end, BitmapFont font, int x, int y, int lineGap, int anchor) {
        if (end > lines.length)
            end = lines.length;
        // Only the horizontal anchor bits are passed on. The vertical bits are applied here by
        // shifting y by the block height, and every line is then drawn TOP-anchored.
        int hAnchor = anchor & 0xD;
        int vAnchor = anchor & 0x32;
        int lineStep = font.getHeight() + lineGap;
        // The block height counts every line step but no trailing gap. For example, 3 lines of 10
        // px with gap 2 give 34, and VCENTER moves the start up 17.
        int totalHeight = (end - start) * lineStep - lineGap;
        if (vAnchor == 32) {
            y -= totalHeight;
        } else if (vAnchor == 2) {
            y -= totalHeight / 2;
        }
        for (int i = start; i < end; i++) {
            font.drawChars(g, lines[i], x, y, hAnchor | 16);
            y += lineStep;
        }
        return totalHeight;
    }

    /**
     * Draws the title lines at y and returns the height they take, or 0 when titleLines is null.
     */
    public final int drawTitle(Graphics g, int y, char[][] titleLines, int flags, boolean ltArrow, boolean rtArrow) {
        int startY = y;
        SpriteSheet sheet = this.menuPanels[0];
        int height;
        if (titleLines != null) {
            // Flag 32768 draws plain centred lines, and the returned height counts the line
            // heights without the gaps between them.
            if (Flags.hasFlag(32768, flags)) {
                for (int i = 0; i < titleLines.length; i++) {
                    if (i > 0)
                        startY += getFontHud().getHeight() + this.lineGap;
                    getFontHud().drawChars(g, titleLines[i], 88, startY, 17);
                }
                height = titleLines.length * getFontHud().getHeight();
            } else if (this.menuPanels[0] != null) {
                int[] metrics = this.scratchRect;
                int ninePatchBorderX;
                int ninePatchTopBottomBorderY;
                int ninePatchRightBorderX;
                int topCenterY;
                // Multi-line titles use banner frame 2 and border frames 6, 4 and 8. Single lines
                // use frame 1 and border frames 5, 3 and 7. matchFrame fills spareRect, and its
                // entry 1 becomes the y of the border strip.
                if (titleLines.length > 1) {
                    ninePatchBorderX = 6;
                    ninePatchTopBottomBorderY = 4;
                    ninePatchRightBorderX = 8;
                    sheet.getFrameInfo(2, metrics);
                    sheet.paintFrame(g, 2, -1, 88 - metrics[2] / 2, y, 0);
                    sheet.matchFrame(this.spareRect, 2, 24);
                    topCenterY = this.spareRect[1];
                } else {
                    ninePatchBorderX = 5;
                    ninePatchTopBottomBorderY = 3;
                    ninePatchRightBorderX = 7;
                    sheet.getFrameInfo(1, metrics);
                    sheet.paintFrame(g, 1, -1, 88 - metrics[2] / 2, y, 0);
                    sheet.matchFrame(this.spareRect, 1, 23);
                    topCenterY = this.spareRect[1];
                }
                // spareRect is reused for the border metrics here, after topCenterY has already
                // been copied out of it.
                int[] borderMetrics = this.spareRect;
                sheet.getFrameInfo(ninePatchBorderX, borderMetrics);
                int width = 0;
                for (int i = 0; i < titleLines.length; i++) {
                    if (width < getFontHud().measure(titleLines[i]))
                        width = getFontHud().measure(titleLines[i]);
                }
                int tileSize = borderMetrics[2];
                // Whole tiles cover the width of the widest title line from its left edge. One
                // more tile, aligned to the right edge, covers the remainder. Left and right caps
                // then go just outside that width.
                int centerCount = width / tileSize;
                for (int j = 0; j < centerCount; j++)
                    sheet.paintFrame(g, ninePatchBorderX, -1, 88 - width / 2 + j * tileSize, topCenterY, 0);
                sheet.paintFrame(g, ninePatchBorderX, -1, 88 + width / 2 - tileSize, topCenterY, 0);
                sheet.getFrameInfo(ninePatchTopBottomBorderY, borderMetrics);
                int capWidth = borderMetrics[2];
                int boundaryHeight = borderMetrics[3];
                sheet.paintFrame(g, ninePatchTopBottomBorderY, -1, 88 - width / 2 - capWidth, topCenterY, 0);
                sheet.paintFrame(g, ninePatchRightBorderX, -1, 88 + width / 2, topCenterY, 0);
                startY = topCenterY + boundaryHeight / 2;
                drawLines(g, getFontHud(), titleLines, 0, 88, startY, 3);
                // The returned height is the banner frame's extent, not the text height.
                height = metrics[3] + metrics[1];
            } else {
                int align;
                // Without the sheet, flag 16384 changes the extra anchor bits combined with 0x11
                // for each line. Here the returned height does include the gaps between lines.
                if (Flags.hasFlag(16384, flags)) {
                    align = 0;
                } else {
                    align = 384;
                }
                for (int i = 0; i < titleLines.length; i++) {
                    if (i > 0)
                        startY += getFontHud().getHeight() + this.lineGap;
                    getFontHud().drawChars(g, titleLines[i], 88, startY, 0x11 | align);
                }
                height = titleLines.length * getFontHud().getHeight() + (titleLines.length - 1) * this.lineGap;
            }
            // Arrows sit outside the width of the first title line only. With the sheet, the gap
            // also includes frame 3's width, and the arrows are raised half a HUD line from
            // startY.
            if (ltArrow || rtArrow) {
                if (this.menuPanels[0] != null) {
                    int nameWidth = getFontHud().measure(titleLines[0]);
                    int[] metrics = this.spareRect;
                    sheet.getFrameInfo(15, metrics);
                    int[] metrics2 = this.scratchRect;
                    sheet.getFrameInfo(3, metrics2);
                    int left = (176 - nameWidth) / 2 - metrics[2] - metrics2[2] - this.innerGap;
                    int right = (nameWidth + 176) / 2 + metrics2[2] + this.innerGap;
                    int y2 = startY - getFontHud().getHeight() / 2;
                    if (ltArrow)
                        sheet.paintFrame(g, 15, -1, left, y2, 0);
                    if (rtArrow)
                        sheet.paintFrame(g, 16, -1, right, y2, 0);
                } else {
                    // Without the sheet, the arrows are the characters U+2190 and U+2192, placed
                    // one "W" width plus innerGap outside the title line.
                    this.arrowTicks++;
                    int nameWidth = getFontHud().measure(titleLines[0]);
                    int w = getFontHud().measure("W".toCharArray());
                    int left = (176 - nameWidth) / 2 - w - this.innerGap;
                    int right = (nameWidth + 176) / 2 + w + this.innerGap;
                    if (ltArrow)
                        getFontHud().drawString(g, "\u2190", left, startY, 17);
                    if (rtArrow)
                        getFontHud().drawString(g, "\u2192", right, startY, 17);
                }
            }
        } else {
            height = 0;
        }
        return height;
    }

    /**
     * Called by paintMenu with y 0 when flag 32768 is set. The height it returns shifts the rest
     * of the screen down.
     */
    public abstract int paintExtra(Graphics g, int y);

    /**
     * paintMenu draws this image centred for type 128 only.
     */
    protected abstract Image getCenterImage();
}
