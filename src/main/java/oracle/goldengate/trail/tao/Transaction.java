/*
 * Groups records in the order they are added and answers span questions from its first and last
 * record: start and end positions, and origin and received timestamps. The byte total walks every
 * record. The read timestamp is fixed when the transaction is created.
 */
package oracle.goldengate.trail.tao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Transaction extends TrailObject {
  /**
   * Stays null until the first addRecord, so the counting, position, timestamp and equals methods
   * need at least one record; only toString handles the null case.
   */
  List _records = null;
  Date _readTs = new Date();

  public Transaction() {
    super(null);
  }

  public Transaction(byte[] byteRep) {
    super(byteRep);
  }

  protected byte[] getByteRep() {
    return null;
  }

  public void addRecord(Record newRecord) {
    if (_records == null) {
      _records = new ArrayList();
    }
    _records.add(newRecord);
  }

  public List getRecords() {
    return _records;
  }

  public String toString() {
    String dumpStr = "*** TRANSACTION START ***\n\n";
    if (_records != null) {
      Iterator it = _records.iterator();
      while (it.hasNext()) {
        dumpStr += "\n+++ START OF RECORD +++\n" + it.next()
            + "\n--- END OF RECORD ---\n";
      }
    }
    dumpStr += "\n*** TRANSACTION END ***\n";
    return dumpStr;
  }

  public int getNumRecords() {
    return _records.size();
  }

  /**
   * Sums the byte lengths of each record, so every record must have its bytes available.
   */
  public long getNumBytes() {
    long numBytes = 0;
    Iterator it = _records.iterator();
    while (it.hasNext()) {
      Record rec = (Record) it.next();
      numBytes += rec.getBytes().length;
    }
    return numBytes;
  }

  public long getStartPosition() {
    return ((Record) _records.get(0)).getStartPosition();
  }

  public long getEndPosition() {
    return ((Record) _records.get(_records.size() - 1)).getEndPosition();
  }

  public Date getStartOriginTs() {
    return ((Record) _records.get(0)).getOriginTs();
  }

  public Date getEndOriginTs() {
    return ((Record) _records.get(_records.size() - 1)).getOriginTs();
  }

  public Date getStartReceivedTs() {
    return ((Record) _records.get(0)).getReceivedTs();
  }

  public Date getEndReceivedTs() {
    return ((Record) _records.get(_records.size() - 1)).getReceivedTs();
  }

  private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

  public Date getReadTs() {
    return _readTs;
  }

  public String getReadTsString() {
    return sdf.format(_readTs);
  }

  /**
   * Compares the first record's trail name plus the transaction's start position padded to 16
   * digits, the same key that Record.equals builds for a single record.
   */
  public boolean equals(Object obj) {
    Transaction tx2 = (Transaction) obj;
    String s1 = ((Record) this.getRecords().get(0)).getTrailName();
    String pos1 = getStartPosition() + "";
    while (pos1.length() < 16) {
      pos1 = "0" + pos1;
    }
    s1 += pos1;
    String s2 = ((Record) tx2.getRecords().get(0)).getTrailName();
    String pos2 = tx2.getStartPosition() + "";
    while (pos2.length() < 16) {
      pos2 = "0" + pos2;
    }
    s2 += pos2;
    return s1.equals(s2);
  }
}
