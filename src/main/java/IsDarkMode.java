/*
 * Keeps the dark-mode flag in memory, writes it to the config file whenever it actually changes,
 * and then calls the one registered listener so the UI can recolor itself. The flag starts false,
 * so the listener has to be set before the first change it should see.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class IsDarkMode {
    private boolean darkMode = false;

    // Interface to notify UI about mode changes
    public interface DarkModeListener {
        void onDarkModeChanged(boolean isDark);
    }

    /**
     * Only one listener is held; a second setListener call replaces the first.
     */
    private DarkModeListener listener;

    public void setListener(DarkModeListener listener) {
        this.listener = listener;
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    /**
     * Overwrites the whole file with a one-key JSON object, so any other keys already in it are
     * lost; strings are quoted and other values are printed as is, e.g. key DarkMode with true
     * gives "DarkMode": true. Write failures are only printed.
     */
    private static void save(String path, String key, Object value) {
        // FileWriter does not create missing parent directories, so the config folder is made
        // first.
        new File(path).getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(path))) {
            writer.println("{");
            if (value instanceof String) {
                writer.printf("  \"%s\": \"%s\"%n", key, value);
            } else {
                writer.printf("  \"%s\": %s%n", key, value);
            }
            writer.println("}");
            System.out.println("Saved " + key + " to " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // saving data
    public void setDarkMode(boolean value) {
        // Setting the current value again neither writes the file nor notifies; the file is
        // written before the field changes.
        if (darkMode != value) {  // Only update if changed
            String configPath = "config/config.json"; // Define the config file path
            save(configPath, "DarkMode", value);
            darkMode = value;
            if (listener != null) {
                listener.onDarkModeChanged(darkMode); // Notify UI when mode changes
            }
        }
    }
}
