package com.lorvavo.fonad.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorvavo.fonad.R;
import com.lorvavo.fonad.preferences.UserPreferences;
import com.lorvavo.fonad.service.LocalServiceBinder;
import com.lorvavo.fonad.service.UserPreferencesManager;
import com.lorvavo.fonad.util.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class that provides the sign up fragment displayed when the user launches the
 * application.
 */
public class SignUpFragment extends Fragment implements View.OnClickListener {

	/**
	 * True if service has been successfully bound
	 */
	private volatile boolean isBound = false;
	private Button inviteAfriendButton;
	private Button signupLaterButton;
	/**
	 * Local binder used to communicate with service.
	 */
	private volatile LocalServiceBinder serviceBinder;

	/**
	 * indicates whether an action has to be performed
	 */
	private UserPreferencesManager.Action actionToPerform = UserPreferencesManager.Action.DO_NOTHING;
	/**
	 * Executor service for initiating calls to the service from UI.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	/**
	 * Implemenation of {@link ServiceConnection} for handling service connects 
	 * and disconnects 
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Set before replaying, so the replayed signal sees the service as bound.
			isBound = true;
			Log.i("SignUpFragment", "Service is connected");
			serviceBinder = LocalServiceBinder.Stub.asInterface(service);

			// Replays a register or update that was requested while the service was not yet bound.
			if (UserPreferencesManager.Action.REGISTER.equals(actionToPerform))
				signalRegisterUserToService();
			else if (UserPreferencesManager.Action.UPDATE.equals(actionToPerform))
				signalUpdateUserPreferencesToService();

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

			Log.i("SignUpFragment", "Service is disconnected");
			isBound = false;
			// Cleared with the flag so no call is made through a lost binder.
			serviceBinder = null;

		}
	};

	/**
	 * A utility method that notifies service that the device is not yet registered.
	 */
	private void signalUserNotRegisteredToService(){

		// Each signal runs on the single-thread executor. This keeps binder calls off the UI
		// thread and delivers signals in the order they were issued.
		executorService.execute(new Runnable() {

			@Override
			public void run() {

				try{

					// Read once, since a disconnect on the main thread may clear it meanwhile.
					final LocalServiceBinder binder = serviceBinder;
					if (isBound && null != binder) {

						// Unlike register and update, this signal is not remembered when unbound.
						binder.userNotRegistered();
					}

				}catch (RemoteException e){
					Log.e("SignUpFragment", "Error occurred in calling userNotRegistered on service ",
							e);
				}
			}
		});

	}


	/**
	 * A utility method that notifies service to register user when they
	 * have successfully signed up
	 */
	private void signalRegisterUserToService(){

		executorService.execute(new Runnable() {
			
			@Override
			public void run() {
				
				try{
					
					final LocalServiceBinder binder = serviceBinder;
					if (isBound && null != binder){

						binder.registerUser();
						// The pending action is cleared only after a successful call. On
						// RemoteException the previous value stays.
						actionToPerform = UserPreferencesManager.Action.DO_NOTHING;
					}else{
						// Remembered so onServiceConnected sends it once the binding completes.
						actionToPerform = UserPreferencesManager.Action.REGISTER;
						Log.i("SignUpFragment", "Service is not bound, hence not sending request for user to update preferences");

					}
					
				}catch (RemoteException e){
					Log.e("SignUpFragment", "Error occurred in calling registerUser on service ",
							e);
				}
			}
		});
		
	}
	
	/**
	 * A utility method that notifies service to send details of preferences that have been updated.
	 */
	private void signalUpdateUserPreferencesToService(){
		
		executorService.execute(new Runnable() {
			
			@Override
			public void run() {
				
				try{
					
					final LocalServiceBinder binder = serviceBinder;
					if (isBound && null != binder){
						Log.i("SignUpFragment", "Sending update user preferences");

						binder.updateUserPreferences();
						actionToPerform = UserPreferencesManager.Action.DO_NOTHING;
					}else{
						actionToPerform = UserPreferencesManager.Action.UPDATE;
						Log.i("SignUpFragment", "Service is not bound, hence not sending request for user to update preferences");

					}
					
				}catch (RemoteException e){
					Log.e("SignUpFragment", "Error occurred in calling updateUserPreferences on service ", 
						e);
				}
			}
		});
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.fragment_landing_page, container, false);

		inviteAfriendButton = layout.findViewById(R.id.btnSignUp);
		signupLaterButton = layout.findViewById(R.id.btnSignupLater);
		inviteAfriendButton.setOnClickListener(this);
		signupLaterButton.setOnClickListener(this);

		inviteAfriendButton.setText(R.string.label_invite_friend_button);
		// Defaults for a signed-up user. updateScreen relabels the button and shows this one when
		// the user has not signed up.
		signupLaterButton.setVisibility(View.GONE);

		updateScreen();

		return layout;
	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.btnSignUp){
			((MainActivity)getActivity()).inviteAFriend();
		}else{

			// Any other button, the sign-up-later one, closes the activity.
			getActivity().finish();
		}

	}

	@Override
	public void onResume() {

		super.onResume();
		// Also runs from onCreateView, so the first display may signal the service twice. The
		// executor runs both in order.
		updateScreen();
		((AppCompatActivity) getActivity()).getSupportActionBar().show();
	}
	/**
	 * @return the serviceConnection
	 */
	public ServiceConnection getServiceConnection() {
		return serviceConnection;
	}

	/**
	 * @return the isBound
	 */
	public boolean isBound() {
		return isBound;
	}

	/**
	 * @param isBound
	 *            the isBound to set
	 */
	public void setIsBound(boolean isBound) {
		// MainActivity calls this after unbinding, since no disconnect callback follows an
		// explicit unbind.
		this.isBound = isBound;
	}

	/**
	 * Called to update the user interface
	 */
	public void updateScreen() {


		//Check if user has signed up
		boolean hasUserSignedUp = Utility.hasUserSuccessfullySignedUp(SignUpFragment.this.getActivity());
		if (hasUserSignedUp){

			//If user has no system id yet then ask service to register the user
			if (null == (Utility.getUserSystemId(SignUpFragment.this.getActivity())))
				signalRegisterUserToService();
			else {

				UserPreferences currentPreferences = Utility.getCurrentUserPreferences(SignUpFragment.this.getActivity());
				UserPreferences registeredPreferences = Utility.getRegisteredUserPreferences(SignUpFragment.this.getActivity());
				//Send update to service only if preferences have changed
				if (currentPreferences.equals(registeredPreferences)) {

					Log.i("SignUpFragment", "User has not changed preferences, hence doing nothing");
				}else{
					Log.i("SignUpFragment", "User has changed preferences, hence sending update preferences signal to service\n Current: "
							+ currentPreferences+" \nRegistered: "+ registeredPreferences);
					signalUpdateUserPreferencesToService();

				}
			}
		} else {
			inviteAfriendButton.setText(R.string.label_signup_button);
			signupLaterButton.setVisibility(View.VISIBLE);

			//User has not successfully signed up
			signalUserNotRegisteredToService();
		}
	}

}
