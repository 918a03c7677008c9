/*
 * Static helpers for device data. One counts the entries in a node's cache, and one maps the
 * generic "edge" model to a more specific model string based on the device name.
 */
package unnamed;

import java.util.Map;

import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.RangingResult;

public class DeviceUtils {

	/**
	 * Counts by walking the entry set of the cache's map and returns 0 when the node has no cache.
	 */
	public static int countEntries(Node node) {
		int retval = 0;
		final ModelMap<String, RangingResult> nodeCache = node.getCache();
		if (nodeCache != null) {
			for (final Map.Entry<String, RangingResult>  entry : nodeCache.getMap().entrySet()) {
				retval++;
			}
		}
		return retval;
	}

	public static String normalizeModel(String name, String model)
	{
		String retModel = model;
		// The name is compared case-insensitively: name "tw-850", model "edge" gives
		// "edge-sensor", and "TW-640" gives "edge-viewer". Any other name or model is returned
		// unchanged.
		if((name != null) && (model.equals("edge")))
		{
			String upperName = name.toUpperCase();
			if((upperName.equals("TW-550")) || (upperName.equals("TW-550-01")) || (upperName.equals("TW-850")) || (upperName.equals("TW-850-01")))
			{
				retModel = "edge-sensor";
			}
			if(upperName.equals("TW-640"))
			{
				retModel = "edge-viewer";
			}
		}
		return retModel;
	}
}
