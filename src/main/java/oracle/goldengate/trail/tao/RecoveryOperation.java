/*
 * Represents recovery and restart markers in a trail, limited to the recovery-end, restart-OK and
 * restart-abend kinds. The byte constructor picks the kind from the header I/O type. The
 * transaction indicator and origin timestamp are both parsed lazily from the bytes and cached, so
 * a value set beforehand takes precedence. The indicator decides what beginsTransaction and
 * endsTransaction return.
 */
package oracle.goldengate.trail.tao;

import java.util.Date;

import oracle.goldengate.trail.util.TrailConst;
import oracle.goldengate.trail.util.TrailUtil;

public class RecoveryOperation extends Record {
  private static final int TX_UNKNOWN = -1;
  private static final int TX_FIRST = 0x00;
  private static final int TX_MIDDLE = 0x01;
  private static final int TX_LAST = 0x02;
  private static final int TX_ENTIRE = 0x03;
  /**
   * Indexed by the indicator values 0 to 3.
   */
  private static String[] _txNames = {"First", "Middle", "Last", "Entire"};
  private int _txIndicator = TX_UNKNOWN;

  public RecoveryOperation(RType type) {
    super(type);
    if (type != RType.RT_RECOVERYEND && type != RType.RT_RESTARTABEND && type != RType.RT_RESTARTOK) {
      throw new IllegalArgumentException("Invalid type for RecoveryOperation");
    }
  }

  public RecoveryOperation(byte[] byteRep) {
    super(byteRep);
    // An I/O type outside the three recovery kinds leaves the type at RT_UNDEFINED.
    byte ioType = TrailUtil.getIOType(byteRep, 0);
    if (ioType == TrailConst.HDR_IOTYPE_RECOVERY_END) {
      setType(RType.RT_RECOVERYEND);
    } else if (ioType == TrailConst.HDR_IOTYPE_RESTART_OK) {
      setType(RType.RT_RESTARTOK);
    } else if (ioType == TrailConst.HDR_IOTYPE_RESTART_ABEND) {
      setType(RType.RT_RESTARTABEND);
    }
  }

  public boolean beginsTransaction() {
    // An unknown indicator (-1) makes both this method and endsTransaction return false.
    int txInd = getTxIndicator();
    return (txInd == TX_ENTIRE || txInd == TX_FIRST);
  }

  public boolean endsTransaction() {
    int txInd = getTxIndicator();
    return (txInd == TX_ENTIRE || txInd == TX_LAST);
  }

  /**
   * Computed from the bytes on demand. If the record has no bytes, the value stays -1 (unknown).
   */
  public int getTxIndicator() {
    if (_txIndicator == TX_UNKNOWN) {
      byte[] bytes = getBytes();
      if (bytes != null) {
        int firstRecInd = TrailUtil.getDataOperationTxType(bytes, 0);
        int firstRecLen = TrailUtil.bytesToBigEndianShort(bytes, 2);
        if (bytes.length == firstRecLen) {
          // The first segment is also the last one.
          _txIndicator = firstRecInd;
        } else {
          // Should be part of an entire or spanning set.
          // Determine the indicator for the last segment.
          int lastRecPos = bytes.length - TrailUtil.bytesToBigEndianShort(bytes, bytes.length - 2);
          // The final two bytes hold the last segment's length; for a 300-byte record whose last
          // two bytes read 80, the last segment starts at offset 220.
          int lastRecInd = TrailUtil.getDataOperationTxType(bytes, lastRecPos);
          // First...Last spans a whole transaction, and First...Middle begins one.
          // Otherwise the last segment decides.
          if ((firstRecInd == TX_FIRST) && (lastRecInd == TX_LAST)) {
            _txIndicator = TX_ENTIRE;
          } else if ((firstRecInd == TX_FIRST) && (lastRecInd == TX_MIDDLE)) {
            _txIndicator = TX_FIRST;
          } else {
            _txIndicator = lastRecInd;
          }
        }
      }
    }
    return _txIndicator;
  }

  public String getTxIndicatorName() {
    return getTxIndicatorName(getTxIndicator());
  }

  /**
   * ind must be 0 to 3; there is no name for the unknown value -1.
   */
  public static String getTxIndicatorName(int ind) {
    return _txNames[ind];
  }

  public void setTxIndicator(int indicator) {
    _txIndicator = indicator;
  }

  /**
   * Parsed from the header at offset 0 on the first call and stored in the base field, so later
   * calls skip the parsing.
   */
  public Date getOriginTs() {
    Date originTs = super.getOriginTs();
    if (originTs == null) {
      originTs = TrailUtil.headerTimestampToDate(getBytes(), 0);
      super.setOriginTs(originTs);
    }
    return originTs;
  }
}
