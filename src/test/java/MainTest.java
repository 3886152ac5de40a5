/*
 * Drives the panel's Swing window the way a user would: it types a server name into the menu's
 * first text field, clicks buttons by their text, and reads the menu's last label for the result.
 * The tests run in a fixed order and share state. That state is the components captured once in
 * startPanel, the folders made in test 3, and the alpha server process started there, which later
 * tests read logs from, send commands to and stop. Process-driven results are polled by waitFor.
 * The last test runs a second JVM, because it expects answering Yes to end the process.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The panel's jobs as a user does them in its window: run under a display (xvfb-run),
// in the scratch folder target/work, against the stand-in server that the build makes as target/server.jar.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    /**
     * Captured once by startPanel and reused by every test, so the window must stay open for the
     * whole run in this JVM.
     */
    static JFrame frame;
    static JPanel menu;
    static JPanel logs;
    static JTextField selector;
    static JLabel message;

    @BeforeAll
    static void startPanel() throws Exception {
        // The config is written before the panel starts, so the panel reads dark mode at startup,
        // which test 1 checks as DARK_GRAY.
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/config.json"), "{\n  \"DarkMode\": true\n}\n");
        frame = startMain();
        // Relies on the layout: the content pane's first child holds the menu card at index 0 and
        // the logs card at index 1.
        JPanel cards = (JPanel) frame.getContentPane().getComponent(0);
        menu = (JPanel) cards.getComponent(0);
        logs = (JPanel) cards.getComponent(1);
        // The first text field found depth-first in the menu is taken as the server-name field.
        selector = find(menu, JTextField.class, field -> true);
        message = (JLabel) menu.getComponent(menu.getComponentCount() - 1);
    }

    @Test
    @Order(1)
    void startOpensTheMenuWithTheSavedTheme() {
        assertTrue(frame.isShowing());
        // Starting the panel is expected to create both folders in the working directory.
        assertTrue(new File("servers").isDirectory() && new File("backups").isDirectory());
        assertEquals(Color.DARK_GRAY, menu.getBackground());
    }

    @Test
    @Order(2)
    void toggleDarkModeSavesAndRecolours() throws Exception {
        // Toggling twice restores the saved true value, so the later tests still see the dark
        // theme.
        press("", "Toggle Dark mode");
        assertEquals(false, Main.readConfig("config/config.json").get("DarkMode"));
        assertEquals(Color.LIGHT_GRAY, menu.getBackground());
        press("", "Toggle Dark mode");
        assertTrue(Files.readString(Path.of("config/config.json")).contains("\"DarkMode\": true"));
        assertEquals(true, Main.readConfig("config/config.json").get("DarkMode"));
        assertEquals(Color.DARK_GRAY, menu.getBackground());
    }

    @Test
    @Order(3)
    void startRunsTheServerOnce() throws Exception {
        Files.createDirectories(Path.of("servers/alpha"));
        Files.createDirectories(Path.of("servers/beta"));
        // Only alpha gets a jar, so beta exists as a folder whose start fails.
        Files.copy(Path.of("../server.jar"), Path.of("servers/alpha/server.jar"));
        assertEquals("Server does not exist", press("", "Start"));
        assertEquals("Server does not exist", press("nope", "Start"));
        assertEquals("Failed to start server", press("beta", "Start"), "beta has no server.jar");
        assertEquals("Running server", press("alpha", "Start"));
        // The second Start must not launch another process; test 8 waits for every child process
        // of this JVM to end.
        assertEquals("Server is already running", press("alpha", "Start"));
    }

    @Test
    @Order(4)
    void viewServersListsEachFolderWithItsStatus() throws Exception {
        press("", "View servers");
        // The list is filled asynchronously, so it is polled rather than read at once.
        waitFor(() -> Main.ServerArea.getText().contains("alpha: Running")
                && Main.ServerArea.getText().contains("beta: Not Running"), "the servers' status");
    }

    @Test
    @Order(5)
    void viewLogsShowsTheServersOutput() throws Exception {
        assertEquals("Server is not running or does not exist", press("beta", "View Logs"));
        press("", "View Logs");
        assertTrue(logs.isVisible(), "a blank name opens the logs too");
        // Exit switches back to the menu card, which the next assertion checks.
        SwingUtilities.invokeAndWait(() -> click(logs, "Exit"));
        assertTrue(menu.isVisible());
        press("alpha", "View Logs");
        assertTrue(logs.isVisible());
        waitFor(() -> Main.logArea.getText().contains("[Server] Started"), "the server's start in the log");
    }

    @Test
    @Order(6)
    void sendCommandReachesTheServer() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The first text field in the logs card is the command input.
            find(logs, JTextField.class, field -> true).setText("say hi");
            click(logs, "Send Command");
        });
        waitFor(() -> Main.logArea.getText().contains("> [CMD] say hi")
                && Main.logArea.getText().contains("Received command: say hi"), "the command and its answer in the log");
    }

    @Test
    @Order(7)
    void closeIsRefusedWhileAServerRuns() throws Exception {
        // Alpha is still running from test 3, so the dialog refuses to close.
        JOptionPane pane = close(frame);
        assertEquals("You cannot close the program while servers are running", pane.getMessage());
        answer(pane, "OK");
        assertTrue(frame.isDisplayable());
    }

    @Test
    @Order(8)
    void stopEndsTheServer() throws Exception {
        // Stop and Start run in one event-thread task, so Start is clicked before shutdown
        // finishes, while the panel still counts alpha as running.
        SwingUtilities.invokeAndWait(() -> {
            selector.setText("alpha");
            click(menu, "Stop");
            assertEquals("Stopped server", message.getText());
            click(menu, "Start");
            assertEquals("Server is already running", message.getText(), "it is still stopping");
        });
        // endsWith checks that the stop message is the last line written to the log.
        waitFor(() -> Main.logArea.getText().contains("> [Server] Stopping the server\n")
                && Main.logArea.getText().endsWith("> [INFO] Server stopped.\n"), "the server's last words in the log");
        // Alpha is the only process this JVM started, so no live children means it has exited.
        waitFor(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive), "the server's process to end");
        assertEquals("Server is already stopped", press("alpha", "Stop"));
        assertEquals("Server does not exist", press("nope", "Stop"));
        press("", "View servers");
        waitFor(() -> Main.ServerArea.getText().contains("alpha: Not Running"), "alpha listed as not running");
    }

    @Test
    @Order(9)
    void hourlyBackupCopiesChangedServersWhileEnabled() throws Exception {
        // Files.delete only succeeds on an empty folder. If the backup run did not make it again,
        // list() in backupCount would return null and fail.
        Files.delete(Path.of("backups"));
        // The dangling link makes copying beta fail.
        Path brokenLink = Files.createSymbolicLink(Path.of("servers/beta/world"), Path.of("missing")); // can't be copied
        assertEquals("Backups are enabled", press("", "Begin Backup/Stop Backup"));
        runHourlyBackup();
        // The count goes 2 after run 1 (alpha, plus beta's failed copy), 3 after run 2 (beta
        // retried, unchanged alpha skipped), and 4 once the link is gone. It reaches 5 when alpha
        // changes, and stays at 5 while backups are disabled.
        assertEquals(2, backupCount());
        assertTrue(new File("backups").listFiles((dir, name) -> name.startsWith("alpha_"))[0].toPath()
                .resolve("server.jar").toFile().isFile());
        Thread.sleep(1100); // backups are named by the second
        runHourlyBackup();
        assertEquals(3, backupCount(), "unchanged alpha is skipped, beta's failed backup is made again");
        Files.delete(brokenLink);
        Thread.sleep(1100);
        runHourlyBackup();
        assertEquals(4, backupCount());
        Files.writeString(Path.of("servers/alpha/world.txt"), "changed");
        // No sleep is needed here, since alpha's last backup was made several seconds earlier and
        // its name differs.
        runHourlyBackup();
        assertEquals(5, backupCount(), "a changed server is copied again");

        assertEquals("Backups are disabled", press("", "Begin Backup/Stop Backup"));
        Thread.sleep(1100);
        Files.writeString(Path.of("servers/beta/world.txt"), "changed");
        runHourlyBackup();
        assertEquals(5, backupCount());
    }

    @Test
    @Order(10)
    void openFileOpensTheServersFolder() throws Exception {
        assertEquals("Opened servers folder", press("", "Open File"));
        assertEquals("Opened alpha folder", press("alpha", "Open File"));
        assertEquals("Server does not exist", press("nope", "Open File"));
    }

    @Test
    @Order(11)
    void closeAsksAndNoKeepsThePanelOpen() throws Exception {
        JOptionPane pane = close(frame);
        assertTrue(pane.getMessage().toString().startsWith("Are you sure you want to exit?"));
        answer(pane, "No");
        assertTrue(frame.isDisplayable());
    }

    @Test
    @Order(12)
    void closeWithYesEndsTheProgram() throws Exception {
        // The child JVM uses the same classpath, with its output kept in a log file.
        // destroyForcibly in finally stops a child that never exits.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "MainTest$CloseWithYes")
                .redirectErrorStream(true).redirectOutput(new File("close-with-yes.log")).start();
        try {
            assertTrue(program.waitFor(60, TimeUnit.SECONDS), "the program should end after Yes");
        } finally {
            program.destroyForcibly();
        }
    }

    // Another program: starts the panel, closes its window and answers Yes.
    static class CloseWithYes {
        /**
         * The fresh JVM has no running servers, so closing shows the exit question.
         */
        public static void main(String[] args) throws Exception {
            answer(close(startMain()), "Yes");
        }
    }

    /**
     * Takes the first JFrame that AWT knows of, expected to be the panel's only window.
     */
    static JFrame startMain() {
        Main.main(new String[0]);
        for (Frame open : Frame.getFrames()) {
            if (open instanceof JFrame) return (JFrame) open;
        }
        throw new AssertionError("no window");
    }

    /**
     * The label is read after invokeAndWait returns, so it reflects only what the click set
     * synchronously.
     */
    static String press(String serverName, String buttonText) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            selector.setText(serverName);
            click(menu, buttonText);
        });
        return message.getText();
    }

    // Closes the window as its close button does, and returns the dialog that it answers with.
    static JOptionPane close(JFrame window) throws InterruptedException {
        // Posting WINDOW_CLOSING runs the frame's own close handling. It is posted rather than
        // dispatched directly, so a modal dialog cannot block this thread.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        // A one-element array lets the lambda hand back the pane it finds.
        JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            for (Window open : Window.getWindows()) {
                if (open instanceof JDialog && open.isShowing()) pane[0] = find((JDialog) open, JOptionPane.class, p -> true);
            }
            return pane[0] != null;
        }, "a dialog");
        return pane[0];
    }

    static void answer(JOptionPane pane, String buttonText) throws Exception {
        SwingUtilities.invokeAndWait(() -> click(pane, buttonText));
    }

    static void click(Container root, String buttonText) {
        // doClick(0) fires the action with no press delay. If no button has this text, find
        // returns null and this throws.
        find(root, JButton.class, button -> button.getText().equals(buttonText)).doClick(0);
    }

    static void runHourlyBackup() throws Exception {
        // Calls the private scheduled task by reflection, instead of waiting for its hourly timer.
        Method task = ServerManager.class.getDeclaredMethod("performScheduledBackups");
        task.setAccessible(true);
        task.invoke(Main.manager);
    }

    static int backupCount() {
        return new File("backups").list().length;
    }

    /**
     * Searches depth-first, testing each component before its children. It returns the first
     * match, or null if none is found.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls up to 200 times at 100 ms, about 20 seconds, and then asserts one final check.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), "waited for " + what);
    }
}
