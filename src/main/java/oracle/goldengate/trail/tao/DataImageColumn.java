package oracle.goldengate.trail.tao;

/**
 * A DataImageColumn represents a column within a DataImage.
 */
public class DataImageColumn extends TrailObject
{

	/**
	 * The index of this column.
	 */
	int _index = -1;

	/**
	 * The value associated with this column
	 */
	Object _value = null;
	
	/** 
	 * The DataImage that holds this column. 
	 */
	DataImage parent = null;

	/**
	 * A constructor which builds a DataImageColumn with the specified index and
	 * value.
	 * 
	 * @param index The column index.
	 * @param value The column value.
	 */
	public DataImageColumn(DataImage parent, int index, Object value)
	{
		super(null);
		_index = index;
		_value = value;
		this.parent = parent;
	}

	/**
	 * A constructor which builds a DataImageColumn with no index or value
	 * information.
	 * 
	 */
	public DataImageColumn(DataImage parent)
	{
		super (null);
		this.parent = parent;
	}
	
	/**
	 * A constructor which builds a DataImageColumn from a serialized
	 * representation of a DataImageColumn.
	 * 
	 * @param byteRep The serialized representation of a DataImageColumn.
	 */
	public DataImageColumn(DataImage parent, byte[] byteRep)
	{
		super (byteRep);
		this.parent = parent;
	}

	/**
	 * Returns the DataImage which holds this column. 
	 * 
	 * @return the DataImage which holds this column.
	 */
	public DataImage getParent()
	{
		return parent;
	}
	
	/**
	 * Returns the DataImageColumn representation as a serialized array of bytes.
	 * 
	 * @see oracle.goldengate.trail.tao.TrailObject#getByteRep()
	 */
	@Override
	protected byte[] getByteRep()
	{
		// TODO: The _value field is an object, which is more complex than an array of bytes.
		return (byte[]) _value;
	}

	/**
	 * Returns the index of this column.
	 * 
	 * @return The index of this column.
	 */
	public int getIndex()
	{
		return _index;
	}

	/**
	 * Sets this index of this column to the specified value.
	 * 
	 * @param _index The index of this column.
	 */
	public void setIndex(int _index)
	{
		this._index = _index;
	}

	/**
	 * Return the value associated with this column.
	 * 
	 * @return The value associated with this column.
	 */
	public Object getValue()
	{
		return _value;
	}

	/**
	 * Set the value associated with this column.
	 * 
	 * @param _value The value associated with this column.
	 */
	public void setValue(Object _value)
	{
		invalidateBytes();
		this._value = _value;
	}

}
