package oracle.goldengate.trail.tao;

import java.util.Date;

import oracle.goldengate.trail.util.TrailUtil;

/**
 * This class represents a relational data operation.  Also known as an INSERT,
 * UPDATE, DELETE, or TRUNCATE.
 */
public class DataOperation extends Record 
{
	// These are potential transaction indicators.  A transaction can start,
	// end, and/or reside in the middle.
	private static final int TX_UNKNOWN = -1;
	private static final int TX_FIRST   = 0x00;
	private static final int TX_MIDDLE  = 0x01;
	private static final int TX_LAST    = 0x02;
	private static final int TX_ENTIRE  = 0x03;

	// The string representations of the above transaction indicators.
	private static String _txNames[] = 
	{
		"First",
		"Middle",
		"Last",
		"Entire"
	};

	// The actual transaction indicator of THIS data operation.
	private int _txIndicator = TX_UNKNOWN;	

	// The before- and after-images of the data operation.
	DataImage _beforeImage = null;
	DataImage _afterImage = null;

	/**
	 * The MetaDataImage which describes this DataOperation.
	 */
	MetaDataImage _metaData = null;

	/**
	 * This flag indicates whether images have been populated.
	 */
	boolean populatedImages = false;


	/**
	 * Creates a DataOperation of the specified type.
	 * 
	 * @param type
	 *            The type of the DataOperation to create.
	 */
	public DataOperation(RType type)
	{
		super(type);
		if( (type == RType.RT_INSERT) || (type == RType.RT_UPDATE)
				|| (type == RType.RT_DELETE) || (type == RType.RT_TRUNCATE) )
		{
			// Do nothing
		}
		else
		{
			throw new IllegalArgumentException("Invalid type for DataOperation");
		}
	}

	/**
	 * Construct a DataOperation from a serialized representation of one.
	 * 
	 * @param byteRep  The buffer of serialized bytes containing the operation.
	 */
	public DataOperation(byte[] byteRep)
	{
		super(byteRep);
		setType(TrailUtil.getDataOperationType(byteRep));
	}

	/**
	 * Creates a new array by combining the given ranges of the two given arrays.
	 * 
	 * @param first  The first array to combine.
	 * @param foff   The offset into the first array.
	 * @param flen   The length from that offset to combine.
	 * @param second The second array to combine.
	 * @param soff   The offset into the second array.
	 * @param slen   The length from that offset to combine.
	 */
	private byte[] lobJoin(byte[] first, int foff, int flen, byte[] second, int soff, int slen)
	{
		byte[] retBytes = new byte[flen + slen];

		int rind = 0;
		if(first != null)
		{
			// Add in elements from the first.
			for(int i = foff; i < foff + flen; i++)
			{
				retBytes[rind++] = first[i];
			}
		}

		// Add in elements from the second.
		for(int i = soff; i < soff + slen; i++)
		{
			retBytes[rind++] = second[i];
		}

		return retBytes;
	}

	/**
	 * Populates the specified image which begins at the specified offset within the given bytes.
	 * 
	 * @param img The image to populate.
	 * @param bytes The array of bytes from which to populate the image.
	 * @param curPos The offset in the array of bytes to begin populating at.
	 * 
	 * @return The current position in the array.
	 */
	private int _populateImage(DataImage img, byte[] bytes, int curPos)
	{
		return _populateImage(img, bytes, curPos, false);
	}

	/**
	 * Populates the specified image which begins at the specified offset within the given bytes.
	 * 
	 * @param img The image to populate.
	 * @param bytes The array of bytes from which to populate the image.
	 * @param curPos The offset in the array of bytes to begin populating at.
	 * @param justOne Whether to stop populating after the first record.
	 * 
	 * @return The current position in the array.
	 */

