/*
 * Stand-in for the Urovo scanner device's own framework class, which exists only on that device:
 * it keeps the output mode, parameters and open state it is given. Scans reach the app as
 * broadcasts, not through this class.
 */
package android.device;

import java.util.HashMap;
import java.util.Map;

public class ScanManager {
    private final Map<Integer, Object> parameters = new HashMap<>();
    private int outputMode;
    /** The scanner device is one for every ScanManager. */
    private static boolean scannerOpen;

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    /** Returns 0 when every id got its value. */
    public int setParameterInts(int[] ids, int[] values) {
        if (ids.length != values.length)
            return -1;
        for (int i = 0; i < ids.length; i++)
            parameters.put(ids[i], values[i]);
        return 0;
    }

    public boolean getScannerState() {
        return scannerOpen;
    }

    public boolean openScanner() {
        scannerOpen = true;
        return true;
    }

    public boolean closeScanner() {
        scannerOpen = false;
        return true;
    }

    /** Values of the given ids, null for an id that was never set. */
    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            values[i] = parameters.containsKey(ids[i]) ? String.valueOf(parameters.get(ids[i])) : null;
        return values;
    }
}
