// Stand-in for the video renderer SDK's player settings (the SDK is not served). It keeps the
// values MediaPlayFragment sets; the stand-in MediaPlayer reads the connection URL.
package veg.mediaplayer.sdk;

/**
 * The player here reads only connectionUrl; the other values are kept but change nothing, while
 * the SDK's player applies them when it opens.
 */
public class MediaPlayerConfig {
	String connectionUrl;
	int networkProtocol, bufferingTime, detectionTime, decodingType, rendererType, synchroEnable;
	int synchroNeedDropVideoFrames, enableColorVideo, enableAspectRatio, dataReceiveTimeout;
	int numberOfCPUCores, recordFlags, recordSplitTime, recordSplitSize;
	String recordPath;

	public void setConnectionUrl(String url) { connectionUrl = url; }
	public void setConnectionNetworkProtocol(int protocol) { networkProtocol = protocol; }
	public void setConnectionBufferingTime(int time) { bufferingTime = time; }
	public void setConnectionDetectionTime(int time) { detectionTime = time; }
	public void setDecodingType(int type) { decodingType = type; }
	public void setRendererType(int type) { rendererType = type; }
	public void setSynchroEnable(int enable) { synchroEnable = enable; }
	public void setSynchroNeedDropVideoFrames(int drop) { synchroNeedDropVideoFrames = drop; }
	public void setEnableColorVideo(int enable) { enableColorVideo = enable; }
	public void setEnableAspectRatio(int enable) { enableAspectRatio = enable; }
	public void setDataReceiveTimeout(int timeout) { dataReceiveTimeout = timeout; }
	public void setNumberOfCPUCores(int cores) { numberOfCPUCores = cores; }
	public void setRecordPath(String path) { recordPath = path; }
	public void setRecordFlags(int flags) { recordFlags = flags; }
	public void setRecordSplitTime(int time) { recordSplitTime = time; }
	public void setRecordSplitSize(int size) { recordSplitSize = size; }
}
