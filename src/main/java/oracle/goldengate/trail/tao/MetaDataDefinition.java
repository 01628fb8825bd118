package oracle.goldengate.trail.tao;

/**
 * This class is a record which holds a metadata definition.
 */
public class MetaDataDefinition extends Record
{
	/** The definition for the MetaDataDefinition. */
	MetaDataImage _definition = null;

	/**
	 * Gets the definition associated with this MetaDataDefinition.
	 * 
	 * @return The definition associated with this MetaDataDefinition.
	 */
	public MetaDataImage getDefinition()
	{
		return _definition;
	}

	/**
	 * Sets the definition for this MetaDataDefinition.
	 * 
	 * @param definition The definition for this MetaDataDefinition.
	 */
	public void setDefinition(MetaDataImage definition)
	{
		this._definition = definition;
	}

	/** This method construct the MetaDataDefinition. */
	public MetaDataDefinition ()
	{
		super(RType.RT_METADEF);
	}

	/**
	 * This method constructs a MetaDataDefinition using the serialized
	 * representation specified.
	 * 
	 * @param byteRep The serialized representation of a MetaDataDefinition.
	 */
	public MetaDataDefinition(byte[] byteRep)
	{
		super(byteRep);
	}

}
