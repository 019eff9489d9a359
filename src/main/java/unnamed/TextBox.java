/*
 * Implements one on-screen menu element whose behaviour is chosen by the kind passed to the
 * constructor: a horizontal rule, a sprite image, a single text row, a cycling option selector, a
 * scrolling list of child elements, or a word-wrapped text block. The public paint, getWidth,
 * getHeight, handleKey and moveTo methods dispatch on that kind to private helpers. Position is
 * kept as an anchor (x, y) plus anchor bits, from which applyAlignment derives the top-left
 * posX/posY used for drawing. Lists and wrapped blocks stack child elements vertically inside a
 * padded box, track a scroll window, and in linear mode keep one focused child that receives keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextBox {
    public static int MODE_LINEAR = 0;
    public static int MODE_PAGED = 1;
    /**
     * Kind codes pick the branch taken by paint, getWidth, getHeight and handleKey; KIND_LIST and
     * KIND_CYCLE share paintList and the list layout code but differ in key handling and listener
     * propagation.
     */
    static final int KIND_LINE = 0;

    static final int KIND_IMAGE = 1;

    static final int KIND_TEXT = 2;

    static final int KIND_OPTIONS = 3;

    static final int KIND_LIST = 4;

    static final int KIND_CYCLE = 5;


    /**
     * Fixed at construction; every dispatching method switches on it.
     */
    private int kind;

    public EventListener listener;

    public int actionId;

    public Object actionData;

    public int x;

    public int y;

    public int posX;

    public int posY;

    public int align;

    public boolean selected;

    /**
     * Fixed-point fraction of ScreenUtil.unitWidth that initWidth turns into the rule length.
     */
    private int lineFraction = FixedMath.NINE_TENTHS - FixedMath.ONE_TENTH;

    /**
     * Rule length in pixels, computed once by initWidth.
     */
    private int lineWidth;

    private boolean showLine;

    /**
     * Resource string index shown by text and option kinds; a negative value together with
     * non-null text makes text the source instead.
     */
    public int textIndex;

    public int weight;

    public boolean ranged;

    public int rangeStart;

    public int rangeEnd;

    public String text;

    public boolean hasBackground;

    /**
     * Measured width, or -1 when not yet measured; once set, measureText returns it unchanged, so
     * ofResource and ofText boxes keep their first width while ofRange and option boxes measure on
     * each call.
     */
    public int cachedWidth;

    public PixelBuffer imageRef;

    /**
     * Position of the current entry in options; updateOption copies options[index] into textIndex.
     */
    private int index;

    private int[] options;

    /**
     * Event id sent with the new option index when an option box moves up or down; -1 disables
     * that notification.
     */
    public int actionTarget;

    public Vector children;

    /**
     * Child holding focus in linear mode, which receives confirm and forwarded keys; null until a
     * child is added in linear mode.
     */
    public TextBox activeChild;

    public int width;

    public int height;

    /**
     * Height minus padding on both sides, the space children are measured against for scrolling;
     * every setter of height or padding recomputes it.
     */
    public int innerHeight;

    public int spacing;

    public int padding;

    /**
     * Index of the first child drawn and laid out.
     */
    public int scrollOffset;

    /**
     * Index into children of activeChild.
     */
    public int focusIndex;

    /**
     * Number of children from scrollOffset that fit in innerHeight, as counted by computeVisible.
     */
    public int visibleCount;

    /**
     * Pixel height of the visible children including the gaps between them, used to centre them
     * vertically.
     */
    public int visibleSize;

    /**
     * Sum of all child heights plus the gaps between them.
     */
    public int totalSize;

    public boolean filled;

    public int fillColor;

    public int borderColor;

    /**
     * MODE_LINEAR moves a highlighted focus with the up and down keys; MODE_PAGED only scrolls the
     * window and leaves children unselected.
     */
    public int mode;

    /**
     * Resource whose string wrapText splits into rows when literalText is null.
     */
    private int resId;

    private String literalText;

    /**
     * Resource string held only while wrapText runs, because measureRange reads it during
     * wrapping.
     */
    private String resolvedText;

    /**
     * Defaults: align 20 is the TOP|LEFT anchor of Graphics, actionId and actionTarget of -1 mean
     * no event is sent, and cachedWidth -1 means unmeasured.
     */
    public TextBox(int kind) {
        actionId = -1;
        align = 20;
        showLine = true;
        textIndex = 0;
        weight = 0;
        text = null;
        hasBackground = false;
        cachedWidth = -1;
        index = 0;
        actionTarget = -1;
        spacing = 0;
        padding = 0;
        filled = false;
        fillColor = 0x3D1438;
        borderColor = 0xFFD55F;
        mode = MODE_LINEAR;
        literalText = null;

        this.kind = kind;
    }

    public void paint(Graphics g, GameView v) {
        switch (kind) {
            case KIND_LINE:
                paintLine(g, v);
                break;

            case KIND_IMAGE:
                paintImage(g, v);
                break;

            case KIND_TEXT:
                paintText(g, v);
                break;

            case KIND_OPTIONS:
                paintOptions(g, v);
                break;

            case KIND_LIST:
            case KIND_CYCLE:
                paintList(g, v);
                break;
        }
    }

    /**
     * Rules report their pixel length, images their sprite region, text and options the measured
     * string (option arrows not included), lists the width set by a size setter.
     */
    public int getWidth() {
        int rv = 0;

        switch (kind) {
            case KIND_LINE:
                rv = getLineWidth();
                break;

            case KIND_IMAGE:
                rv = getImageWidth();
                break;

            case KIND_TEXT:
            case KIND_OPTIONS:
                rv = measureText();
                break;

            case KIND_LIST:
            case KIND_CYCLE:
                rv = getBoxWidth();
                break;
        }

        return rv;
    }

    /**
     * Text and option rows are a fixed 22 pixels tall and rules 11, so list layout does not depend
     * on the string shown.
     */
    public int getHeight() {
        int rv = 0;

        switch (kind) {
            case KIND_LINE:
                rv = getLineHeight();
                break;

            case KIND_IMAGE:
                rv = getImageHeight();
                break;

            case KIND_TEXT:
            case KIND_OPTIONS:
                rv = getTextHeight();
                break;

            case KIND_LIST:
            case KIND_CYCLE:
                rv = getBoxHeight();
                break;
        }

        return rv;
    }

    public void setFlags(int flags) {
        switch (kind) {
            case KIND_LINE:
            case KIND_IMAGE:
            case KIND_TEXT:
            case KIND_OPTIONS:
            case KIND_LIST:
            case KIND_CYCLE:
                break;
        }
    }

    /**
     * Only KIND_LIST pushes the listener into children, and only into those present now, so call
     * it after adding them; every other kind, KIND_CYCLE included, stores it on itself alone.
     */
    public void setListener(EventListener l) {
        switch (kind) {
            case KIND_LIST:
                propagateListener(l);
                break;

            default:
                listener = l;
                break;
        }
    }

    public void setSelected(boolean v) {
        selected = v;
    }

    /**
     * Bit values match the Graphics anchor constants: 4 LEFT, 8 RIGHT, 1 HCENTER, 0x10 TOP, 0x20
     * BOTTOM, 2 VCENTER, tested in that order so LEFT wins over RIGHT. For example x 100, width 40
     * and type 17 (TOP|HCENTER) give posX 80 and posY equal to y. The anchor is stored so later
     * moves and resizes reapply it against the current size.
     */
    public void applyAlignment(int type) {
        if ((type & 4) != 0) {
            posX = x;
        } else if ((type & 8) != 0) {
            posX = x - getWidth();
        } else if ((type & 1) != 0) {
            posX = x - (getWidth() >> 1);
        } else {
            posX = x;
        }

        if ((type & 0x10) != 0) {
            posY = y;
        } else if ((type & 0x20) != 0) {
            posY = y - getHeight();
        } else if ((type & 2) != 0) {
            posY = y - (getHeight() >> 1);
        } else {
            posY = y;
        }

        align = type;
    }

    /**
     * Lists also relayout their children so they follow the box; other kinds only reposition
     * themselves.
     */
    public void moveTo(int px, int py) {
        switch (kind) {
            case KIND_LIST:
                placeAndLayout(px, py);
                break;

            default:
                setLocation(px, py);
                break;
        }
    }

    public void setLocation(int px, int py) {
        x = px;
        y = py;

        applyAlignment(align);
    }

    public void moveToScreen(int sx, int sy) {
        switch (kind) {
            case KIND_LIST:
                placeScreenAndLayout(sx, sy);
                break;

            default:
                setScreenLocation(sx, sy);
                break;
        }
    }

    /**
     * sx and sy are fixed-point fractions, multiplied by ScreenUtil.unitWidth and unitHeight and
     * converted to pixels before the stored anchor is applied.
     */
    public void setScreenLocation(int sx, int sy) {
        int ox;
        int oy;

        ox = FixedMath.fixedMultiply(sx, ScreenUtil.unitWidth);
        oy = FixedMath.fixedMultiply(sy, ScreenUtil.unitHeight);
        x = FixedMath.fixedToInt(ox);
        y = FixedMath.fixedToInt(oy);

        applyAlignment(align);
    }

    /**
     * type becomes the id passed with data to the listener by fireAction.
     */
    public void setAction(int type, Object data) {
        actionId = type;
        actionData = data;
    }

    /**
     * Returns whether the key was consumed; option boxes and cycle lists always report false even
     * when they act on the key.
     */
    public boolean handleKey(int code) {
        boolean rv;

        switch (kind) {
            case KIND_OPTIONS:
                rv = handleOptionKey(code);
                break;

            case KIND_LIST:
                rv = handleListKey(code);
                break;

            case KIND_CYCLE:
                rv = handleKeyCycle(code);
                break;

            default:
                rv = handleSelectKey(code);
                break;
        }

        return rv;
    }

    /**
     * Codes 8 and 27 both trigger the action; any other code is left unconsumed.
     */
    public boolean handleSelectKey(int code) {
        boolean rv = false;

        switch (code) {
            case 8:
            case 27:
                fireAction();
                rv = true;
                break;
        }

        return rv;
    }

    /**
     * For option boxes, firing behaves like code 5, advancing to the next option with wrap-around
     * and notifying actionTarget; other kinds notify the listener only when both actionId and
     * listener are set.
     */
    public void fireAction() {
        switch (kind) {
            case KIND_OPTIONS:
                handleOptionKey(5);
                break;

            default:
                if ((actionId != -1) && (listener != null)) {
                    listener.onEvent(actionId, actionData);
                }
                break;
        }
    }

    public static TextBox createLine() {
        TextBox tb = new TextBox(KIND_LINE);

        tb.initWidth();

        return tb;
    }

    /**
     * Converts lineFraction of the unit width to whole pixels.
     */
    private void initWidth() {
        lineWidth = FixedMath.fixedToInt(FixedMath.fixedMultiply(ScreenUtil.unitWidth, lineFraction));
    }

    /**
     * Draws the rule through the vertical middle of its 11 pixel height, starting at posX; a
     * hidden rule still takes its slot in a list.
     */
    private void paintLine(Graphics g, GameView v) {
        int cy;

        if (showLine) {
            cy = posY + (getHeight() >> 1);
            g.setColor(0xffd55f);
            g.drawLine(posX, cy, posX + lineWidth, cy);
        }
    }

    private int getLineWidth() {
        return lineWidth;
    }

    private int getLineHeight() {
        return 11;
    }

    /**
     * Width is measured here and cached, so a later change of textIndex keeps the old width.
     */
    public static TextBox ofResource(int resId) {
        TextBox tb = new TextBox(KIND_TEXT);

        tb.textIndex = resId;
        tb.ranged = false;
        tb.cachedWidth = tb.measureText();

        return tb;
    }

    /**
     * textIndex -1 makes text the source for both measuring and painting.
     */
    public static TextBox ofText(String text) {
        TextBox tb = new TextBox(KIND_TEXT);

        tb.textIndex = -1;
        tb.text = text;
        tb.cachedWidth = tb.measureText();

        return tb;
    }

    /**
     * Shows only the characters from start up to end of the resource string; the width is not
     * cached.
     */
    public static TextBox ofRange(int resId, int start, int end) {
        TextBox tb = new TextBox(KIND_TEXT);

        tb.textIndex = resId;
        tb.ranged = true;
        tb.rangeStart = start;
        tb.rangeEnd = end;

        return tb;
    }

    /**
     * Uses the cached width if any; otherwise measures the literal text, the whole resource
     * string, or the range given as start plus length end - start.
     */
    private int measureText() {
        String s;
        int rv;

        if (cachedWidth > -1) {
            rv = cachedWidth;
        } else {
            if ((textIndex < 0) && (text != null)) {
                rv = GameCanvas2.instance.stringWidth(text);
            } else {
                s = GameCanvas2.instance.getString(textIndex);
                if (!ranged) {
                    rv = GameCanvas2.instance.stringWidth(s);
                } else {
                    rv = GameCanvas2.instance.stringWidthRange(s, rangeStart, rangeEnd -
                            rangeStart);
                }
            }
        }

        return rv;
    }

    private int getTextHeight() {
        return 22;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Selected rows get a sprite frame on each side of the measured string, centred on half the
     * unit width; unselected rows with hasBackground get a filled bar of width rw centred the same
     * way. The string itself is drawn top-centred at the anchor x, not at posX.
     */
    private void paintText(Graphics g, GameView v) {
        String s;
        int rw;
        int lx;
        int rx;
        int cw;
        SpriteFrame i0;
        SpriteFrame i1;
        int ty;
        int cy;

        if ((textIndex < 0) && (text != null)) {
            s = text;
        } else {
            s = v.getString(textIndex);
        }

        // Bar width is the unit width scaled by the same constant difference used for
        // lineFraction.
        rw = FixedMath.fixedToInt(FixedMath.fixedMultiply(ScreenUtil.unitWidth, (FixedMath.NINE_TENTHS -
                FixedMath.ONE_TENTH)));

        lx = FixedMath.fixedToInt((ScreenUtil.unitWidth >> 1)) - (rw >> 1);

        if (selected) {
            i0 = GameCanvas3.getSpriteFrame(10242, 20);
            i1 = GameCanvas3.getSpriteFrame(10242, 21);

            cy = posY + (getHeight() >> 1);

            cw = v.stringWidth(s);

            lx = FixedMath.fixedToInt((ScreenUtil.unitWidth >> 1)) - (cw >> 1);
            rx = FixedMath.fixedToInt((ScreenUtil.unitWidth >> 1)) + (cw >> 1);

            i0.paint(g, lx, cy, 0);
            i1.paint(g, rx, cy, 0);
        } else if (hasBackground) {
            g.setColor(0x2d0528);
            g.fillRect(lx, posY, rw, getHeight());
        }

        g.setColor(0xffd55f);

        // Centres the 11 pixel label inside the 22 pixel row: ty = posY + 5.
        ty = posY + (getHeight() - 11) / 2;
        if (!ranged) {
            ScreenUtil.drawLabel(g, v, s, x, ty, 17);
        } else {
            // Ranged rows draw only the substring of length rangeEnd - rangeStart starting at
            // rangeStart.
            ScreenUtil.drawOffsetLabel(g,
                    v,
                    s,
                    rangeStart,
                    rangeEnd - rangeStart,
                    x,
                    ty,
                    17);
        }
    }

    public void setHasBackground(boolean v) {
        hasBackground = v;
    }

    /**
     * The sprite is looked up through GameCanvas3 from this PixelBuffer each time it is measured
     * or painted.
     */
    public static TextBox ofImage(int sheet, int frame) {
        TextBox tb = new TextBox(KIND_IMAGE);

        tb.imageRef = new PixelBuffer(sheet, frame);

        return tb;
    }

    public static TextBox ofImage(PixelBuffer image) {
        TextBox tb = new TextBox(KIND_IMAGE);

        tb.imageRef = image;

        return tb;
    }

    private int getImageWidth() {
        return GameCanvas3.getSprite(imageRef).regionWidth;
    }

    private int getImageHeight() {
        return GameCanvas3.getSprite(imageRef).regionHeight;
    }

    private void paintImage(Graphics g, GameView v) {
        GameCanvas3.getSprite(imageRef).paint(g, posX, posY, 0);
    }

    /**
     * show false keeps the rule's size and layout slot but paints nothing.
     */
    public static TextBox createLine(boolean show) {
        TextBox tb = new TextBox(KIND_LINE);

        tb.showLine = show;
        tb.initWidth();

        return tb;
    }

    /**
     * Starts on options[0]; the width is not cached, so getWidth follows the current option.
     */
    public static TextBox ofOptions(int[] options) {
        TextBox tb = new TextBox(KIND_OPTIONS);

        tb.options = options;
        tb.updateOption();

        return tb;
    }

    /**
     * Clamps val into 0..length-1 (with three options, 5 gives 2 and -1 gives 0) and shows that
     * option without notifying the listener; an empty array leaves index at -1 and the lookup
     * throws.
     */
    public void setSelectedIndex(int val) {
        int l;
        int i;

        l = options.length;
        index = (val < l) ? ((val > 0) ? val : 0) : l - 1;

        for (i = 0; i < l; i++) {
            GameCanvas2.instance.getString(options[i]);
        }

        textIndex = options[index];
    }

    public void setActionTarget(int value) {
        actionTarget = value;
    }

    /**
     * Code 5 moves down and 2 moves up, each wrapping at the ends of options; codes 8 and 27 go
     * through handleSelectKey, whose fireAction also advances. Always returns false.
     */
    private boolean handleOptionKey(int code) {
        boolean up;
        boolean down;
        boolean ok;

        up = (code == 2);
        down = (code == 5);
        ok = ((code == 8) || (code == 27));

        if (down) {
            if (index < (options.length - 1)) {
                index++;
            } else {
                index = 0;
            }

            updateOption();
        } else if (up) {
            if (index > 0) {
                index--;
            } else {
                index = options.length - 1;
            }

            updateOption();
        } else if (ok) {
            handleSelectKey(code);
        }

        // After an 8 or 27 press only the inner call made by fireAction sends the event, because
        // this outer call has neither up nor down set; pressing 8 on the last of three options
        // sends index 0 once.
        if ((actionTarget != -1) && (up || down)) {
            if (listener != null) {
                listener.onEvent(actionTarget, new Integer(index));
            }
        }

        return false;
    }

    /**
     * Arrow sprites sit three arrow widths outside each edge of the string, centred on half the
     * unit width, and appear only while selected, alongside the frames paintText draws.
     */
    private void paintOptions(Graphics g, GameView v) {
        String s;
        int ltw;
        SpriteFrame i0;
        SpriteFrame i1;
        int cy;
        int lx;
        int rx;

        paintText(g, v);

        if (selected) {
            if ((textIndex < 0) && (text != null)) {
                s = text;
            } else {
                s = v.getString(textIndex);
            }

            ltw = v.stringWidth(s);

            i0 = GameCanvas3.getSprite(GameCanvas3.arrowLeft);
            i1 = GameCanvas3.getSprite(GameCanvas3.arrowRight);

            cy = posY + (getHeight() / 2);

            lx = FixedMath.fixedToInt((ScreenUtil.unitWidth >> 1)) - (ltw >> 1) - (3 * i0.regionWidth);
            rx = FixedMath.fixedToInt((ScreenUtil.unitWidth >> 1)) + (ltw >> 1) +
                    (3 * i1.regionWidth);

            i0.paint(g, lx, cy, 0);
            i1.paint(g, rx, cy, 0);
        }
    }

    private void updateOption() {
        textIndex = options[index];
    }

    /**
     * Empty linear list; width and height stay 0 until a size setter is called.
     */
    public static TextBox ofList() {
        TextBox tb = new TextBox(KIND_LIST);

        tb.children = new Vector();

        return tb;
    }

    public void setFilled(boolean value) {
        filled = value;
    }

    /**
     * Draws the fill and a one-pixel outline inside width by height, then only the children in the
     * scroll window, then arrows centred horizontally just above the top and just below the bottom
     * edge.
     */
    private void paintList(Graphics g, GameView v) {
        int start;
        TextBox e;
        int i;
        int cx;
        int sy;
        int ey;

        if (filled) {
            g.setColor(fillColor);
            g.fillRect(posX, posY, width, height);
            g.setColor(borderColor);
            g.drawRect(posX, posY, width - 1, height - 1);
        }

        start = scrollOffset;

        for (i = start; (i < (start + visibleCount)) && (i < children.size()); i++) {
            e = (TextBox) children.elementAt(i);

            e.paint(g, v);
        }

        cx = posX + (width >> 1);

        if (hasScrollUp()) {
            sy = posY;

            GameCanvas3.getSprite(GameCanvas3.arrowUp).paint(g,
                    cx,
                    sy - 4,
                    0);
        }

        if (hasScrollDown()) {
            ey = posY + height;

            GameCanvas3.getSprite(GameCanvas3.arrowDown).paint(g,
                    cx,
                    ey + 3,
                    0);
        }
    }

    /**
     * In linear mode both arrows show whenever content is taller than innerHeight, whatever the
     * scroll position; in paged mode each follows the window.
     */
    public boolean hasScrollUp() {
        return (mode == MODE_LINEAR) ? (totalSize > innerHeight) : (scrollOffset > 0);
    }

    public boolean hasScrollDown() {
        return (mode == MODE_LINEAR) ? (totalSize > innerHeight) : ((scrollOffset + visibleCount) <
                children.size());
    }

    private int getBoxHeight() {
        return height;
    }

    private int getBoxWidth() {
        return width;
    }

    public void add(TextBox e) {
        insert(e, children.size());
    }

    /**
     * The first child added to a linear list is selected and takes focus; every insert recomputes
     * totals, the visible window and the layout.
     */
    public void insert(TextBox tb, int at) {
        if ((children.size() == 0) && (mode == MODE_LINEAR)) {
            tb.setSelected(true);

            focusIndex = 0;
            activeChild = tb;
        }

        // Anchor 33 is BOTTOM|HCENTER; layoutChildren replaces it with 17 for each child in the
        // window.
        tb.applyAlignment(33);

        children.insertElementAt(tb, at);

        computeTotal();
        computeVisible();
        layoutChildren();
    }

    private void propagateListener(EventListener l) {
        int i;

        listener = l;

        for (i = 0; i < children.size(); i++) {
            ((TextBox) children.elementAt(i)).setListener(listener);
        }
    }

    /**
     * Pixel size; innerHeight follows, but the visible window and children are not recomputed
     * until the next insert, setSpacing or wrapText.
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;
        innerHeight = height - (2 * padding);

        applyAlignment(align);
    }

    public void setHeight(int h) {
        height = h;
        innerHeight = height - (2 * padding);

        applyAlignment(align);
    }

    /**
     * Sizes are fixed-point fractions of the unit width and height; a width of exactly
     * FixedMath.ONE becomes screenWidth - 1 pixels.
     */
    public void setSizeScreen(int w, int h) {
        int ow;
        int oh;

        ow = FixedMath.fixedMultiply(w, ScreenUtil.unitWidth);
        oh = FixedMath.fixedMultiply(h, ScreenUtil.unitHeight);
        width = FixedMath.fixedToInt(ow);
        height = FixedMath.fixedToInt(oh);
        innerHeight = height - (2 * padding);

        if (w == FixedMath.ONE) {
            width = ScreenUtil.screenWidth - 1;
        }

        applyAlignment(align);
    }

    /**
     * Unlike setSize, takes a fixed-point fraction of the unit width, and leaves height and
     * innerHeight unchanged.
     */
    public void setWidth(int w) {
        int ow;

        ow = FixedMath.fixedMultiply(w, ScreenUtil.unitWidth);
        width = FixedMath.fixedToInt(ow);

        applyAlignment(align);
    }

    /**
     * Recomputes innerHeight from the current height but neither repositions nor relayouts;
     * wrapText sets it to 11 itself.
     */
    public void setPadding(int value) {
        padding = value;
        innerHeight = height - (2 * padding);
    }

    /**
     * Spacing is added between children, not before the first, so changing it recomputes totals,
     * window and layout.
     */
    public void setSpacing(int value) {
        spacing = value;

        computeTotal();
        computeVisible();
        layoutChildren();
    }

    /**
     * Switching to linear highlights the first child only, leaving focusIndex and activeChild as
     * they were; switching to paged clears every highlight.
     */
    public void setMode(int m) {
        int i;

        if (m != mode) {
            mode = m;

            if ((mode == MODE_LINEAR) && (children.size() > 0)) {
                ((TextBox) children.elementAt(0)).setSelected(true);
            } else if (mode == MODE_PAGED) {
                for (i = 0; i < children.size(); i++) {
                    ((TextBox) children.elementAt(i)).setSelected(false);
                }
            }
        }
    }

    /**
     * Shrinks the box to content plus padding when that is smaller and never grows it; totalSize
     * 44 with padding 11 turns a 100 pixel height into 66, and setHeight reapplies the anchor
     * before the relayout.
     */
    public void fitHeight() {
        if ((totalSize + (2 * padding)) < height) {
            setHeight((totalSize + (2 * padding)));
        }

        layoutChildren();
    }

    /**
     * Linear mode moves focus between children; paged mode only scrolls by one child.
     */
    public void moveFocusUp() {
        if (mode == MODE_LINEAR) {
            focusPrevious();
        } else {
            scrollUp();
        }
    }

    public void moveFocusDown() {
        if (mode == MODE_LINEAR) {
            focusNext();
        } else {
            scrollDown();
        }
    }

    /**
     * Needs at least one child. Stepping above the first wraps to the last and scrolls so the
     * final page fills the window: with 10 children of which 4 fit from the end, scrollOffset
     * becomes 6. Stepping above the window scrolls it up by one.
     */
    public void focusPrevious() {
        if (activeChild != null) {
            activeChild.setSelected(false);
        }

        if (--focusIndex < 0) {
            focusIndex = (children.size() - 1);

            scrollOffset = (children.size() - countVisibleFromEnd());

            layoutChildren();
        } else if (focusIndex < scrollOffset) {
            scrollOffset--;

            layoutChildren();
        }

        activeChild = (TextBox) children.elementAt(focusIndex);
        activeChild.setSelected(true);
    }

    /**
     * Needs at least one child. Past the last child focus wraps to 0 and the window returns to the
     * top; past the window's last row the window scrolls down by one.
     */
    public void focusNext() {
        if (activeChild != null) {
            activeChild.setSelected(false);
        }

        focusIndex++;

        if (focusIndex >= children.size()) {
            focusIndex = 0;
            scrollOffset = 0;

            layoutChildren();
        } else if (focusIndex >= (scrollOffset + visibleCount)) {
            scrollOffset++;

            layoutChildren();
        }

        activeChild = (TextBox) children.elementAt(focusIndex);
        activeChild.setSelected(true);
    }

    public void resetScroll() {
        scrollOffset = 0;

        layoutChildren();
    }

    /**
     * Scrolls one child at a time, stopping once the first child is in the window.
     */
    public void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;

            layoutChildren();
        }
    }

    /**
     * Stops once the last child falls inside the window.
     */
    public void scrollDown() {
        if ((scrollOffset + visibleCount) < children.size()) {
            scrollOffset++;

            layoutChildren();
        }
    }

    /**
     * Codes 1 and 6 move up and down and are not reported as consumed; 8 and 27 fire the focused
     * child's action; other codes go to the focused child. Confirming and forwarding happen only
     * in linear mode and need a focused child.
     */
    private boolean handleListKey(int code) {
        boolean rv = false;

        switch (code) {
            case 1:
                moveFocusUp();
                break;

            case 6:
                moveFocusDown();
                break;

            case 8:
            case 27:
                if (mode == MODE_LINEAR) {
                    activeChild.fireAction();

                    rv = true;
                }
                break;

            default:
                if (mode == MODE_LINEAR) {
                    rv = activeChild.handleKey(code);
                }
                break;
        }

        return rv;
    }

    /**
     * Cycle lists only move with codes 1 and 6 and never report a key as consumed.
     */
    public boolean handleKeyCycle(int code) {
        boolean rv = false;

        switch (code) {
            case 1:
                moveFocusUp();
                break;

            case 6:
                moveFocusDown();
                break;
        }

        return rv;
    }

    /**
     * Centres the visible rows vertically in the padded area and stacks them downwards; posY 10,
     * padding 11, innerHeight 100 and visibleSize 66 start the first row at 38, and each row adds
     * its height plus spacing. Rows are anchored TOP|HCENTER at the box's horizontal centre, and
     * nested lists relayout their own children through moveTo.
     */
    public void layoutChildren() {
        int cy;
        int cx;
        int i;
        TextBox e;
        int start;

        cy = posY + padding;
        cy += (innerHeight - visibleSize) >> 1;
        cx = posX + (width >> 1);

        start = scrollOffset;

        for (i = start; (i < (start + visibleCount)) && (i < children.size()); i++) {
            e = (TextBox) children.elementAt(i);

            e.applyAlignment(17);
            e.moveTo(cx, cy);

            cy += (e.getHeight() + spacing);
        }
    }

    /**
     * n children contribute n - 1 gaps; an empty list yields -spacing.
     */
    private void computeTotal() {
        int i;
        TextBox e;

        totalSize = 0;

        for (i = 0; i < children.size(); i++) {
            e = (TextBox) children.elementAt(i);

            totalSize += e.getHeight();
        }

        totalSize += ((children.size() - 1) * spacing);
    }

    /**
     * When everything fits, the whole list is visible. Otherwise counts children from scrollOffset
     * until the running height passes innerHeight: with innerHeight 60, rows of 22 and spacing 4
     * the sums are 22, 48, 74, giving visibleCount 2 and visibleSize 48.
     */
    private void computeVisible() {
        int i;
        int csize;
        int cofs;
        TextBox e;

        if (totalSize > innerHeight) {
            csize = 0;

            visibleCount = 0;
            visibleSize = 0;

            for (i = scrollOffset; i < children.size(); i++) {
                e = (TextBox) children.elementAt(i);
                cofs = e.getHeight();

                if (i != scrollOffset) {
                    cofs += spacing;
                }

                csize += cofs;

                if (csize > innerHeight) {
                    break;
                } else {
                    visibleCount++;

                    visibleSize += cofs;
                }
            }
        } else {
            visibleCount = children.size();
            visibleSize = totalSize;
        }
    }

    /**
     * Same count as computeVisible but walking back from the last child, used to find the offset
     * of the final page.
     */
    private int countVisibleFromEnd() {
        int count = 0;
        int csize = 0;
        int i;
        int cofs;
        TextBox e;

        for (i = (children.size() - 1); i >= 0; i--) {
            e = (TextBox) children.elementAt(i);
            cofs = e.getHeight();

            if (i != (children.size() - 1)) {
                cofs += spacing;
            }

            csize += cofs;

            if (csize > innerHeight) {
                break;
            } else {
                count++;
            }
        }

        return count;
    }

    private void placeAndLayout(int px, int py) {
        setLocation(px, py);

        layoutChildren();
    }

    private void placeScreenAndLayout(int px, int py) {
        setScreenLocation(px, py);

        layoutChildren();
    }

    /**
     * Paged cycle list over a resource string; wrapText creates its rows once the width is set.
     */
    public static TextBox ofResourceList(int resId) {
        TextBox tb = new TextBox(KIND_CYCLE);

        tb.children = new Vector();
        tb.resId = resId;
        tb.mode = MODE_PAGED;

        return tb;
    }

    /**
     * Same as ofResourceList but wraps the given string, building rows from its substrings.
     */
    public static TextBox ofTextList(String text) {
        TextBox tb = new TextBox(KIND_CYCLE);

        tb.children = new Vector();
        tb.literalText = text;
        tb.mode = MODE_PAGED;

        return tb;
    }

    /**
     * Width of characters start to end - 1 of the text being wrapped; for resource text it reads
     * resolvedText, which exists only during wrapText.
     */
    public int measureRange(int start, int end) {
        String text;
        int w;

        if (literalText == null) {
            text = resolvedText;
        } else {
            text = literalText;
        }

        w = GameCanvas2.instance.stringWidthRange(text, start, end - start);

        return w;
    }

    /**
     * Splits the text into paragraphs at newlines, where runs of newlines collapse so blank lines
     * add no rows, then word-wraps each paragraph to width minus twice the padding, adding one
     * child per row. Afterwards the window and layout are computed and the box shrinks to its
     * content. Width must already be set, since it fixes the wrap width.
     */
    public void wrapText() {
        int pos;
        char[] text;

        setPadding(11);

        if (literalText == null) {
            resolvedText = GameCanvas2.instance.getString(resId);
            text = resolvedText.toCharArray();
        } else {
            text = literalText.toCharArray();
        }

        pos = skipNewlines(text, 0);

        while (pos < text.length) {
            int end;

            end = findLineEnd(text, pos);

            layoutWrapped(text, pos, end);

            pos = skipNewlines(text, end);
        }

        computeTotal();
        computeVisible();
        layoutChildren();

        fitHeight();

        // Resource rows keep only their index and range and fetch the string again when painted or
        // measured.
        resolvedText = null;
    }

    /**
     * Each wrapSegment call adds at most one row and returns where the next begins.
     */
    private void layoutWrapped(char[] text, int start, int end) {
        int pos;
        int maxSize;

        pos = start;
        maxSize = width - (2 * padding);

        while (pos < end) {
            pos = wrapSegment(text, pos, end, maxSize);
        }
    }

    /**
     * Skips any run of carriage returns and line feeds, so CR LF pairs and blank lines both
     * vanish.
     */
    private int skipNewlines(char[] text, int start) {
        int pos;
        char c;

        pos = start;

        while (pos < text.length) {
            c = text[pos];

            if ((c == '\r') || (c == '\n')) {
                pos++;
            } else {
                break;
            }
        }

        return pos;
    }

    /**
     * First cut, at a newline. wrapSegment then breaks at spaces using the view's own measurement.
     */
    private int findLineEnd(char[] text, int start) {
        int pos;
        char c;

        pos = start;

        while (pos < text.length) {
            c = text[pos];

            if ((c == '\r') || (c == '\n')) {
                break;
            }

            pos++;
        }

        return pos;
    }

    /**
     * Greedy word wrap: from the first non-space character the row grows word by word until its
     * measured width exceeds maxSize, then the row is added and one past the break point is
     * returned. For "one two three" where "one two" fits but the whole does not, the row holds
     * indices 0 to 7, "one two", and 8 is returned.
     */
    private int wrapSegment(char[] text, int start, int end, int maxSize) {
        int val;
        int prev;
        int s;
        int e;
        int count;

        val = skipSpaces(text, start, end);
        s = val;
        prev = val;
        count = 0;

        while (val < end) {
            val = findSpace(text, val, end);
            count++;

            if (measureRange(s, val) > maxSize) {
                /*
                 * early exit
                 */
                if (count == 1) {
                    /*
                     * a single word wider than the line stands alone...
                     */
                    e = val;
                } else {
                    /*
                     * overflow at the last word, so end the line before it...
                     */
                    e = prev;
                }

                addLine(text, s, e);

                return e + 1;
            }

            prev = val;

            /*
             * jump over any spaces...
             */
            val = skipSpaces(text, val + 1, end);
        }

        // Trailing spaces stay in the last row; a paragraph of only spaces adds none.
        if (s < end) {
            addLine(text, s, end);
        }

        return val;
    }

    /**
     * Returns start unchanged when it is not a space, and text.length when start is at or past the
     * end of the text.
     */
    private int skipSpaces(char[] text, int start, int end) {
        int pos;

        pos = start;

        if (start >= text.length) {
            return text.length;
        } else {
            if (text[start] != ' ') {
                return start;
            }
        }

        while (pos < end) {
            if (text[pos] == ' ') {
                pos++;
            } else {
                break;
            }
        }

        return pos;
    }

    /**
     * Index of the next space, or end when there is none.
     */
    private int findSpace(char[] text, int start, int end) {
        int pos;

        for (pos = start; pos < end; pos++) {
            if (text[pos] == ' ') {
                break;
            }
        }

        return pos;
    }

    /**
     * A row starting with '_' becomes a text box for resource 0 and one starting with '^' a
     * visible rule, in place of the row's text; other rows show their range of the resource string
     * or a substring copy of the literal text. The first row of a linear list takes focus.
     */
    private void addLine(char[] text, int start, int end) {
        TextBox tb;

        switch (text[start]) {
            case '_':
                tb = ofResource(0);
                break;

            case '^':
                tb = TextBox.createLine(true);
                break;

            default:
                if (literalText == null) {
                    tb = ofRange(resId, start, end);
                } else {
                    tb = ofText(literalText.substring(start, end));
                }
                break;
        }

        tb.setSelected(false);

        if ((children.size() == 0) && (mode == MODE_LINEAR)) {
            tb.setSelected(true);

            focusIndex = 0;
            activeChild = tb;
        }

        children.addElement(tb);
    }
}
