package oracle.goldengate.trail;

/**
 * Implemented by TrailWriter; exposes the listener through which a producer hands it events.
 */
public interface TrailEventConsumer {
  
  /**
   *<p> Allows a TrailReader to trigger
   *a TrailListener registered with it.<p>
   *
   */
  public TrailListener getTrailListener();
  
}
