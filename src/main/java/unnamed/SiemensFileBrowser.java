/*
 * Lists folders and files for the FileBrowser base through the Siemens file API and reads whole
 * files into byte arrays. scan fills fileList with drive roots when no path is set, and otherwise
 * with "../" plus the folder's entries. readBytes opens a path, reads it in chunks and closes the
 * handle it opened.
 */
package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;

public class SiemensFileBrowser extends FileBrowser
{
    public final void scan() throws Exception
    {
        if (this.currentPath == null) {
            // Fixed candidate roots; only those that exist as directories are listed, and a root
            // whose check throws is skipped.
            String[] drives = new String[] {"a:/", "c:/", "e:/", "0:/", "1:/", "2:/", "3:/", "4:/"};

            StringUtil2.clearList(this.fileList);
            for (int i = 0; i < drives.length; i++) {
                try {
                    String drive = drives[i];
                    boolean exists = (File.exists(drive) >= 0 && File.isDirectory(drive));
                    if (exists) {
                         this.fileList.append(drives[i], null);
                    }
                } catch(Exception e) {}
            }
            return;
        }

        String[] files = File.list(this.currentPath);
        // A null listing is treated as an error rather than as an empty folder.
        if (files == null) {
            throw new Exception("Can't list folder " + this.currentPath);
        }

        StringUtil2.clearList(this.fileList);
        this.fileList.append("../", null);
        
        for (int i = 0; i < files.length; i++) {
            int j;
            
            String f = files[i];
            
            // The search starts one character before the end so that a directory's trailing slash
            // is kept: "a:/x/dir/" becomes "dir/" and "a:/x/y.txt" becomes "y.txt".
            for (j = f.length() - 2; j >= 0 && f.charAt(j) != '/'; j--) {}
            
            if (j >= 0) {
                f = f.substring(j + 1);
            }
            
            boolean isDir = File.isDirectory(this.currentPath + f);
            
            if (isDir && !f.endsWith("/")) {
                f = f + '/';
            }

            String matchString = f;
            // In match mode 3 only directories are listed, and any entry whose name, without a
            // directory's slash, equals pattern chooses the current folder with its trailing slash
            // removed and stops the scan.
            if (this.matchMode != 3 || isDir) {
                this.fileList.append(f, null);
                if (isDir) {
                    matchString = f.substring(0, f.length() - 1);
                }
            }

            if ((this.matchMode == 3) && (matchString.equals(this.pattern))) {
                this.onPathChosen(this.currentPath.substring(0, this.currentPath.length() - 1));
                return;
            }
        }
    }

    public final byte[] readBytes(String path) throws Exception
    {
        Logger.debug("Loading " + path);
        File file = new File();
        int fd = -1;
        
        if (path.startsWith("file:///")) {
            path = path.substring(8);
        }

        try {
            if ((fd = file.open(path)) < 0) {
                throw new Exception("File does not exist");
            }

            int size = file.length(fd);
            byte[] result = new byte[size];
            int bytesRead = 0, totalBytesRead = 0;

            // Each call reads at most 4096 bytes, stopping when size is reached or a read returns
            // a negative value; the array is returned at full size even if reading stopped early.
            while (totalBytesRead < size && bytesRead >= 0) {
                bytesRead = file.read(fd, result, totalBytesRead, size - totalBytesRead > 4096 ? 4096 : size - totalBytesRead);
                
                if (bytesRead > 0) {
                    totalBytesRead += bytesRead;
                }
            }

            return result;
        } finally {
            if (fd >= 0) {
                try { 
                    file.close(fd); 
                } catch(IOException ioEx) {}
            }
        }
    }
}
