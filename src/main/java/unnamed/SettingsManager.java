/*
 * Holds the program's settings and device capabilities in static fields, and saves them to and
 * loads them from a record store. detectCapabilities probes system properties and optional
 * classes, reads the map type list, applies defaults and starts the download and task threads.
 * initStores then builds the stores and screens that depend on that list. Saved settings are
 * spread over numbered records: loadSettings reads record 1 and the language record 11,
 * loadSettingsRecords reads the others, and saveSettings writes all thirteen. The readers use the
 * stored format version to skip or convert older layouts, and a failed load retries from the
 * backup store before falling back to defaults.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static, so any code in the program sees the same settings. The readers and
 * saveSettings must agree field by field on the order of each record.
 */
public final class SettingsManager implements TrackingUrls {
    /**
     * Default four menu flags. applyDefaults copies them into menuEnabled, so later edits never
     * change this array.
     */
    private static final boolean[] defaultLayerFlags = new boolean[]{true, true, true, false};
    /**
     * Default two tool flags, copied into toolEnabled by applyDefaults.
     */
    private static final boolean[] defaultDetailFlags = new boolean[]{true, false};
    public static int mapTypeCount;
    /**
     * Maps a type's rank to its position in the map type list. It is the inverse of mapTypeCodes
     * and is filled in detectCapabilities.
     */
    public static int[] mapTypeIndexes;
    /**
     * Maps a list position to that type's rank. This rank is the code written for built-in tile
     * types.
     */
    public static int[] mapTypeCodes;
    public static int mapVersion;
    /**
     * Last accepted versions string. Its first field is the number that loadMapVersions compares
     * against, so an older string never replaces a newer one.
     */
    private static String mapVersionsString;
    public static String[] mapVersions;
    /**
     * Count of custom tile sources. tileNames, tileUrls and tileEnabled always have this length
     * and share indexes.
     */
    public static int customMapCount;
    public static String[] tileNames;
    public static String[] tileUrls;
    public static boolean[] tileEnabled;
    public static String[] tileHosts;
    public static PlacesScreen placeListScreen;
    public static RouteStore routeStore;
    public static KmlScreen kmlScreen;
    public static FriendsScreen friendsScreen;
    public static TileSources tileSources;
    public static MapTypeEditor mapTypes;
    /**
     * Indexed by list position, not by rank. saveSettings and loadSettingsRecords convert
     * positions through mapTypeIndexes.
     */
    public static boolean[] mapTypeEnabled;
    public static boolean mapsEnabled;
    public static boolean mapsAllowed;
    /**
     * Tiles restored from and saved to record 12. A slot can be null when its stored data count
     * was negative.
     */
    public static MapTile[] visibleTiles;
    public static boolean useProxy;
    public static boolean proxyAuthenticate;
    public static Bookmark proxySettings;
    public static String trackerType;
    public static boolean showMyPosition;
    public static boolean followMyPosition;
    public static int zoomLevel;
    public static int zoomMax;
    public static long lastUpdateTime;
    public static boolean trackingEnabled;
    public static String loginUser;
    public static String trackerId;
    public static String sessionId;
    /**
     * True until the first failed login after clearLoginState, so a failure schedules its
     * follow-up task only once.
     */
    private static boolean loginPending;
    /**
     * Object that asked for the current login. While it is non-null, login ignores further
     * requests.
     */
    private static Object loginCaller;
    public static int refreshSeconds;
    public static int refreshSecondsAlt;
    public static int viewMode;
    public static boolean keepScreenOn;
    public static boolean debugMode;
    public static boolean isSxg75;
    public static boolean isWindowsDevice;
    public static boolean showTracks;
    public static boolean showLabels;
    public static boolean showNames;
    public static boolean[] menuEnabled;
    public static boolean[] toolEnabled;
    public static boolean autoZoom;
    public static String localeCode;
    public static int cacheSizeKb;
    public static boolean cacheOnStart;
    public static boolean saveOnExit;
    public static int refreshInterval;
    public static boolean offlineMode;
    public static GeoPoint lastPosition;
    public static int lastPositionZoom;
    public static int lastPositionType;
    public static boolean cacheOnFile;
    public static String cacheDir;
    public static boolean wikimapiaEnabled;
    public static boolean useGps;
    public static boolean followPosition;
    public static boolean showAltitude;
    public static boolean showScale;
    public static boolean showCompass;
    public static int userId;
    public static String userGroup;
    public static int mapAlpha;
    public static int logLevel;
    public static int trackInterval;
    public static boolean trackerUseSsl;
    public static boolean trackAlarm;
    public static String smsSenderFilter;
    public static int smsActions;
    public static boolean notifyEnabled;
    public static int notifyDistance;
    public static int notifyLimit;
    public static int notifyCount;
    public static int notifyIntervalSec;
    public static boolean carTracking;
    public static String carUnitId;
    public static String carUser;
    public static String carPassword;
    public static int carServer;
    public static int feedbackY;
    public static boolean showTileBorders;
    public static int trackerMode;
    public static int rotation;
    public static boolean showLayerA;
    public static boolean showLayerB;
    public static boolean showLayerC;
    public static boolean showLayerD;
    public static boolean fullScreen;
    public static boolean fonEnabled;
    public static int gridSize;
    public static boolean showGrid;
    public static boolean showLayerG;
    public static int coordFormat;
    public static int colorMode;
    public static int colorDepth;
    public static boolean showLayerH;
    public static boolean showLayerI;
    public static boolean showLayerJ;
    public static boolean hasDeviceControl;
    public static boolean isSonyEricsson;
    public static boolean isWindowsLike;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static boolean hasMidp2;
    public static boolean hasCldc11;
    public static boolean hasFileApi;
    public static boolean hasMotoFile;
    public static boolean hasMotoFileAlt;
    public static boolean hasSiemensFile;
    public static boolean hasAnyFileApi;
    public static boolean hasPim;
    public static boolean hasWireless;
    public static boolean hasLocation;
    public static boolean hasBluetooth;
    public static boolean hasCommPorts;
    public static boolean hasLocationApi;
    public static boolean hasSprintLocation;
    public static boolean hasMotoPosition;
    public static boolean hasMotoListener;
    public static String sprintHost;
    public static String sprintPort;
    public static String[] commPorts;
    /**
     * 0 forces the MIDP 2 flag on and 2 forces it off. 1, the default, keeps the detected value.
     * See applyLoadState.
     */
    public static int loadState;
    public static boolean waitOnStop;
    public static String connectionSuffix;
    /**
     * Choices for connectionSuffix. applyDefaults picks the empty first entry.
     */
    public static final String[] connectionSuffixes = new String[]{"", ";deviceside=true", ";deviceside=true;interface=wifi", ";deviceside=false", ";deviceside=false;ConnectionType=mds-public", ";WapGatewayAPN=proxy;WapGatewayIP=10.250.250.250;WapGatewayPort=9201", "Other:"};
    public static TaskRunner taskRunner;
    /**
     * Open store used by every record read and write. It is null after closeRecordStoreQuietly or
     * a failed open.
     */
    private static RecordStore recordStore;
    public static DownloadThread downloader;
    public static String userPassword;
    /**
     * Set by loadSettings whenever the stored format number is not the current 82.
     */
    public static boolean needsUpgrade;
    public static String userToken;
    public static boolean backgroundEnabled;
    /**
     * Number of map types in record 6 when it was read. loadVisibleTiles uses it to map stored
     * type codes. Zero or less means record 6 was not read.
     */
    private static int savedTypeCount;
    // Settings kept only while the program runs, with the defaults their callers imply.
    public static boolean showTitle;
    public static boolean metric = true;
    public static boolean keyboardMoves;
    public static boolean fireKeyOk;
    public static boolean clearKeyOk = true;
    public static boolean skipTrackerReset;
    public static boolean keepImageData;
    public static boolean trackerOn;
    public static boolean trafficEnabled;
    public static int trafficProvider;
    public static int infoMode;
    public static int labelMode = 3;
    public static String languageFolder = "1.0";
    public static boolean uploadPosition;
    public static boolean includePublicUsers;
    public static boolean useGzip = true;
    public static boolean confirmDelete = true;
    public static boolean warnDuplicateNames = true;
    public static int smsConfig;
    public static boolean fastMode;
    public static int pollFactor = 1;
    public static boolean forceCenter;
    public static boolean fastUpdates;
    public static boolean highAccuracy;
    public static int readMode = 1;
    public static boolean keepAlive;
    public static boolean spoofUserAgent;
    public static boolean flushOnGet;
    public static int lightLevel = 100;

