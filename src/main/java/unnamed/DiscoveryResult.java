/*
 * Plain holder that a discovery task fills in. valid starts false and errorMessage null until set.
 */
package unnamed;

/**
 * Outcome of one module discovery: the raw response, and the module's IPv4 address when valid.
 */
public class DiscoveryResult {

	final ModuleDiscovery discovery;

	/**
	 * Starts empty rather than null, so trimming and display never meet null.
	 */
	public String body = "";
	public int responseCode;
	public String ipAddress = "";
	public boolean valid;
	public String errorMessage;

	DiscoveryResult(ModuleDiscovery discoveryIn) {
		discovery = discoveryIn;
	}
}
