/*
 * Marks transaction boundaries: the type constructor accepts only begin, prepare, commit and
 * rollback, while the byte constructor leaves the type undefined.
 */
package oracle.goldengate.trail.tao;

public class TxOperation extends Record {
  public TxOperation(RType type) {
    super(type);
    if (type != RType.RT_TXBEGIN && type != RType.RT_TXPREPARE && type != RType.RT_TXCOMMIT && type != RType.RT_TXROLLBACK) {
      throw new IllegalArgumentException("Invalid type for DataOperation");
    }
  }

  public TxOperation(byte[] byteRep) {
    super(byteRep);
  }
}
