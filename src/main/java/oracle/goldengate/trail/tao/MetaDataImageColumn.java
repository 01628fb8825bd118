/*
 * Describes one column of a metadata image and turns the raw bytes of a column value into a Java
 * object. The JDBC type code set on the column picks an internal type code through getGGType.
 * getObject then dispatches on that code to a converter for fixed strings, variable strings,
 * scaled integers, IEEE doubles or date-times. Converters read past a two-byte header, or four
 * bytes for variable strings, and _fraction decides whether numbers come back as Long or Double.
 * Conversion and parse failures are logged and give null.
 */
package oracle.goldengate.trail.tao;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataImageColumn extends TrailObject {
	private static final Logger logger = LoggerFactory.getLogger(MetaDataImageColumn.class);
	
	// Externally visible TDM TypedefBaseType constants
	public static final int GG_SD_DT_ASCII_F		=	0;		// Character String, Fixed Length
	public static final int GG_SD_DT_ASCII_F_UP		=	1;		// Uppercase Character String
	public static final int GG_SD_DT_DOUBLE_F		=	2;		// Fixed length ASCII numerics, double precision float

	public static final int GG_SD_DT_ASCII_V		=	64;		// Variable-length Character String
	public static final int GG_SD_DT_ASCII_V_UP		=	65;		// Variable-length Uppercase Character String
	public static final int GG_SD_DT_DOUBLE_V		=	66;		// Variable-length ASCII numerics, double precision float

	public static final int GG_SD_DT_16BIT_S		=	130;	// 16-Bit integer, signed
	public static final int GG_SD_DT_16BIT_U		=	131;	// 16-Bit integer, unsigned
	public static final int GG_SD_DT_32BIT_S		=	132;	// 32-Bit integer, signed
	public static final int GG_SD_DT_32BIT_U		=	133;	// 32-Bit integer, unsigned
	public static final int GG_SD_DT_64BIT_S		=	134;	// 64-Bit integer, signed
	public static final int GG_SD_DT_64BIT_U		=	135;	// 64-Bit integer, unsigned
	public static final int GG_SD_DT_REAL			=	140;	// single precision floating point
	public static final int GG_SD_DT_DOUBLE			=	141;	// double precision floating point

    // Machine-specific floating point formats
	public static final int GG_SD_DT_TDM_REAL		=	140;	// single precision floating point
	public static final int GG_SD_DT_TDM_DOUBLE		=	141;	// double precision floating point

	// Below are IEEE floating format
	public static final int GG_SD_DT_IEEE_REAL		=	142;	// IEEE single precision floating point
	public static final int GG_SD_DT_IEEE_DOUBLE	=	143;	// IEEE double precision floating point

	public static final int GG_SD_DT_DEC_U			=	150;	// UNSIGNED packed decimals
	public static final int GG_SD_DT_DEC_LSS		=	151;	// Leading separate sign decimals
	public static final int GG_SD_DT_DEC_LSE		=	152;	// Leading sign decimals
	public static final int GG_SD_DT_DEC_TSS		=	153;	// Trailing separate sign decimals
	public static final int GG_SD_DT_DEC_TSE		=	154;	// Trailing sign decimals
	public static final int GG_SD_DT_DEC_PACKED     =	155;    // Packed BCD decimal

	public static final int GG_SD_DT_DATETIME_V		=	191;	// variable-length Datetime (delimited fields)
	public static final int GG_SD_DT_DATETIME		=	192;	// datetime structure (fixed fields)

	// Externally visible TDM Typedef Subtypes constants
	public static final int GG_SDST_DT_DEFAULT		= 0;	// Default - unknown or unspecified
	public static final int GG_SDST_DT_UTF16_BE		= 1;	// UTF-16 Big-endian (UCS-2)
	public static final int GG_SDST_DT_FLOAT		= 2;	// Floating Point
	public static final int GG_SDST_DT_FIXED_PREC	= 3;	// Fixed Point
	public static final int GG_SDST_DT_BINARY		= 4;	// Binary   (high to low byte-ordering)
	public static final int GG_SDST_DT_CHAR_TYPE	= 5;	// Character   

	private String _name = null;
	/**
	 * A java.sql.Types code; the OTHER default maps to the variable string type in getGGType.
	 */
	private int _sqlType = java.sql.Types.OTHER;
	/**
	 * The default -1 falls below 22, so a NUMERIC or DECIMAL column without a size is read as an
	 * integer.
	 */
	private int _size = -1;
	/**
	 * Above zero it scales integers down by that many decimal digits; zero turns doubles into
	 * longs; the default -1 leaves integers as Long and doubles as Double.
	 */
	private int _fraction = -1; // for precision
	/**
	 * MetaDataImage reads these flags in getPrimaryKeyCols and toString.
	 */
	private boolean _pk = false;
	private boolean _nullable = false;
	private boolean _unique = false;
	
	/**
	 * MetaDataImage.addColumn passes its scale here as size and its precision as fraction.
	 */
	public MetaDataImageColumn(String name,
							   int sqlType, 
							   int size,
							   int fraction,
							   boolean pk, 
							   boolean nullable,
							   boolean unique) {
	 	super(null);
		_name = name;
		_sqlType = sqlType;
		_size = size;
		_fraction = fraction;
		_pk = pk;
		_nullable = nullable;
		_unique = unique;
	}

	public MetaDataImageColumn() {
		super(null);
	}
	
	public MetaDataImageColumn(byte[] byteRep) {
		super(byteRep);
	}
	
	protected byte[] getByteRep() {
		// Writing MetaDataImages isn't supported
		return null;
	}	
	
	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public boolean isNullable() {
		return _nullable;
	}

	public void setNullable(boolean _nullable) {
		this._nullable = _nullable;
	}
	
	public boolean isPk() {
		return _pk;
	}

	public void setPk(boolean _pk) {
		this._pk = _pk;
	}

	public int getSize() {
		return _size;
	}

	public void setSize(int size) {
		_size = size;
	}

	public int getFraction() {
		return _fraction;
	}

	public void setFraction(int fraction) {
		_fraction = fraction;
	}

	public int getSQLType() {
		return _sqlType;
	}

	public void setSQLType(int sqlType) {
		_sqlType = sqlType;
	}

	public boolean isUnique() {
		return _unique;
	}

	public void setUnique(boolean _unique) {
		this._unique = _unique;
	}

	/**
	 * A JDBC code with no case, for example Types.NCHAR, gives -1, which getGGTypeName reports as
	 * Unknown and getObject converts to null. BIGINT and the binary and large-object codes share
	 * the variable string path. For NUMERIC or DECIMAL, size picks the path: size 10 gives the
	 * 64-bit signed code and is read as a scaled integer, while size 22 or more gives the double
	 * code.
	 */
	public int getGGType() {
		int ggType = -1;
		switch (_sqlType) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				ggType = GG_SD_DT_64BIT_S;
				break;
				
			case Types.BIGINT:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.DATALINK:
			case Types.OTHER:
			case Types.NULL:
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.STRUCT:
			case Types.ARRAY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.REF:					
				ggType = GG_SD_DT_ASCII_V;
				break;
				
			case Types.CHAR:
			case Types.BOOLEAN:
				ggType = GG_SD_DT_ASCII_F;
				break;

			case Types.NUMERIC:
			case Types.DECIMAL:
				if (_size >= 22) {
					ggType = GG_SD_DT_DOUBLE;
				}else {
					// Should address unsigned, but will need size
					ggType = GG_SD_DT_64BIT_S;
				}
				break;
				
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				ggType = GG_SD_DT_DOUBLE;
				break;
				
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				ggType = GG_SD_DT_DATETIME;
				break;
		}
		return ggType;
	}	

	/**
	 * Turns the code from getGGType into a label for toString; -1 and any code without a case
	 * become Unknown.
	 */
	public String getGGTypeName() {
		String name = "Unknown";
		int ggType = getGGType();
		switch (ggType) {
			case GG_SD_DT_ASCII_F :
				name = "GG_FIXEDC";
				break;
			case GG_SD_DT_ASCII_V :
				name = "GG_VARC";
				break;
			case GG_SD_DT_16BIT_S :
				name = "GG_SINT16";
				break;
			case GG_SD_DT_16BIT_U :
				name = "GG_UINT16";
				break;
			case GG_SD_DT_32BIT_S :
				name = "GG_SINT32";
				break;
			case GG_SD_DT_32BIT_U :
				name = "GG_UINT32";
				break;
			case GG_SD_DT_64BIT_S :
				name = "GG_SINT64";
				break;
			case GG_SD_DT_64BIT_U :
				name = "GG_UINT64";
				break;
			case GG_SD_DT_DOUBLE :
				name = "GG_DOUBLE";
				break;
			case GG_SD_DT_DATETIME :
				name = "GG_DATETIME";
				break;
			default :
				name = "Unknown";
				break;
		}

		return name;
	}
	
	/**
	 * Label for the raw JDBC code; a code without a case keeps the initial Unknown.
	 */
	public String getSQLTypeName() {
		String name = "Unknown";
		switch (_sqlType) {
			case Types.NULL :
				name = "Null";
				break;
			case Types.CHAR :
				name = "Char";
				break;
			case Types.VARCHAR :
				name = "VarChar";
				break;
			case Types.LONGVARCHAR :
				name = "LongVarChar";
				break;
			case Types.NUMERIC :
				name = "Numeric";
				break;
			case Types.DECIMAL :
				name = "Decimal";
				break;
			case Types.INTEGER :
				name = "Integer";
				break;
			case Types.SMALLINT :
				name = "SmallInt";
				break;
			case Types.FLOAT :
				name = "Float";
				break;
			case Types.REAL :
				name = "Real";
				break;
			case Types.DOUBLE :
				name = "Double";
				break;
			case Types.BIGINT :
				name = "BigInteger";
				break;
			case Types.BIT :
				name = "Bit";
				break;
			case Types.TINYINT :
				name = "TinyInt";
				break;
			case Types.BINARY :
				name = "Binary";
				break;
			case Types.VARBINARY :
				name = "VarBinary";
				break;
			case Types.LONGVARBINARY :
				name = "LongVarBinary";
				break;
			case Types.DATE :
				name = "Date";
				break;
			case Types.TIME :
				name = "Time";
				break;
			case Types.TIMESTAMP :
				name = "TimeStamp";
				break;
			case Types.DATALINK :
				name = "DataLink";
				break;
			case Types.BOOLEAN :
				name = "Boolean";
				break;
			case Types.OTHER :
				name = "Other";
				break;
			case Types.JAVA_OBJECT :
				name = "JavaObject";
				break;
			case Types.DISTINCT :
				name = "Distinct";
				break;
			case Types.STRUCT :
				name = "Struct";
				break;
			case Types.ARRAY :
				name = "Array";
				break;
			case Types.BLOB :
				name = "BLOB";
				break;
			case Types.CLOB :
				name = "CLOB";
				break;
			case Types.REF :
				name = "Ref";
				break;
		}
		return name;
	}		

	/**
	 * Folds every byte from offset to the end of the array into a long, most significant byte
	 * first: the bytes 00 00 04 D2 after a two-byte header give 1234.
	 */
	private long getLongFromEightBytes(byte[] bytes, int offset) {
		long value = 0;
		for (int i = offset; i < bytes.length; i++) {
		   value <<= 8;
		   value |= (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Scales only when _fraction is positive: a raw value of 1234 with fraction 2 gives Double
	 * 12.34, and with fraction 0 or -1 it stays Long 1234.
	 */
	private Number _convertIntegerBytesToNumber(byte[] bytes) {
		long value = getLongFromEightBytes(bytes, 2);
		if (_fraction > 0) {
			double doubleValue = value*1.00/Math.pow(10, _fraction*1.0); 
			return new Double(doubleValue);
		}
		return new Long(value);
	}
	
	/**
	 * Skips the two leading bytes, the ones getObject tests for null, and decodes the rest with
	 * the platform default charset.
	 */
	private String _convertFixedBytesToString(byte[] bytes) {
		return new String(bytes, 2, bytes.length-2);
	}
	
	private String _convertVariableBytesToString(byte[] bytes) {
		// Just like Fixed, but we skip the two byte length field
		return new String(bytes, 4, bytes.length-4);
	}
	
	/**
	 * The 23- and 19-character patterns put a colon between the date and the time; the length of
	 * the input picks one of the three patterns.
	 */
	private static SimpleDateFormat sdf_23 = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss.SSS");
	private static SimpleDateFormat sdf_19 = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");
	private static SimpleDateFormat sdf_10 = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Text longer than 23 characters is cut to 23, so a 26-character value with microseconds is
	 * parsed with the millisecond pattern. Text of exactly 23, 19 or 10 characters is parsed with
	 * the matching pattern; any other length returns null, and a parse failure is logged and also
	 * returns null.
	 */
	private Date _convertDateTimeBytesToDate(byte[] bytes) {
		String dateString = _convertFixedBytesToString(bytes);
		if (dateString == null)
			return null;
		
		if (dateString.length() > 23) {
			dateString = dateString.substring(0, 23);
		}
		try {
			if (dateString.length() == 23) {
				return sdf_23.parse(dateString);
			}else if (dateString.length() == 19) {
				return sdf_19.parse(dateString);
			}else if (dateString.length() == 10) {
				return sdf_10.parse(dateString);
			}
		}catch (Exception e) {
			logger.error("Couldn't parse Date: "
							+ dateString, e);
		}
		return null;
	}
	
	/**
	 * Reads the value bytes as IEEE 754 double bits; with _fraction 0 the value is truncated
	 * toward zero, so 3.9 becomes Long 3, and otherwise a Double is returned.
	 */
	private Number _convertDPIEEEFPBytesToNumber(byte[] bytes) {
		long value = getLongFromEightBytes(bytes, 2);
		double doubleValue = Double.longBitsToDouble(value);
		if (_fraction == 0) { 
			// For precision == 0 there's no fractional part - just turn
			// into a long
			return new Long((long)doubleValue);
			
		}
		return new Double(doubleValue);
	}
		
	/**
	 * The converter is chosen from getGGType, not from anything in the bytes. Any Throwable from a
	 * converter, for example on an array too short for its header, is logged and gives null. An
	 * array shorter than two bytes throws at the null test, which sits outside the try.
	 */
	public Object getObject(byte[] bytes) {
		// Both leading bytes set mark a null value
		boolean isNull = ((bytes[0] != 0) && (bytes[1] != 0));
		if (isNull) {
			return null;
		}
		
		Object retObject = null;
		try {
			switch (getGGType()) {
				case GG_SD_DT_ASCII_F :
					retObject = _convertFixedBytesToString(bytes);
					break;
				case GG_SD_DT_16BIT_S :
				case GG_SD_DT_16BIT_U :
				case GG_SD_DT_32BIT_S :
				case GG_SD_DT_32BIT_U :
				case GG_SD_DT_64BIT_S :
				case GG_SD_DT_64BIT_U :
					retObject = _convertIntegerBytesToNumber(bytes);
					break;
				case GG_SD_DT_ASCII_V :
					retObject = _convertVariableBytesToString(bytes);
					break;
				case GG_SD_DT_DOUBLE :
					retObject = _convertDPIEEEFPBytesToNumber(bytes);
					break;
				case GG_SD_DT_DATETIME :
					retObject = _convertDateTimeBytesToDate(bytes);
					break;
				}
		} catch (Throwable t) {
			logger.error("Couldn't get object from bytes", t);
		}
		return retObject;
	}
	
	/**
	 * Value length without the four header bytes that _convertVariableBytesToString skips: a
	 * 14-byte array gives 10.
	 */
	public int getSize(byte[] bytes) {
		return (bytes.length - 4);
	}
	
}
