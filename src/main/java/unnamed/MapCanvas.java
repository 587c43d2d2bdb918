/*
 * Draws a scrollable map of 256-pixel tiles on a MIDP canvas and turns key and pointer input into
 * panning, zoom steps, map-type changes and a numbered on-screen menu. initMap must run first: it
 * sets the screen mode and buffers, picks the start position, starts the scroll, zoom and download
 * threads, seeds the tile stores and only then sets mapReady, which paint and moveTo check.
 * viewPoint holds the world pixel position of the screen centre with its zoom and map type;
 * updateViewport derives the covering tile grid, requestTiles queues missing tiles, addTile stores
 * finished ones and drawTiles paints whatever is cached. While a zoom is pending, or tiles are
 * still missing after a move, drawFrame shows a shifted and scaled copy of an earlier frame kept
 * in scrollBuffer. Menus are kept on a stack of Menu objects, and while one is open the digit keys
 * pick its items.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Locking uses two monitors: this guards the start position, mapReady and tile buffer sizing, and
 * tileCache guards the memory cache together with tileBuffer whenever tiles are looked up, stored
 * or drawn here.
 */
public final class MapCanvas extends Canvas implements TrackingUrls {
    
    public ScrollThread loaderThread;
    public ZoomThread autoScroller;
    public MapOverlay touchOverlay;
    public DownloadThread tileRequester;
    /**
     * World pixel coordinates of the screen centre plus zoom and map type index; it stays null
     * until initMap picks a start position, and zoom steps halve or double its coordinates.
     */
    public TileCoords viewPoint;
    /**
     * A moveTo call that arrives before mapReady is only recorded in these three fields, and
     * initMap then starts from them instead of the first place entry.
     */
    private GeoPoint pendingPosition;
    private int pendingZoom;
    private int pendingIndex;
    /**
     * Written under the lock on this at the very end of initMap; paint draws nothing and moveTo
     * only records its target until it is true.
     */
    private boolean mapReady;
    /**
     * The geographic point last moved to. Any nonzero scrollBy clears it, and zoomTo then zooms
     * about the current pixel centre instead of projecting this point again at the new zoom.
     */
    private GeoPoint lastPosition;
    /**
     * Snapshot of viewPoint and its geographic conversion, kept so getCachedPosition converts only
     * when the view has moved.
     */
    private TileCoords cachedPosition;
    private GeoPoint cachedLocation;
    public MainMidlet mapController;
    private MathUtil tileCache;
    public ImageCache tileBuffer;
    /**
     * backBuffer receives each frame before it reaches the screen; scrollBuffer keeps an earlier
     * frame that is shifted by the scroll offsets and scaled by zoom steps to stand in until fresh
     * tiles are drawn.
     */
    private Image backBuffer;
    private Image scrollBuffer;
    /**
     * 0 makes the digit keys run commands, 1 makes the digits 1 to 9 around 5 move the map; key 5
     * flips between the two.
     */
    public int navMode;
    /**
     * Pointer position at the previous press or drag event, used to compute each drag step.
     */
    private int pointerDownX;
    private int pointerDownY;
    /**
     * Where the current press began, for the 7-pixel test that separates a tap from a drag.
     */
    private int pressX;
    private int pressY;
    /**
     * Position and time of the last single tap; doubleTap resets the time to 0 so a third tap
     * starts a new pair.
     */
    private int lastTapX;
    private int lastTapY;
    private long lastTapTime;
    /**
     * True from a press until the pointer leaves the 7-pixel box around pressX, pressY or is
     * released; only then can the release count as a tap.
     */
    private boolean pressPending;
    /**
     * Zoom level at which scrollBuffer was last drawn or scaled, so each pending zoom step scales
     * it only once.
     */
    private int lastZoom;
    /**
     * Pixels scrolled since scrollBuffer was captured, measured at viewPoint's zoom; scrollBy adds
     * only the part of a move that survived clamping.
     */
    private int offsetX;
    private int offsetY;
    private int zoomShift;
    /**
     * Unrounded world pixel of the screen's top-left corner and the grid size in tiles, set by
     * updateViewport and read by requestTiles and drawTiles.
     */
    private int originX;
    private int originY;
    private int tilesAcross;
    private int tilesDown;
    private int drawnTiles;
    private volatile boolean repaintPending;
    private boolean zooming;
    /**
     * The first four entries are axis moves and the last four diagonals, each half ordered so that
     * adding the rotation inside the half turns a direction by one quarter turn.
     */
    private static final int[][] DIRECTIONS = {
        {0, -1}, // UP
        {-1, 0}, // LEFT
        {0, 1},  // DOWN
        {1, 0},  // RIGHT
        {-1, -1},// UPPER_LEFT
        {-1, 1}, // LOWER_LEFT
        {1, 1},  // LOWER_RIGHT
        {1, -1}  // UPPER_RIGHT
    };
    /**
     * In full-screen mode a key with one of these codes opens or closes the menu when its game
     * action is none of those handled in handleGameAction.
     */
    private int[] fullScreenKeyCodes = {-6, -7, -20, -21, -22, -51, -52, -202, -203, 57345, 57346, 65529, 65530};
    /**
     * Open menus, top level at the bottom; currentMenu normally mirrors the top entry.
     */
    public Stack menuStack;
    public Menu currentMenu;
    /**
     * Set when touchOverlay handles a press, so the drags and release that follow are not used to
     * pan or tap the map.
     */
    private boolean pointerConsumed;

    /**
     * The canvas sends its commands to the controller; the title is shown only when showTitle is
     * set.
     */
    public MapCanvas(MainMidlet uicontroller) {
        mapController = uicontroller;
        if (SettingsManager.showTitle) {
            setTitle("MapsApp");
        }
        setCommandListener(uicontroller);
    }

