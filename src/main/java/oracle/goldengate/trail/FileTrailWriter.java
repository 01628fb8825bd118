package oracle.goldengate.trail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.goldengate.trail.exceptions.GGException;
import oracle.goldengate.trail.tao.Record;
import oracle.goldengate.trail.tao.Transaction;
import oracle.goldengate.trail.util.TrailUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes what its listener is handed to the end of the last file of a trail, the bytes exactly as
 * they were read. A trail with no file yet gets one named after the trail with the suffix 000000.
 */
public class FileTrailWriter implements TrailWriter {

  private static final Logger logger = LoggerFactory.getLogger(FileTrailWriter.class);

  private String _trailLocation;
  private String _trailName;

  /**
   * Accepts every record and transaction and appends each one it is handed.
   */
  private TrailListener _listener = new TrailListener() {
    public boolean recordMatchesFilter(Record rec) {
      return true;
    }

    public boolean transactionMatchesFilter(Transaction tx) {
      return true;
    }

    public void onTrailEvent(TrailEvent e) throws GGException {
      _write(e);
    }
  };

  /**
   *<p> Builds a writer for the trail named <code>trailName</code> in the
   *directory <code>trailLocation</code>.<p>
   */
  public FileTrailWriter(String trailLocation, String trailName) {
    _trailLocation = trailLocation;
    _trailName = trailName;
  }

  /**
   * The last file in String order of the names, as TrailInputStream orders them.
   */
  private File _getLastFile() {
    String[] names = new File(_trailLocation).list();
    String last = null;
    for (int i = 0; i < names.length; i++) {
      if (names[i].startsWith(_trailName) && (last == null || names[i].compareTo(last) > 0)) {
        last = names[i];
      }
    }
    return new File(_trailLocation, last == null ? _trailName + "000000" : last);
  }

  private void _write(TrailEvent e) throws GGException {
    File file = _getLastFile();
    logger.debug("Writing to TrailFile: " + file);
    try {
      OutputStream out = new FileOutputStream(file, true);
      try {
        if (e.getTransaction() != null) {
          TrailUtil.writeTransaction(out, e.getTransaction());
        } else {
          TrailUtil.writeRecord(out, e.getRecord());
        }
      } finally {
        out.close();
      }
    } catch (IOException ioe) {
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  /**
   *<p> Returns the listener that writes each record or
   *transaction it is handed into this trail.<p>
   */
  public TrailListener getTrailListener() {
    return _listener;
  }
}
