/*
 * Holds the shared constants for reading raw trail records: marker bytes that tag each section of
 * a record block, byte offsets of fields inside the header data, numeric IO type codes,
 * before/after image flags, date formatters and the RType enum of labelled record kinds. Nothing
 * here reads input; parsing code reads bytes at these offsets and compares them with these values.
 */
package oracle.goldengate.trail.util;

import java.text.SimpleDateFormat;

public class TrailConst {

    /*
     * Header Block Constants
     */
    public static final byte   H_BEGIN_MARKER  = 'G';
    public static final byte   H_HDR_DATA      = 'H';
    public static final byte   H_REC_DATA      = 'D';
    public static final byte   H_GGS_TKN       = 'T';
    public static final byte   H_USER_TKN      = 'U';
    public static final byte   H_END_MARKER    = 'Z';

    public static final int    B_HDR_TOKEN_POS = 4;             //position of the header token
    public static final int    B_HDR_DATA_POS  = 8;

    /*
     * Field offsets within the header data
     */
    public static final int B_HDR_DATA_HDR_IND_OFFSET         = 0;    // B     : 1 byte
    public static final int B_HDR_DATA_PARTITION_OFFSET       = 1;    // b     : 1 byte
    public static final int B_HDR_DATA_UNDO_OFFSET            = 2;    
    public static final int B_HDR_DATA_BFR_AFTR_OFFSET        = 3;    // B     : 1 byte  
    /**
     * The 2-byte length covers offsets 4 and 5, which is why the IO type comes next at 6.
     */
    public static final int B_HDR_DATA_REC_LEN_OFFSET         = 4;    // H     : 2 byte
    public static final int B_HDR_DATA_IOTYPE_OFFSET          = 6;    // B     : 1 byte  
    public static final int B_HDR_DATA_ORIG_NODE_OFFSET       = 7;
    /**
     * The 8-byte timestamp covers offsets 8 through 15 and the audit position 16 through 23. So
     * the 4-byte RBA starts at 24 and the transaction indicator at 28; changing any size shifts
     * every later offset.
     */
    public static final int B_HDR_DATA_AUDITTS_OFFSET         = 8;    // Q     : 8 byte
    public static final int B_HDR_DATA_AUDITPOS_OFFSET        = 16;   // Q     : 8 byte
    public static final int B_HDR_DATA_AUDITRBA_OFFSET        = 24;   // I     : 4 byte
    public static final int B_HDR_DATA_TXIND_OFFSET           = 28;   // B     : 1 byte
    public static final int B_HDR_DATA_FORMAT_OFFSET          = 29;   // B     : 1 byte
    /**
     * Offsets 29 through 34 step by one, so each field from the format byte to the record count
     * spans a single byte before the table field begins.
     */
    public static final int B_HDR_DATA_SYSKEY_LEN_OFFSET      = 30;
    public static final int B_HDR_DATA_INCOMPLETE_OFFSET      = 31;
    public static final int B_HDR_DATA_CONTINUED_OFFSET       = 32;
    public static final int B_HDR_DATA_REC_COUNT_OFFSET       = 33;
    public static final int B_HDR_DATA_TABLE_OFFSET           = 34;


    /*
     * HEADER TYPES:
     * 
     * For interpreting the Header IO Type
     */
    public static final byte    HDR_IOTYPE_TX_UNDEFINED                   = 0;
    /**
     * IO type codes are Java signed bytes, so a raw header byte must be compared as a byte and not
     * as an unsigned int.
     */
    public static final byte    HDR_IOTYPE_TX_ABORT                       = 1;
    public static final byte    HDR_IOTYPE_TX_PREPARED                    = 6;
    public static final byte    HDR_IOTYPE_TX_BEGIN                       = 8;

