// Stand-in for Motorola's com.motorola.io.FileConnection: the members the app calls on a file or
// folder opened with Connector.open("file:///<root>/<path>"). Nothing on this phone returns one:
// MicroEmulator opens file:// URLs as the standard javax.microedition.io.file.FileConnection.
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;

public interface FileConnection extends javax.microedition.io.Connection
{
    /** The entries of a folder, folders ending in '/'. */
    String[] list() throws IOException;

    long fileSize() throws IOException;

    InputStream openInputStream() throws IOException;
}
