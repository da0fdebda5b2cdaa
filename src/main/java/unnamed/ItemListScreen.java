/*
 * Shows a scrollable vertical list of form items. It positions them on a background scheduler pass
 * (refreshItems) and paints the visible ones through an offscreen image shared by every instance.
 * It also moves selection and scroll in answer to keys and pointer taps, and resolves and
 * dispatches URLs. The items Vector doubles as the lock for all list access, and updateDepth
 * counts layout and paint passes in progress so that add, remove and reset wait until no pass is
 * running. Typical flow: loadContent resets the list, reads properties into applyProperty and then
 * items; requestRepaint schedules refreshItems, which assigns each item's top used later by
 * painting, hit tests and navigation.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Defines a basic UI element that displays a vertical list of {@link FormItem}
 * objects.
 */
public class ItemListScreen extends MainCanvas implements CommandListener, ItemHost, Drawable, Lifecycle {

    /**
     * Shared by all screens; every pointer callback re-attaches it to the receiving screen before
     * forwarding the event, so it acts on the screen that got the touch.
     */
    private static PointerHandler pointerHandler = new PointerHandler();
    /**
     * Shared by all screens; handlePointerHit stores the hit item in it and posts it with
     * callSerially, so the item's action runs later on the display event thread.
     */
    private static ItemSelector itemSelector = new ItemSelector();

    /** Shared command. */
    public static final Command okCommand = new Command(Strings.get("OK"), Command.OK, 1);

    /** Shared command. */
    public static final Command cancelCommand = new Command(Strings.get("Cancel"), Command.CANCEL, 10);

    /** Shared command. */
    public static final Command saveCommand = new Command(Strings.get("Save"), Command.OK, 1);

    /** Shared command. */
    public static final Command backCommand = new Command(Strings.get("Back"), Command.BACK, 1001);

    /**
     * Read once when the class loads; when the property is "1", moveSelection scrolls so that a
     * newly focused item shorter than the view ends up wholly inside it.
     */
    private static final boolean forceShowFocusedItem = MORANGE.instance.getProperty("ForceShowFocusedItem", "0").equals("1");

    /**
     * Static menu command whose payload handleUrl sets to the URL being offered; commandAction
     * reads the payload back when the user picks it, so the most recently offered URL is the one
     * opened.
     */
    private static ActionCommand openInBrowserCommand = new ActionCommand(0, Strings.get("Open in browser"), 1, 0, null);

    /** The collection of items. */
    public Vector items;

    /** The collection of note items. */
    public Vector notes;

    /**
     * Count of layout and paint passes in progress, guarded by the items monitor; beginUpdate and
     * endUpdate change it and waitForUpdates blocks list mutators until it returns to 0.
     */
    private int updateDepth = 0;

    /**
     * Optional fill color that overrides the default background. A negative
     * value means to use the default background.
     */
    public int fillColor = -1;

    /** The style for loaded text items without a style. */
    public int defaultItemStyle = -1;

    /** The style for loaded link items without a style. */
    public int linkItemStyle = -1;

    /**
     * Set from property 9 by applyProperty.
     */
    public String label = null;

    /**
     * Set from property 10 by applyProperty.
     */
    public String afterLoadScript = null;

    /** Seconds a page stays fresh in the cache (property 11). */
    public int expirySeconds = 0;

    /**
     * The four margins, spacing and extraPadding come from properties 13 to 18 and stay -1 when
     * not supplied; top and bottom margins are passed to paintFrame by paintContent.
     */
    public int topMargin = -1;

    public int bottomMargin = -1;

    public int leftMargin = -1;

    public int rightMargin = -1;

    public int spacing = -1;

    public int extraPadding = -1;

    /** The height of the viewable area. */
    public int viewHeight = 0;

    /** The scroll offset. */
    public int scrollOffset = 0;

    /**
     * Step in pixels used to scroll when focus cannot move to another item.
     */
    private static final int lineHeight = barHeight;

    /** The default command. */
    public Command defaultCommand = backCommand;

    /**
     * When true, refreshItems scrolls to the bottom after a layout if the view was at the end
     * beforehand, so a growing list stays pinned to its newest items.
     */
    private boolean autoScroll;

    /**
     * While set, arrow keys also only scroll by lineHeight, the selected item is painted without
     * focus, and the next FIRE key clears the flag instead of activating the item.
     */
    private boolean focusLocked = false; // Ignore pointer input while true.

    /**
     * Shared by all screens; onSchedulerEvent checks the event came from this scheduler before
     * laying out.
     */
    private static final Scheduler scheduler = new Scheduler();

    /** The title. */
    public String title;

    /** The base URL for relative links. */
    private String baseUrl;

    /** The flags. */
    public int flags;

    /** The scroll bar. */
    public ScrollBar scrollBar = null;

    /** The list of extra commands. */
    public Vector extraCommands;

    /**
     * Zero or less means not computed yet; getContentHeight then recomputes it lazily, and reset
     * sets it back to 0.
     */
    private int contentHeight = 0;

    /** The selected item index. */
    public int selectedIndex = -1;

    /**
     * Both are -1 when unset and are applied during layout only while scrollOffset is 0.
     * pendingScrollOffset is a pixel offset.
     */
    public int pendingScrollOffset = -1, pendingFocusIndex = -1;

    /**
     * Index to select once the next layout finishes; it wins over pendingItem, and both are
     * cleared after every layout.
     */
    public int pendingSelection = -1;

    /**
     * Item to select after the next layout when pendingSelection is unset.
     */
    public FormItem pendingItem;

    /**
     * Cleared by stopRefresh so a layout loop in progress stops before the next item; volatile
     * because the scheduler thread reads it.
     */
    private volatile boolean running = false;
    /**
     * Item being laid out, read by getLoadProgress and paintProgress from the paint thread; null
     * when no layout is running.
     */
    private volatile FormItem currentItem;
    /**
     * Sum of work units of items laid out so far in the current pass.
     */
    private volatile int doneWork = 0;
    /**
     * Sum of work units of all items, computed at the start of a pass only when hasProgress is
     * true; 0 makes getLoadProgress report 100.
     */
    private volatile int totalWork = 0;

    /**
     * Balance of setRepaintEnabled calls; a negative value turns canRun off so requestRepaint
     * schedules nothing.
     */
    private int lockCount = 0;
    /**
     * Mirrors lockCount >= 0 and is checked by requestRepaint.
     */
    private boolean canRun = true;
    /**
     * Guards lockCount and canRun.
     */
    private Object stateLock = new Object();

    /**
     * Selected item whose tooltip timer has started; paintItems resets it when the selection
     * changes.
     */
    private FormItem lastHighlighted = null;
    /**
     * Time in whole seconds when lastHighlighted started being shown, or -1.
     */
    private int highlightTime = -1;

    /**
     * Offscreen image shared by every screen; paintItems draws items into it and then blits it to
     * the canvas.
     */
    private static Image cacheImage;
    private static Graphics cacheGraphics;
    /**
     * Scroll offset that the cached image currently corresponds to; paintItems shifts the cache by
     * the difference from the new offset.
     */
    private static int cacheScroll;
    /**
     * Starts true so the first paint fills the cache; markCacheDirty sets it only for the current
     * screen because the cache holds that screen's pixels.
     */
    private static boolean cacheDirty = true;

    /**
     * Global request flag to repaint the items within the frame buffer.
     */
    public static boolean drawPending = false;

    /**
     * Guards reading and clearing drawPending in paintItems.
     */
    public static Object drawLock = new Object();

    /**
     * Maps a URL scheme (the text before the first ':') to the UrlHandler for it; shared by all
     * screens.
     */
    public static Hashtable protocolHandlers = new Hashtable();

    /**
     * Raw bytes of property 3, from which the icon is decoded; cleared by reset.
     */
    public byte[] rawData = null;

    /**
     * loadContent reads items only while this is true; reset clears it, so a load in progress
     * stops after its current item.
     */
    public volatile boolean loading = false;

    /**
     * Set by loadContent; makes refreshItems grow contentHeight item by item and paintContent draw
     * a progress bar, and is cleared at the end of refreshItems.
     */
    public boolean layoutPending = false;

    /**
     * Horizontal slide distance in pixels; 0 means no slide and is also required for the offscreen
     * cache to be used.
     */
    private int slideOffset;

    /**
     * Initializes a new instance of the ItemListScreen class.
     */
    public ItemListScreen(final String title,
            final Image icon, boolean autoScroll) {

        // Calls the superclass setter directly while also storing the title; viewHeight is then
        // computed explicitly at the end of the constructor.
        super.setHeader(this.title = title, icon);
        items = new Vector();
        notes = new Vector();
        this.autoScroll = autoScroll;

        // The screen handles its own commands through commandAction.
        setListener(this);
        scrollOffset = 0;
        updateViewHeight();
    }

    /**
     * Initializes a new instance of the ItemListScreen class.
     */
    public ItemListScreen() {
        this(null, null, false);
    }

    /**
     * Callers hold the items lock; wait releases it, so the refresh and paint threads can enter
     * beginUpdate and endUpdate and finish. Interrupts are swallowed and the loop re-checks the
     * count.
     */
    public final void waitForUpdates() {

        synchronized (items) {

            while (updateDepth > 0) {
                try {
                    items.wait();
                } catch (Exception exception) {
                }
            }
        }
    }

    private void beginUpdate() {

        synchronized (items) {
            ++updateDepth;
        }
    }

    private void endUpdate() {

        synchronized (items) {

            --updateDepth;
            // Clamping keeps an extra endUpdate from leaving a negative count that a later
            // beginUpdate would only bring back to 0, hiding that pass from waitForUpdates.
            if (updateDepth < 0) {
                updateDepth = 0;
            }

            // Wakes every thread blocked in waitForUpdates once the last pass has ended.
            if (updateDepth == 0) {
                items.notifyAll();
            }
        }
    }

    /**
     * Gets the background fill color.
     * @return The background fill color to use.
     */
    public int getFillColor() {

        // A non-negative fillColor, set by property 6, overrides the inherited background.
        if (fillColor >= 0) {
            return fillColor;
        } else {
            return super.getFillColor();
        }
    }

    /**
     * Updates the view height based on the current {@link #height} value.
     */
    public final void updateViewHeight() {

        // Subtracts a 2-pixel border, the title bar and the soft key bar: with height 320, title
        // 20 and soft keys 24 the view is 274 pixels high.
        viewHeight = height - 2 - getTitleHeight() - screens.getSoftKeyHeight();
    }

    public String getTitle() {

        return title;
    }

    /**
     * Accessor for the {@link #baseUrl} property.
     * @return Returns the base URL.
     */
    public final String getBaseUrl() {
        // Callers get the normalized form, while the raw value stays stored.
        return StringUtil.normalize(baseUrl);
    }

