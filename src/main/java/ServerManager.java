/*
 * Runs server jars as child processes, one per folder under servers, and keeps per-name state: the
 * process, a writer to its console, a log buffer and an optional text area. A reader thread per
 * process appends each output line to the buffer, mirrors it into the area through the Swing event
 * thread, and marks the instance stopped when the output ends. A single-thread scheduler started
 * in the constructor checks hourly for servers with backups switched on and copies any whose files
 * changed into a timestamped folder under backups.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

//JSON config
//{"DarkMode": false }

public class ServerManager {



    /**
     * running is volatile because the log thread clears it while the event thread reads it; the
     * StringBuffer is synchronized because both threads append to it.
     */
    private static class ServerInstance {
        Process process;
        BufferedWriter input;
        JTextArea logArea; // Reference to display logs
        Thread logThread;
        volatile boolean running = false;
        StringBuffer logBuffer = new StringBuffer();
    }

    /**
     * Entries are never removed; a stopped instance stays here until a later start under the same
     * name replaces it.
     */
    private Map<String, ServerInstance> servers = new HashMap<>();

    // Start the server
    public boolean startServer(File jarDirectory, String serverName) {
        // A stopped entry does not block a restart; it is overwritten by the new instance below.
        if (servers.containsKey(serverName) && servers.get(serverName).running) {
            System.out.println("[INFO] Server already running: " + serverName);
            return false;
        }

        File jarFile = new File(jarDirectory, "server.jar");
        if (!jarFile.exists()) {
            System.out.println("[ERROR] server.jar not found in " + jarDirectory.getAbsolutePath());
            return false;
        }

        try {
            // Fixed heap of 1 GB initial and 2 GB maximum; nogui keeps the server on its console
            // so its output can be read and commands written.
            List<String> command = Arrays.asList(
                    "java", "-Xmx2G", "-Xms1G", "-jar", jarFile.getAbsolutePath(), "nogui"
            );

            ProcessBuilder pb = new ProcessBuilder(command);
            // The server writes its world and config files relative to its working directory, so
            // each runs inside its own folder.
            pb.directory(jarDirectory);
            // Merging stderr into stdout lets the single reader thread capture error output too.
            pb.redirectErrorStream(true);

            Process process = pb.start();

            BufferedWriter input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

            ServerInstance instance = new ServerInstance();
            instance.process = process;
            instance.input = input;
            instance.running = true;

            // Registered before the reader starts so isRunning and sendCommand see the instance as
            // soon as this returns.
            servers.put(serverName, instance);
            instance.logThread = new Thread(() -> readLogs(instance)); // Read its output from the start
            instance.logThread.start();

            System.out.println("[INFO] Server started: " + serverName);
            return true;

        } catch (IOException e) {
            System.out.println("[ERROR] Failed to start server: " + e.getMessage());
            return false;
        }
    }

    // Stop the server
    public void stopServer(String serverName) {
        ServerInstance instance = servers.get(serverName);
        if (instance != null && instance.running) {
            // Sends the server's own stop command; running is cleared by readLogs only after the
            // process's output closes.
            sendCommand(serverName, "stop");
            // readLogs marks it stopped once it has exited
        }
    }

    // Send command to server
    public void sendCommand(String serverName, String command) {
        ServerInstance instance = servers.get(serverName);
        if (instance != null && instance.running) {
            try {
                // The trailing newline ends the console line and flush pushes it out of the
                // BufferedWriter; without flush the command could sit in the buffer.
                instance.input.write(command + "\n");
                instance.input.flush();
                appendLog(instance, "[CMD] " + command);
            } catch (IOException e) {
                appendLog(instance, "[ERROR] Failed to send command: " + e.getMessage());
            }
        }
    }

    // Assign logs to text area (the thread that captures them starts with the server)
    public void getLogs(String serverName, JTextArea logArea) {
        ServerInstance instance = servers.get(serverName);
        // Only a running instance gets the area here; changeLogOutput below does the same without
        // that check.
        if (instance != null && instance.running) {
            instance.logArea = logArea;
            SwingUtilities.invokeLater(() -> logArea.setText(instance.logBuffer.toString()));
        }
    }

    public void changeLogOutput(String serverName, JTextArea logArea){
        ServerInstance instance = servers.get(serverName);
        // Whatever area is set last receives all further lines from this instance.
        if (instance != null){
            instance.logArea = logArea;
            SwingUtilities.invokeLater(() -> logArea.setText(instance.logBuffer.toString()));
        }
    }

    // Check if server is running
    public boolean isRunning(String serverName) {
        ServerInstance instance = servers.get(serverName);
        return instance != null && instance.running;
    }

    //Check if server folder exists
    public boolean serverFolderExists(String serverName){
        // An empty name gives servers/, the servers folder itself, so this returns true for it.
        File check_server_folder = new File("servers/" + serverName);
        if (check_server_folder.exists() && check_server_folder.isDirectory()){
            return true;
        }else {
            return false;
        }
    }
    // Log reading thread
    private void readLogs(ServerInstance instance) {
        // readLine returns null once the process closes its output, normally when it exits, which
        // ends the loop.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(instance.process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                appendLog(instance, line);
            }
        } catch (IOException e) {
            appendLog(instance, "[ERROR] Log reading failed: " + e.getMessage());
        } finally {
            // In finally so the instance is marked stopped after both a normal end and a read
            // error.
            instance.running = false;
            appendLog(instance, "[INFO] Server stopped.");
        }
    }

    // Append logs to buffer and update log area
    private void appendLog(ServerInstance instance, String logLine) {
        if (instance == null) return;

        // Every line, including command echoes and errors, gets the same prefix.
        String formattedLog = "> " + logLine;
        instance.logBuffer.append(formattedLog).append("\n");

        // Once an area is set, lines stop going to the console.
        if (instance.logArea != null) {
            SwingUtilities.invokeLater(() -> {
                // The whole buffer is copied into the area for every line, so each update costs
                // more as the log grows.
                instance.logArea.setText(instance.logBuffer.toString());
                instance.logArea.setCaretPosition(instance.logArea.getDocument().getLength()); // Auto-scroll to the latest log
            });
        } else {
            System.out.println(formattedLog); // Print to console
        }
    }

    // get all names
    public Set<String> getAllServerNames(){
        // A copy, so the caller can iterate while startServer adds entries.
        return new HashSet<>(servers.keySet());
    }

    // Get all server names and their running status
    public void updateServerStatus(JTextArea textArea) {
        File serversFolder = new File("servers");
        // With no servers folder the text area is left unchanged.
        if (!serversFolder.exists() || !serversFolder.isDirectory()) return;

        StringBuilder statusList = new StringBuilder();
        // listFiles returns null on an I/O error, which leaves the list empty.
        File[] serverFolders = serversFolder.listFiles(File::isDirectory);
        if (serverFolders != null) {
            for (File folder : serverFolders) {
                String name = folder.getName();
                boolean running = isRunning(name);
                statusList.append(name)
                        .append(": ")
                        .append(running ? "Running" : "Not Running")
                        .append("\n");
            }
        }

        SwingUtilities.invokeLater(() -> textArea.setText(statusList.toString()));
    }

    public void openServerFolder(String serverName) {
        File folder = new File("servers/" + serverName);

        if (!folder.exists() || !folder.isDirectory()) {
            JOptionPane.showMessageDialog(null, "Server folder not found:\n" + folder.getAbsolutePath(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Run in a separate thread
        new Thread(() -> {
            // Runs off the event thread so launching the file browser cannot freeze the UI; errors
            // are shown back on the event thread.
            try {
                // The OS name picks the opener: explorer.exe for Windows, open for macOS,
                // otherwise xdg-open.
                String os = System.getProperty("os.name").toLowerCase();
                ProcessBuilder pb;

                if (os.contains("win")) {
                    pb = new ProcessBuilder("explorer.exe", folder.getAbsolutePath());
                } else if (os.contains("mac")) {
                    pb = new ProcessBuilder("open", folder.getAbsolutePath());
                } else {
                    pb = new ProcessBuilder("xdg-open", folder.getAbsolutePath());
                }

                pb.start();
                System.out.println("[INFO] Opened folder: " + folder.getAbsolutePath());

            } catch (IOException ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(
                                null,
                                "Failed to open folder:\n" + ex.getMessage(),
                                "Error",
                                JOptionPane.ERROR_MESSAGE
                        ));
            } catch (Exception ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(
                                null,
                                "Unexpected error: " + ex.getMessage(),
                                "Error",
                                JOptionPane.ERROR_MESSAGE
                        ));
            }
        }).start();
    }


    ////////////////////////////////////////
    //backup code
    ////////////////////////////////////////
    private final Map<String, Boolean> backupEnabled = new ConcurrentHashMap<>();
    /**
     * Folder modification times recorded at the last successful backup; only the scheduler thread
     * reads or writes it, while backupEnabled is a concurrent map because the event thread writes
     * it as the scheduler iterates.
     */
    private final Map<String, Long> lastModified = new HashMap<>();
    /**
     * One thread, so scheduled backup runs never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * The first backup check runs one hour after construction, then every hour.
     */
    public ServerManager() {

        // Start the backup scheduler to run every hour
        scheduler.scheduleAtFixedRate(this::performScheduledBackups, 1, 1, TimeUnit.HOURS);
    }

    public boolean toggleBackupForAll() {
        // Turns everything on when no entry is enabled, e.g. an empty map gives true, and off when
        // at least one is; folders created later are only included on the next toggle.
        boolean enable = !backupEnabled.values().stream().anyMatch(enabled -> enabled); // Toggle all servers
        File serversDir = new File("servers");

        // Returns false without changing any entry when the servers folder is missing.
        if (!serversDir.exists() || !serversDir.isDirectory()) return false;

        File[] serverFolders = serversDir.listFiles(File::isDirectory);
        if (serverFolders != null) {
            for (File folder : serverFolders) {
                backupEnabled.put(folder.getName(), enable);
            }
        }

        System.out.println("Backups for all servers are now " + (enable ? "ENABLED" : "DISABLED"));
        return enable;
    }

    private void performScheduledBackups() {
        // A folder removed since the toggle is skipped but keeps its entry.
        for (String serverName : backupEnabled.keySet()) {
            if (backupEnabled.get(serverName)) {
                File serverDir = new File("servers/" + serverName);
                if (!serverDir.exists()) continue;

                long lastModifiedTime = getFolderLastModified(serverDir);
                // Backs up only when the newest time differs from the recorded one, which defaults
                // to 0, so the first check backs up any folder with a nonzero time; the time is
                // recorded only on success, so a failed copy is retried next hour.
                if (lastModifiedTime != lastModified.getOrDefault(serverName, 0L) && createBackup(serverDir, serverName)) {
                    lastModified.put(serverName, lastModifiedTime);
                }
            }
        }
    }

    private long getFolderLastModified(File directory) {
        // The result is the largest modification time of the folder itself and every file and
        // subfolder below it.
        long lastModified = directory.lastModified();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    long subFolderModified = getFolderLastModified(file);
                    if (subFolderModified > lastModified) {
                        lastModified = subFolderModified;
                    }
                } else if (file.lastModified() > lastModified) {
                    lastModified = file.lastModified();
                }
            }
        }
        return lastModified;
    }

    private boolean createBackup(File serverDir, String serverName) {
        // Second resolution, e.g. server survival gets backups/survival_ followed by the date and
        // time as yyyy-MM-dd_HH-mm-ss.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File backupDir = new File("backups/" + serverName + "_" + timestamp);

        try {
            copyFolder(serverDir.toPath(), backupDir.toPath());
            System.out.println("Backup created for " + serverName + " at " + backupDir.getPath());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void copyFolder(Path source, Path target) throws IOException {
        // A lambda cannot throw a checked exception, so a failure is stored here and the walk goes
        // on copying the remaining files; the last one stored is rethrown.
        IOException[] failure = new IOException[1];
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits a directory before its contents, so each destination folder exists
            // before its files are copied into it.
            files.forEach(src -> {
                try {
                    Path dest = target.resolve(source.relativize(src));
                    if (Files.isDirectory(src)) {
                        // Files.copy does not create missing parent directories, which is why each
                        // directory entry is created here.
                        if (!Files.exists(dest)) Files.createDirectories(dest);
                    } else {
                        Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    failure[0] = e;
                }
            });
        }
        if (failure[0] != null) throw failure[0]; // An incomplete backup is not a backup
    }

}
