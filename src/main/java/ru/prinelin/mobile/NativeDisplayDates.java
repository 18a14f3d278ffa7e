/*
 * Rewrites every standalone ISO date (yyyy-MM-dd) in a text as a long Russian date and leaves the
 * rest of the text unchanged.
 */
package ru.prinelin.mobile;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeDisplayDates {
  static String readable(String text) {
    // The lookarounds skip dates joined to letters or digits and dates followed by "T", so
    // timestamps stay intact.
    Matcher matcher = Pattern.compile("(?<![0-9A-Za-z])([0-9]{4}-[0-9]{2}-[0-9]{2})(?![0-9T])").matcher(text);
    StringBuffer output = new StringBuffer();
    while (matcher.find()) {
      String iso = matcher.group(1);
      String label = iso;
      try {
        label = LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMMM uuuu", Locale.forLanguageTag("ru")));
      } catch (DateTimeException ignored) {}
      matcher.appendReplacement(output, Matcher.quoteReplacement(label));
    }
    matcher.appendTail(output);
    return output.toString();
  }
}