    public static final byte    HDR_IOTYPE_DO_DELETE                      = 3;
    public static final byte    HDR_IOTYPE_DO_INSERT                      = 5;
    public static final byte    HDR_IOTYPE_DO_UPDATE                      = 10;
    public static final byte    HDR_IOTYPE_DO_UPDATE_AC                   = 11;
    public static final byte    HDR_IOTYPE_DO_UPDATE_FC                   = 15;
    /**
     * 115 and 116 still fit because a signed byte reaches only 127.
     */
    public static final byte    HDR_IOTYPE_DO_UPDATE_FC_PK                = 115;
    
    public static final byte    HDR_IOTYPE_DO_TRUNCATE                    = 100;
    public static final byte    HDR_IOTYPE_DO_LOB                         = 116;


    /**
     * These negative codes are unsigned bytes above 127 seen as signed; for example -106 is the
     * byte 150, so a value read with an unsigned read only matches after a cast to byte.
     */
    public static final byte    HDR_IOTYPE_RESTART_ABEND                  = -106;
    public static final byte    HDR_IOTYPE_RESTART_OK                     = -105;
    public static final byte    HDR_IOTYPE_RECOVERY_END                   = -104;

    public static final byte    HDR_IOTYPE_MD_ADD_COLUMN                  = 90;
    public static final byte    HDR_IOTYPE_MD_CREATE_SEQ                  = -124;
    public static final byte    HDR_IOTYPE_MD_ALTER_SEQ                   = -123;
    public static final byte    HDR_IOTYPE_MD_DROP_SEQ                    = -122;        
    /*
     * Special IO Types for NonStop Trails.
     */
    public static final byte    HDR_IOTYPE_NSK_UNSTR_BLCK                 = -56;
    public static final byte    HDR_IOTYPE_NSK_FILECLOSE                  = -55;
    public static final byte    HDR_IOTYPE_NSK_CLOSEDFILE                 = -5;

    /*
     * HEADER PART:
     *  interpreting before/after record identifier
     */
    public static final byte    HDR_BFR_AFTR_BFR                          = 'B';
    public static final byte    HDR_BFR_AFTR_AFTR                         = 'A';



    /*
     * Date Formatters Utils
     */
    public static final SimpleDateFormat SDF_23                 = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss.SSS");
    /**
     * The suffix gives the length of the formatted text: the pattern above yields 23 characters,
     * this one 19 and SDF_10 10. Each is built from the pattern alone, so it uses the JVM's
     * default locale and time zone.
     */
    public static final SimpleDateFormat SDF_19                 = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");
    public static final SimpleDateFormat SDF_10                 = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Also 23 characters, but with slashes in the date and a space before the time.
     */
    public static final SimpleDateFormat SDF_JULIAN_TS          = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");


    
    public static enum RType {
        /*
         * Describes the various record types for the Raw TrailInput files. Each record
         * type has a descriptive label, returned from toString, used for presenting these values.
         */
        RT_UNDEFINED("Undefined"),
        RT_TXBEGIN("Begin Transaction"),
        RT_TXPREPARE("Prepare 2-Phase Commit"),
        RT_TXCOMMIT("Commit Transaction"),
        RT_TXROLLBACK("Rollback Transaction"),

        RT_INSERT("Insert"),
        RT_UPDATE("Update"),
        RT_DELETE("Delete"),

        RT_TRUNCATE("Truncate"),
        RT_METADEF("MetaData Definition"),
        RT_METAADD("MetaData Addition"),
        RT_METAALTER("MetaData Alteration"),
        RT_METADROP("MetaData Dropped"),

        RT_HEARTBEAT("Heartbeat"),
        RT_RESTARTABEND("RestartAbend"),
        RT_RESTARTOK("RestartOK"),
        RT_RECOVERYEND("RecoveryEnd"),
        /**
         * The lone semicolon ends the constant list after the trailing comma, so new constants go
         * above it.
         */
        ;
        /**
         * Holds the display label passed to the constructor, kept apart from the constant's own
         * name().
         */
        private final String name; 

        private RType(String n){name = n;}

        /**
         * Returns the label rather than the constant name, so RT_TXBEGIN prints as "Begin
         * Transaction". Passing that text to valueOf fails; use name() when a round trip is
         * needed.
         */
        public String toString(){return name;}
    }
}
