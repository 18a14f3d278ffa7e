package ru.prinelin.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdaterTest extends StubTest {
    private static final String FEED = "prinelin.ru/static/downloads/ru.prinelin.app.json";
    private static final String APK = "prinelin.ru/static/downloads/PrineLin-Full-1.2.8.apk";
    private static final String RELEASE = "the release's bytes";

    private void serveFeed(long code, String url, String sha256, long bytes) throws Exception {
        serve(FEED, "{\"code\": " + code + ", \"version\": \"1.2.8\", \"url\": \"" + url + "\", \"sha256\": \"" + sha256
                + "\", \"bytes\": " + bytes + ", \"minSdk\": 29, \"notes\": \"Исправления\"}");
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }

    /** Launches the shell, whose start-up check offers the release, and accepts the offer. */
    private NativeActivity acceptOffer() throws Exception {
        NativeActivity shell = Robolectric.buildActivity(NativeActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступна версия 1.2.8", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shell;
    }

    @Test public void newerReleaseIsVerifiedThenInstalledOncePermitted() throws Exception {
        serve(APK, RELEASE);
        serveFeed(16, "https://" + APK, sha256(RELEASE), RELEASE.length());
        NativeActivity shell = acceptOffer();
        await(() -> shadowOf(shell).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(shell).getNextStartedActivityForResult();
        assertEquals(21, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
        assertEquals("package:ru.prinelin.mobile", asked.intent.getDataString());
        assertArrayEquals(RELEASE.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(shell.getCacheDir(), "update.apk").toPath()));

        // Allowed in the settings screen: the release goes into a committed installer session.
        PackageInstaller installer = shell.getPackageManager().getPackageInstaller();
        List<Boolean> finished = new ArrayList<>();
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean success) { finished.add(success); }
        }, new Handler(Looper.getMainLooper()));
        shadowOf(shell.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(shell).receiveResult(asked.intent, Activity.RESULT_OK, null);
        await(() -> finished.contains(true));

        // The installer's status: a confirmation to show, or a failure to report.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        String status = BuildConfig.APPLICATION_ID + ".INSTALL_STATUS";
        shell.sendBroadcast(new Intent(status).setPackage(shell.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        await(() -> shadowOf(shell).peekNextStartedActivity() != null);
        assertEquals(confirm.getAction(), shadowOf(shell).getNextStartedActivity().getAction());
        ShadowToast.reset();
        shell.sendBroadcast(new Intent(status).setPackage(shell.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID));
        await(() -> "Не удалось установить обновление".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void downloadOfAnotherSizeOrHashIsDropped() throws Exception {
        serve(APK, RELEASE);
        for (String[] feed : new String[][] {{sha256("other bytes"), "" + RELEASE.length()}, {sha256(RELEASE), "" + (RELEASE.length() + 1)}}) {
            serveFeed(16, "https://" + APK, feed[0], Long.parseLong(feed[1]));
            NativeActivity shell = acceptOffer();
            await(() -> "Файл обновления повреждён".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(shell).getNextStartedActivityForResult());
            assertFalse(new File(shell.getCacheDir(), "update.apk").exists());
            ShadowToast.reset();
            ShadowAlertDialog.reset();
        }
    }

    @Test public void manualCheckReportsARejectedFeedAndTheLatestVersion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdater updater = new AppUpdater(activity);
        // ReleasePolicy takes downloads from its own host alone.
        serveFeed(16, "https://farm-portal.example/static/downloads/PrineLin-Full-1.2.8.apk", sha256(RELEASE), 1);
        updater.check(false);
        updater.check(true);
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Не удалось проверить обновления", ShadowToast.getTextOfLatestToast());
        serveFeed(15, "https://" + APK, sha256(RELEASE), 1);
        updater.check(true);
        await(() -> "Установлена последняя версия".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
