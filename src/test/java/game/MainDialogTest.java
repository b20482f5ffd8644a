/*
 * Tests the start-up dialog, whose constructor blocks until the dialog closes, so it is built on a
 * pool thread and the shown window is found through Window.getWindows. Its components are gathered
 * depth first, the first two text fields are filled and buttons are clicked by their labels, all
 * on the Swing event thread. Rejected input must leave the dialog open with red fields; accepted
 * input closes it and the future yields the chosen values.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainDialogTest {

    private CompletableFuture<MainDialog> dialog;
    private final List<Component> parts = new ArrayList<>();

    /** Opens the dialog, which blocks its thread while shown, and collects its components. */
    private void open() throws Exception {
        // The future completes only when the dialog closes, so isDone tells whether it is still
        // open.
        dialog = CompletableFuture.supplyAsync(MainDialog::new);
        MainDialog shown = null;
        // Waits up to 100 × 50 ms; if no dialog shows, shown stays null and the next call throws.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof MainDialog && w.isShowing()) shown = (MainDialog) w;
            }
        }
        parts.clear();
        collect(shown.getContentPane());
    }

    private void collect(Container c) {
        for (Component child : c.getComponents()) {
            parts.add(child);
            if (child instanceof Container) collect((Container) child);
        }
    }

    private JTextField field(int index) {
        // The index counts text fields in depth-first order, so 0 is the first field gathered.
        return (JTextField) parts.stream().filter(p -> p instanceof JTextField).toArray()[index];
    }

    private void click(String text) throws Exception {
        // Every button whose label matches exactly is clicked.
        SwingUtilities.invokeAndWait(() -> parts.stream()
                .filter(p -> p instanceof AbstractButton && ((AbstractButton) p).getText().equals(text))
                .forEach(p -> ((AbstractButton) p).doClick()));
    }

    private void start(String first, String second) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            field(0).setText(first);
            field(1).setText(second);
        });
        click("Start");
    }

    @Test
    void clientModeChecksNicknameAndIp() throws Exception {
        open();
        start("a", "abc");
        // Leaves the dialog time to close in case it wrongly accepted the input.
        Thread.sleep(300);
        assertFalse(dialog.isDone());
        assertEquals(Color.RED, field(0).getBackground());
        assertEquals(Color.RED, field(1).getBackground());

        start("bob_1", "127.0.0.1");
        MainDialog md = dialog.get(5, TimeUnit.SECONDS);
        assertFalse(md.isServer());
        assertEquals("bob_1", md.getPlayerName());
        assertEquals("127.0.0.1", md.getIP());
    }

    @Test
    void serverModeTakesTheNumberOfLives() throws Exception {
        open();
        // In server mode the first field takes the number of lives, so "x" is rejected and "3" is
        // accepted.
        click("Host Server (Server mode)");
        start("x", "");
        Thread.sleep(300);
        assertFalse(dialog.isDone());
        assertEquals(Color.RED, field(0).getBackground());

        start("3", "");
        MainDialog md = dialog.get(5, TimeUnit.SECONDS);
        assertTrue(md.isServer());
        assertEquals(3, md.getNumLives());
    }
}
