package unnamed;

import android.util.Log;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONObject;

public class KeyPetitionModel {

	@JsonProperty("protocol_version")
	private String mProtocolVersion;
	@JsonProperty("id")
	private String mId;
	@JsonProperty("zeroized")
	private boolean mZeroized;
	@JsonProperty("key_set_name")
	private String mKeySetName;
	@JsonProperty("clean")
	private boolean mCleaned;

	public KeyPetitionModel() {
		// Default constructor for JSON deserialization
	}
	
	/**
	 * Construct a new KeyPetitionModel with the given information
	 * @param id the id of the device
	 */
	public KeyPetitionModel(String id){
		// Outgoing petitions always carry protocol version "0.9".
		mProtocolVersion = "0.9";
		mId = id;
	}
	
	/**
	 * Writes only protocol_version and id. zeroized, key_set_name and clean are only filled in by
	 * deserialization. On error it logs and returns the partly filled object.
	 */
	public JSONObject toJson(){
		JSONObject output = new JSONObject();
		try {
			output.put("protocol_version", mProtocolVersion);
			output.put("id", mId);
		} catch (Exception e) {
			Log.e("Key Petition Model", "Error", e);
		}
		return output;
	}
	
	
}
