/*
 * onCreate hands straight over to NativeActivity and finishes. The other members serve a WebView
 * screen: ChromeClient and PageClient call back into the package-visible fields progress,
 * appHeader, fileCallback and retryUrl, and into navigate, showError and applyCompactControls.
 * Header touch and scroll handlers hide or show appHeader. isInternal splits links: HTTPS on the
 * home host or its www variant stays in the WebView, and everything else goes to openExternal,
 * which has a scheme allow-list. Lifecycle callbacks pause, resume and tear down the WebView,
 * updater and pending file callback, each behind a null check.
 */
package ru.prinelin.mobile;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    /**
     * HOME must keep its trailing slash, because sectionUrl drops the last character before
     * appending a path that starts with a slash.
     */
    private static final String HOME = "https://farm-portal.example/";
    private WebView web;
    ProgressBar progress;
    LinearLayout appHeader;
    /**
     * Raw screen Y that the header gesture measures from; it is reset after each accepted move, so
     * the threshold applies per step rather than to the whole drag.
     */
    private float touchY;
    private LinearLayout errorView;
    private AppUpdater updater;
    private PopupMenu sectionsMenu;
    ValueCallback<Uri[]> fileCallback;
    /**
     * Holds the URL of the latest page start, recorded by PageClient.onPageStarted and reloaded by
     * retryLoad; it starts at HOME before any page has loaded.
     */
    String retryUrl = HOME;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // CLEAR_TOP with SINGLE_TOP reuses a NativeActivity already on the back stack instead of
        // stacking a new one; finish then removes this activity so Back never returns to it.
        startActivity(new Intent(this, NativeActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Pads the root by the combined system bar, display cutout and keyboard insets so content
     * stays clear of all three; the insets are returned as received, so child views still see
     * them.
     */
    static WindowInsets applyWindowInsets(View root, WindowInsets insets) {
        Insets b = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout()
                | WindowInsets.Type.ime());
        root.setPadding(b.left, b.top, b.right, b.bottom);
        return insets;
    }

    /**
     * A null text hides the view with GONE so it takes no layout space; an empty string still
     * leaves it visible.
     */
    static void setTextOrHide(TextView view, String text) { view.setText(text); view.setVisibility(text == null ? View.GONE : View.VISIBLE); }

    private void checkForUpdates(View ignored) { updater.check(true); }
    private void retryLoad(View ignored) { showError(false); web.loadUrl(retryUrl); }

    /**
     * Once the finger has moved more than 16 dp from the reference point, dragging down shows the
     * header, and dragging up hides it only if the page is scrolled past 32 dp. Example at density
     * 2: raw Y going from 500 to 460 gives dy -40, which beats the 32 px threshold, so the header
     * hides if scrollY exceeds 64 px. Returning false passes the event on to the view underneath.
     */
    private boolean onHeaderTouch(View ignored, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchY = event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = event.getRawY() - touchY;
            if (Math.abs(dy) > dp(16)) {
                if (dy > 0) appHeader.setVisibility(View.VISIBLE);
                else if (web.getScrollY() > dp(32)) appHeader.setVisibility(View.GONE);
                touchY = event.getRawY();
            }
        }
        return false;
    }

    private void onScrollChanged(View ignored, int scrollX, int scrollY, int oldX, int oldY) {
        // When the page is back at the top the header is shown again.
        if (scrollY == 0) appHeader.setVisibility(View.VISIBLE);
    }

    private void download(String url, String ua, String disposition, String mimeType, long length) {
        Uri uri = Uri.parse(url);
        // Non-internal download URLs go to openExternal instead of the download manager, so the
        // cookies below are only attached for the home hosts.
        if (!isInternal(uri)) { openExternal(this, uri); return; }
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Copying the WebView's cookies and user agent lets the download request carry the
            // same session as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            request.addRequestHeader("User-Agent", ua);
            String name = URLUtil.guessFileName(url, disposition, mimeType);
            request.setTitle(name);
            if (mimeType != null) request.setMimeType(mimeType);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The name guessed from the URL, Content-Disposition and MIME type is used both as the
            // notification title and as the file name inside the public Downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            toast("Файл сохраняется в папку «Загрузки»");
        } catch (Exception e) {
            toast("Не удалось скачать файл. Попробуйте открыть сайт в браузере.");
        }
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) ScreenMode.apply(getWindow());
    }

    final void applyCompactControls(WebView view) {
        // Injects the bundled lite-controls script into internal pages only.
        if (view.getUrl() == null || !isInternal(Uri.parse(view.getUrl())))
            return;
        // Reads the whole asset into memory in 4 KB chunks and evaluates it as UTF-8 script; an
        // I/O error is only logged and the page is left as it was. Several page events call this
        // method, so the script can run more than once per load.
        try (InputStream in = getAssets().open("lite-controls.js");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
            view.evaluateJavascript(out.toString("UTF-8"), null);
        } catch (IOException e) { Log.e("FarmPortal", "Compact controls unavailable", e); }
    }

    // Section menu targets keep the role prefix of the current internal page.
    static String sectionUrl(String currentUrl, String path) {
        // Example: a current URL with path /roles/agent/cabinet/ and the path /catalog/ give the
        // home URL without its slash plus /roles/agent/catalog/. A null, non-HTTPS, foreign or
        // role-less current URL leaves role empty, so the path joins the bare home.
        String role = "";
        if (currentUrl != null) {
            Uri uri = Uri.parse(currentUrl);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && ("farm-portal.example".equalsIgnoreCase(uri.getHost())
                    || "www.farm-portal.example".equalsIgnoreCase(uri.getHost()))) {
                // The (?:/|$) guard stops a longer segment such as /roles/agents from matching as
                // the agent role; only group 1, without the trailing slash, is kept.
                Matcher match = Pattern
                        .compile("^(/roles/(?:client|agent|manager|director|admin))(?:/|$)")
                        .matcher(uri.getPath() == null ? "" : uri.getPath());
                if (match.find()) role = match.group(1);
            }
        }
        return HOME.substring(0, HOME.length() - 1) + role + path;
    }
    /**
     * Each row is a label and a site path. The row index doubles as the menu item id, so
     * reordering rows changes which id leads to which path.
     */
    static final String[][] SECTIONS = {
            {"Главная", "/"}, {"Товары", "/catalog/?type=product"},
            {"Услуги", "/catalog/?type=service"}, {"Закупаем", "/page/harvest/"},
            {"Проекты", "/#projects"}, {"Ремонты", "/page/remont_edv/"},
            {"Компания", "/page/about-us/"}, {"Статьи", "/materials/"},
            {"База знаний", "/knowledge/"}, {"Калькуляторы", "/calculators/"},
            {"Вакансии", "/vacancies/"}, {"Агентам", "/agents/"},
            {"Сравнение", "/comparisons/"}, {"Личный кабинет", "/cabinet/"}};

    private void showSections(View anchor) {
        sectionsMenu = new PopupMenu(this, anchor);
        for (int i = 0; i < SECTIONS.length; i++)
            sectionsMenu.getMenu().add(0, i, i, SECTIONS[i][0]);
        // The update entry takes id SECTIONS.length, one past the last row, so the click handler
        // can tell it apart from every section.
        sectionsMenu.getMenu().add(1, SECTIONS.length, SECTIONS.length, "Проверить обновления");
        sectionsMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == SECTIONS.length) updater.check(true);
            else web.loadUrl(sectionUrl(web.getUrl(), SECTIONS[item.getItemId()][1]));
            return true;
        });
        sectionsMenu.show();
    }

    static boolean isInternal(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && ("farm-portal.example".equalsIgnoreCase(uri.getHost()) || "www.farm-portal.example".equalsIgnoreCase(uri.getHost()));
    }

    /**
     * Returns true when the link was taken out of the WebView; PageClient.shouldOverrideUrlLoading
     * uses that result to cancel the in-WebView load.
     */
    final boolean navigate(Uri uri) {
        if (isInternal(uri)) return false;
        openExternal(this, uri);
        return true;
    }

    /**
     * Only the https, http, tel, mailto, tg and whatsapp schemes leave the app; any other scheme
     * gets a toast. Phone links use ACTION_DIAL, which opens the dialer with the number filled in,
     * and a missing handler app is reported by a toast.
     */
    static void openExternal(Activity activity, Uri uri) {
        String scheme = uri.getScheme();
        if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "tg".equalsIgnoreCase(scheme) || "whatsapp".equalsIgnoreCase(scheme))) {
            toast(activity, "Эта ссылка доступна через браузер");
            return;
        }
        try { activity.startActivity(new Intent("tel".equalsIgnoreCase(scheme) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException e) { toast(activity, "Нет приложения для открытия ссылки"); }
    }

    final void showError(boolean show) { errorView.setVisibility(show ? View.VISIBLE : View.GONE); web.setVisibility(show ? View.GONE : View.VISIBLE); }
    /**
     * Converts dp to whole pixels; for example, at density 2.75, 16 dp becomes 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    final void toast(String text) { toast(this, text); }
    static void toast(Context context, String text) { Toast.makeText(context, text, Toast.LENGTH_LONG).show(); }
    @Override public void onBackPressed() { handleBack(); }

    /**
     * Closing the error view does not use up the press: the same press also goes back in history,
     * or finishes the activity when there is none.
     */
    private void handleBack() {
        if (web == null) { finish(); return; }
        if (errorView.getVisibility() == View.VISIBLE) showError(false);
        if (web.canGoBack()) web.goBack(); else finish();
    }

    /**
     * WebView history is written into the bundle before the superclass saves, so it is kept with
     * the activity state.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        if (web != null) web.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 10 is the chooser started by ChromeClient. parseResult gives null for a
        // cancelled result, and clearing the field means the callback is answered only once.
        if (request == 10 && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            fileCallback = null;
        }
        if (request == 21 && updater != null) updater.onPermissionResult();
    }

    /**
     * Flushing cookies on pause writes the session to storage before the app goes into the
     * background.
     */
    @Override protected void onPause() { if (updater != null) updater.onPause(); if (web != null) web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); if (updater != null) updater.onResume(); }
    /**
     * A pending file callback is answered with null before the WebView is destroyed, so the page
     * is not left waiting on it.
     */
    @Override protected void onDestroy() { if (sectionsMenu != null) sectionsMenu.dismiss(); if (updater != null) updater.close(); if (fileCallback != null) fileCallback.onReceiveValue(null); if (web != null) web.destroy(); super.onDestroy(); }
}
