/*
 * Tests FileTrail's reader and writer against the two-file sample trail "aa" and against small
 * trails built from TrailBytes records. Each test makes a fresh copy of the sample with sample(),
 * or writes a "tt" trail into a new temporary folder, and keeps that folder in dir so it can
 * append records to the files the reader is reading. The tests cover reading records and
 * transactions, moving the read pointer, the checkpoint, wait mode, filtered listeners, the
 * writer's byte-for-byte copies and the console dump done by main.
 */
package oracle.goldengate.trail;

import static oracle.goldengate.trail.TrailBytes.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import oracle.goldengate.trail.exceptions.GGException;
import oracle.goldengate.trail.tao.DataImage;
import oracle.goldengate.trail.tao.DataOperation;
import oracle.goldengate.trail.tao.MetaDataImageColumn;
import oracle.goldengate.trail.tao.MetaDataOperation;
import oracle.goldengate.trail.tao.Record;
import oracle.goldengate.trail.tao.Record.RType;
import oracle.goldengate.trail.tao.RecoveryOperation;
import oracle.goldengate.trail.tao.Transaction;
import oracle.goldengate.trail.tao.TxOperation;
import oracle.goldengate.trail.util.TrailUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sample trail "aa": aa000000 holds an insert and an update (before and after image) in one
 * transaction, then a delete; aa000001 holds an insert and a delete in one transaction, then a
 * recovery record.
 */
public class FileTrailTest {

  /**
   * The shared sample files are only ever copied or read, never written, so every test starts from
   * the same bytes.
   */
  private static final File SAMPLE = new File("src/test/resources/trail");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  /**
   * Each call makes a new temporary folder, so appends and writes in one test cannot reach another
   * test or a later call.
   */
  private FileTrail sample() throws IOException {
    dir = tmp.newFolder();
    Files.copy(new File(SAMPLE, "aa000000").toPath(), new File(dir, "aa000000").toPath());
    Files.copy(new File(SAMPLE, "aa000001").toPath(), new File(dir, "aa000001").toPath());
    return new FileTrail(dir.getPath(), "aa");
  }

  /**
   * Fetches the raw bytes of a column from the before or after image and converts them with a
   * throwaway column descriptor of the given SQL type; the asserts show INTEGER values come back
   * as Long.
   */
  private static Object value(DataOperation op, boolean before, int index, int sqlType) {
    byte[] bytes = (byte[]) (before ? op.getBeforeImage() : op.getAfterImage())
        .getColumn(index).getValue();
    return new MetaDataImageColumn("C", sqlType, 10, 0, false, true, false).getObject(bytes);
  }

  /**
   * Comparing one "file:position" string makes a failure show the file and the position together.
   */
  private static void assertAt(String trailName, long start, Record rec) {
    assertEquals(trailName + ":" + start, rec.getTrailName() + ":" + rec.getStartPosition());
  }

  @Test
  public void readsRecordsOfEachKindWithPositionsAndImages() throws Exception {
    TrailReader reader = sample().getReader();
    DataOperation insert = (DataOperation) reader.readRecord();
    assertEquals(RType.RT_INSERT, insert.getType());
    assertAt("aa000000", 0, insert);
    // The insert ends at byte 83 and the update starts at 84, so a record's end position is its
    // last byte, not the byte after it.
    assertEquals(83, insert.getEndPosition());
    assertNull(insert.getBeforeImage());
    assertEquals("Alice", value(insert, false, 1, Types.VARCHAR));

    DataOperation update = (DataOperation) reader.readRecord();
    assertEquals(RType.RT_UPDATE, update.getType());
    assertAt("aa000000", 84, update);
    assertEquals(252, update.getEndPosition());
    assertEquals("Alice", value(update, true, 1, Types.VARCHAR));
    assertEquals("Alicia", value(update, false, 1, Types.VARCHAR));
    assertEquals(Long.valueOf(7), value(update, false, 0, Types.INTEGER));

    DataOperation delete = (DataOperation) reader.readRecord();
    assertEquals(RType.RT_DELETE, delete.getType());
    assertEquals("HR.DEPT", delete.getMetaData().getUnparsedTablePath());
    assertEquals(Long.valueOf(10), value(delete, true, 0, Types.INTEGER));
    assertNull(delete.getAfterImage());

    // The fourth record starts the second file at position 0, so the reader moves across files
    // without the caller doing anything.
    assertAt("aa000001", 0, reader.readRecord());
    reader.readRecord();
    Record recovery = reader.readRecord();
    assertEquals(RType.RT_RECOVERYEND, recovery.getType());
    assertTrue(recovery instanceof RecoveryOperation && recovery.endsTransaction());
    // In the default RUN_AND_STOP_MODE the end of the last file yields null instead of an
    // exception.
    assertNull(reader.readRecord());

    dir = tmp.newFolder();
    append(new File(dir, "tt000000"), record(8, ' ', 0, 1, ""), record(90, ' ', 1, 2, "HR.EMP"),
        record(100, ' ', 2, 3, "HR.EMP"));
    reader = new FileTrail(dir.getPath(), "tt").getReader();
    // These three hand-built records come back as a TxOperation, a MetaDataOperation and a
    // truncate, so the record class depends on the header and not only on the table.
    assertTrue(reader.readRecord() instanceof TxOperation);
    assertTrue(reader.readRecord() instanceof MetaDataOperation);
    assertEquals(RType.RT_TRUNCATE, reader.readRecord().getType());
  }

