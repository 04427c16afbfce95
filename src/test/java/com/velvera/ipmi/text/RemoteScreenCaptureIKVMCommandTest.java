/*
 * Recomputes the value getT should return: the HMAC-MD5 of the address text, keyed with today's
 * date as yyyyMMdd. Each of the 16 result bytes is written as two upper-case hex digits, giving 32
 * characters.
 */
package com.velvera.ipmi.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RemoteScreenCaptureIKVMCommandTest {
    @Test
    void getTIsTheHmacOfTheAddressKeyedWithTheDay() throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(new SimpleDateFormat("yyyyMMdd").format(new Date()).getBytes(), "HmacMD5"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal("127.0.0.1".getBytes()))
            hex.append(String.format("%02X", b));
        assertEquals(hex.toString(), RemoteScreenCaptureIKVMCommand.getT("127.0.0.1"));
    }
}
