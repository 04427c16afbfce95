/*
 * Builds a grid of status labels for a MicroBlade enclosure: eight power supplies, three fans,
 * four switches and two CMMs. Each label is added to the node status panel's shared componentGroup
 * and given a reference back to that panel. The constructor reads the entity's info arrays once to
 * set presence, power, alert and UID state, and places each label with MigLayout cell constraints.
 * When the middle plane type is E314, power supplies 4-7, switches 2-3 and CMM 1 are hidden. As an
 * Observer, update re-reads presence only for power supplies and switches, then lets each of those
 * labels refresh itself from the entity.
 */
package EvriVex.micro;

import com.velvera.ipmi.IPMIMicroBladeOEMCommand;
import com.velvera.ipmi.microblade.CMM2CMMInfo;
import com.velvera.ipmi.microblade.MicroBladeEntity;
import com.velvera.ipmi.microblade.PowerSupplyInfo;
import com.velvera.ipmi.microblade.SwitchInfo;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PowerSupplySelectPanel extends JPanel implements Observer {

    /**
     * Always filled with eight labels, so getPowerSupplyInfos() must return at least eight entries
     * or the constructor throws.
     */
    LabelMicroPowerSupply ps[] = new LabelMicroPowerSupply[8];

    LabelMicroBladeSwitch swi[] = new LabelMicroBladeSwitch[4];

    LabelMicroCMM cmm[] = new LabelMicroCMM[2];

    LabelMicroBladeFan fan[] = new LabelMicroBladeFan[3];

    /**
     * Kept so that update reads the same entity's info arrays that the constructor used.
     */
    MicroBladeEntity microbladeEntity = null;

    public PowerSupplySelectPanel(MicroBladeEntity entity, NodeStatusPanel nodestatusPanel) {

        microbladeEntity = entity;
        // The zero gaps between columns and rows let the hardware labels sit flush against each
        // other.
        setLayout(new MigLayout("insets 0 15 0 15", "[] 0 []", "[] 0 []"));

        String constraint;
        PowerSupplyInfo powersupplyinfo;

        for (int i = 0; i < 8; i++) {
            powersupplyinfo = microbladeEntity.getPowerSupplyInfos()[i];
            // The first four labels take true and the rest take false, which matches their
            // placement in the top row and the bottom row.
            if (i < 4)
                ps[i] = new LabelMicroPowerSupply(true);
            else
                ps[i] = new LabelMicroPowerSupply(false);
            nodestatusPanel.componentGroup.add(ps[i]);
            ps[i].setComponentGroup(nodestatusPanel.componentGroup);
            ps[i].setNodestatusPanel(nodestatusPanel);
            ps[i].setNumber(i);
            ps[i].setPowerStatus(powersupplyinfo.powerStatus);
            ps[i].setExist(powersupplyinfo.isPresent());
            // Any non-zero error code shows the alert, and only zero hides it.
            if (powersupplyinfo.error == 0) {
                ps[i].setAlertVisible(false);
            } else {
                ps[i].setAlertVisible(true);
            }
            if (i < 4) {
                // Power supplies 0-3 fill row 0 from left to right, so for example i=2 gives "cell
                // 2 0".
                constraint = "cell " + i + " 0 ";
            } else {
                // Power supplies 4-7 fill row 4 in reverse column order: i=4 gives column 3 and
                // i=7 gives column 0.
                constraint = "cell " + (3 - (i - 4)) + " 4 ";
            }
            add(ps[i], constraint);
        }

        PowerSupplyInfo fanInfo;
        // Fan labels only get presence and power status here, with no alert. They are placed in
        // the layout further down.
        for (int i = 0; i < 3; i++) {
            fanInfo = microbladeEntity.getFanInfos()[i];
            fan[i] = new LabelMicroBladeFan();
            nodestatusPanel.componentGroup.add(fan[i]);
            fan[i].setComponentGroup(nodestatusPanel.componentGroup);
            fan[i].setNodestatusPanel(nodestatusPanel);
            fan[i].setNumber(i);
            fan[i].setPowerStatus(fanInfo.powerStatus);
            fan[i].setExist(fanInfo.isPresent());
        }

        SwitchInfo switchinfo;
        for (int i = 0; i < 4; i++) {
            switchinfo = microbladeEntity.getSwitchInfos()[i];
            // Switches 0 and 1 share row 1 with CMM 0, and switches 2 and 3 share row 3 with CMM
            // 1. Each spans two columns.
            switch (i) {
                case 0:
                    swi[i] = new LabelMicroBladeSwitch(true);
                    constraint = "cell 0 1, span 2";
                    break;
                case 1:
                    swi[i] = new LabelMicroBladeSwitch(true);
                    constraint = "cell 1 1, span 2, align right";
                    break;
                case 2:
                    swi[i] = new LabelMicroBladeSwitch(false);
                    constraint = "cell 2 3, span 2 , align right";
                    break;
                case 3:
                    swi[i] = new LabelMicroBladeSwitch(false);
                    constraint = "cell 1 3, span 2, align left";
                    break;
                default:
                    constraint = "";
                    break;
            }
            nodestatusPanel.componentGroup.add(swi[i]);
            swi[i].setComponentGroup(nodestatusPanel.componentGroup);
            swi[i].setNodestatusPanel(nodestatusPanel);
            swi[i].setNumber(i);

            swi[i].setPowerStatus(switchinfo.getPowerStatus());
            swi[i].setExist(switchinfo.isPresent());
            // The UID indicator mirrors getUid() directly.
            if (switchinfo.getUid()) {
                swi[i].setUidVisible(true);
            } else {
                swi[i].setUidVisible(false);
            }
            if (switchinfo.error == 0) {
                swi[i].setAlertVisible(false);
            } else {
                swi[i].setAlertVisible(true);
            }

            add(swi[i], constraint);
        }

        CMM2CMMInfo cmm2cmm = microbladeEntity.getCMM2CMMInfo();
        for (int i = 0; i < 2; i++) {
            // Both CMMs start as present. Only the master branch below can clear the other slot's
            // presence.
            cmm[i] = new LabelMicroCMM();
            cmm[i].setNumber(i);
            cmm[i].setExist(true);
            nodestatusPanel.componentGroup.add(cmm[i]);
            cmm[i].setComponentGroup(nodestatusPanel.componentGroup);
            cmm[i].setNodestatusPanel(nodestatusPanel);
        }

        // Only a master report with cmmSlot 0 or 1 sets any connected or alive state. Its own slot
        // becomes connected and alive, and the other slot follows isOtherCMMAlive, or is marked
        // absent if it is missing. For example, cmmSlot 1 with no other CMM gives cmm[1] connected
        // and alive, and cmm[0] not present. A non-master report leaves both with presence only.
        if (cmm2cmm.isMaster()) {
            if (cmm2cmm.cmmSlot == 0) {
                cmm[0].setConnected(true);
                cmm[0].setAlive(true);
                if (cmm2cmm.isOtherCMMPresent()) {
                    if (cmm2cmm.isOtherCMMAlive()) {
                        cmm[1].setAlive(true);
                    } else {
                        cmm[1].setAlive(false);
                    }
                } else {
                    cmm[1].setExist(false);
                }
            } else if (cmm2cmm.cmmSlot == 1) {
                cmm[1].setConnected(true);
                cmm[1].setAlive(true);
                if (cmm2cmm.isOtherCMMPresent()) {
                    if (cmm2cmm.isOtherCMMAlive()) {
                        cmm[0].setAlive(true);
                    } else {
                        cmm[0].setAlive(false);
                    }
                } else {
                    cmm[0].setExist(false);
                }

            }

        }

        // Rows 1 and 3 are completed here, and row 2 holds the three fans, so the CMMs sit at
        // opposite corners between the power-supply rows.
        add(cmm[0], "cell 3 1,  align right");
        add(cmm[1], "cell 0 3, align left");
        add(fan[0], "cell 0 2, span 2, align left");
        add(fan[1], "cell 1 2, span 2, gapleft 20");
        add(fan[2], "cell 2 2, span 2, align right");
        fan[0].setVisible(true);
        fan[1].setVisible(true);
        fan[2].setVisible(true);

        // The hidden labels stay in the layout and in componentGroup; only their visibility
        // changes.
        if (entity.MiddlePlaneType == IPMIMicroBladeOEMCommand.E314) {
            for (int i = 4; i < 8; i++) {
                ps[i].setVisible(false);
            }
            swi[2].setVisible(false);
            swi[3].setVisible(false);
            cmm[1].setVisible(false);
        } else {
            for (int i = 4; i < 8; i++) {
                ps[i].setVisible(true);
            }
            swi[2].setVisible(true);
            swi[3].setVisible(true);
            cmm[1].setVisible(true);
        }

    }

    @Override
    public void update(Observable observable, Object arg) {
        PowerSupplyInfo powersupplyinfo;
        SwitchInfo switchinfo;
        // The loop bounds come from NodeStatusPanel rather than from the array lengths, so
        // numberOfPS must not exceed 8 and numberOfSwitch must not exceed 4.
        for (int i = 0; i < NodeStatusPanel.numberOfPS; i++) {
            powersupplyinfo = microbladeEntity.getPowerSupplyInfos()[i];
            // Presence is taken from the fresh info before the label's own
            // update(microbladeEntity) runs.
            ps[i].setExist(powersupplyinfo.isPresent());
            ps[i].update(microbladeEntity);
        }
        for (int i = 0; i < NodeStatusPanel.numberOfSwitch; i++) {
            switchinfo = microbladeEntity.getSwitchInfos()[i];
            swi[i].setExist(switchinfo.isPresent());
            swi[i].update(microbladeEntity);
        }

    }

}
