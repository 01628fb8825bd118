package oracle.goldengate.trail.metadata.dialects;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.goldengate.trail.metadata.SQLDialect;

/**
 * Default SQLDialect. Used when there isn't a good separation of types
 * required.
 */
public class DefaultDialect implements SQLDialect
{
   // internal date format.
   private static SimpleDateFormat _sdf =
      new SimpleDateFormat("MM/dd/yyy HH:mm:ss.SSS");
   // internal number format
   private static NumberFormat _df =
      DecimalFormat.getInstance();
   /**
    * Grouping is turned off so that 12345.6 formats as 12345.6 rather than 12,345.6, which would
    * not read as one SQL number.
    */
   static
   {
      // setup number format to not include grouping separators.
      _df.setGroupingUsed(false);
   }

   //
   // Constructors
   //
   public DefaultDialect()
   {
   }

   /**
    * Convert the Date value of the column.
    * @param date Date to convert.
    * @return String suitable for outputting to a SQL statement.
    */
   public String getDateValue(Date date)
   {
      // Quoted as a SQL string literal. The pattern carries no zone, so the JVM default time zone
      // applies.
      synchronized (_sdf)
      {
         return "'"+_sdf.format(date)+"'";
      }
   }

   /**
    * Convert the Number value.
    * @param number Number value to convert.
    * @param maxldigits int max left digits.
    * @param maxrdigits int max right digits.
    * @return String representation of Number
    */
   public String getNumberValue(Number number, int maxldigits, int maxrdigits)
   {
      // These limits are set on the shared static format each call and stay until the next call,
      // so the format is held while they are set and used.
      // Extra integer digits are dropped from the left, so 12345 with maxldigits 3 gives 345.
      // 1.23456 with maxrdigits 2 gives 1.23.
      synchronized (_df)
      {
         _df.setMaximumIntegerDigits(maxldigits);
         _df.setMaximumFractionDigits(maxrdigits);

         return _df.format(number);
      }
   }

   /**
    * Return the String value.
    * @param string String to convert.
    * @return String String value.
    */
   public String getStringValue(String string)
   {
      // Each single quote is doubled so the text stays one literal: O'Brien becomes 'O''Brien'.
      String value = (string == null) ? null : string.replace("'", "''");
      return "'"+value+"'";
   }

   /**
    * Return the default null value.
    * @return String null value.
    */
   public String getNullValue()
   {
      return "NULL";
   }

   /**
    * A one-element list holding the default driver name.
    */
   public List getJdbcDrivers()
   {
      List retList = new ArrayList();
      retList.add(getDefaultJdbcDriver());

      return retList;
   }

   public String getDefaultJdbcDriver()
   {
      return "some.jdbc.SomeDriver";
   }

   public String getExampleConnectionUrl()
   {
      return "jdbc:[db]:[dbdetail]:/[host]:[port]:[db]";
   }

   public String getName()
   {
      return "Default";
   }

   public String getDescription()
   {
      return "Use for generic databases";
   }

   public String toString()
   {
      return getName();
   }
}
