package ru.prinelin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.Start;

public class ShellTest extends StubTest {
    private static final List<String> BAR = Arrays.asList("Главная", "Товары", "Услуги", "Кабинет", "Ещё");
    private NativeActivity shell;
    private ViewGroup root;

    @Before public void servePortalHome() throws Exception {
        serve("farm-portal.example/index.json", "{\"title\": \"Главная\", \"links\": ["
                + "{\"title\": \"Заявка\", \"url\": \"https://farm-portal.example/roles/client/requests/1/\", \"status\": \"pending\", \"text\": \"Заявка · 2026-03-01\\nСтатус: new\"},"
                + "{\"title\": \"Агентам\", \"url\": \"https://farm-portal.example/agents/\"},"
                + "{\"title\": \"Статьи\", \"url\": \"https://farm-portal.example/materials/\"},"
                + "{\"title\": \"Позвонить\", \"url\": \"tel:+70000000000\"}]}");
    }

    private void launch() {
        shell = Robolectric.buildActivity(NativeActivity.class).setup().get();
        root = (ViewGroup) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Header and rows: what the screen shows above the bar. */
    private List<String> screen() {
        List<String> shown = Start.texts(root);
        return shown.subList(0, shown.size() - BAR.size());
    }

    /** Taps the row or tab whose line reads text; the last match, so a tab wins over a header. */
    private void tap(String text) {
        assertTrue(text + " in " + Start.texts(root), tap(root, text));
    }

    private static boolean tap(View view, String text) {
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        if (!(view instanceof TextView) || !text.equals(((TextView) view).getText().toString())) return false;
        return ((View) view.getParent()).performClick();
    }

    @Test public void pageShowsLabelledRowsAndHandsOtherLinksOut() throws Exception {
        launch();
        await(() -> screen().size() > 1);
        assertEquals(Arrays.asList("Главная", "Заявка", "Ожидает обработки", "Заявка · 1 марта 2026\nСтатус: Новый запрос",
                "Новости", "Позвонить"), screen());
        tap("Позвонить");
        Intent dial = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70000000000", dial.getDataString());
    }

    @Test public void tabsOpenTheirSectionsUnderTheCurrentRole() throws Exception {
        serve("farm-portal.example/roles/client/requests/1/index.json", "{\"title\": \"Заявка 1\", \"links\": []}");
        serve("farm-portal.example/roles/client/cabinet/index.json", "{\"title\": \"Кабинет клиента\", \"links\": []}");
        launch();
        await(() -> screen().contains("Заявка"));
        tap("Заявка");
        await(() -> screen().equals(Arrays.asList("Заявка 1")));
        tap("Кабинет");
        await(() -> screen().equals(Arrays.asList("Кабинет клиента")));
        ViewGroup bar = (ViewGroup) root.getChildAt(2);
        assertTrue(bar.getChildAt(3).isSelected() && !bar.getChildAt(0).isSelected());
    }

    @Test public void failedLoadShowsARowThatRetries() throws Exception {
        launch();
        await(() -> screen().contains("Заявка"));
        tap("Товары");
        await(() -> screen().contains("Не удалось загрузить страницу"));
        serve("farm-portal.example/catalog/index.json?type=product", "{\"title\": \"Товары\", \"links\": [{\"title\": \"Семена\", \"url\": \"https://farm-portal.example/catalog/seeds/\"}]}");
        tap("Не удалось загрузить страницу");
        await(() -> screen().equals(Arrays.asList("Товары", "Семена")));
    }

    @Test public void moreListsClientSectionsThenChecksForUpdates() throws Exception {
        launch();
        tap("Ещё");
        assertEquals(Arrays.asList("Ещё", "Главная", "Товары", "Услуги", "Продать урожай", "Проекты", "Заявка на ремонт",
                "Компания", "Новости", "Личный кабинет", "Проверить обновления"), screen());
        tap("Проверить обновления");
        // No feed is served, so the manual check reports that it failed.
        await(() -> "Не удалось проверить обновления".equals(ShadowToast.getTextOfLatestToast()));
    }
}
