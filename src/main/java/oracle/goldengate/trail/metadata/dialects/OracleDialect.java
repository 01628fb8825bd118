package oracle.goldengate.trail.metadata.dialects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dialect for Oracle.
 */
public class OracleDialect extends DefaultDialect
{
   // Oracle format for date values.
   private SimpleDateFormat _osdf =
      new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");

   public OracleDialect()
   {
   }

   /**
    * Convert the Date value of the column.
    * @param date Date to convert.
    * @return String suitable for outputting to a SQL statement. 
    */
   public String getDateValue(Date date)
   {
     // The Java pattern and the TO_DATE mask must describe the same text, so change them together.
     // The month abbreviation comes from the JVM default locale.
     return "TO_DATE('"+_osdf.format(date)+"', 'dd-Mon-yyyy HH:MI:SS AM')";
   }

   /**
    * Same one-element list as the parent, now holding the Oracle driver name.
    */
   public List getJdbcDrivers()
   {
      List retList = new ArrayList();
      retList.add(getDefaultJdbcDriver());

      return retList;
   }

   public String getDefaultJdbcDriver()
   {
      return "oracle.jdbc.OracleDriver";
   }

   public String getExampleConnectionUrl()
   {
      return "jdbc:oracle:thin:@localhost:1521:oracle";
   }

   public String getName()
   {
      return "Oracle";
   }

   public String getDescription()
   {
      return "Use for Oracle databases";
   }
}
