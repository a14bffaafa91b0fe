/*
 * Encodes the 8-byte command frame and decodes the 8-byte state frame, keeping decoded vehicle
 * state in static fields that other classes read and reset. In both frames the last byte is the
 * inverted low byte of the sum of bytes 0 to 6. The rolling number from the latest state frame is
 * echoed in the next command. Send times keyed by sequence byte let decodeState measure round trip
 * delay.
 */
package app.remote.obfuscated;

import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public final class ControlCodec {

    public static final boolean supportsSafetyOverride = true;
    public static int driveMode = -1;
    public static boolean canControl;
    /**
     * 1 is UNKNOWN, 2 DISABLE and 3 ENABLE, as SafetyStateFormatter names them.
     */
    public static int safetyState = 1;
    public static int delayMs = -1;
    public static Integer rollingNum;
    // Send time of each command, keyed by its sequence byte
    public static final HashMap<String, Date> timestamps = new HashMap<>();
    public static Date lastUpdate = new Date();

    /**
     * Byte 0 holds safety (bit 0) and accel (bit 1); bytes 1 to 3 hold brake, speed and negated
     * angle; byte 4 stays 0. Example: safety on, speed 50, angle 10, seq 7 gives bytes 1, 0, 50,
     * 246, 0, 22, 0, sum 319, low byte 63, checksum 192.
     */
    public static byte[] buildCommand(boolean safety, boolean accel, int brake, int speed, int angle, int seq) {
        byte[] data = new byte[8];
        if (safety) {
            data[0] = (byte) (data[0] | 0x01);
        }

        if (accel) {
            data[0] = (byte) (data[0] | 0x02);
        }

        data[1] = (byte) (brake & 0xFF);
        data[2] = (byte) (speed & 0xFF);
        data[3] = (byte) (-angle & 0xFF);

        // For a non-negative seq this byte lies in 15 to 114.
        data[5] = (byte) ((seq % 100 + 15) & 0xFF);
        timestamps.put("ts_" + data[5], new Date());
        Integer roll = rollingNum;
        int rollInt = (roll != null) ? roll : 0;
        data[6] = (byte) (rollInt & 0xFF);

        int checksum = 0;
        for (int i = 0; i < 7; i++) {
            checksum += data[i] & 0xFF;
        }
        int checksumByte = checksum & 0xFF;
        data[7] = (byte) (checksumByte ^ 0xFF);

        return data;
    }

    public static void decodeState(byte[] data) {
        if(canControl){
            Log.d("wrsdk", "decodeStateOK==");
        }else {
            Log.d("wrsdk", "decodeStateNO=====");
        }
        if (data == null || data.length < 8) {
            return;
        }

        try {
            driveMode = data[0] & 0xFF;

            canControl = ((data[1] & 0xFF & 0x01) != 0);

            if(canControl){
                Log.d("wrsdk", "OK==");
            }else {
                Log.d("wrsdk", "NO=====");
            }

            // High nibble of byte 2; e.g. 0x1A shifts to 1, giving ENABLE (3).
            int result = (data[2] & 0xFF) >> 4;
            switch (result) {
                case 0:
                    safetyState = 2;
                    break;
                case 1:
                    safetyState = 3;
                    break;
                default:
                    safetyState = 1;
                    break;
            }
            String tsKey = "ts_" + (data[5] & 0xFF);
            Date sendTimestamp = timestamps.get(tsKey);
            if (sendTimestamp != null) {
                delayMs = (int)(new Date().getTime() - sendTimestamp.getTime());
            }
            rollingNum = data[6] & 0xFF;
            lastUpdate = new Date();
            Log.d("ControlUtil", "Decoded state: driveMode=" + driveMode + ", canControl=" + canControl + ", safetyWorkState=" + SafetyStateFormatter.toStateName(safetyState) + ", delay=" + delayMs + ", rollingNum=" + rollingNum);

        } catch (Exception e) {
            Log.e("ControlUtil", "Error decoding state data", e);
        }
    }


    public static boolean verifyChecksum(byte[] data) {
        if (data == null || data.length < 8) {
            Log.e("ControlUtil", "---------💣" + Arrays.toString(data));
            return false;
        }

        int checksum = 0;
        for (int i = 0; i < 7; i++) {
            // Signed bytes differ from unsigned ones by multiples of 256, so the low byte matches
            // the unsigned sum in buildCommand.
            checksum += data[i];
        }
        int checksumByte = checksum & 0xFF;
        int expectedChecksum = checksumByte ^ 0xFF;

        Log.e("ControlUtil", expectedChecksum + "-------qqq" + "--" + "💣" + data[7]);
        return expectedChecksum == (data[7] & 0xFF);
    }
}
