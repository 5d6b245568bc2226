package com.google.android.apps.listen.reader;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns HTML character references in text from Reader back into characters.
 */
public final class HtmlUtils {
  /**
   * Matches "&name;", "&#123;" and "&#x7B;". The digit limits keep the numbers within an int.
   */
  private static final Pattern REFERENCE =
      Pattern.compile("&(?:([a-zA-Z]+)|#([0-9]{1,7})|#[xX]([0-9a-fA-F]{1,6}));");

  private static final String[] NAMED = {
    "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
    "copy", "\u00a9", "reg", "\u00ae", "ndash", "\u2013", "mdash", "\u2014",
    "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d",
    "hellip", "\u2026"
  };
  private static final HashMap<String, String> NAMED_MAP = new HashMap<String, String>();
  static {
    for (int i = 0; i < NAMED.length; i += 2) {
      NAMED_MAP.put(NAMED[i], NAMED[i + 1]);
    }
  }

  private HtmlUtils() {}

  /**
   * Unknown names and numbers that are no valid code point are left as they are, e.g.
   * "&lt;b&gt; &foo; &#65;" becomes "<b> &foo; A".
   */
  public static String unescapeHTML(String text) {
    if (text.indexOf('&') < 0) {
      return text;
    }
    Matcher m = REFERENCE.matcher(text);
    StringBuffer result = new StringBuffer(text.length());
    while (m.find()) {
      String replacement = null;
      if (m.group(1) != null) {
        replacement = NAMED_MAP.get(m.group(1));
      } else {
        int codePoint = m.group(2) != null
            ? Integer.parseInt(m.group(2)) : Integer.parseInt(m.group(3), 16);
        if (Character.isValidCodePoint(codePoint)) {
          replacement = new String(Character.toChars(codePoint));
        }
      }
      m.appendReplacement(result, Matcher.quoteReplacement(
          replacement != null ? replacement : m.group()));
    }
    m.appendTail(result);
    return result.toString();
  }
}
