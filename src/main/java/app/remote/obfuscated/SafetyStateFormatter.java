/*
 * Names safetyState codes for logs: 1 UNKNOWN, 2 DISABLE, 3 ENABLE, and any other value the text
 * "null".
 */
package app.remote.obfuscated;

public final class SafetyStateFormatter {
    public static String toStateName(int state) {
        if (state == 1) {
            return "UNKNOWN";
        }
        if (state == 2) {
            return "DISABLE";
        }
        if (state == 3) {
            return "ENABLE";
        }
        return "null";
    }
}
