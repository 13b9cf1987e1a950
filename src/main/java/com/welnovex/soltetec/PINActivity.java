/*
 * Hosts the PIN keypad fragment and acts as its listener. When the user confirms a non-empty PIN,
 * the PIN is saved to private shared preferences. A dialog then explains face registration, and
 * its button starts the registration activity and closes this one. An empty PIN only shows an
 * error toast and leaves the user on the keypad.
 */
package com.welnovex.soltetec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * This activity lets the user choose a PIN, then prompts for face registration
 */
public class PINActivity extends FragmentActivity implements PINFragment.OnFragmentInteractionListener {

    /**
     * The preference file name and the key under which the chosen PIN is stored as a string. They
     * are public, so the same pair can be used to read the PIN back.
     */
    public static String PIN_PREFS              = "PINActivity.PIN";
    public static String PIN_VALUE              = "PINActivity.PINValue";

    /**
     * Set when the fragment reports that its view is ready.
     */
    PINFragment pinFragment                     = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
    }

    @Override
    public void onPINEntered(String pin) {
        // An empty PIN is rejected: nothing is saved and no registration dialog appears.
        if (pin.length() <= 0) {
            Toast.makeText(this, R.string.pin_length_error, Toast.LENGTH_LONG).show();
        } else {
            {
                // Mode 0 is MODE_PRIVATE, so only this app can read the stored PIN.
                SharedPreferences settings = getSharedPreferences(PIN_PREFS, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(PIN_VALUE, pin);
                // commit writes synchronously, so the PIN is stored before the dialog is shown.
                editor.commit();
            }
            displayFaceRegisterHelp();
        }
    }

    @Override
    public void onPINChanged(String pin) {
    }

    @Override
    public void onPINFragmentViewReady(PINFragment pinFragment) {
        this.pinFragment = pinFragment;
    }

    private void displayFaceRegisterHelp() {
        AlertDialog.Builder builder;
        // The Material alert theme exists only from API 21, so older devices get the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getResources().getString(R.string.register_face)).setMessage(getResources
                ().getString(R.string.face_register_help)).setPositiveButton(
                getResources().getString(R.string.register_help_button), new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        /* User clicked REGISTER so kick off face registration */
                        Intent startLockscreenActIntent = new Intent(PINActivity.this,
                                RegisterFaceActivity.class);
                        startLockscreenActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The register-mode flag and the caller marker travel to the registration
                        // activity as intent extras.
                        startLockscreenActIntent.putExtra("registerMode", true);
                        startLockscreenActIntent.putExtra("solteTecCalling", "1");
                        startActivity(startLockscreenActIntent);
                        // Finishing closes the PIN screen once registration starts, so this
                        // activity does not stay behind it.
                        finish();
                    }
                }).setIcon(android.R.drawable.ic_dialog_info).show();
    }
}
