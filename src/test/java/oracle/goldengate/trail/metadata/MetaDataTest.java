/*
 * Checks the metadata layer: a provider reading a source-definitions file, a storage cache in
 * front of a provider that notifies listeners, a JDBC provider against an in-memory H2 database,
 * and dialects that format SQL literals. Each provider turns a table path held in a MetaDataImage
 * into a filled image of columns and keys, or null when it cannot.
 */
package oracle.goldengate.trail.metadata;

import static org.junit.Assert.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import oracle.goldengate.trail.metadata.dialects.DefaultDialect;
import oracle.goldengate.trail.metadata.dialects.OracleDialect;
import oracle.goldengate.trail.metadata.providers.JDBCMetaDataProvider;
import oracle.goldengate.trail.metadata.providers.SourceDefsMetaDataProvider;
import oracle.goldengate.trail.tao.MetaDataImage;
import oracle.goldengate.trail.tao.MetaDataImageColumn;

import org.junit.Test;

public class MetaDataTest {

  private static final String DEFS = "src/test/resources/sourcedefs.def";

  @Test
  public void sourceDefsLoadsTablesAndDropsWrongColumnCount() {
    SourceDefsMetaDataProvider defs = new SourceDefsMetaDataProvider(DEFS);
    assertEquals(Arrays.asList("HR"), defs.getContainers());
    assertEquals(Arrays.asList("EMP"), defs.getItems("HR"));
    // This table's definition is rejected because its column count does not match, so the provider
    // returns null.
    assertNull(defs.requestMetaData(new MetaDataImage("HR.BAD")));

    MetaDataImage emp = defs.requestMetaData(new MetaDataImage("HR.EMP"));
    assertEquals(4, emp.getColumns().size());
    MetaDataImageColumn id = emp.getColumn("EMP_ID");
    assertEquals(Types.DECIMAL, id.getSQLType());
    assertTrue(id.isPk() && id.isUnique() && !id.isNullable());
    assertTrue(emp.isPrimary("EMP_ID"));
    assertEquals(Arrays.asList(id), emp.getPrimaryKeyCols());
    MetaDataImageColumn name = emp.getColumn("NAME");
    assertEquals(Types.VARCHAR, name.getSQLType());
    assertEquals(30, name.getSize());
    assertTrue(name.isNullable() && !name.isPk());
    assertEquals(Types.DECIMAL, emp.getColumn("SALARY").getSQLType());
    assertEquals(2, emp.getColumn("SALARY").getFraction());
    assertEquals(Types.TIMESTAMP, emp.getColumn("HIRED").getSQLType());
    // toString lists each column as a tab-separated row.
    assertTrue(emp.toString().contains("EMP_ID\tDecimal\tGG_SINT64\t8.0\tNOT NULL\tPK"));
  }

  @Test
  public void storageAsksProviderOnMissOnly() {
    // Records every table path that reaches the provider, to show which retrievals hit the cache.
    final List asked = new ArrayList();
    MetaDataProvider provider = new SourceDefsMetaDataProvider(DEFS) {
      public MetaDataImage requestMetaData(MetaDataImage attributes) {
        asked.add(attributes.getUnparsedTablePath());
        return super.requestMetaData(attributes);
      }
    };
    final List added = new ArrayList();
    MetaDataStorage storage = new MetaDataStorage(provider);
    // Any update or delete event fails the test, so only the first successful load should be
    // reported.
    storage.addListener(new MetaDataListener() {
      public void added(MetaDataImage meta) { added.add(meta); }
      public void updated(MetaDataImage meta) { fail(); }
      public void deleted(MetaDataImage meta) { fail(); }
    });

    MetaDataImage emp = storage.retrieve(new MetaDataImage("HR.EMP"));
    assertEquals("HR.EMP", emp.getUnparsedTablePath());
    // The second lookup returns the same cached instance without asking the provider again.
    assertSame(emp, storage.retrieve(new MetaDataImage("HR.EMP")));
    assertNull(storage.retrieve(new MetaDataImage("HR.NONE")));
    // The provider saw EMP only once and NONE once, so only the first EMP lookup and the miss
    // reached it.
    assertEquals(Arrays.asList("HR.EMP", "HR.NONE"), asked);
    assertEquals(Arrays.asList(emp), added);
    // The missing table leaves no entry; only the found image is stored.
    assertEquals(Arrays.asList(emp), storage.getImages());
  }

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, and INIT runs the
   * script that creates the demo tables on connect.
   */
  private static final String H2_URL =
      "jdbc:h2:mem:meta;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'src/test/resources/demo.sql'";

