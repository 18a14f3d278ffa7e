/*
 * Decides which web links the native client shows and renames some of them. links filters a JSON
 * array of link objects through visible, then passes each kept title through label. Both checks
 * look only at the URL path.
 */
package ru.prinelin.mobile;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeClientScope {
  static boolean visible(String raw) {
    String path = Uri.parse(raw).getPath();
    if (path == null) return true;
    // Any role section other than the client one is hidden. A null path above counts as visible.
    if (path.startsWith("/roles/") && !path.startsWith("/roles/client/")) return false;
    // Stripping the client prefix lets one list cover both path forms. For example,
    // "/roles/client/chat/x" becomes "/chat/x" and is hidden.
    path = path.replaceFirst("^/roles/client", "");
    for (String hidden : new String[] { "/agents/", "/knowledge/", "/library/", "/calculators/", "/vacancies/", "/comparisons/", "/page/suppliers/", "/page/glaz/", "/page/ai/", "/offers/", "/chat/" }) if (path.startsWith(hidden)) return false;
    return true;
  }
  static String label(String fallback, String raw) {
    String path = Uri.parse(raw).getPath();
    // Only the path suffix decides. The first match wins; otherwise the given title stays.
    if (path != null && path.endsWith("/materials/")) return "Новости";
    if (path != null && path.endsWith("/page/harvest/")) return "Продать урожай";
    if (path != null && path.endsWith("/callback/")) return "Заказать звонок";
    if (path != null && path.endsWith("/page/remont_edv/")) return "Заявка на ремонт";
    return fallback;
  }
  static JSONArray links(JSONArray source) {
    JSONArray filtered = new JSONArray();
    if (source == null) return filtered;
    for (int i = 0; i < source.length(); i++) {
      JSONObject link = source.optJSONObject(i);
      if (link != null && visible(link.optString("url"))) {
        try {
          // The object is rebuilt from its JSON text, so changing the title leaves the caller's
          // array untouched. Entries that are not objects were already skipped.
          JSONObject copy = new JSONObject(link.toString());
          if (copy.has("title")) copy.put("title", label(copy.optString("title"), copy.optString("url")));
          filtered.put(copy);
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
      }
    }
    return filtered;
  }
}
