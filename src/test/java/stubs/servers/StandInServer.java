/*
 * Starts a python script from stubs/servers as a child process bound to port 0, then reads the
 * first line it prints to learn its real address, which it keeps as baseUrl. If that line is
 * missing or holds no address, the constructor stops the process and throws. The script's error
 * stream goes to a temporary file that log() reads back. A test must call stop() when it is done.
 */
package stubs.servers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one of the python stand-ins (stubs/servers) on 127.0.0.1 with a free port, for a test
 * (.ci/run installs python3 where a machine lacks it).
 */
public final class StandInServer {

    private final Process process;
    private final File log;
    public final String baseUrl;

    public StandInServer(String script) throws Exception {
        File file = new File("stubs/servers/" + script);
        log = File.createTempFile("standin", ".log");
        log.deleteOnExit();
        // Port 0 lets the system choose a free port, so the address can only be learned from the
        // script's output. Stderr goes to the log file, so that stream never needs reading while
        // the test runs.
        process = new ProcessBuilder("python3", file.getPath(), "--host", "127.0.0.1", "--port", "0")
                .redirectError(log).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The program prints its address once it listens, for example "feed stand-in on http://127.0.0.1:40123/".
        String line = out.readLine();
        Matcher matcher = line == null ? null : Pattern.compile("(http://127\\.0\\.0\\.1:\\d+)/").matcher(line);
        if (matcher == null || !matcher.find()) {
            // The process is stopped before the throw so a failed start leaves nothing running.
            // The message carries the log, so the script's own error shows in the test failure.
            stop();
            throw new IOException(script + " did not start: " + line + " " + log());
        }
        baseUrl = matcher.group(1);
    }

    /** @return What the program wrote to its error stream so far (its request log and notices). */
    String log() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waits at most five seconds after asking the process to end. The result is ignored, so
        // stop() returns even if the script is still alive.
        process.waitFor(5, TimeUnit.SECONDS);
    }
}
