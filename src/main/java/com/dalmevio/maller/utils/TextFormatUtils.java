/*
 * Attaches a TextWatcher that rewrites an EditText's content in place after every change. The
 * rewrite deletes every non-digit, inserts the mask's separators at their positions and, in strict
 * mode, trims to the mask length. The watcher clears a flag around its own edits so the
 * afterTextChanged calls they trigger skip formatting.
 */
package com.dalmevio.maller.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.widget.EditText;

/**
 * Utility used for formatting EditText with {@link TextWatcher}
 */
public final class TextFormatUtils {

	/**
	 * '1' marks a digit slot and any non-digit, here '-', is inserted literally; the mask is 13
	 * characters.
	 */
	static final String MOBILE_NUMBER_FORMAT = "111-111-11-11";

	/**
	 * A single static instance, flag included, is shared by every EditText passed to
	 * formatAsPhoneNumber.
	 */
	private static final TextWatcher PHONE_NUMBER_TEXT_WARCHER = new TextFormatTextWatcher() {

		@Override
		protected void doFormat(Editable editable) {
			formatPhoneNumber(editable);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	private static final AcceptableChars ACCEPTABLE_CHARS = new AcceptableChars() {

		@Override
		public boolean isAcceptable(char c) {
			return Character.isDigit(c);
		}
	};

	private TextFormatUtils() {

	}

	/**
	 * Assign <code>TextWatcher</code> to an {@link EditText} using which the
	 * input will be formatted
	 * 
	 * @param editText
	 *            - {@link EditText} to assign <code>TextWatcher</code>
	 * @param textWatcher
	 *            - {@link TextWatcher} which will be used for formatting input
	 */
	public static void formatAs(EditText editText, TextWatcher textWatcher) {
		if (editText == null) {
			throw new IllegalArgumentException("editText can't be null");
		}
		editText.addTextChangedListener(textWatcher);
		// Replaces any earlier key listener so that the keyboard offers dialer characters.
		editText.setKeyListener(DialerKeyListener.getInstance());
	}

	/**
	 * Format phone number which can be filled in the specified
	 * <code>editText</code>
	 * 
	 * @param editText
	 *            - {@link EditText} to format
	 */
	public static void formatAsPhoneNumber(EditText editText) {
		formatAs(editText, PHONE_NUMBER_TEXT_WARCHER);

	}

	private static void formatPhoneNumber(Editable text) {
		formatTextNumber(text, MOBILE_NUMBER_FORMAT, ACCEPTABLE_CHARS, true);
	}

	private static void formatTextNumber(Editable text, String format,
			AcceptableChars acceptableChars, boolean strict) {

		if (text == null || format == null) {
			throw new IllegalArgumentException(
					"Non text either format can be null");
		}

		int i;
		char[] oneCharArray = new char[1];

		for (i = 0; i < text.length(); i++) {
			text.getChars(i, i + 1, oneCharArray, 0);
			if (!acceptableChars.isAcceptable(oneCharArray[0])) {
				text.replace(i, i + 1, "");
				// Steps back so the character that shifted into position i is checked next.
				i--;
			}
		}

		if (text.length() != 0) {
			// "9161234" becomes "916-123-4": '-' goes in at 3 and then at 7, and the loop stops at
			// 9 where the text ends. "916" gets no trailing '-', because the length check breaks
			// first.
			for (i = 0; i < format.length(); i++) {
				if (text.length() == i) {
					break;
				}
				char formatChar = format.charAt(i);
				if (!acceptableChars.isAcceptable(formatChar)) {
					// A replace with equal start and end inserts without removing anything.
					text.replace(i, i, String.valueOf(formatChar));
				}
			}
			if (strict) {
				if (text.length() > format.length()) {
					// Digits past the 13-character mask are dropped.
					text.replace(format.length(), text.length(), "");
				}
			}
		}
	}

	private interface AcceptableChars {
		public boolean isAcceptable(char c);
	}

	private static abstract class TextFormatTextWatcher implements TextWatcher {

		private boolean mDoFormat = true;

		@Override
		public void afterTextChanged(Editable editable) {
			// Each replace inside doFormat fires afterTextChanged again before returning; the flag
			// makes those nested calls do nothing.
			if (mDoFormat) {
				mDoFormat = false;
				doFormat(editable);
				mDoFormat = true;
			}
		}

		protected abstract void doFormat(Editable editable);
	}
}
