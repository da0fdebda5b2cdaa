/*
 * Turns navigation requests into browser page loads and tracks the history around them. Each load
 * first tries the record cache, following the redirect map and falling back to the key last stored
 * for the page's base url. If that fails, it sends a request either through NativeHttp or through
 * the browser screen's request channel. Replies arrive in onResponse, which caches the bytes,
 * records expiry and redirect data, updates the back and forward stacks and switches the shown
 * page. attachPage and detachPage bracket every outstanding request; between them the controller
 * sits in activeControllers, where a shared timer advances its progress. Script lines from a page
 * run through processUrlLines, which holds back url requests made while active and sends only the
 * last one.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads browser pages from the cache or the network and keeps the
 * back and forward history of one browser screen.
 */

public final class BrowserController implements SizedItem, PageEventListener {

  /**
   * Maps a page's base url to the cache key its last reply was stored under. It is written in
   * onResponse only while active and read by tryLoadFromCache when a direct cache read fails.
   */
  private static Hashtable keyByUrl = new Hashtable();
  /**
   * Maps a cache key to an expiry time in whole seconds since the epoch. A cache hit whose entry
   * is already past that time also asks the network for a fresh copy.
   */
  public static Hashtable expiryTimes = new Hashtable();
  /**
   * Maps a request id to the url that was requested. requestUrl fills it and onResponse removes
   * the entry, so a reply for a different url can be recognised as a redirect.
   */
  private static Hashtable urlByRequestId = new Hashtable();
  /**
   * Maps the url a reply actually came from to the url originally requested. Replies are cached
   * under the requested url, so a later lookup of the final url must be redirected to that key.
   */
  private static Hashtable redirects = new Hashtable();

  /**
   * One dispatcher shared by all controllers; notifyLoaded fires it, and onEvent reacts only to
   * events from this source.
   */
  private static final EventDispatcher pageListener = new EventDispatcher();

  /**
   * Both stacks hold HistoryEntry objects, with the newest entry at the end of the vector.
   */
  public Stack backStack = new Stack();
  public Stack forwardStack = new Stack();
  public MainCanvas screen;

  /**
   * backRequestId, forwardRequestId and currentRequestId hold the request ids whose replies should
   * be shown as a new page, as a back step, or in place; onResponse compares each reply id against
   * them.
   */
  public String backRequestId;
  public String forwardRequestId;
  // The request Forward made; its reply keeps the rest of the forward history.
  private String forwardId;
  public String currentRequestId;
  public BrowserPage currentPage;
  /**
   * savedScrollOffset and savedSelectedIndex hold the position to restore on the next reload; -1
   * means no item is selected.
   */
  public int savedScrollOffset;
  public int savedSelectedIndex;
  /**
   * The page waiting for a network reply; onResponse drops any reply that belongs to another page.
   */
  public BrowserPage loadingPage;
  /**
   * The page whose form submit is in flight. submitForm puts it here through attachPage with
   * prefetch set.
   */
  public BrowserPage prefetchPage;
  /**
   * Progress percentage. attachPage sets it to 0, the timer adds 1 each second up to 90, and
   * detachPage sets it to 90.
   */
  public int loadProgress;
  /**
   * When set, requests that go through the browser screen channel are not sent; NativeHttp
   * requests are still made.
   */
  public boolean offline = false;
  public boolean centerEnabled = true;
  /**
   * Chooses between two behaviours. When active, the controller keeps history, switches screens
   * itself and uses the GameScreen indicator. When inactive, it uses the screen stack's loading
   * flag and writes visits to the history store.
   */
  public boolean active;
  /**
   * Sends page and form requests through NativeHttp with explicit headers; image, media and batch
   * form requests are skipped in this mode.
   */
  public boolean nativeMode;
  /**
   * Receives page data and completion; it is read and written only under listenerLock.
   */
  public LoadListener loadListener;
  /**
   * The page reused for the next load; getNextPage creates a new page whenever this is null.
   */
  public BrowserPage nextPage;

  /**
   * Controllers that currently have a page attached, shared across instances and locked on the
   * vector itself; the progress timer walks it.
   */
  public static Vector activeControllers = new Vector();

  /**
   * listLock serialises cancelLoads, loadLock serialises cache loads, and detachLock serialises
   * detachPage.
   */
  private Object listLock = new Object();
  private Object loadLock = new Object();
  private Object detachLock = new Object();

  private final Object listenerLock = new Object();

  /**
   * While queueing is set and the controller is active, requestUrl stores its arguments in the
   * queued fields instead of sending.
   */
  private boolean queueing = false;
  private String queuedUrl = null;
  private String queuedReferer = null;
  private boolean queuedDropCached = false;
  private BrowserPage queuedPage = null;

  static {
    // Runs every second from the moment the class loads. It raises each attached controller's
    // progress by one and caps it at 90; at 88 it reaches 89 and then 90, and after any number of
    // further ticks it stays at 90.
    TimerTask t = new TimerTask() {
        public final void run() {
          synchronized (BrowserController.activeControllers) {
            for (int i = 0; i < BrowserController.activeControllers.size(); i++) {
              BrowserController controller =
                  (BrowserController)BrowserController.activeControllers.elementAt(i);
              controller.loadProgress = Math.min(90, controller.loadProgress + 1);
            }
          }
        }
      };
    // Scheduled once for all instances, with no delay and a 1000 ms period, on the application's
    // shared timer.
    MORANGE.instance.timer.schedule(t, 0, 1000);
  }

  public BrowserController() {
    super();
    // The screen to return to on close. A browser page whose controller is inactive is replaced by
    // the browser screen instance.
    screen = MainCanvas.screens.current;
    if (screen instanceof BrowserPage &&
        !((BrowserPage)screen).controller.active)
    {
      screen = BrowserScreen.getInstance();
    }
    // Starts with an empty page owned by this controller, so currentPage is never null after
    // construction.
    currentPage = new BrowserPage(this);
    savedScrollOffset = 0;
    savedSelectedIndex = -1;
    // The initial mode is copied from the browser screen default; setActive changes it later.
    active = BrowserScreen.defaultActive;
    nativeMode = false;
  }

  /**
   * A non-null page also becomes the current page; null only clears nextPage.
   */
  private void setNextPage(BrowserPage p) {
    this.nextPage = p;
    if (p != null) currentPage = p;
  }

  /**
   * Does nothing while a network load is pending. Otherwise it reloads the current url in place
   * (direction 0), and navigateTo then uses the saved scroll and selection for that page.
   */
  public final void reload() {
    if (!hasLoadingPage()) {
      // Restore the saved scroll position
      navigate(null, currentPage.getUrl(), 0, savedScrollOffset, null, savedSelectedIndex);
    }
  }

  /**
   * Also counts an in-flight form submit, while hasLoadingPage checks only the network page load.
   */
  public final boolean isLoading() {
    return (loadingPage != null || prefetchPage != null);
  }

