package oracle.goldengate.trail.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import oracle.goldengate.trail.exceptions.GGException;
import oracle.goldengate.trail.io.GGInputStream;
import oracle.goldengate.trail.tao.DataImage;
import oracle.goldengate.trail.tao.DataOperation;
import oracle.goldengate.trail.tao.HeartBeat;
import oracle.goldengate.trail.tao.MetaDataDefinition;
import oracle.goldengate.trail.tao.MetaDataOperation;
import oracle.goldengate.trail.tao.Record;
import oracle.goldengate.trail.tao.RecoveryOperation;
import oracle.goldengate.trail.tao.Transaction;
import oracle.goldengate.trail.tao.TxOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrailUtil {

  private final static Logger logger = LoggerFactory
      .getLogger(TrailUtil.class);

  /**
   * Extracts the integer (long) from a byte array at the specified offset and
   * length.
   */
  private static long getLongFromBytes(byte[] bytes, int offset, int len) {
    // Big-endian and unsigned per byte; len should be at most 8, since earlier bytes are shifted
    // out. For example, bytes 01 00 give 256.
    long value = 0;

    for (int i = offset; i < (offset + len); i++) {
      value = value << 8;
      value = value | (0xFF & bytes[i]);
    }
    return value;
  }

  /**
   * Extract the record identifier from the header portion of a record.
   * This information identifies a unique OCL record portion.
   */
  public static String getRecordIdentifier(byte[] bytes) {
    // The identifier joins the IO time (header offset 8, 8 bytes), the audit RBA (header offset
    // 24, 4 bytes) and the audit position (header offset 16, 8 bytes). headerToString shows these
    // same fields. All portions of one logical record carry equal values, and _gotoPrevRecord
    // relies on that.
    return getLongFromBytes(bytes, 16, 8) + "-"
        + getLongFromBytes(bytes, 32, 4) + "-"
        + getLongFromBytes(bytes, 24, 8);
  }

  /**
   * Extracts the LINE >> PARTIAL_OCL byte from the Logical Record Header
   * 
   * @return boolean: A value of 1 indicates that the data portion of the record
   *         or data block is a partial oracle change record. A value of 0
   *         indicates a complete data block.
   */
  public static boolean isPartial(byte[] bytes) {
    return isPartial(bytes, 0);
  }

  /**
   * Extracts the LINE >> CONTINUED_OCL byte from the Logical Record Header
   * 
   * @return boolean: A value of 1 indicates that the data portion of the
   *         current record or data block is not the final portion of an Oracle
   *         change record.
   */
  public static boolean isContinued(byte[] bytes) {
    return isContinued(bytes, 0);
  }

  /**
   * Extracts the LINE >> PARTIAL_OCL byte from the Logical Record Header
   * 
   * @return boolean: A value of 1 indicates that the data portion of the record
   *         or data block is a partial oracle change record. A value of 0
   *         indicates a complete data block.
   */
  public static boolean isPartial(byte[] bytes, int offset) {
    // Offset 39 is header byte 31, the Incomplete flag, because the header starts 8 bytes into the
    // record.
    return bytes[39 + offset] == 1;
  }

  /**
   * Extracts the LINE >> CONTINUED_OCL byte from the Logical Record Header
   * 
   * @return boolean: A value of 1 indicates that the data portion of the
   *         current record or data block is not the final portion of an Oracle
   *         change record.
   */
  public static boolean isContinued(byte[] bytes, int offset) {
    // Offset 40 is header byte 32, the Continued flag.
    return bytes[40 + offset] == 1;
  }

  /**
   * Is this byte array a Heartbeat record?
   * 
   * @param bytes The byte array to parse
   * @return True if this is a heart beat record, false otherwise
   */
  private static boolean isHeartBeat(byte[] bytes) {
    // TODO Implement this

    return false;
  }

  /**
   * Is this byte array a TxOperation record?
   * 
   * @param bytes The byte array to parse
   * @return True if this is a transaction operation record, false otherwise
   */
  private static boolean isTxOperation(byte[] bytes) {
    byte ioType = getIOType(bytes, 0);
    if (ioType != TrailConst.HDR_IOTYPE_TX_UNDEFINED
        && ioType != TrailConst.HDR_IOTYPE_TX_ABORT
        && ioType != TrailConst.HDR_IOTYPE_TX_PREPARED
        && ioType != TrailConst.HDR_IOTYPE_TX_BEGIN) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Is this byte array a Recovery Operation record?
   * 
   * @param bytes The byte array to parse
   * @return True if this is a recovery operation record, false otherwise
   */
  private static boolean isRecoveryOperation(byte[] bytes) {
    byte ioType = getIOType(bytes, 0);
    // getIOType returns a signed byte, so IO types above 127 compare as negative values. For
    // example, -104 is 0x98.
    if (ioType != TrailConst.HDR_IOTYPE_RECOVERY_END
        && ioType != TrailConst.HDR_IOTYPE_RESTART_ABEND
        && ioType != TrailConst.HDR_IOTYPE_RESTART_OK) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Is this byte array a MetaDataDefinition record?
   * 
   * @param bytes The byte array to parse
   * @return True if this is a meta data definition record, false otherwise
   */
  private static boolean isMetaDataDefinition(byte[] bytes) {
    // TODO Implement this

    return false;
  }

  /**
   * Is this byte array a MetaDataOperation record?
   * 
   * @param bytes The byte array to parse
   * @return True if this is a meta data operation record, false otherwise
   */
  private static boolean isMetaDataOperation(byte[] bytes) {
    byte ioType = getIOType(bytes, 0);
    if (ioType != TrailConst.HDR_IOTYPE_MD_ADD_COLUMN
        && ioType != TrailConst.HDR_IOTYPE_MD_CREATE_SEQ
        && ioType != TrailConst.HDR_IOTYPE_MD_ALTER_SEQ
        && ioType != TrailConst.HDR_IOTYPE_MD_DROP_SEQ) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Is this byte array a DataOperation record?
   * 
   * @param bytes The byte array to parse
   * @return True if this is a data operation record, false otherwise
   */
  private static boolean isDataOperation(byte[] bytes) {
    byte ioType = getIOType(bytes, 0);
    // This set must stay in step with the non-undefined branches of getDataOperationType.
    // readRecord picks DataOperation from it before checking any other kind.
    if (ioType != TrailConst.HDR_IOTYPE_DO_DELETE
        && ioType != TrailConst.HDR_IOTYPE_DO_INSERT
        && ioType != TrailConst.HDR_IOTYPE_DO_TRUNCATE
        && ioType != TrailConst.HDR_IOTYPE_DO_UPDATE
        && ioType != TrailConst.HDR_IOTYPE_DO_UPDATE_AC
        && ioType != TrailConst.HDR_IOTYPE_DO_UPDATE_FC
        && ioType != TrailConst.HDR_IOTYPE_DO_UPDATE_FC_PK) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Extracts the LINE >> IO_TYPE field from the Logical Record Header. This
   * field indicates the kind of change that was issued on this record, such
   * as an Update, Insert, Delete, or DDL change.
   * 
   * @param bytes
   *          : the byte array
   * @return the ioType
   */
  public static byte getIOType(byte[] bytes, int offset) {
    // Offset 14 is header byte 6.
    return bytes[14 + offset];
  }

  /**
   * Extracts the LINE >> Before After indicator to determine if this is a
   * before or after image
   */
  public static boolean isBeforeImage(byte[] bytes, int offset) {
    // A record too short to hold the indicator yields false rather than an index exception.
    if (11 + offset >= bytes.length)
      return false;
    byte bfrAftr = bytes[11 + offset];
    if (bfrAftr == 'B') {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Extracts the LINE >> Before After indicator to determine if this is a
   * before or after image
   */
  public static boolean isAfterImage(byte[] bytes, int offset) {
    if (11 + offset >= bytes.length)
      return false;
    byte bfrAftr = bytes[11 + offset];
    if (bfrAftr == 'A') {
      return true;
    } else {
      return false;
    }
  }
  
  public static boolean isUpdateBeforeImage(byte[] bytes) {
    // Only update before images count here; delete and insert images are never held back.
    if (isDataOperation(bytes)) {
      if (TrailUtil.getDataOperationType(bytes) == Record.RType.RT_UPDATE) {
        return TrailUtil.isBeforeImage(bytes, 0);
      }
    }
    return false;
  }
  
  
  public static boolean isReadForwardRecordIncomplete(byte[] record) {
    // Any one of these means more bytes belong to this record, so readRecord keeps reading
    // portions.
    if (isPartial(record) || isContinued(record) || isUpdateBeforeImage(record)) {
      return true;
    }
    return false;
  }
  
  public static boolean isReadBackwardRecordIncomplete(byte[] record) {
    if (isPartial(record) || isContinued(record) || isUpdateBeforeImage(record)) {
      return true;
    }
    return false;
  }


  /**
   * Extracts the LINE >> Compression indication
   */
  public static boolean isUncompressed(byte[] bytes, int offset) {
    if (getIOType(bytes, offset) == TrailConst.HDR_IOTYPE_DO_UPDATE)
      return true;
    else
      return false;
  }

  /**
   * Extracts the LINE >> Compression indication
   */
  public static boolean isByteCompressed(byte[] bytes, int offset) {
    if (getIOType(bytes, offset) == TrailConst.HDR_IOTYPE_DO_UPDATE_AC)
      return true;
    else
      return false;
  }

  /**
   * Extracts the LINE >> Compression indication
   */
  public static boolean isFieldCompressed(byte[] bytes, int offset) {
    byte ioType = getIOType(bytes, offset);
    if (ioType != TrailConst.HDR_IOTYPE_DO_UPDATE_FC
        && ioType != TrailConst.HDR_IOTYPE_DO_DELETE
        && ioType != TrailConst.HDR_IOTYPE_DO_INSERT) {
      return false;
    }

    return true;
  }

  /**
   * Extracts the LINE >> Compression indication
   */
  public static boolean isFieldCompressedPK(byte[] bytes, int offset) {
    if (getIOType(bytes, offset) == TrailConst.HDR_IOTYPE_DO_UPDATE_FC_PK)
      return true;
    else
      return false;
  }

  /**
   * Extracts the LINE >> Compression indication
   */
  public static int getDataOperationFieldCompression(byte[] bytes, int offset) {
    byte ioType = getIOType(bytes, offset);
    // LOB records count as field compressed here, while isFieldCompressed leaves them out, so the
    // two can differ for LOB records.
    if (ioType == TrailConst.HDR_IOTYPE_DO_UPDATE_FC 
        || ioType == TrailConst.HDR_IOTYPE_DO_DELETE
        || ioType == TrailConst.HDR_IOTYPE_DO_INSERT
        || ioType == TrailConst.HDR_IOTYPE_DO_LOB) {
      return DataImage.FIELDS_COMPRESSED;
    } else if (ioType == TrailConst.HDR_IOTYPE_DO_UPDATE) {
      return DataImage.FIELDS_UNCOMPRESSED;
    } else if (ioType == TrailConst.HDR_IOTYPE_DO_UPDATE_FC_PK) {
      return DataImage.FIELDS_PKCOMPRESSED;
    } else if (ioType == TrailConst.HDR_IOTYPE_DO_UPDATE_AC) {
      return DataImage.FIELDS_BYTECOMPRESSED;
    }
    return DataImage.FIELDS_UNKNOWN;
  }

  /**
   * Checks whether the IO type marks a LOB record
   */
  public static boolean isLob(byte[] bytes, int offset) {
    byte ioType = getIOType(bytes, offset);
    if (ioType == TrailConst.HDR_IOTYPE_DO_LOB)
      return true;
    else
      return false;
  }

  /**
   * Extracts the transaction indicator byte from the Logical Record Header.
   * 
   * @param bytes
   *          : the byte array
   * @return the transaction type
   */
  public static int getDataOperationTxType(byte[] bytes, int offset) {
    // Offset 36 is header byte 28, TransInd.
    return bytes[36 + offset];
  }

  /**
   * Extracts the transaction indicator byte from the Logical Record Header.
   * 
   * @param bytes
   *          : the byte array
   * @return the transaction type
   */
  public static int getDataOperationTxType(byte[] bytes) {
    return getDataOperationTxType(bytes, 0);
  }

  /**
   * Computes the position where the data portion begins, following the
   * header whose length is stored in the record.
   * 
   * @param bytes
   *          : the byte array
   * @return the data position
   */
  public static int getDataPosition(byte[] bytes, int offset) {
    // The header length sits in bytes 6-7 and data follows the 8-byte prefix plus the header. For
    // example, offset 0 with headerLen 66 puts data at 74.
    int headerLen = bytesToBigEndianShort(bytes, 6 + offset);
    return offset + TrailConst.B_HDR_DATA_POS + headerLen;
  }

  /**
   * Maps the LINE >> IO_TYPE field from the Logical Record Header to the
   * kind of data operation.
   * 
   * @param bytes
   *          : the byte array
   * @return the operation type
   */
  public static Record.RType getDataOperationType(byte[] bytes) {
    byte ioType = getIOType(bytes, 0);
    if (ioType == TrailConst.HDR_IOTYPE_DO_DELETE) {
      return Record.RType.RT_DELETE;
    } else if (ioType == TrailConst.HDR_IOTYPE_DO_INSERT) {
      return Record.RType.RT_INSERT;
    } else if (ioType == TrailConst.HDR_IOTYPE_DO_TRUNCATE) {
      return Record.RType.RT_TRUNCATE;
    } else if (ioType == TrailConst.HDR_IOTYPE_DO_UPDATE
        || ioType == TrailConst.HDR_IOTYPE_DO_UPDATE_AC
        || ioType == TrailConst.HDR_IOTYPE_DO_UPDATE_FC
        || ioType == TrailConst.HDR_IOTYPE_DO_UPDATE_FC_PK) {
      return Record.RType.RT_UPDATE;
    } else {
      return Record.RType.RT_UNDEFINED;
    }
  }

  /**
   * Joins two byte[] objects
   * 
   * @param first
   *          : the first byte[]
   * @param second
   *          : the second byte[]
   * @return the joined byte[]
   */
  private static byte[] byteJoin(byte[] first, byte[] second) {
    // Returns a new array with first then second; neither input is changed.
    byte[] retBytes = new byte[first.length + second.length];
    for (int i = 0; i < first.length; i++) {
      retBytes[i] = first[i];
    }
    for (int i = 0; i < second.length; i++) {
      retBytes[first.length + i] = second[i];
    }
    return retBytes;
  }

  /**
   * Extracts the LINE >> Table_Path entry
   * 
   * @param bytes
   *          : the byte array
   */
  public static String getUnparsedTablePath(byte[] bytes, int offset) {
    // The length in the header token is the same header-length field getDataPosition reads.
    int headerLen = bytesToBigEndianShort(bytes, offset + TrailConst.B_HDR_TOKEN_POS + 2);
    int tableStart = offset + TrailConst.B_HDR_DATA_POS + TrailConst.B_HDR_DATA_TABLE_OFFSET;
    // The table path fills the header after its first 34 bytes, less one trailing byte. For
    // example, headerLen 45 gives 10 bytes starting at offset + 42.
    int tableLen = headerLen - TrailConst.B_HDR_DATA_TABLE_OFFSET - 1;
    return new String(bytes, tableStart, tableLen);
  }

  /**
   * Extracts the LINE >> Table_Path entry
   * 
   * @param bytes
   *          : the byte array
   */
  public static String getUnparsedTablePath(byte[] bytes) {
    return getUnparsedTablePath(bytes, 0);
  }

  /**
   * Read the next record pointed to by the given GGInputStream
   */
  public static Record readRecord(GGInputStream in) throws GGException {
    logger.debug("Read Record");
    Record nextRecord = null;
    byte[] allRecordBytes = null;

    boolean finished = false;
    try {
      long startPos = -1;
      // Loop needed if this is a record spanning an individual read operation
      while (!finished) {
        byte[] record = null;
        byte[] recToken = new byte[4];
        int numRead = in.read(recToken);
        if (numRead != 4 && numRead != -2) {
          throw new GGException(GGException.END_OF_TRAIL,
              "End of Trail when waiting for record on " + in);
        }
        // A read result of -2 ends the read with null instead of an exception.
        if (numRead == -2) {
          return null;
        }
        // Taken after the token is read, since the read may have moved the stream to the next file.
        if (startPos == -1) startPos = in.getPosition() - 4;
        if (recToken[0] != TrailConst.H_BEGIN_MARKER) {
          throw new GGException(GGException.INVALID_RECORD,
              "Expected Record to begin with 71[G] token on " + in);
        }
        // Length in bytes 2-3 of the begin token counts the whole record, both tokens included, so
        // the body still to read is len - 4. For example, len 300 means 296 more bytes.
        int len = bytesToBigEndianShort(recToken, 2);
        record = new byte[len];
        // The body is read into the buffer from index 4 so that offsets in the buffer match
        // offsets in the record. Bytes 0-3 are filled from the token afterwards.
        numRead = in.read(record, 4, len - 4);
        if (numRead != len - 4) {
          throw new GGException(GGException.INVALID_RECORD,
              "Not enough bytes for record on " + in);
        }
        // Near end of record is the end token
        if (record[record.length - 4] != TrailConst.H_END_MARKER) {
          throw new GGException(GGException.INVALID_RECORD,
              "Expected Record to end with 90[Z] token on " + in);
        }
        // Near end of record is the end length
        int endLen = bytesToBigEndianShort(record, record.length - 2);
        if (len != endLen) {
          throw new GGException(GGException.INVALID_RECORD,
              "Mismatched lengths (" + len + " <> " + endLen + ") on " + in);
        }
        // Set the initial record beginning token information from beginning
        record[0] = recToken[0];
        record[1] = recToken[1];
        record[2] = recToken[2];
        record[3] = recToken[3];
        if (allRecordBytes == null) {
          allRecordBytes = record;
        } else {
          allRecordBytes = byteJoin(allRecordBytes, record);
        }
        // End of record or do we continue to next portion is based on
        // partial and continued indicators
        finished = true;
        // Partial, continued or update before-image portions are joined to the portions after
        // them. An update before image and the portion after it therefore come back as one Record.
        if (isReadForwardRecordIncomplete(record)) {
          finished = false;
        }
      }

      if (isDataOperation(allRecordBytes)) {
        nextRecord = new DataOperation(allRecordBytes);
      } else if (isRecoveryOperation(allRecordBytes)) {
        nextRecord = new RecoveryOperation(allRecordBytes);
      } else if (isHeartBeat(allRecordBytes)) {
        nextRecord = new HeartBeat(allRecordBytes);
      } else if (isTxOperation(allRecordBytes)) {
        nextRecord = new TxOperation(allRecordBytes);
      } else if (isMetaDataDefinition(allRecordBytes)) {
        nextRecord = new MetaDataDefinition(allRecordBytes);
      } else if (isMetaDataOperation(allRecordBytes)) {
        nextRecord = new MetaDataOperation(allRecordBytes);
      }
      // The end position is inclusive: the offset of the last byte read, not the next one.
      long endPos = in.getPosition() - 1;
      nextRecord.setStartPosition(startPos);
      nextRecord.setEndPosition(endPos);
      nextRecord.setTrailName(in.getFileName());
    } catch (IOException ioe) {
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
    return nextRecord;
  }

  /**
   * Read the next set of records pointed to by the given GGInputStream and make
   * up a transaction
   */
  public static Transaction readTransaction(GGInputStream in) throws GGException {
    logger.debug("Read Transaction");

    Transaction nextTx = new Transaction();
    Record nextRecord = null;
    do {
      // Records are added in read order until one reports endsTransaction().
      nextRecord = readRecord(in);
      if (nextRecord == null) return null;
      nextTx.addRecord(nextRecord);
    } while (!nextRecord.endsTransaction());

    return nextTx;
  }

  /**
   * Place record pointer at the end of the stream.
   */
  private static void _gotoEnd(GGInputStream in) throws GGException {
    logger.debug("Goto Beginning");
    try {
      in.gotoLast();
    } catch (IOException ioe) {
      logger.error("Exception in gotoEnd: " + ioe);
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  /**
   * Place record pointer at the beginning of the stream before the first
   * record's beginning token.
   */
  private static void _gotoBeginning(GGInputStream in) throws GGException {
    logger.debug("Goto Beginning");
    try {
      in.gotoFirst();
    } catch (IOException ioe) {
      logger.error("Exception in gotoBeginning: " + ioe);
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  /**
   * Place the record pointer before the first byte of the last record.
   * 
   * @param in The GGInputStream using the trail.
   */
  public static void gotoLastRecord(GGInputStream in) throws GGException {
    logger.debug("Goto Last Record");
    // Starting from the end of the stream, one backward step lands on the first byte of the last
    // record.
    _gotoEnd(in);
    // Move back one record from the end
    _gotoPrevRecord(in);
  }

  /**
   * Place the record pointer before the first byte of the previous record.
   * 
   * @param in The GGInputStream using the trail.
   */
  public static void gotoPrevRecord(GGInputStream in) throws GGException {
    logger.debug("Goto Prev Record");
    // Move back twice to skip the current record
    _gotoPrevRecord(in);
    _gotoPrevRecord(in);
  }

  /**
   * Moves back over all portions of the previous record.
   * 
   * @return true if the beginning of the stream was reached
   */
  private static boolean _gotoPrevRecord(GGInputStream in) throws GGException {
    logger.debug("_Goto Prev Record");

    boolean sameRecord = true;
    boolean bof = false;
    String recId = null;

    try {
      // On entry the stream sits just after a record's trailer. Each pass reads the trailer, jumps
      // back len bytes to that record's start, and reads the record to get its identifier. If the
      // identifier matches the first one seen, it steps back again. A zero-byte skip is taken as
      // the beginning of the stream.
      while (sameRecord && !bof) {
        // Back up 4 bytes off end token
        if (in.skip(-4l) == 0) {
          bof = true;
        }
        if (!bof) {
          byte[] recToken = new byte[4];
          // Get Length including begin and end tokens
          int numRead = in.read(recToken);
          if (numRead != 4) {
            throw new GGException(GGException.IO_ISSUE,
                "End of Stream when waiting for record");
          }
          if (recToken[0] != TrailConst.H_END_MARKER) {
            throw new GGException(GGException.INVALID_RECORD,
                "Expected End Marker to begin with 90[Z] token");
          }
          int len = bytesToBigEndianShort(recToken, 2);
          // Back up to the beginning of the record
          if (in.skip(-1 * len) == 0) {
            bof = true;
          }
          if (!bof) {
            // Fetch the next record
            byte[] testBytes = new byte[len];
            in.read(testBytes);
            String newRecId = getRecordIdentifier(testBytes);
            // The first portion seen sets the identifier. Later portions with the same identifier
            // belong to the same logical record, so the walk keeps going back over them.
            if (recId == null || recId.equals(newRecId)) {
              // Continue...back it up
              if (in.skip(-1 * len) == 0) {
                bof = true;
              }
              // Record Id is null this is the first entry
              recId = newRecId;
            } else {
              // A portion with a different identifier has just been read forward. That leaves the
              // stream at its end, which is the start of the earliest portion of the record being
              // skipped.
              sameRecord = false;
            }
          }
        }
      }
    } catch (IOException ioe) {
      logger.error("Exception in prev record: " + ioe);
      throw new GGException(GGException.IO_ISSUE, ioe);
    }

    return bof;
  }

  /**
   * Place the record pointer before the first byte of the next record.
   * 
   * @param in The GGInputStream using the trail.
   */
  public static void gotoNextRecord(GGInputStream in) throws GGException {
    logger.debug("Goto Next Record");

    try {
      byte[] recToken = new byte[4];
      int numRead = in.read(recToken);
      if (numRead != 4) {
        throw new GGException(GGException.IO_ISSUE,
            "End of Stream when waiting for record");
      }
      if (recToken[0] != TrailConst.H_BEGIN_MARKER) {
        throw new GGException(GGException.INVALID_RECORD,
            "Expected Begin Marker to begin with 71[G] token");
      }
      int len = bytesToBigEndianShort(recToken, 2);
      // Step over this portion, then over the portions after it while it is incomplete
      byte[] record = new byte[len];
      System.arraycopy(recToken, 0, record, 0, 4);
      in.read(record, 4, len - 4);
      if (isReadForwardRecordIncomplete(record)) gotoNextRecord(in);
    } catch (IOException ioe) {
      logger.error("Exception in next record: " + ioe);
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  /**
   * Place the record pointer before the first byte of the first record.
   * 
   * @param in The GGInputStream using the trail.
   */
  public static void gotoFirstRecord(GGInputStream in) throws GGException {
    logger.debug("Goto First Record");
    _gotoBeginning(in);
  }

  /**
   * Place the record pointer at the location of the beginning token of the
   * first record of the last transaction.
   * 
   * @param in The GGInputStream using the trail.
   */
  public static void gotoLastTransaction(GGInputStream in) throws GGException {
    logger.debug("Goto Last Transaction");
    _gotoEnd(in);

    // Move back one transaction from the end
    _gotoPrevTransaction(in);
  }

  /**
   * Place the record pointer at the begginning of the first record of the
   * previous transaction. This is used for reverse reading of records in the
   * trail.
   * 
   * @param in The GGInputStream using the trail.
   */
  private static void _gotoPrevTransaction(GGInputStream in) throws GGException {
    logger.debug("_Goto Prev Transaction");

    // Step back over the current record
    _gotoPrevRecord(in);

    boolean found = false;
    do {
      Record rec = TrailUtil.readRecord(in);
      if (rec.beginsTransaction()) {
        found = true;
        // Back up to skip transaction begin tag
        _gotoPrevRecord(in);
      } else {
        // The record read was not a transaction begin. One step undoes the read and the second
        // moves to the record before it. Reaching the beginning of the stream also ends the
        // search.
        if (_gotoPrevRecord(in)) found = true;
        if (_gotoPrevRecord(in)) found = true;
      }
    } while (!found);
  }

  /**
   * Place the record pointer at the begginning of the first record of the
   * previous transaction. This is used for reverse reading of records in the
   * trail.
   * 
   * @param in The GGInputStream using the trail.
   */
  public static void gotoPrevTransaction(GGInputStream in) throws GGException {
    logger.debug("_Goto Prev Transaction");
    // Move back twice to skip the current transaction
    _gotoPrevTransaction(in);
    _gotoPrevTransaction(in);
  }

  /**
   * Place the record pointer at the location of the beginning token of the next
   * record that begins a transaction.
   * 
   * @param in The GGInputStream using the trail.
   */
  public static void gotoNextTransaction(GGInputStream in) throws GGException {
    logger.debug("Goto Next Transaction");
    
    boolean found = false;
    do {
      Record rec = TrailUtil.readRecord(in);
      // The begin record has already been consumed, so one backward step leaves the pointer on its
      // begin token.
      if (rec.beginsTransaction()) {
        found = true;
        // Back up to skip transaction begin tag
        _gotoPrevRecord(in);
      }
    } while (!found);
  }

  /**
   * Place the record pointer at the location of the beginning token of the
   * first record of the first transaction.
   * 
   * @param in The GGInputStream using the trail.
   */
  public static void gotoFirstTransaction(GGInputStream in)
      throws GGException {
    logger.debug("Goto First Transaction");
    // Beginning token of first record is beginning of first transaction
    gotoFirstRecord(in);
  }

  /**
   * Write the given record onto the OutputStream
   * 
   * @param out
   * @param rec
   * @throws GGException
   */
  public static void writeRecord(OutputStream out, Record rec)
      throws GGException {

    try {
      out.write(rec.getBytes());
    } catch (IOException ioe) {
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  /**
   * Write the given transaction onto the OutputStream
   * 
   * @param out
   * @param tx
   * @throws GGException
   */
  public static void writeTransaction(OutputStream out, Transaction tx)
      throws GGException {
    Record rec;
    // Records are written back to back in list order, each exactly as getBytes() returns it.
    for (Iterator it = tx.getRecords().iterator(); it.hasNext();) {
      rec = (Record) it.next();
      writeRecord(out, rec);
    }
  }

  /**
   * Converts to an integer (big-endian style) from 2 consecutive bytes of
   * a byte array.
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param startPos
   *          : The starting byte number to convert.
   * @return the integer.
   */
  public static int bytesToBigEndianShort(byte[] bytes, int startPos) {
    int offset = 0;
    int temp = 0;

    for (int i = 0; i < 2; i++) {
      offset = (1 - i) * 8;
      // Unsigned result from 0 to 65535. For example, bytes 01 2C give 300.
      temp |= ((bytes[i + startPos] & 0xff) << offset);
    }
    return temp;
  }

  /**
   * Converts a byte array to a hex string.
   * 
   * @param offset
   *          : the offset at which to convert.
   * @param len
   *          : the length to convert
   * @return converted String.
   */

  public static String bytesToHex(byte[] bytes, int offset, int len) {
    String hex = "";
    for (int i = offset; i < (offset + len); i++) {
      // Each byte becomes exactly two uppercase digits. For example, 0x0A gives "0A".
      String tmpHex = Integer.toHexString(bytes[i] & 0xFF).toUpperCase();
      if (tmpHex.length() == 1) {
        tmpHex = "0" + tmpHex;
      }
      hex += tmpHex;
    }
    return hex;
  }

  /**
   * Converts a byte array to a readable ascii string.
   * 
   * @param offset
   *          : the offset at which to convert.
   * @param len
   *          : the length to convert
   * @return converted String.
   */

  public static String bytesToAscii(byte[] bytes, int offset, int len) {
    String str = "";

    for (int i = offset; i < (offset + len); i++) {
      // Bytes below 0x20 print as '.'. Every other byte is decoded on its own with the default
      // charset.
      if ((bytes[i] & 0xFF) < 0x20) {
        str += ".";
      } else {
        str += new String(bytes, i, 1);
      }
    }
    return str;
  }

  /**
   * Converts a byte array to a readable ascii string followed by its hex form.
   * 
   * @param offset
   *          : the offset at which to convert.
   * @param len
   *          : the length to convert
   * @return converted String.
   */

  public static String bytesToAsciiAndHex(byte[] bytes, int offset, int len) {
    return pad(bytesToAscii(bytes, offset, len) + "  (x"
        + bytesToHex(bytes, offset, len) + ")", 15, " ");
  }

  /**
   * Converts a byte array to a short string followed by its hex form.
   * 
   * @param offset
   *          : the offset at which to convert.
   * @param len
   *          : the length to convert (1 or 2)
   * @return converted String.
   */

  public static String bytesToShortAndHex(byte[] bytes, int offset, int len) {
    int shortVal = 0;
    // Any len other than 1 or 2 leaves the value at 0, though the hex part still covers len bytes.
    if (len == 1) {
      shortVal = bytes[offset] & 0xFF;
    } else if (len == 2) {
      shortVal = bytesToBigEndianShort(bytes, offset);
    }
    return pad(shortVal + "  (x" + TrailUtil.bytesToHex(bytes, offset, len)
        + ")", 15, " ");
  }

  /**
   * Converts to a long (big-endian style) from len consecutive bytes of a
   * byte array.
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param offset
   *          : The starting byte number to convert.
   * @param len
   *          : the number of bytes to convert.
   * @return the long.
   */
  public static long bytesToLong(byte[] bytes, int offset, int len) {
    long value = 0;

    for (int i = offset; i < (offset + len); i++) {
      value = value << 8;
      value = value | (0xFF & bytes[i]);
    }
    return value;
  }

  /**
   * Converts bytes to a string representing the numeric long value of the
   * bytes.
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param offset
   *          : The starting byte number to convert.
   * @return the long as a padded string
   */
  public static String bytesToLongString(byte[] bytes, int offset, int len) {
    return pad(String.valueOf(bytesToLong(bytes, offset, len)) , 15, " ");
  }

  /**
   * Returns the numeric value of the byte array, scaled down by the given
   * number of fraction digits. The value is read starting at the offset.
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @return a Long, or a Double when fraction is positive
   */
  public static Number bytesToNumber(byte[] bytes, int offset, int len,
      int fraction) {
    // Big-endian from the offset.
    long value = bytesToLong(bytes, offset, len);

    if (fraction > 0) {
      // Has Fractional portion
      double doubleValue = value * 1.0 / Math.pow(10.0, fraction * 1.0);
      return new Double(doubleValue);
    }
    return new Long(value);
  }

  /**
   * Returns the numeric value of the byte array read in DP IEEE format.
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param offset
   *          : The starting byte number to convert.
   * @return a Long when fraction is 0, a Double otherwise
   */
  public static Number bytesInDPIEEFPToNumber(byte[] bytes, int offset,
      int len, int fraction) {
    long value = bytesToLong(bytes, offset, len);
    // The len bytes are read as IEEE 754 double bits, so len should be 8.
    double doubleValue = Double.longBitsToDouble(value);
    if (fraction == 0) {
      // The cast truncates toward zero. For example, 3.9 gives 3.
      return new Long((long) doubleValue);
    }
    return new Double(doubleValue);
  }

  /**
   * Converts bytes holding an ascii date to a Date.
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param offset
   *          : The starting byte number to convert.
   * @return the Date, or null if it can't be parsed
   */
  public Date bytesContainingAsciiDateToDate(byte[] bytes, int offset, int len) {
    String dateString = TrailUtil.bytesToAscii(bytes, offset, len);
    if (dateString == null) {
      return null;
    }
    // A 26-character value is cut to its first 23 characters so it can go through the 23-character
    // pattern. Strings of any other length not listed below return null.
    if (dateString.length() == 26) {
      dateString = dateString.substring(0, 23);
    }
    try {
      if (dateString.length() == 23) {
        return TrailConst.SDF_23.parse(dateString);
      } else if (dateString.length() == 19) {
        return TrailConst.SDF_19.parse(dateString);
      } else if (dateString.length() == 10) {
        return TrailConst.SDF_10.parse(dateString);
      }
    } catch (Exception e) {
      // Parse failures are logged and turned into null rather than thrown.
      logger.error("Couldn't parse Date: " + dateString, e);
    }
    return null;
  }

  /**
   * Converts bytes holding a Julian timestamp in microseconds to a Date.
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param offset
   *          : The starting byte number to convert.
   * @return the Date
   */
  public static Date bytesContainingJulianLongToDate(byte[] bytes, int offset,
      int len) {
    long julianLong = TrailUtil.bytesToLong(bytes, offset, len);
    // Drop the microseconds
    julianLong = julianLong / 1000;
    // The value is microseconds. After the division above it is milliseconds, which is split into
    // ms, seconds, minutes and hours, leaving whole days.
    long milli = julianLong % 1000;
    julianLong = julianLong / 1000;
    long secs = julianLong % 60;
    julianLong = julianLong / 60;
    long mins = julianLong % 60;
    julianLong = julianLong / 60;
    long hours = julianLong % 24;
    julianLong = julianLong / 24;
    // Number of Days from 1/1/4713 BC to 1/1/1970
    long daysSince1_1_4713BC_to_1_1_1970 = 2440588;
    julianLong = julianLong - daysSince1_1_4713BC_to_1_1_1970;
    // Julian days start at noon, hence the added 12 hours. For example, a raw value of 2440588 *
    // 86,400,000,000 gives 43,200,000 ms, twelve hours after the Unix epoch.
    julianLong = julianLong * 24 + hours + 12;
    julianLong = julianLong * 60 + mins;
    julianLong = julianLong * 60 + secs;
    julianLong = julianLong * 1000 + milli;
    return new Date(julianLong);
  }

  /**
   * Converts bytes holding a Julian timestamp to a formatted string.
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param offset
   *          : The starting byte number to convert.
   * @return the formatted timestamp
   */
  public static String bytesContainingJulianLongToString(byte[] bytes,
      int offset, int len) {
    long julianLong = TrailUtil.bytesToLong(bytes, offset, len);
    // Only the microseconds below one millisecond are appended, since the Date from the conversion
    // keeps milliseconds.
    long micro = julianLong % 1000;
    return TrailConst.SDF_JULIAN_TS.format(TrailUtil
        .bytesContainingJulianLongToDate(bytes, offset, len)) + "." + micro;
  }

  /**
   * Converts field to a known tokenized string form
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param offset
   *          : The starting byte number to convert.
   * @return the token description
   */
  public static String tokenToString(byte[] bytes, int offset) {
    String tokenString = "";
    tokenString += "TokenID ";
    tokenString += TrailUtil.bytesToAscii(bytes, offset, 1);
    tokenString += ", Info " + (bytes[offset + 1] & 0xFF);
    tokenString += ", Length "
        + TrailUtil.bytesToBigEndianShort(bytes, offset + 2);
    return tokenString;
  }

  /**
   * Pad the given string <str> out to length <len> using the string <padWith>
   * to fill.
   */
  private static String pad(String str, int len, String padWith) {
    // Pads by appending padWith once per missing character; longer strings are returned unchanged,
    // never cut.
    if (str.length() < len) {
      for (int i = str.length(); i < len; i++) {
        str += padWith;
      }
    } else {
      return str;
    }
    return str;
  }

  /**
   * Converts the GenericHeader to a known tokenized string form
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param offset
   *          : The starting byte number to convert.
   * @return the header description
   */
  public static String headerToString(byte[] bytes, int offset) {
    String hdr = "GoldenGate Data Header:\n";
    // Header fields are addressed from the end of the 8-byte prefix. For example, IOType at hdrOff
    // + 6 is record byte 14, as getIOType reads it.
    int hdrOff = offset + TrailConst.B_HDR_DATA_POS;

    hdr += "Hdr-Ind     :   ";
    hdr += bytesToAsciiAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_HDR_IND_OFFSET, 1);
    hdr += "   ";
    hdr += "Partition   :   ";
    hdr += bytesToAsciiAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_PARTITION_OFFSET, 1);
    hdr += "\n";

    hdr += "UndoFlag    :   ";
    hdr += bytesToAsciiAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_UNDO_OFFSET, 1);
    hdr += "   ";
    hdr += "BeforeAfter :   ";
    hdr += bytesToAsciiAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_BFR_AFTR_OFFSET, 1);
    hdr += "\n";

    hdr += "Reclength   :   ";
    hdr += bytesToShortAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_REC_LEN_OFFSET, 2);
    hdr += "   ";
    hdr += "IO Time     :   ";
    hdr += bytesContainingJulianLongToString(bytes,
        hdrOff + TrailConst.B_HDR_DATA_AUDITTS_OFFSET, 8);
    hdr += "\n";

    hdr += "IOType      :   ";
    hdr += bytesToShortAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_IOTYPE_OFFSET, 1);
    hdr += "   ";
    hdr += "OrigNode    :   ";
    hdr += bytesToShortAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_ORIG_NODE_OFFSET, 1);
    hdr += "\n";

    hdr += "TransInd    :   ";
    hdr += bytesToAsciiAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_TXIND_OFFSET, 1);
    hdr += "   ";
    hdr += "FormatType  :   ";
    hdr += bytesToAsciiAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_FORMAT_OFFSET, 1);
    hdr += "\n";

    hdr += "SysKeyLen   :   ";
    hdr += bytesToShortAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_SYSKEY_LEN_OFFSET, 1);
    hdr += "   ";
    hdr += "Incomplete  :   ";
    hdr += bytesToAsciiAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_INCOMPLETE_OFFSET, 1);
    hdr += "\n";

    hdr += "AuditRBA    :   ";
    hdr += bytesToLongString(bytes, hdrOff + TrailConst.B_HDR_DATA_AUDITRBA_OFFSET, 4);
    hdr += "   ";
    hdr += "AuditPos    :   ";
    hdr += bytesToLongString(bytes, hdrOff + TrailConst.B_HDR_DATA_AUDITPOS_OFFSET, 8);
    hdr += "\n";

    hdr += "Continued   :   ";
    hdr += bytesToAsciiAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_CONTINUED_OFFSET, 1);
    hdr += "   ";
    hdr += "RecCount    :   ";
    hdr += bytesToShortAndHex(bytes, hdrOff + TrailConst.B_HDR_DATA_REC_COUNT_OFFSET, 1);
    hdr += "\n";

    return hdr;
  }

  /**
   * Converts the IO time in the Generic Header of the row to a Date.
   * 
   * @param bytes
   *          : the array of bytes to convert.
   * @param offset
   *          : The starting byte number of the record.
   * @return the Date
   */
  public static Date headerTimestampToDate(byte[] bytes, int offset) {
    int hdrOff = offset + TrailConst.B_HDR_DATA_POS;
    // The IO time is 8 bytes at header offset 8, the same field used in getRecordIdentifier.
    return bytesContainingJulianLongToDate(bytes, hdrOff + TrailConst.B_HDR_DATA_AUDITTS_OFFSET, 8);
  }

}