    /**
     * Setter for the {@link #baseUrl} property.
     * @return Returns a reference to the current instance.
     */
    public final ItemListScreen setBaseUrl(String value) {
        baseUrl = value;
        return this;
    }

    private static String getOriginUrl(final String url) {

        int i = url.indexOf("://");
        if (i < 0) {
            return null;
        }

        if ((i = url.indexOf('/', i + "://".length())) < 0) {
            return url + "/";
        }

        return url.substring(0, i + 1);
    }

    private static String getDirectory(final String url) {

        final int i = url.indexOf("://");

        int lastSlash;
        if ((lastSlash = url.lastIndexOf('/')) >= i + "://".length()) {
            return url.substring(0, lastSlash + 1);
        }

        return url + "/";
    }

    /**
     * Converts a partial URL to a full URL relative to {@link #getBaseUrl()}.
     * @param url The absolute or partial URL to resolve.
     * @return Returns the URL.
     */
    public final String resolveUrl(String url) {

        // These URLs are returned unchanged: the mailto and platformRequest tests use the
        // normalized string, while the empty and http/https tests look at the raw argument.
        if (StringUtil.startsWith(StringUtil.normalize(url), "mailto:")
                || StringUtil.startsWith(StringUtil.normalize(url), "platformRequest://")
                || StringUtil.isEmpty(url)
                || StringUtil.startsWith(url, "http://")
                || StringUtil.startsWith(url, "https://")) {
            return url;
        }

        String prefix;
        // A leading slash is resolved against the origin of the base URL, any other relative path
        // against its directory.
        if (url.startsWith("/")) {
            prefix = getOriginUrl(getBaseUrl());
        } else {
            prefix = getDirectory(getBaseUrl());
        }

        if (!StringUtil.isEmpty(prefix)
                && !prefix.equals(url)) {

            if (prefix.endsWith("/")
                    && url.startsWith("/")) {
                return prefix + url.substring(1);
            }

            if (prefix.endsWith("/")) {
                return prefix + url;
            }

            return (prefix + "/") + url;
        }

        return url;
    }

    /**
     * Gets the height of the item list.
     * @return The height of the item list.
     */
    public final int getContentHeight() {

        // A zero or negative cached value triggers a recompute from the current item positions.
        if (contentHeight <= 0) {
            computeContentHeight();
        }

        return contentHeight;
    }

    /**
     * Walks backwards to the last visible item that is not a GroupItem and takes its bottom edge,
     * relying on list order matching layout order; an empty or all-hidden list yields just the
     * bottom padding.
     */
    private void computeContentHeight() {

        synchronized (items) {

            int i, result = 0;
            for (i = items.size() - 1; i >= 0; --i) {
                FormItem item = (FormItem) items.elementAt(i);
                if (item.visible
                        && !(item instanceof GroupItem)) {
                    result = item.top + item.getHeight();
                    break;
                }
            }

            contentHeight = result + ImageCache.bottomPadding;
        }
    }

    /**
     * Unlike scrollTo, the offset is not clamped to the content height.
     */
    public final void setScrollOffset(int offset) {
        scrollOffset = offset;
        invalidate();
    }

    /**
     * Out-of-range or non-focusable indexes clear the selection to -1 rather than being rejected.
     */
    public final void setSelectedIndex(int index) {

        synchronized (items) {

            if (index < 0
                    || index >= items.size()
                    || !getItem(index).isFocusable()) {

                selectedIndex = -1;
                return;
            }

        }

        selectedIndex = index;
    }

    /**
     * Clamps into [0, content - view]: content 500, view 274 and offset 300 overshoot by 74, so
     * the offset becomes 226; when content is shorter than the view the result goes negative and
     * is raised to 0.
     */
    public final void scrollTo(int offset) {

        if (offset == scrollOffset) {
            return;
        }

        int maxHeight = getContentHeight();
        if (offset + viewHeight > maxHeight) {
            offset += (maxHeight - offset - viewHeight);
        }

        if (offset < 0) {
            offset = 0;
        }

        if (offset != scrollOffset) {
            scrollOffset = offset;
            invalidate();
        }
    }

    /**
     * Aims at the last full page; scrollTo handles content shorter than the view.
     */
    public final void scrollToBottom() {
        scrollTo(getContentHeight() - viewHeight);
    }

    /**
     * Resets the instance.
     */
    public void reset() {

        // Loading and scheduled refreshes are stopped before the list is cleared, so a running
        // pass ends and waitForUpdates can return.
        loading = false;
        stopRefresh();
        rawData = null;

        synchronized (items) {

            // The wait releases the items monitor while blocked, letting the running pass finish
            // its endUpdate.
            waitForUpdates();
            items.removeAllElements();
        }

        synchronized (notes) {
            notes.removeAllElements();
        }

        // Forces getContentHeight to recompute after the next layout.
        contentHeight = 0;
        invalidate();
    }

    public final MarkerItem addSeparator() {

        // A MarkerItem built with 0 is appended and returned so callers can configure it.
        final MarkerItem separator = new MarkerItem(this, 0);
        addItem(separator);
        return separator;
    }

    /**
     * Removes a {@link FormItem} from the list.
     * @param item The item to remove.
     */
    public void removeItem(FormItem item) {

        // A null item is ignored instead of being searched for.
        if (item == null) {
            return;
        }

        synchronized (items) {

            waitForUpdates();
            items.removeElement(item);
            // Keeps the selection inside the shorter list; setSelectedIndex clears it if the new
            // last item is not focusable.
            if (selectedIndex >= items.size()) {
                setSelectedIndex(items.size() - 1);
            }
        }

        // Off-screen lists are not laid out here; onShown requests the layout when the screen
        // appears.
        if (isCurrent()) {
            requestRepaint();
        }
    }

    /**
     * Adds a {@link FormItem} to the list.
     * @param item The item to add.
     * @return Returns a reference to the added item.
     */
    public final FormItem addItem(final FormItem item) {

        synchronized (items) {
            waitForUpdates();
            items.addElement(item);
        }

        if (isCurrent()) {
            requestRepaint();
        }

        return item;
    }

    /**
     * Inserts a {@link FormItem} to the list.
     * @param item The item to insert.
     * @return Returns a reference to the inserted item.
     */
    public final FormItem insertItem(final FormItem item, int index) {

        synchronized (items) {

            waitForUpdates();

            // Inserting into an empty Vector only accepts index 0, so any index is ignored for the
            // first item.
            if (items.isEmpty()) {
                items.addElement(item);
            } else {
                items.insertElementAt(item, index);
            }
        }

        if (isCurrent()) {
            requestRepaint();
        }

        return item;
    }

    public final FormItem replaceItem(final FormItem oldItem,
            final FormItem newItem) {

        synchronized (items) {

            waitForUpdates();

            int oldIndex;
            // When oldItem is absent nothing changes, yet newItem is still returned.
            if (((oldIndex = items.indexOf(oldItem)) >= 0)) {
                items.setElementAt(newItem, oldIndex);
            }
        }

        if (isCurrent()) {
            requestRepaint();
        }

        return newItem;
    }

    /**
     * Adds a link {@link FormItem} to the list.
     * @param url The URL of the item.
     * @param text The source text that contains the link.
     * @param start The start index within the text.
     * @param finish The end index within the text.
     * @return Returns a reference to the added item.
     */
    public final FormItem addLinkItem(final String url,
            final String text, final int start, final int finish) {

        // A link is a TextItem over [start, finish) of the source text that carries a URL.
        return addItem(new TextItem(this, text, start, finish, 0,
                FormItem.DEFAULT_STYLE, -1, url));
    }

    /**
     * Adds a basic text {@link FormItem} to the list.
     * @param text The text to display in the item.
     * @return Returns a reference to the added item.
     */
    public final TextItem addLabelItem(final String text) {
        // Start and end of -1 mean the whole text, as addFormattedText uses for text without
        // links.
        return addTextItemAt(text, -1, -1);
    }

    /**
     * Adds a text {@link FormItem} for a range of the specified text.
     * @return Returns a reference to the added item.
     */
    public TextItem addTextItemFull(String text, int start, int finish,
            int attributes, int style, int width) {

        return (TextItem) addItem(new TextItem(this, text, start, finish,
                attributes, style, width, null));
    }

    public final TextItem addTextItemAt(String text, int start, int end) {

        return (TextItem) addItem(new TextItem(this,
                text, start, end));
    }

    public final TextItem addTextItemStyled(final String text, int attributes) {

        return (TextItem) addItem(new TextItem(this, text, attributes));
    }

    public final TextItem addTextItemSized(final String text, int attributes,
            int style, int width) {

        return (TextItem) addItem(new TextItem(this, text,
                attributes, style, width));
    }

    /**
     * Adds all {@link TextItem} that make sense after parsing the specified text.
     * @param text The item text to parse.
     */
    public final void addFormattedText(final String text, int attributes,
            int style, int width) {

        int i, pos = 0, linkStart = 0;
        // Clears the two low attribute bits for the split pieces.
        attributes &= ~3;

        while ((linkStart = StringUtil.indexOf(text, "http://", pos)) >= 0) {

            if (linkStart > pos) {
                addTextItemFull(text, pos, linkStart, attributes, style, width);
            }

            i = (pos = linkStart);
            // A link ends at the first space, line break, '>', ')', '}' or ']' or at the end of
            // the text.
            while (i < text.length()
                    && " \n\r>)}]".indexOf(text.charAt(i)) < 0) {
                ++i;
            }

            pos = i;
            addLinkItem(text.substring(linkStart, pos),
                    text, linkStart, i);
        }

        // pos stays 0 only when no link was found, so the whole text becomes one item; otherwise
        // any tail after the last link is added.
        if (pos == 0) {
            addTextItemFull(text, -1, -1, attributes, style, width);
        } else if (pos < text.length()) {
            addTextItemFull(text, pos, text.length(), attributes, style, width);
        }

        // A single-space item with attributes 2 always follows the text.
        addTextItemStyled(" ", 2);
    }

    /**
     * Also true when the content is shorter than the view, because the limit is then negative.
     */
    public final boolean isAtEnd() {

        if (scrollOffset >= getContentHeight() - viewHeight) {
            return true;
        }

        return false;
    }

    /**
     * Only kind 1 (opening) groups are handled. Every item up to the next kind 2 group gets the
     * group's collapsed state as its hidden state. The result is the index where the scan stopped
     * if the group is collapsed or itself invisible, and the group's own index otherwise. Callers
     * treat an unchanged index as "step into the group".
     */
    private int skipCollapsedGroup(GroupItem groupItem, int itemIndex) {

        if (groupItem.kind != 1) {
            return itemIndex;
        }

        int result = itemIndex;
        synchronized (items) {

            boolean isCollapsed = groupItem.isCollapsed();
            // Runs during both layout and paint, so hidden states of the group's members follow
            // the group's current collapsed state each pass.
            while (itemIndex < items.size() - 1) {

                FormItem item;
                ++itemIndex;
                if ((item = (FormItem) items.elementAt(itemIndex))
                        instanceof GroupItem
                        && ((GroupItem) item).kind == 2) {
                    break;
                }

                item.setHidden(isCollapsed, false);
            }

            if (isCollapsed
                    || !groupItem.visible) {
                result = itemIndex;
            }
        }

        return result;
    }