  private boolean hasLoadingPage() {
    return (loadingPage != null);
  }

  /**
   * Reuses the page set through setNextPage; otherwise every call returns a new page.
   */
  public final BrowserPage getNextPage() {
    if (nextPage == null) {
      return new BrowserPage(this);
    } else {
      return nextPage;
    }
  }

  /**
   * Shows the current page with transition 1 before reloading it.
   */
  public final void reloadPage() {
    MainCanvas.screens.show(currentPage, 1);
    reload();
  }

  /**
   * Keeps the browser screen's list of active browsers in step with the flag under that list's
   * lock; adding again does not create a duplicate entry.
   */
  public final void setActive( boolean b ) {
    active = b;
    Vector v = BrowserScreen.getInstance().activeBrowsers;
    synchronized (v) {
      if ( b && !v.contains( this ) ) {
        v.addElement( this );
      }
      if ( !b ) {
        v.removeElement( this );
      }
    }
  }

  /**
   * Setting a listener also makes the current page the next page, so later loads reuse the page
   * the listener is watching.
   */
  public final void setLoadListener(LoadListener listener) {
    synchronized (listenerLock) {
      this.loadListener = listener;
      if (listener != null) {
        setNextPage(currentPage);
      }
    }
  }

  /**
   * Pages with an empty url are not recorded; the method then returns null and leaves the stack
   * unchanged.
   */
  private static HistoryEntry pushHistory(Stack stack,
      BrowserPage bp, int scrollIndex, int selectedIndex)
  {
    if ( bp != null && !StringUtil.isEmpty(bp.getUrl()) ) {
      HistoryEntry entry = new HistoryEntry(bp.getUrl(),
          scrollIndex, bp.referer,
          selectedIndex);
      stack.push(entry);
      return entry;
    }
    else {
      return null;
    }
  }

  /**
   * Stack.pop throws on an empty stack, so goBack and goForward check isEmpty before calling.
   */
  private static Object pop(Stack stack) {
    return stack.pop();
  }

  // Remember the scroll position and release the page's items
  public final void saveScroll() {
    BrowserPage bp = currentPage;
    if (bp != null && !bp.items.isEmpty()) {
      savedScrollOffset = bp.scrollOffset;
      savedSelectedIndex = bp.selectedIndex;
      bp.releaseItems();
    }
  }

  /**
   * Cancels the network page load and the form submit in flight, but only those that carry a
   * request id. Every tracked request id is cleared, so a late reply cannot trigger a history
   * transition.
   */
  public final void cancelLoads() {
    synchronized (listLock) {
      BrowserPage[] pagesToCancel = {
          loadingPage, prefetchPage
      };

      // Cancel all secondary loads: prefetch and background jobs.
      for (int i = 0; i < pagesToCancel.length; i++) {
        BrowserPage p = pagesToCancel[i];
        if (p != null) {
          String id = p.requestId;
          if (!StringUtil.isEmpty(id)) {
            // Clearing the pending flag lets onEvent submit this page's form again after a later
            // load.
            p.formPending = false;

            if (nativeMode) {
              NativeHttp.cancel(id);
            } else {
              // In the channel mode, the id is cancelled on the connection and a type-3 request
              // carrying it goes to the browser screen unless offline.
              MORANGE.instance.connection.cancel(id);

              Vector data = new Vector();
              data.addElement(id);

              currentRequestId = null;
              forwardRequestId = null;
              backRequestId = null;
              if (!offline) {
                BrowserScreen.getInstance().requestData(
                    null,
                    (byte) 3,
                    data,
                    null,
                    0,
                    null);
              }
            }

            // Detaching removes the page from its slot and stops the loading indicator.
            detachPage(p);

            backRequestId = null;
            currentRequestId = null;
            forwardRequestId = null;
          }
        }
      }
    }
  }

  /**
   * A plain link load: no scroll position and no selection to restore.
   */
  public final void load(String baseUrl, String reference, int direction,
                         String referer) {
    navigate(baseUrl, reference, direction, -1, referer, -1);
  }

  /**
   * Showing a page only when it is not already current avoids replaying a transition.
   */
  private static void setScreen(BrowserPage page, int d) {
    if (MainCanvas.screens.current != page) {
      MainCanvas.screens.show(page, d);
    }
  }

  /**
   * Direction 2 (back) saves the current page on the forward stack, and direction 1 (new page)
   * saves it on the back stack; any other direction records nothing.
   */
  private void recordHistory(int d) {
    if (d == 2) {
      pushHistory(forwardStack, currentPage, currentPage.scrollOffset, currentPage.selectedIndex);
    }
    else if (d == 1) {
      pushHistory(backStack, currentPage, currentPage.scrollOffset, currentPage.selectedIndex);
    }
  }

  /**
   * Serialises cache loads under loadLock. It returns false only when nothing is cached and the
   * base url has no known cache key, which is the caller's cue to go to the network.
   */
  public final boolean tryLoad(BrowserPage newPage, String baseUrl,
      String cacheKey, int direction, int scrollLine, int selectedItem,
      String referer, boolean cacheOnly)
  {
    boolean b;
    synchronized (loadLock) {
      b = tryLoadFromCache(newPage, baseUrl, cacheKey, direction, scrollLine,
                           selectedItem, referer, cacheOnly);
    }
    return b;
  }

