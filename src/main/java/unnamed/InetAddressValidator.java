/*
 * Checks whether a string is a dotted IPv4 address. A regex splits it into four digit groups, and
 * each group is then checked for range and leading zeros. One shared instance is reached through
 * getInstance.
 */
package unnamed;

import android.util.Log;

import java.io.Serializable;

public class InetAddressValidator implements Serializable {

	private static final InetAddressValidator INSTANCE = new InetAddressValidator();
	private final PatternMatcher validator = new PatternMatcher("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

	public static InetAddressValidator getInstance()
	{
		return INSTANCE;
	}

	public boolean isValidIpv4(String address)
	{
		String[] groups = validator.match(address);
		boolean returned = false;
		if(groups != null)
		{
			returned = true;
			for(int i = 0; i <= 3; i++)
			{

				String ipSegment = groups[i];
				if((ipSegment == null) || (ipSegment.length() == 0))
				{
					returned = false;
					break;
				}
				else
				{
					int iIpSegment = 0;
					try
					{
						iIpSegment = Integer.parseInt(ipSegment);
					}
					catch(NumberFormatException e)
					{
						Log.e("InetAddressValidator", "Error", e);
						returned = false;
						break;
					}
					// For example, "256" parses but fails here, which makes the whole address
					// invalid.
					if(iIpSegment > 255)
					{
						returned = false;
						break;
					}
					// A multi-digit group that starts with zero, such as "01" or "00", is
					// rejected, while a lone "0" is accepted.
					if((ipSegment.length() > 1) && (ipSegment.startsWith("0")))
					{
						returned = false;
						break;
					}
				}
			}
		}
		return returned;
	}
}
