/*
 * Draws one modal message surface at a time from static state: a list of wrapped items with icons
 * (showList, then addItem), a titled text panel (showPanel) or a bordered box (showBox). The panel
 * and box are filled by showText. init must run first. Each show call starts from reset, lays out
 * its geometry and sets RecordStorage.dirty so the next paint redraws. paint draws the current
 * mode and clears that flag, while scroll turns pages or copies the focused item from
 * RecordStorage.selectedIndex. Arrow visibility and item bottoms recorded during paint feed
 * hitTest, so hit results describe the last painted frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessagePanel {
    /**
     * Mode codes: -1 before any show call, 0 after reset (paint draws nothing), 1 list, 2 panel, 3
     * box; paint switches on this value.
     */
    private static int mode = -1;
    /**
     * Layout code passed as align or layout; 1 centres list text and titles without an icon, and
     * list text gets a centre anchor for any nonzero value.
     */
    private static int style = 0;
    private static int itemCount = 0;
    /**
     * Copied from RecordStorage.selectedIndex by scroll; list painting scrolls to keep this item
     * in view.
     */
    private static int focusIndex = 0;
    public static int selectionWidth = 0;
    private static Font titleFont;
    private static Font bodyFont;
    private static ImageFont titleStyle;
    private static ImageFont bodyStyle;
    private static Image titleImage;
    private static String[] titleLines;
    private static Image[] itemImages;
    /**
     * Largest icon height and width among the icons added so far; they size list rows and the icon
     * column.
     */
    private static int maxImageHeight;
    private static int imageMaxWidth;
    private static String[][] itemLines;
    /**
     * The align argument of addItem per item; kind 2 picks palette[5] as the text colour.
     */
    private static int[] itemKinds;
    /**
     * Per item, the y just below its last drawn row in the last list paint, or 0 if none of its
     * rows were drawn; hitTest reads these.
     */
    private static int[] itemBottoms;
    /**
     * Output of showText as pages of lines; a line of the form "img=k" refers to inlineImages[k].
     */
    private static String[][] pages;
    /**
     * Pixels kept free at the bottom of the screen by setTitle and by the title image placement in
     * drawTitle.
     */
    private static int bottomReserve;
    /**
     * Wrap width for showText; reset sets it to -1, so showText needs showBox or showPanel first.
     */
    private static int textWidth = -1;
    private static int originX = -1;
    private static int originY = -1;
    private static int width = -1;
    private static int height = -1;
    private static int titleHeight = -1;
    private static int titleY = -1;
    /**
     * Box mode fills and outlines the box only when this is nonzero.
     */
    private static int fillFlag = -1;
    /**
     * Box text, fill and border colours in that order; -1 means use the palette default.
     */
    private static int[] customColors = new int[3];
    /**
     * Both arrow flags are set while painting and gate the arrow zones in hitTest.
     */
    private static boolean upArrowVisible = false;
    private static boolean downArrowVisible = false;
    /**
     * These fields, with selectionWidth, keep the raw, unclamped arguments of the last showBox
     * made while RecordStorage.getLevel() is 1.
     */
    public static int selectionX = 0;
    public static int selectionY = 0;
    public static int selectionHeight = 0;
    public static int selectionFill = 0;
    public static int selectionLayout = 0;
    public static int[] selectionColors;
    /**
     * Set by showBox at level 1 and cleared by reset only at level 1.
     */
    public static boolean confirmed = false;
    public static String lastText;
    private static Image arrowImage;
    /**
     * True when the text shows its last page: one page only, or scroll reached the final page.
     */
    private static boolean atEnd = false;
    /**
     * Start time in milliseconds of the multi-line title animation; 0 means it starts on the next
     * drawn frame.
     */
    private static long animStart = 0;
    private static boolean paged;
    private static int[] palette;
    private static int pageIndex;
    private static boolean titleOnly;
    /**
     * Images referenced by "img=k" lines; every wrap call replaces this array with the images of
     * the text it just wrapped.
     */
    private static Image[] inlineImages;

    public static void init(int[] palette) {
        // Must run before any show call, since wrapping and painting use these styles and the
        // palette.
        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        titleStyle = new ImageFont(null, null, titleFont);
        bodyStyle = new ImageFont(null, null, bodyFont);
        MessagePanel.bottomReserve = 20;
        MessagePanel.palette = palette;
        // arrowImage is a strip of 24-pixel cells that drawUpArrow and drawArrow clip from.
        arrowImage = ResourceLoader.loadImage(1);
        RecordStorage.dirty = true;
    }

    /**
     * Empties the shared layout and sets mode 0 so paint draws nothing until a show call picks a
     * mode; every show call starts here.
     */
    private static void reset() {
        mode = 0;
        titleLines = null;
        atEnd = false;
        pageIndex = 0;
        focusIndex = 0;
        itemCount = 0;
        titleImage = null;
        itemImages = null;
        maxImageHeight = 0;
        imageMaxWidth = 0;
        inlineImages = null;
        itemLines = null;
        itemKinds = null;
        itemBottoms = null;
        pages = null;
        upArrowVisible = false;
        textWidth = -1;
        originX = -1;
        originY = -1;
        width = -1;
        height = -1;
        titleHeight = -1;
        titleY = -1;
        fillFlag = -1;
        for (int i = 0; i < customColors.length; i++) {
            customColors[i] = -1;
        }

        paged = false;
        // At other levels a confirmed flag set earlier survives the reset.
        if (RecordStorage.getLevel() == 1) {
            confirmed = false;
        }

    }

    /**
     * Box is clamped so it stops at the screen's right and bottom edges: x 200 and width 100 on a
     * 240-pixel screen give width 40 and textWidth 24. A non-null colors needs at least three
     * entries; null keeps palette defaults.
     */
    public static void showBox(int x, int y, int width, int height, int fill, int layout, int[] colors) {
        reset();
        mode = 3;
        fillFlag = fill;
        MessagePanel.style = layout;
        originX = x;
        originY = y;
        MessagePanel.width = width;
        MessagePanel.width = Math.min(width, GameMidlet.screenWidth - originX);
        MessagePanel.height = height;
        MessagePanel.height = Math.min(height, GameMidlet.screenHeight - originY);
        textWidth = MessagePanel.width - 16;
        if (colors != null) {
            for (int i = 0; i < 3; i++) {
                customColors[i] = colors[i];
            }
        }

        RecordStorage.dirty = true;
        // The recorded values are the raw arguments, not the clamped size.
        if (RecordStorage.getLevel() == 1) {
            selectionX = x;
            selectionY = y;
            selectionWidth = width;
            selectionHeight = height;
            selectionFill = fill;
            selectionLayout = layout;
            selectionColors = colors;
            confirmed = true;
        }

    }

    /**
     * setTitle places the panel below the title bar and clamps it to the screen. Text is wrapped
     * 32 pixels narrower than the clamped width, because drawPage starts panel text 16 pixels in.
     */
    public static void showPanel(Image icon, String title, int align, int x, int y, int width, int height, String body) {
        reset();
        mode = 2;
        originX = x;
        originY = y;
        MessagePanel.width = width;
        MessagePanel.height = height;
        fillFlag = 255;
        style = align;
        setTitle(icon, title);
        textWidth = MessagePanel.width - 32;
        RecordStorage.dirty = true;
    }

    /**
     * capacity sets the size of the item arrays, and addItem indices must stay below it. The y
     * argument becomes the top edge, which setTitle pushes below the title; x, width, height and
     * body are not used: the list starts 60 pixels in, and setTitle fills the screen.
     */
    public static void showList(int capacity, Image icon, String title, int align, int x, int y, int width, int height, String body) {
        itemCount = 0;
        reset();
        // Arrays are allocated after reset, since reset nulls them.
        itemImages = new Image[capacity];
        itemLines = new String[capacity][];
        itemKinds = new int[capacity];
        itemBottoms = new int[capacity];
        originX = 60;
        originY = y;
        MessagePanel.width = -1;
        MessagePanel.height = -1;
        mode = 1;
        style = align;
        setTitle(icon, title);
        animStart = 0L;
        RecordStorage.dirty = true;
    }

    /**
     * Needs height and textWidth from a preceding show call. The page height is the box height
     * minus 48 for the top and bottom arrow rows: height 258 with 20-pixel lines gives 210 pixels,
     * or 10 lines per page. A single page sets atEnd at once so the box shows its end mark.
     */
    public static void showText(String text) {
        pages = wrapPages(text, height - 48, textWidth, bodyStyle);
        if (pages.length > 1) {
            paged = true;
            pageIndex = 0;
        } else {
            atEnd = true;
        }

        RecordStorage.dirty = true;
        if (RecordStorage.getLevel() == 1) {
            lastText = text;
        }

    }

    /**
     * Ignored outside list mode. itemCount grows by at most one per call, so indices must be added
     * in order 0, 1, 2. A repeated index replaces the text and kind but keeps the old icon when
     * icon is null.
     */
    public static void addItem(int index, Image icon, String text, int align) {
        if (mode == 1) {
            if (icon != null) {
                maxImageHeight = Math.max(maxImageHeight, icon.getHeight());
                imageMaxWidth = Math.max(imageMaxWidth, icon.getWidth());
            }

            if (index + 1 > itemCount) {
                ++itemCount;
            }

            if (icon != null) {
                itemImages[index] = icon;
            }

            // The wrap width uses the widest icon so far, so items added before a wider icon keep
            // their earlier, wider wrap. The wrap also replaces inlineImages.
            itemLines[index] = wrapLines(text, width - 24 - imageMaxWidth, bodyStyle);
            itemKinds[index] = align;
        }

    }

    /**
     * Only paged text moves: with 3 pages at index 2, scroll(1) gives 3, clamped back to 2, and
     * atEnd stays true. Both cases request a repaint and take the focus from
     * RecordStorage.selectedIndex.
     */
    public static void scroll(int steps) {
        if (paged) {
            pageIndex += steps;
            pageIndex = Math.max(0, pageIndex);
            pageIndex = Math.min(pages.length - 1, pageIndex);
            atEnd = pageIndex == pages.length - 1;
        }

        RecordStorage.dirty = true;
        focusIndex = RecordStorage.selectedIndex;
    }

    // Returns the touched item index, -3 / -2 for the up / down arrow, -4 for a touch outside a box, else -1.
    public static int hitTest(int x, int y) {
        int result = -1;
        // Arrow zones reach 30 pixels outside the box and 24 inside it, and count only when that
        // arrow was drawn in the last paint.
        if (y >= originY - 30 && y <= originY + 24 && x >= originX && x <= originX + width && upArrowVisible) {
            result = -3;
        } else if (y <= originY + height + 30 && y >= originY + height - 24 && x >= originX && x <= originX + width && downArrowVisible) {
            result = -2;
        }

        int i;
        // An item hit overrides an arrow result. The band lies strictly between the arrow rows,
        // and the first item whose recorded bottom is below y wins; undrawn items have bottom 0
        // and never match. If no item matches, the earlier result stays.
        if (mode == 1 && y > originY + 24 && y < originY + height - 24 && x >= originX && x <= originX + width) {
            for (i = 0; i < itemBottoms.length; i++) {
                if (y < itemBottoms[i]) {
                    result = i;
                    break;
                }
            }
        }

        // In box mode a touch outside the box overrides every other result.
        if (mode == 3 && (x < originX || x > originX + width || y < originY || y > originY + height)) {
            result = -4;
        }

        return result;
    }

    /**
     * Example: a 40-pixel icon gives titleHeight 42, so originY becomes at least 42. With originX
     * 60 on a 240x320 screen, width becomes min(240, 180) = 180 and height min(320 - 42 - 20, 320)
     * = 258.
     */
    private static void setTitle(Image icon, String title) {
        titleOnly = false;
        titleImage = icon;
        if (title == null) {
            // A null title keeps a one-line empty title and marks titleOnly, so drawTitle shows
            // only the icon, centred.
            titleLines = new String[]{""};
            titleOnly = true;
        } else {
            int wrapWidth = GameMidlet.screenWidth - 1;
            if (titleImage != null) {
                wrapWidth -= 25;
            } else {
                wrapWidth -= 8;
            }

            titleLines = wrapLines(title, wrapWidth, titleStyle);
        }
        titleY = 0;

        titleHeight = 30;
        if (titleImage != null) {
            titleHeight = Math.max(titleHeight, titleImage.getHeight() + 2);
        }

        // Pushes the content top below the title bar.
        originY = Math.max(originY, titleY + titleHeight);
        if (width == -1) {
            width = GameMidlet.screenWidth;
        }

        width = Math.min(width, GameMidlet.screenWidth - originX);
        if (height == -1) {
            height = GameMidlet.screenHeight;
        }

        height = Math.min(GameMidlet.screenHeight - originY - bottomReserve, height);
        RecordStorage.dirty = true;
    }

    /**
     * Returns to mode 0, so the next paint draws nothing from this class and only clears the dirty
     * flag.
     */
    public static void refresh() {
        reset();
        RecordStorage.dirty = true;
    }

    public static void paint(Graphics g) {
        int bandTop;
        int bandHeight;
        int visibleRows;
        int lineHeight;
        int textX;
        int iconX;
        switch(mode) {
            case 1:
                drawTitle(g);
                // The title is drawn every frame so a multi-line title can animate, but the list
                // is laid out and drawn only when dirty.
                if (RecordStorage.dirty) {
                    // Rows are twice the taller of a text line and an icon plus 2: body height 20
                    // and 30-pixel icons give max(20, 32) * 2 = 64.
                    lineHeight = Math.max(bodyStyle.getHeight(), maxImageHeight + 2) << 1;
                    textX = originX + 16;
                    // The icon column ends where the text starts, so the icons sit to the left of
                    // the text.
                    iconX = originX + 16 - imageMaxWidth;
                    if (style == 1) {
                        textX = originX + (width >> 1);
                    }

                    // The top and bottom 24 pixels of the list area are kept for the arrows.
                    bandTop = originY + 24;
                    bandHeight = height - 48;
                    visibleRows = bandHeight / lineHeight;
                    // Rows kept above the focused item: 3 visible rows give 1, and 4 give 1.
                    int contentGap = visibleRows - 1 >> 1;
                    int imageTopOffset = lineHeight - maxImageHeight >> 1;
                    int textTopOffset = lineHeight - bodyStyle.getHeight() >> 1;
                    int selectedTop = lineHeight;
                    int contentHeight = 0;

                    // First pass sums the content height and finds the focused item's offset; an
                    // item with n lines takes one lineHeight plus n - 1 body-line heights.
                    for (int i = 0; i < itemCount; ++i) {
                        String[] lines = itemLines[i];
                        if (i == focusIndex) {
                            selectedTop = contentHeight;
                        }

                        contentHeight += (lines.length - 1) * bodyStyle.getHeight() + lineHeight;
                    }

                    // Scroll so that the focused item stays near the middle of the visible rows.
                    int itemTop = selectedTop - contentGap * lineHeight;
                    // A focused item with more lines than the rows from its slot down is scrolled
                    // further, by at most contentGap rows, so more of it shows.
                    if (visibleRows - contentGap < itemLines[focusIndex].length) {
                        itemTop += Math.min(contentGap * lineHeight, (itemLines[focusIndex].length - (visibleRows - contentGap)) * lineHeight);
                    }

                    // Clamps so the band stays filled at the end and never scrolls above the first
                    // item. Example: 5 single-line items at 64 pixels with 3 rows visible and
                    // focus on item 4 give 256 - 64 = 192, limited to 320 - 192 = 128.
                    itemTop = Math.min(itemTop, contentHeight - visibleRows * lineHeight);
                    itemTop = Math.max(0, itemTop);
                    int contentTop = bandTop - itemTop;
                    boolean hasHiddenTop = false;
                    boolean hasHiddenBottom = false;

                    for (int i = 0; i < itemCount; ++i) {
                        String[] lines = itemLines[i];
                        // Non-kind-2 items use palette[2], or black while GameMidlet's state is 1
                        // or 4.
                        if (itemKinds[i] == 2) {
                            g.setColor(palette[5]);
                        } else {
                            g.setColor(palette[2]);
                            if (GameMidlet.getInstance().state == 1 || GameMidlet.getInstance().state == 4) {
                                g.setColor(0);
                            }
                        }

                        // Centred styles anchor text at its middle.
                        int textAnchor = Graphics.TOP | Graphics.LEFT;
                        if (style != 0) {
                            textAnchor = Graphics.TOP | Graphics.HCENTER;
                        }

                        // Cleared first so items off screen report 0 to hitTest.
                        itemBottoms[i] = 0;
                        boolean drawn = false;

                        for (int j = 0; j < lines.length; ++j) {
                            // Only rows that fit wholly inside the band are drawn. A hidden row
                            // counts as above when its item comes before the focused one, else as
                            // below.
                            if (contentTop >= bandTop && contentTop + lineHeight <= bandTop + bandHeight) {
                                // The icon goes with the first line only, and only when that line
                                // is visible.
                                if (itemImages[i] != null && j == 0) {
                                    int startX = 0;
                                    if (style == 1) {
                                        int maxLineWidth = 0;

                                        for (int k = 0; k < lines.length; ++k) {
                                            int lineWidth = bodyStyle.stringWidth(lines[k]);
                                            maxLineWidth = Math.max(maxLineWidth, lineWidth);
                                        }

                                        // With centred text the icon shifts left by half the
                                        // widest line, so it stays beside the text block;
                                        // startX is relative to iconX.
                                        startX = textX - (imageMaxWidth + 8 + (maxLineWidth >> 1)) - iconX;
                                    }

                                    g.drawImage(itemImages[i], startX + iconX, contentTop + imageTopOffset, Graphics.TOP | Graphics.LEFT);
                                }

                                bodyStyle.drawString(g, lines[j], textX, contentTop + textTopOffset + 10, textAnchor);
                                drawn = true;
                            } else if (i < focusIndex) {
                                hasHiddenTop = true;
                            } else {
                                hasHiddenBottom = true;
                            }

                            // Lines within one item are a body-line height apart; the next item
                            // starts one lineHeight below the item's last line.
                            contentTop = j < lines.length - 1 ? bodyStyle.getHeight() + contentTop : contentTop;
                        }

                        contentTop += lineHeight;
                        if (drawn) {
                            // Records the y just past the item's last row, the limit hitTest
                            // compares against.
                            itemBottoms[i] = contentTop;
                        }
                    }

                    if (hasHiddenTop) {
                        // The up arrow resets the clip afterwards; the x centres the 24-pixel
                        // arrow, shifted 22 pixels left.
                        drawUpArrow(g, originX - 22 + width / 2 - 12, originY, true);
                        upArrowVisible = true;
                    } else {
                        upArrowVisible = false;
                    }

                    if (hasHiddenBottom) {
                        drawArrow(g, originX - 22 + width / 2 - 12, originY + height - 24, false);
                        downArrowVisible = true;
                    } else {
                        downArrowVisible = false;
                    }
                }
                break;
            case 2:
                drawTitle(g);
                if (RecordStorage.dirty) {
                    drawPage(g, false);
                }
                break;
            case 3:
                if (RecordStorage.dirty) {
                    int right = originX + width;
                    int bottom = originY + height;
                    g.setClip(originX, originY, right, bottom);
                    // With fillFlag 0 the box draws only its text, with no fill or border.
                    if (fillFlag != 0) {
                        if (customColors[1] == -1) {
                            g.setColor(palette[4]);
                        } else {
                            g.setColor(customColors[1]);
                        }

                        g.fillRect(originX, originY, width, height);
                        if (customColors[2] == -1) {
                            g.setColor(palette[8]);
                        } else {
                            g.setColor(customColors[2]);
                        }

                        // The outline is drawn in the border colour on all four edges of the box.
                        g.drawLine(originX, originY, right, originY);
                        g.drawLine(right, originY, right, bottom);
                        g.drawLine(originX, bottom, right, bottom);
                        g.drawLine(originX, originY, originX, bottom);
                    }

                    drawPage(g, true);
                }
        }

        // Cleared after every paint, so dirty-gated drawing happens once per repaint request.
        RecordStorage.dirty = false;
    }

    /**
     * Shows the top cell of arrowImage. With clip false the caller must reset the clip itself;
     * drawPage sets its own clip right after.
     */
    private static void drawUpArrow(Graphics g, int x, int y, boolean clip) {
        g.setClip(x, y, 24, 24);
        g.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (clip) {
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        }

    }

    private static void drawPage(Graphics g, boolean clip) {
        int left = originX;
        int right = originX + width;
        int centerX = originX + width / 2;
        int top = originY;
        int maxY = originY + height;
        int lineHeight = bodyStyle.getHeight();
        // Text starts 8 pixels in for a box and 16 for a panel, matching the widths subtracted in
        // showBox and showPanel.
        int textX = left + 8;
        if (mode == 2) {
            textX += 8;
        }

        if (customColors[0] == -1) {
            g.setColor(palette[2]);
        } else {
            g.setColor(customColors[0]);
        }

        // While GameMidlet's state is 2 the text is always black, over the white screen drawTitle
        // paints.
        if (GameMidlet.getInstance().state == 2) {
            g.setColor(0);
        }

        int y;
        // The up arrow appears only on pages after the first.
        if (paged) {
            if (pageIndex > 0) {
                drawUpArrow(g, centerX - 12, top + 2, false);
                upArrowVisible = true;
            } else {
                upArrowVisible = false;
            }
        }

        // The first line starts below the 24-pixel arrow row.
        y = top + 24;
        g.setClip(left, top, right, maxY);

        for (int i = 0; i < pages[pageIndex].length; ++i) {
            if (pages[pageIndex][i].indexOf("img=") == -1) {
                // Centred layout applies when style is 1 or RecordStorage.getScreen() is 10.
                if (style != 1 && RecordStorage.getScreen() != 10) {
                    bodyStyle.drawString(g, pages[pageIndex][i], textX, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    bodyStyle.drawString(g, pages[pageIndex][i], centerX - 35, y + 10, Graphics.TOP | Graphics.HCENTER);
                }

                y += lineHeight;
            } else if (inlineImages != null && inlineImages.length != 0) {
                // The number after "img=" is the position in inlineImages that wrapPages assigned,
                // not a resource id.
                int imageIndex = Integer.parseInt(pages[pageIndex][i].substring(4));
                if (style != 1 && RecordStorage.getScreen() != 10) {
                    g.drawImage(inlineImages[imageIndex], textX, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(inlineImages[imageIndex], centerX, y, Graphics.TOP | Graphics.HCENTER);
                }

                // Image lines advance by the image's own height, not the line height.
                y = inlineImages[imageIndex].getHeight() + y;
            }
        }

        // In box mode (clip true) the last page shows the end mark. Panel mode hides the
        // down arrow on the last page.
        if (atEnd) {
            if (clip) {
                drawArrow(g, centerX - 6, maxY - 24 - 1, true);
                downArrowVisible = true;
            } else {
                downArrowVisible = false;
            }
        } else if (paged) {
            drawArrow(g, centerX - 12, maxY - 24 - 1, false);
            downArrowVisible = true;
        } else {
            downArrowVisible = false;
        }

        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    }

    // Breaks text into lines at "\\n" markers and by width, and the lines into pages of at most
    // pageHeight pixels (-1 for a single page). An "img=N" segment loads image N as its own line.
    private static String[][] wrapPages(String text, int pageHeight, int bodyWidth, ImageFont font) {
        // Lines may run 10 pixels past bodyWidth.
        int maxLineWidth = bodyWidth + 10;
        int textLength = text.length();
        Vector currentPageLines = new Vector<>();
        Vector allPages = new Vector<>();
        Vector imageList = new Vector<>();
        int textIndex = 0;
        int currentHeight = 0;
        int lineEnd = 0;

        // Each pass handles one segment up to the next two-character marker. Empty text skips the
        // loop and gives one page with no lines; a trailing marker ends the text with an empty
        // line.
        while (lineEnd < textLength) {
            lineEnd = text.indexOf("\\n", textIndex);
            if (lineEnd == -1) {
                lineEnd = textLength;
            }

            boolean skipped = false;

            // The image branch expects "img=" to open the segment and the digits to run up to the
            // marker or the end of the text.
            if (text.indexOf("img=", textIndex) != -1 && text.indexOf("img=", textIndex) < lineEnd) {
                int imgEnd = text.indexOf("\\n", textIndex);
                if (imgEnd == -1) {
                    imgEnd = textLength;
                }

                textIndex += 4;
                int imgIndex = Integer.parseInt(text.substring(textIndex, imgEnd));
                Image img = ResourceLoader.loadImage(imgIndex);
                imageList.addElement(img);
                int height = img.getHeight();
                // A page break comes before an image that would overflow the page, so the image
                // opens the next page.
                if (pageHeight != -1 && currentHeight + height > pageHeight) {
                    allPages.addElement(currentPageLines);
                    currentHeight = 0;
                    currentPageLines = new Vector<>();
                }

                currentHeight += height;
                // The resource number is replaced by the image's position in imageList, which
                // becomes its index in inlineImages.
                currentPageLines.addElement("img=" + (imageList.size() - 1));
                textIndex = imgEnd + "\\n".length();
                skipped = true;
            }

            while (!skipped) {
                int accWidth = 0;
                int lastSpace = -1;
                int segmentEnd = textIndex;

                // Widths are summed one character at a time until the line is full or the segment
                // ends.
                while (accWidth < maxLineWidth && segmentEnd < lineEnd) {
                    char ch = text.charAt(segmentEnd);
                    accWidth += font.stringWidth("" + ch);
                    ++segmentEnd;
                    // A break may follow a space, or a period followed directly by another
                    // character that is not a space or period, as in "a.b".
                    if (ch == ' ') {
                        lastSpace = segmentEnd;
                    } else if (ch == '.' && segmentEnd < lineEnd && text.charAt(segmentEnd) != ' ' && text.charAt(segmentEnd) != '.') {
                        lastSpace = segmentEnd;
                    }
                }

                // Example with 10-pixel characters and maxLineWidth 50: "ab cd ef" stops after "d"
                // with the last space at 3, so the line is "ab " (the space kept); the rest "cd
                // ef" reaches the end at exactly 50 and closes the segment.
                if (segmentEnd == lineEnd && accWidth <= maxLineWidth) {
                    skipped = true;
                } else if (lastSpace != -1) {
                    segmentEnd = lastSpace;
                } else {
                    // With no break point, the character that overflowed moves to the next line.
                    --segmentEnd;
                }

                int textHeight = font.getHeight();
                if (pageHeight != -1 && currentHeight + textHeight > pageHeight) {
                    allPages.addElement(currentPageLines);
                    currentHeight = 0;
                    currentPageLines = new Vector<>();
                }

                currentHeight += textHeight;
                currentPageLines.addElement(text.substring(textIndex, segmentEnd));
                // After the segment's last line, the two-character marker is skipped.
                if (skipped && segmentEnd < textLength) {
                    textIndex = segmentEnd + 2;
                } else {
                    textIndex = segmentEnd;
                }
            }
        }

        // The final page is always added, even when it is empty.
        allPages.addElement(currentPageLines);
        String[][] pagesArray = new String[allPages.size()][];

        for (int i = 0; i < allPages.size(); ++i) {
            Vector pageVector = (Vector) allPages.elementAt(i);
            int lineCount = pageVector.size();
            pagesArray[i] = new String[lineCount];

            for (int j = 0; j < lineCount; ++j) {
                pagesArray[i][j] = (String) pageVector.elementAt(j);
            }
        }

        // Replaces the shared inlineImages, so drawPage uses the images of the latest wrap.
        inlineImages = new Image[imageList.size()];

        for (int i = 0; i < imageList.size(); ++i) {
            inlineImages[i] = (Image) imageList.elementAt(i);
        }

        return pagesArray;
    }

    /**
     * With page height -1 no page break happens, so everything lands on the single page returned.
     */
    private static String[] wrapLines(String text, int width, ImageFont font) {
        String[][] wrapped = wrapPages(text, -1, width, font);
        return wrapped[0];
    }

    /**
     * Unlike wrapPages, measures whole runs with Font.substringWidth, allows no extra 10 pixels,
     * drops the space at a break and returns every line in one array. Empty text gives one empty
     * line. It also replaces inlineImages.
     */
    public static String[] wrapText(String text, int width, Font font) {
        int index = 0;
        int textLength = text.length();
        Vector lines = new Vector();
        Vector wrappedLines = new Vector();
        Vector images = new Vector();

        while (true) {
            int nextBreak = text.indexOf("\\n", index);
            if (nextBreak == -1) {
                nextBreak = textLength;
            }

            boolean handled = false;
            if (text.indexOf("img=", index) != -1 && text.indexOf("img=", index) < nextBreak) {
                int imgEnd = text.indexOf("\\n", index);
                if (imgEnd == -1) {
                    imgEnd = textLength;
                }

                index += 4;
                int imgId = Integer.parseInt(text.substring(index, imgEnd));
                Image img = ResourceLoader.loadImage(imgId);
                images.addElement(img);
                img.getHeight();
                lines.addElement("img=" + (images.size() - 1));
                index = imgEnd + "\\n".length();
                handled = true;
            }

            while (!handled) {
                int lineStart = index;
                int width2 = 0;
                int lastSpace = -1;

                // width2 is the width of the run from index through the current character.
                while (width2 < width && lineStart < nextBreak) {
                    char c = text.charAt(lineStart);
                    width2 = font.substringWidth(text, index, lineStart - index + 1);
                    ++lineStart;
                    if (c == ' ') {
                        lastSpace = lineStart;
                    } else if (c == '.' && lineStart < nextBreak && text.charAt(lineStart) != ' ' && text.charAt(lineStart) != '.') {
                        lastSpace = lineStart;
                    }
                }

                if (lineStart == nextBreak && width2 <= width) {
                    handled = true;
                } else {
                    // Example with 10-pixel characters and width 50: "ab cd ef" stops after "d",
                    // the space at 2 is cut off to give "ab", and the next line starts at "c". A
                    // break after a period keeps the period on the line.
                    if (lastSpace != -1) {
                        if (text.charAt(lastSpace - 1) == '.') {
                            lineStart = lastSpace;
                        } else {
                            lineStart = lastSpace - 1;
                        }
                    } else {
                        --lineStart;
                    }
                }

                lines.addElement(text.substring(index, lineStart));
                // After a break at a space or period the next line starts just past it; otherwise
                // it starts where this line ended.
                if (!(handled || lastSpace == -1)) {
                    index = lastSpace;
                } else {
                    index = lineStart;
                }

                if (handled && index < textLength) {
                    index += 2;
                }
            }

            // Returns once the segment that reaches the end of the text has been handled.
            if (nextBreak >= textLength) {
                wrappedLines.addElement(lines);

                String[][] wrapped = new String[wrappedLines.size()][];

                for (int j = 0; j < wrappedLines.size(); ++j) {
                    Vector sub = (Vector) wrappedLines.elementAt(j);
                    int size = sub.size();
                    wrapped[j] = new String[size];

                    for (int k = 0; k < size; ++k) {
                        wrapped[j][k] = (String) sub.elementAt(k);
                    }
                }

                inlineImages = new Image[images.size()];

                for (int i = 0; i < images.size(); ++i) {
                    inlineImages[i] = (Image) images.elementAt(i);
                }

                return wrapped[0];
            }
        }
    }

    private static void drawTitle(Graphics g) {
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        int textY;
        int textX;
        // In GameMidlet states 1, 2 and 4 there is no title bar: the screen is cleared to white
        // only when dirty, and the method returns.
        if (GameMidlet.getInstance().state == 2 || GameMidlet.getInstance().state == 4 || GameMidlet.getInstance().state == 1) {
            if (RecordStorage.dirty) {
                g.setColor(16777215);
                g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                if (GameMidlet.getInstance().state == 2) {
                    // textY is half the space above the reserve, minus half the text height.
                    textY = (GameMidlet.screenHeight - bottomReserve >> 1) - (bodyStyle.getHeight() * pages[pageIndex].length >> 1);
                    g.drawImage(titleImage, GameMidlet.screenWidth >> 1, textY, Graphics.HCENTER | Graphics.VCENTER);
                    // The image is centred on textY, so its bottom edge is at textY plus half its
                    // height. Since drawPage starts text 24 below originY, the text begins right
                    // at that edge.
                    originY = (titleImage.getHeight() >> 1) + textY - 24;
                }

                return;
            }
        } else {
            textX = 9;
            g.setColor(palette[1]);
            // With a null title the icon is drawn centred at the top instead of a bar; an icon is
            // needed here.
            if (titleOnly) {
                if (RecordStorage.dirty) {
                    g.drawImage(titleImage, GameMidlet.screenWidth >> 1, titleY + 1, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (RecordStorage.dirty || titleLines.length > 1) {
                g.fillRect(0, titleY, GameMidlet.screenWidth, titleHeight);
                if (titleImage != null) {
                    g.drawImage(titleImage, 1, titleY + 1, Graphics.TOP | Graphics.LEFT);
                    textX += 17;
                }
            }

            if (titleLines != null) {
                // Vertically centres the title font in the bar, 5 pixels lower.
                textY = titleY + 5 + (titleHeight - titleStyle.getHeight() >> 1);
                g.setColor(palette[0]);
                int anchor = Graphics.TOP | Graphics.LEFT;
                if (titleImage == null && style == 1) {
                    anchor = Graphics.TOP | Graphics.HCENTER;
                    textX = GameMidlet.screenWidth >> 1;
                }

                if (titleLines.length > 1) {
                    // Multi-line titles cycle: each line shows for a while, then scrolls up to the next.
                    long currentTime = System.currentTimeMillis();
                    if (animStart == 0L) {
                        animStart = currentTime;
                    }

                    int lineInterval = (int) (currentTime - animStart) % (titleLines.length * 1500 + 500);
                    int lineIndex = lineInterval / 1500;
                    int offsetTime = lineInterval % 1500;
                    if (lineIndex < titleLines.length) {
                        offsetTime -= 1000;
                    } else {
                        lineIndex = -1;
                    }

                    // The caller's clip is saved and restored after drawing clipped to the title
                    // bar.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    g.setClip(0, titleY, GameMidlet.screenWidth, titleHeight);
                    String currentLine = null;
                    if (lineIndex >= 0) {
                        currentLine = titleLines[lineIndex];
                    }

                    if (offsetTime < 0) {
                        if (currentLine != null) {
                            titleStyle.drawString(g, currentLine, textX, textY, anchor);
                        }
                    } else {
                        String nextLine = null;
                        if (lineIndex + 1 < titleLines.length) {
                            nextLine = titleLines[lineIndex + 1];
                        }

                        // Over 500 ms the offset grows from 0 to the full bar height.
                        int offset = offsetTime * titleHeight / 500;
                        if (currentLine != null) {
                            titleStyle.drawString(g, currentLine, textX, textY - offset, anchor);
                        }

                        if (nextLine != null) {
                            titleStyle.drawString(g, nextLine, textX, titleHeight + textY - offset, anchor);
                        }
                    }

                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                } else if (RecordStorage.dirty) {
                    titleStyle.drawString(g, titleLines[0], textX, textY, anchor);
                }
            }

        }
    }

    /**
     * The clip picks one 24-pixel-tall cell of arrowImage. drawUpArrow shows rows 0-23, a down
     * arrow rows 24-47, and the end mark the left 12 pixels of rows 48-71.
     */
    private static void drawArrow(Graphics g, int x, int y, boolean endMark) {
        if (endMark) {
            g.setClip(x, y, 12, 24);
            g.drawImage(arrowImage, x, y - 48, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, 24, 24);
            g.drawImage(arrowImage, x, y - 24, Graphics.TOP | Graphics.LEFT);
        }

        // The clip is reset to the whole screen after each arrow.
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    }

    /**
     * True once showText fits a single page or scroll reaches the last page; reset clears it.
     */
    public static boolean isAtEnd() {
        return atEnd;
    }
}