  /**
   * Tries to fill newPage from the record cache. It falls back to the key stored for the base url,
   * and asks the network for a fresh copy when the data came from that fallback or has expired.
   * When cacheOnly is set, no request is sent from here.
   */
  private boolean tryLoadFromCache(BrowserPage newPage, String baseUrl,
      String cacheKey, int direction, int scrollLine, int selectedItem,
      String referer, boolean cacheOnly)
  {
    // When the requested key was redirected earlier, the data sits under the original request url,
    // so that key is read instead.
    String key = cacheKey;
    String redir;
    if (!StringUtil.isEmpty(cacheKey) &&
        !StringUtil.isEmpty(redir = (String)redirects.get(cacheKey)))
    {
      key = redir;
    }
    MORANGE.instance.log.print("TryToGetFromCache: " + key);
    // Loading the current page again, or a page with the same base url, is treated as in place: it
    // neither pushes history nor animates.
    if (newPage == currentPage ||
        StringUtil.equal(currentPage.getBaseUrl(), baseUrl))
    {
      // current page already, don't push currentPage in back history
      direction = 0;
    }

    // On a miss, an unknown base url ends the attempt. If the base url matches the current page,
    // the page is marked with load state 2 and refreshed from the network in the background. Any
    // other miss falls through to the load attempt below.
    if (!RecordCache.hasData(key)) {
      // if not in cache yet
      MORANGE.instance.log.print("nocache: " + key);

      if (StringUtil.isEmpty(baseUrl) || !keyByUrl.containsKey(baseUrl)) {
        return false;
      }
      if (StringUtil.equal(currentPage.getBaseUrl(), baseUrl)) {
        currentPage.setLoadState((byte)2);
        // refresh it in background.
        newPage.title = baseUrl;
        if (!cacheOnly) requestUrl(cacheKey, newPage, referer, true);
        return true;
      }
    }

    // For a new page or a back step, the screen switches before the content is parsed.
    if (direction != 0) {
      setScreen(newPage, direction);
    }

    // stopProgress is cleared when a network request follows the cache load. dropCached becomes
    // false for an expired entry so the old copy stays until the new one arrives.
    byte[] cacheData = null;
    boolean stopProgress = true;
    boolean fromBaseUrl = false;
    boolean refreshLater = false;
    boolean dropCached = true;

    // While inactive and visible, the global indicator covers the blocking record store read.
    if (!active && newPage.isShown()) {
      GameScreen.startLoading(this);
    }
    cacheData = RecordCache.loadData(key);
    if (!active && newPage.isShown()) {
      GameScreen.stopLoading(this);
    }

    // When nothing was read and there is no base url, the page is fetched from the network unless
    // cacheOnly is set.
    if (cacheData == null) {
      if (StringUtil.isEmpty(baseUrl)) {
        // All caches have missed. Update the cache from the web.
        if (!cacheOnly) {
          requestUrl(cacheKey, newPage, referer, true);
        }
        return true;
      }

      // Try again to load cached data, this time using
      // the cache key stored for the base url.
      key = (String)keyByUrl.get(baseUrl);
      cacheData = RecordCache.loadData(key);
      fromBaseUrl = true;
    } else {
      // Figure out if we should try to load from the web later.
      Integer expiry = (Integer)expiryTimes.get(key);

      // Expiry is compared in seconds. With an expiry of 1000 and a current time of 1001 s, the
      // entry is stale, and a refresh is planned only when the connection status is 1.
      if (expiry != null && expiry.intValue() < (System.currentTimeMillis() / 1000)) {
        refreshLater = MORANGE.instance.connection.status == 1;
        dropCached = false;
      }
    }

    // History is recorded only once something is going to be shown.
    recordHistory(direction);

    // When inactive, the page switch happens before content is loaded; when active, it happens
    // further below.
    if (!active && currentPage != newPage) {
      saveScroll();
      currentPage = newPage;
    }

    newPage.setPaintEnabled(false);
    // The page keeps the requested url even when the data was read under a redirect key.
    newPage.setUrl(cacheKey);

    if (cacheData != null) {
      // used is 0 for a direct hit, 1 for base-url data taken for another page, and 2 for base-url
      // data matching the current page's base url.
      byte used = 0;
      if (fromBaseUrl) {
        if (StringUtil.equal(currentPage.getBaseUrl(), baseUrl)) {
          used = 2;
        } else {
          used = 1;
        }
      }

      try {
        // Content is laid out for display only when a listener, the new page or the current page
        // will see it. Parse failures leave the page as it was.
        newPage.loadContent(cacheData,
            (loadListener != null ||
             newPage.isShown() ||
             currentPage.isShown()
            ), used);
      }
      catch (Exception e) {
        // cached data in a bad format is ignored
      }
    }

    // Listeners are notified now only for directly cached data. Fallback data waits for the
    // network reply, which then notifies. An expired hit notifies now and still refreshes into the
    // next page.
    if (!fromBaseUrl && !refreshLater) {
      notifyLoaded(newPage);
    }
    else {
      if (!fromBaseUrl) {
        notifyLoaded(newPage);
      }

      BrowserPage toUpdate = getNextPage();
      if (!cacheOnly) {
        requestUrl(cacheKey, toUpdate, referer, dropCached);
      }

      stopProgress = false;
    }

    // The pending position is applied when the page lays out; in active mode it is applied
    // immediately below.
    newPage.pendingScrollOffset = scrollLine;
    newPage.pendingSelection = selectedItem;
    newPage.setPaintEnabled(true);

    if (active) {
      // With no explicit selection and the same base url, the current selection carries over.
      if (selectedItem < 0) {
        if (StringUtil.equal(currentPage.getBaseUrl(),baseUrl)) {
          newPage.pendingSelection = currentPage.selectedIndex;
        }
      }

      newPage.applyPendingPosition();

      // In place loads switch screens here, after the content is ready; other directions already
      // switched above.
      if (currentPage != newPage) {
        saveScroll();
        if (direction == 0) {
          setScreen(newPage, direction);
        }

        currentPage = newPage;
      }

      // When a network refresh was started, the indicator keeps running until its reply arrives.
      if (stopProgress) {
        GameScreen.stopLoading(this);
      }
    }

    // The saved position has been consumed, so it resets to no scroll and no selection.
    BrowserPage.cleanup();
    savedScrollOffset = 0;
    savedSelectedIndex = -1;

    if (active) {
      // Removes any back entries for this url (see removeFromBack), so the history cannot loop
      // back to the page now shown.
      removeFromBack(cacheKey);
    }
    return true;
  }

  private void navigate(String baseUrl, String reference, int direction,
                        int scrollOffset, String referer, int selectedIndex)
  {
    // Every public navigation goes through navigateTo with network requests allowed.
    navigateTo(baseUrl, reference, direction, scrollOffset, referer, selectedIndex, true);
  }

  /**
   * Synchronized on the controller. It handles special schemes, cancels outstanding loads, then
   * tries the cache and falls back to a network request.
   */
  private synchronized void navigateTo(String baseUrl,
      String reference, int direction,
      int scrollOffset, String referer, int selectedIndex, boolean allowRequest)
  {
    if (StringUtil.isEmpty(reference)) {
      return ;
    }

    // The text after the prefix is handed to the current screen's platformRequest.
    if (StringUtil.startsWith(reference, "platformRequest://")) {
      String dest = reference.substring("platformRequest://".length());
      MainCanvas.screens.current.platformRequest(dest);
      return;
    }

    // A mailto link starts an email request through the registered email service when one is
    // available; an empty address is ignored.
    if (StringUtil.startsWith(reference, "mailto:")) {
      String address = reference.substring("mailto:".length());
      if (!StringUtil.isEmpty(address)) {
        ResultListener ei = (ResultListener)Services.get("EmailInterface");
        if (ei != null) {
          ei.startRequest(address, null, null, null, null, null, true);
        }
      }
      return;
    }

    // Cancelling first keeps at most one page load outstanding.
    cancelLoads();

    BrowserPage newPage = direction == 0 ? this.currentPage : getNextPage();
    int scroll = scrollOffset;
    int selected = selectedIndex;
    // Reusing the current page restores the saved position and ignores the caller's values, so a
    // reload keeps its scroll.
    if (newPage == this.currentPage) {
      // save and reload use the current scroll position
      scroll = savedScrollOffset;
      selected = savedSelectedIndex;
    }
    // The network is used only when the cache declined and no page load is pending; this request
    // is sent whatever allowRequest says.
    if (!tryLoad(newPage, baseUrl, reference, direction, scroll, selected, referer, !allowRequest)
        && loadingPage == null)
    {
      // When active, history and the screen switch happen before the request, so the user sees the
      // loading page.
      if (active) {
        recordHistory(direction);
        if (currentPage != newPage) {
          saveScroll();
          currentPage = newPage;
        }
        if (direction != 0) {
          setScreen(newPage, direction);
        }
      }
      String id = requestUrl(reference, newPage, referer, true);

      // When inactive, the id is stored by direction so onResponse can make the transition once
      // the reply arrives.
      if (!active) {
        if (direction == 1) {
          backRequestId = id;
        }
        else if (direction == 2) {
          forwardRequestId = id;
        }
        else {
          currentRequestId = id;
        }
      }
    }
    BrowserPage.cleanup();
  }

