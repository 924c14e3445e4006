/*
 * Controls a Urovo scanner through android.device.ScanManager. start sets the output mode and
 * scanner parameters and opens the scanner if it is not already open. It then reads the broadcast
 * action and extra key the device uses and registers scanReceiver for them, and decoded strings
 * are forwarded to BarcodeJSInterface.DataCallback. stop unregisters the receiver and closes the
 * scanner. setAppContext must be called before start, and the same double-checked hasInitialized
 * flag makes repeated calls do nothing.
 */
package com.zenteza.kleeshop.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.util.Log;

public class UrovoBarcodeScanner {
    protected final static Object stateLock = new Object();
    protected static boolean hasInitialized = false;
    protected static Context applicationContext;
    private static final String SCAN_DEFAULT_ACTION = "android.intent.ACTION_DECODE_DATA";
    /**
     * Default extra key, replaced in start by the key the device reports; stop does not reset it.
     */
    private static String scanDataTag = "barcode_string";

    private static final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("KleeCommerceEFCore", "Data receiver trigged");
            try {
                // If the key is missing this is null, and JSONObject.put with a null value removes
                // the entry, so the page receives "{}".
                String barcode = intent.getStringExtra(scanDataTag);
                BarcodeJSInterface.DataCallback(barcode);
            } catch (Exception exception) {
                Log.e("KleeCommerceEFCore", "Exception raised during callback processing.", exception);
            }
        }
    };

    public static void setAppContext(Context context) {
        applicationContext = context;
    }

    public static void start() {
        Log.e("KleeCommerceEFCore", "Start barcode scanner...");
        if (hasInitialized)
            return;
        synchronized (stateLock) {
            if (hasInitialized)
                return;
            final IntentFilter filter = new IntentFilter();
            final ScanManager scanMgr = new ScanManager();
            scanMgr.switchOutputMode(0);

            // Scanner property ids and the values to set for them
            int[] types = new int[]{1284, 1307, 6, 7, 9, 10};
            int[] values = new int[]{1, 1, 1, 1, 0, 1};
            // A nonzero result is only logged, and start continues with the scanner's existing
            // settings.
            int result = scanMgr.setParameterInts(types, values);
            if (result != 0)
                Log.e("KleeCommerceEFCore", "UrovoScanner setParam failed");

            if (!scanMgr.getScannerState()) {
                // A second open is tried only when the first returns false; if both fail, this is
                // only logged and the receiver is still registered.
                if (!scanMgr.openScanner() && !scanMgr.openScanner())
                    Log.e("KleeCommerceEFCore", "UrovoScanner open failed");
            }
            // info[0] supplies the broadcast action and info[1] the extra key, each falling back
            // to the default when null or empty. For example, {null, "data"} gives the filter
            // android.intent.ACTION_DECODE_DATA and the key "data".
            int[] propertyIds = new int[]{200000, 200002};
            final String[] info = scanMgr.getParameterString(propertyIds);
            if (info != null && info[0] != null && !info[0].isEmpty())
                filter.addAction(info[0]);
            else
                filter.addAction(SCAN_DEFAULT_ACTION);
            if (info != null && info[1] != null && !info[1].isEmpty())
                scanDataTag = info[1];
            applicationContext.registerReceiver(scanReceiver, filter);
            hasInitialized = true;
            Log.e("KleeCommerceEFCore", "Barcode scanner started");
        }
    }
    public static void stop() {
        Log.e("KleeCommerceEFCore", "Close barcode scanner...");
        if (!hasInitialized)
            return;
        synchronized (stateLock) {
            if (!hasInitialized)
                return;
            try {
                applicationContext.unregisterReceiver(scanReceiver);
            } catch (Exception exception) {
                Log.e("KleeCommerceEFCore", "Exception while unregistering results receiver. Was open ever called?", exception);
            }
            // The scanner is closed through a new ScanManager instance, since start keeps no
            // reference to its own.
            new ScanManager().closeScanner();

            hasInitialized = false;
            Log.e("KleeCommerceEFCore", "Barcode scanner stopped");
        }
    }
}
