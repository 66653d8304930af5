package com.lorvavo.fonad.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lorvavo.fonad.R;
import com.lorvavo.fonad.preferences.PreferencesAndSettings;
import com.lorvavo.fonad.preferences.UserPreferences;
import com.lorvavo.fonad.util.Utility;
import com.lorvavo.fonad.util.WakeUpJob;

import java.util.ArrayList;
import java.util.List;

/**
 * Main activity of the app that hosts the sign up and user details fragments.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Store listing prefix. The app id is appended in inviteAFriend.
	 */
	private static final String APP_URL_BASE = "http://play.google.com/store/apps/details?id=";

	private static final String TAG = "Activity";

	private Intent intentservice;
	/**
	 * Shared by the runtime permission request and the app settings screen.
	 */
	public static final int APPLICATION_SETTINGS_PERMISSION_REQ_CODE = 1;
	private SignUpFragment signUpFragment;

	String permissionMessages ="You have not enabled all needed permissions\n" +
	        "FonAd app will NOT work properly if these permissions are not granted.\n" +
	        "Click on \"ok\" below to take you to the next page.\n" +
	        "Click \"Permissions\" and enable all permissions.";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A failure here is only logged. onStart and onStop dereference signUpFragment, which is
		// set only once createSignUpFragment below has run.
		try {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_main);

			//Set support action bar
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().show();

			// Intent used to bind the activity to the service
			intentservice = WakeUpJob.createServiceIntent(getApplicationContext());

			// Created even when the details fragment is shown, because the service binding in
			// onStart goes through this fragment's connection.
			createSignUpFragment();
			UserPreferences userFieldsPreferences = Utility.getCurrentUserPreferencesWithoutDefaults(this);
			if(!userFieldsPreferences.isUserUpdatedAllRequiredFields()){
				showFragment(new UserDetailsFragment());
			}else{
				showFragment(signUpFragment);
			}
		} catch (Throwable ex) {
			Log.e(TAG, "An error occurred.", ex);
		}
	} 

	@Override
	protected void onStart() {
		super.onStart();
		bindService(intentservice, signUpFragment.getServiceConnection(), Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (signUpFragment.isBound()) {
			unbindService(signUpFragment.getServiceConnection());
			// Cleared here because an explicit unbind does not trigger onServiceDisconnected.
			signUpFragment.setIsBound(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

        int id = item.getItemId();

		if (id == R.id.action_settings) {

			//Call settings screen
			startActivity(new Intent(MainActivity.this, PreferencesAndSettings.class));

			return true;
		}

		if (id == R.id.action_invite_friend) {

			inviteAFriend();
			return true;
		}

		if (id == R.id.action_faq) {

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/faq.html")));

			return true;
		}

		if (id == R.id.action_home) {

			actionHomePage();
			return true;
		}

		if (id == R.id.action_error_report) {

			showFragment(new ErrorReportingFragment());
			return true;
		}

		if (id == R.id.action_user) {

			showFragment(new UserDetailsFragment());
			return true;

		}

		return super.onOptionsItemSelected(item);
	}


	private void actionHomePage() {

		//Show dialog if all details were not provided
		createSignUpFragment();
		// Reuses the single instance whose connection onStart binds.
		showFragment(signUpFragment);
		showUserDialog();

	}


	/**
	 * Called when this activity comes in foreground to notify the user to
	 * grant permissions to the app, if this permission is not yet granted.
	 */

	protected void onResume() {
		super.onResume();

		//Check for user permissions. If any one of the permissions are not
		// granted then show user the permissions page to enable the permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Overlay permission comes first. Runtime permissions are checked only on a resume
			// where overlay drawing is already allowed, such as returning from that settings
			// screen.
			if (!Settings.canDrawOverlays(this)) {
				startActivityForResult( new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName())),
						OVERLAY_PERMISSION_REQ_CODE);
			}else{
				areAllPermissionsGranted();
			}
		}

	}

	/**
	 * Request code for the overlay settings screen, matched in onActivityResult.
	 */
	public static int OVERLAY_PERMISSION_REQ_CODE = 1223;

	protected void onActivityResult(int request_code,
	                                int result_code, Intent data) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (request_code == OVERLAY_PERMISSION_REQ_CODE) {
				if (!Settings.canDrawOverlays(this)) {
					// SYSTEM_ALERT_WINDOW permission not granted

				}
			}
		}
	}

	/**
	 * Invite a Friend to download and use the app
	 */
	public void inviteAFriend() {

		try {
			String subject = "FonAd App Invitation";
			String body = "FonAd rewards you with free data from MTN on registration. "
					+ "\nReceive more than just phone calls - get rewarded with free weekly MTN data & other freebies for viewing promos. "
					+ "\nGet the app and experience the fun.\n" +
					"\n" +
					APP_URL_BASE+
					"com.lorvavo.fonad.app";

			// Intent to share the invitation
			Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.setType("text/plain");
			mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Add data to the intent, the receiving app will decide
			// what to do with it.
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			mailIntent.putExtra(Intent.EXTRA_TEXT, body);

			startActivity(Intent.createChooser(mailIntent,
					"Invite a friend"));

		} catch (Exception e) {
			;
		}
	}


	/**
	 * Method that handles the registration of user details to server.
	 */
	public void registerUserDetails() {
		// Posted to the UI thread, so this may be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Shows the sign-up fragment, creating it if needed, so signUpFragment is non-null
				// below.
				actionHomePage();
				if(signUpFragment!=null) {
					Log.i(TAG, "Sending user details for registration.update ...");
					signUpFragment.updateScreen();
				}
			}
		});
	}

	private void showUserDialog(){
		//show user dialog
		UserPreferences userFieldsPreferences = Utility.getCurrentUserPreferencesWithoutDefaults(this);
		// The dialog appears only while required fields are missing, and it lists those not yet
		// registered.
		if(!userFieldsPreferences.isUserUpdatedAllRequiredFields())
			checkIfSettingsAreComplete(userFieldsPreferences);
	}
	/**
	 * Requests the user to provide additional information needed to complete the signup
	 */
	private void checkIfSettingsAreComplete(UserPreferences pref) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("FonAd User Details")
					.setMessage("Please provide the following information to receive your free data and other freebies.\n\n" +
							pref.getDetailsThatHaveNotBeenRegistered())
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// NOP
								}
							});
			builder.create().show();
		} catch (Exception e){
			;
		}
	}

    /**
     * Sends the user to the app settings page to grant permissions to the app.
     */
	private void showAppSettings() {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("FonAd Permissions")
					.setMessage(permissionMessages)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", getPackageName(), null);
									// Opens this app's details page, where the user can enable
									// permissions.
									intent.setData(uri);
									try {
										MainActivity.this.startActivityForResult(intent,
												APPLICATION_SETTINGS_PERMISSION_REQ_CODE);
									} catch (Exception e){
										;
									}
								}
							});
			builder.create().show();
		} catch (Exception e){
			;
		}

    }

    /**
     * Check if all permissions are granted
     *
     */
	private void areAllPermissionsGranted(){

		List<String> appPermissions = new ArrayList<String>();

		// Only these two permissions are checked at runtime.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            appPermissions.add(Manifest.permission.READ_CONTACTS);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			appPermissions.add(Manifest.permission.READ_PHONE_STATE);


		// On the first request the missing permissions go straight to the system prompt. Once
		// requested, any still missing lead to a dialog pointing to app settings instead.
		if(!Utility.isPermissionsRequested(this)){

			try {
				ActivityCompat.requestPermissions(this,
						appPermissions.toArray(new String[appPermissions.size()]),
						APPLICATION_SETTINGS_PERMISSION_REQ_CODE);
			}catch (Exception e){
				Log.e(TAG, "Error occurred in requesting for permissions", e);
			}

		}else if(appPermissions.size()>0){

			showAppSettings();
		}


	}


	private void createSignUpFragment() {

		// Initialise sign up fragment
		if (signUpFragment == null)
			signUpFragment = new SignUpFragment();

    }

    public void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_layout, fragment);
        // Replaces whatever fragment is in the container. commit applies the change later, not
        // immediately.
        fragmentTransaction.commit();
    }

}
