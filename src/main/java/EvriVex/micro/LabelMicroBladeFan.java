/*
 * Labels one fan in the top-row style, named by passing the label's number to
 * PowerSupplyInfo.getFanIndex; its state changes only through the inherited setters.
 */
package EvriVex.micro;

import com.velvera.ipmi.microblade.PowerSupplyInfo;

/**
 * A fan, named "Fan C1".."Fan C3" by its number 0-2. Drawn in the top-row style.
 */
public class LabelMicroBladeFan extends LabelMicroComponent {

    public LabelMicroBladeFan() {
        super(true);
    }

    @Override
    protected String getModuleName() {
        return "Fan " + PowerSupplyInfo.getFanIndex(number);
    }
}
