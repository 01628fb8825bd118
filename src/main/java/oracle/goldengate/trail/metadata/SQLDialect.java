package oracle.goldengate.trail.metadata;

import java.util.Date;
import java.util.List;

/**
 * Interface that represents a SQL Dialect.
 */
public interface SQLDialect
{
   /**
    * Get the format of the String representing a date that can be used
    * for the target database.
    * @param date Date value.
    * @return String of a date.
    */
   public String getDateValue(Date date);

   /**
    * Get the format of the String representing a number that can be used
    * for the target database.
    * @param number Number value.
    * @param maxldigits int max left digits.
    * @param maxrdigits int max right digits.
    * @return String of a number.
    */
   public String getNumberValue(Number number, int maxldigits, int maxrdigits);

   /**
    * Get the format of the String representing a string that can be used
    * for the target database.
    * @param string String value.
    * @return String of a string.
    */
   public String getStringValue(String string);

   /**
    * Get the representation for a null value for the dialect.
    * @return String of null value.
    */
   public String getNullValue();

   /**
    * Get a list of possible JDBC drivers for interacting with the
    * current database type.  Only required when interacting with a
    * database directly (such as import).
    * @return List of String values.
    */
   public List getJdbcDrivers();

   /**
    * Get the name of the default JDBC driver.   This is not required
    * but is recommended. If it is just "" is fine.
    * @return String name of driver.
    */
   public String getDefaultJdbcDriver();

   /**
    * Get an example of the connection URL required to interact with the
    * current database type.
    * Only required when interacting with a database directly (such as import).
    * @return String example URL.
    */
   public String getExampleConnectionUrl();

   /**
    * Get the name of the SQLDialect
    * @return String name of SQLDialect
    */
   public String getName();

   /**
    * Get the description of the SQLDialect
    * @return String description of SQLDialect
    */
   public String getDescription();
}
