package oracle.goldengate.trail.tao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.trail.util.TrailUtil;

/**
 * This represents an image for a DataOperation &#151; either a before- or an after-image.
 */
public class DataImage extends TrailObject
{
	/**
	 * This is the list of columns for this image
	 */
	private List _columns = null;
	/**
	 * An indicator as to whether or not this is part of a transaction
	 */
	private int _txIndicator;

	private boolean _lobOnly = false;
	
	/**
	 * Indicates if this is a before-image.
	 */
	private boolean before = true;

	/** 
	 * The DataOperation which holds this DataImage.
	 */ 
	private DataOperation parent = null;

	/**
	 * No column selector is indicated
	 */
	public static final int FIELDS_UNKNOWN = -1;
	/**
	 * All columns are stored
	 */
	public static final int FIELDS_UNCOMPRESSED = 0;
	/**
	 * Only columns that are different are stored
	 */
	public static final int FIELDS_COMPRESSED = 1;
	/**
	 * Only columns that are different are stored
	 */
	public static final int FIELDS_PKCOMPRESSED = 2;
	/**
	 * Columns that are different are stored, just not column-wide.
	 */
	public static final int FIELDS_BYTECOMPRESSED = 3;

	/** The names of the above column selector types */
	private static String _fieldCompressionNames[] = 
	{
		"Uncompressed",
		"Field Compressed",
		"Field PK Compressed",
		"Byte Compressed"
	};

	/**
	 * The column selector type for this DataImage
	 */
	private int _fieldCompressionType = FIELDS_UNKNOWN;

	/**
	 * Construct a DataImage with the specified transaction indicator
	 * 
	 * @param txIndicator  The transaction indicator
	 */
	public DataImage(DataOperation parent, int txIndicator)
	{
		super(null);
		_txIndicator = txIndicator;
		this.parent = parent;
	}

	/**
	 * Construct a DataImage with a serialized representation
	 * 
	 * @param byteRep  The serialized representation
	 */
	public DataImage(DataOperation parent, byte[] byteRep)
	{
		super(byteRep);

		_txIndicator = -1;
		this.parent = parent;
	}

	/**
	 * Determines if this is a before image
	 * 
	 * @return TRUE if a before image
	 */
	public boolean isBefore()
	{
		return before;
	}

	/**
	 * Sets the boolean indicating if this is a before image
	 * 
	 * @param before  True if this is a before image
	 */
	public void setBefore( boolean before )
	{
		this.before = before;
	}

	/**
	 * Returns the parent DataOperation which holds this DataImage
	 * 
	 * @return The parent DataOperation
	 */
	public DataOperation getParent()
	{
		return parent;
	}

	/**
	 * Retrieves the serialized representation of this DataImage
	 * 
	 * @see oracle.goldengate.trail.tao.TrailObject#getByteRep()
	 */
	@Override
	protected byte[] getByteRep()
	{
		return null; // TODO:  Need to serialize the image
	}

	/**
	 * Flags this DataImage as only containing LOB data
	 */
	public void setLobOnly()
	{
		_lobOnly = true;
	}

	/**
	 * This method creates a new DataImageColumn at the specified index with the given data, 
	 * and adds it to the list of columns for this DataImage
	 * 
	 * @param index  The index of the new column
	 * @param value  The value of the new column
	 * 
	 * @return The DataImageColumn created
	 */
	public DataImageColumn addColumn(int index, Object value)
	{
		DataImageColumn newColumn = new DataImageColumn( this, index, value );
		if( _columns == null )
		{
			_columns = new ArrayList();
		}
		_columns.add(newColumn);
		
		return newColumn;
	}

	/**
	 * Adds the specified DataImageColumn to the list of columns for this DataImage
	 * 
	 * @param newColumn  The DataImageColumn to add
	 */
	public void addColumn(DataImageColumn newColumn)
	{
		if( _columns == null )
		{
			_columns = new ArrayList();
		}
		_columns.add(newColumn);
	}

	/**
	 * Returns a list of all DataImageColumns in this DataImage
	 * 
	 * @return A list of all DataImageColumns in this DataImage
	 */
	public List getColumns()
	{
		return _columns;
	}
	
	/**
	 * Returns the DataImageColumn at the specified index, or NULL if no column with that index exists.
	 * 
	 * @param columnIndex  The index of the column which is desired
	 * 
	 * @return The DataImageColumn at the specified index, or NULL if no such column exists
	 */
	public DataImageColumn getColumn(int columnIndex)
	{
		// TODO: This should not be linear!
		if(_columns == null)
		{
			return null;
		}

		Iterator it = _columns.iterator();
		while(it.hasNext())
		{
			DataImageColumn col = (DataImageColumn)it.next();
			if( col.getIndex() == columnIndex )
			{
				return col;
			}
		}
		return null;
	}

