/*
 * Callback that receives a response's status code and its body text.
 */
package unnamed;

public interface ConfigChangeCallback {
	public void onResponse(int code, String body);
}
