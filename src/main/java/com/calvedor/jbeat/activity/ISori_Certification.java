/*
 * Checks a phone number and a device serial against a remote certification service before letting
 * the user reach the main screen. On start it binds the form and checks runtime permissions.
 * Tapping the certify button first checks that both fields are filled. requestData then gathers a
 * device identifier, posts all three values and hands a parsed response to ParserData. On success
 * ParserData opens the main screen and saves the certification flag with the phone, device and
 * serial to Prefs. On the listed failure codes it shows a dialog and clears the saved flag, phone
 * and serial.
 */
package com.calvedor.jbeat.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.custom.activity.BaseActivity;
import com.calvedor.jbeat.http.CommonHttp;
import com.calvedor.jbeat.http.CommonHttpListener;
import com.calvedor.jbeat.prefs.Prefs;
import com.calvedor.jbeat.util.CommonUtil;
import com.telvirix.sound.utils.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class ISori_Certification extends BaseActivity {
    Context mContext;

    /**
     * Set in init and read by requestData and ParserData, so it must exist before the first click.
     */
    Prefs mPrefs;

    private ProgressBar mProgessBar;

    EditText phoneNumEt = null;

    EditText deviceNumEt = null;

    Button itjCertificateBtn = null;

    /**
     * Must be assigned before initControls runs, because the button takes whatever value this
     * field holds at that moment.
     */
    View.OnClickListener btnClickListener = null;

    /**
     * Filled by requestData and read by ParserData on success, so it carries the same identifier
     * that was put into the request.
     */
    String deviceId = "";

    /**
     * Checked on API 23 and above. READ_PHONE_STATE is also needed by requestData to read the
     * device identifier.
     */
    private String[] mPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.isori_certification);

        mContext = this;

        mProgessBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Order matters here. init sets mPrefs before any click can reach requestData.
        // initListners builds the listener before initControls attaches it; if the two were
        // swapped, the button would be given null and would ignore taps.
        init();
        initListners();
        initControls();

        checkPermissions();
    }

    /**
     * Below API 23 it returns true without checking. Otherwise it reports the CommonUtil result.
     * The caller in onCreate ignores the returned value.
     */
    private Boolean checkPermissions() {
        if(Build.VERSION.SDK_INT >= 23) {
            Boolean permission = CommonUtil.checkPermission(this, mPermissions);

            if(!permission) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks only the permissions named in this result. If the check fails, checkPermissions
        // runs again over the full mPermissions list.
        Boolean permission = CommonUtil.checkPermission(this, permissions);

        if(!permission) {
            checkPermissions();
        }

    }

    private void init() {
        mPrefs = Prefs.getInstance(mContext);
    }

    private void initListners() {
        btnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the certify button uses this listener, and the request is sent only when
                // both fields pass checkPhoneDeviceEt.
                switch(v.getId()) {
                    case R.id.btn_itj_certi:
                        Boolean bCheckEt = checkPhoneDeviceEt();
                        if(bCheckEt){
                            requestData();
                        }

                        break;
                }
            }
        };
    }

    private void initControls() {
        phoneNumEt = (EditText) findViewById(R.id.phone_number_editText);
        deviceNumEt = (EditText) findViewById(R.id.device_number_editText);

        itjCertificateBtn = (Button) findViewById(R.id.btn_itj_certi);
        itjCertificateBtn.setOnClickListener(btnClickListener);
    }

    /**
     * The phone is checked first, so with both fields empty only the phone prompt is shown. Text
     * is compared without trimming, so spaces alone count as filled.
     */
    private boolean checkPhoneDeviceEt() {
        boolean bread = false;

        if(phoneNumEt.getText().toString().equals("")) {
            ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog(mContext, getString(R.string.alert_done),
                    getString(R.string.certification_title), getString(R.string.certification_phone_number_hint_text));
            // The dialog window is stretched to the full screen and anchored top-left before it is
            // shown. The same setup is repeated for every dialog in this class.
            WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
            wmlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            wmlp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            wmlp.gravity = Gravity.TOP | Gravity.LEFT;
            icad.show();
        } else if(deviceNumEt.getText().toString().equals("")) {
            ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog(mContext, getString(R.string.alert_done),
                    getString(R.string.certification_title), getString(R.string.certification_device_number_hint_text));
            WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
            wmlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            wmlp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            wmlp.gravity = Gravity.TOP | Gravity.LEFT;
            icad.show();
        } else {
            bread = true;
        }

        return bread;
    }

    /**
     * finish only schedules the close, so the Prefs writes that follow this call in ParserData
     * still run.
     */
    private void moveMainActivity() {
        Intent intent = new Intent(this, ISori_Main.class);
        startActivity(intent);
        finish();
    }

    private void showErrorDialog(String title, String fault) {
        ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog(mContext, getString(R.string.alert_done), title, fault);
        WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
        wmlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        wmlp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        icad.show();
    }

    private void requestData() {
        // The progress bar is hidden again on the missing-permission return and after a response
        // that parses.
        mProgessBar.setVisibility(View.VISIBLE);
        String url = "https://certification-service.example/api/certification_dev";

        // A device id saved by an earlier successful certification is reused. Only when none is
        // stored is it read from the TelephonyManager.
        if (mPrefs.getCertificationDevice().equals("")) {

            //Build 버전이 Marshmallow 이상일 때
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                // Without READ_PHONE_STATE on Marshmallow and later, the request is abandoned. The
                // user sees a permission dialog, the progress bar is hidden and nothing is sent.
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    deviceId = null;
                    ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog(mContext, getString(R.string.alert_done),
                            getString(R.string.alert_title), getString(R.string.alert_permission_phone));
                    WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
                    wmlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    wmlp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                    icad.show();

                    mProgessBar.setVisibility(View.GONE);
                    return;
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null)
                        deviceId = telephonyManager.getDeviceId();
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null)
                    deviceId = telephonyManager.getDeviceId();
            }
        } else {
            deviceId = mPrefs.getCertificationDevice();
        }
        // An empty identifier is turned into null, so the map holds null under dev rather than an
        // empty string.
        if (deviceId == null || deviceId.length() <= 0) {
            deviceId = null;
        }

        HashMap<String, String> paramsList = new HashMap<>();
        paramsList.put("phone", phoneNumEt.getText().toString());
        paramsList.put("serial", deviceNumEt.getText().toString());
        paramsList.put("dev", deviceId);

        // Each request builds its own CommonHttp. The four callbacks send a received response to
        // ParserData and turn every kind of failure into an error dialog.
        CommonHttp mHttp = new CommonHttp(mContext);
        mHttp.sendPostDec(url, paramsList);
        mHttp.setCommonHttpListener(new CommonHttpListener() {

            @Override
            public void receiveFail(String url, JSONObject errorResult) {
                showErrorDialog(mContext.getString(R.string.network_title), mContext.getString(R.string.msg_network_error));
            }

            @Override
            public void receiveData(String url, JSONObject result) {
                // The JSON object is turned back into a string and parsed again inside ParserData.
                ParserData(result.toString());
            }

            @Override
            public void networkFail(String url, JSONObject errorResult) {
                showErrorDialog(mContext.getString(R.string.network_title), mContext.getString(R.string.network_disconnect));
            }

            @Override
            public void headerError(String url, String data) {
                showErrorDialog(mContext.getString(R.string.network_title), mContext.getString(R.string.msg_network_error));
            }

        });
    }

    private void ParserData(String result) {
        try {
            Log.d("Test", "" + result);
            String strBody = result;
            JSONObject json = new JSONObject(strBody);

            // The response is flattened into ContentValues, and only its code entry is examined.
            ContentValues values = Util.getContentValues(json);
            String strResultCode = values.getAsString("code");

            // 0000 means success. 1001, 1002 and 2001 show the general error text, and 1003 shows
            // a second one. All four reset the flag to N and clear the phone and serial, but the
            // stored device id is left as it is. Any other code changes nothing and only hides the
            // progress bar.
            if(strResultCode.equals("0000")) {

                moveMainActivity();

                // The device saved here is what requestData reads back through
                // getCertificationDevice on the next attempt.
                mPrefs.setCertification("Y", true);
                mPrefs.setCertificationPhone(phoneNumEt.getText().toString(), true);
                mPrefs.setCertificationDevice(deviceId, true);
                mPrefs.setCertificationSerial(deviceNumEt.getText().toString(), true);
            } else if(strResultCode.equals("1001")) {
                showErrorDialog(mContext.getString(R.string.certification_title), mContext.getString(R.string.certification_error_text));

                mPrefs.setCertification("N", true);
                mPrefs.setCertificationPhone("", true);
                mPrefs.setCertificationSerial("", true);

            } else if(strResultCode.equals("1002")) {
                showErrorDialog(mContext.getString(R.string.certification_title), mContext.getString(R.string.certification_error_text));

                mPrefs.setCertification("N", true);
                mPrefs.setCertificationPhone("", true);
                mPrefs.setCertificationSerial("", true);

            } else if(strResultCode.equals("1003")) {
                showErrorDialog(mContext.getString(R.string.certification_title), mContext.getString(R.string.certification_error_text2));

                mPrefs.setCertification("N", true);
                mPrefs.setCertificationPhone("", true);
                mPrefs.setCertificationSerial("", true);

            } else if(strResultCode.equals("2001")) {
                showErrorDialog(mContext.getString(R.string.certification_title), mContext.getString(R.string.certification_error_text));

                mPrefs.setCertification("N", true);
                mPrefs.setCertificationPhone("", true);
                mPrefs.setCertificationSerial("", true);

            }

            // Reached for every response that parses. If parsing throws, for example when there is
            // no code entry and strResultCode is null, the catch skips this line and the progress
            // bar stays visible.
            mProgessBar.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
