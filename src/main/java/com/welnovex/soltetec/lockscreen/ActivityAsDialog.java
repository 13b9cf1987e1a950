package com.welnovex.soltetec.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.welnovex.soltetec.R;

/**
 * Shows the message of its extra "ActivityAsDialogMessage" as a dialog, from places that have no
 * window of their own, such as LockscreenService. Closes with the dialog.
 */
public class ActivityAsDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OK has no listener, so it only dismisses. Every dismissal, whether by OK, back or a tap
        // outside, finishes the activity through the listener below.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getIntent().getStringExtra("ActivityAsDialogMessage"))
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