  public final boolean hasForward() {
    return (!forwardStack.isEmpty());
  }

  private boolean isNotActive() {
    return (!active);
  }

  /**
   * Stores the page in the load or submit slot with its request id, resets progress and registers
   * the controller with the progress timer. It then starts the GameScreen indicator when active
   * and not on the home screen, or the global indicator when inactive.
   */
  private void attachPage(BrowserPage page, String id, boolean prefetch) {
    if (page != null) {
      page.requestId = id;
    }
    if (prefetch) {
      prefetchPage = page;
    } else {
      loadingPage = page;
    }
    MainCanvas.screens.current.refresh();
    loadProgress = 0;
    synchronized (activeControllers) {
      if (!activeControllers.contains(this)) {
        activeControllers.addElement(this);
      }
    }

    if (active) {
      if (MainCanvas.screens.current != MainCanvas.screens.getHome()) {
        GameScreen.startLoading(this);
      }
    }
    else {
      MainCanvas.screens.setLoading(true);
    }
  }

  /**
   * Clears the page's request id. Only when the page filled the load slot or, failing that, the
   * submit slot does it set progress to 90, leave the timer list and stop the indicator.
   */
  private void detachPage(BrowserPage page) {
    synchronized (detachLock) {
      boolean changed = false;
      if (page != null) {
        page.requestId = null;
      }
      if (page == loadingPage) {
        loadingPage = null;
        changed = true;
      }
      else if (page == prefetchPage) {
        prefetchPage = null;
        changed = true;
      }
      if (changed) {
        loadProgress = 90;

        synchronized (activeControllers) {
          activeControllers.removeElement(this);
        }

        if (active) {
          GameScreen.stopLoading(this);
        }
        else {
          MainCanvas.screens.setLoading(false);
        }
      }
    }
  }

  /**
   * Returns the left edge for a centred frame when centring is on, a browser page is shown and
   * native, NativeHttp or framed mode applies; otherwise it returns the full width. For example,
   * width 240 and frame 176 give 32.
   */
  public final int getFrameX() {
    return ( centerEnabled
             && MainCanvas.screens.current instanceof BrowserPage
             && (nativeMode || NativeHttp.isActive() || MORANGE.instance.isFramed())
           )
           ? (MainCanvas.width - FrameTicker.getFrameWidth()) / 2 : MainCanvas.width ;
  }

  /**
   * The same test as getFrameX, using heights: height 320 and frame 208 give 56, otherwise the
   * full height.
   */
  public final int getFrameY() {
    return ( centerEnabled
             && MainCanvas.screens.current instanceof BrowserPage
             && (nativeMode || NativeHttp.isActive() || MORANGE.instance.isFramed())
           )
           ? (MainCanvas.height - FrameTicker.getFrameHeight()) / 2 : MainCanvas.height ;
  }

  /**
   * Submits the page's form as a navigation into the next page. formBaseUrl is read first because
   * the native branch clears the form fields.
   */
  public final String requestPage(BrowserPage page) {
    String formBaseUrl = page.formBaseUrl;
    String id = StreamUtil.nextId();
    BrowserPage nextPage = getNextPage();

    attachPage(nextPage, id, false);

    if (nativeMode) {
      String url = page.resolveUrl(page.formAction);
      byte[] body = null;
      StringBuffer s = new StringBuffer();
      page.appendFormParams(s);
      if ("POST".equals(page.formMethod)) {
        body = StringUtil.toBytes(s.toString());
      }
      else {
        // For GET, the encoded parameters follow a single '?' after the action url.
        url += "?" + s.toString();
      }

      Hashtable headers = new Hashtable();
      headers.put("Referer", page.getUrl());
      // The image width limit is four fifths of the view width; a 240-pixel view gives 192.
      headers.put("MoMaxImageWidth", "" + (4 * ItemListScreen.getViewWidth() / 5));
      headers.put("MoImageQuality", "" + BrowserScreen.imageQualities[BrowserScreen.imageQuality]);
      headers.put("User-Agent", MORANGE.instance.userAgent);

      // The form fields are cleared once the request has been built, so the same submit is not
      // sent twice.
      page.formBaseUrl = null;
      page.formMethod = null;
      page.formAction = null;
      page.formTarget = null;

      NativeHttp.execute(new HttpRequest(this, id, nextPage, url, body == null ? "GET" : "POST", headers, body, null));

    } else if (!offline) {
      Vector data = new Vector();
      data.addElement(page);
      BrowserScreen.getInstance().
          requestData(
              page.getUrl(),
              (byte) 2,
              data,
              id,
              2,
              nextPage);
      BrowserScreen.getInstance().registerRequest(id, this);
    }

    // A form on the current base url replaces the page in place; any other form opens as a new
    // page.
    if (active && StringUtil.equal(currentPage.getBaseUrl(), formBaseUrl)) {
      currentRequestId = id;
    } else {
      backRequestId = id;
    }
    return id;
  }

  /**
   * Sets the page url and, while queueing in active mode, only records the request and returns
   * null. Otherwise it sends the request and tracks it as the current request.
   */
  public final String requestUrl(String url, BrowserPage page, String referer, boolean dropCached) {
    page.setUrl(url);
    if (active && queueing) {
      queuedUrl = url;
      queuedPage = page;
      queuedReferer = referer;
      queuedDropCached = dropCached;
      return null;
    }
    String id = StreamUtil.nextId();

    // Dropping the cached copy makes the reply the only source for this url.
    if (dropCached) {
      RecordCache.removeData(url);
    }

    attachPage(page, id, false);

    if (nativeMode) {
      Hashtable headers = new Hashtable();
      if (!StringUtil.isEmpty(referer)) {
        headers.put("Referer", referer);
      }
      headers.put("MoMaxImageWidth", "" + (4 * ItemListScreen.getViewWidth() / 5));
      headers.put("MoImageQuality", "" + BrowserScreen.imageQualities[BrowserScreen.imageQuality]);
      headers.put("User-Agent", MORANGE.instance.userAgent);

      NativeHttp.execute(new HttpRequest(this, id, page, url, "GET", headers, null, null));

    } else if (!offline) {
      Vector data = new Vector();
      data.addElement(url);
      data.addElement(referer);
      // The drop flag travels as a byte, 1 or 0, and also selects the fifth argument, 2 or 0.
      data.addElement(new Byte((byte)(dropCached ? 1 : 0)));
      BrowserScreen.getInstance().
          requestData(
              url,
              (byte) 1,
              data,
              id,
              (dropCached ? 2 : 0),
              page);
      BrowserScreen.getInstance().registerRequest(id, this);
    }

    // Every sent request becomes the current request. navigateTo may then also set the back or
    // forward id, which onResponse checks first.
    currentRequestId = id;
    urlByRequestId.put(id, url);
    return id;
  }

