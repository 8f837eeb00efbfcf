/*
 * Reformats a postcode by matching the whole input against a per-country regex from Config. The
 * non-empty capturing groups are then joined with the configured separator. Keys take the form
 * PostalCode.<country>.rule and PostalCode.<country>.separator.
 */
package com.ralvevio.util;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostcodeAnalyzer {
	public static final String KEY_RULE = "PostalCode.{0}.rule";
	public static final String KEY_SEPARATOR = "PostalCode.{0}.separator";

	public static String format(CharSequence postcode, String country) {
		String regex = null;
		String separator = null;

		Config config = Config.getInstance();
		regex = config.getProperty(MessageFormat.format(KEY_RULE, country));
		separator = config.getProperty(MessageFormat.format(KEY_SEPARATOR,
				country));
		return format(postcode, regex, separator);
	}

	public static String format(CharSequence postcode, String regex,
			String separator) {
		// A null postcode gives null; with no rule, or when the input does not match, the input
		// comes back unchanged.
		if (postcode == null) {
			return null;
		}
		if (regex == null) {
			return postcode.toString();
		}
		String result = null;

		Matcher matcher = Pattern.compile(regex).matcher(postcode);

		// For example, with rule ([0-9]{2})-?([0-9]{3}) and separator "-", the input 12345 gives
		// groups "12" and "345", so the result is 12-345.
		if (matcher.matches()) {
			String group = "";
			StringBuilder formatted = new StringBuilder();
			boolean found;
			boolean lastFound = false;
			int count = matcher.groupCount();
			// join the non-empty groups, separated by the separator
			for (int i = 1; i <= count; i++) {
				group = matcher.group(i);
				
				found=((group!=null) && (group.length()>0));
				
				if(found && lastFound){
					if(separator != null){
						formatted.append(separator);
					}
				}
				
				if(found){
					formatted.append(group);
					// lastFound only ever changes from false to true, so every non-empty group
					// after the first written one is preceded by the separator, even when empty
					// groups lie between them.
					lastFound= found ;
				}
			}
			matcher.reset(formatted);
			
			// If every group is empty, or the rule has no groups, the original postcode is
			// returned.
			if (formatted.length() > 0) {
				result = formatted.toString();
			} else {
				result = postcode.toString();
			}
		} else {
			result = postcode.toString();
		}

		return result;
	}
}
