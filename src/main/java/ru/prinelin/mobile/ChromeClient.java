/*
 * Forwards WebView progress and file-upload requests to MainActivity. Progress drives the
 * activity's progress bar, and at 100 percent it triggers another compact-controls injection. A
 * file chooser request parks the page's callback in activity.fileCallback and launches the chooser
 * with request code 10, which MainActivity.onActivityResult answers.
 */
package ru.prinelin.mobile;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ChromeClient extends WebChromeClient {
    final MainActivity activity;

    ChromeClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onProgressChanged(WebView view, int percent) {
        activity.progress.setProgress(percent);
        if (percent == 100) activity.applyCompactControls(view);
    }

    @Override public boolean onShowFileChooser(WebView view,
                                        ValueCallback<Uri[]> callback,
                                        FileChooserParams params) {
        // A callback still pending from an earlier chooser is answered with null first, so that
        // upload request ends instead of being left waiting.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = callback;
        try { activity.startActivityForResult(params.createIntent(), 10); }
        catch (ActivityNotFoundException e) {
            activity.fileCallback.onReceiveValue(null); activity.fileCallback = null;
            activity.toast("Выбор файлов недоступен");
        }
        // Returning true keeps ownership of the callback here, including on the failure path,
        // which answers it with null.
        return true;
    }
}
