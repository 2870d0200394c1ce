/*
 * Opens a CalvoRaApp frame on the Swing event thread and checks it by walking its component tree.
 * Each test points jpackage.app-path into a fresh temporary folder, so output_names.json and
 * last_patch.txt are read from and written to that folder only. Sends are checked through stdout,
 * where the usb4java stub prints every bulk write, and through the status label. waitFor polls
 * that label because the outcome arrives after the click returns. Setting unitor.unplugged makes
 * the stub list no device, and tearDown clears it again.
 */
package de.calvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalvoRaAppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CalvoRaApp frame;
    private JLabel statusLabel;

    @After
    public void tearDown() throws Exception {
        // Cleared after every test so a simulated unplugged device cannot leak into the next test.
        System.clearProperty("unitor.unplugged");
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    public void startShowsMatrixOutputNamesAndLastPatch() throws Exception {
        Path dir = folder.newFolder().toPath();
        // Keys 1, 2 and 12 set names, "3" is blank so header 3 keeps its number, and 41 and "abc"
        // match no output.
        Files.writeString(dir.resolve("output_names.json"),
                "{\"1\": \"Keyboard Links\", \"2\": \"<b>&\", \"3\": \"  \", \"12\": \"Drums\", \"41\": \"x\", \"abc\": \"y\"}");
        Files.writeString(dir.resolve("last_patch.txt"), "7");
        open(dir);
        assertEquals("Unitor8 / AMT8 Patchbay", frame.getTitle());
        // 8 rows by 40 output columns gives 320 boxes, stored row by row, so box index = row * 40
        // + column.
        assertEquals(8 * 40, find(frame, JCheckBox.class).size());
        List<JLabel> headers = headers();
        assertEquals(40, headers.size());
        // The header shows only the first word of the name, while the tooltip keeps the full name.
        assertTrue(headers.get(0).getText().endsWith("<br>Keyboard</div></html>"));
        assertEquals("Keyboard Links", headers.get(0).getToolTipText());
        // The name goes into HTML, so it must be escaped.
        assertTrue(headers.get(1).getText().endsWith("<br>&lt;b&gt;&amp;</div></html>"));
        assertTrue(headers.get(2).getText().endsWith("<br>3</div></html>"));
        assertTrue(headers.get(11).getText().endsWith("<br>Drums</div></html>"));
        // The spinner starts at the patch stored in last_patch.txt.
        assertEquals(7, find(frame, JSpinner.class).get(0).getValue());

        // unreadable names and a patch outside 1-32 fall back to the numbers and patch 1
        SwingUtilities.invokeAndWait(frame::dispose);
        dir = folder.newFolder().toPath();
        Files.writeString(dir.resolve("output_names.json"), "{not json");
        Files.writeString(dir.resolve("last_patch.txt"), "33");
        open(dir);
        headers = headers();
        for (int out = 0; out < 40; out++) {
            assertTrue(headers.get(out).getText().endsWith("<br>" + (out + 1) + "</div></html>"));
        }
        assertEquals(1, find(frame, JSpinner.class).get(0).getValue());
    }

    @Test
    public void sendWritesAllBoxesSelectsPatchAndRemembersIt() throws Exception {
        Path dir = folder.newFolder().toPath();
        open(dir);
        List<JCheckBox> boxes = find(frame, JCheckBox.class);
        SwingUtilities.invokeAndWait(() -> {
            // Row 0 column 0, row 2 column 0, row 7 column 11 and row 1 column 39.
            boxes.get(0).doClick();
            boxes.get(2 * 40).doClick();
            boxes.get(7 * 40 + 11).doClick();
            boxes.get(40 + 39).doClick();
            find(frame, JSpinner.class).get(0).setValue(5);
        });
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures what the stub prints; the finally block restores stdout even when waitFor times
        // out.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            clickSend();
            waitFor(() -> statusLabel.getText().equals("Patch 5 aktiv – Hardware läuft im Patch Mode."));
        } finally {
            System.setOut(stdout);
        }

        String init = "Unitor8 <- F0 00 20 31 64 0B 00 00 F7";
        // The same init message is expected twice before the matrix data.
        List<String> expected = new ArrayList<>(List.of(init, init));
        String[][] pairs = new String[5][8];
        for (String[] box : pairs) {
            Arrays.fill(box, "00 00");
        }
        // Output 1, rows 0 and 2, gives bits 0x01 | 0x04 = 05 in the second byte.
        pairs[0][0] = "00 05";
        // Output 12 is index 3 of block 1, and row 7 shows as 08 in the first byte.
        pairs[1][3] = "08 00";
        // Output 40 is index 7 of block 4, and row 1 sets bit 0x02.
        pairs[4][7] = "00 02";
        for (int box = 0; box < 5; box++) {
            // One message per block of 8 outputs, with start offset box * 8: 00, 08, 10, 18, 20.
            expected.add(String.format("Unitor8 <- F0 00 20 31 64 11 00 %02X 04 00 %s F7", box * 8, String.join(" ", pairs[box])));
        }
        expected.add("Unitor8 <- F0 00 20 31 64 10 00 7F 04 F7");
        expected.add("Unitor8 <- F0 00 20 31 64 10 00 7F 40 F7");
        assertEquals(expected, Arrays.asList(printed.toString(StandardCharsets.UTF_8).trim().split("\\R")));
        // The patch is saved only after a successful send.
        assertEquals("5", Files.readString(dir.resolve("last_patch.txt")));
    }

    @Test
    public void missingDeviceEndsInErrorDialog() throws Exception {
        System.setProperty("unitor.unplugged", "true");
        Path dir = folder.newFolder().toPath();
        open(dir);
        clickSend();
        JDialog dialog = waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            return null;
        });
        assertEquals("Fehler", dialog.getTitle());
        String message = String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
        assertTrue(message, message.contains("nicht gefunden"));
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertEquals("Fehler.", statusLabel.getText());
        assertTrue(sendButton().isEnabled());
        // A failed send must not store the patch.
        assertFalse(Files.exists(dir.resolve("last_patch.txt")));
    }

    private void open(Path dir) throws Exception {
        // The frame locates its files from this path, so each test sees only its own folder.
        System.setProperty("jpackage.app-path", dir.resolve("CalvoRa").toString());
        SwingUtilities.invokeAndWait(() -> {
            frame = new CalvoRaApp();
            frame.setVisible(true);
        });
        // Must run before any send, since the label is identified by its initial text "Bereit.".
        statusLabel = find(frame, JLabel.class).stream().filter(l -> "Bereit.".equals(l.getText())).findFirst().get();
    }

    private List<JLabel> headers() {
        List<JLabel> headers = find(frame, JLabel.class);
        // Only the column headers use HTML text, and tree order keeps them by output number.
        headers.removeIf(l -> !l.getText().startsWith("<html>"));
        return headers;
    }

    private JButton sendButton() {
        return find(frame, JButton.class).stream().filter(b -> "PATCH SENDEN".equals(b.getText())).findFirst().get();
    }

    private void clickSend() throws Exception {
        JButton button = sendButton();
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * Depth first, parent before children, so the order of the list matches the order of
     * components in each container.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Returns the first value that is neither null nor Boolean.FALSE, so it serves both boolean
     * and object probes. It gives up after 10 seconds, polling every 50 ms.
     */
    private static <T> T waitFor(Supplier<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
