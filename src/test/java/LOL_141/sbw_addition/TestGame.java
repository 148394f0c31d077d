package LOL_141.sbw_addition;

import example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

/** The example's host part for tests: the mod booted once per JVM, then a fresh world with the local player per test. */
public final class TestGame {

    private TestGame() {
    }

    public static void boot() {
        try {
            ExampleHost.boot(Path.of("").toAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops any running server, starts one over a new world folder and logs the local player in. */
    public static ServerPlayer newWorld() {
        boot();
        ExampleHost.stopServer();
        try {
            ExampleHost.startServer(Files.createTempDirectory("sbw-world-"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return ExampleHost.login();
    }
}
