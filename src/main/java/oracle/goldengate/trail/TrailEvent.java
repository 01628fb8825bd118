package oracle.goldengate.trail;

import java.util.EventObject;

import oracle.goldengate.trail.tao.Record;
import oracle.goldengate.trail.tao.Transaction;

/**
 * Event handed by a TrailEventProducer to its TrailListeners. It carries either a Record or a
 * Transaction; the other one is null.
 */
public class TrailEvent extends EventObject {

  private Record _record;
  private Transaction _transaction;

  /**
   *<p> Builds an event that delivers one <code>Record</code>.<p>
   */
  public TrailEvent(Object source, Record record) {
    super(source);
    _record = record;
  }

  /**
   *<p> Builds an event that delivers one <code>Transaction</code>.<p>
   */
  public TrailEvent(Object source, Transaction transaction) {
    super(source);
    _transaction = transaction;
  }

  /**
   *<p> Returns the delivered <code>Record</code>, or null.<p>
   */
  public Record getRecord() {
    return _record;
  }

  /**
   *<p> Returns the delivered <code>Transaction</code>, or null.<p>
   */
  public Transaction getTransaction() {
    return _transaction;
  }
}