    /**
     * For a CollapsibleItem with a body, gives the following run of consecutive CollapsibleItems
     * the head's collapsed state as their hidden state.
     */
    private int skipExpandedGroup(CollapsibleItem collapsibleItem, int itemIndex) {

        if (!collapsibleItem.hasBody()) {
            return itemIndex;
        }

        int result = itemIndex;
        synchronized (items) {

            boolean isCollapsed = collapsibleItem.isCollapsed();
            while (itemIndex < items.size() - 1) {

                FormItem item;
                ++itemIndex;
                if (!((item = (FormItem) items.elementAt(itemIndex))
                        instanceof CollapsibleItem)) {
                    break;
                }

                item.setHidden(isCollapsed, false);
            }

            // When expanded or invisible, the result is the index just before the first item that
            // is not a CollapsibleItem; when collapsed, it is the head's own index, and the hidden
            // followers are then skipped by the caller's visibility check.
            if (!isCollapsed
                    || !collapsibleItem.visible) {
                result = itemIndex - 1;
            }

        }

        return result;
    }

    /**
     * Lays out the IconItems of an opening grid group up to its closing kind 2 group, sizing every
     * cell from the first icon's image and grid step.
     */
    private void layoutImageGrid(GroupItem item, int itemIndex) {

        if (item.kind != 1
                || !item.isGridGroup()) {
            return;
        }

        final Vector v = new Vector();
        synchronized (items) {
            while (itemIndex < items.size() - 1) {

                FormItem iter;
                ++itemIndex;
                if ((iter = (FormItem) items.elementAt(itemIndex))
                        instanceof GroupItem
                        && ((GroupItem) iter).kind == 2) {
                    break;
                }

                if (iter instanceof IconItem) {
                    v.addElement(iter);
                }
            }
        }

        if (v.isEmpty()) {
            return;
        }

        final IconItem firstIcon = (IconItem) v.elementAt(0);
        final int fixedCellHeight = firstIcon.fixedCellHeight;
        final int gridStep = firstIcon.getGridStep();
        final Image image = firstIcon.image;
        final int iconWidth = image == null ? 1 : image.getWidth();
        final int iconHeight = image == null ? 1 : image.getHeight();

        // Available row width inside the group's indent on both sides.
        final int width = getViewWidth() - GroupItem.getIndent() * 2 + 2;

        int columns;
        // With width 220 and grid step 50 this gives 4 columns; fewer than 4 is raised to 4.
        if ((columns = width / gridStep) < 4) {
            columns = 4;
        }

        if (image != null) {
            // Adds columns while the leftover width still fits another icon; with width 220, 4
            // columns leave 20, too narrow for a 40-pixel icon.
            while (width - columns * gridStep >= iconWidth) {
                ++columns;
            }
        }

        // 220 / 4 - 4 gives a 51-pixel cell, leaving 4 pixels of gap per column.
        int cellWidth = width / columns - 4;
        if (item.isFixedWidth()) {
            // Fixed-width grids drop columns until each cell is at least as wide as the icon.
            while ((cellWidth = width / columns - 4) < iconWidth) {
                --columns;
            }
        }

        // A positive fixedCellHeight on the first icon sets the cell height. Otherwise height keeps the
        // icon's aspect ratio: a 40x30 icon in a 51-wide cell gets 30*51/40 = 38.
        final int cellHeight = fixedCellHeight <= 0
                ? iconHeight * cellWidth / iconWidth
                : fixedCellHeight;

        for (int i = 0; i < v.size(); ++i) {

            final IconItem iconItem = (IconItem) v.elementAt(i);
            // Icons lose any highlight before their cell bounds are reset.
            iconItem.setHighlighted(false);

            final int imageWidth = iconItem.image == null ? 1 : iconItem.image.getWidth();
            final int imageHeight = iconItem.image == null ? 1 : iconItem.image.getHeight();

            // Images larger than the cell are offset to show their centre: a 60-wide image in a
            // 51-wide cell gets (60 - 51) / 2 = 4; smaller images get 0.
            iconItem.setBounds(imageWidth < cellWidth ? 0 : (imageWidth - cellWidth) / 2,
                    imageHeight < cellHeight ? 0 : (imageHeight - cellHeight) / 2,
                    cellWidth,
                    cellHeight);
        }
    }

    /**
     * Runs the layout on the scheduler thread; catching Throwable also covers memory errors, after
     * which garbage collection is requested and the error is logged.
     */
    public void onSchedulerEvent(Scheduler schedulerRef, Object extraData) {

        if (schedulerRef == scheduler) {
            try {
                refreshItems();
            } catch (Throwable exception) {

                System.gc();
                MORANGE.instance.log.print("TP: " + exception);
            }
        }
    }

    /**
     * Sets running and schedules a layout like requestRepaint, but without checking canRun and
     * with an extra true argument to the scheduler.
     */
    public final void scheduleRefresh() {

        running = true;
        scheduler.schedule(this, null, true);
    }

    /**
     * Refreshes the view by laying out the item collection.
     */
    public void refreshItems() {

        // Counts this pass so list mutators wait in waitForUpdates; the matching endUpdate is in
        // the finally block.
        beginUpdate();
        try {
            markCacheDirty();

            // Taken before positions change so autoScroll can tell whether the user was at the
            // bottom.
            final boolean wasAtEnd = isAtEnd();

            FormItem selected;
            // A selected item that became hidden loses the selection before layout.
            if ((selected = getSelectedItem()) != null
                    && !selected.visible) {
                setSelectedIndex(-1);
            }

            try {

                // hasProgress returns false in this class, so totalWork stays 0 and progress reads
                // 100 unless a subclass overrides it.
                totalWork = 0;
                if (hasProgress()) {

                    synchronized (this.items) {

                        for (int i = 0; i < this.items.size() && running; ++i) {
                            totalWork += ((FormItem) this.items.elementAt(i)).getWorkUnits();
                        }
                    }
                }

                doneWork = 0;

                // y is the next free top, x and rightX the left and right column cursors, rowY the
                // top of the current row, and indentWidth the sum of open group indents;
                // availableWidth equals getViewWidth().
                int y = 0, x = 0, rightX = 0, rowY = 0,
                        availableWidth = width - 2 - getScrollBarWidth(),
                        currentPerc = 0, index = -1, indentWidth = 0;

                final boolean forceLayout;
                // During a load, contentHeight is grown item by item below, so scrolling works
                // over the part already laid out.
                if (forceLayout = layoutPending) {
                    contentHeight = ImageCache.bottomPadding;
                }

                GroupItem lastGroup = null;
                CollapsibleItem parentCandidate = null;

                while (running) {

                    if (++index >= items.size()) {
                        break;
                    }

                    final FormItem item = currentItem = (FormItem) items.elementAt(index);
                    final int attributes = item.attributes;
                    if (!item.visible) {
                        continue;
                    }

                    // In a run of consecutive CollapsibleItems the first gets isHead and later
                    // ones clear both flags; the last one gets isTail once a different item
                    // follows or the list ends.
                    if (item instanceof CollapsibleItem) {

                        if (parentCandidate == null) {
                            ((CollapsibleItem) item).isHead = true;
                        } else {
                            ((CollapsibleItem) item).isHead = false;
                            ((CollapsibleItem) item).isTail = false;
                        }

                        parentCandidate = (CollapsibleItem) item;
                    } else if (parentCandidate != null) {

                        parentCandidate.isTail = true;
                        parentCandidate = null;
                    }

                    // Attribute bit 1 starts a new row: both column cursors return to the current
                    // indent and the row top becomes y.
                    if ((attributes & 1) != 0) {
                        rightX = indentWidth;
                        x = indentWidth;
                        rowY = y;
                    }

                    // Attribute bit 8 places the item at the right-column cursor; the item reports
                    // columnEnd, nextRowY and nextY, which advance the matching cursor and the row
                    // and list positions.
                    final boolean rightColumn = (attributes & 8) != 0;
                    item.layout(rightColumn ? rightX : x, rowY,
                            indentWidth, y, availableWidth - indentWidth * 2);
                    if (rightColumn) {
                        rightX = item.columnEnd;
                    } else {
                        x = item.columnEnd;
                    }

                    rowY = item.nextRowY;
                    y = item.nextY;

                    if (hasProgress()) {

                        doneWork += item.getWorkUnits();
                        int progress;
                        // Redraws only when progress rose by a multiple of 10 since the last
                        // redraw: from 0, reaching 10 or 20 invalidates, while 15 does not.
                        if ((progress = getLoadProgress()) > currentPerc
                                && ((progress - currentPerc) % 10) == 0) {
                            currentPerc = progress;
                            invalidate();
                        }
                    }

                    if (forceLayout && item.visible) {
                        contentHeight = item.top + item.getHeight();
                    }

                    // An expanded collapsible may move index past its run of followers.
                    if (item instanceof CollapsibleItem
                            && ((CollapsibleItem) item).hasBody()) {
                        index = skipExpandedGroup((CollapsibleItem) item, index);
                    }

                    // A closing kind 2 group copies the extent of the opening group and sets the
                    // opener's span to the distance between their tops; paintItems uses span to
                    // tell whether a group still reaches into the view.
                    if (item instanceof GroupItem) {

                        final GroupItem group = (GroupItem) item;
                        final int next = skipCollapsedGroup(group, index);
                        if (group.kind == 1) {
                            lastGroup = group;
                        } else if (lastGroup != null) {

                            group.setExtent(lastGroup.extent);
                            lastGroup.span = group.top - lastGroup.top;
                            lastGroup = null;
                        }

                        // An unchanged index means the group was entered, so indentation changes:
                        // kind 1 adds one indent, kind 2 removes it. A collapsed group instead
                        // jumps index to its closing group, which the next ++index passes over, so
                        // the indent stays balanced.
                        if (next == index) {

                            layoutImageGrid(group, index);
                            if (group.kind == 1) {
                                indentWidth += GroupItem.getIndent();

                                // Cursors still at the left edge move to the new indent so the
                                // group body starts indented.
                                if (x == 0) {
                                    x = indentWidth;
                                }
                                if (rightX == 0) {
                                    rightX = indentWidth;
                                }
                            } else if (group.kind == 2) {
                                indentWidth -= GroupItem.getIndent();
                            }
                        }

                        index = next;
                    }

                    // Pending focus and scroll are applied only while the view is still at the top.
                    // pendingScrollOffset is compared with the layout y, so it is a pixel offset, not
                    // an item index.
                    if (scrollOffset == 0) {
                        if (pendingFocusIndex >= 0 && index == pendingFocusIndex) {

                            scrollToItem(pendingFocusIndex);
                            pendingFocusIndex = -1;
                            // Skips the pendingScrollOffset check for this item, because the focus call
                            // has already scrolled.
                            continue;
                        }

                        if (pendingScrollOffset >= 0 && y >= pendingScrollOffset) {

                            setScrollOffset(pendingScrollOffset);
                            pendingScrollOffset = -1;
                        }
                    }
                }

                // A CollapsibleItem run that reaches the end of the list is closed here.
                if (parentCandidate != null) {
                    parentCandidate.isTail = true;
                }

                // Counters are zeroed so getLoadProgress reads 100 and paintProgress draws nothing
                // once layout ends.
                totalWork = 0;
                doneWork = 0;
                currentItem = null;

            } catch (Exception exception) {
                MORANGE.instance.log.print("SV_P: " + exception);
            }

            // Order of preference: a pending index, then a pending item, then the first visible
            // focusable item when the current selection is unset or out of view.
            if (pendingSelection >= 0) {

                setSelectedIndex(pendingSelection);
                pendingSelection = -1;
            } else if (pendingItem != null) {

                selectItem(pendingItem);
                pendingItem = null;
            } else if (!items.isEmpty()
                    && (selectedIndex < 0
                    || !isItemVisible(selectedIndex))) {
                setSelectedIndex(findFirstVisible(true));
            }

            pendingSelection = -1;
            pendingItem = null;
            // Recomputed from final positions, replacing the partial value grown during a load.
            computeContentHeight();

            // With no selection, scrollToSelection returns without scrolling.
            if (!isItemVisible(selectedIndex)) {
                scrollToSelection();
            }

            if (autoScroll && wasAtEnd) {
                scrollToBottom();
            }

            scrollTo(scrollOffset);
            invalidate();
        } finally {
            endUpdate();
        }
        layoutPending = false;
        markCacheDirty();
    }

