/*
 * Lists file system folders through the JSR-75 FileConnection API into the inherited fileList, and
 * reads whole files into byte arrays. When currentPath is null, scan shows the roots. Otherwise it
 * shows the entries of currentPath behind a parent entry. In matchMode 3 it lists only folders,
 * and when an entry is named pattern it passes the current folder, without its trailing slash, to
 * onPathChosen and stops. An IOException leaves either method as the same exception, thrown
 * unchecked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class Jsr75FileBrowser
  extends FileBrowser
{
  public final void scan()
  {
    FileConnection connection = null;
    try
    {
      if (currentPath == null)
      {
        Enumeration roots = FileSystemRegistry.listRoots();
        StringUtil2.clearList(fileList);
        while (roots.hasMoreElements())
        {
          String path = (String)roots.nextElement();
          // Roots get a trailing slash so they look like folder entries; a root listed as "C:" is
          // shown as "C:/".
          if (!path.endsWith("/"))
          {
            StringBuffer pathBuilder = new StringBuffer();
            String str1 = pathBuilder.append(path).append('/').toString();
            path = str1;
          }
          fileList.append(path, null);
        }
        return;
      }
      StringBuffer urlBuilder = new StringBuffer();
      String connectionUrl = urlBuilder.append("file:///").append(currentPath).toString();
      
      connection = (FileConnection)Connector.open(connectionUrl, Connector.READ);
      StringUtil2.clearList(fileList);
      // The parent entry is always first, even in an empty folder.
      fileList.append("../", null);
      
      Enumeration items = connection.list();
      while (items.hasMoreElements())
      {
        String p = (String)items.nextElement();
        // Starts before the last character so a folder's own trailing slash is not taken as the
        // separator; "a/b/" scans back to index 1 and yields "b/".
        int idx = p.length() - 2;
        for (;;)
        {
          if ((idx < 0) || (p.charAt(idx) == '/')) {
            break;
          }
          idx--;
        }
        if (idx >= 0) {
          p = p.substring(idx + 1);
        }
        String basename = p;
        boolean isDirEntry = p.endsWith("/");
        
        // In this mode only directories are listed and a matching entry picks the current directory
        int dirMode = 3;
        if ((matchMode != dirMode) || (isDirEntry))
        {
          fileList.append(p, null);
          if (isDirEntry) {
            // Folders are compared without their slash, while files, listed or not, are compared
            // by their full name.
            basename = p.substring(0, p.length() - 1);
          }
        }
        if ((matchMode == dirMode) && (basename.equals(pattern)))
        {
          // The last character of currentPath is dropped here, so currentPath has to end with a
          // slash for the result to be a folder path.
          String path = currentPath.substring(0, currentPath.length() - 1);
          // Returns at once, so the remaining entries are neither listed nor checked.
          onPathChosen(path);
          return;
        }
      }
    }
    catch (IOException e)
    {
      throw rethrowUnchecked(e);
    }
    finally
    {
      // The folder is closed however the listing ends: at a match, at its end or on an error.
      if (connection != null) {
        try
        {
          connection.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /**
   * path is a full connection URL, unlike the relative currentPath used by scan; the array is
   * sized by fileSize.
   */
  public final byte[] readBytes(String path)
  {
    try
    {
      Logger.debug("Loading " + path);
      InputStream stream = null;
      FileConnection conn = null;
      try
      {
        conn = (FileConnection)Connector.open(path, Connector.READ);
        int size = (int)conn.fileSize();
        byte[] data = new byte[size];
        stream = conn.openInputStream();
        int total = 0;
        int chunk = 0;
        // Loops because read may return fewer bytes than asked for; if the stream ends early, the
        // unread tail of the array stays zero.
        while ((total != size) && (chunk != -1))
        {
          chunk = stream.read(data, total, size - total);
          if (chunk > 0) {
            total += chunk;
          }
        }
        return data;
      }
      finally
      {
        // The stream is closed before its connection, and close errors are ignored so they do not
        // replace the result or the exception already thrown.
        if (stream != null) {
          try
          {
            stream.close();
          }
          catch (IOException e) {}
        }
        if (conn != null) {
          try
          {
            conn.close();
          }
          catch (IOException e) {}
        }
      }
    }
    catch (IOException e)
    {
      throw rethrowUnchecked(e);
    }
  }
  
  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
