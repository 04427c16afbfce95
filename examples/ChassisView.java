/*
 * Shows the status view of one chassis built from raw module records: 8 power supplies, 3 fans,
 * 4 switches and 2 management modules, coloured by state (grey absent, green on, dark off, red
 * alert). After 3 seconds supply A2 reports off with an error, and the view follows.
 *
 * Run from the project root, after building the jar (miglayout must be on the class path):
 *   java -cp target/velvera-ipmi.jar examples/ChassisView.java
 * Add the argument E314 to show the half-size chassis (one row of supplies, two switches, one CMM).
 */
import EvriVex.micro.NodeStatusPanel;
import com.velvera.ipmi.IPMIMicroBladeOEMCommand;
import com.velvera.ipmi.microblade.MicroBladeEntity;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Every record is filled on the main thread before the window exists, so the first paint already
 * shows the full chassis.
 */
public class ChassisView {

    /** A 90-byte supply record: present at offset 1, power status at 25, error at 49, model at 56. */
    static byte[] supply(boolean present, boolean on, int error) {
        // Every byte not set below stays 0.
        byte[] raw = new byte[90];
        raw[0] = (byte) (present ? 1 : 0);
        raw[24] = (byte) (on ? 1 : 0);
        raw[48] = (byte) error;
        // The 9 model bytes land at indices 55 to 63, in the default charset.
        byte[] model = "PSU-2000W".getBytes();
        System.arraycopy(model, 0, raw, 55, model.length);
        return raw;
    }

    public static void main(String[] args) {
        final MicroBladeEntity entity = new MicroBladeEntity();
        // Only the first argument is read, case-insensitively, so "e314" also works.
        if (args.length > 0 && args[0].equalsIgnoreCase("E314")) {
            entity.MiddlePlaneType = IPMIMicroBladeOEMCommand.E314;
        }
        // Index 4 is present and off, index 5 is absent, and index 6 has error 2. Index 5 still
        // gets the on flag, but absence wins the colour.
        for (int i = 0; i < 8; i++) {
            // B2 is absent, B1 off, B3 reports an error
            entity.getPowerSupplyInfos()[i].fromRaw(supply(i != 5, i != 4, i == 6 ? 2 : 0));
        }
        // Fans reuse the supply record layout, all present and on.
        for (int i = 0; i < 3; i++) {
            entity.getFanInfos()[i].fromRaw(supply(true, true, 0));
        }
        // switch records: present, power status, UID, error
        entity.getSwitchInfos()[0].fromRaw(new byte[] { 1, 1, 1, 0 });
        entity.getSwitchInfos()[1].fromRaw(new byte[] { 1, 1, 0, 0 });
        entity.getSwitchInfos()[2].fromRaw(new byte[] { 0, 0, 0, 0 });
        // Power 0 with error 4 shows red, since alert beats off.
        entity.getSwitchInfos()[3].fromRaw(new byte[] { 1, 0, 0, 4 });
        // CMM record: master, slot, other present, other alive
        entity.getCMM2CMMInfo().fromRaw(new byte[] { 1, 0, 1, 1 });

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Chassis view");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new NodeStatusPanel(entity));
            frame.pack();
            frame.setVisible(true);

            // turn supply A2 off with an error code, then tell the view
            Timer timer = new Timer(3000, e -> {
                // A Swing timer runs this on the event thread, so the record changes on the same
                // thread that paints. The record is replaced before notifyChanged so that
                // observers read the new bytes.
                entity.getPowerSupplyInfos()[1].fromRaw(supply(true, false, 3));
                entity.notifyChanged();
            });
            // With repeats off, the change fires only once.
            timer.setRepeats(false);
            timer.start();
        });
    }
}
