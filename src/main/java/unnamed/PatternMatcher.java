/*
 * Compiles the expression once, in the constructor, and always tests the whole value, never a
 * substring. A null value never matches.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression checked against whole values.
 */
public class PatternMatcher implements Serializable {

	private final Pattern pattern;

	public PatternMatcher(String regex) {
		pattern = Pattern.compile(regex);
	}

	public boolean matches(String value) {
		return value != null && pattern.matcher(value).matches();
	}

	/**
	 * Returns the capture groups, group 1 at index 0, or null when the value does not match.
	 */
	public String[] match(String value) {
		if (value == null) {
			return null;
		}
		Matcher matcher = pattern.matcher(value);
		if (!matcher.matches()) {
			return null;
		}
		// Gives an empty array, not null, when the pattern has no groups. A group that took no
		// part in the match is left null. For example, (\d+)-(\d+) on 12-34 gives {"12", "34"}.
		String[] groups = new String[matcher.groupCount()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = matcher.group(i + 1);
		}
		return groups;
	}
}
