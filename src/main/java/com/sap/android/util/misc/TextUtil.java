package com.sap.android.util.misc;

import com.sap.twogoandroid.activities.AppGlobal;

import java.util.List;
import java.util.Locale;

/**
 * Utility class for text-related
 * operations.
 * 
 */
public class TextUtil {

	/**
	 * Reduces any multiple white-space characters to one.
	 * 
	 * @param string the string to condense or null
	 * @return the condensed string or the string (null)
	 */
	public static String condenseWhitespaces(String string) {
		if (string!=null) {
			// \s also matches tabs and line breaks, so multi-line text becomes a single line.
			// Leading and trailing whitespace is kept, collapsed to one space.
			string = string.replaceAll("\\s+", " ");
		}
		return string;
	}

	/**
	 * Replaces XML-escaped entities with their Strings
	 * representation.
	 * For now, more or less (means definitively less)
	 * limited to replace basic entities for quotation marks
	 * and HTML.
	 */
	public static String unescapeEntities(String string) {
		if (string!=null) {
			// Only these four entities are replaced, in this order. Numeric references and any
			// other entities stay as they are.
			string =
					string.
					replaceAll("&quot;",
							"\"").
							replaceAll("&lt;",
							"<").
							replaceAll("&gt;",
							">").
							replaceAll("&amp;",
							"&");
		}
		return string;
	}

	/**
	 * Shortens HTML-encoded strings to the essential text content.
	 * 
	 * @param content The HTML text content.
	 * @param type It is retrieved from a type list which is assumed
	 * to look like:
	 * <i>text/html,
	 * text/xhtml, 
	 * text/xml,
	 * text/plain, etc.</i>
	 * 
	 * @return The (plain) text content. If the HTML was plain, it
	 * is left untouched. Attention should be paid to the fact that
	 * HTML entities are left untouched as well...
	 */
	public static String textifyContent(String content, String type) {
		// If HTML, we want to get rid of tags...
		if(type != null && type.indexOf("html") != -1) {
			// content must be non-null when type names html. The check is a case-sensitive
			// substring match, so "text/xhtml" matches too.
			char[] chars = content.toCharArray();
			StringBuilder detagged = new StringBuilder(chars.length);

			boolean inTag = false;
			for(char c : chars) {

				// Each tag becomes two spaces, one for '<' and one for '>', so words on either
				// side do not merge. Example: "<b>Hi</b>there" gives "Hi  there" after trimming.
				// Tags are not nested, and a '>' outside a tag is kept.
				if(!inTag && c == '<') {
					inTag = true;
					detagged.append(' ');	// Retain tag positions.
					continue;
				}
				if(inTag && c == '>') {
					inTag = false;
					detagged.append(' ');	// Retain tag positions.
					continue;
				}

				if(!inTag) {
					detagged.append(c);
				}
			}

			content = detagged.toString().trim();
		}
		return content;
	}

	/**
	 * Wordifies the given string, i.e. capitalizes the first letter
	 * and lowercases the rest.
	 * 
	 * Examples:
	 * <ul>	
     *   <li>SOME_ENUM -> Some_enum</li>
     *   <li>SOMEENUM -> Someenum</li>
	 * </ul>
	 * 
	 * @param s
	 * @return The wordified string.
	 */
	public static String wordifyString(String s) {
		// s must have at least one character, because substring(0, 1) throws on an empty string.
		return s.substring(0, 1).toUpperCase(AppGlobal.getLocale()) + s.substring(1).toLowerCase(AppGlobal.getLocale());
	}

	/**
	 * Wordifies the given enum, i.e. creates a readable String from an enum.
	 * 
	 * Examples:
	 * <ul>	
     *   <li>SOME_ENUM -> Some Enum</li>
     *   <li>SOMEENUM -> Someenum</li>
	 * </ul>
	 * 
	 * @param enumeration
	 * @return The wordified string.
	 */
	public static String wordifyEnum(Enum<?> enumeration) {
		// Locale.US keeps the case mapping independent of the device locale. Leading or doubled
		// underscores yield empty elements, on which substring(0, 1) throws.
		String[] elems = enumeration.name().toLowerCase(Locale.US).replace('_', ' ').split(" ");

		// Capitalize elements:
		StringBuilder wordifiedEnum = new StringBuilder();
		for(int i = 0; i < elems.length; i++) {
			if(i > 0) {
				wordifiedEnum.append(" ");
			}
			wordifiedEnum.append(
					elems[i].substring(0, 1).toUpperCase(Locale.US));
			wordifiedEnum.append(
					elems[i].substring(1).toLowerCase(Locale.US));
		}
		return wordifiedEnum.toString();
	}

	/**
	 * Creates a readable sequence from the given list of elements.
	 * 
	 * @param sequence The elements.
	 * @return The readable sequence of elements which will look
	 * as follows: <i>one, two, three and four</i>.
	 */
	public static String wordifySequence(List<? extends Object> sequence) {
		StringBuilder wordifiedSequence = new StringBuilder();
		for(int i = 0; i < sequence.size(); i++) {
			if(i > 0) {
				// Example: elements a, b and c give "a, b and c". One element gives "a", and an
				// empty list gives "".
				if(i == sequence.size()-1) {
					wordifiedSequence.append(" and ");
				} else {
					wordifiedSequence.append(", ");
				}
			}
			wordifiedSequence.append(sequence.get(i));
		}
		return wordifiedSequence.toString();
	}

	/**
	 * Makes a plural or singular like sequence of words.
	 * 
	 * @param number The number to choose between.
	 * @param singular The singular term to use.
	 * @param plural The plural term to use.
	 * @return The textified string.
	 */
	public static String toPlural(long number, String singular, String plural) {
		// Negative numbers take the plural branch; for example, -1 gives "-1 " followed by the
		// plural.
		return (number == 0 ? "No " + plural :
				(number == 1 ? "1 " + singular :
						Long.toString(number) + " " + plural));
	}

	/**
	 * Turns null into an empty String ("")...
	 * 
	 * @param string
	 * @return an empty String or the string itself...
	 */
	public static String turnNullStringIntoEmptyString(String string) {
		if (string==null) {
			string = "";
		}
		return string;
	}

	/**
	 * Turns an empty String ("") into null...
	 * 
	 * @param string
	 * @return null or the string itself...
	 */
	public static String turnEmptyStringIntoNullString(String string) {
		if (string!=null && string.length()==0) {
			string = null;
		}
		return string;
	}

}
