// Stand-in for the Siemens device API (com.siemens.mp.io.File): the phone's file system, replaced by
// plain files named relative to the working folder.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
  private static final Vector handles = new Vector();

  /** The file's length, or -1 when there is no such file. */
  public static int exists(String name) {
    java.io.File file = new java.io.File(name);
    return file.isFile() ? (int) file.length() : -1;
  }

  /** Opens the file for reading and returns its handle. */
  public int open(String name) throws IOException {
    synchronized (handles) {
      handles.addElement(new RandomAccessFile(name, "r"));
      return handles.size() - 1;
    }
  }

  /** Reads up to length bytes into buffer at offset; returns how many were read, 0 at the end. */
  public int read(int handle, byte[] buffer, int offset, int length) throws IOException {
    RandomAccessFile file = (RandomAccessFile) handles.elementAt(handle);
    int done = 0;
    for (int n; done < length && (n = file.read(buffer, offset + done, length - done)) > 0; ) {
      done += n;
    }
    return done;
  }

  public int close(int handle) throws IOException {
    ((RandomAccessFile) handles.elementAt(handle)).close();
    return 0;
  }
}