    private void resizeBuffers() {
        SettingsManager.setScreenSize(getWidth(), getHeight());
        ensureTileBuffer(false);
        SettingsManager.placeListScreen.applyEntries();
        if (mapController.gpsMenu != null) {
            GpsMenu gps = mapController.gpsMenu;
            gps.tracker.markers[0].wrapLabel(gps.tracker.markers[0].label);
        }
        this.backBuffer = Image.createImage(SettingsManager.screenWidth, SettingsManager.screenHeight);
        scrollBuffer = Image.createImage(SettingsManager.screenWidth, SettingsManager.screenHeight);
        Graphics g = scrollBuffer.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, SettingsManager.screenWidth, SettingsManager.screenHeight);
        repaintPending = false;
    }
    
    /**
     * A failing removal is ignored so the command can still be added afterwards; it is offered
     * whenever the canvas is not full screen, and on touch devices in both modes.
     */
    public final void updateFullScreenCommand() {
        try {
            removeCommand(CommandSet.fullScreenCommand);
        } catch (Exception e) {}
        if (!SettingsManager.fullScreen || hasPointerEvents()) {
            addCommand(CommandSet.fullScreenCommand);
        }
    }

    /**
     * Must run once before painting, input and tile requests: it creates the threads, stores and
     * overlay those rely on, and only sets mapReady after the initial tiles are loaded.
     */
    public final void initMap() {
        MapMarker gpsMarker = SettingsManager.placeListScreen.getFirstEntry();
        if (SettingsManager.hasMidp2) {
            // Keeps the top-left world pixel fixed across the size change: with a left edge of
            // 1000 and centerX going from 120 to 160, tileX is rewritten from 1120 to 1160.
            int centerDx = 0;
            int centerDy = 0;
            if (viewPoint != null) {
                centerDx = viewPoint.tileX - SettingsManager.centerX;
                centerDy = viewPoint.tileY - SettingsManager.centerY;
            }
            // Full-screen mode is entered and the buffers resized for it, then normal mode is
            // restored and the buffers resized again if the setting asks for it, so the buffers
            // match the mode that stays.
            setFullScreenMode(true);
            resizeBuffers();
            if (!SettingsManager.fullScreen) {
                setFullScreenMode(false);
                resizeBuffers();
            }
            if (viewPoint != null) {
                viewPoint.tileX = centerDx + SettingsManager.centerX;
                viewPoint.tileY = centerDy + SettingsManager.centerY;
                updateViewport();
                refreshOverlay();
                mapController.reloadLayers(false, true);
            }
        } else {
            // Without MIDP 2 there is no setFullScreenMode, so the setting is forced off and the
            // buffers are sized once for the normal canvas.
            SettingsManager.fullScreen = false;
            Logger.debug("Full screen mode not supported.");
            resizeBuffers();
        }
        synchronized (this) {
            // Uses a position sent to moveTo before the map was ready, or else a copy of the GPS
            // marker's position, so that moving the view leaves the marker. The lock is shared with moveTo.
            if (viewPoint == null) {
                if (pendingPosition == null) {
                    lastPosition = gpsMarker.point;
                    viewPoint = gpsMarker.screenPos.copy();
                } else {
                    lastPosition = pendingPosition;
                    viewPoint = GeoPoint.toTile(pendingPosition, pendingZoom, pendingIndex);
                }
                adjustZoom();
            }
        }
        // Primes the geographic cache for the starting view; it is repeated below because the disk
        // cache branch can replace viewPoint.
        getCachedPosition();
        navMode = 0;
        menuStack = new Stack();
        loaderThread = new ScrollThread(this);
        loaderThread.start();
        autoScroller = new ZoomThread(this);
        autoScroller.start();
        // Unless cacheOnStart is set, one download request is queued; when layer G is shown and
        // the locale is not en_us a second URL for the locale's language file is joined to the
        // first with '|'.
        if (!SettingsManager.cacheOnStart) {
            String urls = "http://www.app-updates.example/mv.txt";
            if (SettingsManager.showLayerG && !SettingsManager.localeCode.equals("en_us")) {
                urls = new StringBuffer(urls).append("|http://www.app-updates.example/lang/").append(SettingsManager.languageFolder).append('/').append(SettingsManager.localeCode).append(".lng").toString();
            }
            SettingsManager.downloader.enqueueUrl(urls);
        }
        DownloadThread.canvas = this;
        // The download thread uses the proxy settings only when useProxy is on, and the static
        // canvas field is set before it starts.
        tileRequester = new DownloadThread(SettingsManager.useProxy ? SettingsManager.proxySettings : null);
        tileRequester.start();
        RankedLabel[] entries = SettingsManager.mapTypes.getEntries();
        // tileHosts gets the labels of the first mapTypeCount map type entries, in entry order.
        SettingsManager.tileHosts = new String[SettingsManager.mapTypeCount];
        for (int i = 0; i < SettingsManager.mapTypeCount; i++) {
            String entryName = entries[i].label;
            SettingsManager.tileHosts[i] = entryName;
        }
        tileCache = new MathUtil(mapController.fileBrowser);
        // With a usable disk cache and cacheOnStart, the cache's saved centre, zoom and type
        // replace the start view when the centre differs from the saved last position, and the
        // settings copy is updated to match. Without a usable disk cache, map types 15 to 19 fall
        // back to type 0 unless skipTrackerReset is set.
        if (tileCache.diskCache != null && !tileCache.diskCache.disabled) {
            GeoPoint cachedPos;
            if (SettingsManager.cacheOnStart && (cachedPos = tileCache.diskCache.center) != null && !cachedPos.equals(SettingsManager.lastPosition)) {
                lastPosition = cachedPos;
                SettingsManager.lastPosition = cachedPos;
                SettingsManager.lastPositionZoom = tileCache.diskCache.centerZoom;
                SettingsManager.lastPositionType = tileCache.diskCache.mapTypeIndex;
                viewPoint = GeoPoint.toTile(cachedPos, SettingsManager.lastPositionZoom, SettingsManager.lastPositionType);
                adjustZoom();
            }
        } else if (!SettingsManager.skipTrackerReset && (viewPoint.index == 15 || viewPoint.index == 16 || viewPoint.index == 17 || viewPoint.index == 18 || viewPoint.index == 19)) {
            viewPoint.index = 0;
            adjustZoom();
        }
        getCachedPosition();
        // The downloader gets the disk cache from tileCache, which may be null or disabled.
        tileRequester.cache = tileCache.diskCache;
        touchOverlay = new MapOverlay(this);
        updateMenuItems();
        MapTile.tileListener = this;
        // Tiles listed in visibleTiles are put into both stores once under the tileCache lock,
        // then the array is dropped; an exception is logged and start-up goes on with whatever was
        // loaded.
        if (SettingsManager.mapsEnabled) {
            try {
                synchronized (tileCache) {
                    int nTiles = SettingsManager.visibleTiles.length;
                    for (int i = 0; i < nTiles; i++) {
                        MapTile tile2 = SettingsManager.visibleTiles[i];
                        if (tile2 != null) {
                            tileCache.put(tile2);
                            tileBuffer.put(tile2);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e, false, "Error loading initial map tiles");
            }
            SettingsManager.visibleTiles = null;
        }
        // Only after this may moveTo replace viewPoint directly and paint draw frames.
        synchronized (this) {
            mapReady = true;
        }
        mapController.startSmsReceiver();
        updateViewport();
        requestTiles();
        mapController.reloadLayers(true, true);
    }

    /**
     * Steps the zoom into the range allowed for the current map type, so the pixel coordinates
     * halve or double with each step and the same world point stays at the centre. zoomOut and
     * zoomIn stop at the limits, so both loops end.
     */
    private void adjustZoom() {
        int maximum = maxZoom();
        while (viewPoint.zoom > maximum) {
            zoomOut();
        }
        int minimum = minZoom();
        while (viewPoint.zoom < minimum) {
            zoomIn();
        }
        // Indexes below mapTypeCount are base map types and the rest are overlays. Marking the
        // current one enabled guarantees that showNextMapType finds at least one enabled layer.
        if (viewPoint.index < SettingsManager.mapTypeCount) {
            SettingsManager.mapTypeEnabled[viewPoint.index] = true;
        } else {
            SettingsManager.tileEnabled[viewPoint.index - SettingsManager.mapTypeCount] = true;
        }
    }

    /**
     * Derives the tile grid covering the screen. The offset inside the first tile is taken as a
     * positive remainder even for negative edges: leftEdge -300 gives 256 - 44 = 212, since -300 =
     * -512 + 212, and -256 gives 256, which is folded to 0. With width 240 and that offset, (452
     * >> 8) + 1 = 2 columns are needed.
     */
    private void updateViewport() {
        if (viewPoint != null) {
            int leftEdge = viewPoint.tileX - SettingsManager.centerX;
            int topEdge = viewPoint.tileY - SettingsManager.centerY;
            int leftOffset = leftEdge >= 0 ? leftEdge % 256 : 256 - -leftEdge % 256;
            if (leftOffset == 256) leftOffset = 0;
            int topOffset = topEdge >= 0 ? topEdge % 256 : 256 - -topEdge % 256;
            if (topOffset == 256) topOffset = 0;
            int cols = ((SettingsManager.screenWidth + leftOffset) >> 8) + 1;
            int rows = ((SettingsManager.screenHeight + topOffset) >> 8) + 1;
            // originX and originY keep the unrounded edge; cells are addressed from it in
            // 256-pixel steps.
            originX = leftEdge;
            originY = topEdge;
            tilesAcross = cols;
            tilesDown = rows;
        }
    }

    /**
     * Repaints, then queues every grid cell from the middle outwards. For a 3 by 3 grid, ring 0
     * queues the cells (1,1), (1,0), (0,1) and (0,0), ring 1 adds (1,2), (0,2), (2,1) and (2,0),
     * and ring 2 adds (2,2), covering all nine.
     */
    public final void requestTiles() {
        repaint();
        // Request tiles from the centre outwards, ring by ring
        for (int ring = 0; ring <= (tilesAcross >> 1) + (tilesDown >> 1); ring++) {
            for (int col = Math.max(0, ring - (tilesDown >> 1)); col <= (tilesAcross >> 1); col++) {
                int row = ring - col;
                if (row < 0 || row > (tilesDown >> 1)) continue;
                // Each step covers up to four cells mirrored around the middle; cells outside the
                // grid are skipped by the bounds tests below.
                int mirrorCol = (tilesAcross >> 1) - col - 1;
                int mirrorRow = (tilesDown >> 1) - row - 1;
                int gridCol = (tilesAcross >> 1) + col;
                int gridRow = (tilesDown >> 1) + row;
                if (gridCol < tilesAcross && gridRow < tilesDown) {
                    queueTile(new MapTile(originX + (gridCol << 8), originY + (gridRow << 8), viewPoint.zoom, viewPoint.index));
                }
                if (gridCol < tilesAcross && mirrorRow >= 0) {
                    queueTile(new MapTile(originX + (gridCol << 8), originY + (mirrorRow << 8), viewPoint.zoom, viewPoint.index));
                }
                if (mirrorCol >= 0 && gridRow < tilesDown) {
                    queueTile(new MapTile(originX + (mirrorCol << 8), originY + (gridRow << 8), viewPoint.zoom, viewPoint.index));
                }
                if (mirrorCol >= 0 && mirrorRow >= 0) {
                    queueTile(new MapTile(originX + (mirrorCol << 8), originY + (mirrorRow << 8), viewPoint.zoom, viewPoint.index));
                }
            }
        }
    }

    /**
     * Queues a tile only when neither tileBuffer nor the memory cache holds it. The test and the
     * enqueue run under the tileCache lock, so addTile cannot store the tile in between.
     */
    private void queueTile(MapTile key) {
        synchronized (tileCache) {
            if (tileBuffer.find(key) < 0 && tileCache.memoryCache.keys.indexOf(key.getCacheKey()) < 0) {
                tileRequester.enqueue(key);
            }
        }
    }

    /**
     * Stores a finished tile under both locks; it always goes into tileCache, and into tileBuffer
     * only while it lies in the current view.
     */
    public final synchronized void addTile(MapTile mapTile) {
        synchronized (tileCache) {
            tileCache.put(mapTile);
            if (mapTile.isInView(viewPoint)) {
                tileBuffer.put(mapTile);
            }
        }
    }

    /**
     * Sizes tileBuffer for the most tiles a screen can overlap: width 240 gives 2 + (238 >> 8) = 2
     * columns, height 320 gives 2 + (318 >> 8) = 3 rows, so capacity 6. The buffer is created on
     * first use and resized afterwards, passing the flag through.
     */
    public final synchronized void ensureTileBuffer(boolean flag) {
        int columns = 2 + (SettingsManager.screenWidth - 2 >> 8);
        int rows = 2 + (SettingsManager.screenHeight - 2 >> 8);
        int capacity = columns * rows;
        if (tileBuffer == null) {
            tileBuffer = new ImageCache(this, capacity);
        } else {
            tileBuffer.resize(capacity, flag);
        }
    }

    /**
     * Empties the memory cache and then resizes tileBuffer with the flag set, so tiles are fetched
     * again as the view asks for them.
     */
    public final synchronized void reloadTiles() {
        synchronized (tileCache) {
            tileCache.memoryCache.clear();
        }
        ensureTileBuffer(true);
    }

    /**
     * Passes the current proxy choice to a running downloader; before initMap there is none and
     * nothing happens.
     */
    public final void resetTileSource() {
        if (tileRequester != null) {
            tileRequester.setProxy(SettingsManager.useProxy ? SettingsManager.proxySettings : null);
        }
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn before initMap has set the screen mode: switching it from inside a
        // paint shifts the emulator's picture by its status bar for the rest of the run.
        if (!mapReady) return;
        // With an odd rotation the canvas is turned a quarter, so its width and height are swapped
        // before being compared with the drawing area. A mismatch means the screen mode changed
        // underneath: fullScreen is flipped here and flipped back by toggleFullScreen, which
        // re-applies the same mode and rebuilds the buffers.
        int canvasWidth = (SettingsManager.rotation & 1) == 0 ? getWidth() : getHeight();
        int canvasHeight = (SettingsManager.rotation & 1) == 0 ? getHeight() : getWidth();
        if (canvasWidth != SettingsManager.screenWidth || canvasHeight != SettingsManager.screenHeight) {
            SettingsManager.fullScreen = !SettingsManager.fullScreen;
            toggleFullScreen();
        }
        // backBuffer is cleared to white on every frame before anything is drawn into it.
        Graphics backGraphics = backBuffer.getGraphics();
        backGraphics.setColor(0xffffff);
        backGraphics.fillRect(0, 0, SettingsManager.screenWidth, SettingsManager.screenHeight);
        boolean hasSelection = false;
        // viewMode 1 draws the full map frame with markers, viewMode 2 draws tiles straight to the
        // screen, and other modes draw only the overlay.
        switch (SettingsManager.viewMode) {
            case 1:
                hasSelection = drawFrame(graphics, backGraphics);
                break;
            case 2:
                drawTiles(graphics);
                break;
        }
        // Without rotation the overlay goes straight to the screen; otherwise it goes into
        // backBuffer so it is rotated with the map.
        if (touchOverlay != null) {
            touchOverlay.draw(SettingsManager.rotation == 0 ? graphics : backGraphics, hasSelection);
        }
        if (SettingsManager.rotation != 0) {
            // With any rotation, everything was drawn into backBuffer and is now copied to the
            // screen rotated.
            graphics.drawRegion(backBuffer, 0, 0, SettingsManager.screenWidth, SettingsManager.screenHeight,
                SettingsManager.rotation == 1 ? Sprite.TRANS_ROT90 : SettingsManager.rotation == 2 ? Sprite.TRANS_ROT180
                : Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws each grid cell whose tile is in tileBuffer, first moving tiles found only in the
     * memory cache into tileBuffer. It works from one copy of viewPoint so all cells use the same
     * zoom and type, runs under the tileCache lock, and counts drawn cells in drawnTiles for
     * drawFrame.
     */
    private void drawTiles(Graphics g) {
        if (viewPoint != null) {
            synchronized (tileCache) {
                TileCoords tile = viewPoint.copy();
                drawnTiles = 0;
                for (int i = 0; i < tilesAcross; i++) {
                    for (int j = 0; j < tilesDown; j++) {
                        MapTile key = new MapTile(originX + (i << 8), originY + (j << 8), tile.zoom, tile.index);
                        int index = tileBuffer.find(key);
                        boolean drawn = false;
                        if (index < 0) {
                            MapTile mapTile = (MapTile) tileCache.memoryCache.lookup(key);
                            if (mapTile != null) {
                                index = tileBuffer.put(mapTile);
                                tileCache.memoryCache.touch(mapTile);
                            }
                        }
                        if (index >= 0) {
                            tileBuffer.draw(g, index, tile);
                            drawn = true;
                        }
                        if (drawn) {
                            drawnTiles++;
                        }
                    }
                }
            }
        }
    }

    private boolean drawFrame(Graphics realGraphics, Graphics bufferGraphics) {
        boolean hasMarker = false;
        try {
            Graphics drawTarget;
            if (autoScroller.isPending()) {
                drawTarget = bufferGraphics;
                if (SettingsManager.rotation == 0) {
                    drawTarget = realGraphics;
                }
                // A positive zoomShift means the target zoom value is below the current one.
                zoomShift = viewPoint.zoom - autoScroller.index;
                int scaleShift = lastZoom - autoScroller.index;
                if (scaleShift < 0 && SettingsManager.hasMidp2) {
                    int srcW = SettingsManager.screenWidth >> -scaleShift;
                    int srcH = SettingsManager.screenHeight >> -scaleShift;
                    int dstX = SettingsManager.centerX - (srcW >> 1);
                    int dstY = SettingsManager.centerY - (srcH >> 1);
                    if (srcW > 0 && srcH > 0) {
                        Image scaled = StringUtil2.scaleDown(scrollBuffer, -scaleShift);
                        lastZoom = autoScroller.index;
                        Graphics sg = scrollBuffer.getGraphics();
                        sg.setColor(0xffffff);
                        sg.fillRect(0, 0, dstX, SettingsManager.screenHeight);
                        sg.fillRect(0, 0, SettingsManager.screenWidth, dstY);
                        sg.fillRect(dstX + srcW, 0, dstX, SettingsManager.screenHeight);
                        sg.fillRect(0, dstY + srcH, SettingsManager.screenWidth, dstY);
                        sg.drawImage(scaled, dstX, dstY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (scaleShift > 0 && SettingsManager.hasMidp2) {
                    Image enlarged = StringUtil2.scaleUp(scrollBuffer, scaleShift);
                    lastZoom = autoScroller.index;
                    Graphics sg = scrollBuffer.getGraphics();
                    sg.drawImage(enlarged, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The scroll offsets are in pixels at viewPoint's zoom and are converted to the
                // target zoom: offsetX 40 with zoomShift 1 becomes 80, with zoomShift -1 it
                // becomes 20.
                int scrollDx = offsetX;
                int scrollDy = offsetY;
                if (zoomShift > 0) {
                    scrollDx <<= zoomShift;
                    scrollDy <<= zoomShift;
                } else if (zoomShift < 0) {
                    scrollDx >>= -zoomShift;
                    scrollDy >>= -zoomShift;
                }
                drawTarget.drawImage(scrollBuffer, -scrollDx, -scrollDy, Graphics.TOP | Graphics.LEFT);
                // When the target zoom value is above the current one, or on devices without MIDP
                // 2 for any pending step, a centred outline of the screen size shifted right by
                // the zoom difference is drawn: a black rectangle with a white one a pixel inside
                // it.
                if (zoomShift != 0 && (zoomShift < 0 || !SettingsManager.hasMidp2)) {
                    int shift = zoomShift < 0 ? -zoomShift : zoomShift;
                    int w = SettingsManager.screenWidth >> shift;
                    int h = SettingsManager.screenHeight >> shift;
                    int tx = SettingsManager.centerX - (w >> 1);
                    int ty = SettingsManager.centerY - (h >> 1);
                    drawTarget.setColor(0);
                    drawTarget.drawRect(tx, ty, w - 1, h - 1);
                    drawTarget.setColor(0xffffff);
                    drawTarget.drawRect(tx + 1, ty + 1, w - 3, h - 3);
                }
            } else {
                if (repaintPending) {
                    int clipX = 0;
                    int clipY = 0;
                    if (offsetX != 0 || offsetY != 0) {
                        clipX = offsetX;
                        clipY = offsetY;
                        if (zoomShift > 0) {
                            clipX <<= zoomShift;
                            clipY <<= zoomShift;
                        } else if (zoomShift < 0) {
                            clipX >>= -zoomShift;
                            clipY >>= -zoomShift;
                        }
                        resetScroll(viewPoint.zoom, false);
                        zoomShift = 0;
                    }
                    bufferGraphics.drawImage(scrollBuffer, -clipX, -clipY, Graphics.TOP | Graphics.LEFT);
                }
                drawTarget = bufferGraphics;
                drawTiles(bufferGraphics);
                if (repaintPending && drawnTiles == tilesAcross * tilesDown) {
                    repaintPending = false;
                }
                if (repaintPending) {
                    Graphics sg = scrollBuffer.getGraphics();
                    sg.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // Without rotation the frame is copied to the screen and markers are drawn
                // straight onto it; with rotation they go into backBuffer, which paint then copies
                // rotated.
                if (SettingsManager.rotation == 0) {
                    realGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawTarget = realGraphics;
                }
                try {
                    if (SettingsManager.routeStore.markersVisible) {
                        SettingsManager.routeStore.drawOverlay(drawTarget, viewPoint);
                    }
                    // First pass: note whether the selected marker is among the layers and
                    // remember the marker of kind 2; if several have kind 2 the last one wins.
                    MapMarker[] layers = mapController.getLayerArray();
                    boolean detailOpen = false;
                    MapMarker gpsMarker = null;
                    for (int i = 0; i < layers.length; i++) {
                        if (layers[i] == MapMarker.selected) {
                            detailOpen = true;
                        }
                        if (layers[i].kind == 2) {
                            gpsMarker = layers[i];
                        }
                    }
                    // The flag starts as whether the selected marker is shown and is handed
                    // through each drawMarker call, which returns the updated flag.
                    hasMarker = detailOpen;
                    MapMarker.nearestItem = null;
                    // Draw order puts ordinary markers first, then the kind 2 marker, then the
                    // selected marker on top. nearestItem is reset before the ordinary markers and
                    // published as lastItem, which handleBack uses when no selected marker is
                    // touching the view.
                    for (int i = 0; i < layers.length; i++) {
                        if (layers[i] != MapMarker.selected && layers[i] != gpsMarker) {
                            hasMarker = layers[i].drawMarker(drawTarget, viewPoint, hasMarker);
                        }
                    }
                    if (gpsMarker != null) {
                        gpsMarker.drawMarker(drawTarget, viewPoint, true);
                    }
                    MapMarker.lastItem = MapMarker.nearestItem;
                    if (detailOpen) {
                        MapMarker.selected.drawMarker(drawTarget, viewPoint, false);
                    }
                    if (SettingsManager.labelMode == 2) {
                        return hasMarker;
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        } catch (Exception e1) {
            Logger.logException(e1, false, "Exception at Canvas.paint()");
            return false;
        }
    }

    /**
     * With a menu open, digits, '*' and '#' pick an item by number: '0' picks item 10, '*' gives
     * 42 - 48 = -6, which selectItem ignores, and '#' gives 35 - 48 = -13, which goes back one
     * menu level.
     */
    public final void keyPressed(int keyCode) {
        boolean menuActive = !menuStack.empty();
        if (menuActive && isDigitKey(keyCode)) {
            int selection = keyCode == 48 ? 10 : keyCode - 48;
            selectItem(selection);
            return;
        }
        int oldMode = navMode;
        // Zoom key group, '*' among them: nothing in viewMode 2; with the fire or clear key flags
        // matching, or a menu open, the key goes to handleGameAction; otherwise it steps the zoom
        // up, except '*' at rotation 2 or 3, which steps down so the key keeps its on-screen sense
        // after a half turn.
        switch (keyCode) {
            case -151:
            case -101:
            case -52:
            case -39:
            case -37:
            case -31:
            case 6:
            case 42:
            case 45:
            case 97:
            case 111:
            case 112:
                if (SettingsManager.viewMode == 2) {
                    break;
                }
                if ((SettingsManager.fireKeyOk && keyCode == -31) || (!SettingsManager.clearKeyOk && keyCode == -52) || menuActive) {
                    handleGameAction(keyCode);
                    break;
                }
                if (SettingsManager.rotation < 2 || keyCode != 42) {
                    autoScroller.stepUp();
                    break;
                }
                autoScroller.stepDown();
                break;
            // The opposite zoom group, '#' among them, with the same rules mirrored: it steps
            // down, except '#' at rotation 2 or 3, which steps up.
            case -150:
            case -100:
            case -51:
            case -38:
            case -36:
            case -30:
            case 1:
            case 35:
            case 43:
            case 105:
            case 113:
                if (SettingsManager.viewMode == 2) {
                    break;
                }
                if ((!SettingsManager.clearKeyOk && keyCode == -51) || menuActive) {
                    handleGameAction(keyCode);
                    break;
                }
                if (SettingsManager.rotation < 2 || keyCode != 35) {
                    autoScroller.stepDown();
                    break;
                }
                autoScroller.stepUp();
                break;
            case -23:
            case 10:
                handleBack();
                break;
            // If the device maps this code to the DOWN game action it is handled as one; otherwise
            // it closes one menu level, or exits when no menu is open.
            case -11: {
                int ga;
                try {
                    ga = getGameAction(keyCode);
                } catch (Exception e) {
                    ga = keyCode;
                }
                if (ga == 6) {
                    handleGameAction(keyCode);
                    break;
                }
                if (menuActive) {
                    popMenu();
                    break;
                }
                mapController.exit(true);
                break;
            }
            case 8:
            case 27:
            case 127:
                if (menuActive) {
                    popMenu();
                    break;
                }
                mapController.exit(true);
                break;
            case 32:
            case 109:
                toggleMenu();
                break;
            // '0' cycles to the next enabled map type and then drops queued downloads,
            // re-requesting tiles for the new type.
            case 48:
                if (SettingsManager.viewMode != 2) {
                    showNextMapType();
                    stopDownloads();
                    break;
                }
                break;
            // Digits 1 to 9 without '5' run commands in navMode 0 and form a compass in navMode 1:
            // 1, 2 and 3 move up-left, up and up-right, 4 and 6 move left and right, 7, 8 and 9
            // move down-left, down and down-right, by DIRECTIONS index.
            case 49:
            case 119:
                switch (SettingsManager.viewMode) {
                    case 2:
                        mapController.gpsMenu.toggleFollow();
                        break;
                    default:
                        switch (navMode) {
                            case 0:
                                mapController.showLayerList();
                                break;
                            case 1:
                                moveByDirection(4);
                                break;
                        }
                        break;
                }
                break;
            case 50:
            case 108:
                switch (SettingsManager.viewMode) {
                    case 2:
                        mapController.gpsMenu.toggleUpload();
                        break;
                    default:
                        switch (navMode) {
                            case 0:
                                // When neither the route store nor the KML list holds places, the
                                // selection is cleared, the main list is set to index 3 and the
                                // route view is refreshed; otherwise both lists drop their places
                                // or selection. Layers are reloaded in both cases.
                                if (SettingsManager.routeStore.getPlaces().length == 0 && ((PlaceListScreen) SettingsManager.kmlScreen).getPlaces().length == 0) {
                                    MapMarker.selected = null;
                                    SettingsManager.routeStore.clearSelection();
                                    PlaceListScreen.mainList.setSelectedIndex(3, true);
                                    SettingsManager.routeStore.refreshView();
                                } else {
                                    SettingsManager.routeStore.clearPlaces();
                                    SettingsManager.kmlScreen.clearSelection();
                                    MapMarker.selected = null;
                                }
                                mapController.reloadLayers(true, false);
                                break;
                            case 1:
                                moveByDirection(0);
                                break;
                        }
                        break;
                }
                break;
            case 51:
            case 114:
                if (SettingsManager.viewMode != 2) {
                    switch (navMode) {
                        case 0:
                            mapController.selectNextMarker();
                            break;
                        case 1:
                            moveByDirection(7);
                            break;
                    }
                }
                break;
            case 52:
            case 98:
                if (SettingsManager.viewMode != 2) {
                    switch (navMode) {
                        case 0:
                            SettingsManager.placeListScreen.onSelect();
                            SettingsManager.placeListScreen.commandAction(CommandSet.newPlaceCommand, PlaceListScreen.detailList);
                            break;
                        case 1:
                            moveByDirection(1);
                            break;
                    }
                }
                break;
            case 53:
            case 100:
                if (SettingsManager.viewMode != 2) {
                    // Toggles between 0 and 1; the repaint at the end of the method shows the
                    // change.
                    navMode = 1 - navMode;
                }
                break;
            case 54:
            case 103:
                switch (navMode) {
                    case 0:
                        // Selects the nearest place in the route store or, failing that, in the
                        // KML list and opens the detail list; when neither finds one, the GPS
                        // format is toggled if a GPS menu exists.
                        if (!((PlaceListScreen) SettingsManager.routeStore).selectNearest() && !((PlaceListScreen) SettingsManager.kmlScreen).selectNearest()) {
                            if (mapController.gpsMenu != null) {
                                GpsMenu.toggleFormat();
                            }
                        } else {
                            mapController.pushScreen(PlaceListScreen.detailList);
                        }
                        break;
                    case 1:
                        moveByDirection(3);
                        break;
                }
                break;
            case 55:
            case 122:
                switch (SettingsManager.viewMode) {
                    case 2:
                        SettingsManager.infoMode = 0;
                        mapController.showProgress(Messages.getMessage(317), new StringBuffer(String.valueOf(Messages.getMessage(318))).append(' ').append(Messages.getMessage(290)).toString(), false);
                        break;
                    default:
                        switch (navMode) {
                            case 0:
                                // Advances the rotation by a quarter turn, wrapping 3 to 0 through
                                // & 3. Flipping fullScreen before toggleFullScreen, which flips it
                                // back, keeps the screen mode and only rebuilds the buffers and
                                // viewport.
                                SettingsManager.rotation = (SettingsManager.rotation + 1) & 3;
                                SettingsManager.fullScreen = !SettingsManager.fullScreen;
                                toggleFullScreen();
                                break;
                            case 1:
                                moveByDirection(5);
                                break;
                        }
                        break;
                }
                break;
            case 56:
                switch (SettingsManager.viewMode) {
                    case 2:
                        SettingsManager.infoMode = 1;
                        mapController.showProgress(Messages.getMessage(317), new StringBuffer(String.valueOf(Messages.getMessage(318))).append(' ').append(Messages.getMessage(291)).toString(), false);
                        break;
                    default:
                        switch (navMode) {
                            case 0:
                                toggleFullScreen();
                                break;
                            case 1:
                                moveByDirection(2);
                                break;
                        }
                        break;
                }
                break;
            case 57:
            case 99:
                switch (SettingsManager.viewMode) {
                    case 2:
                        SettingsManager.infoMode = 2;
                        mapController.showProgress(Messages.getMessage(317), new StringBuffer(String.valueOf(Messages.getMessage(318))).append(' ').append(Messages.getMessage(292)).toString(), false);
                        break;
                    default:
                        switch (navMode) {
                            case 0:
                                // The remote car is shown instead of the GPS position when car
                                // tracking is on with a nonzero tracker mode, unless mode 2 is set
                                // without trackerOn and remote places, or when there is no GPS
                                // menu or fix; then showPosition is called only for modes 1 and 2
                                // with a remote present. trackerOn flips whichever branch ran.
                                if (SettingsManager.carTracking && SettingsManager.trackerMode != 0 && (SettingsManager.trackerMode != 2 || SettingsManager.trackerOn && mapController.carRemote.getPlaces().length > 0)
                                        || mapController.gpsMenu == null || mapController.gpsMenu.getCurrentLocation() == null) {
                                    if (SettingsManager.carTracking && (SettingsManager.trackerMode == 1 || SettingsManager.trackerMode == 2) && mapController.carRemote != null) {
                                        mapController.carRemote.showPosition();
                                    }
                                } else {
                                    mapController.gpsMenu.showPosition();
                                }
                                SettingsManager.trackerOn = !SettingsManager.trackerOn;
                                break;
                            case 1:
                                moveByDirection(6);
                                break;
                        }
                        break;
                }
                break;
            default:
                handleGameAction(keyCode);
                break;
        }
        // Any key that changed navMode repaints so the frame shows the new mode.
        if (navMode != oldMode) {
            repaint();
        }
    }

    /**
     * getGameAction throws for codes the device does not recognise; then the raw key code is tried
     * as a game action. UP, LEFT, RIGHT and DOWN pan the map, or drive the menu when one is open,
     * and FIRE goes to handleBack.
     */
    private void handleGameAction(int keyCode) {
        boolean menuActive = !menuStack.empty();
        int ga;
        try {
            ga = getGameAction(keyCode);
        } catch (Exception e) {
            ga = keyCode;
        }
        switch (ga) {
            // With a menu open, the four directions are turned by the rotation so that, on screen,
            // up selects the previous item, down the next, left goes back and right activates: at
            // rotation 0, UP selects the previous item, while at rotation 1 it goes back.
            case 1:
                if (menuActive) {
                    if (SettingsManager.rotation == 0) {
                        previousMenuItem();
                    } else if (SettingsManager.rotation == 1) {
                        popMenu();
                    } else if (SettingsManager.rotation == 2) {
                        nextMenuItem();
                    } else if (SettingsManager.rotation == 3) {
                        activateMenuItem();
                    }
                    repaint();
                    return;
                }
                if (SettingsManager.viewMode == 2) {
                    return;
                }
                // On touch devices with the title shown, UP and DOWN step the zoom instead of
                // panning, in opposite senses once the rotation is 2 or 3.
                if (SettingsManager.showTitle && hasPointerEvents()) {
                    if (SettingsManager.rotation < 2) {
                        autoScroller.stepDown();
                        return;
                    } else {
                        autoScroller.stepUp();
                        return;
                    }
                } else {
                    moveByDirection(0);
                    return;
                }
            case 2:
                if (menuActive) {
                    if (SettingsManager.rotation == 0) {
                        popMenu();
                    } else if (SettingsManager.rotation == 1) {
                        nextMenuItem();
                    } else if (SettingsManager.rotation == 2) {
                        activateMenuItem();
                    } else if (SettingsManager.rotation == 3) {
                        previousMenuItem();
                    }
                    repaint();
                    return;
                }
                if (SettingsManager.viewMode == 2) {
                    return;
                }
                moveByDirection(1);
                return;
            case 5:
                if (menuActive) {
                    if (SettingsManager.rotation == 0) {
                        activateMenuItem();
                    } else if (SettingsManager.rotation == 1) {
                        previousMenuItem();
                    } else if (SettingsManager.rotation == 2) {
                        popMenu();
                    } else if (SettingsManager.rotation == 3) {
                        nextMenuItem();
                    }
                    repaint();
                    return;
                }
                if (SettingsManager.viewMode == 2) {
                    return;
                }
                moveByDirection(3);
                return;
            case 6:
                if (menuActive) {
                    if (SettingsManager.rotation == 0) {
                        nextMenuItem();
                    } else if (SettingsManager.rotation == 1) {
                        activateMenuItem();
                    } else if (SettingsManager.rotation == 2) {
                        previousMenuItem();
                    } else if (SettingsManager.rotation == 3) {
                        popMenu();
                    }
                    repaint();
                    return;
                }
                if (SettingsManager.viewMode == 2) {
                    return;
                }
                if (SettingsManager.showTitle && hasPointerEvents()) {
                    if (SettingsManager.rotation < 2) {
                        autoScroller.stepUp();
                        return;
                    } else {
                        autoScroller.stepDown();
                        return;
                    }
                } else {
                    moveByDirection(2);
                    return;
                }
            case 8:
                // Soft keys -6 / -7 are remapped to '*' / '0'
                if (keyCode == -6 || keyCode == -7) {
                    // -6 becomes -51 and -7 becomes -52, which fall in the two zoom key groups of
                    // keyPressed.
                    keyPressed(keyCode - 45);
                    return;
                } else {
                    handleBack();
                    return;
                }
            default:
                // Only in full-screen mode can one of the listed codes open or close the menu;
                // everything else is dropped.
                if (SettingsManager.fullScreen) {
                    for (int i = 0; i < fullScreenKeyCodes.length; i++) {
                        if (keyCode == fullScreenKeyCodes[i]) {
                            toggleMenu();
                            return;
                        }
                    }
                    return;
                }
                return;
        }
    }
    
    /**
     * Activates the open menu's item; otherwise, outside viewMode 2, opens the selected marker
     * when it touches the view, else the nearest marker from the last frame, else shows the next
     * map type.
     */
    private void handleBack() {
        if (!menuStack.empty()) {
            activateMenuItem();
            return;
        }
        if (SettingsManager.viewMode == 2) {
            return;
        }
        if (MapMarker.selected != null && MapMarker.selected.isTouching(viewPoint)) {
            MapMarker.selected.refreshAndShow();
        } else if (MapMarker.lastItem != null) {
            MapMarker.lastItem.refreshAndShow();
        } else {
            showNextMapType();
        }
    }
    
    private void nextMenuItem() {
        // selected runs from 1 to count and wraps. With 6 items, 6 goes to 1 and 3 goes
        // to 4.
        currentMenu.selected = currentMenu.selected % currentMenu.count + 1;
    }

    private void previousMenuItem() {
        // Steps back with wrapping. With 6 items, 1 goes to 6 and 4 goes to 3. The added count
        // keeps the dividend non-negative.
        currentMenu.selected = (currentMenu.selected + currentMenu.count - 2) % currentMenu.count + 1;
    }

    private void activateMenuItem() {
        selectItem(currentMenu.selected);
    }
    
    /**
     * Drops one menu level and shows the one below it, or none; popping an empty stack is ignored.
     */
    private void popMenu() {
        try {
            menuStack.pop();
            currentMenu = menuStack.empty() ? null : (Menu) menuStack.peek();
            repaint();
        } catch (EmptyStackException e) {}
    }
    
    /**
     * Opens the top-level menu or, if any menu is open, closes all levels. viewMode 1 gets ten
     * entries numbered 1 to 9 and 0, the 0 entry being item 10 as keyPressed maps it; other modes
     * get six entries.
     */
    public final void toggleMenu() {
        if (menuStack.empty()) {
            int dialogType = SettingsManager.viewMode == 1 ? 0 : 1;
            switch (dialogType) {
                case 0:
                    currentMenu = new Menu(dialogType, 
                        new String[] {
                            new StringBuffer(" 1. ").append(Messages.getMessage(252)).append(' ').toString(),
                            new StringBuffer(" 2. ").append(Messages.getMessage(195)).append(' ').toString(),
                            new StringBuffer(" 3. ").append(Messages.getMessage(99)).append(' ').toString(),
                            new StringBuffer(" 4. ").append(Messages.getMessage(17)).append(' ').toString(),
                            new StringBuffer(" 5. ").append(Messages.getMessage(183)).append(' ').toString(),
                            new StringBuffer(" 6. ").append(Messages.getMessage(106)).append(' ').toString(),
                            new StringBuffer(" 7. ").append(Messages.getMessage(103)).append(' ').toString(),
                            new StringBuffer(" 8. ").append(Messages.getMessage(80)).append(' ').toString(),
                            new StringBuffer(" 9. ").append(Messages.getMessage(113)).append(' ').toString(),
                            new StringBuffer(" 0. ").append(Messages.getMessage(365)).append(' ').toString()
                        }
                    );
                    break;
                case 1:
                    currentMenu = new Menu(dialogType,
                        new String[] {
                            new StringBuffer(" 1. ").append(Messages.getMessage(360)).append(' ').toString(),
                            new StringBuffer(" 2. ").append(Messages.getMessage(177)).append(' ').toString(),
                            new StringBuffer(" 3. ").append(Messages.getMessage(103)).append(' ').toString(),
                            new StringBuffer(" 4. ").append(Messages.getMessage(80)).append(' ').toString(),
                            new StringBuffer(" 5. ").append(Messages.getMessage(113)).append(' ').toString(),
                            new StringBuffer(" 6. ").append(Messages.getMessage(365)).append(' ').toString()
                        }
                    );
                    break;
                default:
                    currentMenu = null;
                    break;
            }
            menuStack.push(currentMenu);
        } else {
            menuStack.removeAllElements();
            currentMenu = null;
        }
        repaint();
    }

    /**
     * Turns a logical direction by the rotation within its half of DIRECTIONS: UP (0) at rotation
     * 1 becomes LEFT (1), and UPPER_LEFT (4) at rotation 1 becomes 4 + 5 % 4 = 5, LOWER_LEFT.
     */
    private void moveByDirection(int direction) {
        int directionCount = DIRECTIONS.length >> 1;
        int adjustedDirection = direction < directionCount ?
            (direction + SettingsManager.rotation) % directionCount :
            directionCount + (direction + SettingsManager.rotation) % directionCount;
        int dx = DIRECTIONS[adjustedDirection][0];
        int dy = DIRECTIONS[adjustedDirection][1];
        // In keyboardMoves mode the scroll thread moves the map at 2 per axis until keyReleased
        // sets the velocity back; a diagonal sets both axes at once.
        if (SettingsManager.keyboardMoves) {
            if (dx != 0 && dy != 0) {
                loaderThread.setVelocity(dx << 1, dy << 1);
            } else if (dx != 0) {
                loaderThread.setDx(dx << 1);
            } else if (dy != 0) {
                loaderThread.setDy(dy << 1);
            }
            return;
        }
        // Otherwise one press moves 16 pixels per axis, scaled to a pending zoom: two steps above
        // the current zoom value give 64, one step below gives 8.
        int scrollX = dx << 4;
        int scrollY = dy << 4;
        if (autoScroller.isPending()) {
            int zoomDiff = autoScroller.index - viewPoint.zoom;
            if (zoomDiff > 0) {
                scrollX <<= zoomDiff;
                scrollY <<= zoomDiff;
            } else if (zoomDiff < 0) {
                scrollX >>= -zoomDiff;
                scrollY >>= -zoomDiff;
            }
        }
        moveView(scrollX, scrollY);
    }

    /**
     * Callers must have an open menu, because currentMenu.count is read before any other check.
     */
    public final void selectItem(int choice) {
        // The menu is cleared before the command runs. Choices outside 1 to count are ignored,
        // except -13, which goes back one level.
        if (choice > 0 && choice <= currentMenu.count) {
            menuStack.removeAllElements();
            currentMenu = null;
            mapController.handleMenuCommand(choice);
        } else if (choice == -13) {
            try {
                menuStack.pop();
                repaint();
                mapController.selectFirstLayer();
            } catch (EmptyStackException e) {}
        }
    }

    /**
     * True for '0' to '9' (codes 48 to 57), '*' and '#'.
     */
    private static boolean isDigitKey(int keyCode) {
        return keyCode >= 48 && keyCode <= 57 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND;
    }

    public final void keyRepeated(int keyCode) {
        if (isDigitKey(keyCode)) {
            if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
                keyPressed(keyCode);
                return;
            }
            // '*' and '#' always repeat. Digits only repeat for step-by-step movement, because in
            // keyboardMoves mode the velocity already keeps going until release; other digits do
            // not repeat, also where the device maps them to game actions.
            if (navMode == 1 && !SettingsManager.keyboardMoves && keyCode >= '1' && keyCode <= '9' && keyCode != '5') {
                keyPressed(keyCode);
            }
            return;
        }
        int ga;
        try {
            ga = getGameAction(keyCode);
        } catch (Exception e) {
            ga = keyCode;
        }
        // Non-digit keys repeat only for the four direction game actions, so a held FIRE key does
        // not repeat.
        if (ga == Canvas.UP || ga == Canvas.DOWN || ga == Canvas.LEFT || ga == Canvas.RIGHT) {
            keyPressed(keyCode);
        }
    }

    /**
     * Stops motion started by held keys. With no menu open, digits 1 to 9 other than 5 in navMode
     * 1 stop both axes; other keys stop the axis their game action drives, which swaps with an odd
     * rotation, so UP and DOWN stop x movement when the view is turned a quarter.
     */
    public final void keyReleased(int keyCode) {
        if (isDigitKey(keyCode)) {
            if (!menuStack.empty()) {
                return;
            }
            if (navMode == 1 && keyCode >= '1' && keyCode <= '9' && keyCode != '5') {
                loaderThread.setVelocity(0, 0);
                return;
            }
        }
        int ga;
        try {
            ga = getGameAction(keyCode);
        } catch (Exception e) {
            ga = keyCode;
        }
        switch (ga) {
            case 1:
            case 6:
                if ((SettingsManager.rotation & 1) != 0) {
                    loaderThread.setDx(0);
                    break;
                } else {
                    loaderThread.setDy(0);
                    break;
                }
            case 2:
            case 5:
                if ((SettingsManager.rotation & 1) == 0) {
                    loaderThread.setDx(0);
                    break;
                } else {
                    loaderThread.setDy(0);
                    break;
                }
        }
    }

    /**
     * Touch coordinates are turned back into the unrotated drawing area: at rotation 1 on a 240 by
     * 320 area, a press at (10, 50) becomes (50, 310). The overlay gets the press first; when it
     * takes it, the rest of the gesture is left to the overlay.
     */
    public final void pointerPressed(int x, int y) {
        if (mapController.display.getCurrent() != this) return;
        int adjustedX = x;
        int adjustedY = y;
        if (SettingsManager.rotation == 1) {
            adjustedX = y;
            adjustedY = SettingsManager.screenHeight - x;
        } else if (SettingsManager.rotation == 2) {
            adjustedX = SettingsManager.screenWidth - x;
            adjustedY = SettingsManager.screenHeight - y;
        } else if (SettingsManager.rotation == 3) {
            adjustedX = SettingsManager.screenWidth - y;
            adjustedY = x;
        }
        if (touchOverlay.handlePointer(adjustedX, adjustedY)) {
            pointerConsumed = true;
            pressPending = false;
            return;
        }
        if (SettingsManager.viewMode == 2) {
            return;
        }
        pointerDownX = adjustedX;
        pointerDownY = adjustedY;
        pressX = adjustedX;
        pressY = adjustedY;
        pressPending = true;
    }

    /**
     * Pans by the movement since the previous event; the delta is previous minus current, so a
     * drag to the right lowers tileX and the map follows the finger. Until the pointer leaves the
     * 7-pixel box around the press point nothing moves: a press at x 100 ignores a drag to 103,
     * but a drag to 110 pans by -10.
     */
    public final void pointerDragged(int x, int y) {
        if (pointerConsumed || mapController.display.getCurrent() != this) {
            return;
        } else if (SettingsManager.viewMode == 2) {
            return;
        } else {
            int adjustedX = x;
            int adjustedY = y;
            if (SettingsManager.rotation == 1) {
                adjustedX = y;
                adjustedY = SettingsManager.screenHeight - x;
            } else if (SettingsManager.rotation == 2) {
                adjustedX = SettingsManager.screenWidth - x;
                adjustedY = SettingsManager.screenHeight - y;
            } else if (SettingsManager.rotation == 3) {
                adjustedX = SettingsManager.screenWidth - y;
                adjustedY = x;
            }
            int deltaX = pointerDownX - adjustedX;
            int deltaY = pointerDownY - adjustedY;
            boolean stillNear = isNear(adjustedX, adjustedY, pressX, pressY);
            if (stillNear && pressPending) {
                return;
            }
            pressPending = false;
            // During a pending zoom the drag is scaled by the zoom difference, as in
            // moveByDirection.
            if (autoScroller.isPending()) {
                int zoomDiff = autoScroller.index - viewPoint.zoom;
                if (zoomDiff > 0) {
                    deltaX <<= zoomDiff;
                    deltaY <<= zoomDiff;
                } else if (zoomDiff < 0) {
                    deltaX >>= -zoomDiff;
                    deltaY >>= -zoomDiff;
                }
            }
            scrollBy(deltaX, deltaY);
            pointerDownX = adjustedX;
            pointerDownY = adjustedY;
            updateViewport();
            // New tiles are requested only when an edge crossed a tile boundary; otherwise the
            // frame is simply repainted.
            if (needsNewTiles(deltaX, deltaY)) {
                requestTiles();
            } else {
                repaint();
            }
        }
    }

    /**
     * Both axes must differ by less than 7 pixels: a difference of 6 is near, 7 is not.
     */
    private static boolean isNear(int x1, int y1, int x2, int y2) {
        return Math.abs(x2 - x1) < 7 && Math.abs(y2 - y1) < 7;
    }

    /**
     * The release is first handled as a last drag so its final movement is applied. A gesture the
     * overlay took also stops the scroll thread and clears the flag; otherwise a release with the
     * press still pending is a tap.
     */
    public final void pointerReleased(int x, int y) {
        pointerDragged(x, y);
        if (mapController.display.getCurrent() != this) return;
        int adjustedX = x;
        int adjustedY = y;
        if (SettingsManager.rotation == 1) {
            adjustedX = y;
            adjustedY = SettingsManager.screenHeight - x;
        } else if (SettingsManager.rotation == 2) {
            adjustedX = SettingsManager.screenWidth - x;
            adjustedY = SettingsManager.screenHeight - y;
        } else if (SettingsManager.rotation == 3) {
            adjustedX = SettingsManager.screenWidth - y;
            adjustedY = x;
        }
        if (pointerConsumed) {
            loaderThread.setVelocity(0, 0);
            pointerConsumed = false;
            return;
        } else if (SettingsManager.viewMode == 2) {
            return;
        } else {
            if (pressPending) {
                pressPending = false;
                if (isDoubleTap(adjustedX, adjustedY)) {
                    doubleTap(adjustedX, adjustedY);
                } else {
                    singleTap(adjustedX, adjustedY);
                }
            }
        }
    }

    /**
     * A second tap counts when it lies within the 7-pixel box of the last single tap and comes
     * less than 500 ms after it.
     */
    private boolean isDoubleTap(int x, int y) {
        long now = System.currentTimeMillis();
        return isNear(x, y, lastTapX, lastTapY) && (now - lastTapTime < 500L);
    }

    /**
     * Centres the view on the tapped point, then asks the zoom thread for one step down.
     */
    private void doubleTap(int x, int y) {
        lastTapTime = 0L;
        lastTapX = x;
        lastTapY = y;
        scrollBy(x - SettingsManager.centerX, y - SettingsManager.centerY);
        autoScroller.stepDown();
    }

    /**
     * Finds the marker whose image box contains the tap, nearest to the box centre by squared
     * distance; earlier layers win ties, and layers that are null or have no image are skipped.
     */
    private void singleTap(int x, int y) {
        lastTapTime = System.currentTimeMillis();
        lastTapX = x;
        lastTapY = y;
        MapMarker[] layers = mapController.getLayerArray();
        // World pixel under the tap: the view centre plus the tap's offset from the screen centre.
        int tapWorldX = viewPoint.tileX + x - SettingsManager.centerX;
        int tapWorldY = viewPoint.tileY + y - SettingsManager.centerY;
        int nearestDist2 = 0;
        MapMarker nearest = null;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == null || layers[i].markerImage == null) continue;
            TileCoords markerPos = layers[i].screenPos;
            // The box centre lies at the marker position minus anchorX plus half the width,
            // rounded up: width 20 with anchorX 10 puts it on the marker position, and taps up to
            // 10 pixels away on each axis hit.
            int dx = Math.abs(markerPos.tileX - tapWorldX - (layers[i].anchorX - (layers[i].markerWidth >> 1) - (layers[i].markerWidth & 1)));
            int dy = Math.abs(markerPos.tileY - tapWorldY - (layers[i].anchorY - (layers[i].markerHeight >> 1) - (layers[i].markerHeight & 1)));
            if (dx <= layers[i].markerWidth / 2 && dy <= layers[i].markerHeight / 2) {
                if (nearest == null || dx * dx + dy * dy < nearestDist2) {
                    nearest = layers[i];
                    nearestDist2 = dx * dx + dy * dy;
                }
            }
        }
        if (nearest != null) {
            nearest.refreshAndShow();
        }
    }

    public final void resetScroll(int zoom, boolean preserveBuffer) {
        lastZoom = zoom;
        offsetX = 0;
        offsetY = 0;
        if (preserveBuffer && !repaintPending) {
            Graphics g = scrollBuffer.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, SettingsManager.screenWidth, SettingsManager.screenHeight);
            drawTiles(g);
            repaintPending = true;
        }
    }

    /**
     * Moves the view centre and adds to the scroll offsets only what was applied. x is not
     * clamped; y is kept between 0 and 1 << (25 - zoom), which is 256 at zoom 17. Example: tileY
     * 10 moved by -30 ends at 0 and offsetY changes by -10. Any nonzero move clears lastPosition.
     */
    private void scrollBy(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            lastPosition = null;
        }
        viewPoint.tileX += dx;
        viewPoint.tileY += dy;
        if (viewPoint.tileY < 0) {
            dy -= viewPoint.tileY;
            viewPoint.tileY = 0;
        } else {
            int maxTileY = 1 << 25 - viewPoint.zoom;
            if (viewPoint.tileY >= maxTileY) {
                dy -= viewPoint.tileY - maxTileY;
                viewPoint.tileY = maxTileY;
            }
        }
        offsetX += dx;
        offsetY += dy;
    }

    /**
     * Moves the view and refreshes the overlay, the viewport and the layers in that order; tiles
     * are requested, with a repaint, only when the move crossed a tile boundary.
     */
    public final void moveView(int deltaX, int deltaY) {
        scrollBy(deltaX, deltaY);
        touchOverlay.redraw();
        updateViewport();
        mapController.reloadLayers(false, true);
        if (needsNewTiles(deltaX, deltaY)) {
            requestTiles();
        }
    }

    /**
     * Compares the tile index of each screen edge before and after the move; >> floors negative
     * values too. A left edge going from 240 to 250 stays in tile 0, while one going from 250 to
     * 260 enters tile 1 and returns true.
     */
    private boolean needsNewTiles(int deltaX, int deltaY) {
        int left = viewPoint.tileX - SettingsManager.centerX;
        int top = viewPoint.tileY - SettingsManager.centerY;
        int right = left + SettingsManager.screenWidth - 1;
        int bottom = top + SettingsManager.screenHeight - 1;
        return left >> 8 != left - deltaX >> 8 ||
               top >> 8 != top - deltaY >> 8 ||
               right >> 8 != right - deltaX >> 8 ||
               bottom >> 8 != bottom - deltaY >> 8;
    }

    /**
     * Drops everything still queued and queues the current view again, for use after the map type
     * changed.
     */
    public final synchronized void stopDownloads() {
        tileRequester.clearQueue();
        requestTiles();
    }
    
     /**
      * Keeps the current zoom and map type, or those of the first place entry when there is no
      * view yet.
      */
     public final void moveTo(GeoPoint geoPoint, boolean updateMap, boolean isManual) {
        TileCoords tile;
        if (viewPoint == null) {
            tile = ((MapMarker)SettingsManager.placeListScreen.getFirstEntry()).screenPos;
        } else {
            tile = viewPoint;
        }
         moveTo(geoPoint, tile.zoom, tile.index, updateMap, isManual);
     }

     public final void moveTo(GeoPoint geoPoint, int zoomLevel, int tileType, boolean updateMap, boolean isManual) {
        lastPosition = geoPoint;
        TileCoords tile = viewPoint;
        synchronized (this) {
            if (!mapReady) {
                pendingPosition = geoPoint;
                pendingZoom = zoomLevel;
                pendingIndex = tileType;
            } else {
                viewPoint = GeoPoint.toTile(geoPoint, zoomLevel, tileType);
                adjustZoom();
            }
        }
        if (viewPoint != null) {
            if (tile.index != tileType || tile.zoom != zoomLevel && !zooming) {
                repaintPending = false;
            }
            if (touchOverlay != null) {
                touchOverlay.redraw();
            }
            updateViewport();
            if (updateMap) {
                mapController.reloadLayers(false, true);
            }
            SettingsManager.routeStore.reloadPlaces();
            if (mapController.gpsMenu != null) {
                SettingsManager.lastUpdateTime = isManual ? System.currentTimeMillis() : 0L;
            }
            requestTiles();
        }
    }

    public final void zoomTo(int targetZoom) {
        if (lastPosition != null) {
            zooming = true;
            moveTo(lastPosition, targetZoom, viewPoint.index, true, false);
            zooming = false;
            return;
        }
        int previousZoom = viewPoint.zoom;
        if (targetZoom > previousZoom) {
            for (int i = previousZoom; i < targetZoom; i++) {
                zoomIn();
            }
        } else {
            for (int i = targetZoom; i < previousZoom; i++) {
                zoomOut();
            }
        }
        updateViewport();
        touchOverlay.redraw();
        mapController.reloadLayers(false, true);
        SettingsManager.routeStore.reloadPlaces();
    }

     public final void setMapType(int index) {
        viewPoint.index = index;
        adjustZoom();
        repaintPending = false;
        requestTiles();
    }

    /**
     * Lowest zoom value per map type: -5 for types 16 and 17, 2 for type 18, 0 for types 0 to 4
     * and -2 for all others.
     */
    public final int minZoom() {
        return viewPoint.index != 16 && viewPoint.index != 17 ? 
            (viewPoint.index == 18 ? 2 : 
            (viewPoint.index != 0 && viewPoint.index != 1 && viewPoint.index != 2 && viewPoint.index != 3 && viewPoint.index != 4 ? -2 : 0)) : -5;
    }

    /**
     * Highest zoom value: 17 for types 15 to 19, 16 for all others.
     */
    public final int maxZoom() {
        return viewPoint.index != 15 && viewPoint.index != 16 && viewPoint.index != 17 && viewPoint.index != 18 && viewPoint.index != 19 ? 16 : 17;
    }

     /**
      * One step to a lower zoom value doubles the pixel coordinates so the same world point stays
      * at the centre; at minZoom nothing changes.
      */
     private void zoomOut() {
        if (viewPoint.zoom == minZoom()) {
            return;
        }
        --viewPoint.zoom;
        viewPoint.tileX <<= 1;
        viewPoint.tileY <<= 1;
    }

     /**
      * One step to a higher zoom value halves the pixel coordinates, dropping the lowest bit; at
      * maxZoom nothing changes.
      */
     private void zoomIn() {
        if (viewPoint.zoom == maxZoom()) {
            return;
        }
        ++viewPoint.zoom;
        viewPoint.tileX >>= 1;
        viewPoint.tileY >>= 1;
    }

     public final void refreshOverlay() {
        if (touchOverlay != null) {
            touchOverlay.redraw();
        }
    }

    /**
     * Does nothing when no base type or overlay is enabled; otherwise takes the first enabled
     * index after the current one, wrapping over mapTypeCount + customMapCount. With three base
     * types and two overlays, current index 4 and only base type 1 enabled, it tries 5, wraps to
     * 0, then stops at 1.
     */
    public final void showNextMapType() {
        boolean hasEnabledMapType = false;
        for (int i = 0; i < SettingsManager.mapTypeCount; i++) {
            if (SettingsManager.mapTypeEnabled[i]) {
                hasEnabledMapType = true;
                break;
            }
        }
        if (!hasEnabledMapType) {
            boolean hasEnabledOverlay = false;
            for (int i = 0; i < SettingsManager.customMapCount; i++) {
                if (SettingsManager.tileEnabled[i]) {
                    hasEnabledOverlay = true;
                    break;
                }
            }
            if (!hasEnabledOverlay) {
                return;
            }
        }
        int nextIndex = viewPoint.index + 1;
        while (true) {
            if (nextIndex >= SettingsManager.mapTypeCount + SettingsManager.customMapCount) {
                nextIndex -= SettingsManager.mapTypeCount + SettingsManager.customMapCount;
            }
            if (nextIndex < SettingsManager.mapTypeCount && SettingsManager.mapTypeEnabled[nextIndex]) break;
            if (nextIndex >= SettingsManager.mapTypeCount && SettingsManager.tileEnabled[nextIndex - SettingsManager.mapTypeCount]) break;
            nextIndex++;
        }
        setMapType(nextIndex);
    }

    /**
     * Only on MIDP 2: flips the mode, rebuilds the buffers and the command, and keeps the top-left
     * world pixel fixed, as initMap does, before requesting tiles for the new size.
     */
    public final void toggleFullScreen() {
        if (SettingsManager.hasMidp2) {
            int centerDx = 0;
            int centerDy = 0;
            if (viewPoint != null) {
                centerDx = viewPoint.tileX - SettingsManager.centerX;
                centerDy = viewPoint.tileY - SettingsManager.centerY;
            }
            SettingsManager.fullScreen = !SettingsManager.fullScreen;
            setFullScreenMode(SettingsManager.fullScreen);
            resizeBuffers();
            updateFullScreenCommand();
            if (viewPoint != null) {
                viewPoint.tileX = centerDx + SettingsManager.centerX;
                viewPoint.tileY = centerDy + SettingsManager.centerY;
            }
            updateViewport();
            requestTiles();
        }
    }
    
    /**
     * Each thread gets its stop flag set and is notified under its own monitor, so one waiting on
     * it wakes to see the flag; with waitOnStop the caller then joins it, in the order scroll,
     * zoom, download.
     */
    public final void stopThreads() {
        if (loaderThread != null) {
            loaderThread.stopRequested = true;
            synchronized (loaderThread) {
                loaderThread.notify();
            }
            if (SettingsManager.waitOnStop) {
                try {
                    loaderThread.join();
                } catch (InterruptedException e) {}
            }
        }
        if (autoScroller != null) {
            autoScroller.stopped = true;
            synchronized (autoScroller) {
                autoScroller.notify();
            }
            if (SettingsManager.waitOnStop) {
                try {
                    autoScroller.join();
                } catch (InterruptedException e) {}
            }
        }
        if (tileRequester != null) {
            tileRequester.shutdown();
            if (SettingsManager.waitOnStop) {
                try {
                    tileRequester.join();
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Converts to a geographic point only when viewPoint differs from the last snapshot; the
     * snapshot is a copy so later moves of viewPoint are detected. Before any view exists it
     * returns the last value, null at first.
     */
    public final GeoPoint getCachedPosition() {
        if (viewPoint != null && !viewPoint.equals(cachedPosition)) {
            cachedPosition = viewPoint.copy();
            cachedLocation = GeoPoint.fromTile(cachedPosition);
        }
        return cachedLocation;
    }

    /**
     * Sets overlay label slot 1 from the tracker mode and the sources present: mode 0 or mode 2
     * without remote places gives message 427, mode 1 or mode 2 without a GPS fix gives 445, and
     * mode 2 with both gives 446. With no usable source the slot is emptied, and other modes leave
     * it unchanged.
     */
    public final void updateMenuItems() {
        if (touchOverlay == null) return;
        boolean hasLocation = mapController.gpsMenu != null && mapController.gpsMenu.getCurrentLocation() != null;
        boolean hasPlaces = mapController.carRemote != null && mapController.carRemote.getPlaces().length > 0;
        if ((hasLocation && (SettingsManager.trackerMode != 1)) || (hasPlaces && (SettingsManager.trackerMode != 0))) {
            if (SettingsManager.trackerMode == 0 || (SettingsManager.trackerMode == 2 && !hasPlaces)) {
                touchOverlay.labels[1] = new String[] { new StringBuffer(" ").append(Messages.getMessage(427)).toString() };
            } else if (SettingsManager.trackerMode == 1 || (SettingsManager.trackerMode == 2 && !hasLocation)) {
                touchOverlay.labels[1] = new String[] { new StringBuffer(" ").append(Messages.getMessage(445)).toString() };
            } else if (SettingsManager.trackerMode == 2) {
                touchOverlay.labels[1] = new String[] { new StringBuffer(" ").append(Messages.getMessage(446)).toString() };
            }
        } else {
            touchOverlay.labels[1] = new String[0];
        }
    }
}