    /**
     * true counts up and false counts down: from 0, setRepaintEnabled(false) makes -1 and blocks
     * requestRepaint; a matching setRepaintEnabled(true) returns to 0 and requests a layout if the
     * screen is current.
     */
    public final void setRepaintEnabled(boolean enabled) {
        adjustLockCount(enabled, true);
    }

    /**
     * Increments or decrements lockCount.
     * @param adding True to end an update (setRepaintEnabled(true)), false to begin one.
     */
    public final void adjustLockCount(final boolean adding,
            final boolean repaint) {

        synchronized (stateLock) {

            if (adding) {
                ++lockCount;
            } else {
                --lockCount;
            }

            // Repaints are allowed only while the count is zero or positive.
            canRun = !(lockCount < 0);
            if (canRun) {

                if (repaint && isCurrent()) {
                    requestRepaint();
                }
            }
        }
    }

    /**
     * Despite its name this schedules a full layout pass (refreshItems), which ends by
     * invalidating; nothing is scheduled while canRun is false.
     */
    public final void requestRepaint() {

        if (!canRun) {
            return;
        }

        running = true;
        scheduler.schedule(this, null);
    }

    /**
     * Clearing running stops a loop in progress before its next item, cancel drops a queued event,
     * and an item load in progress is cancelled too.
     */
    private void stopRefresh() {

        running = false;
        scheduler.cancel(this, null);

        if (currentItem != null) {
            FormItem.cancelLoad();
        }
    }

    /**
     * Calculates the load progress as a percentage.
     * @return Returns the load progress as a percentage.
     */
    public int getLoadProgress() {

        // totalWork and currentItem are read once because the layout thread may reset them
        // mid-call. With 400 total units, 150 done and a 100-unit current item at load count 50:
        // currentCount = 50 * 100 / 100 = 50 and the result is (15000 + 50) / 400 = 37.
        int currentCount, totalCount = totalWork;

        if (totalCount == 0) {
            return 100;
        }

        FormItem item = currentItem;
        currentCount = (item == null) ? 0 : (FormItem.getLoadCount() * 100)
                / StreamUtil.max(item.getWorkUnits(), 1);

        return (doneWork * 100 + currentCount) / totalCount;
    }

    /**
     * Scrolls an item by index to the view top.
     * @param index The index of an item in {@link #items} to scroll to.
     */
    public final void scrollToItem(int index) {

        // The item's top becomes the scroll offset without clamping; a selection pushed out of
        // view is then dropped.
        synchronized (items) {

            if (index < 0
                    || index >= items.size()) {
                return;
            }

            setScrollOffset(((FormItem) items.elementAt(index)).top);

            if (!isItemVisible(selectedIndex)) {
                setSelectedIndex(-1);
            }
        }
    }

    public final void scrollToSelection() {

        FormItem selectedItem;
        if ((selectedItem = getSelectedItem()) == null) {
            return;
        }

        // scrollTo clamps, so an item near the end may not reach the top of the view.
        scrollTo(selectedItem.top);
    }

    /**
     * Gets the selected item.
     * @return Returns the selected item or null for none.
     */
    public final FormItem getSelectedItem() {

        FormItem result;
        synchronized (items) {

            result = (selectedIndex < 0
                    || selectedIndex >= items.size())
                    ? null : (FormItem) items.elementAt(selectedIndex);
        }

        return result;
    }

    /**
     * Selects an item.
     * @param item The item to select.
     */
    public final void selectItem(FormItem item) {

        synchronized (items) {
            // An item not in the list gives index -1, which clears the selection.
            setSelectedIndex(items.indexOf(item));
        }

        invalidate();
    }

    /**
     * Visible here means both the item's visible flag and overlap with the view; with focusedOnly
     * the item must also be focusable, and -1 means none qualified.
     */
    public final int findFirstVisible(boolean focusedOnly) {

        synchronized (items) {

            for (int i = 0; i < items.size(); ++i) {
                if (isItemVisible(i)
                        && (!focusedOnly
                        || getItem(i).isFocusable())) {
                    return i;
                }
            }

            return -1;
        }
    }

