/*
 * Checked exception tagged with an integer type that selects a fixed message and a printable code,
 * and that leads the text of getMessage. getDetails walks the cause chain and an optional list of
 * further exceptions set with setExceptions. toString joins code, message and details into one
 * report.
 */
package oracle.goldengate.trail.exceptions;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public class GGException extends Exception implements Serializable {

  /**
   * Counter used only while the class initializes: each constant below takes the next value, 0
   * through 5, in declaration order.
   */
  private static int exCount = 0;

  public static final int GENERIC_EXCEPTION = exCount++;

  public static final int NOT_IMPLEMENTED = exCount++;

  public static final int END_OF_TRAIL = exCount++;

  public static final int IO_ISSUE = exCount++;

  public static final int INVALID_RECORD = exCount++;

  public static final int CHECKPOINT_ERROR = exCount++;
  
  /**
   * Created after the six constants, so exCount is 6 here and each type gets its own slot; static
   * initializers run in textual order.
   */
  private static String[] messages = new String[exCount];

  private static final String GGCODE = "GGSSRV: ";

  /**
   * Must be one of the constants above, since getMessage uses it as an index into messages.
   */
  private int type = 0;

  DecimalFormat df = new DecimalFormat("0000");

  private List exceptions = null;

  static {
    messages[GENERIC_EXCEPTION] = "Unexpected Exception occurred";
    messages[NOT_IMPLEMENTED] = "Method has not been implemented";
    messages[END_OF_TRAIL] = "End of Trail";
    messages[IO_ISSUE] = "Problem with IO";
    messages[INVALID_RECORD] = "The InputStream is not positioned at a valid record";
    messages[CHECKPOINT_ERROR] = "Error in checkpointing";
  }

  public GGException() {
    this(GENERIC_EXCEPTION);
  }

  public GGException(String message) {
    this(GENERIC_EXCEPTION, message);
  }

  public GGException(int type) {
    super();
    this.type = type;
  }

  public GGException(int type, String message) {
    super(message);
    this.type = type;
  }

  public GGException(int type, Throwable t) {
    super(t);
    this.type = type;
  }

  public GGException(int type, String message, Throwable t) {
    super(message, t);
    this.type = type;
  }

  public void setExceptions(List exl) {
    this.exceptions = exl;
  }

  /**
   * Prefix plus the type padded to four digits, so END_OF_TRAIL, whose value is 2, gives GGSSRV:
   * 0002.
   */
  public String getCode() {
    return GGCODE + df.format(type);
  }

  /**
   * The fixed message for the type comes first, then, on its own line, any message given to the
   * constructor.
   */
  public String getMessage() {
    if (super.getMessage() != null) {
      return messages[type] + "\n" + super.getMessage();
    }
    else {
      return messages[type];
    }
  }

  public int getType() {
    return type;
  }

  /**
   * Returns a description of the cause chain of this exception and of
   * any other exceptions set on it.
   */
  public String getDetails() {
    // Stays null until some line is added, so an exception with neither a cause nor a list yields
    // {No Details}.
    String nl = null;
    Throwable t = this.getCause();
    int cnt = 1;
    // Causes are numbered from 1 along the chain, giving for example [1] Cause:
    // java.io.IOException and then [1] Message: with that cause's text.
    while (t != null) {
      if (nl == null) nl = "";
      nl += "[" + cnt + "] Cause: " + t.getClass().getName() + "\n";
      if (t.getMessage() != null) nl += "[" + cnt + "] Message: "
          + t.getMessage() + "\n";
      t = t.getCause();
      cnt++;
    }

    if (exceptions != null) {
      if (nl == null) nl = "";
      nl += "Other Exceptions:\n";
      Iterator exit = exceptions.iterator();
      while (exit.hasNext()) {
        t = (Throwable) exit.next();
        // Numbering restarts at 1 for each listed exception, and a GGException in the list
        // contributes its full toString, including its own details.
        cnt = 1;
        while (t != null) {
          if (nl == null) nl = "";
          nl += "[" + cnt + "] Cause: " + t.getClass().getName() + "\n";
          if (t instanceof GGException) nl += "[" + cnt + "]"
              + t.toString() + "\n";
          else if (t.getMessage() != null) nl += "[" + cnt + "] Message: "
              + t.getMessage() + "\n";
          t = t.getCause();
          cnt++;
        }
      }
    }
    if (nl == null) nl = "{No Details}";
    return nl;
  }

  public String toString() {
    return "GoldenGate Exception: " + this.getCode() + "\n" + this.getMessage()
        + "\n" + this.getDetails();
  }
}