	private int _populateImage(DataImage img, byte[] bytes, int curPos, boolean justOne)
	{
		img.setFieldCompressionType( TrailUtil.getDataOperationFieldCompression(bytes, curPos) );

		// Only uncompressed and field-compressed images are read.
		if( (img.getFieldCompressionType() == DataImage.FIELDS_COMPRESSED) ||
				(img.getFieldCompressionType() == DataImage.FIELDS_UNCOMPRESSED) )
		{
			// Loop through all records for this image, adding in any data.
			boolean finished = false;
			while(!finished)
			{
				// Set up and get some data that's available.
				int dataPos = TrailUtil.getDataPosition(bytes, curPos);
				int dataLen = TrailUtil.bytesToBigEndianShort(bytes, dataPos+2);
			
				// Move to the first byte of data within the record.
				dataPos += 4;
				int startDataPos = dataPos;

				if( TrailUtil.isLob(bytes, curPos) == false)
				{
					// Add each column to the image.
					while(dataPos < startDataPos+dataLen)
					{
						int colIndex = TrailUtil.bytesToBigEndianShort(bytes, dataPos);
						dataPos += 2;
						int colLen   = TrailUtil.bytesToBigEndianShort(bytes, dataPos);
						dataPos += 2;

						byte[] colData = new byte[colLen];
						for(int i = 0; i < colLen; i++)
						{
							colData[i] = bytes[dataPos+i];
						}

						img.addColumn(colIndex, colData);
						dataPos += colLen;
					}
				}
				else // handle LOB image
				{
					// A LOB record holds the column index at offset 0, the data size
					// at offset 16 and the data itself from offset 20; the data is
					// appended to any bytes the column already has.
					int colIndex = (int) TrailUtil.bytesToLong(bytes, dataPos, 4);
					int dataSize = (int) TrailUtil.bytesToLong(bytes, dataPos + 16, 4);
					DataImageColumn column = img.getColumn(colIndex);
					if(column == null)
					{
						// TODO -- find column metadata, hold off on setting lobOnly ...
						// assume image is LOB-only for now
						column = img.addColumn(colIndex, null);
						img.setLobOnly();
					}
					if(column != null)
					{
						byte[] currBytes = column.getBytes();

						// A four-byte value starting with 0xFF 0xFF is a marker
						// that gets cleared here.
						if( (currBytes != null)   &&
						    (currBytes.length == 4) &&
						    (currBytes[0] == (byte)0xFF) &&
						    (currBytes[1] == (byte)0xFF)    )
						{
							// The first byte is only cleared once there is data.
							if(dataSize > 0)
							{
								currBytes[0] = (byte) 0x00;                                                                              
							}

							currBytes[1] = (byte) 0x00;
						}

						byte[] newBytes = lobJoin(currBytes, 0, currBytes==null?0:currBytes.length,
								bytes, dataPos+20, dataSize);
						column.setValue(newBytes);
					}
				}

				// Determine if the next record is a part of this DataImage
				// A DataOperation is complete when it is not
				// PARTIAL or CONTINUED.
				finished = true;
				if(justOne == false)
				{
					if(TrailUtil.isPartial(bytes, curPos) || TrailUtil.isContinued(bytes, curPos) )
					{
						finished = false;
					}
				}

				// Move to the next record offset...
				int nextRecOffset = TrailUtil.bytesToBigEndianShort(bytes, curPos+2);
				curPos += nextRecOffset;
			}

			return curPos;
		}
		else
		{
			// We should be handling another type of compression here...
		}
		return curPos;
	}

	/**
	 * Uses the serialized bytes for this DataOperation to populate
	 * the DataImages within the DataOperation.
	 */
	private void _getImages()
	{
		if(populatedImages == false)
		{
			// Get the serialized record.
			if(getBytes() != null)
			{
				byte[] record = getBytes();

				// Check for a before-image at the start of the data.
				int curPos = 0;
				if(TrailUtil.isBeforeImage(record, curPos))
				{
					_beforeImage = new DataImage(this, TrailUtil.getDataOperationTxType(record, curPos));
					curPos = _populateImage(_beforeImage, record, curPos);
				}

				// Do it again for the after-image.
				if(TrailUtil.isAfterImage(record, curPos))
				{
					_afterImage = new DataImage(this, TrailUtil.getDataOperationTxType(record, curPos));
					curPos = _populateImage(_afterImage, record, curPos);
					_afterImage.setBefore(false);
				}
			}
			populatedImages = true;
		}
	}

