package oracle.goldengate.trail;

/**
 * Entry point that gives access to reading and to writing one trail.
 */
public interface Trail {
  /**
   *<p> Retrieves an object that knows how to
   *read the Trail.<p>
   *
   */
  public TrailReader getReader();
  
  /**
   *<p> Retrieves an object that knows how to
   *write into the Trail.<p>
   *
   */
  public TrailWriter getWriter();
  
}
