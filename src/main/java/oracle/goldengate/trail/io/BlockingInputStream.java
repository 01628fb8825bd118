/*
 * Wraps another GGInputStream so that reads wait for data instead of stopping at the current end.
 * Each read and each available() call polls the wrapped stream once a second until it reports
 * enough bytes or interrupt() is called from another thread. An interrupted wait makes reads
 * return -2 and available() return 0. Every other method, including skip and the positioning
 * calls, passes straight to the wrapped stream without waiting.
 */
package oracle.goldengate.trail.io;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingInputStream extends GGInputStream {
  
  private static final Logger logger = LoggerFactory.getLogger(BlockingInputStream.class);
  private GGInputStream _delegate;
  
  /**
   * Sleep between polls, in milliseconds.
   */
  private long _timeout = 1000;
  /**
   * Set by interrupt(), possibly from another thread, and read by the polling loop; volatile so
   * the loop sees the change.
   */
  private volatile boolean _interrupted = false;
  /**
   * True while a caller sits in the polling loop, so other code can see that the reader is waiting
   * for data.
   */
  private boolean _blocked = false;

  public BlockingInputStream(GGInputStream delegate) {
    super();
    _delegate = delegate;
  }
  
  /**
   * Ends a wait in progress. _block clears the flag when it starts, so a call made while no read
   * is waiting has no effect on the next read.
   */
  public void interrupt(){
    _interrupted = true;
  }
  
  /**
   * Polls until the wrapped stream reports at least required_len bytes or interrupt() is called,
   * and returns false only for the interrupt. Example: with required_len 4 and 2 bytes available,
   * it sleeps 1000 ms per round until two more bytes arrive. Thread interruption during the sleep
   * becomes an IOException.
   */
  private boolean _block(int required_len) throws IOException{
    _interrupted = false;
    while(_delegate.available() < required_len && !_interrupted){
      _blocked = true;
      try {
        Thread.sleep(_timeout);
        logger.debug("No records in: " + _delegate + " waiting " + _timeout);
      } catch(InterruptedException ie){
        throw new IOException("Interrupted in blocking");
      }
    }
    logger.debug("Records found in: " + _delegate + " resuming");
    _blocked = false;
    return !_interrupted;
  }

  public boolean isBlocked(){
    return _blocked;
  }

  /**
   * @see java.io.InputStream#read()
   */
  public int read() throws IOException {
    if(_block(1)){
      return _delegate.read();
    } else {
      // -2 lets callers tell an interrupted wait apart from the end of the stream, which is -1.
      return -2;
    }
  }

  /**
   * @see java.io.InputStream#available()
   */
  public int available() throws IOException {
    if(_block(1)){
      return _delegate.available();
    } else {
      return 0;
    }
  }

  /**
   * @see java.io.InputStream#close()
   */
  public void close() throws IOException {
    _delegate.close();
  }

  /**
   * @see java.io.InputStream#mark(int)
   */
  public void mark(int readlimit) {
    _delegate.mark(readlimit);
  }

  /**
   * @see java.io.InputStream#markSupported()
   */
  public boolean markSupported() {
    return _delegate.markSupported();
  }

  /**
   * @see java.io.InputStream#read(byte[])
   */
  public int read(byte[] b) throws IOException {
    // Waits for the whole buffer length to be available, not just one byte.
    if(_block(b.length)){
      return _delegate.read(b);
    } else {
      return -2;
    }
  }

  /**
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if(_block(len)){
      return _delegate.read(b, off, len);
    } else {
      return -2;
    }
  }

  /**
   * @see java.io.InputStream#reset()
   */
  public void reset() throws IOException {
    _delegate.reset();
  }

  /**
   * @see java.io.InputStream#skip(long)
   */
  public long skip(long n) throws IOException {
    // Skips and the positioning calls below do not wait for data.
    return _delegate.skip(n);
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getPosition()
   */
  public long getPosition() throws IOException {
    return _delegate.getPosition();
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getFullPosition()
   */
  public long getFullPosition() throws IOException {
    return _delegate.getFullPosition();
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getFileName()
   */
  public String getFileName() {
    return _delegate.getFileName();
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getCurrentSize()
   */
  public long getCurrentSize() throws IOException {
    return _delegate.getCurrentSize();
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#getFullSize()
   */
  public long getFullSize() throws IOException {
    return _delegate.getFullSize();
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#gotoFirst()
   */
  public long gotoFirst() throws IOException {
    return _delegate.gotoFirst();
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#gotoLast()
   */
  public long gotoLast() throws IOException {
    return _delegate.gotoLast();
  }

  /* (non-Javadoc)
   * @see oracle.goldengate.trail.io.GGInputStream#gotoFileAndPosition(java.lang.String, long)
   */
  public void gotoFileAndPosition(String fileName, long position) throws IOException {
    _delegate.gotoFileAndPosition(fileName, position);
  }
  
  public String toString(){
    return "Blocking on: " + _delegate;
  }

}