  /**
   * Fetches an image for a viewer through a type-5 request; the reply goes to onImageLoaded. It
   * does nothing in native mode or when the source is empty.
   */
  private void requestImage(String url, String imageSrc, ImageViewer viewer) {
    if (nativeMode) {
      return;
    }
    if (StringUtil.isEmpty(imageSrc)) {
      return;
    }
    String id = StreamUtil.nextId();
    if (active) {
      GameScreen.startLoading(viewer);
    }

    Vector data = new Vector();
    data.addElement(url);
    data.addElement(imageSrc);
    MORANGE.instance.log.print("FOI: " + imageSrc);
    if (!offline) {
      BrowserScreen.getInstance().
          requestData(
              url,
              (byte) 5,
              data,
              id,
              2,
              viewer);
      BrowserScreen.getInstance().registerRequest(id, this);
    }
  }

  /**
   * Fetches media through a type-10 request addressed to the source url; the reply reaches
   * onMediaLoaded with the given canvas.
   */
  private void requestMedia(String url, String src, MainCanvas canvas) {
    if (nativeMode) {
      return;
    }
    if (StringUtil.isEmpty(src)) {
      return;
    }
    String id = StreamUtil.nextId();

    if (active) {
      GameScreen.startLoading(this);
    }

    Vector data = new Vector();
    data.addElement(url);
    data.addElement(src);
    MORANGE.instance.log.print("FB: " + src);
    if (!offline) {
      BrowserScreen.getInstance().
          requestData(
              src,
              (byte) 10,
              data,
              id,
              2,
              canvas);
      BrowserScreen.getInstance().registerRequest(id, this);
    }
  }

  /**
   * Sends the page's form in the background as a type-9 request, carrying mode byte 10 when active
   * and 11 when inactive; the reply goes to onBatchSaved.
   */
  public final void submitForm(BrowserPage page) {
    if (nativeMode) {
      return;
    }

    String id = StreamUtil.nextId();

    Vector data = new Vector();
    data.addElement(page.getUrl());
    data.addElement(new Byte((byte) (active ? 10 : 11)));

    page.collectFormData(data);
    // A size of 2 means collectFormData added nothing beyond the url and mode byte, so there is
    // nothing to send.
    if (data.size() == 2) {
      return;
    }
    page.formPending = true;

    attachPage(page, id, true);
    // attachPage may have started the GameScreen indicator, and the background submit stops it
    // again.
    GameScreen.stopLoading(this);

    MORANGE.instance.log.print("FIWSF: " + page.getUrl());

    if (!offline) {
      // Urls of cacheable pages are recorded in the shared list of submitted urls.
      if (page.isCacheable()) {
        FormTracker.submittedUrls.addElement(page.getUrl());
      }
      BrowserScreen.getInstance().
          requestData(
              page.getUrl(),
              (byte) 9,
              data,
              id,
              0,
              page);
      BrowserScreen.getInstance().registerRequest(id, this);
    }
  }

  private void clearForward() {
    forwardStack.removeAllElements();
  }

  private void notifyLoaded(BrowserPage page) {
    // onEvent treats the dispatched argument as the loaded page.
    pageListener.dispatch(this, page);
  }

  /**
   * Finds the first entry equal to one built from url and removes it together with every newer
   * entry. With stack [A, B, C] and url B, the stack becomes [A].
   */
  private void removeFromBack(String url) {
    if (active) {
      HistoryEntry ent = new HistoryEntry(url, 0, "", -1);
      int index;
      if ((index = backStack.indexOf(ent)) >= 0) {
        while (index < backStack.size()) {
          backStack.removeElementAt(index);
        }
      }
    }
  }

  /**
   * Forwards data to the listener under listenerLock, so a listener being replaced is never called
   * halfway.
   */
  public final void onData(BrowserPage page, byte[] data) {
    synchronized (listenerLock) {
      if (loadListener != null) {
        loadListener.onData(page, data);
      }
    }
  }

  public final void notifyEnd() {
    synchronized (listenerLock) {
      if (loadListener != null) {
        loadListener.onComplete();
      }
    }
  }

