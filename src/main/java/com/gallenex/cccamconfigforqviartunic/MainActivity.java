/*
 * Collects one card-server entry from a form and sends it, as a CccamData, to a receiver reached
 * by IP through the send dialog, then shows the result in a dialog. onCreate wires the whole flow.
 * The send button runs validateForm, then opens the send dialog, whose positive button checks the
 * IP and calls sendCccams. That method saves or clears the remembered IP, shows a progress dialog
 * and starts SendCccamAsync, which builds the entry with getCccamDataFileContent and posts it off
 * the UI thread. Closing the result dialog feeds a counter that shows an interstitial on every
 * second close, and a running send survives screen recreation through the retained instance.
 */
package com.gallenex.cccamconfigforqviartunic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gallenex.cccamconfigforqviartunic.common.Utils;
import com.gallenex.cccamconfigforqviartunic.dom.CccamData;
import com.gallenex.cccamconfigforqviartunic.dom.CccamType;
import com.gallenex.cccamconfigforqviartunic.dom.Constants;
import com.gallenex.cccamconfigforqviartunic.service.CccamServiceImpl;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.weiwangcn.betterspinner.library.BetterSpinner;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the "serverIp" and "saveConfigs" keys, read in onCreate to refill the send dialog and
     * written in sendCccams.
     */
    private SharedPreferences sharedPrefs;

    private LinearLayout manualSendingLayout, linearLayoutFocus;

    private TextInputLayout txtServerPositionLayout;
    private TextInputLayout txtCccamTypeLayout;
    private TextInputLayout txtCccamUrlLayout;
    private TextInputLayout txtCccamPortLayout;
    private TextInputLayout txtCccamUserLayout;
    private TextInputLayout txtCccamPasswordLayout;
    private TextInputLayout txtCccamDesKeyLayout;

    private TextInputEditText txtCccamUrl;
    private TextInputEditText txtCccamPort;
    private TextInputEditText txtCccamUser;
    private TextInputEditText txtCccamPassword;
    private TextInputEditText txtCccamDesKey;

    private BetterSpinner spinnerServerPosition;
    private BetterSpinner spinnerCccamType;

    /**
     * Built once in onCreate and reused for every result; onPostExecute only swaps the message
     * before creating each dialog.
     */
    private AlertDialog.Builder alertDialogSendCccamResultBuilder;

    private AlertDialog alertDialogSendCccam;
    private TextInputLayout txtSendCccamServerIpLayout;
    private TextInputEditText txtSendCccamServerIp;
    private CheckBox chbRememberConfig;
    /**
     * Shown by sendCccams or by onCreate when a send is still running, and closed by onPostExecute
     * or onDestroy.
     */
    private ProgressDialog progressDialogSendingCccam;
    // Handed on to the new screen when this one is recreated.
    private SendCccamAsync sendCccamAsync;

    /**
     * The type handler and getCccamDataFileContent compare the spinner text to these two strings,
     * so only entries of the cccams_types array spelled exactly this way change the form or the
     * sent type.
     */
    private final String CccamTypeCccam = "Cccam";
    private final String CccamTypeNewcamd = "Newcamd";

    /* Interstitial counter */
    private int adCounter;
    private InterstitialAd interstitialAd;

    private AdView ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Starts the ad load at creation so an ad can be ready by the time a result dialog is
        // closed.
        configureInterstitial();

        linearLayoutFocus = findViewById(R.id.linearLayout_focus);
        manualSendingLayout = findViewById(R.id.manualSendingLayout);

        txtServerPositionLayout = findViewById(R.id.lblServerPosition);
        txtCccamTypeLayout = findViewById(R.id.lblCccamType);
        txtCccamUrlLayout = findViewById(R.id.lblCccamServer);
        txtCccamPortLayout = findViewById(R.id.lblCccamPort);
        txtCccamUserLayout = findViewById(R.id.lblCccamUser);
        txtCccamPasswordLayout = findViewById(R.id.lblCccamPasswd);
        txtCccamDesKeyLayout = findViewById(R.id.lblCccamDesKey);

        txtCccamUrl = findViewById(R.id.txtCccamServer);
        txtCccamPort = findViewById(R.id.txtCccamPort);
        txtCccamUser = findViewById(R.id.txtCccamUser);
        txtCccamPassword = findViewById(R.id.txtCccamPasswd);
        txtCccamDesKey = findViewById(R.id.txtCccamDesKey);

        // fill servers position
        String[] serverPositions = new String[Constants.NUM_MAX_CCCAM_TO_SEND];
        // Labels are one-based: if the maximum were 3, the spinner would offer "1", "2" and "3",
        // and getCccamDataFileContent parses the chosen label back into the position.
        for (int i = 0; i < Constants.NUM_MAX_CCCAM_TO_SEND; i++) {
            serverPositions[i] = String.format(Locale.getDefault(), "%d", i+1);
        }

        ArrayAdapter<String> spinnerServerPositionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, serverPositions);
        spinnerServerPosition = findViewById(R.id.spinnerServerPosition);
        spinnerServerPosition.setAdapter(spinnerServerPositionAdapter);

        String[] cccamTypes = getResources().getStringArray(R.array.cccams_types);
        ArrayAdapter<String> spinnerCccamTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cccamTypes);
        spinnerCccamType = findViewById(R.id.spinnerCccamType);
        spinnerCccamType.setAdapter(spinnerCccamTypeAdapter);
        // Only Newcamd needs a DES key. Choosing it enables the key field and makes the password's
        // keyboard action move on to it, while Cccam disables the field and makes the password the
        // last field. Both branches clear the key so a value from the other type is never sent.
        spinnerCccamType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String cccamType = spinnerCccamType.getText().toString();
                if (cccamType.equals(CccamTypeNewcamd)) {
                    txtCccamPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    txtCccamDesKey.setEnabled(true);
                    txtCccamDesKey.setText("");
                } else if (cccamType.equals(CccamTypeCccam)) {
                    txtCccamPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    txtCccamDesKey.setEnabled(false);
                    txtCccamDesKey.setText("");
                }
            }
        });

        // send cccams dialog
        // Define the Send dialog
        AlertDialog.Builder alertDialogSendCccamBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.send_cccams_to)
                .setPositiveButton(R.string.common_send, null)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { } });

        // layout part
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view goes to the builder through setView, so no parent is given here.
        View sendCccamView = inflater.inflate(R.layout.dialog_send_cccam, null);

        // assign views
        txtSendCccamServerIpLayout = sendCccamView.findViewById(R.id.lblServerIp);
        txtSendCccamServerIp = sendCccamView.findViewById(R.id.txtServerIp);
        chbRememberConfig = sendCccamView.findViewById(R.id.chbRememberConfig);

        alertDialogSendCccamBuilder.setView(sendCccamView);
        alertDialogSendCccam = alertDialogSendCccamBuilder.create();
        // The positive button was given no listener and gets its own here, once the dialog is
        // shown and the button exists. A listener set through the builder would close the dialog
        // after every click, while this one leaves it open when the IP fails validation.
        alertDialogSendCccam.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialogSendCccam.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String serverIp = txtSendCccamServerIp.getText().toString();
                        String serverPort = Constants.QVIART_UNIC_DEFAULT_PORT.toString();

                        // validate input parameters
                        if (!Utils.getInstance().validateInputParameters(serverIp, serverPort)) {
                            // The port is always the fixed receiver default, so in practice only
                            // the IP can make this check fail; the dialog stays open with the
                            // error.
                            txtSendCccamServerIpLayout.setErrorEnabled(true);
                            txtSendCccamServerIpLayout.setError(getString(R.string.review_mandatory_fields));
                            return;
                        }
                        // no error
                        txtSendCccamServerIpLayout.setErrorEnabled(false);
                        txtSendCccamServerIpLayout.setError(null);

                        // send CCCAM to receiver's server
                        sendCccams(serverIp, serverPort);
                        // Reached whether or not sendCccams started a send, so the dialog closes
                        // even when it only reported a missing connection.
                        alertDialogSendCccam.dismiss();
                    }
                });
            }
        });

        // alert dialog with the send result
        alertDialogSendCccamResultBuilder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The result dialog cannot be cancelled, so this button closes it and every
                    // close counts toward the interstitial.
                    public void onClick(DialogInterface dialog, int id) {
                        showInterstitial();
                    }
                });

        sharedPrefs = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // Empty unless an earlier send was made with the remember box checked.
        txtSendCccamServerIp.setText(sharedPrefs.getString("serverIp", ""));
        chbRememberConfig.setChecked(sharedPrefs.getBoolean("saveConfigs", false));

        progressDialogSendingCccam = new ProgressDialog(this);
        progressDialogSendingCccam.setTitle(getString(R.string.app_name));
        progressDialogSendingCccam.setMessage(getString(R.string.sending_cccams));
        progressDialogSendingCccam.setCanceledOnTouchOutside(false);

        // a send from before a recreation reports here
        sendCccamAsync = (SendCccamAsync) getLastCustomNonConfigurationInstance();
        // A non-null task is still running, because onPostExecute clears the field when it
        // finishes. It is pointed at this new screen so the result shows here, and the progress
        // dialog is shown again.
        if (sendCccamAsync != null) {
            sendCccamAsync.activity = this;
            progressDialogSendingCccam.show();
        }

        // validate the form and open the send dialog
        FloatingActionButton fabSend = findViewById(R.id.fabSend);
        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The send dialog opens only when every form field passed; otherwise validateForm
                // has already marked the first failing field.
                if (validateForm()) {
                    clearFormFocus();
                    alertDialogSendCccam.show();
                }
            }
        });

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the running send, or null when none runs, to the screen that replaces this one;
        // onCreate picks it up there.
        return sendCccamAsync;
    }

    private void sendCccams(String serverIp, String serverPort) {
        // test network connection
        if (!Utils.getInstance().isConnected(this)) {
            // Returns before the preferences are touched and before any task starts, so nothing is
            // sent.
            Snackbar.make(manualSendingLayout, getString(R.string.no_network_connection), Snackbar.LENGTH_LONG).show();
            return;
        }

        // dismiss send cccam dialog
        alertDialogSendCccam.cancel();

        // With the box unchecked the IP is saved as empty and the flag as false, so the next
        // launch opens the dialog with a blank IP.
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        if (chbRememberConfig.isChecked()) {
            prefsEditor.putString("serverIp", serverIp);
            prefsEditor.putBoolean("saveConfigs", true);
        } else {
            prefsEditor.putString("serverIp", "");
            prefsEditor.putBoolean("saveConfigs", false);
        }
        prefsEditor.apply();

        // The field is set to the new task before it starts, so a recreation during the send hands
        // this task on.
        progressDialogSendingCccam.show();

        // send cccams url
        // Order matters: doInBackground reads params[0] as the IP and params[1] as the port.
        sendCccamAsync = new SendCccamAsync();
        sendCccamAsync.execute(serverIp, serverPort);
    }

    /**
     * Takes the receiver IP and port as strings and returns whether the post succeeded; its result
     * reaches whichever screen the activity field points to at the end.
     */
    private class SendCccamAsync extends AsyncTask<String, Void, Boolean>{
        // The screen that shows the result.
        private MainActivity activity = MainActivity.this;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Any exception while building or posting the entry, such as an unparsable
                // position, ends here and is reported as a failed send.
                CccamData cccam = getCccamDataFileContent();
                return CccamServiceImpl.getInstance().postManuallyCccamsToDestinationServer(params[0], params[1], cccam);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean successSending) {
            // Runs on the UI thread, so the progress dialog can be closed and the result shown
            // here. A screen that was left shows nothing.
            activity.sendCccamAsync = null;
            // The field is cleared first so no finished task is handed on. A destroyed screen gets
            // no dialog, as showing one would need a live window.
            if (activity.isDestroyed()) {
                return;
            }
            activity.progressDialogSendingCccam.cancel();

            // Starts at failure and switches only on a true result.
            int messageId = R.string.sending_fail;
            if (successSending) {
                messageId = R.string.sending_ok;
            }

            activity.alertDialogSendCccamResultBuilder.setMessage(messageId);

            Dialog d = activity.alertDialogSendCccamResultBuilder.create();
            // Together with the builder's setCancelable(false), a tap outside or the back key
            // cannot close this dialog, so OK is the only way out.
            d.setCanceledOnTouchOutside(false);
            d.show();
        }
    }

    private CccamData getCccamDataFileContent() {
        // Reads every value straight from the form widgets. The DES key is copied even when empty
        // for Cccam, and the position label is parsed to a number, so "4" becomes 4; the fallback
        // to 1 applies only when the spinner has no text object at all.
        CccamData cccam = new CccamData();

        // type
        String cccamType = spinnerCccamType.getText().toString();
        if (!cccamType.trim().equals("")) {
            // A type matching neither constant leaves the entry's type as CccamData sets it by
            // default.
            switch (cccamType) {
                case CccamTypeCccam:
                    cccam.setCccamType(CccamType.Cccam);
                    break;
                case CccamTypeNewcamd:
                    cccam.setCccamType(CccamType.Newcamd);
                    break;
            }
        }

        // cccam url
        cccam.setIp(txtCccamUrl.getText().toString());

        // cccam port
        cccam.setPort(txtCccamPort.getText().toString());

        // cccam user
        cccam.setUsername(txtCccamUser.getText().toString());

        // cccam password
        cccam.setPassword(txtCccamPassword.getText().toString());

        // cccam DES key
        cccam.setDesKey(txtCccamDesKey.getText().toString());

        // cccam position
        cccam.setPosition((spinnerServerPosition.getText() != null) ? Integer.parseInt(spinnerServerPosition.getText().toString()) : 1);

        // The entry is new on each call, so nothing from an earlier send is reused.
        return cccam;
    }

    private boolean validateForm() {

        // server position
        String serverPosition = spinnerServerPosition.getText().toString().trim();
        // Fields are checked top to bottom and the method returns at the first failure, so only
        // that field gets an error while earlier fields have theirs cleared by validateItem.
        if (!validateItem(serverPosition, txtServerPositionLayout)) {
            return false;
        }

        // cccam type
        String cccamType = spinnerCccamType.getText().toString().trim();
        if (!validateItem(cccamType, txtCccamTypeLayout)) {
            return false;
        }

        // cccam url
        String cccamUrl = txtCccamUrl.getText().toString();
        if (!validateItem(cccamUrl, txtCccamUrlLayout)) {
            return false;
        }

        // cccam port
        String cccamPort = txtCccamPort.getText().toString();
        if (!validateItem(cccamPort, txtCccamPortLayout)) {
            return false;
        }

        // cccam user
        String cccamUser = txtCccamUser.getText().toString();
        if (!validateItem(cccamUser, txtCccamUserLayout)) {
            return false;
        }

        // cccam password
        String cccamPassword = txtCccamPassword.getText().toString();
        if (!validateItem(cccamPassword, txtCccamPasswordLayout)) {
            return false;
        }

        // cccam DES key
        if (cccamType.equals(CccamTypeNewcamd)) {
            // Only Newcamd requires the key, because the type listener disables the key field for
            // Cccam.
            String cccamDesKey = txtCccamDesKey.getText().toString();
            if (!Utils.getInstance().validateInputParameter(cccamDesKey)) {
                txtCccamDesKeyLayout.setErrorEnabled(true);
                txtCccamDesKeyLayout.setError(getString(R.string.review_mandatory_fields));
                return false;
            }
        }

        // no error
        txtCccamDesKeyLayout.setErrorEnabled(false);
        // Clears a key error left from an earlier Newcamd attempt, including after a switch to
        // Cccam.
        txtCccamDesKeyLayout.setError(null);

        return true;
    }

    private boolean validateItem(String item, TextInputLayout textInputLayout) {
        // Marks the field's layout with the mandatory-fields message when the value fails the
        // shared check. The position and type are trimmed before they get here, while the other
        // fields are passed as typed.
        if (!Utils.getInstance().validateInputParameter(item)) {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.review_mandatory_fields));
            return false;
        }

        // A passing field loses any error it showed on an earlier attempt.
        textInputLayout.setErrorEnabled(false);
        textInputLayout.setError(null);
        return true;
    }

    private void clearFormFocus() {
        // Clears focus from every form input before the send dialog opens.
        View[] views = {
                spinnerServerPosition,
                spinnerCccamType,
                txtCccamUrl,
                txtCccamPort,
                txtCccamUser,
                txtCccamPassword,
                txtCccamDesKey
        };

        for (View view : views) {
            view.clearFocus();
        }
    }

    private void showInterstitial() {
        // After a reset the first close makes 1 and shows nothing, and the second makes 2 and
        // shows the ad if one is loaded. Without a loaded ad the counter keeps rising, and the
        // next close after a load shows it.
        adCounter++;
        if ((interstitialAd != null) && adCounter >= 2) {
            interstitialAd.show(this);
            // Reloading also resets the counter to 0, so the next ad again needs two closes.
            configureInterstitial();
        }
    }

    public void configureInterstitial() {
        // Every load, including the first one in onCreate, starts the close count from zero.
        adCounter = 0;
        String adUnitId = "ca-app-pub-0000000000000000/0000000000";
        // The result arrives later through the callback, so interstitialAd stays null until a load
        // succeeds.
        InterstitialAd.load(this,adUnitId, new AdRequest.Builder().build(),
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    // Replaces any earlier ad, so showInterstitial always uses the latest one
                    // loaded.
                    interstitialAd = ad;
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load leaves no ad, and showInterstitial then skips showing until a
                    // later load succeeds.
                    interstitialAd = null;
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus off the type spinner onto a plain layout so no input field holds it when the
        // screen returns.
        spinnerCccamType.clearFocus();
        linearLayoutFocus.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog so its window is not left attached to a destroyed screen; a
        // running task finds the replacement screen through the retained instance.
        progressDialogSendingCccam.dismiss();
        if (ad != null) {
            ad.destroy();
        }
    }

}
