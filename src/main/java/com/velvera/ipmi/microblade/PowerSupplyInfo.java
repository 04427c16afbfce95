/*
 * Decodes one power-supply status record from a byte array into public fields at fixed positions,
 * then turns those fields into numbers and text tables. fromRaw must run before any getter or
 * formatter, since the getters read the byte arrays it fills and those arrays stay null until
 * then. The formatters build rows from the getters, and the static getIndex and getFanIndex pairs
 * convert slot labels to zero-based numbers and back. The no-argument getIndex() used in the row
 * labels is inherited from AbstractModuleInfo.
 */
package com.velvera.ipmi.microblade;

import com.velvera.ipmi.ByteUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;

public class PowerSupplyInfo extends AbstractModuleInfo {

    /**
     * Degree sign followed by C; toFormatedString appends it to the temperature.
     */
    public static final String CELSIUS_UNIT = "\u00B0C";
    // offset 1
    public byte present;
    // offset 2
    public byte psType;
    // offset 3
    public byte temp;
    // offset 4
    public byte tempHLimit;
    // offset 5
    public byte[] fan1Speed;
    // offset 9
    public byte[] fan1SpeedLLimit;
    // offset 13
    public byte[] fan2Speed;
    // offset 17
    public byte[] fan2SpeedLLimit;
    // offset 21
    public byte[] acRMSCur;
    // offset 25
    public byte powerStatus;
    // offset 26
    public byte dcOutputCur;
    // offset 27
    public byte firmwareVer;
    // offset 28
    public byte fruVer;
    // offset 29
    public byte acCurLimit;
    // offset 30
    public byte dcCurLimit;
    // offset 33
    public byte[] psWatt;
    // offset 37
    public byte[] fanSpeed;
    // offset 41
    public byte i2CError;
    // offset 42
    public byte initialized;
    // offset 43
    public byte pollCount;
    // offset 44
    public byte psStatusCnt;
    // offset 45
    public byte selReportError;
    // offset 49
    public byte error;
    // offset 50
    public byte lastPwrOnState;
    // offset 51
    public byte numOfFans;
    // offset 52
    public byte pollFanCount;
    // offset 53
    public byte i2CResetCount;
    // offset 55
    public byte ambientTemp;
    // offset 56
    public byte[] modelName;
    // offset 73
    public byte[] CurPowerConsumption;
    // offset 77
    public byte[] PIN;
    // offset 81
    public byte[] POUT;
    // offset 85
    public byte[] fan3Speed;
    // offset 89
    public byte[] acInputVolt;

    @Override
    public void fromRaw(byte[] raw) {
        // The parent parses first, but the loop below still starts at position 0 of the same
        // array, so both read the record from its start.
        super.fromRaw(raw);
        // index is zero-based while the offset comments are one-based: raw[0] is offset 1. The
        // record ends at offset 90 (raw[89]), so raw must hold at least 90 bytes, and a short
        // array throws ArrayIndexOutOfBoundsException at the first direct raw[...] read past its
        // end.
        int index = 0;
        present = raw[index++];
        psType = raw[index++];
        temp = raw[index++];
        tempHLimit = raw[index++];
        fan1Speed = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        fan1SpeedLLimit = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        fan2Speed = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        fan2SpeedLLimit = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        acRMSCur = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        powerStatus = raw[index++];
        dcOutputCur = raw[index++];
        firmwareVer = raw[index++];
        fruVer = raw[index++];
        acCurLimit = raw[index++];
        dcCurLimit = raw[index++];
        // skip offsets 31-32
        index += 2;
        psWatt = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        fanSpeed = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        i2CError = raw[index++];
        initialized = raw[index++];
        pollCount = raw[index++];
        psStatusCnt = raw[index++];
        selReportError = raw[index++];
        // skip offsets 46-48
        index += 3;
        error = raw[index++];
        lastPwrOnState = raw[index++];
        numOfFans = raw[index++];
        pollFanCount = raw[index++];
        i2CResetCount = raw[index++];
        // skip offset 54
        index++;
        ambientTemp = raw[index++];
        // The model name takes 17 bytes, offsets 56 to 72; getModelName trims the padding when it
        // turns them into text.
        modelName = ByteUtility.getBytes(raw, index, 17);
        index += 17;
        CurPowerConsumption = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        PIN = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        POUT = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        fan3Speed = ByteUtility.getBytes(raw, index, 4);
        index += 4;
        acInputVolt = ByteUtility.getBytes(raw, index, 2);
        // This leaves index at 90, one past acInputVolt at offsets 89 and 90; nothing reads index
        // after this.
        index += 2;
    }

