package oracle.goldengate.trail.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.trail.metadata.dialects.DefaultDialect;
import oracle.goldengate.trail.metadata.dialects.OracleDialect;

/**
 * All of the current dialects.
 */
public class DialectManager
{
   // List of all of the current dialects
   private List _dialects = new ArrayList();

   /**
    * Private constructor to prevent direct instantiation of the class.
    */
   private DialectManager()
   {
      // Add the Oracle dialect
      _dialects.add(new OracleDialect());
   }

   // Single instance of the Dialect Manager.
   private static DialectManager instance = new DialectManager();
   // Default SQLDialect
   private static SQLDialect _default = new DefaultDialect();

   /**
    * Get a list of the available dialects
    * @return List
    */
   static public List getDialects() { return instance._dialects; }

   /**
    * Get the SQLDialect based on the name.
    * @param name String name of the SQLDialect
    * @return SQLDialect
    */
   static public SQLDialect getDialect(String name)
   {
      // Dialects are matched by exact name in insertion order, and a null name never matches. The
      // default dialect is kept outside _dialects, so getDialects never lists it and even
      // "Default" reaches it only through the fallback.
      for (Iterator it = instance._dialects.iterator(); it.hasNext();)
      {
         SQLDialect dialect = (SQLDialect) it.next();
         if (name != null &&
            name.equals(dialect.getName()))
         {
            return dialect;
         }
      }
      // Couldn't be found so return the default.
      return _default;
   }
}