  /**
   * Handles a page reply. Replies for any page other than loadingPage are dropped, so cancelled or
   * superseded loads have no effect.
   */
  public final synchronized void onResponse(String id, byte[] response, BrowserPage page)
      throws IOException
  {
    if (page == null || page != loadingPage) {
      return;
    }
    // An empty reply still records an expiry under the page url, then ends the load and signals
    // the listener with null data. At 1000 s with expirySeconds 60, the expiry is 1060.
    if (response == null || response.length == 0) {
      BrowserController.expiryTimes.put(page.getUrl(), new Integer((int) ((System.currentTimeMillis() / 1000) + page.expirySeconds)));
      detachPage(page);
      notifyLoaded(page);
      onData(null, null);
      return;
    }

    String requestUrl = null;
    if (!StringUtil.isEmpty(id)) {
      requestUrl = (String)urlByRequestId.remove(id);
    }

    byte loadMethod = 0;
    boolean fixup = false;
    // A reply to the current request that arrives in a different page object takes over the
    // current selection, and the scroll too when the urls match; otherwise the old page's position
    // is saved.
    if (page != currentPage &&
        StringUtil.equal(currentRequestId, id))
    {
      fixup = true;
      if (StringUtil.equal(page.getUrl(), currentPage.getUrl())) {
        page.pendingScrollOffset = currentPage.scrollOffset;
      }
      page.pendingSelection = currentPage.selectedIndex;
    }
    else {
      saveScroll();
    }

    page.setPaintEnabled(false);

    try {
      page.loadContent(response,
          currentPage.isShown()
          || page.isShown()
          || loadListener != null,
          loadMethod);
    }
    catch (OutOfMemoryError e) {
      System.gc();
      MORANGE.instance.log.print("OnOpenUrl: " + e +
          " " + Runtime.getRuntime().freeMemory());
    }

    page.setPaintEnabled(true);

    if ( fixup ) {
      page.applyPendingPosition();
    }

    // For a script reply, the page's url string is processed as command lines; the reply is
    // neither cached nor shown.
    if (page.isScriptResponse() &&
        !StringUtil.isEmpty(page.getUrl()))
    {
      detachPage(page);
      processUrlLines(page,
                      null,
                      page.getUrl(), false);
      return;
    }

    if (!page.isUncacheable()) {
      // The reply is cached under the requested url when known. A mismatch with the final url
      // records a redirect, and a match removes any stale one.
      String key = StringUtil.coalesce(requestUrl, page.getUrl());

      if (!StringUtil.isEmpty(requestUrl) &&
          !StringUtil.isEmpty(page.getUrl()))
      {
        if (requestUrl.equals(page.getUrl())) {
          redirects.remove(page.getUrl());
        } else {
          redirects.put(page.getUrl(), requestUrl);
        }
      }

      // Replies are saved in group "0"; persistent ones are also touched and indexed so they stay,
      // and the group is then trimmed.
      String storeId = RecordCache.saveData("0", key, response);
      if (page.isPersistent()) {
        RecordCache.touchEntry("0", key, storeId);
        CacheIndex.getInstance().add(new CacheEntry("0", key, storeId));
      }
      // Expiry and the base-url key are recorded only in active mode.
      if (active) {
        BrowserController.expiryTimes.put(key, new Integer((int) ((System.currentTimeMillis() / 1000) + page.expirySeconds)));
        if (!StringUtil.isEmpty(page.getBaseUrl())) {
          keyByUrl.put(page.getBaseUrl(), key);
        }
      }
      RecordCache.evictForGroup("0");
      MORANGE.instance.log.print("cached: " + key);
    }

    if (isNotActive()) {
      // add a history entry
      HistoryStore.add(Storage.getHistory(),
          new HistoryRecord(page.getUrl(),
                 page.getTitle(),
                 page.rawData,
                 page.label,
                 System.currentTimeMillis(),
                 true));
    }

    // Transitions happen only while the current page is visible. The back id is tested before the
    // current id because requestUrl sets currentRequestId for every request.
    if (currentPage.isShown()) {
      if (StringUtil.equal(backRequestId, id)) {
        pushHistory(backStack, currentPage,
                    savedScrollOffset,
                    savedSelectedIndex);
        if (currentPage.isShown()) {
          MainCanvas.screens.show(page, 1);
        }
        // A reply to the request goForward made keeps the remaining forward history; any other new
        // page clears it.
        if (!StringUtil.equal(forwardId, id)) {
          clearForward();
        }
      }
      else if (StringUtil.equal(forwardRequestId, id)) {
        pushHistory(forwardStack, currentPage,
                    savedScrollOffset,
                    savedSelectedIndex);
        if (currentPage.isShown()) {
          MainCanvas.screens.show(page, 2);
        }
      }
      else if (StringUtil.equal(currentRequestId, id)) {
        MainCanvas.screens.show(page, 0);
      }
    }

    // Saves and releases the old page's position before the new page becomes current.
    if (fixup) {
      saveScroll();
    }

    if (active) {
      removeFromBack(page.getUrl());
    }

    detachPage(page);

    currentPage = page;
    BrowserPage.cleanup();

    BrowserScreen.getInstance().updateState();

    // A visible page that ended up with no items is reloaded once more.
    if (currentPage.isShown()) {
      if (currentPage.items.isEmpty()) {
        MORANGE.instance.log.print("PL: " + currentPage.getUrl());
        reload();
      }
    }

    notifyLoaded(page);
  }

  /**
   * The params vector carries the source at index 1 and the image bytes at index 2. The name is
   * cut to the part after the last slash unless that slash is first or last: "a/b/c.png" gives
   * "c.png", while "/x" and "dir/" are kept.
   */
  public final void onImageLoaded(Vector params, ImageViewer viewer) {
    if (active) {
      GameScreen.stopLoading(viewer);
    }
    if (viewer == null || !viewer.isShown()) {
      return;
    }

    String fileName = (String)params.elementAt(1);
    int lastSlash;
    if (!StringUtil.isEmpty(fileName) &&
        ((lastSlash = fileName.lastIndexOf('/')) > 0 &&
         lastSlash < fileName.length() - 1))
    {
      fileName = fileName.substring(lastSlash + 1);
    }
    byte[] rawData = (byte[]) params.elementAt(2);
    Image i = ImageUtil.createImage(rawData, 0, rawData.length);

    viewer.fileName  = fileName;
    viewer.rawData = rawData;
    viewer.setImage(i);
  }

  /**
   * The params vector carries the content type at index 2 and the bytes at index 3. Audio is
   * played; contact data is merged into the phone book and then urlAfter is loaded.
   */
  public final void onMediaLoaded(Vector params, MainCanvas canvas) {
    if (active) {
      GameScreen.stopLoading(this);
    }
    if (canvas == null || !canvas.isShown() || canvas.closing) return;

    // The url to open once the contacts are written (the action's urlAfter)
    String urlAfter = null;
    Popup popup;
    if ((popup = canvas.popup) != null) {
      urlAfter = (String)popup.data;
    }

    canvas.hideStatus();

    String contentType = (String)params.elementAt(2);
    byte[] response = (byte[])params.elementAt(3);

    if (StringUtil.startsWith(contentType, "audio")) {
      if (response != null && !StringUtil.isEmpty(contentType)) {
        MediaSupport.getPlayerFactory().play(new ByteArrayInputStream(response),
            contentType,
            MORANGE.instance.getDisplay());
      }
      else {
        canvas.showAlert(
              Strings.get("Invalid audio clip."),
              1);
      }
    }
    else if (StringUtil.startsWith(contentType, "application/mocontacts")) {
      if (!ContactWriter.isSupported()) {
        MainCanvas.screens.current.showAlert(
            Strings.get("Writing to contact list is not supported by the phone."),
            1);
        return;
      }
      canvas.showStatus(Strings.get("Looking for duplicates") + "...");
      ContactInterface contactInterface = (ContactInterface)Services.get(
          "ContactInterface");
      ContactRequest reqMonitor = new ContactRequest();
      // This thread blocks on reqMonitor until the contact service notifies it.
      synchronized (reqMonitor) {
        contactInterface.readContacts(reqMonitor);
        try {
          reqMonitor.wait();
        }
        catch (Exception e) {
          // ignore
        }
      }
      Hashtable existing = new Hashtable();
      if (reqMonitor.contacts != null) {
        for (int i = 0; i < reqMonitor.contacts.size(); i++) {
          ContactRecord record = (ContactRecord)reqMonitor.contacts.elementAt(i);
          existing.put(record.getKey(), record);
        }
      }
      Vector receivedContacts = new Vector();
      ByteArrayInputStream bin = new ByteArrayInputStream(response);
      try {
        // The data is an int count followed by records. A parse error keeps the records read so
        // far.
        int numContacts = StreamUtil.readInt(bin);
        for (int i = 0; i < numContacts; i++) {
          ContactRecord contact = new ContactRecord(bin);
          receivedContacts.addElement(contact);
        }
      }
      catch (Exception e) {
        // ignore
      }
      int numNewContacts = receivedContacts.size();
      // Records whose key already exists are set to null in place, so indices stay aligned and the
      // new count drops by one for each.
      for (int i = 0; i < receivedContacts.size(); i++) {
        ContactRecord record =
            (ContactRecord)receivedContacts.elementAt(i);
        if (existing.containsKey(record.getKey())) {
          receivedContacts.setElementAt(null, i);
          numNewContacts--;
        }
      }
      canvas.showStatus(Strings.get("Writing to phone") + "...");

      byte v = ContactWriter.getInstance().write(receivedContacts);
      canvas.hideStatus();
      // The message comes from the texts table by result code; code 0 also reports the number of
      // new contacts.
      String msg = ContactMessages.texts[v];
      if (v == 0) {
        msg += "\n" +
            StringUtil.replace(Strings.get("%COUNT% new contacts saved to the phone."), "%COUNT%", "" + numNewContacts);
      }
      canvas.showAlert(msg, 1);

      // wait until the alert is dismissed
      while (canvas.popup != null) {
        try {
          Thread.sleep(500);
        }
        catch (Exception e) {
          // ignore
        }
      }

      load(null, urlAfter, 1, currentPage.getUrl());

    }
  }

