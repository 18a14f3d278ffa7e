/*
 * Turns English status codes into Russian labels from one fixed table. status maps a single value,
 * and metadata rewrites multi-line text. Both match after trimming and lowercasing.
 */
package ru.prinelin.mobile;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class NativeStatusLabels {
  /**
   * Insertion order is kept, so metadata tries the keys in the listed order.
   */
  private static final Map<String, String> LABELS = new LinkedHashMap<>();
  static {
    String[][] pairs = new String[][] { { "active", "Действует" }, { "quoted", "КП подготовлено" }, { "queued", "В очереди обработки" }, { "new", "Новый запрос" }, { "pending", "Ожидает обработки" }, { "processing", "В обработке" }, { "working", "В работе" }, { "sent", "Отправлено" }, { "confirmed", "Подтверждено" }, { "cancelled", "Отменено" }, { "withdrawn", "Отозвано" }, { "failed", "Ошибка обработки" }, { "approved", "Одобрено" }, { "rejected", "Отклонено" }, { "expired", "Срок истёк" }, { "draft", "Черновик" }, { "paid", "Оплачено" }, { "done", "Завершено" }, { "verified", "Подтверждено" }, { "waiting", "Ожидает ответа" }, { "accepted", "Принято" }, { "completed", "Завершено" }, { "closed", "Закрыто" }, { "unknown", "Нет данных" }
    };
    for (String[] pair : pairs) LABELS.put(pair[0], pair[1]);
  }
  static String status(String value) {
    String label = LABELS.get(value.trim().toLowerCase(Locale.ROOT));
    // value must not be null. An unknown value made only of Latin letters, spaces, hyphens and
    // underscores, such as "on_hold", gets a placeholder. Anything else is returned as is.
    return label != null ? label : value.matches("[A-Za-z_ -]+") ? "Статус уточняется" : value;
  }
  static String metadata(String text) {
    // The -1 limit keeps trailing empty lines, so the result has the same line count.
    String[] lines = text.split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      int split = lines[i].lastIndexOf(" · ");
      String value = split < 0 ? lines[i] : lines[i].substring(split + 3);
      String label = LABELS.get(value.trim().toLowerCase(Locale.ROOT));
      // The text after the last " · " is swapped and the prefix is kept. For example, "Заявка ·
      // Pending" becomes "Заявка · Ожидает обработки".
      if (label != null) lines[i] = (split < 0 ? "" : lines[i].substring(0, split + 3)) + label;
      // A known code right after "Статус" plus a colon or spaces is also replaced anywhere in the
      // line. \b stops "newer" from matching "new".
      for (Map.Entry<String, String> entry : LABELS.entrySet()) lines[i] = lines[i].replaceAll("(?iu)(Статус[: ]+)" + Pattern.quote(entry.getKey()) + "\\b", "$1" + entry.getValue());
    }
    return String.join("\n", lines);
  }
}