  @Test
  public void readsTransactionsAndRereadsOneCutOffByTheEnd() throws Exception {
    TrailReader reader = sample().getReader();
    assertEquals(2, reader.readTransaction().getNumRecords());
    assertEquals(1, reader.readTransaction().getNumRecords());
    assertEquals(2, reader.readTransaction().getNumRecords());
    assertTrue(reader.readTransaction().getRecords().get(0) instanceof RecoveryOperation);
    assertNull(reader.readTransaction());

    File last = new File(dir, "aa000001");
    // This record starts a transaction that is not finished yet. readTransaction hits the end,
    // seeks back and returns null.
    append(last, record(5, 'A', 0, 7, "HR.EMP", column(0, number(9))));
    assertNull(reader.readTransaction());
    append(last, record(3, 'B', 2, 8, "HR.EMP", column(0, number(9))));
    Transaction tx = reader.readTransaction();
    assertEquals(2, tx.getNumRecords());
    // The completed transaction starts at 204, where the first appended record was written, which
    // shows the earlier cut-off read rewound to its first record and did not skip it.
    assertAt("aa000001", 204, (Record) tx.getRecords().get(0));
  }

  @Test
  public void readsNRecordsAndNTransactions() throws Exception {
    TrailReader reader = sample().getReader();
    // Negative counts return null. After two records, the two transactions are the delete and the
    // insert-plus-delete; the recovery record is then the only record left.
    assertNull(reader.readNRecords(-1));
    assertEquals(2, reader.readNRecords(2).size());
    assertEquals(2, reader.readNTransactions(2).size());
    assertEquals(1, reader.readNRecords(5).size());
    // At the end readNTransactions returns null rather than an empty list, unlike readNRecords.
    assertNull(reader.readNTransactions(1));
  }

  @Test
  public void movesTheReadPointerByRecord() throws Exception {
    TrailReader reader = sample().getReader();
    reader.gotoLastRecord();
    assertEquals(RType.RT_RECOVERYEND, reader.readRecord().getType());
    reader.gotoFirstRecord();
    reader.gotoNextRecord();
    assertEquals(RType.RT_UPDATE, reader.readRecord().getType());
    reader.readRecord();
    // The pointer sits after the delete, and stepping back then reading yields the update, the
    // record before the one just read.
    reader.gotoPrevRecord();
    assertEquals(RType.RT_UPDATE, reader.readRecord().getType());
    reader.gotoFirstRecord();
    reader.readRecord();
    // After reading the insert, gotoNextRecord skips the update, so the read lands on the delete
    // at 253.
    reader.gotoNextRecord();
    assertAt("aa000000", 253, reader.readRecord());

    reader.gotoTrailAndPosition("aa000001", 0);
    assertAt("aa000001", 0, reader.readRecord());
    // Stepping back from the start of aa000001 crosses into the previous file.
    reader.gotoPrevRecord();
    assertAt("aa000000", 253, reader.readRecord());
    try {
      reader.gotoTrailAndPosition("zz000000", 0);
      fail();
    } catch (GGException e) {
      assertEquals(GGException.IO_ISSUE, e.getType());
    }
  }

