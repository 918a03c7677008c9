package unnamed;

/**
 * Holds the label, PKCS#12 keystore path, CA certificate and optional password of one certificate.
 * The password stays null until setPassword is called.
 */
public class DeviceEntry {
	private String label;
	private String keystorePath;
	private String caCertificate;
	private String password;
	
	/**
	 * Constructor for an entry without a password
	 * @param label
	 * @param keystorePath
	 * @param caCertificate
	 */
	public DeviceEntry(String label, String keystorePath, String caCertificate) {
		this(label, keystorePath, caCertificate, null);
	}
	
	/**
	 * Constructor
	 * @param label
	 * @param keystorePath
	 * @param caCertificate
	 * @param password
	 */
	public DeviceEntry(String label, String keystorePath, String caCertificate, String password) {
		this.label = label;
		this.keystorePath = keystorePath;
		this.caCertificate = caCertificate;
		this.password = password;
	}
	
	public String getKeystorePath() {
		return keystorePath;
	}
			
	public void setPassword(String password) {
		this.password = password;
	}

	public String getCaCertificate() {
		return this.caCertificate;
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * Returns only the label, so string conversion never exposes the keystore path, CA certificate
	 * or password.
	 */
	public String toString() {
		return this.label;
	}
}