	/**
	 * Returns the after-image of this DataOperation, or NULL if none exists.
	 * 
	 * @return The after-image of this DataOperation.
	 */
	public DataImage getAfterImage()
	{
		_getImages();
		return _afterImage;
	}

	/**
	 * Sets the after-image of this DataOperation to the specified image.
	 * 
	 * @param image  The new after-image of this DataOperation.
	 */
	public void setAfterImage(DataImage image)
	{
		_afterImage = image;
	}

	/**
	 * Returns the before-image of this DataOperation, or NULL if none exists.
	 * 
	 * @return The before-image of this DataOperation.
	 */
	public DataImage getBeforeImage()
	{
		_getImages();
		return _beforeImage;
	}

	/**
	 * Sets the before-image of this DataOperation to the specified image.
	 * 
	 * @param image  The new before-image of this DataOperation.
	 */
	public void setBeforeImage(DataImage image)
	{
		_beforeImage = image;
	}

	/**
	 * Returns the MetaDataImage which contains metadata for this DataOperation.
	 * 
	 * @return The MetaDataImage which contains metadata for this DataOperation.
	 */
	public MetaDataImage getMetaData()
	{
		if(_metaData == null)
		{
			if(getBytes() != null)
				_metaData = new MetaDataImage(TrailUtil.getUnparsedTablePath(getBytes()));
		}

		return _metaData;
	}

	/**
	 * Sets the MetaDataImage for this DataOperation.
	 * 
	 * @param data  The new MetaDataImage for this DataOperation.
	 */
	public void setMetaData(MetaDataImage data)
	{
		_metaData = data;
	}

	/**
	 * Returns the transaction indicator for this DataOperation.
	 * 
	 * @return The transaction indicator for this DataOperation.
	 */
	public int getTxIndicator()
	{
		// It is possible that the indicator for this record has not been set
		// yet.  Check for this before returning the value of the field
		// directly.
		if(_txIndicator == TX_UNKNOWN)
		{
			byte[] bytes = getBytes();
			if(bytes != null)
			{
				// Derive the GG transaction indicator.  There are two
				// potential cases here:  there is one operation per GG data
				// operation, or it has more than one operation.
			
				// Get the transaction indicator for the first operation.
				int firstRecInd = TrailUtil.getDataOperationTxType(bytes, 0);
				int firstRecLen = TrailUtil.bytesToBigEndianShort(bytes, 2);

				if(bytes.length == firstRecLen)						
				{
					// There is no next operation => single operation.
					_txIndicator = firstRecInd;
				}
				else
				{
					// Get the indicator for the last operation in this GG
					// data operation.
					int lastRecPos = bytes.length - TrailUtil.bytesToBigEndianShort(bytes, (bytes.length-2));
					int lastRecInd = TrailUtil.getDataOperationTxType(bytes, lastRecPos);

					// Set the transaction indicator based on the first and
					// last indicators of this GG data operation.

					if((firstRecInd == TX_FIRST) && (lastRecInd == TX_LAST))
						_txIndicator = TX_ENTIRE;
					else if((firstRecInd == TX_FIRST) && (lastRecInd == TX_MIDDLE))
						_txIndicator = TX_FIRST;
					else
						_txIndicator = lastRecInd;
				}
			}
		}

		return _txIndicator;
	}
	
	/**
	 * Returns a string version of the transaction indicator for this DataOperation.
	 * 
	 * @return The transaction indicator for this DataOperation, in string form.
	 */
	public String getTxIndicatorName()
	{
		return getTxIndicatorName(getTxIndicator());
	}
	
