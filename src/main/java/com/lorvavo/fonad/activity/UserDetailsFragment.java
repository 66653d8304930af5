/*
 * Shows a form for gender, age group and phone number, fills it in from the stored user
 * preferences, and checks the phone number as the user types. On submit it stores the choices
 * through Utility.storeField and reads the preferences back. If details are still missing, a
 * dialog lists them; otherwise a success dialog's OK calls the host MainActivity's
 * registerUserDetails. Each spinner shows a list of labels whose last entry is a hint hidden by
 * HintAdapter, while a second list holds the values stored for the same positions. All fields are
 * set in onCreateView, so clicks and text callbacks depend on it having run first.
 */
package com.lorvavo.fonad.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lorvavo.fonad.R;
import com.lorvavo.fonad.preferences.UserPreferences;
import com.lorvavo.fonad.util.Utility;

import java.util.Arrays;
import java.util.List;

public class UserDetailsFragment extends Fragment implements View.OnClickListener, TextWatcher {

    /**
     * Each spinner shows labels; its selected position is used as an index into genderData or
     * ageGroupData.
     */
    private Spinner genderSpinner, ageGroupSpinner;
    private Button btnSubmit;
    /**
     * Values stored on submit, matched to the spinner labels by position; a selected position
     * outside this list is not stored.
     */
    private List<String> genderData;
    private List<String> ageGroupData;
    private EditText txtPhoneNumber;
    /**
     * Shown as the hint when no phone number is stored; onClick also clears the field when its
     * text equals this string.
     */
    public static final String DEFAULT_PHONE_NUMBER = "Enter your phone number";

    public UserDetailsFragment() {
        // Required empty public constructor.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_user_details, container, false);
        genderSpinner = linearLayout.findViewById(R.id.genderSpinner);
        ageGroupSpinner = linearLayout.findViewById(R.id.ageGroupSpinner);
        btnSubmit = linearLayout.findViewById(R.id.btnSubmit);
        txtPhoneNumber = linearLayout.findViewById(R.id.txtPhoneNumber);

        // Value arrays are kept apart from the label arrays (sexGroup, ageGroup) so what is saved
        // can differ from what is shown.
        genderData = Arrays.asList(this.getResources().getStringArray(R.array.sexGroupValues));
        ageGroupData = Arrays.asList(this.getResources().getStringArray(R.array.ageGroupValues));

        final List<String> sexGroup= Arrays.asList(this.getResources().getStringArray(R.array.sexGroup));
        // The label list includes the trailing hint entry, which HintAdapter leaves out of its
        // reported count.
        HintAdapter genderDataAdapter = new HintAdapter(getContext(), sexGroup, android.R.layout.simple_spinner_item);

        genderDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final List<String> ageGroupGroup= Arrays.asList(this.getResources().getStringArray(R.array.ageGroup));
        HintAdapter ageGroupDataAdapter = new HintAdapter(getContext(), ageGroupGroup, android.R.layout.simple_spinner_item);

        ageGroupDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderDataAdapter);
        ageGroupSpinner.setAdapter(ageGroupDataAdapter);

        btnSubmit.setOnClickListener(this);
        txtPhoneNumber.setOnClickListener(this);
        txtPhoneNumber.setSelectAllOnFocus(true);
        txtPhoneNumber.addTextChangedListener(this);

        // A null or blank stored phone number leaves the field empty with the hint; otherwise the
        // stored number is shown for editing.
        UserPreferences userPreferences = Utility.getCurrentUserPreferencesWithoutDefaults(this.getActivity());
        if (userPreferences.getPhoneNumber() == null || userPreferences.getPhoneNumber().trim().isEmpty()) {
            txtPhoneNumber.setHint(DEFAULT_PHONE_NUMBER);
        } else {
            txtPhoneNumber.setText(userPreferences.getPhoneNumber());
        }

        // The last entry of each list is the hint, shown when nothing has been chosen yet.
        if (!userPreferences.isGenderUpdated()) {
            genderSpinner.setSelection(sexGroup.size()-1);
        } else {
            // indexOf gives -1 when the stored value is not in the value list, which falls back to
            // the hint; for example, a three-entry label list selects position 2.
            int genderIndex = genderData.indexOf(userPreferences.getGender());
            if (genderIndex >= 0) {
                genderSpinner.setSelection(genderIndex);
            } else {
                genderSpinner.setSelection(sexGroup.size()-1);
            }
        }