    /**
     * Used only inside the class, to get a Class object for loading the maps resource.
     */
    private SettingsManager() {
    }

    /**
     * Must run once before initStores and any load, because it creates mapTypes, the map type
     * tables, the defaults and both worker threads. Each flag is set from a system property, a
     * class probe, or both. Class.forName throws when a class is absent, and catching Throwable
     * also covers linkage errors.
     */
    public static void detectCapabilities() {
        // Profiles look like "MIDP-2.0". Character 5 is the major version, so "MIDP-2.0" passes
        // and "MIDP-1.0" does not. Any one matching word is enough.
        String propertyOrNull = System.getProperty("microedition.profiles");
        if (propertyOrNull != null) {
            String[] parts = StringUtil2.split(propertyOrNull, ' ');
            hasMidp2 = false;
            int count = parts.length;
            for (int i = 0; i < count; i++) {
                if (parts[i].length() > 5 && parts[i].charAt(5) >= '2') {
                    hasMidp2 = true;
                    break;
                }
            }
            // The property alone is not trusted. A class that exists only in MIDP 2 must also
            // load.
            if (hasMidp2) {
                try {
                    Class.forName("javax.microedition.lcdui.CustomItem");
                } catch (Throwable th) {
                    hasMidp2 = false;
                }
            }
        } else {
            hasMidp2 = false;
        }
        // Configurations look like "CLDC-1.1". Character 7 is the minor version, so "CLDC-1.1"
        // passes and "CLDC-1.0" fails.
        String propertyOrNull2 = System.getProperty("microedition.configuration");
        if (propertyOrNull2 != null) {
            String[] parts2 = StringUtil2.split(propertyOrNull2, ' ');
            hasCldc11 = false;
            int count2 = parts2.length;
            for (int i2 = 0; i2 < count2; i2++) {
                if (parts2[i2].length() > 7 && parts2[i2].charAt(7) >= '1') {
                    hasCldc11 = true;
                    break;
                }
            }
            // Float exists only from CLDC 1.1, so a missing class clears the flag.
            if (hasCldc11) {
                try {
                    Class.forName("java.lang.Float");
                } catch (Throwable th2) {
                    hasCldc11 = false;
                }
            }
        } else {
            hasCldc11 = false;
        }
        String propertyOrNull3 = System.getProperty("microedition.commports");
        // Example: "COM0, COM1" gives ["Custom", "COM0", "COM1"]. Slot 0 is always the
        // user-entered choice. Without the property the list is empty.
        if (propertyOrNull3 != null) {
            hasCommPorts = true;
            String[] parts3 = StringUtil2.split(propertyOrNull3, ',');
            commPorts = new String[parts3.length + 1];
            commPorts[0] = "Custom";
            int count3 = parts3.length;
            for (int i3 = 0; i3 < count3; i3++) {
                commPorts[i3 + 1] = parts3[i3].trim();
            }
        } else {
            hasCommPorts = false;
            commPorts = new String[0];
        }
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            hasBluetooth = true;
        } catch (Throwable th3) {
            hasBluetooth = false;
        }
        // The location flags are probed only under MIDP 2. Otherwise the flag is forced off.
        if (hasMidp2) {
            String propertyOrNull4 = System.getProperty("microedition.location.version");
            if ((hasLocationApi = propertyOrNull4 != null && propertyOrNull4.length() > 0)) {
                try {
                    Class.forName("javax.microedition.location.Location");
                } catch (Throwable th4) {
                    hasLocationApi = false;
                }
                // This carrier-specific class is probed only when the standard location property
                // is present. When it loads, the fixed host and port fields are set.
                try {
                    Class.forName("com.sprintpcs.util.Location");
                    hasSprintLocation = true;
                    sprintHost = "68.28.31.49";
                    sprintPort = "5017";
                } catch (Throwable th5) {
                    hasSprintLocation = false;
                }
            }
            // The vendor position classes set hasLocationApi even when the standard property is
            // missing or its class failed to load.
            try {
                Class.forName("com.motorola.iden.position.PositionConnection");
                hasMotoPosition = true;
                hasLocationApi = true;
            } catch (Throwable th6) {
                hasMotoPosition = false;
            }
            try {
                Class.forName("com.motorola.location.PositionListener");
                hasMotoListener = true;
                hasLocationApi = true;
            } catch (Throwable th7) {
                hasMotoListener = false;
            }
        } else {
            hasLocationApi = false;
        }
        try {
            // Messaging counts only when both the message class and the listener class load.
            Class.forName("javax.wireless.messaging.Message");
            Class.forName("javax.wireless.messaging.MessageListener");
            hasWireless = true;
        } catch (Throwable th8) {
            hasWireless = false;
        }
        // File and PIM flags are probed only under MIDP 2. Without MIDP 2 they keep their previous
        // values.
        if (hasMidp2) {
            String propertyOrNull5 = System.getProperty("microedition.io.file.FileConnection.version");
            if ((hasFileApi = propertyOrNull5 != null && propertyOrNull5.length() > 0)) {
                try {
                    Class.forName("javax.microedition.io.file.FileConnection");
                } catch (Throwable th9) {
                    hasFileApi = false;
                }
            }
            // Vendor file classes are tried only when the standard file API is missing. Each one
            // that loads sets its own flag.
            if (!hasFileApi) {
                try {
                    Class.forName("com.motorola.io.FileConnection");
                    hasMotoFile = true;
                } catch (Throwable th10) {
                    hasMotoFile = false;
                }
                try {
                    Class.forName("com.motorola.io.file.FileConnection");
                    hasMotoFileAlt = true;
                } catch (Throwable th11) {
                    hasMotoFileAlt = false;
                }
                try {
                    Class.forName("com.siemens.mp.io.File");
                    hasSiemensFile = true;
                } catch (Throwable th12) {
                    hasSiemensFile = false;
                }
            }
            String propertyOrNull6 = System.getProperty("microedition.pim.version");
            if ((hasPim = propertyOrNull6 != null && propertyOrNull6.length() > 0)) {
                try {
                    Class.forName("javax.microedition.pim.PIM");
                } catch (Throwable th13) {
                    hasPim = false;
                }
            }
        }
        // One combined flag for code that only needs some file access. applyDefaults uses the
        // separate flags to choose cacheDir.
        hasAnyFileApi = hasFileApi || hasMotoFile || hasMotoFileAlt || hasSiemensFile;
        String propertyOrNull7 = System.getProperty("microedition.platform");
        isSxg75 = propertyOrNull7 != null && propertyOrNull7.indexOf("SXG75") >= 0;
        // The Windows-like platforms are matched only by prefix, with indexOf equal to 0. The
        // other two names may appear anywhere in the string.
        isWindowsLike = (propertyOrNull7 != null && (propertyOrNull7.indexOf("Windows") == 0 || propertyOrNull7.indexOf("JBed") == 0 || propertyOrNull7.indexOf("Jbed") == 0 || propertyOrNull7.indexOf("intent") == 0)) || (propertyOrNull7 != null && propertyOrNull7.indexOf("Intent") == 0);
        isSonyEricsson = propertyOrNull7 != null && propertyOrNull7.indexOf("SonyEricsson") >= 0;
        // The device-control class is probed only when the platform string lacks the first vendor
        // name. Otherwise hasDeviceControl keeps its previous value.
        if (!isSonyEricsson) {
            try {
                Class.forName("com.nokia.mid.ui.DeviceControl");
                hasDeviceControl = true;
            } catch (Exception e) {
                hasDeviceControl = false;
            }
        }
        String propertyOrNull8 = System.getProperty("file.separator");
        // A backslash file separator also marks the platform as Windows-like
        isWindowsDevice = (isWindowsLike |= propertyOrNull8 != null && propertyOrNull8.equals("\\")) || hasMotoPosition;
        // Position is available if any of the four sources exists. The show and follow position
        // settings are cleared later when none does.
        hasLocation = hasBluetooth || hasLocationApi || hasCommPorts || isWindowsLike;
        // A failure here is logged and detection goes on, so the flags and threads are still set
        // up.
        try {
            MapTile.loadImages();
            MapMarker.loadMarkers();
            TreeView.loadIcons();
        } catch (IOException e2) {
            Logger.logException(e2, true, "Error initializing images");
        }
        try {
            mapTypes = new MapTypeEditor();
            // The bundled resource is read whole and parsed with newline as the separator.
            mapTypes.parseTree(StringUtil2.bytesToString(StringUtil2.readBytes(new SettingsManager().getClass().getResourceAsStream("/res/maps.txt"))), '\n');
            RankedLabel[] entries = mapTypes.getEntries();
            mapTypeCount = entries.length;
            mapTypeIndexes = new int[mapTypeCount];
            mapTypeCodes = new int[mapTypeCount];
            // The ranks must be distinct and within 0 to count minus 1, or the array store fails.
            // Example: ranks [2, 0, 1] give mapTypeCodes [2, 0, 1] and mapTypeIndexes [1, 2, 0].
            for (int i4 = 0; i4 < mapTypeCount; i4++) {
                mapTypeIndexes[entries[i4].rank] = i4;
                mapTypeCodes[i4] = entries[i4].rank;
            }
        } catch (IOException e3) {
            Logger.logException(e3, true, "Error reading map types");
        }
        // Both are set empty here, so saveSettings never writes a null string for them.
        userPassword = "";
        userToken = "";
        // Defaults depend on the capability flags set above, such as cacheDir, fullScreen and
        // trackerType, so this call must come after detection. useProxy is false afterwards, so
        // the tracker thread starts without a proxy.
        applyDefaults(false);
        // The download thread must exist before applyProxy or login, because both of them use it.
        downloader = new DownloadThread(useProxy ? proxySettings : null);
        downloader.start();
        taskRunner = new TaskRunner();
        taskRunner.start();
    }

    /**
     * Called right after loadState is read. Later checks in the same load, such as rotation and
     * full screen, see the overridden flag.
     */
    public static void applyLoadState() {
        if (loadState == 0) {
            hasMidp2 = true;
        } else if (loadState == 2) {
            hasMidp2 = false;
        }
    }

    /**
     * Resets every persisted setting to its starting value. It runs at startup and when both the
     * main and backup loads fail. Some defaults come from the capability flags, so detection must
     * run first.
     */
    public static void applyDefaults(boolean flag) {
        needsUpgrade = false;
        cacheSizeKb = 384;
        saveOnExit = true;
        refreshInterval = 25;
        cacheOnStart = false;
        cacheOnFile = false;
        // The first file API found, in this order, chooses the cache folder. Without any of them
        // the text only marks the feature as unavailable.
        if (hasFileApi) {
            cacheDir = "E:/DaltaLioCache";
        } else if (hasMotoFile) {
            cacheDir = "SD/DaltaLioCache";
        } else if (hasMotoFileAlt) {
            cacheDir = "b/DaltaLioCache";
        } else if (hasSiemensFile) {
            cacheDir = "4:/DaltaLioCache";
        } else {
            cacheDir = "(not supported)";
        }
        offlineMode = false;
        lastPosition = null;
        visibleTiles = new MapTile[0];
        wikimapiaEnabled = false;
        useGps = false;
        followPosition = false;
        showAltitude = false;
        showScale = false;
        showCompass = true;
        userId = 0;
        userGroup = "com";
        mapAlpha = 0;
        logLevel = 5;
        trackInterval = 0;
        trackerUseSsl = false;
        trackAlarm = false;
        smsSenderFilter = "*";
        smsActions = 3;
        localeCode = "en_us";
        notifyEnabled = true;
        notifyDistance = 1000;
        notifyLimit = 100000;
        notifyCount = 50;
        notifyIntervalSec = 25;
        rotation = 0;
        showLayerA = true;
        showLayerB = true;
        showLayerC = true;
        showLayerD = true;
        // Full screen is on by default only on MIDP 2 devices.
        fullScreen = hasMidp2;
        fonEnabled = false;
        gridSize = 100;
        showGrid = true;
        showLayerG = true;
        coordFormat = 1;
        colorMode = 0;
        colorDepth = 2;
        showLayerH = true;
        showLayerI = true;
        showLayerJ = true;
        viewMode = 1;
        waitOnStop = false;
        // Entry 0 is the empty suffix, so connection strings stay unchanged by default.
        connectionSuffix = connectionSuffixes[0];
        useProxy = false;
        proxyAuthenticate = true;
        proxySettings = new Bookmark();
        proxySettings.label = "0.0.0.0";
        proxySettings.position = 0;
        proxySettings.text = "";
        proxySettings.hint = "";
        try {
            // Probe the place list; a broken one is replaced with a fresh instance
            if (Messages.languageNames != null) {
                ((MapMarker) placeListScreen.getFirstEntry()).screenPos.getClass();
            }
        } catch (Exception e) {
            if (placeListScreen != null) {
                placeListScreen = new PlacesScreen();
            }
        }
        mapsEnabled = true;
        mapsAllowed = true;
        // With a location API the built-in position source is the default. Otherwise no tracker is
        // chosen.
        trackerType = hasLocationApi ? "Internal" : "";
        showTracks = true;
        showMyPosition = true;
        followMyPosition = false;
        zoomLevel = 3;
        zoomMax = 30;
        trackingEnabled = false;
        loginUser = "";
        trackerId = "";
        refreshSeconds = 30;
        refreshSecondsAlt = 30;
        // Drops any session and re-arms loginPending for the next failed login.
        clearLoginState();
        keepScreenOn = true;
        debugMode = false;
        trackerMode = 0;
        lastUpdateTime = 0L;
        showLabels = true;
        showNames = true;
        // Fresh copies, so the default arrays are never shared with the live flags.
        menuEnabled = new boolean[defaultLayerFlags.length];
        for (int i = 0; i < defaultLayerFlags.length; i++) {
            menuEnabled[i] = defaultLayerFlags[i];
        }
        toolEnabled = new boolean[defaultDetailFlags.length];
        for (int i2 = 0; i2 < defaultDetailFlags.length; i2++) {
            toolEnabled[i2] = defaultDetailFlags[i2];
        }
        autoZoom = false;
        // 1 leaves the detected MIDP 2 flag unchanged. See applyLoadState.
        loadState = 1;
        carTracking = false;
        carUnitId = "";
        carUser = "";
        carPassword = "";
        carServer = 0;
        feedbackY = 2;
    }

    /**
     * Needs mapTypes and mapTypeCount from detectCapabilities. It gives every store an empty
     * start, which a later load may overwrite.
     */
    public static void initStores() {
        MapMarker.initItems();
        // The built-in versions string sets the baseline. A stored string later replaces it only
        // if its leading number is higher.
        loadMapVersions("69|w2.104|43|321|321|321|4.2|1.9|0|0|w2t.104|4.2|0|w2.104|0|4.1|0.95|0|w2p.87|2.2.4|321|0|0|0|0|0|0");
        placeListScreen = new PlacesScreen();
        routeStore = new RouteStore();
        kmlScreen = new KmlScreen();
        friendsScreen = new FriendsScreen();
        tileSources = new TileSources();
        RankedLabel[] entries = mapTypes.getEntries();
        // Enabled flags start from each entry's checked state, in list order.
        mapTypeEnabled = new boolean[mapTypeCount];
        for (int i = 0; i < mapTypeCount; i++) {
            mapTypeEnabled[i] = entries[i].checked;
        }
        customMapCount = 0;
        tileNames = new String[0];
        tileUrls = new String[0];
        tileEnabled = new boolean[0];
    }

    /**
     * Takes a '|' separated string: a version number, then one field per map type in rank order.
     * Example: when the stored number is 69, an incoming 70 is accepted and an incoming 69 is
     * ignored. On any parse error the built-in string is tried on the next loop pass.
     */
    public static void loadMapVersions(String str) {
        while (true) {
            try {
                String[] parts = StringUtil2.split(str, '|');
                int i = Integer.parseInt(parts[0]);
                if (mapVersionsString != null && i <= Integer.parseInt(StringUtil2.split(mapVersionsString, '|')[0])) {
                    return;
                }
                String[] versions = new String[mapTypeCount];
                for (int i2 = 0; i2 < mapTypeCount; i2++) {
                    // The string needs at least mapTypeCount + 1 fields. Field i+1 belongs to the
                    // type with rank i. A short or non-numeric string throws before anything is
                    // kept, and the loop retries with the built-in string.
                    versions[mapTypeIndexes[i2]] = parts[i2 + 1];
                }
                // All three fields are set together only after every field has been read, so a bad
                // string leaves the previous versions untouched.
                mapVersionsString = str;
                mapVersion = i;
                mapVersions = versions;
                return;
            } catch (Exception e) {
                Logger.logException(e, false, "Invalid format for map versions string");
                str = "69|w2.104|43|321|321|321|4.2|1.9|0|0|w2t.104|4.2|0|w2.104|0|4.1|0.95|0|w2p.87|2.2.4|321|0|0|0|0|0|0";
            }
        }
    }

    /**
     * The store name is the fixed prefix plus the suffix, and the store is created if it is
     * missing. "BK" selects the backup store. Any open store is closed first, so on failure
     * recordStore is null and false is returned.
     */
    public static boolean openRecordStore(String str) {
        try {
            closeRecordStoreQuietly();
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("DaltaLio").append(str).toString(), true);
            return true;
        } catch (RecordStoreException e) {
            Logger.logException(e, true, "Error opening record store");
            return false;
        }
    }

    /**
     * Close errors are ignored. The field is still cleared so the next open starts fresh.
     */
    public static void closeRecordStoreQuietly() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
    }

    /**
     * Reads the format number, locale and map versions from record 1, then the language text from
     * record 11. Other records are left to loadSettingsRecords. It returns true on success, and
     * otherwise the result of the backup attempt or false after defaults.
     */
    public static boolean loadSettings(boolean fromBackup) {
        DataInputStream inputStream = null;
        try {
            byte[] record = recordStore.getRecord(1);
            inputStream = new DataInputStream(new ByteArrayInputStream(record));
            int v = inputStream.readInt();
            needsUpgrade = v != 82;
            // Format 39 has an extra int that is skipped here. The locale exists only from format
            // 40, so older stores keep the default locale.
            if (v == 39) {
                inputStream.readInt();
            }
            if (v >= 40) {
                localeCode = inputStream.readUTF();
            }
            // The second string is the saved password. It is read only to move past it and is not
            // applied. Map versions are stored only in format 82.
            if (v >= 30) {
                inputStream.readUTF();
                if (v == 82) {
                    loadMapVersions(inputStream.readUTF());
                }
            }
            inputStream.close();
            // English, or any store older than format 50, uses the built-in language with no read
            // of record 11.
            if (localeCode.equals("en_us") || v < 50) {
                Messages.loadDefaultLanguage();
            } else {
                byte[] record2 = recordStore.getRecord(11);
                inputStream = new DataInputStream(new ByteArrayInputStream(record2));
                String savedLocale = "en_us";
                // Record 11 starts with its locale from format 52, and with an int before that.
                // Text is applied only when that locale matches record 1's locale, so stale text
                // is never applied.
                if (v >= 52) {
                    savedLocale = inputStream.readUTF();
                } else {
                    inputStream.readInt();
                }
                if (savedLocale.equals(localeCode)) {
                    String messages = inputStream.readUTF();
                    byte[] bytes;
                    try {
                        // Messages.setLanguage takes bytes. UTF-8 is tried first, then the
                        // platform default if that encoding is not supported.
                        bytes = messages.getBytes("utf-8");
                    } catch (Exception e) {
                        bytes = messages.getBytes();
                    }
                    Messages.setLanguage(localeCode, bytes);
                } else {
                    Messages.loadDefaultLanguage();
                }
                inputStream.close();
            }
            applyProxy();
            return true;
        } catch (Exception e2) {
            // First failure: switch recordStore to the backup store and retry once with fromBackup
            // set. After this recordStore stays on the backup store.
            if (!fromBackup) {
                Logger.logException(e2, false, "Error loading settings, loading from backup store.");
                openRecordStore("BK");
                return loadSettings(true);
            }
            Logger.logException(e2, false, "Error loading settings, loading defaults.");
            // Defaults replace everything, and the proxy is then reapplied so the download thread
            // drops any old proxy.
            applyDefaults(false);
            applyProxy();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e3) {
                }
            }
        }
    }

    /**
     * Reads records 2 to 10, 12 and 13, plus the map type part of record 1 again for the format
     * number, into the static settings. Each field is read only for the formats that wrote it.
     * Stores must already exist from initStores. Failures in records 7, 12 and 13 are only logged,
     * while failures in the others end the whole load.
     */
    public static boolean loadSettingsRecords(boolean fromBackup) {
        DataInputStream inputStream = null;
        try {
            byte[] record = recordStore.getRecord(1);
            inputStream = new DataInputStream(new ByteArrayInputStream(record));
            int v = inputStream.readInt();
            if (v == 39) {
                inputStream.readInt();
            }
            inputStream.readUTF();
            if (v >= 30) {
                inputStream.readUTF();
                if (v == 82) {
                    loadMapVersions(inputStream.readUTF());
                }
            }
            inputStream.close();
            // Record 6 exists from format 51: the saved count of map types, their flags in rank
            // order, then the custom sources.
            if (v >= 51) {
                byte[] record2 = recordStore.getRecord(6);
                inputStream = new DataInputStream(new ByteArrayInputStream(record2));
                savedTypeCount = inputStream.readInt();
                // Handles a changed list of map types. Example: 20 saved and 22 now means 20 flags
                // are read and 2 come from defaults. 24 saved and 22 now means 22 are read and 2
                // are skipped, so the custom count is read at the right place.
                int iMin = mapTypeCount < savedTypeCount ? mapTypeCount : savedTypeCount;
                mapTypeEnabled = new boolean[mapTypeCount];
                int i = 0;
                try {
                    for (; i < iMin; i++) {
                        mapTypeEnabled[mapTypeIndexes[i]] = inputStream.readBoolean();
                    }
                } catch (Exception e) {
                    // Truncated list: keep what was read and use defaults for the rest
                    if (i < 2) {
                        throw e;
                    }
                    for (int i2 = i; i2 < iMin; i2++) {
                        mapTypeEnabled[mapTypeIndexes[i2]] = mapTypes.getEntries()[mapTypeIndexes[i2]].checked;
                    }
                }
                for (int i3 = iMin; i3 < mapTypeCount; i3++) {
                    mapTypeEnabled[mapTypeIndexes[i3]] = mapTypes.getEntries()[mapTypeIndexes[i3]].checked;
                }
                for (int i4 = iMin; i4 < savedTypeCount; i4++) {
                    inputStream.readBoolean();
                }
                customMapCount = inputStream.readInt();
                tileNames = new String[customMapCount];
                tileUrls = new String[customMapCount];
                tileEnabled = new boolean[customMapCount];
                for (int i5 = 0; i5 < customMapCount; i5++) {
                    tileNames[i5] = inputStream.readUTF();
                    tileUrls[i5] = inputStream.readUTF();
                    tileEnabled[i5] = inputStream.readBoolean();
                }
                // Custom sources are appended to the map type list after the built-in types.
                mapTypes.addMapTypes(tileNames, tileEnabled);
            }
            inputStream.close();
            byte[] record3 = recordStore.getRecord(2);
            inputStream = new DataInputStream(new ByteArrayInputStream(record3));
            // The place list reads record 2 itself and gets the format number for its own
            // conversions.
            placeListScreen.load(inputStream, v);
            // Formats below 19 are rejected after the places are read. The catch below then loads
            // from the backup or applies defaults.
            if (v < 19) {
                throw new Exception("Old version");
            }
            inputStream.close();
            byte[] record4 = recordStore.getRecord(3);
            inputStream = new DataInputStream(new ByteArrayInputStream(record4));
            useProxy = inputStream.readBoolean();
            if (v >= 62) {
                proxyAuthenticate = inputStream.readBoolean();
            }
            // The authentication flag exists from format 62, but stores older than 70 always get
            // true.
            if (v < 70) {
                proxyAuthenticate = true;
            }
            proxySettings.label = inputStream.readUTF();
            proxySettings.position = inputStream.readInt();
            proxySettings.text = inputStream.readUTF();
            proxySettings.hint = inputStream.readUTF();
            inputStream.close();
            byte[] record5 = recordStore.getRecord(4);
            inputStream = new DataInputStream(new ByteArrayInputStream(record5));
            wikimapiaEnabled = inputStream.readBoolean();
            useGps = inputStream.readBoolean();
            if (v >= 30) {
                userId = inputStream.readInt();
                // Formats 30 to 70 have an extra int here, which is skipped.
                if (v < 71) {
                    inputStream.readInt();
                }
                if (v >= 35) {
                    userGroup = inputStream.readUTF();
                }
                if (v >= 31) {
                    followPosition = inputStream.readBoolean();
                }
                if (v >= 38) {
                    mapAlpha = inputStream.readInt();
                }
            }
            if (v >= 53) {
                showAltitude = inputStream.readBoolean();
            }
            if (v >= 61) {
                showScale = inputStream.readBoolean();
            }
            if (v >= 56) {
                showCompass = inputStream.readBoolean();
                logLevel = inputStream.readInt();
            }
            if (v >= 65) {
                trackInterval = inputStream.readInt();
                trackerUseSsl = inputStream.readBoolean();
                trackAlarm = inputStream.readBoolean();
                smsSenderFilter = inputStream.readUTF();
                smsActions = inputStream.readInt();
            }
            if (v >= 37) {
                notifyEnabled = inputStream.readBoolean();
                notifyDistance = inputStream.readInt();
                notifyLimit = inputStream.readInt();
                notifyCount = inputStream.readInt();
                notifyIntervalSec = inputStream.readInt();
            }
            inputStream.close();
            byte[] record6 = recordStore.getRecord(5);
            inputStream = new DataInputStream(new ByteArrayInputStream(record6));
            // Formats below 30 start with a boolean, an int and a boolean, where later ones store
            // the cache size. Those values are dropped.
            if (v < 30) {
                inputStream.readBoolean();
                inputStream.readInt();
                inputStream.readBoolean();
            } else {
                cacheSizeKb = inputStream.readInt();
            }
            if (v >= 33) {
                cacheOnStart = inputStream.readBoolean();
            }
            if (v >= 34) {
                saveOnExit = inputStream.readBoolean();
            }
            if (v >= 54) {
                refreshInterval = inputStream.readInt();
            }
            if (v >= 45) {
                cacheOnFile = inputStream.readBoolean();
                // The folder is still read without file access, so the stream stays aligned. Only
                // the flag is cleared.
                if (!hasAnyFileApi) {
                    cacheOnFile = false;
                }
                cacheDir = inputStream.readUTF();
                // Before format 48 the stored folder lacks the fixed subfolder name, so it is
                // appended. Example: "E:" becomes "E:/DaltaLioCache".
                if (cacheDir != null && v < 48 && !cacheDir.endsWith("/DaltaLioCache")) {
                    cacheDir = new StringBuffer().append(cacheDir).append("/DaltaLioCache").toString();
                }
                offlineMode = inputStream.readBoolean();
                if (v >= 61) {
                    // A negative type means no saved position, and nothing more follows. Formats
                    // 61 to 64 store the three ints but they are dropped.
                    int i6 = inputStream.readInt();
                    if (i6 >= 0) {
                        int i7 = inputStream.readInt();
                        int i8 = inputStream.readInt();
                        int i9 = inputStream.readInt();
                        if (v >= 65) {
                            lastPosition = new GeoPoint(i8, i9);
                            lastPositionZoom = i7;
                            lastPositionType = i6;
                        }
                    } else {
                        lastPosition = null;
                    }
                }
            }
            mapsEnabled = inputStream.readBoolean();
            if (v >= 38) {
                mapsAllowed = inputStream.readBoolean();
            }
            // Applied at once, so the MIDP 2 checks in record 8 use the overridden flag.
            loadState = inputStream.readInt();
            applyLoadState();
            if (v >= 60) {
                waitOnStop = inputStream.readBoolean();
            }
            if (v >= 78) {
                connectionSuffix = inputStream.readUTF();
            }
            inputStream.close();
            inputStream = null;
            try {
                // Routes and KML are optional. A failure is logged and the load goes on with the
                // next record.
                if (v >= 30) {
                    byte[] record7 = recordStore.getRecord(7);
                    inputStream = new DataInputStream(new ByteArrayInputStream(record7));
                    routeStore.load(inputStream);
                    kmlScreen.load(inputStream);
                    if (v >= 50) {
                        routeStore.readRoutes(inputStream);
                    }
                }
            } catch (Exception e2) {
                Logger.logException(e2, false, "Error loading record #7");
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            byte[] record8 = recordStore.getRecord(8);
            inputStream = new DataInputStream(new ByteArrayInputStream(record8));
            // Rotation needs MIDP 2. In stores older than format 62, value 2 meant what is now 3.
            if (v >= 47) {
                rotation = inputStream.readInt();
                if (!hasMidp2) {
                    rotation = 0;
                }
                if (v < 62 && rotation == 2) {
                    rotation = 3;
                }
            }
            showLayerA = inputStream.readBoolean();
            showLayerB = inputStream.readBoolean();
            showLayerC = inputStream.readBoolean();
            if (v >= 76) {
                showLayerD = inputStream.readBoolean();
            }
            if (v >= 30) {
                fullScreen = inputStream.readBoolean();
                showLayerG = inputStream.readBoolean();
                // Starting with a cache load turns off layer G, whatever was stored.
                if (cacheOnStart) {
                    showLayerG = false;
                }
            } else {
                inputStream.readBoolean();
                inputStream.readBoolean();
            }
            if (!hasMidp2) {
                fullScreen = false;
            }
            // Formats 58 to 74 hold two booleans here, and format 54 holds a boolean and an int
            // below. All are skipped.
            if (v >= 58 && v < 75) {
                inputStream.readBoolean();
                inputStream.readBoolean();
            }
            colorMode = inputStream.readInt();
            if (v >= 36) {
                colorDepth = inputStream.readInt();
            }
            if (v >= 49) {
                showLayerH = inputStream.readBoolean();
            }
            if (v >= 52) {
                showLayerI = inputStream.readBoolean();
                showLayerJ = inputStream.readBoolean();
            }
            fonEnabled = inputStream.readBoolean();
            if (v >= 47) {
                gridSize = inputStream.readInt();
                showGrid = inputStream.readBoolean();
            }
            if (v == 54) {
                inputStream.readBoolean();
                inputStream.readInt();
            }
            if (v >= 32) {
                coordFormat = inputStream.readInt();
            }
            inputStream.close();
            byte[] record9 = recordStore.getRecord(9);
            inputStream = new DataInputStream(new ByteArrayInputStream(record9));
            trackerType = inputStream.readUTF();
            if (trackerType == null) {
                trackerType = hasLocationApi ? "Internal" : "";
            }
            // Older stores with an empty tracker type move to the built-in source when a location
            // API exists.
            if (v < 61 && hasLocationApi && trackerType.length() == 0) {
                trackerType = "Internal";
            }
            // From format 81 a boolean is stored here. saveSettings always writes false, and it is
            // skipped.
            if (v >= 81) {
                inputStream.readBoolean();
            }
            zoomLevel = inputStream.readInt();
            // A negative stored zoom is replaced by the default 3.
            if (zoomLevel < 0) {
                zoomLevel = 3;
            }
            if (v >= 54) {
                zoomMax = inputStream.readInt();
            }
            if (v < 30) {
                inputStream.readInt();
            }
            if (v < 32) {
                // Before version 32 one int held the mode: 1 show my position, 2 follow it, anything
                // else neither. Without location support both are cleared.
                int i10 = inputStream.readInt();
                if (!hasLocation) {
                    i10 = 0;
                }
                showMyPosition = i10 == 1;
                followMyPosition = i10 == 2;
            } else {
                if (v < 46) {
                    inputStream.readBoolean();
                }
                if (v >= 35) {
                    showMyPosition = inputStream.readBoolean();
                }
                followMyPosition = inputStream.readBoolean();
                // Versions 32 to 34 have only the follow flag, so showMyPosition is its opposite.
                if (v < 35) {
                    showMyPosition = !followMyPosition;
                }
                if (!hasLocation) {
                    showMyPosition = false;
                    followMyPosition = false;
                }
            }
            if (v >= 41) {
                trackingEnabled = inputStream.readBoolean();
                loginUser = inputStream.readUTF();
                trackerId = inputStream.readUTF();
                refreshSeconds = inputStream.readInt();
                if (v >= 53) {
                    refreshSecondsAlt = inputStream.readInt();
                }
            }
            if (v >= 35) {
                trackerMode = inputStream.readInt();
                // Only modes 0, 1 and 2 are accepted. Anything else resets to 0.
                if (trackerMode < 0 || trackerMode > 2) {
                    trackerMode = 0;
                }
            }
            // Before format 42 this was a boolean: true gives view 2 and false gives view 1. From
            // 42 to 56 a stored 0 is read as 1.
            if (v >= 42) {
                viewMode = inputStream.readInt();
                if (v < 57 && viewMode == 0) {
                    viewMode = 1;
                }
            } else {
                viewMode = inputStream.readBoolean() ? 2 : 1;
            }
            if (v >= 43) {
                keepScreenOn = inputStream.readBoolean();
            }
            if (v >= 73) {
                debugMode = inputStream.readBoolean();
            }
            inputStream.close();
            byte[] record10 = recordStore.getRecord(10);
            inputStream = new DataInputStream(new ByteArrayInputStream(record10));
            showLabels = inputStream.readBoolean();
            if (v >= 35) {
                showNames = inputStream.readBoolean();
            }
            // Fixed sizes of 4 and 2 match what saveSettings writes and the default arrays.
            menuEnabled = new boolean[4];
            for (int i11 = 0; i11 < 4; i11++) {
                menuEnabled[i11] = inputStream.readBoolean();
            }
            toolEnabled = new boolean[2];
            for (int i12 = 0; i12 < 2; i12++) {
                toolEnabled[i12] = inputStream.readBoolean();
            }
            if (v >= 32) {
                autoZoom = inputStream.readBoolean();
            }
            // New flags start false. A record with fewer than 8 flags keeps the ones read and
            // leaves the rest false, without failing the load.
            tileSources.enabled = new boolean[8];
            try {
                for (int i13 = 0; i13 < 8; i13++) {
                    tileSources.enabled[i13] = inputStream.readBoolean();
                }
            } catch (Exception e3) {
            }
            inputStream.close();
            inputStream = null;
            try {
                if (v >= 68) {
                    byte[] record12 = recordStore.getRecord(12);
                    inputStream = new DataInputStream(new ByteArrayInputStream(record12));
                    // Tiles are restored only from the main store, with maps on and MIDP 2. In any
                    // other case visibleTiles keeps its current value. This must follow record 6,
                    // which sets savedTypeCount.
                    if (!fromBackup && mapsEnabled && hasMidp2) {
                        loadVisibleTiles(inputStream);
                    }
                }
            } catch (Exception e4) {
                Logger.logException(e4, false, "Error loading record #12");
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            inputStream = null;
            try {
                // Car tracking settings exist from format 64. A broken record is logged and does
                // not fail the load.
                if (v >= 64) {
                    byte[] record13 = recordStore.getRecord(13);
                    inputStream = new DataInputStream(new ByteArrayInputStream(record13));
                    carTracking = inputStream.readBoolean();
                    carUnitId = inputStream.readUTF();
                    carUser = inputStream.readUTF();
                    carPassword = inputStream.readUTF();
                    carServer = inputStream.readInt();
                    feedbackY = inputStream.readInt();
                }
            } catch (Exception e5) {
                Logger.logException(e5, false, "Error loading record #13");
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            inputStream = null;
            // Sends the proxy just loaded to the download thread.
            applyProxy();
            return true;
        } catch (Exception e6) {
            // First failure: load from the backup store. This call returns false whatever the
            // backup load yields, and recordStore stays on the backup store.
            if (!fromBackup) {
                Logger.logException(e6, false, "Error loading settings, loading from backup store.");
                openRecordStore("BK");
                loadSettingsRecords(true);
                return false;
            }
            Logger.logException(e6, false, "Error loading settings, loading defaults.");
            applyDefaults(false);
            applyProxy();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e7) {
                }
            }
        }
    }

    /**
     * Writes every setting into records 1 to 13 through one reused buffer, in the exact order the
     * readers expect. Format 82 is stored first. It returns true when all records were written. On
     * an exception it logs and returns false, and records already written keep their new contents.
     * skipTiles stores an empty tile record.
     */
    private static boolean saveSettings(boolean flag, boolean skipTiles) {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream outputStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(byteStream);
            // Must match the value loadSettings compares against. Otherwise every load sets
            // needsUpgrade.
            outputStream.writeInt(82);
            outputStream.writeUTF(localeCode);
            outputStream.writeUTF(userPassword);
            outputStream.writeUTF(mapVersionsString);
            // Each writeRecord call stores the buffer under one record number and then empties it
            // for the next record.
            writeRecord(outputStream, byteStream, 1);
            placeListScreen.saveEntries(outputStream);
            writeRecord(outputStream, byteStream, 2);
            outputStream.writeBoolean(useProxy);
            outputStream.writeBoolean(proxyAuthenticate);
            outputStream.writeUTF(proxySettings.label);
            outputStream.writeInt(proxySettings.position);
            outputStream.writeUTF(proxySettings.text);
            outputStream.writeUTF(proxySettings.hint);
            writeRecord(outputStream, byteStream, 3);
            outputStream.writeBoolean(wikimapiaEnabled);
            outputStream.writeBoolean(useGps);
            outputStream.writeInt(userId);
            outputStream.writeUTF(userGroup);
            outputStream.writeBoolean(followPosition);
            outputStream.writeInt(mapAlpha);
            outputStream.writeBoolean(showAltitude);
            outputStream.writeBoolean(showScale);
            outputStream.writeBoolean(showCompass);
            outputStream.writeInt(logLevel);
            outputStream.writeInt(trackInterval);
            outputStream.writeBoolean(trackerUseSsl);
            outputStream.writeBoolean(trackAlarm);
            outputStream.writeUTF(smsSenderFilter);
            outputStream.writeInt(smsActions);
            outputStream.writeBoolean(notifyEnabled);
            outputStream.writeInt(notifyDistance);
            outputStream.writeInt(notifyLimit);
            outputStream.writeInt(notifyCount);
            outputStream.writeInt(notifyIntervalSec);
            writeRecord(outputStream, byteStream, 4);
            outputStream.writeInt(cacheSizeKb);
            outputStream.writeBoolean(cacheOnStart);
            outputStream.writeBoolean(saveOnExit);
            outputStream.writeInt(refreshInterval);
            outputStream.writeBoolean(cacheOnFile);
            outputStream.writeUTF(cacheDir);
            outputStream.writeBoolean(offlineMode);
            // The reader treats any negative first int as "no position" and then skips the next
            // three ints. So lastPositionType must stay non-negative while lastPosition is set, or the
            // rest of record 5 is read out of step.
            if (lastPosition == null) {
                outputStream.writeInt(-1);
            } else {
                outputStream.writeInt(lastPositionType);
                outputStream.writeInt(lastPositionZoom);
                outputStream.writeInt(lastPosition.x);
                outputStream.writeInt(lastPosition.y);
            }
            outputStream.writeBoolean(mapsEnabled);
            outputStream.writeBoolean(mapsAllowed);
            outputStream.writeInt(loadState);
            outputStream.writeBoolean(waitOnStop);
            outputStream.writeUTF(connectionSuffix);
            writeRecord(outputStream, byteStream, 5);
            // Flags are written in rank order, with i as the rank and mapTypeIndexes[i] as its
            // list position. The reader undoes this.
            outputStream.writeInt(mapTypeCount);
            for (int i = 0; i < mapTypeCount; i++) {
                outputStream.writeBoolean(mapTypeEnabled[mapTypeIndexes[i]]);
            }
            outputStream.writeInt(customMapCount);
            for (int i2 = 0; i2 < customMapCount; i2++) {
                outputStream.writeUTF(tileNames[i2]);
                outputStream.writeUTF(tileUrls[i2]);
                outputStream.writeBoolean(tileEnabled[i2]);
            }
            writeRecord(outputStream, byteStream, 6);
            routeStore.save(outputStream);
            kmlScreen.save(outputStream);
            routeStore.writeRoutes(outputStream);
            writeRecord(outputStream, byteStream, 7);
            outputStream.writeInt(rotation);
            outputStream.writeBoolean(showLayerA);
            outputStream.writeBoolean(showLayerB);
            outputStream.writeBoolean(showLayerC);
            outputStream.writeBoolean(showLayerD);
            outputStream.writeBoolean(fullScreen);
            outputStream.writeBoolean(showLayerG);
            outputStream.writeInt(colorMode);
            outputStream.writeInt(colorDepth);
            outputStream.writeBoolean(showLayerH);
            outputStream.writeBoolean(showLayerI);
            outputStream.writeBoolean(showLayerJ);
            outputStream.writeBoolean(fonEnabled);
            outputStream.writeInt(gridSize);
            outputStream.writeBoolean(showGrid);
            outputStream.writeInt(coordFormat);
            writeRecord(outputStream, byteStream, 8);
            outputStream.writeUTF(trackerType);
            // Placeholder for the boolean that the reader skips from format 81.
            outputStream.writeBoolean(false);
            outputStream.writeInt(zoomLevel);
            outputStream.writeInt(zoomMax);
            outputStream.writeBoolean(showMyPosition);
            outputStream.writeBoolean(followMyPosition);
            outputStream.writeBoolean(trackingEnabled);
            outputStream.writeUTF(loginUser);
            outputStream.writeUTF(trackerId);
            outputStream.writeInt(refreshSeconds);
            outputStream.writeInt(refreshSecondsAlt);
            outputStream.writeInt(trackerMode);
            outputStream.writeInt(viewMode);
            outputStream.writeBoolean(keepScreenOn);
            outputStream.writeBoolean(debugMode);
            writeRecord(outputStream, byteStream, 9);
            outputStream.writeBoolean(showLabels);
            outputStream.writeBoolean(showNames);
            for (int i3 = 0; i3 < 4; i3++) {
                outputStream.writeBoolean(menuEnabled[i3]);
            }
            for (int i4 = 0; i4 < 2; i4++) {
                outputStream.writeBoolean(toolEnabled[i4]);
            }
            outputStream.writeBoolean(autoZoom);
            // tileSources.enabled must hold at least 8 entries, or this write throws and the save
            // fails.
            for (int i5 = 0; i5 < 8; i5++) {
                outputStream.writeBoolean(tileSources.enabled[i5]);
            }
            writeRecord(outputStream, byteStream, 10);
            // The language text follows only for non-English locales. loadSettings reads it only
            // when this locale matches record 1.
            outputStream.writeUTF(localeCode);
            if (!localeCode.equals("en_us")) {
                outputStream.writeUTF(Messages.serializeMessages());
            }
            writeRecord(outputStream, byteStream, 11);
            try {
                // When skipped, record 12 is written with zero bytes. deleteRecordStore sets
                // skipTiles for the backup store.
                if (skipTiles || !mapsEnabled || !hasMidp2) {
                    writeRecord(outputStream, byteStream, 12);
                } else {
                    saveVisibleTiles(outputStream);
                    writeRecord(outputStream, byteStream, 12);
                }
            } catch (Exception e) {
                // Fall back to an empty tile list
                byteStream.reset();
                outputStream.writeInt(0);
                writeRecord(outputStream, byteStream, 12);
            }
            outputStream.writeBoolean(carTracking);
            outputStream.writeUTF(carUnitId);
            outputStream.writeUTF(carUser);
            outputStream.writeUTF(carPassword);
            outputStream.writeInt(carServer);
            outputStream.writeInt(feedbackY);
            writeRecord(outputStream, byteStream, 13);
            // Reached only when all thirteen records were written. Close errors do not change the
            // result.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e2) {
                }
            }
            if (byteStream == null) {
                return true;
            }
            try {
                byteStream.close();
                return true;
            } catch (IOException e3) {
                return true;
            }
        } catch (Exception e4) {
            Logger.logException(e4, false, "Error saving settings to record store.");
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e5) {
                }
            }
            if (byteStream == null) {
                return false;
            }
            try {
                byteStream.close();
                return false;
            } catch (IOException e6) {
                return false;
            }
        } catch (Throwable th) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e7) {
                }
            }
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException e8) {
                }
            }
            throw th;
        }
    }

    /**
     * Reads a count and then, per tile, x, y, zoom, a type code and its data chunks. This is the
     * layout saveVisibleTiles writes. Coordinates are shifted left by 8 before the tile is built,
     * so a stored x of 5 becomes 1280.
     */
    private static void loadVisibleTiles(DataInputStream dataInputStream) throws IOException {
        int type;
        visibleTiles = new MapTile[dataInputStream.readInt()];
        for (int i2 = 0; i2 < visibleTiles.length; i2++) {
            int tileX = dataInputStream.readInt();
            int tileY = dataInputStream.readInt();
            int zoom = dataInputStream.readInt();
            int typeCode = dataInputStream.readInt();
            // No record 6 was read, so the saved list is taken to be the size of the current one.
            if (savedTypeCount <= 0) {
                savedTypeCount = mapTypeCount;
            }
            // Map the stored type code onto the current map type list
            if (savedTypeCount <= mapTypeCount) {
                // Built-in codes are ranks and are turned into positions. Custom codes move by the
                // change in count. Example: 20 saved and 22 now means code 21 becomes 23. With 22
                // saved and 20 now, code 21 names a type that no longer exists and becomes type 0.
                type = typeCode < savedTypeCount ? mapTypeIndexes[typeCode] : typeCode + (mapTypeCount - savedTypeCount);
            } else if (typeCode < mapTypeCount) {
                type = mapTypeIndexes[typeCode];
            } else if (typeCode < savedTypeCount) {
                type = 0;
            } else {
                type = typeCode + (mapTypeCount - savedTypeCount);
            }
            MapTile mapTile = new MapTile(tileX << 8, tileY << 8, zoom, type);
            int count = dataInputStream.readInt();
            // A negative count stands for a tile with no data, and its slot is left null. Each
            // chunk is read with its own length prefix.
            if (count >= 0) {
                byte[][] data = new byte[count][];
                for (int i8 = 0; i8 < count; i8++) {
                    int length = dataInputStream.readInt();
                    data[i8] = new byte[length];
                    if (length > 0) {
                        dataInputStream.readFully(data[i8], 0, length);
                    }
                }
                mapTile.data = data;
            } else {
                mapTile = null;
            }
            visibleTiles[i2] = mapTile;
        }
    }

    /**
     * Built-in tiles store their rank from mapTypeCodes, so a reorder of maps.txt does not change
     * what is loaded. Custom tiles store their list index. A tile with no first chunk or an empty
     * one is written with count -1.
     */
    private static void saveVisibleTiles(DataOutputStream dataOutputStream) throws IOException {
        if (visibleTiles == null) {
            dataOutputStream.writeInt(0);
            return;
        }
        dataOutputStream.writeInt(visibleTiles.length);
        try {
            for (int i2 = 0; i2 < visibleTiles.length; i2++) {
                MapTile mapTile = visibleTiles[i2];
                dataOutputStream.writeInt(mapTile.tileX);
                dataOutputStream.writeInt(mapTile.tileY);
                dataOutputStream.writeInt(mapTile.zoom);
                if (mapTile.index < mapTypeCount) {
                    dataOutputStream.writeInt(mapTypeCodes[mapTile.index]);
                } else {
                    dataOutputStream.writeInt(mapTile.index);
                }
                if (mapTile.data == null || mapTile.data.length == 0 || mapTile.data[0] == null || mapTile.data[0].length == 0) {
                    dataOutputStream.writeInt(-1);
                } else {
                    dataOutputStream.writeInt(mapTile.data.length);
                    for (int i3 = 0; i3 < mapTile.data.length; i3++) {
                        dataOutputStream.writeInt(mapTile.data[i3].length);
                        dataOutputStream.write(mapTile.data[i3], 0, mapTile.data[i3].length);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e, false, "Error saving visible map tiles");
            // saveSettings then writes an empty tile list, not the count and part of the tiles.
            throw new IOException(e.toString());
        }
    }

    /**
     * setRecord replaces an existing record. A missing ID makes addRecord append a new one, which
     * gets the next free ID. A new store therefore gets records 1 to 13 only when they are written
     * in that order, as saveSettings does.
     */
    private static void writeRecord(DataOutputStream dataOutputStream, ByteArrayOutputStream byteArrayOutputStream, int i) throws IOException, RecordStoreException {
        dataOutputStream.flush();
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            recordStore.setRecord(i, byteArray, 0, byteArray.length);
        } catch (InvalidRecordIDException e) {
            recordStore.addRecord(byteArray, 0, byteArray.length);
        }
        byteArrayOutputStream.reset();
    }

    /**
     * Deletes the named store, creates it again and fills it from the current settings. A missing
     * store is not an error. The store is closed at the end, so recordStore is null afterwards.
     * The backup store is saved without tile images.
     */
    public static void deleteRecordStore(String str) {
        try {
            RecordStore.deleteRecordStore(new StringBuffer().append("DaltaLio").append(str).toString());
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e2) {
            Logger.logException(e2, false, "Error deleting record store");
        }
        openRecordStore(str);
        saveSettings(false, str.equals("BK"));
        closeRecordStoreQuietly();
    }

    /**
     * Colour mode 0 gives an offset of 8, and any other mode gives 0.
     */
    public static int getGridOffset() {
        return colorMode != 0 ? 0 : 8;
    }

    public static int getTrackerType(String str) {
        if (str.startsWith("btspp://")) {
            return 0;
        }
        if (str.startsWith("comm:")) {
            return 1;
        }
        if (str.equals("Internal")) {
            return 2;
        }
        if (str.equals("TCP")) {
            return 3;
        }
        return -1;
    }

    /**
     * Needs a user name or a tracker id. With both empty nothing is sent and loginCaller stays
     * null. The request is queued on the download thread, and loginCaller blocks any second
     * request until handleLogin clears it.
     */
    public static void login(Object obj) {
        if (loginCaller != null) {
            return;
        }
        if (loginUser.length() != 0 || trackerId.length() != 0) {
            loginCaller = obj;
            StringBuffer stringBuffer = new StringBuffer("http://www.gmap-track.com/api?v=1.05");
            stringBuffer.append("&out=xml&m=login&user=");
            stringBuffer.append(StringUtil2.urlEncode(loginUser));
            stringBuffer.append("&tid=");
            stringBuffer.append(StringUtil2.urlEncode(trackerId));
            downloader.enqueueUrl(stringBuffer.toString());
        }
    }

    /**
     * Success means the reply body has no isError="yes" marker. On success sessionId receives the
     * server text. loginCaller is always cleared so the next login can start.
     */
    public static void handleLogin(byte[] response) {
        // Kept as the logged message when there is no reply or the reply cannot be parsed.
        String message = "Error connecting to gmap-track.com";
        boolean succeeded = false;
        try {
            if (response != null) {
                String body = StringUtil2.extractValue(StringUtil2.bytesToString(response), "gmaptrack", false, false);
                succeeded = body.indexOf("isError=\"yes\"") < 0;
                message = StringUtil2.extractValue(body, "text", false, false);
            }
        } catch (Exception e) {
            Logger.logException(e, false, "Error processing login response");
        }
        if (response == null || !succeeded) {
            Logger.error(new StringBuffer().append("Error logging in to tracking server: ").append(message).toString());
            // A failure schedules task 3 only while loginPending is set. clearLoginState sets it
            // again.
            if (loginPending) {
                loginPending = false;
                PlaceListScreen.appController.scheduleTask(3);
            }
        } else {
            sessionId = message;
            // A caller that is not the position tracker gets work only when it is the friends
            // screen, which is then queued for download.
            if (PlaceListScreen.appController.gpsMenu == null || loginCaller != PlaceListScreen.appController.gpsMenu.tracker) {
                if (loginCaller == friendsScreen) {
                    downloader.enqueue(friendsScreen);
                }
            } else {
                // Wake the thread that is waiting for the login to finish
                PlaceListScreen.appController.gpsMenu.tracker.responseReady = true;
                synchronized (PlaceListScreen.appController.gpsMenu.tracker) {
                    PlaceListScreen.appController.gpsMenu.tracker.notify();
                }
            }
        }
        loginCaller = null;
    }

    /**
     * Forgets the session. loginPending is set, so the next failed login again schedules its
     * follow-up task.
     */
    public static void clearLoginState() {
        sessionId = null;
        loginPending = true;
    }

    /**
     * Never returns null, which makes the result safe to show or concatenate. A missing property
     * gives the text "(null)".
     */
    public static String getPropertyOrNull(String str) {
        String propertyOrNull = System.getProperty(str);
        return propertyOrNull == null ? "(null)" : propertyOrNull;
    }

    /**
     * Does nothing before detectCapabilities has created the download thread. Otherwise the proxy
     * is passed only while useProxy is set, and null clears it.
     */
    public static void applyProxy() {
        if (downloader != null) {
            downloader.setProxy(useProxy ? proxySettings : null);
        }
    }

    /**
     * Asks both threads to stop, the task runner first. Only when waitOnStop is set does it wait
     * for each one to end, and an interrupt just ends that wait.
     */
    public static void shutdownThreads() {
        if (taskRunner != null) {
            taskRunner.shutdown();
            if (waitOnStop) {
                try {
                    taskRunner.join();
                } catch (InterruptedException e) {
                }
            }
        }
        if (downloader != null) {
            downloader.shutdown();
            if (waitOnStop) {
                try {
                    downloader.join();
                } catch (InterruptedException e2) {
                }
            }
        }
    }

    public static int fontSize() {
        return Font.SIZE_SMALL;
    }

    public static void setScreenSize(int i, int i2) {
        // Odd rotation values swap the axes. Example: rotation 1 with (240, 320) gives width
        // 320 and height 240, so the halves are 160 and 120.
        screenWidth = (rotation & 1) == 0 ? i : i2;
        screenHeight = (rotation & 1) == 0 ? i2 : i;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }
}