  @Test
  public void movesTheReadPointerByTransaction() throws Exception {
    TrailReader reader = sample().getReader();
    reader.gotoLastTransaction();
    assertEquals(RType.RT_RECOVERYEND,
        ((Record) reader.readTransaction().getRecords().get(0)).getType());
    reader.gotoFirstTransaction();
    assertEquals(2, reader.readTransaction().getNumRecords());
    reader.gotoFirstRecord();
    // The pointer is now at the update, inside the first transaction; gotoNextTransaction goes on
    // to the delete's transaction at 253.
    reader.gotoNextRecord();
    reader.gotoNextTransaction();
    assertAt("aa000000", 253, (Record) reader.readTransaction().getRecords().get(0));
    reader.gotoPrevTransaction();
    assertAt("aa000000", 0, (Record) reader.readTransaction().getRecords().get(0));

    // An update whose before image is First and after image Middle begins its transaction.
    dir = tmp.newFolder();
    append(new File(dir, "tt000000"), record(5, 'A', 3, 1, "HR.EMP", column(0, number(1))),
        record(15, 'B', 0, 2, "HR.EMP", column(0, number(1))),
        record(15, 'A', 1, 2, "HR.EMP", column(0, number(2))),
        record(3, 'B', 2, 3, "HR.EMP", column(0, number(2))));
    reader = new FileTrail(dir.getPath(), "tt").getReader();
    reader.gotoLastTransaction();
    // The last transaction is the update plus the delete, so the update's before image alone
    // decides where its transaction begins.
    assertEquals(2, reader.readTransaction().getNumRecords());
    ByteArrayOutputStream portions = new ByteArrayOutputStream();
    portions.write(record(0x98, ' ', 0, 4, ""));
    portions.write(record(0x98, ' ', 1, 4, ""));
    // Both portions share the same second, so they form one recovery record whose first portion
    // begins a transaction and whose second does not end it.
    RecoveryOperation recovery = new RecoveryOperation(portions.toByteArray());
    assertTrue(recovery.beginsTransaction() && !recovery.endsTransaction());
  }

  @Test
  public void keepsACheckPoint() throws Exception {
    TrailReader reader = sample().getReader();
    reader.readNRecords(2);
    reader.gotoCheckPoint();
    assertAt("aa000000", 0, reader.readRecord());

    reader.readRecord();
    Record delete = reader.readRecord();
    reader.moveCheckPointToRecStart(delete);
    Transaction tx = reader.readTransaction();
    reader.gotoCheckPoint();
    assertEquals(delete, reader.readRecord());
    reader.moveCheckPointToTxStart(tx);
    reader.gotoCheckPoint();
    assertAt("aa000001", 0, reader.readRecord());

    reader.moveCheckPointToEnd();
    assertAt("aa000001", 82, reader.readRecord());
    reader.gotoCheckPoint();
    assertNull(reader.readRecord());
    reader.moveCheckPointToStart();
    assertNull(reader.readRecord());
    reader.gotoCheckPoint();
    assertAt("aa000000", 0, reader.readRecord());

    reader.moveCheckPointToFileAndPosition("zz000000", 0);
    try {
      reader.gotoCheckPoint();
      fail();
    } catch (GGException e) {
      assertEquals(GGException.CHECKPOINT_ERROR, e.getType());
    }
  }

  /** Starts the read on another thread and returns once it waits for data. */
  private static FutureTask waitingRead(Callable read) throws InterruptedException {
    FutureTask task = new FutureTask(read);
    Thread thread = new Thread(task);
    thread.start();
    // TIMED_WAITING is taken as the sign that the read thread is blocked waiting for data, so the
    // caller adds data only after the wait has begun.
    while (thread.getState() != Thread.State.TIMED_WAITING) {
      Thread.sleep(10);
    }
    return task;
  }

  @Test
  public void waitModeWaitsForRecordsUntilClosed() throws Exception {
    FileTrail trail = sample();
    final TrailReader reader = trail.getReader();
    reader.setRunMode(TrailReader.RUN_AND_WAIT_MODE);
    // All six sample records are read first, so the next read has to wait in RUN_AND_WAIT_MODE.
    assertEquals(6, reader.readNRecords(6).size());
    Callable readRecord = new Callable() {
      public Object call() throws GGException {
        return reader.readRecord();
      }
    };

    FutureTask next = waitingRead(readRecord);
    Record written = new DataOperation(record(3, 'B', 3, 7, "HR.EMP", column(0, number(8))));
    // The writer appends to the last existing file, aa000001, so the waiting read picks up the new
    // record where that file ended, at 204.
    trail.getWriter().getTrailListener().onTrailEvent(new TrailEvent(this, written));
    assertAt("aa000001", 204, (Record) next.get(10, TimeUnit.SECONDS));

    next = waitingRead(readRecord);
    // A new file with a higher name is picked up by the waiting read, which continues at its
    // position 0.
    append(new File(dir, "aa000002"), record(3, 'B', 3, 8, "HR.EMP", column(0, number(9))));
    assertAt("aa000002", 0, (Record) next.get(10, TimeUnit.SECONDS));

    next = waitingRead(new Callable() {
      public Object call() throws GGException {
        return reader.readTransaction();
      }
    });
    // Closing interrupts the blocked transaction read, which then returns null instead of
    // throwing.
    reader.close();
    assertNull(next.get(10, TimeUnit.SECONDS));
  }

  /**
   * Records pass the filter only when they are deletes; transactions pass only when they hold more
   * than one record.
   */
  private static class Collector implements TrailListener {
    List heard = new ArrayList();

