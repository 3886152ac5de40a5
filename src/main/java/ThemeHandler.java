/*
 * Recolors a whole Swing component tree for dark or light mode. toggleDarkMode picks one color per
 * component kind and applyColors walks the tree depth-first from the given root, coloring each
 * component by its type and then recursing into its children. Light mode takes button colors from
 * the look-and-feel defaults in UIManager but uses fixed grays, black and white everywhere else.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class ThemeHandler {
    public static void toggleDarkMode(Component rootComponent, boolean isDark) {
        Color backgroundColor = isDark ? Color.DARK_GRAY : Color.LIGHT_GRAY;
        // UIManager supplies the current look-and-feel button colors so light-mode buttons return
        // to their default appearance.
        Color buttonColor = isDark ? Color.GRAY : UIManager.getColor("Button.background");
        Color buttonTextColor = isDark ? Color.WHITE : UIManager.getColor("Button.foreground");
        Color labelColor = isDark ? Color.WHITE : Color.BLACK;
        Color textComponentBackground = isDark ? Color.BLACK : Color.WHITE;
        Color textComponentText = isDark ? Color.WHITE : Color.BLACK;
        Color scrollPaneBackground = isDark ? Color.DARK_GRAY : Color.LIGHT_GRAY;

        applyColors(rootComponent, backgroundColor, buttonColor, buttonTextColor, labelColor,
                textComponentBackground, textComponentText, scrollPaneBackground);
    }

    private static void applyColors(Component component, Color panelBg, Color buttonBg, Color buttonText, Color labelColor,
                                    Color textComponentBg, Color textComponentText, Color scrollPaneBg) {
        // The checks are exclusive and the first matching type wins; components of any other type
        // are not recolored but are still walked below.
        if (component instanceof JPanel) {
            component.setBackground(panelBg);
        } else if (component instanceof JButton) {
            JButton button = (JButton) component;
            button.setBackground(buttonBg);
            button.setForeground(buttonText);
            // Hides the focus outline, which would otherwise be drawn over the recolored button.
            button.setFocusPainted(false);
        } else if (component instanceof JLabel) {
            component.setForeground(labelColor);
        } else if (component instanceof JTextField || component instanceof JTextArea) {
            component.setBackground(textComponentBg);
            component.setForeground(textComponentText);
            // The caret takes the text color so it stays visible on the dark background.
            if (component instanceof JTextArea) {
                ((JTextArea) component).setCaretColor(textComponentText);
            }
        } else if (component instanceof JScrollPane) {
            ((JScrollPane) component).getViewport().setBackground(scrollPaneBg);
        }

        // Every Swing component is a Container, so the walk goes into all children, including
        // those inside buttons and scroll panes.
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyColors(child, panelBg, buttonBg, buttonText, labelColor, textComponentBg, textComponentText, scrollPaneBg);
            }
        }
    }
}
