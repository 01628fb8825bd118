/*
 * Checks how GGException builds its code, message and details from a type constant, optional text
 * and a cause chain. The message joins the type's text and the extra text with a newline, and each
 * cause level is numbered from 1.
 */
package oracle.goldengate.trail.exceptions;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class GGExceptionTest {

  @Test
  public void codeMessageAndDetails() {
    GGException e = new GGException(GGException.IO_ISSUE, "disk gone",
        new IOException("outer", new IllegalStateException("inner")));
    assertEquals(GGException.IO_ISSUE, e.getType());
    assertEquals("GGSSRV: 0003", e.getCode());
    assertEquals("Problem with IO\ndisk gone", e.getMessage());
    assertEquals("[1] Cause: java.io.IOException\n[1] Message: outer\n"
        + "[2] Cause: java.lang.IllegalStateException\n[2] Message: inner\n", e.getDetails());

    GGException plain = new GGException(GGException.CHECKPOINT_ERROR);
    assertEquals("GGSSRV: 0005", plain.getCode());
    assertEquals("Error in checkpointing", plain.getMessage());
    // With no cause given, the details fall back to a fixed placeholder.
    assertEquals("{No Details}", plain.getDetails());
  }
}
