/*
 * Accepts a tag that is non-null, not blank after trimming, and at most 256 characters long; only
 * overlong input is logged.
 */
package com.umeng.message.tag;

import com.umeng.message.common.Logger;

public class TagValidator  implements InputValidator{
	private static final String TAG = TagValidator.class.getName();
	private static int MAX_TAG_LENGTH = 256;

	@Override
	public boolean isValid(String input) {
		boolean isValidInput = false;
		if (input == null || "".equals(input.trim())) {
			isValidInput = false;
		} else if (input.length() > MAX_TAG_LENGTH) {
			Logger.warn(TAG, String.format("The length of %s exceeds allowed max length %d", input, MAX_TAG_LENGTH));
			isValidInput = false;
		} else {
			isValidInput = true;
		}
		return isValidInput;
	}

}
