package com.jalbevia.clientplz.util;

import java.util.Map;

public class StringUtil {

	// To do this right we should be doing it with a single output StringBuilder,
	// going token-wise with pattern compilation instead of what is being done
	// here.
	public static String format(String fmt, Map<String, Object> valMap) {
		// Replaces every "%(key)" with the value's toString(). For example, "%(n) pics" with n = 3
		// gives "3 pics".
		StringBuilder builder = new StringBuilder(fmt);

		for (Map.Entry<String, Object> valEntry : valMap.entrySet()) {
			String key = "%(" + valEntry.getKey() + ")";
			String val = valEntry.getValue().toString();
			
			// Searching on after each inserted value leaves a key inside a value as it is.
			int idx = 0;
			while ((idx = builder.indexOf(key, idx)) != -1) {
				builder.replace(idx, idx + key.length(), val);
				idx += val.length();
			}
		}

		return builder.toString();
	}
}
