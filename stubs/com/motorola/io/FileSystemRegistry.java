// Stand-in for Motorola's com.motorola.io.FileSystemRegistry: the roots are the folders of
// MicroEmulator's file system folder (~/.microemulator/filesystem: c/, e/), the same ones its
// standard FileConnection shows.
package com.motorola.io;

import java.io.File;
import java.util.Arrays;

import org.microemu.cldc.file.FileSystemFileConnection;

public class FileSystemRegistry
{
    public static String[] listRoots()
    {
        File[] files = FileSystemFileConnection.getRoot(null).listFiles(File::isDirectory);
        String[] roots = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            roots[i] = files[i].getName() + "/";
        }
        Arrays.sort(roots);
        return roots;
    }
}
