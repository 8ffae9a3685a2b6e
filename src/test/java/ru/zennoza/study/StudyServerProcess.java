/*
 * JUnit rule that starts stubs/StudyServer.java in a separate JVM before a test class and stops it
 * afterwards. before() returns once localhost:443 accepts a connection. post() then sends JSON
 * over HTTPS, as a client device would.
 */
package ru.zennoza.study;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/** Runs stubs/StudyServer.java as a user starts it, and talks to it as another device would. */
final class StudyServerProcess extends ExternalResource {
    /**
     * Set in before() and destroyed in after().
     */
    private Process process;

    @Override protected void before() throws Exception { process = start(); }

    /** Waits for the server to stop, so that the next test class can start its own. */
    @Override protected void after() {
        process.destroy();
        // If the wait is interrupted, the interrupt flag is set again so the runner can still see
        // it.
        try { process.waitFor(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
    }

    private static Process start() throws Exception {
        // Runs the source file with the java of the JVM in use, passing it target/study-server;
        // standard output and errors both go to the log.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/StudyServer.java", "target/study-server")
                .redirectErrorStream(true).redirectOutput(new File("target/study-server.log")).start();
        // The process gets 90 s to start listening, checked every 200 ms.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            // A server that the user already runs answers too.
            try (Socket ignored = new Socket("localhost", 443)) {
                return process;
            } catch (Exception notYet) {
                // If the process has already exited, waiting stops and the start fails at once.
                if (!process.isAlive()) break;
                Thread.sleep(200);
            }
        }
        process.destroy();
        fail("the stand-in server did not start; see target/study-server.log");
        // fail() throws, so this return is never reached; Java still requires it.
        return null;
    }

    static JSONObject post(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // A null token sends no Authorization header.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        int status = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so those bodies are
        // read from the error stream.
        try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) { input.transferTo(bytes); }
        // The status is added to the body under «@status», so a reply has to be a JSON object,
        // even for an error.
        return new JSONObject(bytes.toString("UTF-8")).put("@status", status);
    }
}
