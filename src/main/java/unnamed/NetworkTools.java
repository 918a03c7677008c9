package unnamed;

import android.util.Log;

public class NetworkTools
{
	public static String getNetmask(int prefix)
	{
		int netmask = 0;
		// The top bit is set and then arithmetically shifted right prefix−1 times, and each shift
		// copies the sign bit, so the top prefix bits end up set. For 24, twenty-three shifts
		// leave 0xFFFFFF00. Prefixes above 32 saturate at all ones.
		int binaryNumber = prefix > 0 ? 0x80000000 : 0;

		prefix--;
		while (prefix > 0)
		{
			binaryNumber = (binaryNumber >> 1);
			prefix--;
		}
		netmask = binaryNumber;
		String retString = null;
		try
		{
			retString = Integer.toString((netmask >> 24) & 0xff) + "." + Integer.toString((netmask >> 16) & 0xff) + "." + Integer.toString((netmask >> 8) & 0xff) + "." + Integer.toString(netmask & 0xff);
		}
		catch(Exception ex)
		{
			Log.e("Network Tools", "Error", ex);
		}

		return retString;
	}
}