        if (!userPreferences.isAgeGroupUpdated()) {
            ageGroupSpinner.setSelection(ageGroupGroup.size()-1);
        } else {
            int ageGroupIndex = ageGroupData.indexOf(userPreferences.getAgeGroupId());
            if (ageGroupIndex >= 0) {
                ageGroupSpinner.setSelection(ageGroupIndex);
            } else {
                ageGroupSpinner.setSelection(ageGroupGroup.size()-1);
            }
        }

        return linearLayout;
    }



    @Override
    public void onClick(View v) {
        // Clicks come only from the phone field or the submit button, so any other id is treated
        // as submit.
        if (R.id.txtPhoneNumber == v.getId()) {
            if (DEFAULT_PHONE_NUMBER.equals(txtPhoneNumber.getText().toString())) {
                txtPhoneNumber.setText("");
            }
        } else {
            handleButtonClicked();
        }
    }

    /**
     * Saves the current selections, then reads the preferences back to decide which dialog to
     * show.
     */
    private void handleButtonClicked() {
        if (genderSpinner.getSelectedItemPosition() < genderData.size()) {
            Utility.storeField(this.getActivity(), Utility.PREF_SEX_GROUP, genderData.get(genderSpinner.getSelectedItemPosition()));
        }
        if (ageGroupSpinner.getSelectedItemPosition() < ageGroupData.size()) {
            Utility.storeField(this.getActivity(), Utility.PREF_AGE_GROUP, ageGroupData.get(ageGroupSpinner.getSelectedItemPosition()));
        }
        // The number is stored trimmed even when it fails isValid, because validation only puts an
        // error on the field.
        String phoneNumber = txtPhoneNumber.getText().toString().trim();
        Utility.storeField(this.getActivity(), Utility.PREF_KEY_PHONE_NUMBER, phoneNumber);

        //check if there are still details that user has to register.
        final UserPreferences userPreferences = Utility.getCurrentUserPreferencesWithoutDefaults(this.getActivity());
        if(!userPreferences.isUserUpdatedAllRequiredFields()) {
            checkIfSettingsAreComplete(userPreferences);
        } else {

            try {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
                alertDialog.setTitle("FonAd User Details")
                        .setMessage("Details registered successfully.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).registerUserDetails();
                            }
                        });
                AlertDialog alert = alertDialog.create();
                alert.show();
            } catch (Exception e) {}

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit; for example, " 0241234567 " passes because it is trimmed first,
        // while "024 123 4567" fails because of the inner spaces.
        if (!isValid(s.toString())) {
            txtPhoneNumber.setError("Enter a valid phone number. Phone number must contain numbers and be 10 digits long.");
        }
    }

    /**
     * Lists the details the preferences report as not yet registered; its OK button only closes
     * the dialog.
     */
    private void checkIfSettingsAreComplete(UserPreferences userPreferences) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
            alertDialog.setTitle("FonAd User Details")
                    .setMessage("" +
                            "Please provide the following information to receive your free data and other freebies.\n\n"
                            + userPreferences.getDetailsThatHaveNotBeenRegistered())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } catch (Exception e) {}
    }

    // Hides the last item, which serves as the hint.
    class HintAdapter extends ArrayAdapter<String> {
        public HintAdapter(Context theContext, List<String> objects, int theLayoutResId) {
            super(theContext, theLayoutResId, objects);
        }

        @Override public int getCount() {
            final int count = super.getCount();
            return count > 0 ? count - 1 : count;
        }
    }

    /**
     * A null value is invalid; other values are trimmed before matching.
     */
    public static boolean isValid(String num) {
        return num != null && isValidMTNNumber(num.trim());
    }

    private static boolean isValidMTNNumber(String num) {
        // The whole string must be exactly ten characters, each 0 to 9; for example, "12345" and
        // "12345678901" both fail.
        return num.matches("^\\d{10}$");
    }
}
