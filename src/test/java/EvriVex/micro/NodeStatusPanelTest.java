/*
 * Builds a MicroBladeEntity from made-up raw records and checks the labels of the
 * PowerSupplySelectPanel that NodeStatusPanel holds as its first child. The tests cover presence,
 * power, alerts, UID and CMM state, visibility per middle-plane type, the refresh after
 * notifyChanged, and selection by click. The panels are only constructed and never shown in a
 * window.
 */
package EvriVex.micro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvera.ipmi.IPMIMicroBladeOEMCommand;
import com.velvera.ipmi.microblade.MicroBladeEntity;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/**
 * The chassis view over an entity, headless: the labels' state.
 */
class NodeStatusPanelTest {

    /**
     * A 90-byte supply record with three bytes set: raw[0] presence, raw[24] power and raw[48]
     * error; every other byte stays zero.
     */
    private static byte[] supply(int present, int power, int error) {
        byte[] raw = new byte[90];
        raw[0] = (byte) present;
        raw[24] = (byte) power;
        raw[48] = (byte) error;
        return raw;
    }

    private static MicroBladeEntity entity(int middlePlane) {
        MicroBladeEntity entity = new MicroBladeEntity();
        entity.MiddlePlaneType = middlePlane;
        for (int i = 0; i < 8; i++)
            entity.getPowerSupplyInfos()[i].fromRaw(supply(1, 1, i == 2 ? 5 : 0));
        // Only switch 0 is filled, as present, powered and with UID on. Switches 1 to 3 are never
        // decoded, so they keep their default fields and read as absent.
        entity.getSwitchInfos()[0].fromRaw(new byte[] { 1, 1, 1, 0 });
        // master in slot 0, the other CMM absent
        entity.getCMM2CMMInfo().fromRaw(new byte[] { 1, 0, 0, 0 });
        return entity;
    }

    private static PowerSupplySelectPanel view(MicroBladeEntity entity) {
        // The view is taken to be the panel's first component; the cast throws ClassCastException
        // if it is not.
        return (PowerSupplySelectPanel) new NodeStatusPanel(entity).getComponent(0);
    }

    @Test
    void labelsShowTheModulesAndFollowANotify() {
        MicroBladeEntity entity = entity(0);
        PowerSupplySelectPanel view = view(entity);
        // 17 labels match 8 supplies, 3 fans, 4 switches and 2 CMMs.
        assertEquals(17, view.getComponentCount());
        assertTrue(view.ps[0].isExist() && view.ps[0].isPowerOn() && !view.ps[0].isAlertVisible());
        assertTrue(view.ps[2].isAlertVisible());
        assertTrue(view.swi[0].isUidVisible() && view.swi[0].isPowerOn());
        assertFalse(view.swi[1].isExist());
        assertTrue(view.cmm[0].isAlive() && view.cmm[0].isConnected());
        assertFalse(view.cmm[1].isExist());
        // With middle plane 0, every slot, including the second row, is visible.
        assertTrue(view.ps[7].isVisible() && view.swi[3].isVisible() && view.cmm[1].isVisible());

        // The same record objects are rewritten in place and the same view is checked after
        // notifyChanged. The labels must therefore re-read the entity as an observer rather than
        // copy values once at construction.
        entity.getPowerSupplyInfos()[0].fromRaw(supply(1, 0, 9));
        entity.getPowerSupplyInfos()[4].fromRaw(supply(0, 0, 0));
        entity.getSwitchInfos()[1].fromRaw(new byte[] { 1, 1, 1, 0 });
        entity.notifyChanged();
        assertTrue(!view.ps[0].isPowerOn() && view.ps[0].isAlertVisible());
        assertFalse(view.ps[4].isExist());
        assertTrue(view.swi[1].isExist() && view.swi[1].isUidVisible());
    }

    @Test
    void halfSizeMiddlePlaneHidesTheSecondRow() {
        // With E314, only supplies 0 to 3, switches 0 and 1 and CMM 0 are expected to be visible.
        PowerSupplySelectPanel view = view(entity(IPMIMicroBladeOEMCommand.E314));
        for (int i = 0; i < 8; i++)
            assertEquals(i < 4, view.ps[i].isVisible());
        assertTrue(view.swi[0].isVisible() && view.swi[1].isVisible() && view.cmm[0].isVisible());
        assertFalse(view.swi[2].isVisible() || view.swi[3].isVisible() || view.cmm[1].isVisible());
    }

    private static void click(LabelMicroComponent label) {
        // A MOUSE_CLICKED event with click count 1 is dispatched straight to the label, which runs
        // its mouse listeners without a window.
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }

    @Test
    void clickingALabelSelectsOnlyIt() {
        PowerSupplySelectPanel view = view(entity(0));
        // Clicking a fan after a supply must clear the supply, so a single selection spans
        // supplies and fans alike.
        click(view.ps[1]);
        click(view.fan[2]);
        assertTrue(view.fan[2].isSelected());
        assertFalse(view.ps[1].isSelected());
    }
}
