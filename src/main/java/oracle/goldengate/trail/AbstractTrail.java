/*
 * Builds the trail's reader and writer on first request through the subclass hooks, then returns
 * that same cached instance on later calls.
 */
package oracle.goldengate.trail;

public abstract class AbstractTrail implements Trail {

  private TrailReader _reader;
  private TrailWriter _writer;

  protected abstract TrailReader _getReader();

  public TrailReader getReader() {
    if (_reader == null) {
      _reader = _getReader();
    }
    return _reader;
  }

  protected abstract TrailWriter _getWriter();

  public TrailWriter getWriter() {
    if (_writer == null) {
      _writer = _getWriter();
    }
    return _writer;
  }
}