    public final int findLastVisible(boolean focusedOnly) {

        synchronized (items) {

            for (int i = items.size() - 1; i >= 0; --i) {
                if (isItemVisible(i)
                        && (!focusedOnly
                        || getItem(i).isFocusable())) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Gets an item by index.
     * @param index The zero-based index.
     * @return Returns the requested item or null for not found.
     */
    public final FormItem getItem(int index) {

        synchronized (items) {

            return (index < 0 || index >= items.size())
                    ? null : (FormItem) items.elementAt(index);
        }
    }

    /**
     * Gets the y offset of an item by index.
     * @param index The zero-based index.
     * @return Returns the offset of the item or 0 for not found.
     */
    private int getItemY(int index) {

        synchronized (items) {

            // Missing items give 0, indistinguishable from an item at the top.
            return (index < 0 || index >= items.size())
                    ? 0 : ((FormItem) items.elementAt(index)).top;
        }
    }

    /**
     * Gets the next navigable item given a start point.
     * @param startIndex The start index.
     * @param gameAction The game action of the navigation key.
     * @return Returns the index of the item found.
     */
    private int findNextSelectable(int startIndex, int gameAction) {

        // Multi-select and LEFT/RIGHT take the next qualifying item in list order, the horizontal
        // case only within the selected item's row. UP/DOWN pick, among items on the first other
        // row met, the one whose x (anchorX for text) is nearest the selection's x: with selection
        // at top 100 and x 50, items at top 120 with x 10 and 60 give the x 60 item, and an item
        // at top 140 ends the scan.
        final int selectedY = (getSelectedItem() == null) ? -1 : getSelectedItem().top;
        final int dir = (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT) ? 1 : -1;
        final boolean horizontal = gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT;

        synchronized (items) {

            if (isMultiSelect()) {
                for (int i = startIndex + dir; i >= 0
                        && i < items.size(); i += dir) {
                    if (isItemVisible(i)
                            && ((FormItem) items.elementAt(i)).isFocusable()) {
                        return i;
                    }
                }

                // Nothing further in that direction leaves the selection where it was.
                return startIndex;
            }

            if (horizontal) {
                for (int i = startIndex + dir; i >= 0
                        && i < items.size(); i += dir) {
                    final FormItem iter = (FormItem) items.elementAt(i);
                    if (isItemVisible(i)
                            && iter.isFocusable()
                            && (selectedY < 0
                            || iter.top == selectedY)) {
                        return i;
                    }
                }

                return startIndex;
            }

            int lastDistance = Integer.MAX_VALUE;
            int resultIndex = selectedIndex;
            final int selectedX = (getSelectedItem() == null) ? 0 : getSelectedItem().x;
            int baseline = 0;

            for (int i = startIndex + dir; i >= 0
                    && i < items.size(); i += dir) {

                final FormItem iter = (FormItem) items.elementAt(i);
                if (isItemVisible(i)
                        && iter.isFocusable()
                        && iter.top != selectedY) {

                    // The first differing row fixes the baseline; reaching any later row returns
                    // the best match so far.
                    if (baseline == 0) {
                        baseline = iter.top - selectedY;
                    } else if (iter.top - selectedY != baseline) {
                        return resultIndex;
                    }

                    final int distance;
                    if ((distance = Math.abs(((iter instanceof TextItem)
                            ? ((TextItem) iter).anchorX : iter.x) - selectedX)) < lastDistance) {
                        lastDistance = distance;
                        resultIndex = i;
                    }
                }
            }

            return resultIndex;
        }
    }

    private int findNavigationTarget(int gameAction) {

        final int startIndex;
        // Without a selection, DOWN and RIGHT start from the first visible focusable item, UP and
        // LEFT from the last.
        if ((startIndex = selectedIndex) < 0) {
            return (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT)
                    ? findFirstVisible(true)
                    : findLastVisible(true);
        }

        final FormItem startItem = getItem(startIndex);
        // Only LEFT/RIGHT from a right-column item (attribute 8) needs the special handling below.
        if ((gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT)
                || startItem == null
                || (startItem.attributes & 8) == 0) {
            return findNextSelectable(startIndex, gameAction);
        }

        // Items in the right column may share a row with other items, so
        // both directions of the row are checked.
        final int leftIndex = findNextSelectable(startIndex, Canvas.LEFT);
        final int rightIndex = findNextSelectable(startIndex, Canvas.RIGHT);
        final FormItem leftItem = getItem(leftIndex);
        final FormItem rightItem = getItem(rightIndex);

        if (leftItem == null && rightItem == null) {
            return selectedIndex;
        }

        if (gameAction == Canvas.LEFT) {
            if (rightItem == null) {
                return selectedIndex;
            }

            // LEFT picks the next item in list order when it is also a right-column item and
            // either differs from the start or the previous item is right-column too; otherwise it
            // takes the previous item.
            if ((rightItem.attributes & 8) != 0
                    && (rightItem != startItem
                    || (leftItem.attributes & 8) != 0)) {
                return rightIndex;
            }

            return leftIndex;
        }

        if (leftItem == null) {
            return selectedIndex;
        }

        // RIGHT applies the same rule mirrored, preferring the previous item when it is
        // right-column.
        if ((leftItem.attributes & 8) != 0
                && (leftItem != startItem
                || (rightItem.attributes & 8) != 0)) {
            return leftIndex;
        }

        return rightIndex;
    }

    /**
     * Converts a content position into a position relative to the top of the view.
     */
    public final int getItemScreenY(int index) {
        return getItemY(index)
                - scrollOffset;
    }

    /**
     * Gets the item height by index.
     * @param index The zero-based index.
     * @return The item height or 0 for not found.
     */
    public final int getItemHeight(int index) {

        FormItem item;
        if ((item = getItem(index)) == null) {
            return 0;
        }

        return item.getHeight();
    }

    /**
     * Intersection test on y-axis.
     * @param itemTop Item vertical offset in pixels.
     * @param itemHeight Height in units of pixels.
     * @param targetTop Target vertical offset in pixels.
     * @param targetHeight Target height in units of pixels.
     * @return True if the item is at least partially within the target range.
     */
    private static boolean overlaps(int itemTop, int itemHeight,
            int targetTop, int targetHeight) {

        // Ranges are half-open: top 90 height 20 overlaps a view at 100 of height 274 since 110 >
        // 100, while top 80 height 20 ends exactly at 100 and does not.
        if (itemTop + itemHeight
                > targetTop
                && itemTop
                < targetTop + targetHeight) {
            return true;
        }

        return false;
    }

    /**
     * Determines whether any piece of the specified item is within the
     * view coordinate range.
     * @param index The zero-based index.
     * @return True if the specified item is visible.
     */
    public final boolean isItemVisible(int index) {

        synchronized (items) {

            if (index < 0
                    || index >= items.size()) {
                return false;
            }

            if (!((FormItem) items.elementAt(index)).visible) {
                return false;
            }
        }

        // The lock is released before the geometry test, which takes it again through the index
        // helpers.
        return overlaps(getItemScreenY(index),
                getItemHeight(index), 0, viewHeight);
    }

    /**
     * The selected item first tries to move focus internally: moveFocus returns a scroll amount
     * when positive and a negative value when focus must leave the item.
     */
    private void moveSelection(int gameAction) {

        final FormItem selectedItem = getItem(selectedIndex);
        final int oldSelectedIndex = selectedIndex;
        final boolean forward = gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT;

        int result;
        // While locked, arrow keys only scroll one line.
        if (focusLocked) {
            result = lineHeight;
        } else if (selectedItem == null) {
            result = -1;
        } else {
            result = selectedItem.moveFocus(gameAction,
                    getItemScreenY(selectedIndex),
                    viewHeight, lineHeight);
        }

        if (result < 0) {

            setSelectedIndex(findNavigationTarget(gameAction));

            final int top = getItemScreenY(selectedIndex);
            // The new item is rejected in favour of a one-line scroll when it is out of view,
            // partly off the edge in the travel direction, or the same item.
            if (!isItemVisible(selectedIndex)
                    || (gameAction == Canvas.UP && top < 0)
                    || (forward && top + getItemHeight(selectedIndex) >= viewHeight)
                    || oldSelectedIndex == selectedIndex) {
                result = lineHeight;
            }
        }

        // A positive result scrolls down for DOWN/RIGHT and up otherwise; a plain selection change
        // only needs a redraw.
        if (result > 0) {

            scrollTo(scrollOffset + (forward ? result : -result));
        } else if (oldSelectedIndex != selectedIndex) {
            invalidate();
        }

        FormItem focused;
        int focusedHeight;
        // With the property set, a newly focused item shorter than the view is brought fully
        // inside: view 274 and an item at screen top 260 with height 30 give bottom 290, so the
        // view scrolls by 16; otherwise an item above the top is scrolled into view.
        if (forceShowFocusedItem
                && (focused = getItem(selectedIndex)) != null
                && focused != selectedItem
                && (focusedHeight = focused.getHeight()) < viewHeight) {

            int top, bottom;
            if ((bottom = ((top = getItemScreenY(selectedIndex)) + focusedHeight)) > viewHeight) {
                scrollTo(scrollOffset + bottom - viewHeight);
                return;
            }

            if (top < 0) {
                scrollTo(scrollOffset + top);
            }
        }
    }

    /**
     * UP and DOWN move the selection; LEFT and RIGHT either page item by item in paging mode or
     * move within a row and page when no row neighbour exists. Other actions return false so
     * callers can handle them.
     */
    public final boolean handleKeyMove(int gameAction) {

        boolean result = true;
        if (gameAction == Canvas.DOWN) {

            moveSelection(Canvas.DOWN);
        } else if (gameAction == Canvas.UP) {

            moveSelection(Canvas.UP);
        } else if (gameAction == Canvas.RIGHT) {

            // Paging mode: k becomes the last visible item from the selection on that still fits
            // wholly in the view. If the selection already is that item, the view pages by putting
            // its top at the view top, or by pageDown when nothing is selected (the loop does not
            // run at index -1, so k equals -1).
            if (isPagingMode()) {

                FormItem selected;
                int k = -1;

                synchronized (items) {

                    for (int i = selectedIndex; i >= 0
                            && i < items.size(); ++i) {

                        if (((FormItem) items.elementAt(i)).visible) {

                            if (getItemScreenY(i)
                                    + getItemHeight(i) > viewHeight) {
                                break;
                            }

                            k = i;
                        }
                    }
                }

                if (k == selectedIndex) {
                    if ((selected = getSelectedItem()) == null) {
                        pageDown();
                    } else {
                        scrollTo(selected.top);
                    }
                }

                // k may be -1 or non-focusable, in which case the selection is cleared.
                setSelectedIndex(k);
                invalidate();
            } else {

                // A neighbour on the same row moves the selection; otherwise the list pages down
                // when navigable, and a selection pushed out of view is replaced by the next
                // target.
                boolean shouldPage = isNavigable();
                FormItem currentSelected = getItem(selectedIndex),
                        bestCandidate = getItem(findNavigationTarget(Canvas.RIGHT));

                if (currentSelected != null
                        && bestCandidate != null
                        && currentSelected != bestCandidate
                        && currentSelected.top
                        == bestCandidate.top) {
                    shouldPage = false;
                    moveSelection(Canvas.RIGHT);
                }

                if (shouldPage) {

                    int oldScrollOffset = scrollOffset;
                    pageDown();

                    if (scrollOffset
                            != oldScrollOffset
                            && !isItemVisible(selectedIndex)) {

                        setSelectedIndex(findNavigationTarget(Canvas.RIGHT));
                        invalidate();
                    }

                }
            }

        } else if (gameAction == Canvas.LEFT) {

            // Mirror of RIGHT: k becomes the first visible item at or above the selection that
            // still starts inside the view; paging aligns the selected item's bottom with the view
            // bottom.
            if (isPagingMode()) {

                int k = -1;

                FormItem iter;
                synchronized (items) {

                    for (int i = selectedIndex; i >= 0
                            && i < items.size(); --i) {
                        if ((iter = (FormItem) items.elementAt(i)).visible) {
                            if (getItemScreenY(i) < 0) {
                                break;
                            }

                            k = i;
                        }
                    }
                }

                if (k == selectedIndex) {
                    if ((iter = getSelectedItem()) == null) {
                        pageUp();
                    } else {
                        scrollTo(iter.top - viewHeight + iter.getHeight());
                    }
                }

                setSelectedIndex(k);
                invalidate();
            } else {

                // Same as the RIGHT case, paging up instead.
                boolean shouldPage = isNavigable();

                FormItem currentSelected = getItem(selectedIndex),
                        bestCandidate = getItem(findNavigationTarget(Canvas.LEFT));

                if (currentSelected != null
                        && bestCandidate != null
                        && currentSelected != bestCandidate
                        && currentSelected.top
                        == bestCandidate.top) {

                    shouldPage = false;
                    moveSelection(Canvas.LEFT);
                }

                if (shouldPage) {

                    final int oldScrollOffset = scrollOffset;
                    pageUp();

                    if (scrollOffset
                            != oldScrollOffset
                            && !isItemVisible(selectedIndex)) {

                        setSelectedIndex(findNavigationTarget(Canvas.LEFT));
                        invalidate();
                    }
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Specifies whether left and right keys page through the list.
     */
    public boolean isNavigable() {

        // Flag bit 0x10 turns off paging with LEFT/RIGHT.
        if ((flags & 0x10) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Sets the header properties.
     */
    public final void setHeader(String text, Image image) {

        // Title height may have changed, so viewHeight is recomputed.
        super.setHeader(text, image);

        updateViewHeight();
        invalidate();
    }

    /**
     * Draws a bar only while progress is under 100%: a 240-pixel clip at 25% fills 60 pixels. With
     * no item being laid out the width stays full and nothing is drawn; returns whether a bar was
     * drawn.
     */
    public final boolean paintProgress(final Graphics g) {

        final int clipWidth;
        int w = clipWidth = g.getClipWidth();
        if (currentItem != null) {
            w = getLoadProgress() * w / 100;
        }

        if (w < clipWidth) {

            paintProgressBar(g, 0, clipWidth, w);
            return true;
        }

        return false;
    }

    /**
     * Paints the progress bar.
     */
    public static void paintProgressBar(final Graphics g, int left, int barWidth, int filledWidth) {

        // The full strip above the soft keys is drawn in the text colour, then the filled part
        // over it in the progress colour.
        g.setColor(Colors.textColor);
        g.fillRect(left, height
                - barHeight - screens.getSoftKeyHeight(),
                barWidth, barHeight);

        g.setColor(Colors.progressColor);
        g.fillRect(left, height
                - barHeight - screens.getSoftKeyHeight(),
                filledWidth, barHeight);
    }

    /**
     * Static because it depends only on the shared canvas width; matches availableWidth in
     * refreshItems.
     */
    public static int getViewWidth() {
        return width - 2 - getScrollBarWidth();
    }

    /**
     * Extra vertical shift added to each item when painting; 0 here.
     */
    public int getItemOffset(int itemIndex) {
        return 0;
    }

    /**
     * Returning true makes paintItems draw straight to the canvas instead of through the shared
     * cache.
     */
    public boolean isOverlay() {
        return false;
    }

    /**
     * Marks the frame buffer cache dirty.
     */
    public final void markCacheDirty() {

        // Only the current screen owns the shared cache's pixels, so other screens leave its state
        // alone.
        if (isCurrent()) {
            cacheDirty = true;
        }
    }

    /**
     * Paints all items within the vertical view range.
     * @param g The graphics context of the native canvas.
     */
    private void paintItems(final Graphics g) {

        // The pass is counted so items cannot be added or removed while they are being drawn.
        beginUpdate();
        try {
            // The cache grows to at least the clip size; the old image is dropped and garbage
            // collection requested first so both images are not held in memory together.
            if (cacheImage == null
                    || cacheImage.getWidth()
                    < g.getClipWidth()
                    || cacheImage.getHeight()
                    < g.getClipHeight()) {

                cacheGraphics = null;
                cacheImage = null;
                System.gc();

                cacheImage = Image.createImage(g.getClipWidth(),
                        g.getClipHeight());
                cacheGraphics = cacheImage.getGraphics();
            }

            // Drawing goes to the offscreen cache only when this is the current screen, it is not an
            // overlay, no slide is running and the shared canvas supports buffering. In every other
            // case items are drawn straight to g and all of them are repainted.
            Graphics gForCopyAreaAndDraw = isCurrent()
                    && !isOverlay()
                    && slideOffset == 0
                    && screens.supportsBuffer() ? cacheGraphics : g;

            final int scrollTop = scrollOffset;
            final int visibleHeight = this.viewHeight;
            // Drawing straight to the canvas always needs every item painted.
            boolean repaintItems = gForCopyAreaAndDraw == g;

            if (gForCopyAreaAndDraw != g) {

                if (!cacheDirty) {
                    // The cache is useless when the view no longer overlaps it.
                    cacheDirty = !overlaps(scrollTop, visibleHeight, cacheScroll,
                            gForCopyAreaAndDraw.getClipHeight());
                }

                // A dirty cache is cleared and rebuilt at the current offset.
                if (cacheDirty) {
                    repaintItems = true;
                    cacheScroll = scrollTop;
                    gForCopyAreaAndDraw.setColor(getFillColor());
                    gForCopyAreaAndDraw.fillRect(0, 0, gForCopyAreaAndDraw.getClipWidth(),
                            gForCopyAreaAndDraw.getClipHeight());
                    cacheDirty = false;
                } else if (cacheScroll < scrollTop) {

                    final int shift = scrollTop - cacheScroll;
                    if (shift <= gForCopyAreaAndDraw.getClipHeight()) {
                        gForCopyAreaAndDraw.copyArea(0, shift,
                                gForCopyAreaAndDraw.getClipWidth(),
                                gForCopyAreaAndDraw.getClipHeight() - shift, 0, 0,
                                Graphics.TOP | Graphics.LEFT);
                    }

                    cacheScroll = scrollTop;
                    final int fillTop = gForCopyAreaAndDraw.getClipHeight() - shift;
                    repaintItems = true;
                    gForCopyAreaAndDraw.setColor(getFillColor());
                    gForCopyAreaAndDraw.fillRect(0,
                            fillTop, gForCopyAreaAndDraw.getClipWidth(), shift);
                } else if (cacheScroll > scrollTop) {

                    // Scrolled up: cached pixels move down by the shift and the exposed strip at
                    // the top is cleared.
                    final int shift = cacheScroll - scrollTop;
                    if (shift <= gForCopyAreaAndDraw.getClipHeight()) {
                        gForCopyAreaAndDraw.copyArea(0, 0,
                                gForCopyAreaAndDraw.getClipWidth(),
                                gForCopyAreaAndDraw.getClipHeight() - shift, 0, shift,
                                Graphics.TOP | Graphics.LEFT);
                    }

                    cacheScroll = scrollTop;
                    repaintItems = true;
                    gForCopyAreaAndDraw.setColor(getFillColor());
                    gForCopyAreaAndDraw.fillRect(0,
                            0, gForCopyAreaAndDraw.getClipWidth(), shift);
                }

                // A global drawPending request forces a repaint of the items. While screens.suppressRedraw
                // is set, items are not redrawn into the cache. The flag is consumed under drawLock so
                // a request raised during painting is not lost.
                synchronized (drawLock) {
                    repaintItems = (drawPending || repaintItems) && !screens.suppressRedraw;
                    drawPending = false;
                }
            }

            gForCopyAreaAndDraw.setFont(font);

            gForCopyAreaAndDraw.getClipX();
            gForCopyAreaAndDraw.getClipY();
            gForCopyAreaAndDraw.getClipWidth();
            final int clipHeight = gForCopyAreaAndDraw.getClipHeight();

            // One pixel of border above the title bar.
            final int contentTop = 1 + getTitleHeight();
            final int maxClipWidth = getViewWidth();
            final int areaHeight = clipHeight - contentTop;
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;

            // repaintItems means "paint the items". When it is false, the cached image is blitted
            // unchanged.
            if (repaintItems) {

                int indent = 0,
                        activeColorIndex = 0,
                        itemIndex = -1;

                Object element;
                FormItem iter;

                // Items before a pending focus index are not painted until layout applies that
                // focus.
                while (++itemIndex < items.size()) {
                    if (!((element = items.elementAt(itemIndex))
                            instanceof FormItem)
                            || (pendingFocusIndex >= 0
                            && itemIndex < pendingFocusIndex)
                            || !(iter = (FormItem) element).visible) {
                        continue;
                    }

                    // Colour alternation counts every visible ActionItem before this point,
                    // including those above the view, so colours stay fixed while scrolling.
                    if (iter instanceof ActionItem) {

                        ((ActionItem) iter).setColor(Colors.alternateColors[activeColorIndex % 2]);
                        ++activeColorIndex;
                    }

                    // Items are in layout order, so the first one below the view ends the loop.
                    if (iter.top > scrollTop
                            + visibleHeight) {
                        break;
                    }

                    // Opening groups use their span so they are still painted while any of their
                    // body overlaps the view.
                    if ((iter.top + ((iter instanceof GroupItem)
                            ? ((GroupItem) iter).span : iter.getHeight()))
                            < scrollTop) {
                        continue;
                    }

                    final int itemY = iter.top
                            - scrollTop
                            + getItemOffset(itemIndex);

                    // With no slide the x is 1 and y is contentTop; during a slide, positions are
                    // pushed away from the screen centre in proportion to slideOffset: width 240,
                    // slideOffset 60 and item x 0 give 1 + 60 * (-120) / 120 = -59.
                    iter.paint(gForCopyAreaAndDraw,
                            1 + slideOffset * (iter.x - halfWidth) / halfWidth,
                            contentTop + slideOffset * (itemY - halfHeight) / halfHeight,
                            maxClipWidth, areaHeight, itemY, false,
                            indent);

                    if (iter instanceof GroupItem) {
                        // Leverage state changes from layout to skip items:

                        final int next;
                        if ((next = skipCollapsedGroup((GroupItem) iter, itemIndex)) == itemIndex) {

                            if (((GroupItem) iter).kind == 1) {
                                indent += GroupItem.getIndent();
                            } else if (((GroupItem) iter).kind == 2) {
                                indent -= GroupItem.getIndent();
                            }
                        }

                        itemIndex = next;
                    }
                }

            }

            // The cache is blitted first and later drawing targets the canvas, so the focus
            // highlight and tooltip are never stored in the cache.
            if (gForCopyAreaAndDraw != g) {

                g.drawImage(cacheImage, 0, 0, 0);
                gForCopyAreaAndDraw = g;
            }

            final FormItem selected;
            // A changed selection restarts tooltip timing.
            if ((selected = getSelectedItem()) != lastHighlighted) {
                lastHighlighted = null;
                highlightTime = -1;
            }

            if (selected != null) {

                final int itemY = selected.top - scrollTop
                        + getItemOffset(selectedIndex);

                // The selected item is drawn again on top with focus unless focus is locked, using
                // the indent it was laid out with.
                selected.paint(gForCopyAreaAndDraw,
                        1 + slideOffset * (selected.x - halfWidth) / halfWidth,
                        contentTop + slideOffset * (itemY - halfHeight) / halfHeight,
                        maxClipWidth, areaHeight,
                        itemY, !focusLocked,
                        selected.layoutIndent);

                // The tooltip is drawn for a newly highlighted item and for up to 5 whole seconds
                // after its highlight started.
                if (selected != lastHighlighted
                        || ((int) (System.currentTimeMillis() / 1000L) - highlightTime) <= 5) {

                    final String tooltip;
                    if (!StringUtil.isEmpty(tooltip = selected.text)) {

                        gForCopyAreaAndDraw.setFont(ImageCache.tooltipFont);
                        final int boxWidth = gForCopyAreaAndDraw.getFont().stringWidth(tooltip) + 4;
                        final int boxHeight = gForCopyAreaAndDraw.getFont().getHeight() + 4;
                        int boxX = selected.x;
                        final int boxY = contentTop + itemY
                                + selected.getHeight();

                        // The tooltip box is pulled left so that it and its border, as wide as the
                        // tooltip colour count, stay inside the view width.
                        if (boxX + boxWidth + Colors.tooltipColors.length > getViewWidth()) {
                            boxX = getViewWidth() - boxWidth - Colors.tooltipColors.length;
                        }

                        StreamUtil.drawBox(gForCopyAreaAndDraw, boxX, boxY, boxWidth, boxHeight, 0xFFFFAA, -1, Colors.tooltipColors);

                        gForCopyAreaAndDraw.setColor(Colors.textColor);
                        gForCopyAreaAndDraw.drawString(tooltip, boxX + 2,
                                boxY + ImageCache.tooltipTextOffset
                                + 2, 0);
                    }

                    // Timing starts once per selection, and a one-shot task asks the shared canvas
                    // to stop blinking after 7 seconds.
                    if (lastHighlighted == null) {

                        lastHighlighted = selected;
                        highlightTime
                                = (int) (System.currentTimeMillis() / 1000L);

                        final TimerTask timerTaskRef = new TimerTask() {

                            public final void run() {
                                MainCanvas.screens.stopBlink();
                            }
                        };

                        MORANGE.instance.timer.schedule(timerTaskRef, 7000L);
                    }

                }
            }
        } finally {
            endUpdate();
        }
    }

    /**
     * Callback to handle the focus event posted by the specified item.
     * @param source The item that raised the event.
     */
    public void onItemFocused(FormItem source) {

    }

    /**
     * Evaluates whether a loading progress is required.
     * @return Returns true if load counters are incremented and decremented.
     */
    public boolean hasProgress() {
        // Subclasses return true to get work-unit counting and a progress bar.
        return false;
    }

    /**
     * Paints the content for the item list.
     * @param g The graphics context of the native canvas.
     */
    public void paintContent(final Graphics g) {

        // Items are painted first, then the frame with top and bottom margins, then progress while
        // a load's layout is pending.
        paintItems(g);

        paintFrame(g, 0, g.getClipWidth(),
                topMargin, bottomMargin);

        if (hasProgress()
                && layoutPending) {
            paintProgress(g);
        }
    }

    /**
     * The fragment keeps its leading '#', so its characters from index 1 are compared, ignoring
     * case, with the start of value: "#Top" matches "top" and "topSection" but not "to".
     */
    private static boolean matchesPrefix(String value, String fragment) {

        if (!StringUtil.isEmpty(value)
                && fragment.regionMatches(true, 1,
                value, 0, fragment.length() - 1)) {
            return true;
        }

        return false;
    }

    /**
     * Both the primary and the alternative anchor are tried; the first matching item in list order
     * wins and -1 means none.
     */
    private int findItemByAnchor(String anchor) {

        synchronized (items) {

            for (int i = 0; i < items.size(); ++i) {
                final FormItem item;
                if (matchesPrefix((item = (FormItem) items.elementAt(i)).getAnchor(), anchor)
                        || matchesPrefix(item.altAnchor, anchor)) {

                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * A later registration for the same protocol replaces the earlier handler.
     */
    public static void registerHandler(String protocol, UrlHandler handler) {

        if (StringUtil.isEmpty(protocol)) {
            return;
        }

        protocolHandlers.put(protocol, handler);
    }

    /**
     * Removal happens only while the protocol still maps to this handler, so a newer handler's
     * registration survives.
     */
    public static void unregisterHandler(String protocol, UrlHandler handler) {

        if (StringUtil.isEmpty(protocol)) {
            return;
        }

        if (protocolHandlers.get(protocol) == handler) {
            protocolHandlers.remove(protocol);
        }
    }

    /**
     * The scheme is the text before the first ':': "tel:123" looks up "tel"; a missing colon or
     * one at position 0 gives null. Lookup is exact, so case must match.
     */
    public static UrlHandler getHandler(String url) {

        int i;
        if ((i = url.indexOf(":")) < 1) {
            return null;
        }

        return (UrlHandler) protocolHandlers.get(url.substring(0, i));
    }

    public static boolean dispatchUrl(String url) {

        final UrlHandler handler;
        if ((handler = getHandler(url)) == null) {
            return false;
        }

        handler.handleUrl(url);
        return true;
    }

    /**
     * When the part before '#' is a prefix of the base URL only "#..." is searched; otherwise the
     * whole URL is used. A lone "#" does not count, being one character long.
     */
    public final boolean scrollToAnchor(String url) {

        String fragment = null;

        int i;
        if ((i = url.indexOf("#")) >= 0
                && url.length() > 1) {
            if (StringUtil.startsWith(getBaseUrl(), url.substring(0, i))) {
                fragment = url.substring(i);
            } else {
                fragment = url;
            }
        }

        if (!StringUtil.isEmpty(fragment)
                && ((i = findItemByAnchor(fragment)) >= 0)) {

            scrollToItem(i);
            invalidate();
            return true;
        }

        return false;
    }

    public final boolean openUrl(String url) {
        return handleUrl(null, url);
    }

    /**
     * Handles the specified URL.
     * @param target The target or null for none.
     * @param url The URL to open.
     * @return Returns true if the URL was present and accepted, or false otherwise.
     */
    public boolean handleUrl(String target, String url) {

        // Order: empty URLs fail, in-page anchors scroll, URLs with a scheme go to a registered
        // handler or else to a menu offering to open or copy the link; anything else returns
        // false. The URL is not resolved against the base here.
        if (StringUtil.isEmpty(url)) {
            return false;
        } else if (scrollToAnchor(url)) {
            return true;
        }

        if (url.indexOf(":") > 0) {

            if (dispatchUrl(url)) {
                return true;
            }

            final Vector v = new Vector();

            openInBrowserCommand.payload = url;
            v.addElement(openInBrowserCommand);
            v.addElement(ActionCommand.copyLinkCommand);

            showMenu(Strings.get("Select an action")
                    + "\n[" + url + "]", null, v, 0);
            return true;
        }

        return false;
    }

    /**
     * Executes the specified command item.
     * @param item A {@link CommandItem} reference or null.
     * @return Returns false if nothing was executed.
     */
    public final boolean handleCommandItem(CommandItem item) {

        // An item's own command is forwarded to the display's command handler; otherwise kind 1
        // exits the screen and kind 2 opens its URL. Anything else reports false.
        if (item == null) {
            return false;
        }

        if (item.command != null) {

            // Redirected to the main command action.
            getDisplay().commandAction(item.command, screens);
            return true;
        }

        if (item.kind == 1) {
            onExit();
            return true;
        }

        if (item.kind == 2) {

            if (!StringUtil.isEmpty(item.url)) {

                handleUrl(item.target, item.url);
                return true;
            }
        }

        return false;
    }

    /**
     * Handles the specified item action.
     * @param item The item that generated the action.
     * @return Returns true if the action was handled.
     */
    public boolean handleItemAction(FormItem item) {

        // Items that are not handled as commands fall back to their target and URL.
        if (item instanceof CommandItem && handleCommandItem((CommandItem) item)) {
            return true;
        }

        return handleUrl(item.target, item.url);
    }

    /**
     * Open-in-browser uses the URL stored when the menu was shown. ActionCommand type 7 opens the
     * configured profile URL with the URL-encoded user name in place of "[USERNAME]". After those,
     * handleCommand may consume the command.
     */
    public void commandAction(Command command, Displayable target) {

        getClipboard();

        if (command == openInBrowserCommand) {

            openInBrowser((String) openInBrowserCommand.payload);
        } else if (command instanceof ActionCommand
                && ((ActionCommand) command).type == 7) {

            if (!StringUtil.isEmpty(MORANGE.instance.profileUrl)) {

                openInBrowser(StringUtil.replace(MORANGE.instance.profileUrl,
                        "[USERNAME]", StringUtil.urlEncode(MORANGE.instance.getUserName())));
            }
        } else if (handleCommand(command)) {
            return;
        }

        // The default command exits and resets the screen.
        if (command == defaultCommand) {

            onExit();
            return;
        }

        if (command instanceof ActionCommand) {

            final ActionCommand wrapper = (ActionCommand) command;

            switch (wrapper.type) {

                // Type 4 confirms a dialog: the dialog closes, dialogConfirmed is set and any
                // thread waiting on the payload monitor is woken.
                case 4: {
                    closeDialog();
                    dialogConfirmed = true;

                    final Object monitor;
                    if ((monitor = wrapper.payload) != null) {

                        synchronized (monitor) {
                            monitor.notifyAll();
                        }
                        return;
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Gets the command list currently associated with the specified instance.
     * @return The command list.
     */
    public Vector buildCommandList() {

        // The default command comes first; when extra commands exist it is removed and the extra
        // list, which applyProperty ends with the default command, is appended instead.
        final Vector commands = new Vector();
        addCommand(commands, defaultCommand);

        onCommandsBuilt(commands);

        final Vector v;
        if ((v = extraCommands) != null
                && !v.isEmpty()) {

            commands.removeElement(defaultCommand);
            synchronized (v) {

                for (int i = 0; i < v.size(); ++i) {
                    addCommand(commands, (Command) v.elementAt(i));
                }
            }
        }

        return commands;
    }

    /**
     * Changes made while hidden did not trigger layout, so showing the screen schedules one.
     */
    public void onShown() {

        requestRepaint();
    }

    public void onHidden() {

        super.onHidden();
        requestRepaint();
    }

    /**
     * Leaving the screen also resets scroll, stops layout and clears all items and notes.
     */
    public void onExit() {

        super.onExit();

        scrollOffset = 0;

        if (running) {
            stopRefresh();
        }

        reset();
    }

    /**
     * Exits the current instance without resetting it.
     */
    public final void exitWithoutReset() {
        super.onExit();
    }

    /**
     * Pointer handling is delegated to the shared handler, which calls back into handlePointerHit.
     */
    public void onPointerPressed(int x, int y) {
        invalidate();

        pointerHandler.attach(this);
        pointerHandler.press(x, y);
    }

    public void onPointerDragged(int x, int y) {

        pointerHandler.attach(this);
        pointerHandler.drag(x, y);
    }

    public void onPointerReleased(int x, int y) {
        invalidate();

        pointerHandler.attach(this);
        pointerHandler.release(x, y);
    }

    public final void handlePointerHit(int x, int y, int hitFlags) {

        if (focusLocked) {
            return;
        }

        // Converts a screen y into content coordinates: scroll 200, title 20 and a tap at y 50
        // give 230; x is used unchanged.
        y = y + (scrollOffset - getTitleHeight());

        synchronized (items) {

            for (int i = 0; i < items.size(); ++i) {
                final FormItem item;
                if ((item = (FormItem) items.elementAt(i)).visible) {

                    if (item.top > scrollOffset + viewHeight) {
                        return;
                    }

                    // The first visible item in list order that contains the point takes the hit;
                    // bit 1 of hitFlags focuses it and bit 2 queues its action.
                    if (item.top + item.getHeight() >= scrollOffset
                            && item.contains(x, y)) {

                        if ((hitFlags & 1) != 0
                                && item.isFocusable()) {

                            setSelectedIndex(i);
                            invalidate();
                        }

                        if ((hitFlags & 2) != 0) {

                            itemSelector.item = item;
                            invalidate();
                            MORANGE.instance.display.callSerially(itemSelector);
                        }

                        return;
                    }
                }
            }

        }

    }

    public boolean handleKeyEvent(int keyCode) {

        // keyCode is replaced by its game action, so the FIRE test below compares game actions.
        boolean result = handleKeyMove(keyCode = mapGameAction(keyCode));
        FormItem item;
        if (!result && keyCode == Canvas.FIRE) {
            // FIRE first unlocks focus; otherwise it activates the selected item only while that
            // item is on screen.
            if (focusLocked) {
                focusLocked = false;
                result = true;
                invalidate();
            } else if ((item = getItem(selectedIndex)) != null
                    && isItemVisible(selectedIndex)) {
                item.activate();
                result = true;
            }
        }

        return result;
    }

    public final void reinitialize() {

        updateViewHeight();
        invalidate();
    }

    public boolean isPagingMode() {

        // Flag bit 0x20 makes LEFT/RIGHT step through fully visible items instead of paging by
        // view height.
        if ((flags & 0x20) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Callback to handle item changes.
     */
    public void onItemChanged(FormItem source) {

    }

    /**
     * Attempts to execute the specified command.
     * @param command The command to execute.
     * @return Returns a boolean value indicating success.
     */
    public boolean handleCommand(Command command) {
        return false;
    }

    /**
     * Callback to handle dynamic command creation.
     */
    public void onCommandsBuilt(Vector commands) {

    }

    public void onBeforePaint() {

    }

    public boolean isMultiSelect() {
        return false;
    }

    /**
     * Load default items into the list.
     */
    public final void buildDefaultItems() {

        // Rebuilds a block of command items bounded by two marker items with fixed IDs: an
        // existing block is removed, then a start marker, items for the screen's commands and an
        // end marker are appended.
        FormItem item;
        synchronized (items) {

            waitForUpdates();
            for (int i = items.size() - 1;
                    i >= 0; --i) {
                if ((item = (FormItem) items.elementAt(i))
                        instanceof MarkerItem
                        && StringUtil.equal("DD028407A73542eeB6B79D6641364290",
                        item.getAnchor())) {
                    // Removing at j and then decrementing j keeps j on the element that slid into
                    // place; removal stops after the end marker, or continues to the end of the
                    // list if that marker is absent.
                    for (int j = i;
                            j < items.size(); ++j) {
                        item = (FormItem) items.elementAt(j);
                        items.removeElementAt(j);
                        j--;
                        if (StringUtil.equal("9A584C354A83493dB036C9E8B8567226",
                                item.getAnchor())) {
                            break;
                        }
                    }

                    break;
                }
            }
        }

        addItem(new MarkerItem(this, 0)).setId("DD028407A73542eeB6B79D6641364290");

        final Vector v;
        if ((v = super.getCommands()) != null) {

            for (int i = 0; i < v.size(); ++i) {

                final Command command = (Command) v.elementAt(i);
                // Position 1 marks the first command and 2 the last, counted over the full command
                // list, which includes backCommand although no item is added for it.
                final CommandItem cmdItem = new CommandItem(this, command,
                        (i == 0)
                        ? 1 : (i == v.size() - 1) ? 2 : 0);
                if (command != backCommand) {
                    addItem(cmdItem);
                }
            }
        }

        addItem(new MarkerItem(this, 4)).setId("9A584C354A83493dB036C9E8B8567226");
    }

    /**
     * Removes all items between start, inclusive, and end, exclusive.
     * @param start The first item to remove.
     * @param end The end range of items to remove.
     */
    public final void removeRange(int start, int end) {

        // Empty or negative ranges are ignored; otherwise end - start items are removed, all taken
        // from position start as the list shifts down.
        if (end <= start || start < 0) {
            return;
        }

        synchronized (items) {

            waitForUpdates();

            for (int i = end - start;
                    i > 0; --i) {
                items.removeElementAt(start);
            }
        }
    }

    public final boolean isLinkable() {

        // Bits of flags (property 5): 2 selectable, 4 linkable, 8 full screen, 0x10 turns off
        // paging in isNavigable, 0x20 paging mode, 0x40 clear on load, 0x80 modal.
        if ((flags & 4)
                != 0) {
            return true;
        }

        return false;
    }

    public final boolean isSelectable() {

        if ((flags & 2)
                != 0) {
            return true;
        }

        return false;
    }

    public final boolean isFullScreen() {

        if ((flags & 8)
                != 0) {
            return true;
        }

        return false;
    }

    public final boolean isClearOnLoad() {

        if ((flags & 0x40)
                != 0) {
            return true;
        }

        return false;
    }

    public final boolean isModal() {

        if ((flags & 0x80)
                != 0) {
            return true;
        }

        return false;
    }

    public final int getTotalHeight() {
        return getContentHeight();
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    public final void pageDown() {

        // Moves one view height and drops a selection that scrolled out of view.
        scrollTo(scrollOffset + viewHeight);

        if (!isItemVisible(selectedIndex)) {
            setSelectedIndex(-1);
        }
    }

    public final void pageUp() {

        scrollTo(scrollOffset - viewHeight);

        if (!isItemVisible(selectedIndex)) {
            setSelectedIndex(-1);
        }
    }

    public final void scrollToPosition(int y, int offset) {

        // Maps a scroll-track position to a content offset proportionally: title 20, offset 0,
        // track 200 and content 1000 turn y 120 into (100) * 1000 / 200 = 500.
        scrollTo((y - getTitleHeight() - offset) * getContentHeight() / super.getTrackHeight());
    }

    /**
     * Each property type sets one field from the buffer, decoding text with StringUtil.fromBytes
     * and integers with StreamUtil.readInt; unknown types are ignored.
     */
    public final void applyProperty(final byte propertyType, final byte[] buffer) {

        switch (propertyType) {

            case 1:
                title = StringUtil.fromBytes(buffer);
                break;

            case 2:
                setCaption(StringUtil.fromBytes(buffer));
                break;

            case 3:
                // The raw bytes are kept and also decoded into the header icon.
                rawData = buffer;
                if (buffer != null) {
                    setIcon(ImageUtil.createImage(buffer, 0, buffer.length));
                }
                break;

            case 4:
                setBaseUrl(StringUtil.fromBytes(buffer));
                break;

            case 5:
                flags = StreamUtil.readInt(buffer);
                break;

            case 6:
                fillColor = StreamUtil.readInt(buffer);
                break;

            case 7:
                defaultItemStyle = StreamUtil.readInt(buffer);
                break;

            case 8:
                linkItemStyle = StreamUtil.readInt(buffer);
                break;

            case 9:
                label = StringUtil.fromBytes(buffer);
                break;

            case 10:
                afterLoadScript = StringUtil.fromBytes(buffer);
                break;

            case 11:
                expirySeconds = StreamUtil.readInt(buffer);
                break;

            case 12: {

                // Commands from the buffer are loaded; a failure is logged and whatever loaded is
                // kept. A non-empty list gets a "-" command with priority one past the last and
                // then the default command; an empty one clears extraCommands so buildCommandList
                // shows the default alone.
                final Vector commands = new Vector();
                try {

                    ActionCommand.loadCommands(this,
                            new ByteArrayInputStream(buffer),
                            commands, -1000);

                } catch (Exception exception) {
                    MORANGE.instance.log.print("SCPC: " + exception);
                }

                if (!commands.isEmpty()) {

                    commands.addElement(new ActionCommand(0,
                            "-", 1, ((ActionCommand) commands.lastElement()).getPriority() + 1, null));
                    commands.addElement(defaultCommand);

                    extraCommands = commands;
                } else {
                    extraCommands = null;
                }

                break;
            }

            case 13:
                topMargin = StreamUtil.readInt(buffer);
                break;

            case 14:
                bottomMargin = StreamUtil.readInt(buffer);
                break;

            case 15:
                leftMargin = StreamUtil.readInt(buffer);
                break;

            case 16:
                rightMargin = StreamUtil.readInt(buffer);
                break;

            case 17:
                spacing = StreamUtil.readInt(buffer);
                break;

            case 18:
                extraPadding = StreamUtil.readInt(buffer);
                break;

            default:
                break;
        }
    }

    /**
     * Loads {@link FormItem} instance values from the specified stream.
     * @param stream The source stream.
     * @param readItems True to read the items that follow the properties, or
     * false to read the properties only.
     */
    public final synchronized void loadContent(final InputStream stream,
            final boolean readItems) throws IOException {

        // Synchronized so only one load runs per screen: properties are read after reset clears
        // the list, then items follow while the stream has data and loading stays true.
        FormItem newItem;

        boolean blockStartsCollapsed = false;

        Vector openBlockBody = null;

        layoutPending = true;
        setSelectedIndex(-1);
        scrollOffset = 0;

        reset();
        StreamUtil.readProperties(stream, this);

        if (!readItems) {
            return;
        }

        loading = true;
        final boolean clearOnLoad = isClearOnLoad();

        while (stream.available() > 0
                && loading) {
            // Unreadable items are skipped and reading continues.
            if ((newItem = FormItem.read(this, stream)) == null) {
                continue;
            }

            if (newItem instanceof TextItem) {

                final TextItem textItem;
                // An unstyled text item gets linkItemStyle when it has a URL, else
                // defaultItemStyle, when those are set.
                if ((textItem = (TextItem) newItem).style < 0) {

                    if (linkItemStyle >= 0
                            && !StringUtil.isEmpty(newItem.url)) {
                        textItem.style = linkItemStyle;
                    } else if (defaultItemStyle >= 0) {
                        textItem.style = defaultItemStyle;
                    }
                }

                // Non-empty text is split into separate items when the screen clears on load, the
                // item asks for separation, or it sits in a block that starts collapsed; the
                // pieces go to the open block's body or the main list.
                if ((clearOnLoad || textItem.separate
                        || (openBlockBody != null
                        && blockStartsCollapsed))
                        && !StringUtil.isEmpty(textItem.content)) {

                    SmileyItem.parseSmileys(this,
                            (openBlockBody == null)
                            ? items
                            : openBlockBody,
                            textItem.content, -1, -1,
                            textItem.attributes, textItem.style,
                            textItem.minWidth, textItem.url, false);
                } else {

                    if (openBlockBody == null) {
                        addItem(textItem);
                    } else {
                        openBlockBody.addElement(textItem);
                    }
                }
            } else if (newItem instanceof NoteItem) {
                // Notes are kept apart from the laid-out items.
                notes.addElement(newItem);
            } else if (newItem instanceof GroupItem
                    && ((GroupItem) newItem).kind == 2) {

                // Closing groups are surrounded by kind 5 markers.
                addItem(new MarkerItem(this, 5));
                addItem(newItem);
                addItem(new MarkerItem(this, 5));
            } else if (newItem instanceof CollapsibleItem) {

                final CollapsibleItem collapsibleItem;
                // An opening collapsible item gets a fresh body Vector, and later items go into it
                // rather than the main list; a following non-opening collapsible closes the block
                // and is itself dropped, while one outside a block is added normally.
                if ((collapsibleItem = (CollapsibleItem) newItem).opensBlock()) {

                    blockStartsCollapsed = collapsibleItem.startsCollapsed();
                    openBlockBody = new Vector();
                    collapsibleItem.body = openBlockBody;
                    addItem(collapsibleItem);
                } else if (openBlockBody != null) {

                    blockStartsCollapsed = false;
                    openBlockBody = null;
                } else {
                    addItem(collapsibleItem);
                }
            } else if (openBlockBody != null) {
                openBlockBody.addElement(newItem);
            } else {
                addItem(newItem);
            }
        }

        // Every load ends with a kind 5 marker after the last item.
        addItem(new MarkerItem(this, 5));
    }

    /**
     * Slides need a scroll bar to drive the animation; slide-out starts at offset 0 and scrolls
     * the bar by -width.
     */
    public final void startSlideOut() {

        if (scrollBar == null) {
            return;
        }

        slideOffset = 0;
        scrollBar.scrollBy(-width);
    }

    public final void startSlideIn() {

        if (scrollBar == null) {
            return;
        }

        // Slide-in starts a full width away; with width 240 and steps of 60, onSlideAnimation
        // moves the offset through 180, 120, 60 and 0.
        slideOffset = width;
        scrollBar.scrollBy(width);
    }

    public void onSlideAnimation(int delta, Object source) {

        // Only animation steps from this screen's scroll bar move the slide; the offset stops at
        // 0.
        if (source == scrollBar) {

            slideOffset -= delta;
            if (slideOffset < 0) {
                slideOffset = 0;
            }
            invalidate();
        }
    }
}
