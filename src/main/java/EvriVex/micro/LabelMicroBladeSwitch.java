/*
 * Labels one switch in either row and adds a UID flag to the base state text. update copies
 * presence, power status, error and UID from the entity's switch record of the same number, and
 * each setter repaints the label.
 */
package EvriVex.micro;

import com.velvera.ipmi.microblade.MicroBladeEntity;
import com.velvera.ipmi.microblade.SwitchInfo;

/**
 * A switch, named "Switch 1".."Switch 4" by its number 0-3; also shows whether its UID is on.
 */
public class LabelMicroBladeSwitch extends LabelMicroComponent {

    protected boolean uidVisible;

    public LabelMicroBladeSwitch(boolean topRow) {
        super(topRow);
    }

    @Override
    protected String getModuleName() {
        return "Switch " + (number + 1);
    }

    @Override
    protected String getStateText() {
        // The UID flag is added only for a present switch, so an absent one still reads just
        // "absent".
        return super.getStateText() + (exist && uidVisible ? ", UID" : "");
    }

    public void setUidVisible(boolean uidVisible) {
        this.uidVisible = uidVisible;
        refresh();
    }

    public boolean isUidVisible() {
        return uidVisible;
    }

    /** Re-reads this switch's record from the entity. */
    public void update(MicroBladeEntity entity) {
        // number must already be set with setNumber and lie within the entity's switch array;
        // index 0 reads the first record.
        SwitchInfo info = entity.getSwitchInfos()[number];
        setExist(info.isPresent());
        setPowerStatus(info.getPowerStatus());
        setAlertVisible(info.error != 0);
        setUidVisible(info.getUid());
    }
}
