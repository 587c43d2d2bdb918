package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Storage cache. Reads tiles (in both supported formats). Holds the map type,
 * center point, and zoom level from the storage configuration file.
 */
public final class DiskCache implements TrackingUrls, Runnable {
  /** Whether caching is disabled (no storage cache present). */
  public boolean disabled;

  /** Storage cache version. */
  private int version;

  /** Cache format (0 = .mgm, 1 = MapCruncher). */
  private int format = 0;

  /** Number of tiles per slippy cache file. */
  private int tilesPerFile = 32;

  /** Number of hash directories. */
  private int hashSize = 97;

  /** MapCruncher cache base file extension. */
  private String extension = ".png";
  

  /** Bit shifts from tile coordinates to file coordinates. */
  private int shiftX, shiftY;

  /** Center point from storage configuration file. */
  public GeoPoint center;

  /** Center zoom level from storage configuration file. */
  public int centerZoom;

  /** Selected map type from storage configuration file. */
  public int mapTypeIndex;
  

  /** Reader for storage files. */
  private FileBrowser browser;

  /** Configuration file contents. */
  private byte[] config;

  /** Error message if cache load fails. */
  private String error;

  /** Whether cache load has completed. */
  private boolean loaded;
  

  /**
   * Constructor.
   */
  public DiskCache(FileBrowser browser) {
    this.browser = browser;
  }

  /**
   * Reads the cache configuration file and signals the waiting loader.
   */
  public void run() {
    error = null;
    config = null;
    if (error == null) {
      try {
        // The read runs on the loader thread. Any failure marks the cache disabled and leaves an
        // error message, which load() rethrows.
        config = browser.readBytes("file:///" +
                                   SettingsManager.cacheDir +
                                   "/cache.conf");
      } catch (Exception e) {
        // cache config file not found, cache is disabled
        disabled = true;
        error = "Storage configuration file (" +
                SettingsManager.cacheDir + "/cache.conf) does not exist.";
      }
    }

    // Notify waiter that loading process is complete
    synchronized (this) {
      // loaded is set under the lock before notify. A load() that has not reached its wait yet
      // then sees it and skips waiting, so the signal is not lost.
      loaded = true;
      notify();
    }
  }

