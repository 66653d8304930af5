/*
 * Builds a read-only summary of the stored user preferences, last request, current status and last
 * error. It shows that summary above an editable message field and sends the combined text through
 * the system share chooser as a plain-text email. While the user types, the summary view is
 * rebuilt so it always ends with the current message. That means the text sent is whatever the
 * summary view holds at the moment the button is clicked.
 */
package com.lorvavo.fonad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.fonad.R;
import com.lorvavo.fonad.util.Utility;

/**
 * Display view that allows the user to submit any errors encountered
 */
public class ErrorReportingFragment extends Fragment implements View.OnClickListener,TextWatcher {

    /**
     * Placeholder for the message field; a tap clears it only when the field still holds exactly
     * this text.
     */
    public static final String DEFAULT_DETAILS = "Enter details ... ";
    private TextView txtSystemError;
    private EditText txtUserMessage;
    private String currentUserPref;
    private Button btnSendErrorReport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.fragment_error_reporting, container, false);

        txtUserMessage = layout.findViewById(R.id.txtUserMessage);
        txtSystemError = layout.findViewById(R.id.txtSystemMessages);
        btnSendErrorReport = layout.findViewById(R.id.btnSendErrorReport);
        btnSendErrorReport.setOnClickListener(this);
        txtUserMessage.setOnClickListener(this);
        txtUserMessage.addTextChangedListener(this);

        // Snapshot taken once per view creation; onTextChanged reuses it so each edit replaces the
        // user-data line instead of appending another.
        currentUserPref = ("Current user details: "+ Utility.getCurrentUserPreferencesWithoutDefaults(getActivity()).toString());
        currentUserPref = currentUserPref.concat("\nRegistered details: "+ Utility.getRegisteredUserPreferences(getActivity()));
        currentUserPref = currentUserPref.concat("\nLast url: "+ Utility.getField(getActivity(), Utility.PREF_LAST_REQUEST_MESSAGE));
        currentUserPref = currentUserPref.concat("\nCurrent status: "+ Utility.checkCurrenctAction(getActivity()));
        currentUserPref = currentUserPref.concat("\nLast error message: "+ Utility.getField(getActivity(), Utility.PREF_LAST_ERROR_MESSAGE));

        txtSystemError.setText(currentUserPref);
        // The text watcher is already attached, so this call fires onTextChanged and the summary
        // starts with "User data: " followed by this placeholder.
        txtUserMessage.setText(DEFAULT_DETAILS);
        return layout;

    }

    @Override
    public void onClick(View view) {

        // Only this field and the send button register this listener, so any other id means the
        // send button.
        if(R.id.txtUserMessage==view.getId()){
            String userMsg = txtUserMessage.getText().toString();
            // Clearing the placeholder also fires onTextChanged, leaving the summary ending in an
            // empty "User data: " line.
            if(userMsg.equals(DEFAULT_DETAILS))
                txtUserMessage.setText("");
        }else {


            // The email body comes from the summary view, not the message field, because the
            // summary already carries the user's message.
            String systemError=txtSystemError.getText().toString();

            try {

                String email = "support@app-mail.example";
                String subject = "FonAd App Error Report";

                // Intent to send email
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("text/plain");
                mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Add data to the intent, the receiving app will decide
                // what to do with it.
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                mailIntent.putExtra(Intent.EXTRA_TEXT, systemError);
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

                startActivity(Intent.createChooser(mailIntent,
                        "Send error report"));

            } catch (Exception e) {
                ;
            }

        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        // Rebuilt on every change, e.g. typing "abc" gives the snapshot plus "\nUser data: abc".
        String displayMsg = currentUserPref+"\nUser data: "+txtUserMessage.getText().toString();
        txtSystemError.setText(displayMsg);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
