package com.lanravex.android.remote;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: Debian's Xvnc on a free display and port of this machine, with X clients on it. */
public final class Xvnc implements Closeable {
    /**
     * Display numbers start at 40; any number whose lock file or socket already exists is skipped,
     * so a running X server is never reused.
     */
    final int display;
    public final int port;
    private final List<Process> processes = new ArrayList<>();

    public Xvnc(String geometry, String... options) throws Exception {
        int n = 40;
        while (new File("/tmp/.X" + n + "-lock").exists() || new File("/tmp/.X11-unix/X" + n).exists()) {
            n++;
        }
        display = n;
        // Port 0 makes the system pick a free port; the socket is closed again so Xvnc can bind
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList("Xvnc", ":" + display, "-geometry", geometry, "-depth", "24",
                "-rfbport", String.valueOf(port), "-localhost"));
        // Any options given replace the default "-SecurityTypes None" entirely rather than being
        // added to it.
        command.addAll(options.length > 0 ? Arrays.asList(options) : Arrays.asList("-SecurityTypes", "None"));
        processes.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/xvnc-" + display + ".log")).start());
        // The display socket appearing is the sign Xvnc is up; this polls every 100 ms and gives
        // up after 20 s.
        for (long end = System.currentTimeMillis() + 20000; !new File("/tmp/.X11-unix/X" + display).exists(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("Xvnc did not start");
            }
        }
    }

    /** Starts an X client on the display; waits for it to end unless keep is set. */
    public void run(boolean keep, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/xclient.log"));
        builder.environment().put("DISPLAY", ":" + display);
        Process process = builder.start();
        if (keep) {
            processes.add(process);
        } else {
            process.waitFor();
        }
    }

    /** A socket to the RFB port, once Xvnc listens; reads time out after 20 s. */
    Socket connect() throws Exception {
        // Retries every 100 ms until 20 s have passed, then rethrows the last connect failure.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(20000);
                return socket;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @Override
    public void close() {
        // Reverse order stops the X clients before Xvnc, which is always the first entry.
        for (int i = processes.size() - 1; i >= 0; i--) {
            processes.get(i).destroy();
            try {
                processes.get(i).waitFor();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on destroying the remaining processes.
                Thread.currentThread().interrupt();
            }
        }
    }
}
