package unnamed;

/**
 * Holds the label, address, secret and optional token for one device. The token stays null until
 * setToken is called.
 */
public class DeviceEntry {
	private String label;
	private String address;
	private String secret;
	private String token;
	
	/**
	 * Constructor for an entry without a token
	 * @param label
	 * @param address
	 * @param secret
	 */
	public DeviceEntry(String label, String address, String secret) {
		this(label, address, secret, null);
	}
	
	/**
	 * Constructor
	 * @param label
	 * @param address
	 * @param secret
	 * @param token
	 */
	public DeviceEntry(String label, String address, String secret, String token) {
		this.label = label;
		this.address = address;
		this.secret = secret;
		this.token = token;
	}
	
	public String getAddress() {
		return address;
	}
			
	public void setToken(String token) {
		this.token = token;
	}

	public String getSecret() {
		return this.secret;
	}
	
	public String getToken() {
		return token;
	}
	
	/**
	 * Returns only the label, so string conversion never exposes the address, secret or token.
	 */
	public String toString() {
		return this.label;
	}
}