  /**
   * Load cache configuration file (blocking).
   *
   * @throws  Exception  if an error occurs while loading the cache
   */
  public void load() throws Exception {
    // Trim slashes from storage path
    if (SettingsManager.cacheDir != null) {
      while (SettingsManager.cacheDir.endsWith("/")) {
        SettingsManager.cacheDir = SettingsManager.
                                          cacheDir.
                                          substring(0, SettingsManager.
                                              cacheDir.length() - 1);
      }
      while (SettingsManager.cacheDir.startsWith("/")) {
        SettingsManager.cacheDir =
            SettingsManager.cacheDir.substring(1);
      }
    }

    // Start the loader thread
    error = null;
    // A failure of an earlier load no longer counts; this one sets the flag again if it fails.
    disabled = false;
    // Reset before registering, so a completion from an earlier load cannot let this call skip the
    // wait.
    loaded = false;
    SettingsManager.taskRunner.post(this);

    // Wait for loading to complete
    synchronized (this) {
      // The check covers a loader that finished before this block was entered. Without it, wait()
      // would block with nothing left to notify.
      if (!loaded) {
        try {
          wait();
        } catch (InterruptedException e) {
          // ignore
        }
      }
    }
    
    // Report any error
    if (error != null) {
      // run() has already set disabled when this error exists.
      throw new Exception(error);
    }
    
    try {
      // Load cache configuration file
      String[] lines = StringUtil2.split(StringUtil2.bytesToString(config),
                                         '\n');
      for (int i = 0; i < lines.length; ++i) {
        // Parse the line
        String line = lines[i].trim();
        // Splits at the first '=' only, so values may contain '='. Lines without one are ignored.
        String[] parts = StringUtil2.splitLimit(line, '=', 2);
        if (parts.length != 2) {
          continue;
        }
        // Keys are case-insensitive. Empty values are skipped, so the defaults stay in force.
        String token = parts[0].trim().toLowerCase();
        String value = parts[1].trim();
        if (value.length() == 0) {
          continue;
        }

        // Cache version
        if (token.equals("version")) {
          this.version = Integer.parseInt(value);

        // MapCruncher format
        } else if (token.equals("format")) {
          if (value.toLowerCase().startsWith("mapcrunch")) {
            this.format = 1;
          } else {
            this.format = 0;
          }

        // MapCruncher file extension
        } else if (token.equals("mapcrunchext")) {
          // The leading dot is optional in the file: "png" and ".png" both give ".png". The value
          // is never empty here.
          if (value.charAt(0) == '.') {
            value = value.substring(1);
          }
          this.extension = "." + value;

        // Slippy tiles per file
        } else if (token.equals("tiles_per_file")) {
          int n = Integer.parseInt(value);
          // n & -n == n holds only for powers of two. For example, 32 is accepted and 24 is
          // rejected (24 & -24 is 8). Rejected values keep the previous setting.
          if ((n > 0) && ((n & -n) == n)) {
            this.tilesPerFile = n;
          }

        // Slippy hash size
        } else if (token.equals("hash_size")) {
          int n = Integer.parseInt(value);
          // Only 1 to 99 is accepted; other values keep the previous setting.
          if ((n > 0) && (n < 100)) {
            this.hashSize = n;
          }

        // Initial map position
        } else if (token.equals("center")) {
          // Field order is lat, lng, zoom, map type name. Fewer than four fields throws, which
          // disables the cache below.
          String[] parts2 = StringUtil2.split(value, ',');
          int lng = StringUtil2.parseFixed(parts2[1], 6);
          int lat = StringUtil2.parseFixed(parts2[0], 6);
          int zoom = Integer.parseInt(parts2[2]);
          int type = -1;
          // Built-in names are matched first, then custom names with spaces turned into
          // underscores. This is the same naming readTile uses for directory names.
          for (int j = 0; j < SettingsManager.mapTypeCount; ++j) {
            if (SettingsManager.tileHosts[j].equals(parts2[3])) {
              type = j;
              break;
            }
          }
          if (type < 0) {
            for (int j = 0; j < SettingsManager.customMapCount; ++j) {
              String name = StringUtil2.replace(SettingsManager.tileNames[j],
                                               " ", "_");
              if (name.equals(parts2[3])) {
                type = SettingsManager.mapTypeCount + j;
                break;
              }
            }
          }
          if (type < 0) {
            throw new Exception("Invalid map type");
          }
          this.center = new GeoPoint(lng, lat);
          // The file's zoom is inverted here. For example, zoom 5 in the file gives centerZoom 12.
          this.centerZoom = 17 - zoom;
          this.mapTypeIndex = type;
        }
      }
    } catch (Exception e) {
      // caching disabled
      disabled = true;
      // Any parse error, including an unknown map type, disables the cache before propagating.
      throw e;
    }
    // MapCruncher always means one tile per file with no hashing. Without a center line it falls
    // back to (0,0), zoom 16, type 0.
    if (format == 1) {
      tilesPerFile = 1;
      hashSize = 1;
      if (center == null) {
        center = new GeoPoint(0, 0);
        centerZoom = 16;
        mapTypeIndex = 0;
      }
    } else if (version == 2) {
      tilesPerFile = 1;
    } else if (tilesPerFile > 1) {
      hashSize = 1;
    }
    if (version >= 3) {
      if (format == 1) {
        Logger.debug("Using MapCruncher tiles");
      }
      Logger.debug("Storage uses " + tilesPerFile + " tile(s) per file");
      if (hashSize > 1) {
        Logger.debug("Tile hash size is " + hashSize);
      } else {
        Logger.debug("Tile hashing is disabled");
      }
    }
    
    // Split log2(tiles per file) into x and y shifts
    int temp = 0;
    // Computes log2 of tilesPerFile, then splits it with x taking the odd bit. For example, 32
    // gives 5, so shiftX 3 and shiftY 2, an 8 by 4 block per file. One tile gives 0 and 0.
    int n = tilesPerFile;
    while (n > 1) {
      n >>= 1;
      ++temp;
    }
    shiftX = (temp + (temp & 1)) >> 1;
    shiftY = temp >> 1;
  }

