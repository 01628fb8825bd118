package oracle.goldengate.trail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.trail.exceptions.GGException;
import oracle.goldengate.trail.io.BlockingInputStream;
import oracle.goldengate.trail.io.GGInputStream;
import oracle.goldengate.trail.io.TrailInputStream;
import oracle.goldengate.trail.tao.Record;
import oracle.goldengate.trail.tao.Transaction;
import oracle.goldengate.trail.util.TrailUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TrailReader over a TrailInputStream. In RUN_AND_STOP_MODE, the default, reads return null at the
 * end of the trail. In RUN_AND_WAIT_MODE they go through a BlockingInputStream over the same
 * stream and wait for records to arrive, until close() ends the wait. The checkpoint is a trail
 * file name and a position, at the start of the trail until moved.
 */
public class FileTrailReader implements TrailReader {

  private static final Logger logger = LoggerFactory.getLogger(FileTrailReader.class);

  private TrailInputStream _in;
  private BlockingInputStream _blockingIn;
  private int _runMode = RUN_AND_STOP_MODE;

  /**
   * Listener to its mode, in registration order.
   */
  private Map _listeners = new LinkedHashMap();

  private String _checkPointFile;
  private long _checkPointPosition = 0;

  /**
   *<p> Builds a reader over the stream, which must be at
   *the start of the trail.<p>
   */
  public FileTrailReader(TrailInputStream in) {
    _in = in;
    _blockingIn = new BlockingInputStream(in);
    _checkPointFile = in.getFileName();
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#setRunMode(int)
   */
  public void setRunMode(int mode) {
    _runMode = mode;
  }

  private GGInputStream _getInputStream() {
    return _runMode == RUN_AND_WAIT_MODE ? _blockingIn : _in;
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#readRecord()
   */
  public Record readRecord() throws GGException {
    Record rec;
    try {
      rec = TrailUtil.readRecord(_getInputStream());
    } catch (GGException gge) {
      if (gge.getType() != GGException.END_OF_TRAIL) throw gge;
      return null;
    }
    if (rec != null) fireTrailEvent(new TrailEvent(this, rec));
    return rec;
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#readTransaction()
   */
  public Transaction readTransaction() throws GGException {
    Transaction tx;
    String fileName = _in.getFileName();
    long position = _getPosition();
    try {
      tx = TrailUtil.readTransaction(_getInputStream());
    } catch (GGException gge) {
      if (gge.getType() != GGException.END_OF_TRAIL) throw gge;
      // Back to the first record of a transaction cut off by the end, so a later call reads it whole.
      _gotoFileAndPosition(fileName, position, GGException.IO_ISSUE);
      return null;
    }
    if (tx != null) fireTrailEvent(new TrailEvent(this, tx));
    return tx;
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#readNRecords(java.lang.Integer)
   */
  public List readNRecords(Integer N) throws GGException {
    if (N.intValue() < 0) return null;
    List records = new ArrayList();
    Record rec;
    while (records.size() < N.intValue() && (rec = readRecord()) != null) {
      records.add(rec);
    }
    return records;
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#readNTransactions(java.lang.Integer)
   */
  public List readNTransactions(Integer N) throws GGException {
    List txs = new ArrayList();
    Transaction tx;
    while (txs.size() < N.intValue() && (tx = readTransaction()) != null) {
      txs.add(tx);
    }
    return txs.isEmpty() ? null : txs;
  }

  private long _getPosition() throws GGException {
    try {
      return _in.getPosition();
    } catch (IOException ioe) {
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  private void _gotoFileAndPosition(String fileName, long position, int errorType)
      throws GGException {
    try {
      _in.gotoFileAndPosition(fileName, position);
    } catch (IOException ioe) {
      throw new GGException(errorType, ioe);
    }
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoTrailAndPosition(java.lang.String, long)
   */
  public void gotoTrailAndPosition(String trailFileName, long position) throws GGException {
    _gotoFileAndPosition(trailFileName, position, GGException.IO_ISSUE);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoCheckPoint()
   */
  public void gotoCheckPoint() throws GGException {
    logger.debug("Goto CheckPoint: " + _checkPointFile + ":" + _checkPointPosition);
    _gotoFileAndPosition(_checkPointFile, _checkPointPosition, GGException.CHECKPOINT_ERROR);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoFirstRecord()
   */
  public void gotoFirstRecord() throws GGException {
    TrailUtil.gotoFirstRecord(_in);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoPrevRecord()
   */
  public void gotoPrevRecord() throws GGException {
    TrailUtil.gotoPrevRecord(_in);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoNextRecord()
   */
  public void gotoNextRecord() throws GGException {
    TrailUtil.gotoNextRecord(_in);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoLastRecord()
   */
  public void gotoLastRecord() throws GGException {
    TrailUtil.gotoLastRecord(_in);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoFirstTransaction()
   */
  public void gotoFirstTransaction() throws GGException {
    TrailUtil.gotoFirstTransaction(_in);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoPrevTransaction()
   */
  public void gotoPrevTransaction() throws GGException {
    TrailUtil.gotoPrevTransaction(_in);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoNextTransaction()
   */
  public void gotoNextTransaction() throws GGException {
    TrailUtil.gotoNextTransaction(_in);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#gotoLastTransaction()
   */
  public void gotoLastTransaction() throws GGException {
    TrailUtil.gotoLastTransaction(_in);
  }

  /**
   * Sets the checkpoint at the first or the last byte of the trail and leaves the read pointer
   * where it was.
   */
  private void _moveCheckPoint(boolean end) throws GGException {
    String fileName = _in.getFileName();
    long position = _getPosition();
    try {
      if (end) {
        _in.gotoLast();
      } else {
        _in.gotoFirst();
      }
      moveCheckPointToFileAndPosition(_in.getFileName(), _in.getPosition());
    } catch (IOException ioe) {
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
    _gotoFileAndPosition(fileName, position, GGException.IO_ISSUE);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#moveCheckPointToStart()
   */
  public void moveCheckPointToStart() throws GGException {
    _moveCheckPoint(false);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#moveCheckPointToEnd()
   */
  public void moveCheckPointToEnd() throws GGException {
    _moveCheckPoint(true);
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#moveCheckPointToTxStart(oracle.goldengate.trail.tao.Transaction)
   */
  public void moveCheckPointToTxStart(Transaction tx) throws GGException {
    moveCheckPointToRecStart((Record) tx.getRecords().get(0));
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#moveCheckPointToRecStart(oracle.goldengate.trail.tao.Record)
   */
  public void moveCheckPointToRecStart(Record inRec) throws GGException {
    moveCheckPointToFileAndPosition(inRec.getTrailName(), inRec.getStartPosition());
  }

  /**
   * @see oracle.goldengate.trail.TrailReader#moveCheckPointToFileAndPosition(java.lang.String, long)
   */
  public void moveCheckPointToFileAndPosition(String trailFileName, long position)
      throws GGException {
    _checkPointFile = trailFileName;
    _checkPointPosition = position;
  }

  /**
   * @see oracle.goldengate.trail.TrailEventProducer#addTrailListener(oracle.goldengate.trail.TrailListener, int)
   */
  public void addTrailListener(TrailListener listener, int mode) throws GGException {
    _listeners.put(listener, Integer.valueOf(mode));
  }

  /**
   * @see oracle.goldengate.trail.TrailEventProducer#removeTrailListener(oracle.goldengate.trail.TrailListener)
   */
  public void removeTrailListener(TrailListener listener) throws GGException {
    _listeners.remove(listener);
  }

  /**
   * Hands an event holding a record to each MODE_RECORD_AT_ONCE listener whose filter accepts the
   * record, and one holding a transaction to each MODE_TRANSACTION_AT_ONCE listener whose filter
   * accepts the transaction.
   */
  public void fireTrailEvent(TrailEvent e) throws GGException {
    for (Iterator it = _listeners.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      TrailListener listener = (TrailListener) entry.getKey();
      int mode = ((Integer) entry.getValue()).intValue();
      if ((mode == MODE_RECORD_AT_ONCE && e.getRecord() != null
          && listener.recordMatchesFilter(e.getRecord()))
          || (mode == MODE_TRANSACTION_AT_ONCE && e.getTransaction() != null
          && listener.transactionMatchesFilter(e.getTransaction()))) {
        listener.onTrailEvent(e);
      }
    }
  }

  /**
   * Ends a wait in progress first, so that the waiting read returns null, then closes the files.
   */
  public void close() throws GGException {
    try {
      while (_blockingIn.isBlocked()) {
        _blockingIn.interrupt();
        Thread.sleep(10);
      }
      _in.close();
    } catch (Exception e) {
      throw new GGException(GGException.IO_ISSUE, e);
    }
  }
}