  /**
   * The first element is dropped; the rest are read in pairs, each key at an even index. For
   * persistent cacheable pages the keys are touched in group "1" and indexed. The group is
   * trimmed, the batch applied, and the submit slot released.
   */
  public final void onBatchSaved(Vector params, BrowserPage page) {
    if (page == null) return;
    params.removeElementAt(0);
    if (page.isPersistent() && page.isCacheable()) {
      for (int i = 0 ; i < params.size() ; i += 2) {
        String key = (String)params.elementAt(i);
        String storeId = RecordCache.lookupStoreName(key);
        RecordCache.touchEntry("1", key, storeId);
        CacheIndex.getInstance().add(
            new CacheEntry("1", key, storeId));
      }
    }
    RecordCache.evictForGroup("1");
    page.applyBatch(params);
    page.formPending = false;
    detachPage(page);
  }

  private void restoreScreen() {
    MainCanvas.screens.show(screen, 2);
  }

  /**
   * With no back history, the browser closes, with refresh disabled on the browser screen during
   * the close. Otherwise the newest entry is loaded as a back step.
   */
  public final void goBack(boolean allowRequest) {
    if (backStack.isEmpty()) {
      BrowserScreen.getInstance().setRefreshEnabled(false);
      savedScrollOffset = currentPage.scrollOffset;
      savedSelectedIndex = currentPage.selectedIndex;
      saveScroll();
      BrowserScreen.getInstance().close(this);
      BrowserScreen.getInstance().setRefreshEnabled(true);
    }
    else {
      HistoryEntry hi = (HistoryEntry)pop(backStack);
      navigateTo(null, hi.url,
                 2,
                 hi.scrollIndex, hi.referer, hi.selectedIndex, allowRequest);
    }
  }

  /**
   * With no forward history, the browser screen is shown. Otherwise the entry loads as a new page,
   * and its request id is kept so its reply does not clear the rest of the forward stack.
   */
  public final void goForward() {
    if (forwardStack.isEmpty()) {
      MainCanvas.screens.show(BrowserScreen.getInstance(), 2);
      savedScrollOffset = currentPage.scrollOffset;
      savedSelectedIndex = currentPage.selectedIndex;
      saveScroll();
    }
    else {
      HistoryEntry hi = (HistoryEntry)pop(forwardStack);
      navigate(null, hi.url,
               1,
               hi.scrollIndex, hi.referer, hi.selectedIndex);
      forwardId = backRequestId;
    }
  }

  /**
   * Unlike saveScroll, this keeps the page's items.
   */
  public final void saveScrollPosition() {
    savedScrollOffset = currentPage.scrollOffset;
    savedSelectedIndex = currentPage.selectedIndex;
  }

  /**
   * Unregisters the controller, saves the position, cancels both outstanding requests at the
   * browser screen and locally, then empties both histories.
   */
  public final void close(boolean restore) {
    ControllerRegistry.getInstance().remove(this);
    saveScroll();

    BrowserPage p = this.loadingPage;
    if (p != null) {
      BrowserScreen.getInstance().cancelRequest(p.requestId);
    }
    p = this.prefetchPage;
    if (p != null) {
      BrowserScreen.getInstance().cancelRequest(p.requestId);
    }
    cancelLoads();
    backStack.removeAllElements();
    forwardStack.removeAllElements();
    if (restore && currentPage.isShown()) {
      restoreScreen();
    }
  }

  private void clearQueued() {
    queuedReferer = null;
    queuedUrl = null;
    queuedDropCached = false;
    queuedPage = null;
  }

  /**
   * Splits lines on CR and LF and runs each one as a full action or only as a command. While
   * active, each network request made during the run overwrites the held one, so of two url lines
   * only the second is fetched. Returns whether any line was handled.
   */
  public final boolean processUrlLines(BrowserPage page,
                                       String referer, String lines, boolean allowActions) {
    if (StringUtil.isEmpty(lines)) {
      return false;
    }
    boolean handled = false;
    LineTokenizer st = new LineTokenizer(lines, "\r\n");
    clearQueued();
    queueing = true;
    while (st.hasMore()) {
      String s = st.next();
      if (allowActions) {
        if (handleAction(page, referer, s)) {
          handled = true;
        }
      } else {
        if (handleCommand(page, referer, s)) {
          handled = true;
        }
      }
    }
    queueing = false;
    // run the last url request that was queued while processing
    if (!StringUtil.isEmpty(queuedUrl)) {
      requestUrl(queuedUrl, queuedPage, queuedReferer, queuedDropCached);
    }
    return handled;
  }

  /**
   * A non-http url with a registered handler is dispatched after the current page's sessions
   * close. Any other url is resolved against the current page and either opened by the browser
   * screen or loaded as a new page.
   */
  private boolean handleUrl(String referer, String url) {
    UrlHandler protocolHandler;

    if ((protocolHandler = ItemListScreen.getHandler(url)) != null &&
        !StringUtil.startsWith(url, "http:") &&
        !StringUtil.startsWith(url, "https:"))
    {
      currentPage.closeSessions();
      return ItemListScreen.dispatchUrl(url);
    }
    else {
      String resolvedUrl = currentPage.resolveUrl(url);

      if (!active && BrowserScreen.handlesLinks) {
        BrowserScreen.getInstance().openUrl(resolvedUrl, false);
      } else {
        load(referer, resolvedUrl, 1, currentPage.getUrl());
      }
      MORANGE.instance.onUrlOpened(resolvedUrl);

      currentPage.onLinkFollowed();
      return true;
    }
  }

