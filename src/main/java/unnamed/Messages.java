package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Loads messages from resource file and fetches them from internal list for
 * localization.
 */
public class Messages {
	/**
	 * Set only by reset(); getMessage reads it whenever a translation is missing, so reset() must
	 * run first.
	 */
	private static String[] fallbackMessages;

	public static String[] languageCodes, languageNames;

	private static String[] messages;

	private static final String[] MONTH_NAMES = {
	/* 1 */ "January",
	/* 2 */ "February",
	/* 3 */ "March",
	/* 4 */ "April",
	/* 5 */ "May",
	/* 6 */ "June",
	/* 7 */ "July",
	/* 8 */ "August",
	/* 9 */ "September",
	/* 10 */ "October",
	/* 11 */ "November",
	/* 12 */ "December" };

	// Resets to English only and keeps the English messages as fallback
	public static void reset() {
		readLanguageList((InputStream) null);
		readMessages("en_us", (InputStream) null);
		// Same array as messages now; a later readMessages builds a new array, so this one keeps
		// English.
		fallbackMessages = messages;
	}

	// Loads a list of available languages.
	public static void loadLanguageList(byte[] data) {
		try {
			if (data != null) {
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				readLanguageList(is);
				is.close();
			} else {
				readLanguageList((InputStream) null);
			}
		} catch (Exception err) {
			Logger.logException(err, false, "Could not load language list");
		}
	}

