package oracle.goldengate.trail;

import oracle.goldengate.trail.exceptions.GGException;

/**
 * Source of trail events, extended by TrailReader. Listeners register with one of the MODE_
 * constants, which decide whether they hear of an event before or after it is consumed.
 */
public interface TrailEventProducer {
  
  /**
   *<p> Constant defining a mode of <code>TrailReader</>
   * operation. When running in this mode, the listeners
   * are notified of events before they are consumed<p>
   *
   */
  public static final int MODE_TRANSACTION_AT_ONCE = 1;
  
  /**
   *<p> Constant defining a mode of <code>TrailReader</>
   * operation. When running in this mode, the listeners
   * are notified of events only after they are consumed<p>
   *
   */
  public static final int MODE_RECORD_AT_ONCE = 2;
  
  
  /**
   *<p> Registers a listener with the producer with a mode of
   *operation as indicated.<p>
   * 
   * @param listener An implementation with registered mode
   */
  public void addTrailListener(TrailListener listener, int mode) throws GGException;
  
  /**
   *<p> Un-registers a listener with the producer<p>
   * 
   * @param listener
   */
  public void removeTrailListener(TrailListener listener) throws GGException;
  
  /**
   *<p> Fires an event to a listener registered with
   * the producer.<p>
   */
  public void fireTrailEvent(TrailEvent e)  throws GGException;
  
}
