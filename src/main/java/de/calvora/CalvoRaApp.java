/*
 * Provides a Swing window for editing an 8-input by 40-output routing grid and sending it over USB
 * as one numbered patch (1 to 32). The constructor builds the panels from fields that are already
 * initialised: the start-up patch number and the output names are read from files in the
 * application directory. Sending reads the grid on the event thread and folds it into one 8-bit
 * input mask per output, grouped into five blocks of eight. A SwingWorker then drives a
 * UnitorUsbSession in a fixed order: open, write each block, select the patch, then send the
 * closing message. On success the chosen patch number is saved for the next start.
 */
package de.calvora;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.usb4java.BufferUtils;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;

public final class CalvoRaApp extends JFrame {
    private static final short VID = 0x086A;
    private static final short PID = 0x0001;
    private static final int INPUTS = 8;
    private static final int OUTPUTS = 40;
    /**
     * One address per block of eight outputs; buildBoxMasks and the send loop index this array in
     * parallel, so its length times 8 must equal OUTPUTS.
     */
    private static final int[] BOX_ADDRESSES = {0, 8, 16, 24, 32};

    private final JCheckBox[][] matrix = new JCheckBox[INPUTS][OUTPUTS];
    /**
     * loadLastPatch only returns values from 1 to 32, so the initial value always lies inside this
     * model's range.
     */
    private final JSpinner patchSpinner = new JSpinner(new SpinnerNumberModel(loadLastPatch(), 1, 32, 1));
    private final JButton sendButton = new JButton("PATCH SENDEN");
    private final JLabel statusLabel = new JLabel("Bereit.");
    /**
     * Field initialisers run before the constructor body, so the names are loaded before
     * buildMatrixPanel reads them.
     */
    private final Map<Integer, String> outputNames = loadOutputNames();

