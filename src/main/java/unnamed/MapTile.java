/*
 * A map tile identified by column, row, zoom and source index, built from coordinates 256 times
 * finer. It serves three roles over the same coordinates. As a cache entry it has a key and an
 * estimated size. As a download request its key is one tile URL or several joined by '|'. As a
 * data sink it stores or clears the received bytes and then passes itself to the static
 * tileListener. isInView tells whether the tile overlaps the screen around a view point, and
 * loadImages must run before unavailableTileImage is used.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class MapTile extends TileCoords implements TrackingUrls, CacheEntry, DataSink {

  /**
   * Quadkey letters, indexed at each level by 2 * (y bit) + (x bit).
   */
  private static final char[] quadKeyChars = new char[] { 'q', 'r', 't', 's' };

  /**
   * Shared generator for picking among numbered servers in buildTileUrl.
   */
  private static final Random random = new Random();
  public static Image unavailableTileImage;

  public byte[][] data;

  public static MapCanvas tileListener;

  /**
   * A sign-keeping shift divides the coordinates by 256, so x = 1000 gives tileX 3.
   */
  public MapTile(int x, int y, int zoom, int index) {
    super(x >> 8, y >> 8, zoom, index);
  }

  public static void loadImages() throws IOException {
    unavailableTileImage = Image.createImage("/res/images/tile-na.png");
  }

  /**
   * Key format is tileX,tileY,zoom,index, e.g. "3,5,15,2".
   */
  public final String getCacheKey() {
    StringBuffer url = new StringBuffer();
    url.append(tileX);
    url.append(',');
    url.append(tileY);
    url.append(',');
    url.append(zoom);
    url.append(',');
    url.append(index);
    return url.toString();
  }

  public final String getUrl() {
    return buildUrl(index);
  }

  private String buildUrl(int source) {
    int sizeInTiles = 1 << (17 - zoom);
    int x = tileX & sizeInTiles - 1;
    StringBuffer url = new StringBuffer();
    if (source == 17 || source == 2 || source == 12) {
      url.append(buildUrl(source - 1));
      url.append('|');
    } else if (source == 4) {
      url.append(buildUrl(1));
      url.append('|');
    } else if (source == 14) {
      url.append(buildUrl(13));
      url.append('|');
    }

    url.append("daltalio://");
    url.append(source);
    url.append(',');
    url.append(17 - zoom);
    url.append(',');
    url.append(x);
    url.append(',');
    url.append(tileY);
    return url.toString();
  }

  public final String getKey() {
    return buildTileUrl(index, true);
  }

  /**
   * The loop makes a second pass only when source 9 is asked for above zoom 6, and that pass uses
   * source 5 with no additional layers. Otherwise it ends after building the primary URL once.
   */
  private String buildTileUrl(int source, boolean additional) {
    int x;
    int[] addSources;
    String primaryUrl;
    while (true) {
      int sizeInTiles = 1 << (17 - zoom);
      x = tileX & sizeInTiles - 1;
      primaryUrl = null;
      addSources = new int[0];

      if (additional && SettingsManager.tileSources != null) {
        // When the first active extra source is below 8 and not 1, TileSources builds the primary
        // URL from it and the built-in switch is skipped.
        addSources = SettingsManager.tileSources.findActiveSources(x, tileY, zoom);
        if (addSources.length > 0 && addSources[0] < 8 && addSources[0] != 1) {
          primaryUrl = TileSources.buildTileUrl(x, tileY, zoom, source, addSources[0]);
        }
      }
      if (primaryUrl != null) {
        break;
      }

      StringBuffer url = new StringBuffer();
      if (source >= SettingsManager.mapTypeCount) {
        // Custom tile source
        String path = SettingsManager.tileUrls[source - SettingsManager.mapTypeCount];
        url.append(path);
        url.append(path.indexOf('?') < 0 ? '?' : '&');
        // Paths containing "kh" take a quadkey with one letter per level, most significant bit
        // first. Example at zoom 15 (two levels) with x = 1 and tileY = 2: the high bits give
        // index 2, 't', and the low bits give index 1, 'r', so the query gets t=ttr.
        if (path.indexOf("kh") >= 0) {
          url.append("t=t");
          for (int i = 17 - zoom - 1; i >= 0; i--) {
            // Append quadkey char
            url.append(quadKeyChars[(((tileY >> i) & 1) << 1) + ((x >> i) & 1)]);
          }
        } else {
          url.append("x=");
          url.append(x);
          url.append("&y=");
          url.append(tileY);
          url.append("&zoom=");
          url.append(zoom);
        }
      } else {
        // Built-in tile source
        String version = SettingsManager.mapVersions[source];

        switch (source) {
          case 20:
          case 21: {
            url.append(source == 20 ? "http://tile.openstreetmap.org/" : "http://tah.openstreetmap.org/Tiles/tile/");
            url.append(17 - zoom);
            url.append('/');
            url.append(x);
            url.append('/');
            url.append(tileY);
            url.append(".png");
            break;
          }

          case 22: {
            url.append("http://tile.openaerialmap.org/tiles/?v=mgm&layer=openaerialmap-900913");
            url.append("&x=");
            url.append(x);
            url.append("&y=");
            url.append(tileY);
            url.append("&zoom=");
            url.append(zoom);
            break;
          }

          // Source 14 prepends the source 13 URL and falls into case 12. There the source 11
          // prepend is guarded by source == 12, so 14 does not also receive it.
          case 14:
            url.append(buildTileUrl(13, false));
            url.append('|');
          case 12:
            if (source == 12) {
              url.append(buildTileUrl(11, false));
              url.append('|');
            }
          case 10:
          case 11:
          case 13:
            // The server digit ((x + tileY) & 3) + 1 lies in 1..4. Column and row are shifted by
            // half the world width so they count from the middle: at zoom 15 half is 2, so x = 1
            // becomes -1.
            url.append((zoom > 6) ? "http://mapstatic" : "http://mapcache");
            url.append(((x + tileY) & 3) + 1);
            url.append(source == 10 ? ".ask.com/map" :
              source == 12 || source == 14 ? ".ask.com/mapt" :
              source == 13 ? ".ask.com/phy" : ".ask.com/sat");
            url.append('/');
            url.append(zoom + 2);
            url.append('/');
            url.append(x - (1 << (17 - zoom) >> 1));
            url.append('/');
            url.append(tileY - (1 << (17 - zoom) >> 1));
            url.append("?partner=");
            url.append("&tc=");
            url.append(version);
            break;

          case 9: {
            if (zoom > 6) {
              // Above zoom 6 retry as source 5, without additional layers
              additional = false;
              source = 5;
              continue;
            }
            // The server number 1..4 comes from the low bits of row and column, and the quadkey is
            // written as digits 0..3.
            int server = 1 + (((tileY & 1) << 1) + (x & 1));
            url.append("http://imak");
            url.append(server);
            url.append(".maplink3.com.br/maps.aspx?v=");
            for (int i = 17 - zoom - 1; i >= 0; i--) {
              // Append quadkey digit
              url.append(((tileY >> i) & 1) * 2 + ((x >> i) & 1));
            }
            url.append("$t&call=");
            url.append(version);
            break;
          }

          case 15:
          case 16:
          case 17:
          case 18:
          case 19: {
            // These indexes get a plain path of column, row, zoom and source, with no host.
            url.append("N/A/");
            url.append(x);
            url.append('/');
            url.append(tileY);
            url.append('/');
            url.append(zoom);
            url.append('/');
            url.append(source);
            break;
          }

          case 5:
          case 6:
          case 7:
          case 8: {
            url.append("http://");
            // Source 7 uses 'h', 6 uses 'a', and 5 and 8 use 'r'. Sources 6 and 7 fetch JPEG, 5
            // and 8 fetch PNG, and 8 also adds hill shading.
            char dir = source == 7 ? 'h' : source == 6 ? 'a' : 'r';
            url.append(dir);
            url.append(((tileY & 1) << 1) + (x & 1));
            url.append(".ortho.tiles.virtualearth.net/tiles/");
            url.append(dir);
            for (int i = 17 - zoom - 1; i >= 0; i--) {
              // Append quadkey digit
              url.append(((tileY >> i) & 1) * 2 + ((x >> i) & 1));
            }
            url.append(source != 7 && source != 6 ? ".png" : ".jpeg");
            url.append("?g=");
            url.append(version);
            if (source == 8) {url.append("&shading=hill");}
            break;
          }

          // Sources 2 and 4 prepend the source 1 URL and then share the code of 0, 1 and 3.
          case 2:
          case 4:
            url.append(buildTileUrl(1, false));
            url.append('|');
          case 0:
          case 1:
          case 3: {
            // Pick one of three servers
            if (source == 0 || source == 1 || source == 2)
              url.append("http://maps" + (random.nextInt(3) + 1));

            // Only sources 3 and 4 carry a full host in their string; the others follow the random
            // server prefix, and source 1 takes the last option.
            url.append(
              source == 0 ? ".yimg.com/hx/tl?.intl=en&r=1" :
              source == 2 ? ".yimg.com/hx/tl?t=h&.intl=en&r=1" :
              source == 3 ? "http://maps.yimg.com/hw/tile?imgtype=png&locale=en&yimgv=1.2" :
              source == 4 ? "http://maps.yimg.com/hw/tile?imgtype=png&t=p" :
              ".yimg.com/ae/ximg?t=a&s=256&.intl=en&r=1");
            url.append("&v=");
            url.append(version);
            url.append("&x=");
            url.append(x);
            url.append("&y=");
            // The row is flipped around the middle of the world: at zoom 15 half is 2, so tileY 0
            // becomes 1 and tileY 1 becomes 0.
            url.append((1 << (17 - zoom) >> 1) - 1 - tileY);
            url.append("&z=");
            // Sources 0 to 2 send 18 - zoom as the level, while the others send zoom + 1.
            if (source == 0 || source == 1 || source == 2) {url.append(18 - zoom);}
            else {url.append(zoom + 1);}
            break;
          }

          // A built-in index that matches no case leaves the primary URL empty.
          default:
            break;
        }
      }

      primaryUrl = url.toString();
      break;
    }

    // Append additional tile sources (if any)
    for (int i = 0; i < addSources.length; i++) {
      // Every active extra source is appended, including one already used as primary. The pass
      // after a source 9 retry has none.
      String addUrl = '|' + TileSources.buildTileUrl(x, tileY, zoom, source, addSources[i]);
      // An empty URL from TileSources leaves only the separator, of length 1, and is skipped.
      if (addUrl.length() > 1) {
        primaryUrl = primaryUrl + addUrl;
      }
    }

    return primaryUrl;
  }

  /**
   * Size is the total length of all non-null arrays plus a fixed 100, so a tile without data
   * counts as 100.
   */
  public final long getSize() {
    long size = 0;
    if (data != null) {
      for (int i = 0; i < data.length; i++) {
        if (data[i] != null) {
          size += data[i].length;
        }
      }
    }
    return size + 100;
  }

  /**
   * Both setData and close notify the listener, so it sees the tile when bytes arrive and again
   * when data is cleared to null.
   */
  public final void setData(byte[][] data_) {
    data = data_;
    if (tileListener != null) {
      tileListener.addTile(this);
    }
  }

  public final void close() {
    data = null;
    if (tileListener != null) {
      tileListener.addTile(this);
    }
  }

  public final boolean isInView(TileCoords point) {
    if (index != point.index || zoom != point.zoom) {
      return false;
    }
    // These are the tile's left and top edges in screen pixels: tile position times 256, minus the
    // view point, plus the screen center. Example: tileX 3, point.tileX 1000 and centerX 120 give
    // 768 - 1000 + 120 = -112.
    int x = (tileX << 8) - point.tileX + SettingsManager.centerX;
    int y = (tileY << 8) - point.tileY + SettingsManager.centerY;
    int xs, ys = xs = 256;
    // A tile counts as visible while any part of its 256-pixel square can reach the screen, so
    // edges from -256 up to just below the screen size pass; -112 is in range.
    return (x >= -xs && y >= -ys && x < SettingsManager.screenWidth && y < SettingsManager.screenHeight);
  }
}
