// Stand-in for the ZXing barcode scanner activity (com.google.zxing.CaptureActivity); there is no camera here.
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Scans a code and returns it under "result", with its kind under "CODE_TYPE" ("1" bar code,
 * "2" QR code). In place of a camera the code is taken from the starting intent's own "result"
 * and "CODE_TYPE" extras, else from setScanResult, else from the system properties scanner.result
 * and scanner.codeType (kind "1" when none is given). With no code it answers RESULT_CANCELED,
 * as when the user backs out.
 */
public class CaptureActivity extends Activity {

    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_CODE_TYPE = "CODE_TYPE";

    private static String scanResult;
    private static String scanCodeType;

    /**
     * The code (and its kind) the following scans read.
     */
    public static void setScanResult(String result, String codeType) {
        scanResult = result;
        scanCodeType = codeType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent start = getIntent();
        String result = start.getStringExtra(EXTRA_RESULT);
        String codeType = start.getStringExtra(EXTRA_CODE_TYPE);
        if (result == null) {
            result = scanResult != null ? scanResult : System.getProperty("scanner.result");
            codeType = scanResult != null ? scanCodeType : System.getProperty("scanner.codeType");
        }
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, result);
            data.putExtra(EXTRA_CODE_TYPE, codeType != null ? codeType : "1");
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
