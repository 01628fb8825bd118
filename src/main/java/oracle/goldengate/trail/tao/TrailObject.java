/*
 * Caches a serializable object's raw bytes and asks the subclass to build them through getByteRep
 * only when none are held; invalidateBytes forces a rebuild on the next getBytes.
 */
package oracle.goldengate.trail.tao;

import java.io.Serializable;

public abstract class TrailObject implements Serializable {
  private byte[] _byteRep = null;

  public TrailObject() {
    this(null);
  }

  public TrailObject(byte[] byteRep) {
    _byteRep = byteRep;
  }

  protected abstract byte[] getByteRep();

  public byte[] getBytes() {
    if (_byteRep == null) {
      _byteRep = getByteRep();
    }
    return _byteRep;
  }

  public void invalidateBytes() {
    _byteRep = null;
  }
}
