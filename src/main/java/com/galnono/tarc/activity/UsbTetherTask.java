package com.galnono.tarc.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import unnamed.InetAddressValidator;
import unnamed.ConfigChangeCallback;
import unnamed.GalnoNoApi;

/**
 * Background task for setting up USB Reverse tethering, including enabling conditions, and determining
 * the appropriate route, and default context.
 */
public class UsbTetherTask extends AsyncTask<Context, TetherState, List<String>> {
	private static final String TAG = "RTCmdTask";

	protected Context context;
	protected String agentAddress;
	protected String networkAddress;
	protected boolean dhcpEnabled;
	protected int staticPrefixLength;
	protected String staticGateway, staticDns, localIp;
	protected String secondOctet = null, firstOctet = null;
	protected boolean isLollipop = false;
	protected boolean hasError = false;
	protected String errorMessage = null;
	protected boolean cancelled = false;
	protected boolean checkingConnectivity = false;
	protected TetherStateListener stateListener = null;
	protected TetherState state = TetherState.START_STATE;

	/**
	 * Runs the whole setup on the background thread. It returns null when cancelled. Otherwise the
	 * first entry of the returned list, if any, is the error that handleResult reports. An empty
	 * return is not success: TASK_COMPLETE is set only later, by the connectivity callback.
	 */
	protected List<String> runTetherSetup(Context ... params) {
		context = params[0];

		setState(TetherState.START_STATE);
		Log.d(TAG, "RT Cmd Task, doInBackground");
		List<String> commandValue = null;
		boolean initialized = loadSettings(context);

		// loadSettings returns false only when DHCP is off and the stored static address is not
		// valid IPv4.
		if (!initialized) {
			commandValue = new ArrayList<>();
			commandValue.add(0,  "Error reading USB IP Settings");
		} else {
			// Clean up ip rules that might be left behind.
			// It is not fatal if they can't be removed (or don't exist).  Errors are simply logged.
			if (isLollipop) {
				// Each pass deletes one matching rule, so rules repeated by earlier runs are all
				// removed. The loop ends when a delete fails, and that error output is discarded.
				commandValue = Shell.SU.run("while ip rule delete from 0/0 to 0/0 table 1 2>/dev/null; do true; done");
				if (commandValue.size() != 0) {
					Log.e(TAG, "Error in cleaning up old ip rules: " + commandValue.get(0));
				}
			}

			setState(TetherState.RNDIS_TEARDOWN);
			sleepMillis(15000); // Pauses for the appropriate teardown time before making the change

			// Throughout this method an empty result list counts as success. Any returned text is
			// treated as an error.
			commandValue = Shell.SU.run("setprop sys.usb.config ptp,adb");
			Log.d(TAG, "RT Disable result:" + commandValue);

			// If this switch returns text, no later step runs. The list is returned, so its first
			// line becomes the reported error.
			if (commandValue.size() > 0) {
				// TODO Retry once or twice here? Indicate error in UI?
			} else {
				sleepMillis(1000);
				setState(TetherState.RNDIS_CREATION);

				commandValue = Shell.SU.run("setprop sys.usb.config rndis,adb");
				Log.d(TAG, "RT Initial usb setup result:" + commandValue);

				if (commandValue.size() != 0) {
					// Error, we aren't expecting any returned text)
					Log.e(TAG, "Error in initial setup, unexpected return value " + commandValue.get(0));
				} else if (cancelled) {
					return null;
				} else {
					sleepMillis(1000);

					if (dhcpEnabled) {
						Log.d(TAG, "Enabling dhcp");
						setState(TetherState.DHCP_INITIAL_SETUP);

						// The old lease is removed so a fresh address is requested, and -t 90
						// bounds the wait at 90 seconds.
						commandValue = Shell.SU.run("rm -f /data/misc/dhcp/dhcpcd-rndis0.lease;  dhcpcd -t 90 rndis0");
						Log.d(TAG, "RT Enable dhcp result:" + commandValue);

						if (commandValue.size() != 0) {
							errorMessage = commandValue.get(0);
							setState(TetherState.TASK_ERROR);
							return commandValue;
						} else {
							// Now we need to get the address information that we were assigned, then setup the routes and rules tables
							if (cancelled) {
								return null;
							}

							// Pauses for one second before determining the agent address and network address
							setState(TetherState.DETERMINE_AGENT_IP_ADDRESS);
							sleepMillis(1000);
							// Fills localIp, firstOctet and agentAddress, which the route
							// commands below use in DHCP mode.
							detectUsbAddress();

							if (hasError) {
								Log.e(TAG, "Error with USB Reverse Tether setup: " + errorMessage);
								// commandValue is still the empty dhcpcd result here, so the error
								// becomes its only entry.
								commandValue.add(0, errorMessage);
								return commandValue;
							} else {
								if (cancelled) {
									return null;
								} else {
									setState(TetherState.DHCP_ROUTE_RULE_SETUP);
									// Need to specify the multicast route, so allseen will work. Default rules get removed.
									String command = new String();
									command += "ip route add 224.0.0.0/3 dev rndis0;";

									if (isLollipop && commandValue.size() == 0) {
										Log.d(TAG, "Lollipop dhcp processing - setting up route and rule tables");

										// rules go to lookup in table 1, with specified address as default.
										command += String.format("ip rule add from %s table 1;", localIp);
										// run lookup in table 1, but find address in the subnet anyway, just in case.
										command += String.format("ip route add %s.0.0.0/8 dev rndis0 scope link table 1;", firstOctet);
										// default in table 1 goes to agent
										command += String.format("ip rule add to %s table 1", agentAddress);
									}

									Log.d(TAG, "dhcp setup cmd:" + command);
									commandValue = Shell.SU.run(command);
									Log.d(TAG, "dhcp setup result: " + commandValue);
								}
							}
						}
					} else {
						Log.d(TAG, "Enabling static");
						setState(TetherState.STATIC_ADDR_ROUTE_SETUP);

						String command = new String();
						if (isLollipop) {
							command += String.format("ip addr add %s/8 dev rndis0;", localIp);
							command += "ifconfig rndis0 up;";
							// Adds the multicast route that will be default route for everything (so our not-listening-to-kernel-address-change daemons work)
							command += "ip route add 224.0.0.0/3 dev rndis0;";

							// Now setup routing table 1, used for reply packets to android tablet
							command += String.format("ip rule add from %s table 1;", localIp);
							// run lookup in table 1, using static subnet and length settings.
							command += String.format("ip route add %s/%d dev rndis0 scope link table 1;", networkAddress, staticPrefixLength);
							// default in table 1 goes to agent
							command += String.format("ip rule add to %s table 1", agentAddress);
						} else {
							command += String.format("ip addr add %s/%d dev rndis0;", localIp, staticPrefixLength);
							command += "ifconfig rndis0 up; ip route add 224.0.0.0/3 dev rndis0";
						}
						Log.d(TAG, "Static cmd =" + command);

						commandValue = Shell.SU.run(command);
						Log.d(TAG, "RT Enable static result:" + commandValue);
					}

					if (cancelled) {
						return null;
					}

					// commandValue holds the result of whichever DHCP or static command ran last.
					if (commandValue.size() != 0) {
						errorMessage = commandValue.get(0);
						setState(TetherState.TASK_ERROR);
					} else {
						// check for connectivity.
						sleepMillis(1000);
						Log.d(TAG, "checking connectivity to " + agentAddress);
						setState(TetherState.AGENT_CONNECTIVITY_CHECK);
						// The method returns before the check completes. This flag stays true
						// until the callback runs.
						checkingConnectivity = true;
						GalnoNoApi twApi = new GalnoNoApi();
						// The callback may call setState after doInBackground has returned.
						// Success is reported only as TASK_COMPLETE.
						twApi.connect(agentAddress, null, new ConfigChangeCallback() {
							@Override
							public void onResponse(int status, String message) {
								Log.d(TAG, String.format("connectivity check status:%d response:%s ", status, message));
								if (status == 200) {
									Log.d(TAG, "USB Reverse Tether success");
									setState(TetherState.TASK_COMPLETE);
								} else {
									Log.e(TAG, "Connectivity check failure: " + status);
									String msg = Integer.toString(status);
									// Status 0 is shown as a timeout. Any other non-200 status is
									// shown as its number.
									if (status == 0) {
										msg = "response timeout";
									}
									errorMessage = String.format("Connectivity check error - status:%s", msg);
									setState(TetherState.TASK_ERROR);
								}
								checkingConnectivity = false;
							}
						});
					}
				}
			}
		}

		return commandValue;
	}