	private static void readLanguageList(InputStream is) {
		// English (US) defaults in case the list cannot be read.
		languageCodes = new String[] { "en_us" };
		languageNames = new String[] { "English (US)" };

		try {
			// Load the list of languages defined in languages.txt.
			if (is == null) {
				is = new Messages().getClass().getResourceAsStream(
						"/res/i18n/languages.txt");
			}
			int length;
			Reader r = StringUtil2.openReader(is);
			// First line holds the language count; each following line is a code and then the name
			// words.
			languageCodes = new String[(length = Integer
					.parseInt(StringUtil2.readLine(r)))];
			languageNames = new String[length];

			for (int i = 0; i < length; i++) {
				String s;
				String[] items = StringUtil2.split(s = StringUtil2
						.readLine(r).trim(), ' ');

				// The language code is the first item on the line.
				if (items.length > 0) {
					languageCodes[i] = items[0];
				} else {
					throw new Exception("Invalid language specified: " + s);
				}

				// A line holding only a code throws here, which ends reading; this name and later
				// entries stay null.
				languageNames[i] = items[1];

				// If there are more words, add extra words.
				for (int j = 2; j < items.length; j++) {
					languageNames[i] += (' ' + items[j]);
				}
			}
			// Closing here and clearing is lets the finally block close the stream only on
			// failure.
			r.close();
			is = null;
		} catch (Exception err) {
			Logger.logException(err, false, "Error reading languages.txt");
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				// nothing we can do here
			}
		}
	}

	// Sets the application language from data
	public static void setLanguage(String languageCode, byte[] data) {
		try {
			if (data != null) {
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				readMessages(languageCode, is);
				is.close();
			} else {
				readMessages(languageCode, (InputStream) null);
			}
		} catch (Exception err) {
			Logger.logException(err, false,
					"Could not set language to language #" + languageCode);
		}
	}

	// Loads the default language
	public static void loadDefaultLanguage() {
		readMessages("en_us", (InputStream) null);
	}

	// Reads the specified language from file and caches it.
	private static void readMessages(String langCode, InputStream is) {
		Logger.debug("Loading language " + langCode);

		try {
			// Load the message file of the language.
			if (is == null) {
				is = new Messages().getClass().getResourceAsStream(
						"/res/i18n/" + langCode + ".lng");
			}
			int length;
			Reader r = StringUtil2.openReader(is);
			// First line holds the slot count; message ids are 1-based, so id n goes to slot n -
			// 1.
			messages = new String[(length = Integer
					.parseInt(StringUtil2.readLine(r)))];
			String line;
			while ((line = StringUtil2.readLine(r)) != null) {
				// Remove leading or trailing spaces.
				line = line.trim();

				// If line is empty, go to next line.
				// If first char is '#' then it's remark. Skip this line.
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}

				// Find '='
				int pos = line.indexOf('=');
				try {
					// No '=' found: report an invalid line.
					if (pos < 0) {
						// Caught below, so the line is logged and skipped. An id of 0 or above the
						// count is skipped the same way.
						throw new Exception();
					} else {
						// Get number of string
						int idx = Integer.parseInt(line.substring(0, pos)
								.trim());
						// Get string
						String text = line.substring(pos + 1).trim();
						// A repeated id is only logged; the later definition replaces the earlier.
						if (messages[idx - 1] != null) {
							Logger.debug(
									"Multiple language definitions for message #"
											+ idx);
						}

						// Replace '\n' by CR
						text = StringUtil2.replace(text, "\\n", "\n");
						// Store the string.
						messages[idx - 1] = text;
					}
				} catch (Exception err) {
					Logger
							.debug("Invalid line in language file: "
									+ line);
					continue;
				}
			}
			r.close();
			is = null;
		} catch (Exception err) {
			Logger.logException(err, false, "Message file for language "
					+ langCode + " could not be loaded");
			// If error loading the textfile then load the default
			// (English)
			// If it already was the default language then do not
			// try to load again

			if (!langCode.equals(languageCodes[0])) {
				loadDefaultLanguage();
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				// nothing we can do here
			}

		}
	}

	// Gets the message with the ID 'messageNumber'
	public static String getMessage(int messageNumber) {
		// Numbers are 1-based. An empty or missing translation falls back to English; a number
		// beyond both arrays gives "NO_STRING".
		if (messageNumber > messages.length
				|| messages[messageNumber - 1] == null
				|| messages[messageNumber - 1].length() == 0) {
			if (messageNumber <= fallbackMessages.length) {
				Logger.debug("Translation not found for "
						+ fallbackMessages[messageNumber - 1] + " (#"
						+ messageNumber + ')');
			}

			if (messageNumber <= fallbackMessages.length) {
				return fallbackMessages[messageNumber - 1];
			} else {
				return "NO_STRING";
			}
		} else {
			return messages[messageNumber - 1];
		}
	}

	// Date formatting methods.
	// Return date string from month, day and year
	public static String formatDate(int month, int day, int year) {
		// month is 1-based, so formatDate(3, 5, 99) gives "March 5, 99".
		return (MONTH_NAMES[month - 1] + ' ' + day + ", " + year);
	}

	// Return date from string
	public static String formatDateString(String roughDate) {
		String[] roughDateItems;
		// Dotted input is day.month.year, anything else month/day/year; "5.3.99" and "3/5/99" both
		// give "March 5, 99".
		if ((roughDateItems = StringUtil2.split(roughDate, '.')).length > 1) {
			return formatDate(Integer.parseInt(roughDateItems[1]), Integer
					.parseInt(roughDateItems[0]), Integer
					.parseInt(roughDateItems[2]));
		} else {
			roughDateItems = StringUtil2.split(roughDate, '/');
			return formatDate(Integer.parseInt(roughDateItems[0]), Integer
					.parseInt(roughDateItems[1]), Integer
					.parseInt(roughDateItems[2]));
		}
	}

	// Get index of language name
	// Returns -1 if langName is not in languageCodes
	public static int indexOfLanguage(String langName) {
		for (int i = 0; i < languageCodes.length; i++) {
			if (languageCodes[i].equals(langName)) {
				return i;
			}
		}

		return -1;
	}

	// Serialize the loaded message strings as text
	public static String serializeMessages() {
		StringBuffer output = new StringBuffer();

		// Writes the format readMessages reads: count line, then "n = text" with line breaks
		// escaped. Empty slots give blank text, read back as missing.
		output.append(Messages.messages.length);
		output.append("\n");

		for (int i = 0; i < Messages.messages.length; i++) {
			output.append(i + 1);
			output.append(" = ");
			if (Messages.messages[i] != null) {
				output.append(StringUtil2.replace(Messages.messages[i],
						"\n", "\\n"));
			}

			output.append("\n");
		}

		return output.toString();
	}

}
