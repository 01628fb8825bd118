/*
 * Reads a text file of table definitions once, in the constructor, and builds one MetaDataImage
 * per table from its header line, its "Columns:" count line and the column lines that follow. A
 * table is kept only if the number of column lines matches that count, and kept tables go into a
 * map keyed by table path. requestMetaData is a plain lookup in that map, while getContainers and
 * getItems split the same keys at dots. Nothing is reloaded after construction.
 */
package oracle.goldengate.trail.metadata.providers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import oracle.goldengate.trail.metadata.MetaDataProvider;
import oracle.goldengate.trail.metadata.SQLDialect;
import oracle.goldengate.trail.metadata.dialects.OracleDialect;
import oracle.goldengate.trail.tao.MetaDataImage;
import oracle.goldengate.trail.tao.MetaDataImageColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides MetaData from a source definitions text file.
 */
public class SourceDefsMetaDataProvider implements MetaDataProvider
{
   // Standard logger
   private static final Logger logger =
        LoggerFactory.getLogger(SourceDefsMetaDataProvider.class);

   /**
    * Keyed by unparsed table path; the TreeMap keeps keys sorted, so containers and items come
    * back in key order, and a later definition with the same path replaces an earlier one.
    */
   Map _loadedDefs = new TreeMap();

   private static final String START_DEF = "Definition for table";
   private static final String COLUMNS = "Columns:";
   private static final String END_DEF = "End of definition";

   //
   // Constructors
   //
   public SourceDefsMetaDataProvider(String fileName)
   {
      logger.debug("Loading Source Defs Directory from: "+fileName);

      // Any failure, such as a missing file or a count or column field that is not a number, is
      // logged here and ends loading; tables stored before the failure remain.
      try
      {
         File f = new File(fileName);
         FileReader fr = new FileReader(f);
         BufferedReader br = new BufferedReader(fr);

         String line = null;

         MetaDataImage mdi = null;
         boolean colMode = false;
         int numCols = 0;
         int colCount = 0;

         // Works as a small state machine. A header starts a new image and resets the column
         // tally. A count line sets the expected total and turns on column mode. An end marker
         // turns column mode off and stores the image. Any other line is a column only while
         // column mode is on, and is ignored otherwise.
         while ((line = br.readLine()) != null)
         {
            if (line.startsWith(START_DEF))
            {
               mdi = createMetaDataImage(line);
               colCount = 0;
            }
            else
            if (line.startsWith(COLUMNS))
            {
               numCols = getNumber(line, COLUMNS);
               colMode = true;
            }
            else
            if (line.startsWith(END_DEF))
            {
               colMode = false;
               // For example, "Columns: 3" followed by two column lines gives 2<>3, so that table
               // is only warned about and not stored.
               if (colCount != numCols)
                  logger.warn("Incorrect Column Count in Source Defs"+fileName+
                              mdi.getUnparsedTablePath()+" "+colCount+"<>"+numCols);
               else
               {
                  _loadedDefs.put(mdi.getUnparsedTablePath(), mdi);
                  logger.info("Created MetaDataImage: "+mdi.getUnparsedTablePath());
               }
            }
            else
            if (colMode)
            {
               addColumn(mdi, line);
               colCount++;
            }
         }
         br.close();
      }
      catch (Throwable t)
      {
         logger.error("Error loading source defs:"+fileName, t);
      }
   }

   private MetaDataImage createMetaDataImage(String line)
   {
      // "Definition for table HR.EMP" gives the key "HR.EMP".
      String table = line.substring(START_DEF.length()).trim();
      return new MetaDataImage(table);
   }

   private int getNumber(String line, String ignoreChars)
   {
      // "Columns: 12" gives 12.
      String numString = line.substring(ignoreChars.length()).trim();
      return Integer.parseInt(numString);
   }

