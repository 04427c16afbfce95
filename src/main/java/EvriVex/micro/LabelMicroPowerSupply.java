/*
 * Labels one power supply in either row, named by PowerSupplyInfo.getIndex of its number; update
 * pulls presence, power status and error from the entity.
 */
package EvriVex.micro;

import com.velvera.ipmi.microblade.MicroBladeEntity;
import com.velvera.ipmi.microblade.PowerSupplyInfo;

/**
 * A power supply, named "PS A1".."PS B4" by its number 0-7.
 */
public class LabelMicroPowerSupply extends LabelMicroComponent {

    public LabelMicroPowerSupply(boolean topRow) {
        super(topRow);
    }

    @Override
    protected String getModuleName() {
        return "PS " + PowerSupplyInfo.getIndex(number);
    }

    /** Re-reads this supply's record from the entity. */
    public void update(MicroBladeEntity entity) {
        // number must already be set and index into the entity's supply array; any non-zero error
        // turns the label red.
        PowerSupplyInfo info = entity.getPowerSupplyInfos()[number];
        setExist(info.isPresent());
        setPowerStatus(info.powerStatus);
        setAlertVisible(info.error != 0);
    }
}