    public boolean recordMatchesFilter(Record rec) {
      return rec.getType() == RType.RT_DELETE;
    }

    public boolean transactionMatchesFilter(Transaction tx) {
      return tx.getNumRecords() > 1;
    }

    public void onTrailEvent(TrailEvent e) {
      heard.add(e.getRecord() != null ? (Object) e.getRecord() : e.getTransaction());
    }
  }

  @Test
  public void firesFilteredEventsToListenersByMode() throws Exception {
    TrailReader reader = sample().getReader();
    Collector deletes = new Collector();
    Collector bigTxs = new Collector();
    reader.addTrailListener(deletes, TrailEventProducer.MODE_RECORD_AT_ONCE);
    reader.addTrailListener(bigTxs, TrailEventProducer.MODE_TRANSACTION_AT_ONCE);

    List records = reader.readNRecords(3);
    // The three record reads give the listener in record mode only the delete, and give the
    // listener in transaction mode nothing, because readRecord fires record events only.
    assertEquals(records.subList(2, 3), deletes.heard);
    assertTrue(bigTxs.heard.isEmpty());
    List txs = reader.readNTransactions(2);
    // The next two transactions are the insert-plus-delete and the recovery record, so only the
    // first is heard; record listeners hear nothing from transaction reads.
    assertEquals(txs.subList(0, 1), bigTxs.heard);
    assertEquals(1, deletes.heard.size());

    reader.removeTrailListener(bigTxs);
    reader.gotoFirstTransaction();
    reader.readTransaction();
    // Once removed, the listener misses the re-read first transaction, and its count stays at one.
    assertEquals(1, bigTxs.heard.size());
  }

  @Test
  public void writerCopiesWhatAReaderReads() throws Exception {
    ByteArrayOutputStream original = new ByteArrayOutputStream();
    original.write(Files.readAllBytes(new File(SAMPLE, "aa000000").toPath()));
    original.write(Files.readAllBytes(new File(SAMPLE, "aa000001").toPath()));
    int[] modes = {TrailEventProducer.MODE_RECORD_AT_ONCE,
        TrailEventProducer.MODE_TRANSACTION_AT_ONCE};
    for (int i = 0; i < modes.length; i++) {
      TrailReader reader = sample().getReader();
      File target = tmp.newFolder();
      FileTrail copy = new FileTrail(target.getPath(), "bb");
      // The copying listener is checked in both modes; in each mode it receives every event,
      // because its filters accept everything.
      reader.addTrailListener(copy.getWriter().getTrailListener(), modes[i]);
      if (i == 0) {
        reader.readNRecords(10);
      } else {
        reader.readNTransactions(10);
      }
      // The target trail has no file yet, so the writer creates bb000000 and appends both sample
      // files into it in order.
      assertArrayEquals(original.toByteArray(),
          Files.readAllBytes(new File(target, "bb000000").toPath()));
      // The copy is readable as a trail: six records, the second an update.
      List copied = copy.getReader().readNRecords(10);
      assertEquals(6, copied.size());
      assertEquals(RType.RT_UPDATE, ((Record) copied.get(1)).getType());
    }
  }

  @Test
  public void exampleDumpsEachTransaction() throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(buf));
    try {
      // main reads the shared sample directly, in run-and-stop mode, and prints each transaction.
      FileTrail.main(new String[] {SAMPLE.getPath(), "aa"});
    } finally {
      System.setOut(out);
    }
    String dump = buf.toString();
    // Splitting on the start marker gives one more piece than there are markers, so four
    // transactions were printed.
    assertEquals(4, dump.split("\\*\\*\\* TRANSACTION START").length - 1);
    assertTrue(dump.contains("Name: HR.EMP   Type: Update\n\nBefore Image:\n"
        + "Transaction: Middle Compression: Field Compressed\n"));
    assertTrue(dump.contains("IOType      :   15  (x0F)"));
    // The dump shows the update's after-image column both as hex and as text.
    assertTrue(dump.contains("0006 416C 6963 6961                                | ..Alicia\n"));

    DataOperation unwritten = new DataOperation(RType.RT_INSERT);
    assertEquals("Type: Insert\n", unwritten.toString());
    assertTrue(new DataImage(unwritten, 0).toString().startsWith(
        "Transaction: First Compression: Unknown\n"));
    // 258 is 1 times 256 plus 2, so only the first two bytes are read, most significant first.
    assertEquals(Long.valueOf(258), TrailUtil.bytesToNumber(new byte[] {1, 2, 9, 9}, 0, 2, 0));
    byte[] noon = "2024-01-02:12:30:00".getBytes();
    assertEquals("12:30", new SimpleDateFormat("HH:mm").format(
        new TrailUtil().bytesContainingAsciiDateToDate(noon, 0, noon.length)));
  }
}
