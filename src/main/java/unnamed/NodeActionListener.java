package unnamed;

/**
 * Callback interface used to notify when the user selects an action on a
 * node from the Nodes tab.
 */
public interface NodeActionListener {

	/**
	 * Notify the listener that the user wants to open a stream. Conveys the stream type and a remote URL for the stream.
	 *
	 * @param type the type of the stream
	 * @param nodeId the id of the remote device containing the stream
	 * @param url the remote url where the stream is available
	 * @param ptzEnabled true if ptz control is enabled for the stream
	 */
	public abstract void openStream(DeviceIdType type, String nodeId, String url, boolean ptzEnabled);

	/**
	 * Notify the listener that the user wants to request a stream of the given type.
	 *
	 * @param actionType the type of the stream
	 * @param deviceId the id of the remote device to stream from
	 */
	public abstract void requestStream(DeviceIdType actionType, String deviceId);

	/**
	 * Request to tear down or stop the stream on a given device.
	 *
	 * @param actionType the type of the stream
	 * @param deviceId the id of the device to stop the stream on
	 */
	public abstract void stopStream(DeviceIdType actionType, String deviceId);
		
}
