package oracle.goldengate.trail.metadata.providers;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.goldengate.trail.metadata.MetaDataProvider;
import oracle.goldengate.trail.metadata.SQLDialect;
import oracle.goldengate.trail.metadata.dialects.OracleDialect;
import oracle.goldengate.trail.tao.MetaDataImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides MetaData from a JDBC driver.
 *
 */
public class JDBCMetaDataProvider implements MetaDataProvider
{
   // Standard logger
   private static final Logger logger =
        LoggerFactory.getLogger(JDBCMetaDataProvider.class);

   // Properties
   private String _url;
   private String _driverClass;
   private String _userName;
   private String _password;

   //
   // Constructors
   //

   /**
    * Construct the MetaDataProvider with the arguments passed
    * in.
    * @param driverClass String Name of the JDBC driver class
    * @param url String URL for the connection to use.
    * @param userName String UserName for the connection
    * @param password String Password for the connection.
    */
   public JDBCMetaDataProvider(String driverClass,
                               String url,
                               String userName,
                               String password)
   {
      _driverClass = driverClass;
      _url         = url;
      _userName    = userName;
      _password    = password;

      // The password is left out of this log line.
      logger.info("Created JDBC MetaDataProvider: Class="+driverClass+" URL="+url+
                  " User="+userName);
   }

   /**
    * Keys are read before columns because each column's pk and unique flags are looked up from the
    * keys already added. Any Throwable is logged and null is returned, which MetaDataStorage
    * treats as not found.
    */
   public MetaDataImage requestMetaData(MetaDataImage attributes)
   {
      logger.debug("Request for MetaData: "+attributes+" received");

      try
      {
         DatabaseMetaData dmd = getMetaData();

         // identify the table name
         String catalog = null;
         String schema  = null;
         String table   = null;
         String uptp    = attributes.getUnparsedTablePath();

         // Explicit names win when a table name is set. The path is built as catalog.schema.table
         // only when missing, for example CAT.HR.EMP, leaving out a null catalog or schema.
         if (attributes.getTableName() != null)
         {
            catalog = attributes.getCatalogName();
            schema  = attributes.getSchemaName();
            table   = attributes.getTableName();

            if (uptp == null)
               uptp = (catalog == null ? "" : catalog+".")+(schema == null ? "" : schema+".")+table;
         }
         else
         {
            // Otherwise the path is split at its first dot and the catalog stays null. HR.EMP
            // gives schema HR and table EMP, while A.B.C gives schema A and table B.C. A path
            // with no dot is the table name alone.
            int dotIndex = uptp.indexOf('.');
            if (dotIndex != -1)
            {
               schema = uptp.substring(0, dotIndex);
               table  = uptp.substring(dotIndex+1);
            }
            else
               table = uptp;
         }

         // base MedaDataImage for results.
         MetaDataImage mdi = new MetaDataImage(uptp);
         mdi.setCatalogName(catalog);
         mdi.setSchemaName(schema);
         mdi.setTableName(table);
         mdi.setUnparsedTablePath(uptp);

         // get primary keys.
         ResultSet pksrs = dmd.getPrimaryKeys(catalog, schema, table);
         // One row per primary key column. Each name is recorded before any column is added.
         while (pksrs.next())
         {
            String colName = pksrs.getString("COLUMN_NAME");
            mdi.addPrimaryKey(colName);
         }
         pksrs.close();

         // get unique keys.
         ResultSet unirs = dmd.getIndexInfo(catalog, schema, table, true, false);
         // unique=true keeps only unique indexes, and approximate=false asks for exact data. Rows
         // with a null column or index name, such as table statistic rows, are skipped.
         while (unirs.next())
         {
            String colName = unirs.getString("COLUMN_NAME");
            String indexName = unirs.getString("INDEX_NAME");
            if (colName != null &&
                indexName != null)
               mdi.addUniqueKey(indexName, colName);
         }
         unirs.close();

         // get columns
         ResultSet colrs = dmd.getColumns(catalog, schema, table, null);
         while (colrs.next())
         {
            String name = colrs.getString("COLUMN_NAME");
            int type    = colrs.getInt("DATA_TYPE");
            int size    = colrs.getInt("COLUMN_SIZE");
            // getInt returns 0 for an SQL NULL DECIMAL_DIGITS, so non-numeric columns get fraction
            // 0.
            int fraction= colrs.getInt("DECIMAL_DIGITS");
            boolean pk  = mdi.isPrimary(name);
            // Only columnNullable counts as nullable. columnNullableUnknown is treated as not
            // nullable.
            boolean nullable = colrs.getInt("NULLABLE")==DatabaseMetaData.columnNullable;
            boolean unique   = mdi.isUnique(name);

            mdi.addColumn(name, type, size, fraction, pk, nullable, unique);
         }
         colrs.close();

         // The thread's connection is closed after each request, so the next request opens a new
         // one. If an earlier step throws, this is not reached and the cached connection stays.
         closeConnection();

         logger.debug("Returning MetaData: "+mdi);

         return mdi;
      }
      catch (Throwable t)
      {
         logger.error("Exception getting MetaData", t);
         t.printStackTrace();
      }

      // otherwise, we have no stored MetaData
      return null;
   }

   // only support Oracle for now
   private SQLDialect _dialect = null;
   /**
    * Always Oracle, created on first call and then reused.
    */
   public SQLDialect getSQLDialect()
   {
      if (_dialect == null)
         _dialect = new OracleDialect();

      return _dialect;
   }

   //
   // For properties
   //

   private Map _cons = new HashMap();
   private Map _dmds = new HashMap();

