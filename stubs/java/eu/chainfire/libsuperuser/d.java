// Stand-in for the phone's root shell (libsuperuser Shell.SU, kept under the shortened name the
// code imports). It runs nothing on this machine: it says a root shell is there, records each
// command it is given in COMMANDS and answers with no output.
package eu.chainfire.libsuperuser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class d {
	public static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<String>());

	public static boolean a() {
		return true;
	}

	public static List<String> a(String command) {
		COMMANDS.add(command);
		return new ArrayList<String>();
	}
}