  /**
   * Collect the configuration into a hashtable.
   *
   * @return  configuration fields and values in a hashtable
   */
  public Hashtable toHashtable() {
    Hashtable hash = new Hashtable();
    hash.put("version", Integer.toString(version));
    hash.put("format", Integer.toString(format));
    hash.put("tiles", Integer.toString(tilesPerFile));
    hash.put("hashsize", Integer.toString(hashSize));
    hash.put("center", GeoPoint.toText(center) + ", " +
                       centerZoom + ", " + mapTypeIndex);
    return hash;
  }

  /**
   * Read a tile from cache.
   *
   * @param   name  cache path to parse
   * @return  tile file contents
   * @throws  Exception  if some error occurs reading the file
   */
  public byte[] readTile(String name) throws Exception {
    if (disabled) {
      throw new Exception("Local storage disabled (not found)");
    }

    // Parse coordinates and info
    int tempTPF = version;
    // Only version 2, or version 3 and up with one tile per file, reads whole files. Lower
    // versions always go through the indexed lookup, even with one tile per file.
    boolean tile = ((tempTPF == 2) || ((tempTPF > 2) && (tilesPerFile == 1)));
    // Everything after the 11-character "daltalio://" prefix must be "type,zoom,x,y".
    String[] parts = StringUtil2.split(name.substring(11), ',');
    int mapTypeIdx = Integer.parseInt(parts[0]);
    int zoom = Integer.parseInt(parts[1]);
    int x = Integer.parseInt(parts[2]);
    int y = Integer.parseInt(parts[3]);

    // Build basic file URL
    StringBuffer urlBuf = new StringBuffer();
    urlBuf.append("file:///");
    urlBuf.append(SettingsManager.cacheDir);
    urlBuf.append('/');

    // MapCruncher format
    if (format == 1) {
      // Only read if map type matches
      if (mapTypeIdx != mapTypeIndex) {
        // A MapCruncher store holds a single map type, so any other type is refused.
        throw new Exception("File not read");
      }

      // Append path bits to URL
      for (int i = zoom - 1; i >= 0; --i) {
        // One digit per zoom level, from the most significant bit down, each 2*ybit + xbit. For
        // example, zoom 2 with x=1, y=2 gives "21". Zoom 0 gives the extension alone.
        int xb = (x >> i) & 1;
        int yb = (y >> i) & 1;
        urlBuf.append((yb << 1) + xb);
      }

      // Append extension and read file
      urlBuf.append(extension);
      return browser.readBytes(urlBuf.toString());

    // Slippy format
    } else {
      // Build directory name
      if (mapTypeIdx < SettingsManager.mapTypeCount) {
        // Directory is the map type name, then '_' and the zoom.
        urlBuf.append(SettingsManager.tileHosts[mapTypeIdx]);
      } else {
        urlBuf.append(StringUtil2.replace(SettingsManager.
            tileNames[mapTypeIdx - SettingsManager.mapTypeCount], " ", "_"));
      }
      urlBuf.append('_');
      urlBuf.append(zoom);

      // Append hash if needed
      urlBuf.append('/');
      if (hashSize > 1) {
        // Hash is (x*256 + y) mod hashSize. For example, x=3, y=5 with 97 gives 773 % 97 = 94.
        int hash = (int) (((long) x << 8) + y) % hashSize;
        urlBuf.append(hash);
        urlBuf.append('/');
      }

      // Build filename
      urlBuf.append(tile ? x : (x >> shiftX));
      urlBuf.append('_');
      urlBuf.append(tile ? y : (y >> shiftY));

      // Finish building URL
      urlBuf.append(".mgm");
      String url = urlBuf.toString();

      // Read a single-tile file
      if (tile) {
        return browser.readBytes(url);

      // Lookup and read tile from a slippy-cache file
      } else {
        // Load file
        Logger.debug("Loading from " + url);
        StreamConnection conn = null;
        InputStream in = null;
        try {
          conn = (StreamConnection) Connector.open(url, Connector.READ);
          in = conn.openInputStream();

          // Read the index header
          int headerBytes = 2 + 6 * tilesPerFile;
          byte[] header = new byte[headerBytes];
          int sofar = 0;
          long rc = 0;
          // read may return fewer bytes than asked. This loops until the header is full or the
          // stream ends; a short header leaves trailing zeros.
          while ((sofar < headerBytes) && (rc >= 0)) {
            rc = in.read(header, sofar, headerBytes - sofar);
            if (rc > 0) {
              sofar += rc;
            }
          }

          // Read # of tiles in file
          int tiles = (StringUtil2.unsignedByte(header[0]) << 8) +
                      StringUtil2.unsignedByte(header[1]);

          // Compute our tile's relative coordinates
          int relX = x & ((1 << shiftX) - 1);
          int relY = y & ((1 << shiftY) - 1);

          // Scan the index for our tile's coordinates
          int open = -1;
          int close = -1;
          for (int i = 0; i < tiles * 6; i += 6) {
            // Header bytes are signed, so the +256 form matches relative coordinates 128 to 255.
            if (((header[i + 2] == relX) || (header[i + 2] + 256 == relX)) &&
                ((header[i + 3] == relY) || (header[i + 3] + 256 == relY))) {
              // Extract our offset and size
              close = (StringUtil2.unsignedByte(header[i + 4]) << 24) +
                      (StringUtil2.unsignedByte(header[i + 5]) << 16) +
                      (StringUtil2.unsignedByte(header[i + 6]) << 8) +
                      StringUtil2.unsignedByte(header[i + 7]);

              // Offset range starts with start of first image
              if (i == 0) {
                // The first tile begins right after the full fixed-size header.
                open = headerBytes;

              // Offset range starts with end of previous image
              } else {
                // Bytes i-2 to i+1 hold the previous entry's end offset, which is where this tile
                // begins.
                open = (StringUtil2.unsignedByte(header[i - 2]) << 24) +
                       (StringUtil2.unsignedByte(header[i - 1]) << 16) +
                       (StringUtil2.unsignedByte(header[i]) << 8) +
                       StringUtil2.unsignedByte(header[i + 1]);
              }

              break;
            }
          }
          // open stays -1 when no entry matches.
          if (open < 0) {
            throw new Exception("Tile not found");
          }

          // Skip to offset
          StringUtil2.skipFully(in, open - headerBytes);

          // Read in the image data
          sofar = 0;
          rc = 0;
          byte[] rx = new byte[close - open];
          // Reads in chunks of at most 4096 bytes. An early end of stream leaves the rest of the
          // array zero.
          while ((sofar < rx.length) && (rc >= 0)) {
            rc = in.read(rx,
                         sofar,
                         (rx.length - sofar > 4096) ? 4096 : rx.length - sofar);
            if (rc > 0) {
              sofar += rc;
            }
          }
          return rx;
        } finally {
          // The stream is closed before the connection. Close errors are swallowed so they neither
          // replace the returned tile nor mask the original exception.
          if (in != null) {
            try {
              in.close();
            } catch (IOException ioe) {
              // ignore
            }
          }
          if (conn != null) {
            try {
              conn.close();
            } catch (IOException ioe) {
              // ignore
            }
          }
        }
      }
    }
  }
}