	/**
	 * Sets the current list of columns to the specified list of columns
	 * 
	 * @param _columns  The new list of columns
	 */
	public void setColumns(List _columns)
	{
		this._columns = _columns;
	}
	
	/**
	 * Gets the transaction indicator of this DataImage 
	 * 
	 * @return The transaction indicator of this DataImage
	 */
	public int getTxIndicator()
	{
		return _txIndicator;
	}

	/**
	 * Sets the transaction indicator of this DataImage
	 * 
	 * @param indicator  The new transaction indicator
	 */
	public void setTxIndicator(int indicator)
	{
		_txIndicator = indicator;
	}

	/**
	 * Returns the field compression type of this DataImage
	 * 
	 * @return The field compression type of this DataImage
	 */
	public int getFieldCompressionType()
	{
		return _fieldCompressionType;
	}
	
	/**
	 * Sets the new field compression type of this DataImage
	 * 
	 * @param compressionType  The new field compression type
	 */
	public void setFieldCompressionType(int compressionType)
	{
		_fieldCompressionType = compressionType;
	}
	
	/**
	 * Gets a descriptive name for the field compression type of this DataImage
	 * 
	 * @return A descriptive name for the field compression type of this DataImage
	 */
	public String getFieldCompressionTypeName()
	{
		if(_fieldCompressionType == FIELDS_UNKNOWN)
			return "Unknown";
		return _fieldCompressionNames[_fieldCompressionType];
	}

	/**
	 * Generates a textual representation of this DataImage
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		String dumpStr = "Transaction: ";
		dumpStr += DataOperation.getTxIndicatorName(_txIndicator);
		dumpStr += " Compression: ";
		dumpStr += _lobOnly ? "LOB" : getFieldCompressionTypeName();
		dumpStr += "\n";

		// First, a block dump w/the column information
		String hex = "";
		String ascii = "";

		String columns= "";

		if(_columns != null)
		{
			Iterator it = _columns.iterator();
			while(it.hasNext())
			{
				DataImageColumn dic = (DataImageColumn)it.next();
				int index = dic.getIndex();
				int len = dic.getBytes().length;
				byte[] indexLenBytes = new byte[4];
				indexLenBytes[0] = (byte) (index / 256);
				indexLenBytes[1] = (byte) (index % 256);
				indexLenBytes[2] = (byte) (len / 256);
				indexLenBytes[3] = (byte) (len % 256);
				String indexHex = TrailUtil.bytesToHex(indexLenBytes, 0, 2);
				String lenHex   = TrailUtil.bytesToHex(indexLenBytes, 2, 2);
				
				columns +=  index + " (x" + indexHex + ")  ";
				columns +=  len   + " (x" + lenHex   + ")\n";
				
				hex +=  indexHex + lenHex;
				hex += TrailUtil.bytesToHex(dic.getBytes(), 0, len);

				ascii += TrailUtil.bytesToAscii(indexLenBytes, 0, 2);
				ascii += TrailUtil.bytesToAscii(indexLenBytes, 2, 2);
				ascii += TrailUtil.bytesToAscii(dic.getBytes(), 0, len);
			}
		}

		int newLineCounter = 0, hexCount=0, asciiCount=0;
		String hexLine = "";
		String asciiLine = "";
		for(int i=0; i < hex.length(); i++)
		{
			hexLine += hex.charAt(i);
			hexCount++;
			if(hexCount == 4)
			{
				hexLine += " ";
				hexCount = 0;
			}
			asciiCount++;
			if(asciiCount == 2)
			{
				asciiLine += ascii.charAt(i/2);
				asciiCount = 0;
			}
			newLineCounter++;
			if(newLineCounter == 40)
			{
				dumpStr += hexLine + " | " + asciiLine + "\n";
				newLineCounter = 0;
				hexLine = "";
				asciiLine = "";
			}
		}

		// Pad it out
		if(newLineCounter != 0)
		{
			if(hexLine.length() < 50)
			{
				for(int i = hexLine.length(); i < 50; i++)
					hexLine += " ";
			}
			dumpStr += hexLine + " | " + asciiLine + "\n";
		}

		// Add the columns
		dumpStr += "\n";
		dumpStr += columns;

		return dumpStr;
	}
}