    @Override
    public String toString() {
        // Some keys are printed twice: present as the raw byte and then as the isPresent flag, and
        // firmwareVer as the raw byte and then in dotted form.
        StringBuffer sb = new StringBuffer();
        sb.append("present =" + present);
        sb.append("\npresent =" + isPresent());
        sb.append("\npsType =" + psType);
        sb.append("\ntemp =" + temp);
        sb.append("\ntempHLimit =" + tempHLimit);
        sb.append("\nfan1Speed =" + getFan1Speed());
        sb.append("\nfan1SpeedLimit =" + getFan1SpeedLimit());
        sb.append("\nfan2Speed =" + getFan2Speed());
        sb.append("\nfan2SpeedLimit =" + getFan2SpeedLimit());
        sb.append("\npowerStatus =" + powerStatus);
        sb.append("\nacRMSCur =" + getACRMSCur());
        sb.append("\ndcOutputCur =" + dcOutputCur);
        sb.append("\nfirmwareVer =" + firmwareVer);
        sb.append("\nfirmwareVer =" + getfirmwareVer());
        sb.append("\nfruVer =" + fruVer);
        sb.append("\nacCurLimit =" + acCurLimit);
        sb.append("\ndcCurLimit =" + dcCurLimit);
        sb.append("\npsWatt =" + getPSWatt());
        sb.append("\nfanSpeed =" + getFanSpeed());
        sb.append("\ni2CError =" + i2CError);
        sb.append("\ninitialized =" + initialized);
        sb.append("\npollCount =" + pollCount);
        sb.append("\npsStatusCnt =" + psStatusCnt);
        sb.append("\nselReportError =" + selReportError);
        sb.append("\nerror =" + error);
        sb.append("\nlastPwrOnState =" + lastPwrOnState);
        sb.append("\nnumOfFans =" + numOfFans);
        sb.append("\npollFanCount =" + pollFanCount);
        sb.append("\ni2CResetCount =" + i2CResetCount);
        sb.append("\nacInputVolt =" + getAcInputVolt());
        sb.append("\nmodelName =" + getModelName());
        sb.append("\nPowerConsumption =" + getCurPowerConsumption());

        return sb.toString();
    }

    public boolean isPresent() {
        // Only bit 0 counts, so 0x03 gives true and 0x02 gives false.
        if ((present & 0x01) == 1) {
            return true;
        } else {
            return false;
        }
    }

    public String getfirmwareVer() {
        // The first two hex characters are read as major.minor; if byteToHex gives "12" for 0x12,
        // the result is "1.2".
        String ver = ByteUtility.byteToHex(firmwareVer);
        return ver.substring(0, 1) + "." + ver.substring(1, 2);
    }

    public int getFan1Speed() {
        // The fan speeds, wattage and power consumption are four-byte fields handed to
        // ByteUtility, so each getter needs fromRaw to have set its array first.
        return ByteUtility.fourBytesToIntByLSBFirst(fan1Speed);
    }

    public int getFan1SpeedLimit() {
        return ByteUtility.fourBytesToIntByLSBFirst(fan1SpeedLLimit);
    }

    public int getFan2Speed() {
        return ByteUtility.fourBytesToIntByLSBFirst(fan2Speed);
    }

    public int getFan2SpeedLimit() {
        return ByteUtility.fourBytesToIntByLSBFirst(fan2SpeedLLimit);
    }

