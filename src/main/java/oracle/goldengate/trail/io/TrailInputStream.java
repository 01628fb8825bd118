/*
 * Presents every file in one directory whose name starts with the trail prefix as a single
 * readable stream. A TreeMap keyed by file name holds one open FileInputStream per file, so name
 * order is file order, and _currentStream is the file that reads and positions act on. Each lookup
 * of the first, last, next or previous name first rescans the directory, so files added while
 * reading are picked up. available() moves to the next file once the current one is drained,
 * read(byte[],int,int) relies on that to cross files, and _skip crosses at most one file boundary
 * per call.
 */
package oracle.goldengate.trail.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrailInputStream extends GGInputStream {

  private static final Logger logger = LoggerFactory.getLogger(TrailInputStream.class);

  /**
   * Directory scanned for trail files; set once by the constructor.
   */
  private String _trailLocation;

  /**
   * Name prefix: a file belongs to the trail when its name starts with this text.
   */
  private String _trailName;

  /**
   * Maps file name to its open FileInputStream, sorted by name; this order drives the first, last,
   * next and previous lookups.
   */
  private SortedMap _inputStreams = new TreeMap();

  /**
   * Stream of the file that reads, skips and positions apply to; _setCurrentStream keeps it in
   * step with _currentTrail.
   */
  private FileInputStream _currentStream;

  /**
   * Map key of the current file, also returned by getFileName.
   */
  private String _currentTrail;

  /**
   * Accepts directory entries by name prefix alone, so any file starting with the prefix is
   * treated as part of the trail.
   */
  private class TrailNameFilter implements FilenameFilter {

    private String _trailName;

    public TrailNameFilter(String trailName) {
      this._trailName = trailName;
    }

    public boolean accept(File dir, String name) {
      return name.startsWith(_trailName);
    }

  }
  
  /**
   * Rescans the directory, opening streams for new matching files and dropping entries whose files
   * are gone, closing their streams but the current one. Existing streams are kept, so their
   * positions survive a refresh. Errors, including a missing directory, are logged rather than
   * thrown.
   */
  private void _refreshStreamList() {
    File trailDir = new File(_trailLocation);
    File[] trailFiles = trailDir.listFiles(new TrailNameFilter(_trailName));
    List trailFileNames = new ArrayList();
    FileInputStream fis;
    try {
      for (int i = 0; i < trailFiles.length; i++) {
        if (_inputStreams.get(trailFiles[i].getName()) == null) {
          fis = new FileInputStream(trailFiles[i]);
          logger.debug("Added TrailFile: " + trailFiles[i].getName());
          _inputStreams.put(trailFiles[i].getName(), fis);
        }
        trailFileNames.add(trailFiles[i].getName());
      }
      List toRemove = new ArrayList();
      Iterator it = _inputStreams.keySet().iterator();
      while (it.hasNext()) {
        String trailName = (String) it.next();
        if (!trailFileNames.contains(trailName)) {
          toRemove.add(trailName);
        }
      }
      it = toRemove.iterator();
      while (it.hasNext()) {
        String trailName = (String) it.next();
        InputStream removed = (InputStream) _inputStreams.remove(trailName);
        if (removed != _currentStream) removed.close();
        logger.debug("Removed TrailFile: " + trailName);
      }
    } catch (Exception e) {
      logger.error("Exception Refreshing Streamlist: " + e);
      e.printStackTrace();
    }
  }

  /**
   * Scans the directory and makes the first file by name current at offset 0. With no matching
   * file the map is empty, and firstKey throws NoSuchElementException out of the constructor.
   */
  public TrailInputStream(String trailLocation, String trailName) {
    super();
    _trailLocation = trailLocation;
    _trailName = trailName;
    logger.info("Initializing TrailInputStream: " + "dir=" + trailLocation + " Trail=" + trailName);
    _setFirstStreamCurrent(); 
  }

  private FileInputStream _getTrailInputStream(String trailName) {
    return (FileInputStream) _inputStreams.get(trailName);
  }
  
  private void _setCurrentStream() {
    _currentStream = _getTrailInputStream(_currentTrail);
    logger.info("Current Trail File is now: "+_currentTrail);
  }

  private String _getFirstTrailName() {
    _refreshStreamList();
    return (String) _inputStreams.firstKey();
  }
  
  private void _setFirstStreamCurrent() {
    _currentTrail = _getFirstTrailName();
    _setCurrentStream();
  }

  /**
   * Returns the name after currName in map order after a rescan, or currName itself when it is the
   * last name or absent. Callers detect that there is no next file by that equality. Example: with
   * keys a and b, a gives b and b gives b.
   */
  private String _getNextTrailName(String currName) {
    _refreshStreamList();
    String newName = currName;
    Iterator it = _inputStreams.keySet().iterator();
    while (it.hasNext()) {
      String trailName = (String) it.next();
      if (currName.equals(trailName) && it.hasNext()) {
        newName = (String) it.next();
        break;
      }
    }
    return newName;
  }
  
  private void _setNextStreamCurrent() {
    _currentTrail = _getNextTrailName(_currentTrail);
    _setCurrentStream();
  }
  
  /**
   * Mirror of _getNextTrailName: returns the name before currName, or currName itself when it is
   * first or absent. With keys a and b, b gives a and a gives a.
   */
  private String _getPreviousTrailName(String currName) {
    _refreshStreamList();
    Iterator it = _inputStreams.keySet().iterator();
    String newName = currName;
    String prevTrailName = null;
    while (it.hasNext()) {
      String trailName = (String) it.next();
      if (currName.equals(trailName) && prevTrailName != null) {
        newName = prevTrailName;
        break;
      }
      prevTrailName = trailName;
    }
    return newName;
  }
  
  private void _setPreviousStreamCurrent() {
    _currentTrail = _getPreviousTrailName(_currentTrail);
    _setCurrentStream();
  }

  private String _getLastTrailName() {
    _refreshStreamList();
    return (String) _inputStreams.lastKey();
  }
  
  private void _setLastStreamCurrent() {
    _currentTrail = _getLastTrailName();
    _setCurrentStream();
  }
  
  /**
   * Reports the bytes left in the current file, first moving to the next file when the current one
   * is drained and the next holds data. Example: the current file is at its end and the next holds
   * 500 bytes, so the next becomes current and 500 is returned. With no next file, the current
   * file's own count, 0, is returned.
   */
  public int available() throws IOException {
    if(_currentStream.available()<=0){
      //Probably reached putative end of this file, but there might be others coming.
      String nextTrail = _getNextTrailName(_currentTrail);
      if(_currentTrail.equals(nextTrail)){
        //No more trails coming
        return _currentStream.available();
      } else {
        FileInputStream nextStream = _getTrailInputStream(nextTrail);
        if(nextStream != null) {
          // The next file's channel is rewound to 0 so that, once it becomes current, reading
          // starts at its first byte.
          nextStream.getChannel().position(0);
          if(nextStream.available() > 0){
            //Next stream has data to be consumed.
            if ( _currentStream.available() <=0 ) {
              //Current stream is exhausted. Move on to the next stream.
              _setNextStreamCurrent();
            }
          }
        }
        return _currentStream.available();
      }
    } else {
      return _currentStream.available();
    }
  }

  public void close() throws IOException {
    Iterator it = _inputStreams.entrySet().iterator();
    InputStream aStream;
    while(it.hasNext()){
      aStream = (InputStream) ((Map.Entry)it.next()).getValue();
      aStream.close();
    }
    logger.debug("TrailInputStream Closed");
  }

  public synchronized void mark(int readlimit) {
    logger.debug("TrailInputStream Mark: " + readlimit);
    _currentStream.mark(readlimit);
  }

  /**
   * Answers for the current FileInputStream only; mark and reset also act on that one stream, so a
   * mark does not carry over to another file.
   */
  public boolean markSupported() {
    return _currentStream.markSupported();
  }

  /**
   * A successful read returns len and leaves the channel at the old position plus len. When fewer
   * than len bytes are left the old position is restored and available() may switch to the next
   * file. The read is repeated only if that then reports at least len bytes; else it returns -1.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int retryCount = 0;
    long position = 0;
    while(retryCount < 2){
      try{
        position = _currentStream.getChannel().position();
        // A short read, including -1 at the end of the file, is handled in the catch block as a
        // possible file switch.
        if(_currentStream.read(b, off, len) < len){
          throw new Exception("Switch trails");
        } else {
          _currentStream.getChannel().position(position + len);
          break;
        }
      } catch (Exception e){
        // Rewinding undoes the partial read. available() switches files only when the current one
        // has no bytes left, so the read continues in the next file only when it began exactly at
        // the end of the current one.
        _currentStream.getChannel().position(position);
        int avail = available();
        if (avail >= len) retryCount++; //Try again
        else return -1;
      }
    }
    return len;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public synchronized void reset() throws IOException {
    logger.debug("TrailInputStream Reset");
    _currentStream.reset();
  }

  public long skip(long n) throws IOException {
    return _skip(n, false, false);
  }
  
  /**
   * Moves n bytes relative to the current offset, or to the start of the first file or the end of
   * the last when first or last is set. Returns n, except 0 when the move is clamped at the start
   * of the first file or the end of the last one.
   */
  private long _skip(long n, boolean first, boolean last) throws IOException {
    FileChannel fc = _currentStream.getChannel();
    long currentPosition = fc.position();
    long bytesSkipped = n;
    logger.debug("Skip " + n + " bytes requested");
    logger.debug("Position of trail: " + _currentTrail + " was " + currentPosition);
    long newPosition = currentPosition + n;
    // In every branch that changes file, the stream being left is first rewound to 0, so a later
    // return to that file starts at its first byte.
    if(first){
      //Move to start of first trail file.
      _currentStream.getChannel().position(0);
      _setFirstStreamCurrent();
      fc = _currentStream.getChannel();
      newPosition = 0;
    } else if (last){
      //Move to end of the last trail file.
      _currentStream.getChannel().position(0);
      _setLastStreamCurrent();
      fc = _currentStream.getChannel();
      newPosition = fc.size();
    } else {
      //No special requests
      //Proceed normally
      long lastPosition = fc.size();
      if (newPosition < 0) {
        //Skip to need a backward movement in the trails
        String prevTrail = _getPreviousTrailName(_currentTrail);
        if (_currentTrail.equals(prevTrail)) {
          //There is no previous trail
          //Move to absolute start of current
          newPosition = 0;
          bytesSkipped = 0;
        } else {
          _currentStream.getChannel().position(0);
          _setPreviousStreamCurrent();
          fc = _currentStream.getChannel();
          currentPosition = fc.size();
          // The negative remainder is taken back from the end of the previous file. Example: at
          // offset 10, skipping -30 gives -20, and with a previous file of 1000 bytes the new
          // offset is 980.
          newPosition = currentPosition + newPosition;
        }
      } else if (newPosition > lastPosition) {
        //requires a forward movement in the trails
        String nextTrail = _getNextTrailName(_currentTrail);
        if (_currentTrail.equals(nextTrail)) {
          //There is no next trail
          //Move to absolute end of current
          newPosition = lastPosition;
          bytesSkipped = 0;
        } else {
          _currentStream.getChannel().position(0);
          _setNextStreamCurrent();
          fc = _currentStream.getChannel();
          // The overshoot past the current file's end becomes the offset in the next file.
          // Example: at 900 in a 1000-byte file, skipping 300 gives 1200, so the next file is
          // entered at 200.
          newPosition = newPosition - lastPosition;
        }
      }
    }
    fc.position(newPosition);
    currentPosition = fc.position();
    logger.debug("Position of trail: " + _currentTrail + " is now " + currentPosition);
    return bytesSkipped;
  }

  /**
   * Reads one byte; on -1 it asks available() to move to the next file and reads once more, which
   * again gives -1 when no next file holds data.
   */
  public int read() throws IOException {
    int value = _currentStream.read();
    if(value==-1){
      if(available()!=0){
        value=_currentStream.read();
      }
    }
    return value;
  }

  /**
   * Formats the directory, a backslash and the file name, then offset/size, such as 40/1000; any
   * failure yields null.
   */
  public String toString() {
    try {
      return _trailLocation + "\\" + _currentTrail
          + ":" + _currentStream.getChannel().position()
          + "/" + _currentStream.getChannel().size();
    } catch (Throwable t) {
      return null;
    }
  }


  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getPosition()
   */
  public long getPosition() throws IOException {
    return _currentStream.getChannel().position();
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getFileName()
   */
  public String getFileName() {
    return _currentTrail;
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#gotoFirst()
   */
  public long gotoFirst() throws IOException {
    // Leaves the first file current at offset 0 and returns 0.
    return _skip(0, true, false);
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#gotoLast()
   */
  public long gotoLast() throws IOException {
    // Leaves the last file current at its end, where available() reports 0 until more bytes are
    // written.
    return _skip(0, false, true);
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getCurrentSize()
   */
  public long getCurrentSize() throws IOException {
    return _currentStream.getChannel().size();
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getFullSize()
   */
  public long getFullSize() throws IOException {
    // Sums the sizes of all files in the map as of the last rescan; no rescan happens here.
    long size = 0;
    Iterator it = _inputStreams.entrySet().iterator();
    FileInputStream aStream;
    while(it.hasNext()){
      aStream = (FileInputStream) ((Map.Entry)it.next()).getValue();
      size += aStream.getChannel().size();
    }
    return size;
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getFullPosition()
   */
  public long getFullPosition() throws IOException {
    // Adds the sizes of files ordered before the current one to the current offset. Example: files
    // of 1000 and 500 bytes, with the second current at offset 40, give 1040.
    long pos = 0;
    Iterator it = _inputStreams.entrySet().iterator();
    FileInputStream aStream;
    while(it.hasNext()){
      aStream = (FileInputStream) ((Map.Entry)it.next()).getValue();
      if(aStream == _currentStream){
        break;
      } else {
        pos += aStream.getChannel().size();
      }
    }
    pos += _currentStream.getChannel().position();
    return pos;
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#gotoFileAndPosition(java.lang.String, long)
   */
  public void gotoFileAndPosition(String fileName, long position) throws IOException {
    // Looks up fileName in the map without rescanning, so only files seen by an earlier scan are
    // found. position is a byte offset within that file, and an unknown name raises IOException.
    boolean found = false;
    Iterator it = _inputStreams.keySet().iterator();
    String name;
    while(it.hasNext()){
      name = (String)it.next();
      if(fileName.equals(name)){
        _currentTrail = name;
        _setCurrentStream();
        _currentStream.getChannel().position(position);
        found = true;
        break;
      }
    }
    if (!found){
      throw new IOException("File Not Found: " + fileName);
    }
  }
}
