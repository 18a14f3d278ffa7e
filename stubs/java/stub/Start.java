package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinelin.mobile.MainActivity;
import ru.prinelin.mobile.NativeActivity;

/**
 * The start, in place of a device: Robolectric hosts the app while StubServer serves stubs/www
 * for the portal and the update hosts. It launches MainActivity as the launcher does, follows it
 * to NativeActivity, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test public void run() throws Exception {
        try (StubServer server = new StubServer(Paths.get("stubs/www"))) {
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            NativeActivity shell = Robolectric.buildActivity(NativeActivity.class, next).setup().get();
            View root = shell.findViewById(android.R.id.content);
            // The page and the update feed load in the background; their answers reach the main looper.
            List<String> shown = new ArrayList<>();
            for (int wait = 0; wait < 200 && (shown.size() <= 6 || ShadowAlertDialog.getLatestAlertDialog() == null); wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                shown = texts(root);
            }
            shown.forEach(System.out::println);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) System.out.println("dialog: " + shadowOf(dialog).getTitle() + " — " + shadowOf(dialog).getMessage());
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("screen: target/screen.png");
        }
    }

    /** The visible texts under view, in screen order: header, rows, then the bar's labels. */
    public static List<String> texts(View view) {
        List<String> shown = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return shown;
        if (view instanceof TextView) shown.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return shown;
    }
}
