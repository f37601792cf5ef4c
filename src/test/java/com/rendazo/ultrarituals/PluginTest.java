package com.rendazo.ultrarituals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

// Starts the stand-in server with UltraRituals loaded through plugin.yml, and drives it by console lines
abstract class PluginTest {
    /**
     * JUnit gives each test a new empty folder, so no files carry over between tests.
     */
    @TempDir
    Path dir;
    private ByteArrayOutputStream output;
    private Console console;

    @BeforeEach
    void start() throws Exception {
        output = new ByteArrayOutputStream();
        console = new Console(dir.toFile(), new PrintStream(output, true));
    }

    @AfterEach
    void stop() {
        console.stop();
    }

    void restart() throws Exception {
        stop();
        start();
    }

    // Runs the lines; returns what they printed
    String run(String... lines) {
        // Clearing first makes the result hold only this call's output.
        output.reset();
        for (String line : lines) console.handle(line);
        return output.toString();
    }

    // Ritual "demo": one respawn anchor at 0 64 0 taking a diamond, no cinematic, the boss at 0 64 5; Steve holds 5 diamonds
    String demo(String... extra) {
        List<String> lines = new ArrayList<>(List.of("player Steve op", "/ultrarituals create demo",
                "/ultrarituals setmob RitualBoss", "tp 0 64 5", "/ultrarituals setspawn", "hold RESPAWN_ANCHOR",
                "place 0 64 0", "hold DIAMOND 5", "click inv 0", "click 28"));
        lines.addAll(List.of(extra));
        // Saving makes the files exist before a test reads them.
        lines.add("/ultrarituals save");
        return run(lines.toArray(new String[0]));
    }

    Path path(String name) {
        return dir.resolve("plugins/UltraRituals/" + name);
    }

    String file(String name) throws IOException {
        return Files.readString(path(name));
    }

    // Edits a file of the data folder (pairs of find, replace), then reloads the plug-in
    void edit(String name, String... findReplace) throws IOException {
        String text = file(name);
        for (int i = 0; i < findReplace.length; i += 2) {
            // Without this check a missing find text would leave the file unchanged and pass
            // silently.
            if (!text.contains(findReplace[i])) throw new AssertionError(name + " holds no " + findReplace[i]);
            text = text.replace(findReplace[i], findReplace[i + 1]);
        }
        Files.writeString(path(name), text);
        // The reload makes the plug-in pick up the edited file.
        run("/ultrarituals reload");
    }
}