	/**
	 * Only sets a flag, which the setup checks between steps, so a running command or sleep is not
	 * interrupted. This is not AsyncTask's cancel(boolean). Clearing the listener stops progress
	 * delivery, because setState publishes only when one is set.
	 */
	public void cancel() {
		cancelled = true;
		stateListener = null;
	}

	/**
	 * An interrupt ends the sleep early and the sequence carries on.
	 */
	protected void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			// no-op
		}
	}

	public void setStateListener(TetherStateListener listener) {
		stateListener = listener;
	}

	/**
	 * The state is recorded even with no listener. It is published only when one is set.
	 */
	protected void setState(TetherState state) {
		this.state = state;
		if (stateListener != null) {
			publishProgress(this.state);
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. A null (cancelled) or empty result changes nothing
	 * here.
	 */
	protected void handleResult(List<String> result) {
		if (!cancelled) {
			if (result != null && result.size() > 0) {
				errorMessage = result.get(0);
				setState(TetherState.TASK_ERROR);
			}
		}
	}

	@Override
	protected void onProgressUpdate(TetherState ... values) {
		super.onProgressUpdate(values);
		if (stateListener != null) {
			// setState publishes one state at a time, so only the first value matters.
			stateListener.onStateChanged(values[0]);
		}
	}

	protected boolean loadSettings(Context context) {
		Log.d(TAG, "getUSBIPsettings");
		SharedPreferences preferences = context.getSharedPreferences("GalnoNo.TARC", Context.MODE_PRIVATE);

		// DHCP is the default. The static fields are read only when it is off; in DHCP mode
		// detectUsbAddress fills localIp and agentAddress later.
		dhcpEnabled = preferences.getBoolean("USB_DHCP_ENABLED", true);

		if (!dhcpEnabled) {
			Log.d(TAG,"getUSBIPSettings: getting static settings");
			localIp = preferences.getString("USB_STATIC_IP_ADDRESS", "10.1.2.3");
			staticPrefixLength = preferences.getInt("USB_STATIC_NETWORK_PREFIX", 16);
			staticGateway =  preferences.getString("USB_STATIC_GATEWAY", "10.1.0.1");
			staticDns =  preferences.getString("USB_STATIC_DNS", "8.8.8.8");

			if (localIp == null || !InetAddressValidator.getInstance().isValidIpv4(localIp)) {
				Log.e(TAG, "getUSBIPSettings: invalid static ip address: " + localIp);
				return false;
			}

			String[] tokens = localIp.split("\\.");
			int bytes = staticPrefixLength / 8;
			if (staticPrefixLength % 8 != 0) {
				bytes++;
			}
			networkAddress = "";
			for (int i = 0; i < tokens.length; i++) {
				// Only the significant parts are kept
				String part = "0";
				if (i < bytes) {
					part = tokens[i];
					// A partial octet keeps only its prefix bits
					if (i == staticPrefixLength / 8) {
						part = String.valueOf(Integer.parseInt(tokens[i]) & (0xff00 >> (staticPrefixLength % 8)));
					}
				}
				networkAddress += part;
				if (i != tokens.length - 1) {
					networkAddress += ".";
				}
			}
			// Agent is assumed to be at the first two octets of the address plus ".0.2".
			agentAddress = tokens[0] + "." + tokens[1] + ".0.2";
		}

		return true;
	}

	protected String getErrorMessage() {
		return errorMessage;
	}

	public String getAgentAddress() {
		return agentAddress;
	}

	/**
	 * Sets hasError and errorMessage when no IPv4 address is found on rndis0. The inner loop does
	 * not stop at the first match, so the last IPv4 address listed wins.
	 */
	protected void detectUsbAddress() {
		Log.d(TAG, "getIpAddressInfo");
		boolean found = false;

		try {
			InetAddressValidator validator = InetAddressValidator.getInstance();
			int tries = 0;
			// At most 25 polls. The 250 ms wait happens only when rndis0 is missing, about 6.25 s
			// in all. If the interface exists but has no IPv4 address, polling repeats without
			// delay.
			while (!found && tries++ < 25) {
				NetworkInterface rndis = NetworkInterface.getByName("rndis0");
				String addrStr = new String();
				if (rndis != null) {
					Enumeration<InetAddress> addresses = rndis.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress addr = addresses.nextElement();
						addrStr += addr.getHostAddress() + " ";
						// need to filter out the ipv6 entries
						// and whatever other garbage may get returned.
						Log.d(TAG,"Checking address: " + addr.getHostAddress());
						if (validator.isValidIpv4(addr.getHostAddress())) {
							localIp = addr.getHostAddress();

							String[] tokens = localIp.split("\\.");
							for (int i = 0; i < tokens.length; i++) {
								Log.d(TAG, String.format("   token %d:%s", i, tokens[i]));
							}
							Log.d(TAG, "token for ip address = " + tokens[1]);
							firstOctet = tokens[0];
							secondOctet = tokens[1];
							agentAddress = tokens[0] + "." + tokens[1] + ".0.2"; // assume agent at network number plus 2
							Log.d(TAG, String.format("getIPAddressInfo: %s %s %s.%s.0.0", localIp, agentAddress, firstOctet, secondOctet));
							found = true;
						}
					}
				} else {
					Log.d(TAG, "No rndis0 interface!");
					// nothing to do but wait.
					sleepMillis(250); // check 4x per second
				}
				Log.d(TAG, "Network addresses: " + addrStr);
			}

		} catch (Exception exp) {
			// Any exception ends polling and is reported as the same not-found error.
			Log.e(TAG, "Error getting network info: " + exp.getMessage());
		}

		if (!found) {
			Log.e(TAG, "Network interface not found");
			hasError = true;
			errorMessage = "Unable to find DHCP server, or obtain an ip address.";
		}
	}

	@Override
	protected List<String> doInBackground(Context... contexts) {
		return runTetherSetup(contexts);
	}

	@Override
	protected void onPostExecute(List<String> strings) {
		handleResult(strings);
	}

	@Override
	protected void onPreExecute() {
		// Set on the UI thread before doInBackground. It selects the policy-routing commands.
		isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		Log.d(TAG, "RT Cmd Task: onPreExecute,  OS Lollipop: " + isLollipop);
	}
}
