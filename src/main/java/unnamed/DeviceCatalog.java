/*
 * Parses the device_capabilities.json asset into DeviceCapabilities objects with the shared
 * mapper. It passes open and parse errors to the caller as IOException.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The settings each device model offers, read from assets/device_capabilities.json.
 */
public class DeviceCatalog {

	public static List<DeviceCapabilities> getDeviceCapabilities(Context context) throws IOException {
		InputStream in = context.getAssets().open("device_capabilities.json");
		try {
			// Arrays.asList gives a fixed-size list backed by the parsed array, so adding to or
			// removing from it throws.
			return Arrays.asList(MapperUtil.getMapper().readValue(in, DeviceCapabilities[].class));
		} finally {
			// Runs whether parsing succeeds or throws, so the asset stream is always closed.
			in.close();
		}
	}
}