    public CalvoRaApp() {
        super("Unitor8 / AMT8 Patchbay");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());
        setMinimumSize(new Dimension(1050, 500));
        setSize(1450, 580);
        setLocationRelativeTo(null);
        add(buildTopPanel(), BorderLayout.NORTH);
        add(buildMatrixPanel(), BorderLayout.CENTER);
        add(buildStatusPanel(), BorderLayout.SOUTH);
        sendButton.addActionListener(e -> sendPatch());
    }

    private JComponent buildTopPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 8));
        panel.setBorder(new EmptyBorder(4, 6, 4, 6));
        panel.add(new JLabel("Patch:"));
        patchSpinner.setPreferredSize(new Dimension(60, 28));
        panel.add(patchSpinner);
        sendButton.setPreferredSize(new Dimension(150, 30));
        panel.add(sendButton);
        return panel;
    }

    private JComponent buildMatrixPanel() {
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setBorder(new EmptyBorder(8, 8, 8, 8));
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(2, 2, 2, 2);

        c.gridx = 0;
        c.gridy = 0;
        JLabel corner = new JLabel("IN / OUT", SwingConstants.CENTER);
        corner.setPreferredSize(new Dimension(70, 60));
        grid.add(corner, c);

        for (int out = 0; out < OUTPUTS; out++) {
            int number = out + 1;
            // Row 0 holds the headers and column 0 holds the row labels, so output n sits in
            // column n+1. The header shows at most 8 characters, while the tooltip shows the full
            // name.
            String name = outputNames.getOrDefault(number, String.valueOf(number));
            if (name.length() > 8) {
                name = name.substring(0, 8);
            }
            JLabel header = new JLabel(
                    "<html><div style='text-align:center'>" + number + "<br>"
                            + portGroupLabel(out) + "<br>"
                            + escapeHtml(name) + "</div></html>",
                    SwingConstants.CENTER);
            header.setPreferredSize(new Dimension(68, 60));
            header.setMinimumSize(new Dimension(68, 60));
            header.setToolTipText(outputNames.getOrDefault(number, String.valueOf(number)));
            c.gridx = out + 1;
            c.gridy = 0;
            grid.add(header, c);
        }

        for (int in = 0; in < INPUTS; in++) {
            c.gridx = 0;
            c.gridy = in + 1;
            JLabel rowLabel = new JLabel("IN " + (in + 1), SwingConstants.RIGHT);
            rowLabel.setPreferredSize(new Dimension(70, 30));
            grid.add(rowLabel, c);
            for (int out = 0; out < OUTPUTS; out++) {
                JCheckBox cb = new JCheckBox();
                cb.setHorizontalAlignment(SwingConstants.CENTER);
                // matrix[in][out] is the only state buildBoxMasks reads, so every cell must be
                // stored here as well as added to the grid.
                matrix[in][out] = cb;
                c.gridx = out + 1;
                c.gridy = in + 1;
                grid.add(cb, c);
            }
        }

        JScrollPane scroll = new JScrollPane(grid);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.getHorizontalScrollBar().setUnitIncrement(24);
        return scroll;
    }

    private JComponent buildStatusPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(6, 10, 8, 10));
        panel.add(statusLabel, BorderLayout.WEST);
        panel.add(new JLabel("Ausgänge 1–40 · Namen aus output_names.json"), BorderLayout.EAST);
        return panel;
    }

    private void sendPatch() {
        // The spinner and check boxes are read here on the event thread; the worker only sees the
        // captured patchIndex and the boxMasks array.
        int patchIndex = ((Number) patchSpinner.getValue()).intValue() - 1;
        int[][] boxMasks = buildBoxMasks();
        // Disabling the button keeps a second session from starting while this one runs; done()
        // enables it again whether the send worked or failed.
        sendButton.setEnabled(false);
        statusLabel.setText("Öffne Unitor8 MkII ...");

        SwingWorker<Void, String> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                // try-with-resources calls close() even when open() fails partway, so the
                // interface and libusb context are released on every path.
                try (UnitorUsbSession session = new UnitorUsbSession()) {
                    publish("Initialisiere Unitor ...");
                    session.open();
                    publish("Schreibe Patch " + (patchIndex + 1) + " ...");
                    for (int box = 0; box < BOX_ADDRESSES.length; box++) {
                        session.writePatch(BOX_ADDRESSES[box], patchIndex, boxMasks[box]);
                        Thread.sleep(80);
                    }
                    publish("Aktiviere Patch " + (patchIndex + 1) + " ...");
                    session.selectPatch(patchIndex);
                    Thread.sleep(250);
                    publish("Schalte zurück in Patch Mode ...");
                    session.finishToPatchMode();
                    Thread.sleep(500);
                }
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                // publish may merge several messages into one call, so only the newest is shown.
                if (!chunks.isEmpty()) {
                    statusLabel.setText(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                sendButton.setEnabled(true);
                try {
                    get();
                    saveLastPatch(patchIndex + 1);
                    statusLabel.setText("Patch " + (patchIndex + 1) + " aktiv – Hardware läuft im Patch Mode.");
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    statusLabel.setText("Fehler.");
                    JOptionPane.showMessageDialog(CalvoRaApp.this, cause.getMessage(),
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * Each result[box][localOut] is a bit mask of the inputs routed to that output: bit i is set
     * when input i+1 is checked. For example, box 2, localOut 3 is global output 19 (shown as 20);
     * if IN 1 and IN 5 are checked there, the mask is 1 | 16 = 17.
     */
    private int[][] buildBoxMasks() {
        int[][] result = new int[BOX_ADDRESSES.length][8];
        for (int box = 0; box < BOX_ADDRESSES.length; box++) {
            for (int localOut = 0; localOut < 8; localOut++) {
                int globalOut = box * 8 + localOut;
                int mask = 0;
                for (int in = 0; in < INPUTS; in++) {
                    if (matrix[in][globalOut].isSelected()) {
                        mask |= 1 << in;
                    }
                }
                result[box][localOut] = mask;
            }
        }
        return result;
    }

    /**
     * Returns 1 when the file is missing, unreadable, not an integer or outside 1..32. The value
     * feeds the spinner model, which accepts only that range.
     */
    private static int loadLastPatch() {
        Path config = appDirectory().resolve("last_patch.txt");
        if (!Files.isRegularFile(config)) {
            return 1;
        }
        try {
            String text = Files.readString(config, StandardCharsets.UTF_8).trim();
            int patch = Integer.parseInt(text);
            if (patch < 1 || patch > 32) {
                return 1;
            }
            return patch;
        } catch (Exception e) {
            return 1;
        }
    }

    private static void saveLastPatch(int patch) {
        // Out-of-range values are dropped rather than written, matching what loadLastPatch would
        // reject anyway.
        if (patch < 1 || patch > 32) {
            return;
        }
        Path config = appDirectory().resolve("last_patch.txt");
        try {
            Files.writeString(config, Integer.toString(patch), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // the last patch is simply not remembered
        }
    }

    /**
     * Starts with every output 1..40 named by its own number and then overlays entries from the
     * JSON object. Keys that are not integers, indexes outside 1..40, and null or blank values are
     * skipped one entry at a time. A file that cannot be read or parsed leaves all defaults. A
     * JSON null document gives a null map, which is handled the same way.
     */
    private static Map<Integer, String> loadOutputNames() {
        Map<Integer, String> names = new HashMap<>();
        for (int i = 1; i <= OUTPUTS; i++) {
            names.put(i, String.valueOf(i));
        }
        Path config = appDirectory().resolve("output_names.json");
        if (!Files.isRegularFile(config)) {
            return names;
        }
        try {
            String json = Files.readString(config, StandardCharsets.UTF_8);
            java.lang.reflect.Type type = new TypeToken<Map<String, String>>() { }.getType();
            Map<String, String> data = new Gson().fromJson(json, type);
            if (data == null) {
                return names;
            }
            for (Map.Entry<String, String> e : data.entrySet()) {
                try {
                    int idx = Integer.parseInt(e.getKey());
                    String value = e.getValue() == null ? "" : e.getValue().trim();
                    if (idx >= 1 && idx <= OUTPUTS && !value.isEmpty()) {
                        names.put(idx, value);
                    }
                } catch (NumberFormatException ignored) {
                    // skip bad key
                }
            }
        } catch (IOException | JsonParseException ignored) {
            // unreadable or invalid file — keep default numeric names
        }
        return names;
    }

    private static Path appDirectory() {
        // packaged app: use the directory containing the launcher executable
        String jpackagePath = System.getProperty("jpackage.app-path");
        if (jpackagePath != null && !jpackagePath.isBlank()) {
            Path p = Path.of(jpackagePath).toAbsolutePath().getParent();
            if (p != null) {
                return p;
            }
        }
        // When no launcher path is present, files resolve against the working directory, so where
        // they land depends on where the program is started.
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath();
    }

    /**
     * Maps a zero-based output to a block letter and a 1-based port. For example, 13 gives group 1
     * and port 6, so "B6"; 39 gives "E8".
     */
    private static String portGroupLabel(int zeroBasedOutput) {
        int group = zeroBasedOutput / 8;
        int port = (zeroBasedOutput % 8) + 1;
        char letter = (char) ('A' + group);
        return "" + letter + port;
    }

    /**
     * Ampersands are replaced first so the entities added for < and > are not escaped a second
     * time.
     */
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                // If the system look and feel cannot be set, the default one stays in use.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            new CalvoRaApp().setVisible(true);
        });
    }

    /**
     * Holds one libusb context, device handle and reader thread for the length of a single send.
     * open() must succeed before any write. close() releases only what open() acquired, checking
     * the claimed flag and a non-null handle.
     */
    private static final class UnitorUsbSession implements AutoCloseable {
        private static final int INTERFACE = 2;
        private static final byte EP_OUT = 0x02;
        private static final byte EP_IN = (byte) 0x81;

        private final Context context = new Context();
        private DeviceHandle handle;
        /**
         * Volatile because close() clears it on the worker thread while readerLoop polls it on its
         * own thread.
         */
        private volatile boolean running;
        private Thread readerThread;
        private boolean claimed;

        void open() throws Exception {
            int rc = LibUsb.init(context);
            check(rc, "libusb konnte nicht initialisiert werden");
            Device device = findDevice(context, VID, PID);
            if (device == null) {
                throw new Exception("Unitor8 MkII (086A:0001) nicht gefunden. Ist WinUSB via Zadig installiert?");
            }
            handle = new DeviceHandle();
            rc = LibUsb.open(device, handle);
            // findDevice added a reference for the caller; it is dropped here once open has taken
            // its own hold, whether or not open succeeded.
            LibUsb.unrefDevice(device);
            check(rc, "Unitor8 MkII konnte nicht geöffnet werden");

            rc = LibUsb.setConfiguration(handle, 1);
            // A busy result is accepted so that a configuration already in place does not abort
            // the session; every other non-success code still fails through check.
            if (rc != LibUsb.SUCCESS && rc != LibUsb.ERROR_BUSY) {
                check(rc, "USB-Konfiguration konnte nicht gesetzt werden");
            }
            rc = LibUsb.claimInterface(handle, INTERFACE);
            check(rc, "USB-Interface 2 konnte nicht übernommen werden");
            claimed = true;
            rc = LibUsb.setInterfaceAltSetting(handle, INTERFACE, 0);
            check(rc, "Alternate Setting 0 konnte nicht gesetzt werden");

            running = true;
            // The reader is started before the first write so that incoming data on the IN
            // endpoint is drained during the whole session. As a daemon thread it cannot keep the
            // JVM alive.
            readerThread = new Thread(this::readerLoop, "Unitor-USB-Reader");
            readerThread.setDaemon(true);
            readerThread.start();

            byte[] init = bytes(0xF0, 0x00, 0x20, 0x31, 0x64, 0x0B, 0x00, 0x00, 0xF7);
            write(init);
            Thread.sleep(50);
            write(init);
            Thread.sleep(200);
        }

        void writePatch(int boxAddress, int patchIndex, int[] masks) throws Exception {
            // Ten header bytes, two nibble bytes for each of the eight masks, and one end byte
            // make 27. Block address and patch index are placed at offsets 7 and 8. An input mask
            // of 17 (0x11) is sent as the bytes 1 and 1.
            byte[] data = new byte[27];
            int p = 0;
            int[] head = new int[] {0xF0, 0x00, 0x20, 0x31, 0x64, 0x11, 0x00, boxAddress, patchIndex, 0x00};
            for (int b : head) {
                data[p++] = (byte) b;
            }
            // each input mask is sent as high nibble, then low nibble
            for (int mask : masks) {
                data[p++] = (byte) ((mask >> 4) & 0x0F);
                data[p++] = (byte) (mask & 0x0F);
            }
            data[p] = (byte) 0xF7;
            write(data);
        }

        void selectPatch(int patchIndex) throws Exception {
            write(bytes(0xF0, 0x00, 0x20, 0x31, 0x64, 0x10, 0x00, 0x7F, patchIndex, 0xF7));
        }

        void finishToPatchMode() throws Exception {
            write(bytes(0xF0, 0x00, 0x20, 0x31, 0x64, 0x10, 0x00, 0x7F, 0x40, 0xF7));
        }

        private void write(byte[] data) throws Exception {
            // libusb transfers need a direct buffer, which BufferUtils supplies.
            ByteBuffer buffer = BufferUtils.allocateByteBuffer(data.length);
            buffer.put(data);
            IntBuffer transferred = BufferUtils.allocateIntBuffer();
            // The write waits up to 3000 ms. Any transfer shorter than the message is treated as a
            // failure, not retried.
            int rc = LibUsb.bulkTransfer(handle, EP_OUT, buffer, transferred, 3000);
            check(rc, "USB-Schreibtransfer fehlgeschlagen");
            if (transferred.get(0) != data.length) {
                throw new Exception("USB-Schreibtransfer unvollständig: " + transferred.get(0) + "/" + data.length + " Bytes");
            }
        }

        // drains incoming data from the IN endpoint until stopped or an error occurs
        private void readerLoop() {
            while (running && handle != null) {
                try {
                    ByteBuffer buffer = BufferUtils.allocateByteBuffer(32);
                    IntBuffer transferred = BufferUtils.allocateIntBuffer();
                    int rc = LibUsb.bulkTransfer(handle, EP_IN, buffer, transferred, 50);
                    // Successes and 50 ms timeouts loop again, so running is rechecked about every
                    // 50 ms. Once running is cleared, even an error result only goes back to the
                    // loop test, which then exits. Any other error ends the thread.
                    if (rc == LibUsb.SUCCESS || rc == LibUsb.ERROR_TIMEOUT || !running) {
                        continue;
                    }
                    break;
                } catch (Throwable ignored) {
                    break;
                }
            }
        }

        @Override
        public void close() {
            // Clearing running first lets the reader leave within one poll. The join waits at most
            // 1000 ms before the handle is closed.
            running = false;
            if (readerThread != null) {
                try {
                    readerThread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                readerThread = null;
            }
            if (handle != null) {
                if (claimed) {
                    LibUsb.releaseInterface(handle, INTERFACE);
                    claimed = false;
                }
                LibUsb.close(handle);
                handle = null;
            }
            LibUsb.exit(context);
        }

        /**
         * Returns the first device whose descriptor matches both IDs, or null when listing fails
         * or nothing matches. Devices whose descriptor cannot be read are skipped.
         */
        private static Device findDevice(Context context, short vid, short pid) {
            DeviceList list = new DeviceList();
            int rc = LibUsb.getDeviceList(context, list);
            if (rc < 0) {
                return null;
            }
            try {
                for (Device device : list) {
                    DeviceDescriptor descriptor = new DeviceDescriptor();
                    if (LibUsb.getDeviceDescriptor(device, descriptor) != LibUsb.SUCCESS) {
                        continue;
                    }
                    if (descriptor.idVendor() == vid && descriptor.idProduct() == pid) {
                        // freeDeviceList with true unreferences every listed device, so this extra
                        // reference keeps the returned device valid for the caller.
                        LibUsb.refDevice(device);
                        return device;
                    }
                }
            } finally {
                LibUsb.freeDeviceList(list, true);
            }
            return null;
        }

        /**
         * Values above 127 become negative bytes with the same bit pattern; for example, 0xF0 is
         * stored as -16.
         */
        private static byte[] bytes(int... values) {
            byte[] out = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                out[i] = (byte) values[i];
            }
            return out;
        }

        /**
         * Turns any libusb return code other than success into an Exception that carries the given
         * message, libusb's error text and the numeric code.
         */
        private static void check(int rc, String message) throws Exception {
            if (rc != LibUsb.SUCCESS) {
                throw new Exception(message + ": " + LibUsb.strError(rc) + " (" + rc + ")");
            }
        }
    }
}
