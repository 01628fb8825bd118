/*
 * Checks how MetaDataImageColumn maps a SQL type, size and fraction to an internal type, and how
 * getObject decodes a raw column value into a Java object. Values are built from byte arrays,
 * using TrailBytes.number for numeric encodings.
 */
package oracle.goldengate.trail.tao;

import static oracle.goldengate.trail.TrailBytes.number;
import static org.junit.Assert.*;

import java.sql.Types;
import java.util.Calendar;
import org.junit.Test;

public class MetaDataImageColumnTest {

  /**
   * Every column is named "C" and shares the same three boolean flags, so only type, size and
   * fraction vary.
   */
  private static MetaDataImageColumn column(int sqlType, int size, int fraction) {
    return new MetaDataImageColumn("C", sqlType, size, fraction, false, true, false);
  }

  @Test
  public void getObjectDecodesEachType() {
    MetaDataImageColumn fixed = column(Types.CHAR, 2, 0);
    assertEquals("GG_FIXEDC", fixed.getGGTypeName());
    // Two leading bytes are skipped before the fixed-width text.
    assertEquals("ab", fixed.getObject(new byte[] {0, 0, 'a', 'b'}));

    MetaDataImageColumn var = column(Types.VARCHAR, 10, 0);
    assertEquals("VarChar", var.getSQLTypeName());
    // Four bytes come before the variable-length text, against two for CHAR.
    assertEquals("hi", var.getObject(new byte[] {0, 0, 0, 2, 'h', 'i'}));

    MetaDataImageColumn integer = column(Types.INTEGER, 10, 0);
    assertEquals(MetaDataImageColumn.GG_SD_DT_64BIT_S, integer.getGGType());
    assertEquals(Long.valueOf(258), integer.getObject(number(258)));

    MetaDataImageColumn decimal = column(Types.DECIMAL, 10, 2);
    // A fraction of 2 scales the stored integer 12345 down to 123.45.
    assertEquals(Double.valueOf(123.45), decimal.getObject(number(12345)));
    // With size 30 and no fraction, DECIMAL is mapped to a double instead.
    assertEquals("GG_DOUBLE", column(Types.DECIMAL, 30, 0).getGGTypeName());

    byte[] dbl = number(Double.doubleToLongBits(2.5));
    assertEquals(Double.valueOf(2.5), column(Types.DOUBLE, 8, -1).getObject(dbl));
    // The same bytes give a Long of 2 when the fraction is 0 instead of -1.
    assertEquals(Long.valueOf(2), column(Types.DOUBLE, 8, 0).getObject(dbl));

    MetaDataImageColumn ts = column(Types.TIMESTAMP, 19, 0);
    assertEquals("GG_DATETIME", ts.getGGTypeName());
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set(2024, Calendar.JANUARY, 2, 15, 4, 5);
    // The date follows two leading bytes as text, year-month-day then a colon and the time.
    assertEquals(cal.getTime(), ts.getObject(("\0\0" + "2024-01-02:15:04:05").getBytes()));

    // Leading 0xFF bytes make the value decode to null.
    assertNull(integer.getObject(new byte[] {(byte) 0xFF, (byte) 0xFF, 0, 0}));
    // NCHAR is not decoded, so it gives null.
    assertNull(column(Types.NCHAR, 2, 0).getObject(new byte[] {0, 0, 'a', 'b'}));
  }
}
