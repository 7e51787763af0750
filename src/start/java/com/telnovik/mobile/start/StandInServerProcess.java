package com.telnovik.mobile.start;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Runs the stand-in server of stubs/server in its own JVM on 127.0.0.1:443, as the app's servers
 * stand in for it here; the start and the tests that call servers use it.
 */
public class StandInServerProcess implements AutoCloseable {
    private final Process process;

    public StandInServerProcess() throws IOException, InterruptedException {
        this("stubs/server");
    }

    /**
     * A server with the settings.properties and data/ of another folder.
     */
    public StandInServerProcess(String folder) throws IOException, InterruptedException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/server/StandInServer.java", folder, "target/stubs/server.jks")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stubs/server.log"))
                .start();
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                if (!process.isAlive()) {
                    throw new IOException("The stand-in server stopped; see target/stubs/server.log");
                }
                Thread.sleep(100);
            }
        }
        close();
        throw new IOException("The stand-in server did not start; see target/stubs/server.log");
    }

    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
