/*
 * Checkbox preference that turns off only after confirmation: a click while checked opens a Yes/No
 * dialog, and only Yes passes the click on to the standard toggle, while a click while unchecked
 * toggles at once.
 */
package com.lorvavo.fonad.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class AdvertCheckBoxPreference extends CheckBoxPreference {

    public AdvertCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        // Unchecking has to go through the dialog, but checking needs no confirmation.
        if (isChecked()) {
            showLostContentDialog();
        } else {
            super.onClick();
        }
    }

    private void showLostContentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Choosing No runs no listener, so the dialog just closes and the preference stays
        // checked.
        builder.setMessage("Are you sure you want to disable promotions?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        superOnClick();
                    }
                })
                .setNegativeButton("No", null)
                .setTitle("Disable promotions?");
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    // Toggles the checkbox only once the user has confirmed.
    private void superOnClick() {
        super.onClick();
    }
}
