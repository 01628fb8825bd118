/*
 * Byte stream over a trail held in several files, adding per-file and whole-trail positions and
 * sizes, the current file name, and jumps to the first file, the last file, or a named file and
 * offset.
 */
package oracle.goldengate.trail.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class GGInputStream extends InputStream {
  
  public abstract long getPosition() throws IOException;
  
  public abstract long getFullPosition() throws IOException;
  
  public abstract String getFileName();
  
  public abstract void gotoFileAndPosition(String fileName, long position) throws IOException;
  
  public abstract long getCurrentSize() throws IOException;
  
  public abstract long getFullSize() throws IOException;
  
  public abstract long gotoFirst() throws IOException;
  
  public abstract long gotoLast() throws IOException;

}
