package oracle.goldengate.trail;

import oracle.goldengate.trail.exceptions.GGException;
import oracle.goldengate.trail.io.TrailInputStream;
import oracle.goldengate.trail.tao.Transaction;

/**
 * Trail kept as the files in one directory whose names start with the trail name. Reading needs at
 * least one such file; writing creates the first one when there is none.
 */
public class FileTrail extends AbstractTrail {

  private String _trailLocation;
  private String _trailName;

  /**
   *<p> Builds the trail named <code>trailName</code> in the
   *directory <code>trailLocation</code>.<p>
   */
  public FileTrail(String trailLocation, String trailName) {
    _trailLocation = trailLocation;
    _trailName = trailName;
  }

  protected TrailReader _getReader() {
    return new FileTrailReader(new TrailInputStream(_trailLocation, _trailName));
  }

  protected TrailWriter _getWriter() {
    return new FileTrailWriter(_trailLocation, _trailName);
  }

  /**
   * Prints each transaction of the trail named args[1] in the directory args[0].
   */
  public static void main(String[] args) throws GGException {
    TrailReader reader = new FileTrail(args[0], args[1]).getReader();
    reader.setRunMode(TrailReader.RUN_AND_STOP_MODE);

    Transaction tx;
    while ((tx = reader.readTransaction()) != null)
      System.out.println(tx);
    reader.close();
  }
}