   public String getDriverClass() { return _driverClass;                                           }
   public void setDriverClass(String driverClass) { _driverClass = driverClass;                    }
   public String getPassword() { return _password;                                                 }
   public void setPassword(String password) { _password = password;                                }
   public String getUrl() { return _url;                                                            }
   public void setUrl(String url) { _url = url;                                                     }
   public String getUserName() { return _userName;                                                  }
   public void setUserName(String userName) { _userName = userName;                                 }

   // Return a Connection based on the settings.
   public synchronized Connection getConnection()
   {
      // Connections are cached per thread, keyed by the Thread object, and synchronized guards the
      // HashMap. On failure null is returned and nothing is cached, so the next call tries again.
      Connection acon = (Connection) _cons.get(Thread.currentThread());

      if (acon == null)
      {
         // set up the properties and get the connection

         Properties props = new Properties();

         props.put("user", _userName);
         props.put("password", _password);

         try
         {
            // Get the connection.
            Class.forName(_driverClass);
            acon = DriverManager.getConnection(_url, props);

            _cons.put(Thread.currentThread(), acon);
            logger.debug("Got Connection to "+_url+" on thread "+Thread.currentThread());
         } catch (Throwable e)
         {
            logger.error("Exception getting Connection to "+_url+" on thread "+Thread.currentThread(), e);
            e.printStackTrace();

            // Each nested cause is logged in turn, down to the root.
            Throwable e1 = e;
            while (e1.getCause() != null)
               {
               e1 = e1.getCause();
               logger.error("Nested Exeption", e1);
            }

            acon = null;
         }
      }

      return acon;
   }

   /**
    * The DatabaseMetaData is cached per thread beside its connection and must be dropped whenever
    * that connection is. If no connection could be made, the failure is caught, null is returned
    * and nothing is cached.
    */
   public synchronized DatabaseMetaData getMetaData()
   {
      DatabaseMetaData dmd = (DatabaseMetaData) _dmds.get(Thread.currentThread());
      if (dmd == null)
      {
         try
         {
            dmd = getConnection().getMetaData();
            _dmds.put(Thread.currentThread(), dmd);
            logger.debug("Got DBMetaData for "+_url+" on thread "+Thread.currentThread());
         } catch (Throwable e)
         {
            logger.error("Exception getting DBMetaData for "+_url+" on thread "+Thread.currentThread(), e);
            e.printStackTrace();

            Throwable e1 = e;
            while (e1.getCause() != null)
               {
               e1 = e1.getCause();
               logger.error("Nested Exeption", e1);
            }
            dmd = null;
         }
      }

      return dmd;
   }

   /**
    * Opens its own connection outside the per-thread cache, only to check the settings, and lets
    * any failure reach the caller.
    */
   public void test() throws Exception
   {
      // set up the properties and get the connection

      Properties props = new Properties();

      props.put("user", _userName);
      props.put("password", _password);

      // Get the connection.
      Class.forName(_driverClass);
      Connection acon = DriverManager.getConnection(_url, props);
      acon.getMetaData();
      acon.close();
   }

   /**
    * This goes through getConnection, so a thread with no cached connection opens one only to
    * close it. Both per-thread maps are cleared together, and are left as they were only if close
    * throws.
    */
   public synchronized void closeConnection()
   {
      // get current connection for this thread.
      Connection con = getConnection();
      try
      {
         // close and remove from map
         if (con != null)
            con.close();
         _cons.remove(Thread.currentThread());
         _dmds.remove(Thread.currentThread());
         logger.debug("Closed connection for "+_url+" on thread "+Thread.currentThread());
      } catch(Exception e)
      {
         logger.debug("Exception closing connection for "+_url+" on thread "+Thread.currentThread(), e);
         e.printStackTrace();
      }
   }

   /**
    * Schemas act as containers, and duplicates are dropped while first-seen order is kept. On
    * error the names gathered so far are returned.
    */
   public List getContainers()
   {
      List results = new ArrayList();
      try
      {
         ResultSet schemas = getMetaData().getSchemas();

         while (schemas.next())
         {
            String schema = schemas.getString("TABLE_SCHEM");
            if (!results.contains(schema))
               results.add(schema);
         }
         schemas.close();
      }
      catch (Exception e)
      {
         logger.error("Problem getting schemas", e);
      }

      return results;
   }

   public List getItems(String containerName)
   {
      List results = new ArrayList();

      // Only base tables are listed. Catalog and table pattern are null, so they do not filter,
      // and containerName is a schema pattern in which _ and % match as wildcards.
      String[] types = new String[1];
      types[0] = "TABLE";
      try
      {
         ResultSet tables = getMetaData().getTables(null, containerName, null, types);

         while (tables.next())
         {
            String table = tables.getString("TABLE_NAME");
            if (!results.contains(table))
               results.add(table);
         }
         tables.close();
      }
      catch (Exception e)
      {
         logger.error("Problem getting tables", e);
      }

      return results;
   }

   /**
    * Prints each container and its tables to standard output for the settings below, which the
    * system properties jdbc.driver, jdbc.url, jdbc.user and jdbc.password override.
    */
   public static void main(String[] args)
   {
      String driver = System.getProperty("jdbc.driver", "dharma.jdbc.DharmaDriver");
      String url    = System.getProperty("jdbc.url", "jdbc:dharma:T:203.0.113.10:demo_db:1990");
      String user   = System.getProperty("jdbc.user", "dharma");
      String password = System.getProperty("jdbc.password", "dummy");

      JDBCMetaDataProvider jdmdp = new JDBCMetaDataProvider(driver, url, user, password);

      List containers = jdmdp.getContainers();

      for (Iterator it = containers.iterator(); it.hasNext();)
      {
         String container = (String) it.next();

         System.out.println("Container: "+container);

         List items = jdmdp.getItems(container);
         for (Iterator it2 = items.iterator(); it2.hasNext();)
            System.out.println("  Item: "+it2.next());
      }
   }
}
