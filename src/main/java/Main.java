/*
 * Builds the Swing control panel: one frame whose card layout switches between a menu, a log view
 * and a server-status view, all backed by one shared ServerManager. Menu buttons read the typed
 * server name, store it in CSN and ask the manager to start, stop, open or show logs; the log
 * view's Send button later reads CSN back, so commands go to whichever name was last used on the
 * menu. At startup the folders are created, the frame is built and shown, the dark-mode listener
 * is attached, and only then is the saved theme read, so a saved true reaches the listener.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class Main {

    /**
     * Static so the button listeners in every panel can switch cards; both are set in main before
     * any panel is built.
     */
    private static CardLayout cardLayout;
    private static JPanel cardPanel;
    static final ServerManager manager = new ServerManager();
    /**
     * The single log area shared by every server; the manager is told to write into it when the
     * log view opens.
     */
    static final JTextArea logArea = new JTextArea(); // Display logs
    static final JTextArea ServerArea = new JTextArea(); // Text area for server status
    /**
     * Last server name used by a menu button; the Send Command button on the log view reads it
     * instead of the text field.
     */
    static final CurrentServerName CSN = new CurrentServerName();
    static final IsDarkMode IsDarkMode = new IsDarkMode();
    static final ThemeHandler themeHandler = new ThemeHandler();

    ////////////////////
    //UI and main stuff
    ////////////////////
    public static void main(String[] args) {
        createFolders();
        JFrame frame = new JFrame("Minecraft Server Control Panel");
        // Prevent default close behavior
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Add a custom window listener to handle the close event
        frame.addWindowListener(new WindowAdapter() {
            //overwrites the standard close button
            @Override
            public void windowClosing(WindowEvent e) {
                // getAllServerNames holds every name started this session, stopped ones included,
                // so each is checked for a live process.
                boolean isAnyServerRunning = false;
                for (String server : manager.getAllServerNames()){
                    if (manager.isRunning(server)){
                        isAnyServerRunning = true;
                        break;
                    }
                }
                if (isAnyServerRunning){
                    JOptionPane.showMessageDialog(frame,
                            "You cannot close the program while servers are running",
                            "Warning", JOptionPane.WARNING_MESSAGE);
                }else {
                    // A null parent shows the dialog centered on the screen rather than over the
                    // frame.
                    int result = JOptionPane.showConfirmDialog(
                            null,
                            "Are you sure you want to exit? Closing this tab will reset backup data",
                            "Close",
                            JOptionPane.YES_NO_OPTION  // Options: YES and NO
                    );
                    // Perform an action based on user response
                    if (result == JOptionPane.YES_OPTION) {
                        frame.dispose(); // Close the frame
                        // The backup scheduler inside ServerManager runs on a non-daemon pool
                        // thread, so disposing the frame alone would leave the JVM running.
                        System.exit(0); // End the backup scheduler's thread too
                    }
                }
            }
        });
        frame.setSize(650, 450);
        // Below this size the vertically stacked menu buttons and labels no longer fit.
        frame.setMinimumSize(new Dimension(600, 400)); // Ensure layout stability
        frame.setLocationRelativeTo(null);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        // The string names are the keys later passed to cardLayout.show; the first card added is
        // the one shown initially.
        cardPanel.add(createMenuPanel(), "menu");
        cardPanel.add(createLogsPanel(), "logs");
        cardPanel.add(createServersPanel(), "servers");

        frame.add(cardPanel);
        frame.setVisible(true);
        // The icon path is resolved against the working directory, like the servers, backups and
        // config folders.
        ImageIcon icon = new ImageIcon("image_icon.png");
        frame.setIconImage(icon.getImage());

        // Set listener to apply dark mode when changed
        IsDarkMode.setListener(isDark -> ThemeHandler.toggleDarkMode(frame, isDark));

        // Apply the initial dark mode setting
        SetDarkMode();
    }

    public static JPanel createMenuPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20)); // Add padding

        // Title Label (Centered)
        JLabel titleLabel = new JLabel("Menu", SwingConstants.CENTER);
        titleLabel.setFont(new Font("Arial", Font.BOLD, 20));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT); // Center in layout

        // Server Selector (Centered and fixed height)
        JLabel selectedServerLabel = new JLabel("Selected Server:");
        selectedServerLabel.setAlignmentX(Component.CENTER_ALIGNMENT); // Center in layout

        JTextField serverSelector = new JTextField(15); // Limit width to avoid stretching
        // BoxLayout stretches components to their maximum size, so capping it at the preferred
        // size keeps the field about 15 columns wide.
        serverSelector.setMaximumSize(serverSelector.getPreferredSize()); // Fixed size
        serverSelector.setAlignmentX(Component.CENTER_ALIGNMENT); // Align with labels

        // Buttons (Centered & Same Width)
        JButton startButton = new JButton("Start");
        JButton stopButton = new JButton("Stop");
        JButton viewLogsButton = new JButton("View Logs");
        JButton viewServersButton = new JButton("View servers");
        JButton toggleBackup = new JButton("Begin Backup/Stop Backup");
        JButton openFolderButton = new JButton("Open File");
        JLabel errorLabel = new JLabel("");
        JButton toggleDarkMode = new JButton("Toggle Dark mode");
        // Initially Error text
        errorLabel.setFont(new Font("Arial", Font.BOLD, 24)); // Bigger font size
        errorLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Array order is also the top-to-bottom order in which the buttons are added further down.
        JButton[] buttons = {startButton, stopButton, viewLogsButton,viewServersButton,toggleBackup,openFolderButton,toggleDarkMode};
        JLabel[] lables = {titleLabel, errorLabel, selectedServerLabel};

        //set alignment
        for (JButton button : buttons) {
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
        }
        // Toggle Dark Mode Button
        toggleDarkMode.addActionListener((e -> {
            // IsDarkMode persists the flipped value and then calls the listener set in main, which
            // recolors the whole frame.
            IsDarkMode.setDarkMode(!IsDarkMode.isDarkMode());
        }));

        //send to list of server backups to manager(this code does NOT start backups)
        toggleBackup.addActionListener(e -> {
            // The label reports the new state; false is also returned, without changing anything,
            // when the servers folder is missing.
            boolean state = manager.toggleBackupForAll();
            if (state){
                errorLabel.setText("Backups are enabled");
            }else {
                errorLabel.setText("Backups are disabled");
            }
        });
        //Button behavior when clicked
        startButton.addActionListener(e -> {
            String serverName = serverSelector.getText();
            CSN.set(serverName);
            // An empty name resolves to the servers folder itself, which exists, so the inner
            // isEmpty check is what reports it as missing.
            if(manager.serverFolderExists(serverName)) {
                if (!serverName.isEmpty()){
                    if (!manager.isRunning(serverName)) {
                        // The manager looks for server.jar inside this folder and runs it with the
                        // folder as working directory.
                        if (manager.startServer(new File("servers/"+serverName), serverName)) {
                            errorLabel.setText("Running server");
                        } else {
                            errorLabel.setText("Failed to start server");
                        }
                    } else {
                        errorLabel.setText("Server is already running");
                    }
                }else {
                    errorLabel.setText("Server does not exist");
                }
            }
            else {
                errorLabel.setText("Server does not exist");
            }

        });

        stopButton.addActionListener(e -> {
            String serverName = serverSelector.getText();
            CSN.set(serverName);
            // An empty name passes the folder check and is never running, so it ends in the
            // already-stopped message.
            if(!manager.serverFolderExists(serverName)){
                errorLabel.setText("Server does not exist");
            } else if (manager.isRunning(serverName)) {
                // stopServer only sends the stop console command; the status stays running until
                // the process closes its output, so the server list may still show it as running
                // for a while.
                manager.stopServer(serverName);
                errorLabel.setText("Stopped server");
            } else {
                errorLabel.setText("Server is already stopped");
            }

        });

        viewLogsButton.addActionListener(e -> {
            String serverName = serverSelector.getText();
            CSN.set(serverName);
            // Evaluated as (running & exists) || empty, with & evaluating both calls; an empty
            // name opens the log view too, which then stays blank because no instance has that
            // name.
            if (manager.isRunning(serverName) & manager.serverFolderExists(serverName) || serverName.equals("")){
                cardLayout.show(cardPanel, "logs");//Navigate to log screen
                // Cleared first so the previous server's text is not shown while the replay queued
                // by the manager is still pending on the event thread.
                logArea.setText("");
                // Both calls point the instance at logArea and replay its buffer; changeLogOutput
                // does so even for a stopped instance.
                manager.getLogs(serverName,logArea); // Show its logs
                manager.changeLogOutput(serverName, logArea);
                errorLabel.setText("");
            }else {
                errorLabel.setText("Server is not running or does not exist");
            }
        });

        viewServersButton.addActionListener(e -> {
            cardLayout.show(cardPanel, "servers");
            // The status text is rebuilt from the folder listing only when this button is pressed,
            // not while the view stays open.
            manager.updateServerStatus(ServerArea);
        });

        openFolderButton.addActionListener(e -> {
            String serverName = serverSelector.getText();
            CSN.set(serverName);
            if(!manager.serverFolderExists(serverName)) {
                errorLabel.setText("Server does not exist");
            }else {
                manager.openServerFolder(serverName);
                // An empty name passed the folder check because it resolves to the servers folder,
                // which the manager then opens.
                if (serverName.equals("")) {
                    errorLabel.setText("Opened servers folder");
                }else {
                    errorLabel.setText("Opened " + serverName + " folder");
                }
            }
        });



        // Add components to panel with spacing
        panel.add(titleLabel);
        panel.add(Box.createRigidArea(new Dimension(0, 15))); // Space
        panel.add(selectedServerLabel);
        panel.add(serverSelector);
        panel.add(Box.createRigidArea(new Dimension(0, 10))); // Space

        for (JButton button : buttons) {
            panel.add(button);
            panel.add(Box.createRigidArea(new Dimension(0, 5))); // Space between buttons
        }

        //add error label
        panel.add(errorLabel);
        return panel;
    }

    /**
     * Builds the log card: the shared read-only log area in a scroll pane plus a command field
     * with Send and Exit buttons.
     */
    private static JPanel createLogsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        logArea.setFont(new Font("Arial", Font.BOLD, 12));
        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(true);
        logArea.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(logArea);

        JTextField consoleText = new JTextField(30);

        JPanel buttonPanel = new JPanel();
        JButton exitButton = new JButton("Exit");
        JButton sendButton = new JButton("Send Command");

        exitButton.addActionListener(e -> cardLayout.show(cardPanel, "menu")); // When presses change to menu
        // The target is CSN at click time, not the menu field's current text; the manager ignores
        // the command when that server is not running, and the field is not cleared after sending.
        sendButton.addActionListener(e -> manager.sendCommand(CSN.get(),consoleText.getText()));

        buttonPanel.add(consoleText);
        buttonPanel.add(sendButton);
        buttonPanel.add(exitButton);

        panel.add(logScrollPane, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    private static JPanel createServersPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // Configures the shared status area in the same way as the log area, with a larger font
        // for the short per-server lines.
        ServerArea.setFont(new Font("Arial", Font.BOLD, 24));
        ServerArea.setLineWrap(true);
        ServerArea.setWrapStyleWord(true);
        ServerArea.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(ServerArea);

        JPanel buttonPanel = new JPanel();
        JButton exitButton = new JButton("Exit");

        exitButton.addActionListener(e -> cardLayout.show(cardPanel, "menu")); // When presses change to menu
        buttonPanel.add(exitButton);

        panel.add(logScrollPane, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    ///////////////////////////////
    //end of UI and main stuff
    //////////////////////////////

    /////////////////////////////////
    //startup
    /////////////////////////////////

    private static void createFolders() {
        // Both paths are relative to the working directory; ServerManager builds its server and
        // backup paths the same way.
        File servers = new File("servers");
        File backups = new File("backups");
        if (!servers.exists()) {
            boolean created = servers.mkdirs();
            System.out.println(created ? "Created servers folder." : "Failed to create servers folder.");
        }

        if (!backups.exists()) {
            boolean created = backups.mkdirs();
            System.out.println(created ? "Created backups folder." : "Failed to create backups folder.");
        }

        System.out.println("Setup complete!");
    }

    /**
     * Minimal line-based reader for flat JSON like the file IsDarkMode writes: one "key": value
     * pair per line, brace lines and blank lines skipped. A missing or unreadable file is printed
     * and yields an empty map.
     */
    public static Map<String, Object> readConfig(String path) {
        Map<String, Object> config = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("{") && !line.startsWith("}") && !line.isEmpty()) {
                    // Quotes and commas are removed before splitting, e.g. "DarkMode": true,
                    // becomes DarkMode: true and splits into DarkMode and true.
                    String[] parts = line.replace("\"", "").replace(",", "").split(":");
                    // A value that itself contains a colon splits into more than two parts and the
                    // whole line is skipped.
                    if (parts.length == 2) {
                        String key = parts[0].trim();
                        String valueStr = parts[1].trim();
                        Object value;
                        if (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false")) {
                            value = Boolean.parseBoolean(valueStr);
                        } else {
                            try {
                                // Numbers come back as Double, so 5 is stored as 5.0.
                                value = Double.parseDouble(valueStr); // Handle numbers
                            } catch (NumberFormatException e) {
                                value = valueStr; // Keep as String if not a number
                            }
                        }
                        config.put(key, value);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return config;
    }

    private static void SetDarkMode(){
        String path = "config/config.json";
        // Boolean.TRUE.equals makes a missing key, an empty map or a non-boolean value count as
        // false; false equals the initial flag, so setDarkMode then neither writes the file nor
        // calls the listener, and the default look stays.
        boolean DarkMode = Boolean.TRUE.equals(readConfig(path).get("DarkMode"));
        IsDarkMode.setDarkMode(DarkMode);
    }
}