  /**
   * Recognises back, close and reload by suffix, and sleep and message box by prefix, with
   * tab-separated parameters after '?'. Anything else non-empty is treated as a url.
   */
  private boolean handleCommand(BrowserPage page, String referer, String action) {
    if (StringUtil.isEmpty(action)) {
      return false;
    }
    else if (StringUtil.endsWith(action, ".back()")) {
      goBack(true);
      return true;
    }
    else if (StringUtil.endsWith(action, ".close()")) {
      BrowserScreen.getInstance().close(this);
      return true;
    }
    else if (StringUtil.endsWith(action, ".reload()")) {
      currentPage.reload();
      return true;
    }
    else if (StringUtil.startsWith(action, "sleep")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("sleep?".length()), params, "\t");
      // A missing or unreadable ms value means no delay.
      int ms = StringUtil.parseInt((String)params.get("ms"), 10, 0);
      try {
        Thread.sleep(ms);
      }
      catch (Exception e) {
        // ignore
      }
      return true;
    }
    else if (StringUtil.startsWith(action, "showMsgBox")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("showMsgBox?".length()), params, "\t");
      String msg = (String)params.get("msg");
      // autoDismiss "1" selects alert mode 0; anything else selects 1.
      boolean autoDismiss = "1".equals(params.get("autoDismiss"));
      if (!StringUtil.isEmpty(msg)) {
        MainCanvas.screens.current.showAlert(msg, autoDismiss ? 0 : 1);
      }
      return true;
    }
    return handleUrl(referer, action);
  }

  /**
   * Tries an in-page anchor first, then the device actions, and finally the commands. Any
   * recognised action returns true even when its url parameter is empty.
   */
  private boolean handleAction(final BrowserPage page, final String referer, String action) {
    if (action.indexOf("#") >= 0 && action.length() > 1 && page.jumpToAnchor(action)) {
      return true;
    }

    if (StringUtil.startsWith(action, "quickinput")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("quickinput?".length()), params, "\t");
      String initialText = (String)params.get("initialText");
      // maxSize falls back to 4096 when absent, unreadable or not positive. The initial text is
      // cut to fit, so 15 characters with maxSize 10 keep the first 10.
      int maxSize = 4096;
      try {
        String s;
        if (!StringUtil.isEmpty(s = (String)params.get("maxSize"))) {
          maxSize = Integer.parseInt(s);
        }
      }
      catch (Exception e) {
        // ignore
      }
      if (maxSize <= 0) {
        maxSize = 4096;
      }
      if (!StringUtil.isEmpty(initialText) && initialText.length() > maxSize) {
        initialText = initialText.substring(0, maxSize);
      }
      boolean allowEmoticons = "1".equals(params.get("smileys"));

      TextItem item = new TextItem(page, "temp", 0) ;
      item.setText(action);
      item.referer = referer;

      new InputBox(Strings.get("Please input text"), initialText, maxSize, 0, item).setSmileys(allowEmoticons).show(new BrowserCallback(this, action, page)) ;

      return true;
    }

    if (StringUtil.startsWith(action, "snapshot")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("snapshot?".length()), params, "\t");
      String url = page.resolveUrl((String)params.get("url"));

      if (!StringUtil.isEmpty(url)) {
        Camera.capture(new BrowserCallback(this, url));
      }
    }
    else if (StringUtil.startsWith(action, "recordAudio")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("recordAudio?".length()), params, "\t");
      String url = page.resolveUrl((String)params.get("url"));
      if (!StringUtil.isEmpty(url)) {
        if (MediaSupport.isAvailable()) {
          MediaSupport.getPlayerFactory().record(new BrowserCallback(this, url));
        } else {
          MainCanvas.screens.current.showAlert(Strings.get("Audio recording not supported by phone."), 1);
        }
      }
    }
    else if (StringUtil.startsWith(action, "viewImage")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("viewImage?".length()), params, "\t");
      String imageSrc = (String)params.get("url");
      ImageViewer viewer = new ImageViewer();
      viewer.setHeader(Strings.get("View Image"), ImageCache.defaultIcon);
      requestImage(currentPage.getUrl(), imageSrc, viewer);
    }
    else if (StringUtil.startsWith(action, "playAudio")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("playAudio?".length()), params, "\t");
      String audioSrc = (String)params.get("url");
      MainCanvas canvas = MainCanvas.screens.current;
      requestMedia(currentPage.getUrl(), audioSrc, canvas);
      canvas.showProgress(
            Strings.get("Loading") + "...", MORANGE.instance.connection);
    }
    else if (StringUtil.startsWith(action, "openUrl")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("OpenUrl?".length()), params, "\t");
      String url = (String)params.get("url");

      // Must close all sessions when opening a new url.
      page.closeSessions();

      BrowserScreen.getInstance().openUrl(url, true);
    }
    else if (StringUtil.startsWith(action, "uploadContacts")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("uploadContacts?".length()), params, "\t");
      String url = page.resolveUrl((String)params.get("url"));
      boolean canImport = StringUtil.equal("1", (String)params.get("import"));

      if (!StringUtil.isEmpty(url)) {
        ContactInterface contactInterface = (ContactInterface)Services.get(
            "ContactInterface");
        contactInterface.uploadContacts(new BrowserCallback(this, url), canImport);
      }
    }
    else if (StringUtil.startsWith(action, "downloadContacts")) {
      Hashtable params = new Hashtable();
      StringUtil.parseParams(action.substring("downloadContacts?".length()), params, "\t");
      String url = page.resolveUrl((String)params.get("url"));
      String fallbackUrl = page.resolveUrl((String)params.get("urlAfter"));
      if (!StringUtil.isEmpty(url)) {
        MainCanvas canvas = MainCanvas.screens.current;
        canvas.showProgressAndOpen(
            Strings.get("Loading") + "...", MORANGE.instance.connection, fallbackUrl);
        requestMedia(currentPage.getUrl(), url, canvas);
      }
    }
    else if (StringUtil.startsWith(action, "sendMMS")) {
      Hashtable params = new Hashtable();
      String phone = null;
      // The recipient is read only when parameters follow the prefix.
      if (action.length() > "sendMMS?".length()) {
        StringUtil.parseParams(action.substring("sendMMS?".length()), params, "\t");
        phone = (String)params.get("to");
      }
      page.sendMms(phone);
    }
    else {
      return handleCommand(page, referer, action);
    }

    return true;
  }

  /**
   * After a page loads, its after-load step runs. If forms are enabled or the controller is active
   * and that step returns false, the page's form is submitted unless a submit is already pending.
   */
  public final void onEvent(final EventDispatcher source, Object userArg) {
    if (source == pageListener) {
      BrowserPage p = (BrowserPage)userArg;
      if (!BrowserScreen.formsEnabled && !active) {
        p.runAfterLoad();
      } else if (!p.runAfterLoad()) {
        if (!p.formPending) {
          submitForm(p);
        }
      }
    }
  }

}
