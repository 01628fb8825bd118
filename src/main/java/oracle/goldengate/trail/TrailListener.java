package oracle.goldengate.trail;

import oracle.goldengate.trail.exceptions.GGException;
import oracle.goldengate.trail.tao.Record;
import oracle.goldengate.trail.tao.Transaction;

/**
 * Receives events from a TrailEventProducer. The two filter tests let the listener say which
 * records or transactions it is interested in.
 */
public interface TrailListener {

  /**
   *<p> Tests whether a <code>Record</code> matches the filter 
   *set by this <code>TrailListener</code><p>
   *
   */
  public boolean recordMatchesFilter(Record rec) throws GGException;
  
  /**
   *<p> Tests whether a <code>Transaction</code>'s <code>Operation</code> belong to filter 
   *set by this <code>TrailListener</code><p>
   *
   */
  public boolean transactionMatchesFilter(Transaction tx) throws GGException;
  
  /**
   *<p> Delivers a <code>Transaction</code> or a
   *<code>Record</code> to this <code>TrailListener</code><p>
   * 
   */
  public void onTrailEvent(TrailEvent e) throws GGException;
  
}
