// Stand-in for the phone's root shell (libsuperuser's Shell.SU). It runs nothing on this machine:
// it says a root shell is there, records each command it is given in COMMANDS and answers with no
// output.
package eu.chainfire.libsuperuser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Shell {
	public static class SU {
		public static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * Always true here, whatever the device; the library's available() checks whether a
		 * working su can be started.
		 */
		public static boolean available() {
			return true;
		}

		public static List<String> run(String command) {
			COMMANDS.add(command);
			return new ArrayList<String>();
		}
	}
}
