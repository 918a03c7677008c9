/*
 * Sends one HTTPS request for the module's IPv4 address off the UI thread and builds a
 * DiscoveryResult from it. Back on the UI thread, a valid address goes into the static
 * ModuleDiscovery.host and the result goes to the callback. The owner supplies the address to ask
 * and the fetch itself. Call setCallback before execute, or the result is not delivered.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;

/**
 * Asks the module for its IPv4 address away from the UI thread and hands the result to the
 * callback on the UI thread. The module answers on its link address (the one MicStreamThread
 * sends to), or on the address typed in for a stub module. A valid address becomes
 * ModuleDiscovery.host, where module info is requested later.
 */
class ModuleDiscoveryTask extends AsyncTask<Void, Void, DiscoveryResult> {

	private static final String MODULE_HOST = "[fd73:1574:a048:1c1e::1]";

	final ModuleDiscovery owner;
	private DiscoveryCallback callback;

	ModuleDiscoveryTask(ModuleDiscovery owner) {
		this.owner = owner;
	}

	void setCallback(DiscoveryCallback cb) {
		this.callback = cb;
	}

	@Override
	protected DiscoveryResult doInBackground(Void... params) {
		DiscoveryResult result;
		try {
			// Uses the owner's address when it has one, otherwise MODULE_HOST.
			String host = owner.hasAddress() ? owner.address : MODULE_HOST;
			result = owner.fetch(new URL("https://" + host + "/raw/device/ip_address"), 10000);
			// Trims the body so a trailing newline or spaces don't end up in the stored host.
			result.ipAddress = result.body.trim();
			result.valid = result.responseCode == 200;
			if (!result.valid) {
				result.errorMessage = "HTTP " + result.responseCode;
			}
		} catch (Exception e) {
			Log.e("TARC-TWModuleDiscovery", "Error", e);
			result = new DiscoveryResult(owner);
			result.errorMessage = e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(DiscoveryResult result) {
		if (result.valid) {
			ModuleDiscovery.host = result.ipAddress;
		}
		if (callback != null) {
			callback.onDiscovery(result);
		}
	}
}
