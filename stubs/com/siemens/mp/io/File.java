// Stand-in for Siemens' com.siemens.mp.io.File: files by drive path ("c:/maps/a.kml") in
// MicroEmulator's file system folder (~/.microemulator/filesystem), where drive "c:" is the folder
// c/ that its standard FileConnection shows as the root c/. Opened files are read through descriptors.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import org.microemu.cldc.file.FileSystemFileConnection;

public class File
{
    private final Vector open = new Vector(); // descriptor -> RandomAccessFile, null once closed

    /** 0 when path exists, otherwise -1. */
    public static int exists(String path)
    {
        return local(path).exists() ? 0 : -1;
    }

    /** Whether path is a folder. */
    public static boolean isDirectory(String path)
    {
        return local(path).isDirectory();
    }

    /** The full paths of a folder's entries, folders ending in '/'; null if path is no folder. */
    public static String[] list(String path)
    {
        java.io.File[] files = local(path).listFiles();
        if (files == null)
        {
            return null;
        }
        String folder = path.endsWith("/") ? path : path + "/";
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            names[i] = folder + files[i].getName() + (files[i].isDirectory() ? "/" : "");
        }
        return names;
    }

    /** A descriptor for reading the file, or -1 if there is no such file. */
    public int open(String path) throws IOException
    {
        java.io.File file = local(path);
        if (!file.isFile())
        {
            return -1;
        }
        open.addElement(new RandomAccessFile(file, "r"));
        return open.size() - 1;
    }

    public int length(int fd) throws IOException
    {
        return (int) file(fd).length();
    }

    /** The number of bytes read, or -1 at the end of the file. */
    public int read(int fd, byte[] buffer, int offset, int length) throws IOException
    {
        return file(fd).read(buffer, offset, length);
    }

    public void close(int fd) throws IOException
    {
        file(fd).close();
        open.setElementAt(null, fd);
    }

    private RandomAccessFile file(int fd) throws IOException
    {
        RandomAccessFile file = fd >= 0 && fd < open.size() ? (RandomAccessFile) open.elementAt(fd) : null;
        if (file == null)
        {
            throw new IOException("Bad file descriptor " + fd);
        }
        return file;
    }

    /** "c:/maps/a.kml" is c/maps/a.kml in MicroEmulator's file system folder. */
    private static java.io.File local(String path)
    {
        int colon = path.indexOf(':');
        String relative = colon < 0 ? path : path.substring(0, colon).toLowerCase() + path.substring(colon + 1);
        return new java.io.File(FileSystemFileConnection.getRoot(null), relative);
    }
}
