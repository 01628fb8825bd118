package oracle.goldengate.trail;

import java.util.List;

import oracle.goldengate.trail.exceptions.GGException;
import oracle.goldengate.trail.tao.Record;
import oracle.goldengate.trail.tao.Transaction;

/**
 * Reader over a trail that also acts as an event producer. Records and transactions are read from
 * the current position, which then advances. The goto methods move that read pointer, while the
 * moveCheckPoint methods only change the saved restart point that gotoCheckPoint returns to.
 * gotoTrailAndPosition and moveCheckPointToFileAndPosition take the same pair, a trail file name
 * and a position. setRunMode takes RUN_AND_WAIT_MODE (1) or RUN_AND_STOP_MODE (2). In stop mode a
 * read with nothing to return gives null, so callers of readRecord and readTransaction must handle
 * null. These values equal MODE_TRANSACTION_AT_ONCE and MODE_RECORD_AT_ONCE in TrailEventProducer,
 * and all of them are plain ints. A listener mode passed to setRunMode, or a run mode passed to
 * addTrailListener, therefore compiles without error. readNRecords and readNTransactions return
 * raw Lists and may return null as described on each.
 */
public interface TrailReader extends TrailEventProducer {

  /**
   *<p> Constant to specify a mode to <code>setRunMode</>.
   * This would make the Trail <code>read</> functions wait for a
   * record or transaction to arrive<p>
   *
   */
  public static final int RUN_AND_WAIT_MODE = 1;
  
  /**
   *<p> Constant to specify a mode to <code>setRunMode</>.
   * This would make the Trail <code>read</> functions stop 
   * and return a <code>null</code> when waiting for a
   * record or transaction to arrive<p>
   *
   */
  public static final int RUN_AND_STOP_MODE  = 2;

  /**
   *<p> Specifies the mode in which the <code>TrailReader</>
   * is run. The valid args are <code>RUN_AND_WAIT_MODE</code> and 
   * <code>RUN_AND_STOP_MODE<code><p>
   * 
   * @param mode an integer indicating and operational mode.
   */
  public void setRunMode(int mode);
  
  
  /**
   * <p>Reads <code>Record</code> from the current position
   * of the trail and advances the read pointer <p>
   */
  public Record readRecord() throws GGException;

  /**
   * <p>Reads <code>Transaction</code> from the current position
   *  of the trail and advances the read pointer<p>
   */
  public Transaction readTransaction() throws GGException;
  
  /**
   *<p>Reads N <code>Records</code> starting from the current position
   * of the trail. Returns <code>null</code> if N is less than 0<p>
   */
  public List readNRecords(Integer N) throws GGException;
  
  /**
   *<p>Reads <code>Records</code> from the current position
   * of the trail till one looks like a transaction begin.
   * Returns <code>null</code> if at least one transaction 
   * is not found<p>
   */
  public List readNTransactions(Integer N) throws GGException;
  
  
  /**
   *<p>Positions the Reader at the beginning of the Trail 
   *specified by the args.<p>
   *
   * 
   */
  public void gotoTrailAndPosition(String trailFileName, long position) throws GGException;
  
  /**
   *<p>Positions the Reader at the position as represented
   *by the CheckPoint<p>
   *
   */
  public void gotoCheckPoint() throws GGException;
  
  /**
   *<p>Moves the Read pointer to the first
   * valid <code>Record</code> on the Trail<p>
   * 
   */
  public void gotoFirstRecord() throws GGException;
  
  /**
   *<p>Moves the Read pointer to the previous
   * valid <code>Record</code> on the Trail<p>
   * 
   */
  public void gotoPrevRecord() throws GGException;
  
  /**
   *<p>Moves the Read pointer to the next
   * valid <code>Record</code> on the Trail<p>
   * 
   */
  public void gotoNextRecord() throws GGException;
  
  /**
   *<p>Moves the Read pointer to the last
   * valid <code>Record</code> on the Trail<p>
   * 
   */
  public void gotoLastRecord() throws GGException;
  
  /**
   *<p>Moves the Read pointer to the beginning of the first
   * valid <code>Transaction</code> on the Trail<p>
   * 
   */
  public void gotoFirstTransaction() throws GGException;
  
  /**
   *<p>Moves the Read pointer to the beginning of the Previous to
   * valid <code>Transaction</code> on the Trail<p>
   * 
   */
  public void gotoPrevTransaction() throws GGException;
  
  /**
   *<p>Moves the Read pointer to the beginning of the Next of
   * valid <code>Transaction</code> on the Trail<p>
   * 
   */
  public void gotoNextTransaction() throws GGException;
  
  /**
   *<p>Moves the Read pointer to the beginning of the last
   * valid <code>Transaction</code> on the Trail<p>
   * 
   */
  public void gotoLastTransaction() throws GGException;
  
  
  /**
   *<p>Moves the Checkpoint to position from where the reader
   * can restart operation. The position
   * specified is before the 0th record in the trail<p>
   * 
   */
  public void moveCheckPointToStart() throws GGException;
  
  /**
   *<p>Moves the Checkpoint to position from where the reader
   * can restart operation. The position
   * specified is after to the last record in the trail<p>
   * 
   */
  public void moveCheckPointToEnd() throws GGException;
    
  /**
   *<p>Moves the Checkpoint to position from where the reader
   * can restart operation. The positin
   * is set before the start of the record specified<p>
   * 
   */
  public void moveCheckPointToTxStart(Transaction tx) throws GGException;
  
  /**
   *<p>Moves the Checkpoint to position from where the reader
   * can restart operation. The positin
   * is set before the start of the record specified<p>
   * 
   */
  public void moveCheckPointToRecStart(Record inRec) throws GGException;
  
  /**
   *<p>Moves the Checkpoint to position from where the reader
   * can restart operation. The positin
   * is set at the beginning of the trail specified<p>
   * 
   */
  public void moveCheckPointToFileAndPosition(String trailFileName, long position) throws GGException;
  
  /**
   *<p>Closes the Reader and releases any
   * resources occupied.<p>
   * 
   */
  public void close() throws GGException;
  
}
