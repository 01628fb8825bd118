/*
 * Trail record for a table metadata change, holding optional before and after images of the
 * table's metadata.
 */
package oracle.goldengate.trail.tao;

public class MetaDataOperation extends Record {
	
	private MetaDataImage _beforeImage = null;
	private MetaDataImage _afterImage = null;

	/**
	 * Accepts only the metadata add, alter and drop record types; any other type throws
	 * IllegalArgumentException once the superclass is built.
	 */
	private MetaDataOperation(RType type) {
		super(type);
		
		if ((type == RType.RT_METAADD) || 
			(type == RType.RT_METAALTER) || 
			(type == RType.RT_METADROP)) {
			return;
		}
		
		throw new IllegalArgumentException("Invalid type for MetaDataOperation");
	}
	
	public MetaDataOperation(byte[] byteRep)  {
		super(byteRep);
	}

	public MetaDataImage getAfterImage() {
		return _afterImage;
	}

	public void setAfterImage(MetaDataImage image) {
		_afterImage = image;
	}
	
	public MetaDataImage getBeforeImage() {
		return _beforeImage;
	}

	public void setBeforeImage(MetaDataImage image) {
		_beforeImage = image;
	}
}
