/*
 * Keeps a fixed number of slots of map tiles that are in view. Depending on
 * SettingsManager.keepImageData, each slot holds either a decoded Image or the tile's raw byte
 * pieces. put finds or fills a slot, and on each call it first frees the slots whose tiles have
 * left the view. find and getEntries read the valid slots, and draw places one slot's picture at
 * its screen offset. decode is the one place images are built; it hands its result back through
 * pendingImage, which the caller reads and then clears. Only one of the two picture arrays exists
 * at a time, chosen when resize runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache
implements TrackingUrls
{
  /**
   * Output of decode; draw and put read it and null it straight after, so it does not outlive one
   * call.
   */
  private Image pendingImage = null;
  /**
   * Used only while a multi-piece tile is composed in decode, and nulled at its end.
   */
  private Image buffer = null;
  /**
   * Parallel slot arrays: valid and keys mark which slots hold a tile, and images or imageData
   * holds that tile's picture.
   */
  private Image[] images;
  private byte[][][] imageData;
  private MapTile[] keys;
  private boolean[] valid;
  /**
   * Number of slots; every array is sized to it by resize.
   */
  private int size;
  private MapCanvas context;
  private Graphics pendingGraphics;
  
  public ImageCache(MapCanvas mapContext, int imageCacheSize)
  {
    context = mapContext;
    // On the first call size is still 0, so nothing is copied and all slots start empty.
    resize(imageCacheSize, true);
  }
  
  /**
   * Tile coordinates are shifted left by 8 (multiplied by 256 pixels), then the view point is
   * subtracted and the screen center added; for example tileX 3, viewPoint.tileX 700 and centerX
   * 120 give dx 768 - 700 + 120 = 188.
   */
  public final void draw(Graphics g, int idx, TileCoords viewPoint)
  {
    int tileX = ((TileCoords)keys[idx]).tileX;
    int offset = viewPoint.tileX;
    int dx = (tileX << 8) - offset;
    int gridOffsetX = SettingsManager.centerX;
    dx += gridOffsetX;
    
    int tileY = keys[idx].tileY;
    int offsetY = viewPoint.tileY;
    int dy = (tileY << 8) - offsetY;
    int gridOffsetY = SettingsManager.centerY;
    dy += gridOffsetY;
    
    boolean keepData = SettingsManager.keepImageData;
    // With raw data kept, the tile is decoded again on each draw and the image is dropped once
    // drawn.
    if (keepData)
    {
      int tileIndex = keys[idx].index;
      byte[][] data = imageData[idx];
      decode(tileIndex, data);
      g.drawImage(pendingImage, dx, dy, Graphics.TOP | Graphics.LEFT);
      pendingImage = null;
    }
    else
    {
      Image displayImage = images[idx];
      // A slot with no image draws the shared unavailable tile instead.
      if (displayImage == null) {
        displayImage = MapTile.unavailableTileImage;
      }
      g.drawImage(displayImage, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Returns the valid tiles still in view, in slot order, as a new array; the array is empty when
   * there are none.
   */
  public final MapTile[] getEntries()
  {
    Vector visible = new Vector();
    for (int i = 0; i < size; i++)
    {
      boolean isValid = true;
      if (valid[i] == isValid)
      {
        MapTile key = keys[i];
        if (key != null)
        {
          key = keys[i];
          isValid = key.isInView(context.viewPoint);
          if (isValid) {
            visible.addElement(key);
          }
        }
      }
    }
    MapTile[] result = new MapTile[visible.size()];
    visible.copyInto(result);
    return result;
  }
  
  /**
   * Linear scan over valid slots only; returns -1 when the tile is absent.
   */
  public final int find(MapTile key)
  {
    for (int i = 0; i < size; i++) {
      if ((valid[i] == true) && (keys[i].equals(key))) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Returns the slot index, or -1 when the tile is out of view or no slot is free.
   */
  public final int put(MapTile tile)
  {
    boolean inView = tile.isInView(context.viewPoint);
    if (!inView) {
      return -1;
    }
    MapTile k = tile;
    ImageCache cache = this;
    int result = -1;
    // Look for the tile and drop entries that are no longer in view
    for (int i = 0; i < cache.size; i++)
    {
      boolean isSlotUsed = true;
      if (cache.valid[i] == isSlotUsed)
      {
        MapTile tileKeys = cache.keys[i];
        if (tileKeys.equals(k))
        {
          result = i;
        }
        else
        {
          tileKeys = cache.keys[i];
          boolean isVisible = tileKeys.isInView(cache.context.viewPoint);
          if (!isVisible)
          {
            // Freeing here, before the free-slot search below, lets tiles that scrolled away give
            // up their slots to the new tile.
            cache.valid[i] = false;
            cache.keys[i] = null;
            boolean b1 = SettingsManager.keepImageData;
            if (b1) {
              cache.imageData[i] = null;
            } else {
              cache.images[i] = null;
            }
          }
        }
      }
    }
    // A tile that is already cached is returned as is, without decoding it again.
    if (result >= 0) {
      return result;
    }
    pendingImage = null;
    boolean keepData = SettingsManager.keepImageData;
    // Without kept data the image is decoded once here and stored in the slot; with kept data,
    // decoding waits until draw.
    if (!keepData)
    {
      byte[][] d = tile.data;
      int arg = tile.index;
      decode(arg, d);
    }
    for (int i = 0; i < size; i++) {
      if ((valid[i] == false) || (tile.equals(keys[i])))
      {
        valid[i] = true;
        keys[i] = tile;
        
        boolean keepData2 = SettingsManager.keepImageData;
        if (keepData2) {
          imageData[i] = tile.data;
        } else {
          images[i] = pendingImage;
        }
        pendingImage = null;
        return i;
      }
    }
    // Reached only when every slot holds a visible tile other than this one.
    Logger.error("Screen cache full, tried to add " + tile.getCacheKey());
    return -1;
  }
  
  /**
   * Reallocates every slot array to newSize. The picture array kept is chosen by keepImageData at
   * call time, and the other one is set to null. Old contents up to the smaller size are copied
   * only when allocateImages is false and the old size was above 0. For example, shrinking from 9
   * to 6 with allocateImages false keeps slots 0 to 5 and drops 6 to 8.
   */
  public final void resize(int newSize, boolean allocateImages)
  {
    int minSize = Math.min(size, newSize);
    size = newSize;
    boolean preserveArrays = (allocateImages == false) && (minSize > 0);
    
    Image[] oldImages = images;
    Image[] oldImages2 = oldImages;
    byte[][][] oldImageData = imageData;
    byte[][][] oldImageData2 = oldImageData;
    if (SettingsManager.keepImageData)
    {
      images = null;
      imageData = new byte[size][][];
      if (preserveArrays) {
        for (int i = 0; i < minSize; i++) {
          imageData[i] = oldImageData2[i];
        }
      }
    }
    else
    {
      imageData = null;
      images = new Image[size];
      if (preserveArrays) {
        System.arraycopy(oldImages2, 0, images, 0, minSize);
      }
    }
    boolean[] oldValid = valid;
    boolean[] oldValid2 = oldValid;
    valid = new boolean[size];
    if (preserveArrays) {
      System.arraycopy(oldValid2, 0, valid, 0, minSize);
    }
    MapTile[] oldKeys = keys;
    MapTile[] oldKeys2 = oldKeys;
    keys = new MapTile[size];
    if (preserveArrays) {
      System.arraycopy(oldKeys2, 0, keys, 0, minSize);
    }
  }
  
  // Builds pendingImage from one image or from several layered on a 256x256 buffer
  private void decode(int lineOffset, byte[][] lineBuffer)
  {
    try
    {
      // A missing or empty first piece goes straight to the fallback in the catch below.
      if ((lineBuffer == null) || (lineBuffer.length == 0) || (lineBuffer[0] == null) || (lineBuffer[0].length == 0)) {
        throw new Exception("No image data (download error)");
      }
      int imagesToLoad = 1;
      int len = lineBuffer.length;
      int imagesToMerge = imagesToLoad;
      // A single piece is decoded directly; several pieces are drawn in order onto one new 256x256
      // image, later ones over earlier ones.
      if (len != imagesToMerge)
      {
        imagesToLoad = 1;
        int size = lineBuffer.length;
        int count = imagesToLoad;
        if (size <= count) {
          throw new Exception("No image data (download error)");
        }
        buffer = Image.createImage(256, 256);
        Image buf = buffer;
        pendingGraphics = buf.getGraphics();
        for (int i = 0; i < lineBuffer.length; i++)
        {
          try
          {
            byte[] pieceData = lineBuffer[i];
            int pieceLen = lineBuffer[i].length;
            Image pieceImage = Image.createImage(pieceData, 0, pieceLen);
            pendingGraphics.drawImage(pieceImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          }
          catch (Exception e)
          {
            // A bad first piece fails the whole tile, while a bad later piece is skipped and the
            // layers already drawn stay.
            if (i == 0) {
              throw e;
            }
          }
        }
        pendingImage = buffer;
      }
      else
      {
        byte[] data = lineBuffer[0];
        int dataLen = lineBuffer[0].length;
        Image image = Image.createImage(data, 0, dataLen);
        pendingImage = image;
      }
    }
    catch (Exception e)
    {
      // Any caught failure yields the unavailable image, so pendingImage is set whenever decode
      // returns normally.
      Logger.logException(e, false, "Invalid image data");
      Image fallback = MapTile.unavailableTileImage;
      pendingImage = fallback;
    }
    // Drops the buffer references, so the composed image is held only through pendingImage.
    pendingGraphics = null;
    buffer = null;
  }
}
