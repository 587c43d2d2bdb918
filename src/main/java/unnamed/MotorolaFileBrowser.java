/*
 * Fills the browser's list with file-system entries through the Motorola file API and reads whole
 * files into memory. scan lists the roots when no folder is current, and otherwise lists the
 * current folder behind a "../" entry. In matchMode 3, scan shows only folders and stops at the
 * first entry whose name equals pattern, handing the current folder to onPathChosen. readBytes is
 * separate and takes a full file URL.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class MotorolaFileBrowser extends FileBrowser
{
    public final void scan() throws IOException
    {
        if(super.currentPath == null)
        {
            String[] roots = FileSystemRegistry.listRoots();
            StringUtil2.clearList(super.fileList);
            for(int i = 0; i < roots.length; i++)
            {
                // Each root is given a trailing '/', so it reads like a folder entry in the list.
                if(!roots[i].endsWith("/"))
                {
                    String s = roots[i];
                    roots[i] = new StringBuffer(String.valueOf(s)).append('/').toString();
                }
                super.fileList.append(roots[i], null);
            }

        }
        else
        {
            FileConnection connection = null;
            connection = (FileConnection)Connector.open(
                new StringBuffer("file:///").append(super.currentPath).toString(), Connector.READ);
            // The folder is closed however the listing ends: at a match, at its end or on an error.
            try
            {
                StringUtil2.clearList(super.fileList);
                super.fileList.append("../", null);
                String items[] = connection.list();
                for(int i = 0; i < items.length; i++)
                {
                    String fileName;
                    // Starting at length-2 skips a folder's own trailing '/', so "a/b/" keeps "b/"
                    // rather than becoming empty.
                    int j = (fileName = items[i]).length() - 2;
                    for(; j >= 0 && fileName.charAt(j) != '/'; j--) ;
                    if(j >= 0)
                    {
                        fileName = fileName.substring(j + 1);
                    }
                    String currentPart = fileName;
                    boolean isDirectory = fileName.endsWith("/");
                    // In matchMode 3 plain files are left out of the list but still compared with
                    // pattern below.
                    if(super.matchMode != 3 || isDirectory)
                    {
                        super.fileList.append(fileName, null);
                        if(isDirectory)
                        {
                            // A folder is compared without its slash, so entry "maps/" matches
                            // pattern "maps".
                            currentPart = fileName.substring(0, fileName.length() - 1);
                        }
                    }
                    if(super.matchMode == 3 && currentPart.equals(super.pattern))
                    {
                        // Passes currentPath minus its last character, so "e:/maps/" becomes
                        // "e:/maps".
                        onPathChosen(super.currentPath.substring(0, super.currentPath.length() - 1));
                        return;
                    }
                }
            }
            finally
            {
                connection.close();
            }
        }
    }

    public final byte[] readBytes(String path) throws IOException
    {
        Logger.debug(new StringBuffer("Loading ").append(path).toString());
        FileConnection connection = null;
        InputStream inputStream = null;

        try
        {
            connection = (FileConnection)Connector.open(path, Connector.READ);

            // The array is sized once from the reported length, which is cast to int.
            int fileSize = (int)connection.fileSize();
            byte[] data = new byte[fileSize];
            inputStream = connection.openInputStream();
            int bytesRead = 0;
            int totalBytesRead = 0;

            // A read returning 0 only repeats the loop; -1 ends it early and leaves the unread
            // tail as zeros.
            while(totalBytesRead != fileSize && bytesRead != -1)
            {
                bytesRead = inputStream.read(data, totalBytesRead, fileSize - totalBytesRead);
                if(bytesRead > 0)
                {
                    totalBytesRead += bytesRead;
                }

            }

            return data;
        }
        finally
        {
            // Close failures are ignored, so they never replace the returned data or an exception
            // already thrown.
            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch(IOException e1)
                {
                }
            }

            if(connection != null)
            {
                try
                {
                    connection.close();
                }
                catch(IOException e)
                {
                }
            }

        }
    }
}
