/*
 * Controls a BlueBird scanner entirely through broadcast intents. start registers two receivers
 * and then broadcasts an open request; stop unregisters them and broadcasts a close request.
 * Decoded barcodes reach dataReceiver and are forwarded to BarcodeJSInterface.DataCallback.
 * Request results reach resultReceiver, which forwards only a timeout failure, as "Timeout". All
 * state is static and shared, and setAppContext must be called before start because start
 * registers its receivers on applicationContext. The hasInitialized flag is checked once without
 * the lock and again inside it, so repeated or concurrent start and stop calls act only once.
 */
package com.zenteza.kleeshop.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BlueBirdBarcodeScanner {
    protected final static Object stateLock = new Object();
    private static final String ACTION_BARCODE_CLOSE = "kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE";
    private static final String ACTION_BARCODE_OPEN = "kr.co.bluebird.android.bbapi.action.BARCODE_OPEN";
    private static final String ACTION_BARCODE_CALLBACK_DECODING_DATA = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA";
    private static final String ACTION_BARCODE_CALLBACK_REQUEST_FAILED = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED";
    private static final String ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS = "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS";
    private static final String EXTRA_BARCODE_DATA_BYTE_ARRAY = "EXTRA_BARCODE_DECODING_DATA";
    /**
     * Open and close requests are tagged with OPEN_REQUEST_ID and CLOSE_REQUEST_ID under this
     * extra.
     */
    private static final String EXTRA_SEQUENCE_ID = "EXTRA_INT_DATA3";
    private static final String EXTRA_ERROR_ID = "EXTRA_INT_DATA2";
    protected static boolean hasInitialized = false;
    protected static Context applicationContext;
    private static final int OPEN_REQUEST_ID = 8;
    private static final int CLOSE_REQUEST_ID = 16;
    private static final int TIMEOUT_ERROR_ID = -6;
    private static final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("KleeCommerceEFCore", "Data receiver trigged");
            try {
                // If the broadcast carries no data extra, the literal text "null" is sent to the
                // page. Otherwise the bytes are decoded with the platform default charset and
                // trimmed of surrounding whitespace.
                String barcode = "null";
                if (intent.hasExtra(EXTRA_BARCODE_DATA_BYTE_ARRAY)) {
                    byte[] data = intent.getByteArrayExtra(EXTRA_BARCODE_DATA_BYTE_ARRAY);
                    barcode = new String(data).trim();
                }
                BarcodeJSInterface.DataCallback(barcode);
            } catch (Exception exception) {
                Log.e("KleeCommerceEFCore", "Exception raised during callback processing.", exception);
            }
        }
    };
    private static final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing error extra yields -1, which does not equal TIMEOUT_ERROR_ID, so no
            // message is sent for it.
            int errorId = intent.getIntExtra(EXTRA_ERROR_ID, -1);
            try {
                final String action = intent.getAction();
                if (action.equals(ACTION_BARCODE_CALLBACK_REQUEST_FAILED)) {
                    String exceptionMessage = "";
                    if (errorId == TIMEOUT_ERROR_ID)
                        exceptionMessage = "Timeout";
                    // Failures other than a timeout are dropped, and success broadcasts pass
                    // through without any action.
                    if (!exceptionMessage.isEmpty())
                        BarcodeJSInterface.ErrorCallback(exceptionMessage);
                }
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
        // The check outside the lock is a fast path. The check repeated inside the lock keeps two
        // concurrent callers from registering the receivers twice.
        if (hasInitialized)
            return;
        synchronized (stateLock) {
            if (hasInitialized)
                return;
            // The receivers are registered before the open broadcast so that its result broadcast
            // cannot be missed.
            applicationContext.registerReceiver(dataReceiver, new IntentFilter(ACTION_BARCODE_CALLBACK_DECODING_DATA));
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS);
            filter.addAction(ACTION_BARCODE_CALLBACK_REQUEST_FAILED);
            applicationContext.registerReceiver(resultReceiver, filter);
            Intent openIntent = new Intent(ACTION_BARCODE_OPEN);
            openIntent.putExtra(EXTRA_SEQUENCE_ID, OPEN_REQUEST_ID);
            applicationContext.sendBroadcast(openIntent);
            // The flag is set only after every step succeeds. If registration throws, the flag
            // stays false and the exception reaches StartBarCode, which reports "4".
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
            // Each unregister call has its own try block, so a failure on one still lets the other
            // unregister, the close broadcast and the flag reset happen.
            try {
                applicationContext.unregisterReceiver(dataReceiver);
            } catch (Exception exception) {
                Log.e("KleeCommerceEFCore", "Exception while unregistering results receiver. Was open ever called?", exception);
            }
            try {
                applicationContext.unregisterReceiver(resultReceiver);
            } catch (Exception exception) {
                Log.e("KleeCommerceEFCore", "Exception while unregistering results receiver. Was open ever called?", exception);
            }
            Intent closeIntent = new Intent(ACTION_BARCODE_CLOSE);
            closeIntent.putExtra(EXTRA_SEQUENCE_ID, CLOSE_REQUEST_ID);
            applicationContext.sendBroadcast(closeIntent);
            hasInitialized = false;
            Log.e("KleeCommerceEFCore", "Barcode scanner stopped");
        }
    }
}
