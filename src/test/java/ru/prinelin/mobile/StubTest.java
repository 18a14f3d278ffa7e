package ru.prinelin.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stub.StubServer;

/** Runs the stand-in server of stubs/ on a folder that each test fills. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StubTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @Before public void startServer() throws Exception { server = new StubServer(folder.getRoot().toPath()); }
    @After public void stopServer() { server.close(); }

    /** Serves body at host + path, e.g. "farm-portal.example/cabinet/index.json". */
    Path serve(String path, String body) throws Exception {
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the background work has done what is awaited. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 200; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