  @Test
  public void jdbcProviderReadsTablesKeysAndColumns() throws Exception {
    JDBCMetaDataProvider jdbc = new JDBCMetaDataProvider("org.h2.Driver", H2_URL, "sa", "");
    // Opens a connection up front so setup problems surface as an exception here.
    jdbc.test();
    assertTrue(jdbc.getContainers().contains("DEMO"));
    assertEquals(Arrays.asList("CUSTOMER", "ORDERS"), jdbc.getItems("DEMO"));

    MetaDataImage cust = jdbc.requestMetaData(new MetaDataImage("DEMO.CUSTOMER"));
    assertEquals("DEMO", cust.getSchemaName());
    assertEquals(4, cust.getColumns().size());
    MetaDataImageColumn id = cust.getColumn("ID");
    assertEquals(Types.INTEGER, id.getSQLType());
    assertTrue(id.isPk() && !id.isNullable());
    MetaDataImageColumn name = cust.getColumn("NAME");
    assertEquals(Types.VARCHAR, name.getSQLType());
    assertEquals(40, name.getSize());
    assertFalse(name.isNullable() || name.isPk() || name.isUnique());
    assertTrue(cust.getColumn("EMAIL").isUnique());
    // EMAIL belongs to exactly one unique key.
    assertEquals(1, cust.getUniqueKeyNames("EMAIL").size());
    MetaDataImageColumn balance = cust.getColumn("BALANCE");
    assertEquals(Types.DECIMAL, balance.getSQLType());
    assertEquals(10, balance.getSize());
    assertEquals(2, balance.getFraction());
    assertTrue(balance.isNullable());

    // A path without a schema part still resolves, and the table name is kept as given.
    MetaDataImage orders = jdbc.requestMetaData(new MetaDataImage("ORDERS"));
    assertEquals("ORDERS", orders.getTableName());
    assertEquals(3, orders.getColumns().size());
  }

  @Test
  public void jdbcProviderWithMissingDriverGivesNull() {
    // With the driver class absent, requestMetaData swallows the failure and gives null, while
    // test() rethrows it as ClassNotFoundException.
    JDBCMetaDataProvider jdbc = new JDBCMetaDataProvider("no.such.Driver", H2_URL, "sa", "");
    assertNull(jdbc.requestMetaData(new MetaDataImage("DEMO.CUSTOMER")));
    try {
      jdbc.test();
      fail();
    } catch (Exception e) {
      assertTrue(e instanceof ClassNotFoundException);
    }
  }

  @Test
  public void dialectsFormatLiterals() {
    SQLDialect oracle = DialectManager.getDialect("Oracle");
    // An unknown database name falls back to DefaultDialect.
    SQLDialect other = DialectManager.getDialect("NoSuchDb");
    assertTrue(oracle instanceof OracleDialect);
    assertEquals(DefaultDialect.class, other.getClass());

    Calendar cal = Calendar.getInstance();
    // Clearing first zeroes the milliseconds, so the expected text ends in .000.
    cal.clear();
    cal.set(2024, Calendar.JANUARY, 2, 15, 4, 5);
    assertEquals("'01/02/2024 15:04:05.000'", other.getDateValue(cal.getTime()));
    // A pattern is used because the month abbreviation depends on the locale, and the hour is in
    // 12-hour form, 15 becoming 03 PM.
    assertTrue(oracle.getDateValue(cal.getTime()).matches(
        "TO_DATE\\('02-\\w+-2024 03:04:05 PM', 'dd-Mon-yyyy HH:MI:SS AM'\\)"));
    // The value is rounded to the fraction of 2 digits: 12345.678 becomes 12345.68.
    assertEquals("12345.68", other.getNumberValue(Double.valueOf(12345.678), 10, 2));
    // An embedded single quote is doubled inside the quoted literal.
    assertEquals("'O''Brien'", oracle.getStringValue("O'Brien"));
    assertEquals("NULL", oracle.getNullValue());
  }
}