	/**
	 * Returns the string version of the given transaction index. 
	 * 
	 * @param ind  The transaction indicator to translate.
	 * 
	 * @return The given transaction indicator in string form.
	 */
	public static String getTxIndicatorName(int ind)
	{
		return _txNames[ind];
	}

	/**
	 * Sets the transaction indicator of this DataOperation.
	 * 
	 * @param indicator  The new transaction indicator of this DataOperation.
	 */
	public void setTxIndicator(int indicator)
	{
		_txIndicator = indicator;
	}

	/**
	 * Returns true if this record ends a transaction.
	 * 
	 * @see oracle.goldengate.trail.tao.Record#endsTransaction()
	 */
	@Override
	public boolean endsTransaction()
	{
		// If this is the only record in a transaction, or the last in a transaction,
		// the transaction has ended.
		int txInd = getTxIndicator();
		if( (txInd == TX_ENTIRE) || (txInd == TX_LAST) )
			return true;
		else
			return false;
	}

	/**
	 * Returns true if this record begins a transaction.
	 * 
	 * @see oracle.goldengate.trail.tao.Record#beginsTransaction()
	 */
	@Override
	public boolean beginsTransaction()
	{
		// If this is the only record in a transaction, or the first in a transaction,
		// the transaction has started.
		int txInd = getTxIndicator();
		if( (txInd == TX_ENTIRE) || (txInd == TX_FIRST) )
			return true;
		else
			return false;
	}

	/**
	 * Returns the origin timestamp of this record. If the origin timestamp of the Record is not defined it will compute it from the header.
	 * 
	 * @see oracle.goldengate.trail.tao.Record#getOriginTs()
	 */
	@Override
	public Date getOriginTs()
	{
		if(super.getOriginTs() == null)
		{
			super.setOriginTs( TrailUtil.headerTimestampToDate(getBytes(), 0));
		}
		return super.getOriginTs();
	}

	/**
	 * Converts this DataOperation to a readable string.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Dump the headers.

		String dumpStr = "";

		byte[] bytes = getBytes();
		if(bytes == null)
			return "Type: " + getTypeName() + "\n";

		// Gather the headers for each data operation.
		int offset = 0;
		boolean more = true;
		while(more)
		{
			dumpStr += TrailUtil.tokenToString(bytes, offset) + "\n";
			int recLen = TrailUtil.bytesToBigEndianShort(bytes, offset + 2);

			dumpStr += TrailUtil.tokenToString(bytes, offset+4) + "\n";
			int headerLen = TrailUtil.bytesToBigEndianShort(bytes, offset + 6);

			dumpStr += TrailUtil.headerToString(bytes, offset) + "\n";
			int dataOffset = offset + headerLen + 8;

			dumpStr += TrailUtil.tokenToString(bytes, dataOffset) + "\n";

			dumpStr += "\nName: " + getMetaData().getUnparsedTablePath();
			dumpStr += "   Type: " + getTypeName() + "\n";
			
			// Pull in each DataImage, if it exists.
			DataImage img = null;
			if( TrailUtil.isBeforeImage(bytes, offset) )
			{
				img = new DataImage(this, TrailUtil.getDataOperationTxType(bytes, offset));
				_populateImage(img, bytes, offset, true);
				dumpStr += "\nBefore Image:\n" + img;
			}

			if( TrailUtil.isAfterImage(bytes, offset) )
			{
				img = new DataImage(this, TrailUtil.getDataOperationTxType(bytes, offset));
				img.setBefore(false);
				_populateImage(img, bytes, offset, true);
				dumpStr += "\nAfter Image:\n" + img;
			}

			offset += recLen;
			dumpStr += TrailUtil.tokenToString(bytes, offset - 4) + "\n";
			if( offset >= bytes.length )
			{
				more = false;
			}
			else
			{
				dumpStr += "\n";
			}
		}

		return dumpStr;
	}
}
