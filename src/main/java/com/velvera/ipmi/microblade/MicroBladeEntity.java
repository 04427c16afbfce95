/*
 * Holds one chassis's module records in fixed arrays that are created once with their slot
 * indexes, so views can keep references to the same objects for the entity's whole life. Callers
 * decode raw bytes into those records in place and then call notifyChanged, which makes the
 * Observable observers re-read them. Fans reuse the power-supply record type.
 */
package com.velvera.ipmi.microblade;

import java.util.Observable;

/**
 * One chassis: 8 power supplies, 3 fans (kept as power supply records), 4 switches and the
 * management module state. The infos are created empty; fill them with fromRaw and then call
 * notifyChanged so the observers re-read them.
 */
public class MicroBladeEntity extends Observable {

    // middle-plane type, e.g. IPMIMicroBladeOEMCommand.E314 for the half-size chassis
    public int MiddlePlaneType;

    /**
     * Eight supply slots, indexes 0 to 7. The array and its records are never replaced, and the
     * getter hands out this same array, so writes through it change the entity.
     */
    private final PowerSupplyInfo[] powerSupplyInfos = new PowerSupplyInfo[8];

    private final PowerSupplyInfo[] fanInfos = new PowerSupplyInfo[3];

    private final SwitchInfo[] switchInfos = new SwitchInfo[4];

    private final CMM2CMMInfo cmm2cmmInfo = new CMM2CMMInfo();

    /**
     * Each array numbers its records from 0, so fan 0, switch 0 and supply 0 all carry index 0.
     */
    public MicroBladeEntity() {
        for (int i = 0; i < powerSupplyInfos.length; i++) {
            powerSupplyInfos[i] = new PowerSupplyInfo();
            powerSupplyInfos[i].setIndex(i);
        }
        for (int i = 0; i < fanInfos.length; i++) {
            fanInfos[i] = new PowerSupplyInfo();
            fanInfos[i].setIndex(i);
        }
        for (int i = 0; i < switchInfos.length; i++) {
            switchInfos[i] = new SwitchInfo();
            switchInfos[i].setIndex(i);
        }
    }

    public PowerSupplyInfo[] getPowerSupplyInfos() {
        return powerSupplyInfos;
    }

    public PowerSupplyInfo[] getFanInfos() {
        return fanInfos;
    }

    public SwitchInfo[] getSwitchInfos() {
        return switchInfos;
    }

    public CMM2CMMInfo getCMM2CMMInfo() {
        return cmm2cmmInfo;
    }

    /**
     * Tells the observers that records changed.
     */
    public void notifyChanged() {
        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // changed flag is set, and it clears the flag afterwards.
        setChanged();
        notifyObservers();
    }
}
