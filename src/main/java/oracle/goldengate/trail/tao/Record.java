/*
 * Holds the metadata shared by every trail record: its kind, transaction and record ids, origin,
 * received and transmitted timestamps, byte positions within a named trail, and two optional
 * string token maps. The raw bytes live in TrailObject, and this class reads them only to derive
 * the record id when it is first requested. By default a record reports that it begins a
 * transaction and never ends one, and subclasses can override both. Two records count as equal
 * when they share a trail name and start position.
 */
package oracle.goldengate.trail.tao;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.goldengate.trail.util.TrailUtil;

public abstract class Record extends TrailObject {
  public static enum RType {
    RT_UNDEFINED("Undefined"),
    RT_TXBEGIN("Begin Transaction"),
    RT_TXPREPARE("Prepare 2-Phase Commit"),
    RT_TXCOMMIT("Commit Transaction"),
    RT_TXROLLBACK("Rollback Transaction"),
    RT_INSERT("Insert"),
    RT_UPDATE("Update"),
    RT_DELETE("Delete"),
    RT_TRUNCATE("Truncate"),
    RT_METADEF("MetaData Definition"),
    RT_METAADD("MetaData Addition"),
    RT_METAALTER("MetaData Alteration"),
    RT_METADROP("MetaData Dropped"),
    RT_HEARTBEAT("Heartbeat"),
    RT_RESTARTABEND("RestartAbend"),
    RT_RESTARTOK("RestartOK"),
    RT_RECOVERYEND("RecoveryEnd");

    private final String name;

    private RType(String n) {
      name = n;
    }

    public String toString() {
      return name;
    }
  }

  /**
   * Stays RT_UNDEFINED when the byte constructor is used, unless a subclass or caller later calls
   * setType.
   */
  private RType _type = RType.RT_UNDEFINED;
  private String _txId = null;
  private String _recId = null;
  private String _originatorNode = null;
  private Date _originTs = null; //timestamp from record header in read file
  private Date _receivedTs = null;
  private Date _transmittedTs = null;
  private long _startPosition = 0;
  private long _endPosition = 0;
  private String _trailName = null;
  private Map _ggTokens = null;
  private Map _userTokens = null;

  public boolean endsTransaction() {
    return false;
  }

  public boolean beginsTransaction() {
    return true;
  }

  /**
   * The received timestamp is the moment of construction, and callers may overwrite it with
   * setReceivedTs.
   */
  public Record(RType type) {
    super(null);
    _type = type;
    _receivedTs = new Date();
  }

  protected Record(byte[] byteRep) {
    super(byteRep);
    _receivedTs = new Date();
  }

  public String getTypeName() {
    return _type.toString();
  }

  /**
   * Returns null, so a record built from a type alone has no bytes for getBytes to supply.
   */
  protected byte[] getByteRep() {
    return null;
  }

  public RType getType() {
    return _type;
  }

  public void setType(RType type) {
    _type = type;
  }

  public String getOriginatorNode() {
    return _originatorNode;
  }

  public void setOriginatorNode(String node) {
    _originatorNode = node;
  }

  public Date getOriginTs() {
    return _originTs;
  }

  public void setOriginTs(Date ts) {
    _originTs = ts;
  }

  public Date getReceivedTs() {
    return _receivedTs;
  }

  public void setReceivedTs(Date ts) {
    _receivedTs = ts;
  }


  /**
   * Derived once from the raw bytes and cached; a value given to setRecId beforehand is kept and
   * never recomputed.
   */
  public String getRecId() {
    if (_recId == null) {
      _recId = TrailUtil.getRecordIdentifier(getBytes());
    }
    return _recId;
  }

  public void setRecId(String id) {
    _recId = id;
  }

  public Date getTransmittedTs() {
    return _transmittedTs;
  }

  public void setTransmittedTs(Date ts) {
    _transmittedTs = ts;
  }

  public String getTxId() {
    return _txId;
  }

  public void setTxId(String id) {
    _txId = id;
  }

  public Map getGgTokens() {
    return _ggTokens;
  }

  public void setGgTokens(Map tokens) {
    this._ggTokens = tokens;
  }

  /**
   * The map is created on the first add, so getGgTokens returns null until a token is added or a
   * map is set.
   */
  public void addGgToken(String name, String value) {
    if (_ggTokens == null)
      _ggTokens = new HashMap();
    _ggTokens.put(name, value);
  }

  /**
   * Values are cast to String, so a map passed to setGgTokens that holds other value types fails
   * here with ClassCastException.
   */
  public String getGgToken(String name) {
    if(_ggTokens==null)
      return null;
    return (String) _ggTokens.get(name);
  }

  public void addUserToken(String name, String value) {
    if (_userTokens == null)
      _userTokens = new HashMap();
    _userTokens.put(name, value);
  }

  public String getUserToken(String name) {
    if(_userTokens == null)
      return null;
    return (String) _userTokens.get(name);
  }

  public Map getUserTokens() {
    return _userTokens;
  }

  public void setUserTokens(Map tkn) {
    _userTokens = tkn;
  }

  public void setStartPosition(long start) {
    _startPosition = start;
  }

  public long getStartPosition() {
    return _startPosition;
  }

  public void setEndPosition(long end) {
    _endPosition = end;
  }

  public long getEndPosition() {
    return _endPosition;
  }

  public void setTrailName(String name) {
    _trailName = name;
  }

  public String getTrailName() {
    return _trailName;
  }

  /**
   * Each side becomes the trail name followed by its start position, left-padded with zeros to 16
   * digits; for trail "aa" at position 42 that is "aa0000000000000042". Positions of more than 16
   * digits are left unpadded.
   */
  public boolean equals(Object obj) {
    Record rec2 = (Record) obj;
    String s1 = this.getTrailName();
    String pos1 = getStartPosition() + "";
    while (pos1.length() < 16) {
      pos1 = "0" + pos1;
    }
    s1 += pos1;
    String s2 = rec2.getTrailName();
    String pos2 = rec2.getStartPosition() + "";
    while (pos2.length() < 16) {
      pos2 = "0" + pos2;
    }
    s2 += pos2;
    return s1.equals(s2);
  }

  /**
   * Built from the trail name and start position, as equals compares them.
   */
  public int hashCode() {
    return (getTrailName() + ":" + getStartPosition()).hashCode();
  }


}
