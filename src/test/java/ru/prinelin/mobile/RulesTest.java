package ru.prinelin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String SHA = "AB" + "0".repeat(62);
    private static final String URL = "https://prinelin.ru/static/downloads/PrineLin-1.2.8.apk";

    @Test public void clientScopeHidesOtherRolesAndHiddenSectionsAndRelabels() throws Exception {
        assertTrue(NativeClientScope.visible("tel:+70000000000"));
        assertFalse(NativeClientScope.visible("https://farm-portal.example/roles/agent/orders/"));
        assertFalse(NativeClientScope.visible("https://farm-portal.example/roles/client/knowledge/x/"));
        assertTrue(NativeClientScope.visible("https://farm-portal.example/roles/client/cabinet/"));
        JSONArray source = new JSONArray("[{\"title\": \"Статьи\", \"url\": \"https://farm-portal.example/roles/client/materials/\"},"
                + "{\"url\": \"https://farm-portal.example/page/harvest/\"}, {\"title\": \"Чат\", \"url\": \"https://farm-portal.example/chat/\"}]");
        JSONArray links = NativeClientScope.links(source);
        assertEquals("[{\"title\":\"Новости\",\"url\":\"https:\\/\\/farm-portal.example\\/roles\\/client\\/materials\\/\"},"
                + "{\"url\":\"https:\\/\\/farm-portal.example\\/page\\/harvest\\/\"}]", links.toString());
        assertEquals("Статьи", source.getJSONObject(0).getString("title"));
        assertEquals(0, NativeClientScope.links(null).length());
    }

    @Test public void statusLabelsReplaceKnownCodesOnly() {
        assertEquals("Отменено", NativeStatusLabels.status(" Cancelled "));
        assertEquals("Статус уточняется", NativeStatusLabels.status("on_hold"));
        assertEquals("ждём склад", NativeStatusLabels.status("ждём склад"));
        assertEquals("КП · 14 февраля · Одобрено\nСтатус: Новый запрос, статус newer\n", NativeStatusLabels.metadata("КП · 14 февраля · approved\nСтатус: NEW, статус newer\n"));
        assertEquals("Оплачено", NativeStatusLabels.metadata("paid"));
    }

    @Test public void displayDatesRewriteStandaloneValidDates() {
        assertEquals("с 1 марта 2026 по 2026-13-01", NativeDisplayDates.readable("с 2026-03-01 по 2026-13-01"));
        assertEquals("2026-03-01T10:00 id2026-03-01 20260-03-01", NativeDisplayDates.readable("2026-03-01T10:00 id2026-03-01 20260-03-01"));
    }

    @Test public void releasePolicyAcceptsOnlyThisAppsReleases() {
        ReleasePolicy release = new ReleasePolicy(16, "1.2.8", URL, SHA, 1, 29, "й".repeat(700));
        assertEquals(SHA.toLowerCase(), release.sha256);
        assertEquals(600, release.notes.length());
        assertTrue(release.isNewer(15, 29));
        assertFalse(release.isNewer(16, 35));
        assertFalse(release.isNewer(15, 28));
        new ReleasePolicy(16, "1.2.8", URL.replace("PrineLin-", "PrineLin-Full-"), SHA, ReleasePolicy.MAX_BYTES, 100, null, "ru.prinelin.app");
        for (Runnable invalid : new Runnable[] {
                () -> new ReleasePolicy(16, "1.2.8", URL, SHA, 1, 29, "", "ru.other.app"),
                () -> new ReleasePolicy(16, "1.2.8", URL, SHA, 1, 29, "", "ru.prinelin.app"),
                () -> new ReleasePolicy(1L + Integer.MAX_VALUE, "1.2.8", URL, SHA, 1, 29, ""),
                () -> new ReleasePolicy(16, "1.2", URL, SHA, 1, 29, ""),
                () -> new ReleasePolicy(16, "1.2.8", URL.replace("1.2.8", "1.2.9"), SHA, 1, 29, ""),
                () -> new ReleasePolicy(16, "1.2.8", URL.replace("https", "http"), SHA, 1, 29, ""),
                () -> new ReleasePolicy(16, "1.2.8", URL + "?x=1", SHA, 1, 29, ""),
                () -> new ReleasePolicy(16, "1.2.8", URL.replace(".ru/", ".ru:8443/"), SHA, 1, 29, ""),
                () -> new ReleasePolicy(16, "1.2.8", URL, SHA.substring(1), 1, 29, ""),
                () -> new ReleasePolicy(16, "1.2.8", URL, SHA, ReleasePolicy.MAX_BYTES + 1, 29, ""),
                () -> new ReleasePolicy(16, "1.2.8", URL, SHA, 0, 29, ""),
                () -> new ReleasePolicy(16, "1.2.8", URL, SHA, 1, 28, "")})
            assertThrows(IllegalArgumentException.class, invalid::run);
    }
}
