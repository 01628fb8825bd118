package oracle.goldengate.trail.tao;

/**
 * This class represents a heartbeat record.
 */
public class HeartBeat extends Record
{
	/**
	 * Constructs a HeartBeat record.
	 */
	public HeartBeat()
	{
		super( RType.RT_HEARTBEAT );
		// TODO:  We should get the time stamp on the header set here.
	}

	/**
	 * Constructs a HeartBeat record from its serialized representation.
	 * 
	 * @param byteRep  The serialized representation of a HeartBeat record.
	 */
	public HeartBeat(byte[] byteRep)
	{
		super(byteRep);
	}
}