   /**
    * A column line is a name followed by whitespace-separated integers, whose positions are given
    * by the index constants at the end of the class.
    */
   private void addColumn(MetaDataImage mdi, String line)
   {
      // replace all tabs with spaces
      while (line.indexOf("\t") != -1)
         line = line.replace('\t', ' ');

      // replace all double spaces with single spaces
      while (line.indexOf("  ") != -1)
         line = line.replaceAll("  ", " ");

      StringTokenizer st = new StringTokenizer(line, " ");
      String colName = null;

      // This should be column name
      if (st.hasMoreTokens())
         colName = st.nextToken();

      // Get the rest of the tokens as numbers
      int index = 0;
      // Fields missing from a short line stay 0, so a line without a sub-type leaves Sub_Data_Type
      // at 0; a line with more than 30 numbers throws.
      int[] numArray = new int[30];
      while (st.hasMoreTokens())
         numArray[index++] = Integer.parseInt(st.nextToken());

      // Codes not listed keep Types.OTHER. For ASCII_V the sub-type field picks DOUBLE or VARCHAR.
      int sqlType = Types.OTHER;
      switch (numArray[Data_Type])
      {
         case MetaDataImageColumn.GG_SD_DT_16BIT_S:case MetaDataImageColumn.GG_SD_DT_16BIT_U:
         case MetaDataImageColumn.GG_SD_DT_32BIT_S:case MetaDataImageColumn.GG_SD_DT_32BIT_U:
         case MetaDataImageColumn.GG_SD_DT_64BIT_S:case MetaDataImageColumn.GG_SD_DT_64BIT_U:
            sqlType = Types.DECIMAL;
            break;
         case MetaDataImageColumn.GG_SD_DT_ASCII_V:
            if (numArray[Sub_Data_Type] == MetaDataImageColumn.GG_SDST_DT_FLOAT ||
                numArray[Sub_Data_Type] == MetaDataImageColumn.GG_SDST_DT_FIXED_PREC)
               sqlType = Types.DOUBLE;
            else
               sqlType = Types.VARCHAR;
            break;
         case MetaDataImageColumn.GG_SD_DT_DOUBLE:
            sqlType = Types.DOUBLE;
            break;
         case MetaDataImageColumn.GG_SD_DT_DATETIME:
            sqlType = Types.TIMESTAMP;
            break;
         case MetaDataImageColumn.GG_SD_DT_ASCII_F:
            sqlType = Types.CHAR;
            break;
      }

      // With Internal_Length 10, Scale 2, Null 1 and Key_Column 0, the result is size 10, fraction
      // 2, nullable, not a key and not unique; a key column is always marked unique.
      int size = numArray[Internal_Length];
      int fraction = numArray[Scale];
      boolean nullable = numArray[Null] == 1;
      boolean pk  = numArray[Key_Column] == 1;
      boolean unique = pk;

      mdi.addColumn(colName, sqlType, size, fraction, pk, nullable, unique);
      if (pk)
         mdi.addPrimaryKey(colName);
   }

   public MetaDataImage requestMetaData(MetaDataImage attributes)
   {
      // Only an exact match on the unparsed path is found; otherwise null is returned.
      return (MetaDataImage) _loadedDefs.get(attributes.getUnparsedTablePath());
   }

   /**
    * A new OracleDialect is returned on every call.
    */
   public SQLDialect getSQLDialect()
   {
      // We need to know what type of database we are
      // reading from so we can translate.  No way to work
      // this out from the source defs.
      return new OracleDialect();
   }

   public List getContainers()
   {
      List results = new ArrayList();

      for (Iterator it = _loadedDefs.keySet().iterator(); it.hasNext();)
      {
         String keyValue = (String) it.next();
         // A container is everything before the last dot, so "CAT.HR.EMP" gives "CAT.HR"; a key
         // with no dot gives -1, and substring then throws.
         int dotIndex = keyValue.lastIndexOf(".");

         String pre = keyValue.substring(0, dotIndex);
         if (!results.contains(pre))
            results.add(pre);
      }

      return results;
   }

   public List getItems(String containerName)
   {
      List results = new ArrayList();

      for (Iterator it = _loadedDefs.keySet().iterator(); it.hasNext();)
      {
         String keyValue = (String) it.next();

         // match the whole container name up to the separator
         if (keyValue.startsWith(containerName+"."))
         {
            String post = keyValue.substring(containerName.length()+1);
            if (!results.contains(post))
               results.add(post);
         }
      }

      return results;
   }

   /**
    * Positions of fields in a column line; addColumn reads the data type, scale, null flag,
    * internal length, key column and sub-type positions.
    */
   private static final int Data_Type         =  0;
   private static final int External_Length   =  1;
   private static final int Fetch_Offset      =  2;
   private static final int Scale             =  3;
   private static final int Level             =  4;
   private static final int Null              =  5;
   private static final int Bump_if_Odd       =  6;
   private static final int Internal_Length   =  7;
   private static final int Binary_Length     =  8;
   private static final int Table_Length      =  9;
   private static final int Most_Significant_DT      = 10;
   private static final int Least_Significant_DT     = 11;
   private static final int High_Precision    = 12;
   private static final int Low_Precision     = 13;
   private static final int Elementary_Item   = 14;
   private static final int Occurs            = 15;
   private static final int Key_Column        = 16;

   private static final int Sub_Data_Type     = 17;
}