    public float getACRMSCur() {
        // The four bytes are read as an IEEE-754 float, least significant byte first; for example,
        // bytes 00 00 20 41 give 10.0.
        return ByteBuffer.wrap(acRMSCur).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public int getPSWatt() {
        return ByteUtility.fourBytesToIntByLSBFirst(psWatt);
    }

    public int getFanSpeed() {
        return ByteUtility.fourBytesToIntByLSBFirst(fanSpeed);
    }

    public int getAcInputVolt() {
        return ByteUtility.twoBytesToIntLSB(acInputVolt);
    }

    public int getDCOutputCurr() {
        // Masking with 0xff reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
        return dcOutputCur & 0xff;
    }

    public String getModelName() {
        // The bytes are decoded with the platform default charset, and trim strips trailing NULs
        // and spaces, since both are at or below U+0020.
        return (new String(modelName).trim());
    }

    public int getCurPowerConsumption() {
        return ByteUtility.fourBytesToIntByLSBFirst(CurPowerConsumption);
    }

    public int getFan3Speed() {
        return ByteUtility.fourBytesToIntByLSBFirst(fan3Speed);
    }

    /**
     * Labels match without regard to case, so "a1" and "A1" both give 0, and any other label gives
     * -1. A null argument throws NullPointerException, because equalsIgnoreCase is called on it.
     */
    public static final int getIndex(String index) {
        int alternateIndex = -1;

        if (index.equalsIgnoreCase("A1")) {
            alternateIndex = 0;
        } else if (index.equalsIgnoreCase("A2")) {
            alternateIndex = 1;
        } else if (index.equalsIgnoreCase("A3")) {
            alternateIndex = 2;
        } else if (index.equalsIgnoreCase("A4")) {
            alternateIndex = 3;
        } else if (index.equalsIgnoreCase("B1")) {
            alternateIndex = 4;
        } else if (index.equalsIgnoreCase("B2")) {
            alternateIndex = 5;
        } else if (index.equalsIgnoreCase("B3")) {
            alternateIndex = 6;
        } else if (index.equalsIgnoreCase("B4")) {
            alternateIndex = 7;
        }
        return alternateIndex;
    }

    /**
     * This reverses the method above for 0 to 7; any other number returns null, which string
     * concatenation shows as "PS null".
     */
    public static final String getIndex(int index) {
        String alternateIndex = null;
        switch (index) {
        case 0:
            alternateIndex = "A1";
            break;
        case 1:
            alternateIndex = "A2";
            break;
        case 2:
            alternateIndex = "A3";
            break;
        case 3:
            alternateIndex = "A4";
            break;
        case 4:
            alternateIndex = "B1";
            break;
        case 5:
            alternateIndex = "B2";
            break;
        case 6:
            alternateIndex = "B3";
            break;
        case 7:
            alternateIndex = "B4";
            break;
        }
        return alternateIndex;
    }

    /**
     * Fan labels C1 to C3 map to 0 to 2 without regard to case, and anything else gives -1.
     */
    public static final int getFanIndex(String index) {
        int alternateIndex = -1;

        if (index.equalsIgnoreCase("C1")) {
            alternateIndex = 0;
        } else if (index.equalsIgnoreCase("C2")) {
            alternateIndex = 1;
        } else if (index.equalsIgnoreCase("C3")) {
            alternateIndex = 2;
        }
        return alternateIndex;
    }

    /**
     * Any number outside 0 to 2 returns null.
     */
    public static final String getFanIndex(int index) {
        String alternateIndex = null;
        switch (index) {
        case 0:
            alternateIndex = "C1";
            break;
        case 1:
            alternateIndex = "C2";
            break;
        case 2:
            alternateIndex = "C3";
            break;
        }
        return alternateIndex;
    }

    public String to7UFormatedHeader() {
        // This template matches the one in to7UFormatedString so header and data columns line up,
        // and a change to one must be made in both.
        String formatTemplate = " %-8s | %-5s | %5s | %5s | %5s | %5s | %-8s | %5s | %6s | %6s | %3s | %3s\n";
        StringBuffer header = new StringBuffer();
        header.append(String.format(formatTemplate, "PS", "Power", "Fan 1", "Fan 2", "Fan 3", "Fan 4", "Temp.",
                "Watts", "DC", "AC", "F/W", "FRU"));
        header.append(String.format(formatTemplate, "--", "-----", "-----", "-----", "-----", "-----", "-----",
                "-----", "--", "--", "---", "---"));
        return header.toString();
    }

    public String to7UFormatedString() {
        String formatTemplate = " %-8s | %-5s | %5s | %5s | %5s | %5s | %-8s | %5s | %6s | %6s | %3s | %3s\n";

        String index = "PS " + PowerSupplyInfo.getIndex(getIndex());
        StringBuffer formatedString = new StringBuffer();
        // Only a status of exactly 1 counts as On; any other value shows Off.
        String power = powerStatus == 1 ? "On" : "Off";
        // A speed of 0 shows N/A; the leading "" makes the mixed String-or-int result into text.
        String fan1 = "" + (getFan1Speed() == 0 ? "N/A" : getFan1Speed());
        String fan2 = "" + (getFan2Speed() == 0 ? "N/A" : getFan2Speed());
        // Fans 3 and 4 always show N/A in this row, even though fan3Speed is decoded.
        String fan3 = "N/A";
        String fan4 = "N/A";
        // "#.##" keeps at most two decimals and drops trailing zeros, so 12.5 shows "12.5" and
        // 3.14159 shows "3.14".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        String dc = getDCOutputCurr() > 0 ? getDCOutputCurr() + " A" : "N/A";
        String ac = getACRMSCur() > 0 ? decimalFormat.format(getACRMSCur()) + " A" : "N/A";
        String watts = "" + (getPSWatt() > 0 ? getPSWatt() : "N/A");
        String temperature = showCandF(temp);
        String fVersion = getfirmwareVer();
        String fru = ByteUtility.byteToHex(fruVer);
        formatedString
                .append(String.format(formatTemplate, index, power, fan1, fan2, fan3, fan4, temperature, watts, dc, ac,
                        fVersion, fru));
        return formatedString.toString();

    }

    public String toFormatedHeader() {
        String formatTemplate = " %-30s | %20s \n";
        StringBuffer header = new StringBuffer();
        header.append(String.format(formatTemplate, "Item", "Value"));
        header.append(String.format(formatTemplate, "----", "-----"));
        return header.toString();
    }

    public String toFormatedString() {
        // An absent supply returns an empty string, so callers can concatenate the output of every
        // slot.
        if (!isPresent()) {
            return "";
        }
        String f = " %-30s | %20s \n";
        StringBuffer stringBuffer = new StringBuffer();
        String index = "Power Supply " + PowerSupplyInfo.getIndex(getIndex());

        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        stringBuffer.append(String.format(f, "Power Supply", index));
        stringBuffer.append(String.format(f, "Model Name", getModelName()));
        stringBuffer.append(String.format(f, "Power Status", powerStatus == 1 ? "On" : "Off"));
        // temp is a signed byte, so readings of 0 or above 127 (stored as negative values) show
        // N/A.
        stringBuffer.append(String.format(f, "Temperature", temp > 0 ? temp + CELSIUS_UNIT : "N/A"));
        stringBuffer.append(String.format(f, "Fan1 Speed (RPM)", getFan1Speed()));
        // numOfFans decides which rows appear: 0 or 1 shows only Fan1, 2 adds Fan2, and 3 or more
        // adds Fan3.
        if (numOfFans > 1) {
            stringBuffer.append(String.format(f, "Fan2 Speed (RPM)", getFan2Speed()));
        }
        if (numOfFans > 2) {
            stringBuffer.append(String.format(f, "Fan3 Speed (RPM)", getFan3Speed()));
        }
        stringBuffer.append(String.format(f, "AC Input Voltage", getAcInputVolt() > 0 ? getAcInputVolt() + " V"
                : "N/A"));
        stringBuffer.append(String.format(f, "Max Watt", getPSWatt() > 0 ? getPSWatt() + " W" : "N/A"));
        stringBuffer.append(String.format(f, "AC Input Current", getACRMSCur() > 0 ? decimalFormat
                .format(getACRMSCur()) + " A" : "N/A"));
        stringBuffer.append(String.format(f, "DC Output Current", getDCOutputCurr() > 0 ? getDCOutputCurr() + " A"
                : "N/A"));
        // The usage is DC amps times 12 times 100, divided by the wattage as a float; 25 A at 600
        // W gives 30000 / 600 = 50, shown as "50%". With a wattage of 0, the float division gives
        // infinity rather than throwing.
        stringBuffer.append(String.format(
                f,
                "Current Power Usage",
                getDCOutputCurr() > 0 ? decimalFormat.format((getDCOutputCurr() * 12 * 100 / (float) getPSWatt()))
                        + "%" : "N/A"));
        stringBuffer.append(String.format(f, "FW Version", getfirmwareVer()));
        // Here the FRU version prints as a signed decimal byte, whereas to7UFormatedString shows
        // it as hex.
        stringBuffer.append(String.format(f, "FRU Version", fruVer));
        // An error of 0 shows Normal; any other value prints its signed byte code.
        stringBuffer.append(String.format(f, "Error", error == 0 ? "Normal" : error));

        return stringBuffer.toString();
    }

    public String toFanFormatedString() {
        if (!isPresent()) {
            return "";
        }
        String f = " %-30s | %20s \n";
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(String.format(f, "Model Name", getModelName()));
        stringBuffer.append(String.format(f, "Power Status", powerStatus == 1 ? "On" : "Off"));
        stringBuffer.append(String.format(f, "Fan1 Speed (RPM)", getFan1Speed()));
        if (numOfFans > 1) {
            stringBuffer.append(String.format(f, "Fan2 Speed (RPM)", getFan2Speed()));
        }
        if (numOfFans > 2) {
            stringBuffer.append(String.format(f, "Fan3 Speed (RPM)", getFan3Speed()));
        }
        return stringBuffer.toString();
    }

    protected String showCandF(byte c) {
        // 0x81 marks a missing reading. The cast is needed because the literal 0x81 is the int
        // 129, while c holds it as -127.
        if (c == (byte) 0x81) {
            return "N/A";
        }
        // For c = 25 this gives 1.8 × 25 + 32 = 77, shown as "25C/ 77F"; the space pads two-digit
        // Fahrenheit values, while c = 40 gives "40C/104F".
        long f = Math.round((1.8 * c) + 32);
        return c + "C/" + (f < 100 ? " " : "") + f + "F";
    }
}
