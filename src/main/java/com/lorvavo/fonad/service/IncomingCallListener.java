/*
 * Shows a full-screen ad overlay for an incoming call and reports the user's choice once the
 * overlay closes. updateImageView first puts the current campaign's cached image into the
 * ImageView and tags the view with that Campaign. phoneRinging then posts a delayed task that
 * fills in the caller's number and contact name, adds the overlay and advances the rotating
 * campaign index. Call-state changes to IDLE or OFFHOOK, and the Yes/No buttons, all lead to
 * dismissView, which cancels or removes the overlay, logs the seen campaign and may store its
 * landing page URL. The CampaignWorkflowManager owns the campaigns, payload and image loader, and
 * ServiceBinder forwards registration callbacks to it.
 */
package com.lorvavo.fonad.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.fonad.R;
import com.lorvavo.fonad.receiver.PhoneStateReceiver;
import com.lorvavo.fonad.storage.ImageLoader;
import com.lorvavo.fonad.util.Utility;
import com.loopj.android.http.RequestParams;

public class IncomingCallListener extends PhoneStateListener implements View.OnClickListener {
    private final ImageView imageView;
    private final TextView txtPhoneNumber, txtContactName;
    /**
     * Runs on the main looper; the delayed overlay task, button clicks and the first campaign
     * request all run through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final ServiceBinder serviceBinder = new ServiceBinder();
    private final LinearLayout showAdlayout;
    private final TelephonyManager telephonyManager;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams windowManagerParams;
    /**
     * Becomes true when the overlay task starts, before the view is added, and is cleared by
     * dismissView, which only tries removal while it is set.
     */
    private boolean isShowAdLayoutUp = false;
    /**
     * Set by the Yes button; when a campaign was seen, dismissView sends it as AdPageLaunched and,
     * if true, stores the landing page URL and resets it.
     */
    private boolean viewAdLater = false;
    /**
     * Taken from the ImageView tag when the overlay is shown; dismissView logs it and then clears
     * it, so a second dismiss for the same call does not log it again.
     */
    private Campaign currentSeenCampaign = null;
    private CampaignWorkflowManager workflowManager;
    /**
     * Local copy of the rotating index, read from the workflow manager at construction and written
     * back to it after each change.
     */
    private int currentCampaignIndex;
    private final Payload payload;
    private final ImageLoader imageLoader;

    public IncomingCallListener(final Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY is used from Android O on; older versions use
        // TYPE_SYSTEM_ERROR.
        final int windowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // The overlay fills the screen, shows over the lock screen and is not focusable, so it
        // does not take key focus.
        this.windowManagerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused: the same view is added to and removed from the window manager
        // on each call.
        this.showAdlayout = (LinearLayout) layoutInflater.inflate(R.layout.fragment_view_ad, null);
        this.showAdlayout.setBackgroundColor(Color.WHITE);
        this.showAdlayout.findViewById(R.id.btnYes).setOnClickListener(this);
        this.showAdlayout.findViewById(R.id.btnNo).setOnClickListener(this);
        this.imageView = this.showAdlayout.findViewById(R.id.imageView);
        this.txtPhoneNumber = this.showAdlayout.findViewById(R.id.txtContactNumber);
        this.txtContactName = this.showAdlayout.findViewById(R.id.txtContactName);

        // Payload, image loader and starting index all come from this manager, so they share its
        // state.
        this.workflowManager = new CampaignWorkflowManager(context);
        this.payload = this.workflowManager.getPayload();
        this.imageLoader = this.workflowManager.getImageLoader();
        this.currentCampaignIndex = this.workflowManager.getCurrentCampaignIndex();

    }

    /**
     * Starts at IDLE and is updated after every state change and every ringing call; dismissView
     * receives it as the previous state but only logs it.
     */
    int lastState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Only IDLE and OFFHOOK lead to a dismiss; any other state just updates lastState.
     */
    @Override
    public void onCallStateChanged(final int state, final String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {
                Log.i("IncomingCallListener", "Received phone state CALL_STATE_IDLE signals. was view later: "
                        + this.viewAdLater + " previous state was: " + lastState);
                dismissView(lastState, state);
                break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                Log.i("IncomingCallListener", "Received phone state CALL_STATE_OFFHOOK signals. was view later: " + this.viewAdLater + " previous state was: " + lastState);
                dismissView(lastState, state);
                break;
            }
        }
        lastState = state;
    }

    /**
     * Nothing is shown when adverts are disabled or when updateImageView has not yet tagged the
     * ImageView with a campaign. Whatever happens, the finally block registers this listener for
     * call-state changes, so the answer or hang-up that follows reaches onCallStateChanged.
     */
    public void phoneRinging(final int state, final String incomingNumber) {
        try {
            Log.i("IncomingCallListener", "Received phone state signals." + state + " with delay: " + this.workflowManager.getDelayBeforeFlying());
            if (Utility.showAdvert(context)) {
                if (null != imageView.getTag()) {
                    try {
                        Log.i("IncomingCallListener", "Show advert enabled for user: " + state);
                        // The delay is getDelayBeforeFlying seconds, converted to milliseconds;
                        // for example, 3 gives 3000 ms.
                        // Posted with this listener as its token, so that dismissView can cancel it
                        // when the call is answered or ends first.
                        handler.postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("IncomingCallListener", "Inside the run block");
                                try {
                                    // Set before the contact lookup and addView; any error from
                                    // removing the view later is caught in dismissView.
                                    isShowAdLayoutUp = true;
                                    final String contactName = getContactName(incomingNumber);
                                    // Without a non-blank contact name the name field is hidden
                                    // and only the number shows.
                                    if (null != contactName && !contactName.trim().isEmpty()) {
                                        txtContactName.setVisibility(View.VISIBLE);
                                        txtContactName.setText(contactName);
                                    } else {
                                        txtContactName.setVisibility(View.GONE);
                                    }
                                    txtPhoneNumber.setText(incomingNumber);
                                    // The tag is read when the task runs, not when it was posted,
                                    // so an updateImageView in between changes which campaign is
                                    // shown.
                                    currentSeenCampaign = (Campaign) imageView.getTag();

                                    Log.i("IncomingCallListener", "About to show advert: Name: " + contactName + " number: " + incomingNumber + " Image: " + currentSeenCampaign.getUrl());
                                    windowManager.addView(showAdlayout, windowManagerParams);
                                    Log.i("IncomingCallListener", "Finished showing advert");
                                    // Advances the index and wraps it: with 3 campaigns, index 2
                                    // becomes 3, equals the size and goes back to 0. The overlay
                                    // image itself is not changed here; only updateImageView loads
                                    // the next campaign.
                                    currentCampaignIndex++;
                                    if (currentCampaignIndex == workflowManager.getCampaignsSize()) {
                                        currentCampaignIndex = 0;
                                    }
                                    workflowManager.updateCurrentIndex(currentCampaignIndex);
                                } catch (final Exception e) {
                                    Log.i("IncomingCallListener", "An error occurred when creating advert view\n" + e.getMessage());
                                }
                                Log.i("IncomingCallListener", "Left the run block");
                            }
                        }, this, SystemClock.uptimeMillis() + workflowManager.getDelayBeforeFlying() * 1000L);
                    } catch (final Exception e) {
                        Log.i("IncomingCallListener", "Show advert error occurred on whole block" + e.getMessage());
                    }
                } else {
                    Log.i("IncomingCallListener", "Image View does not have advert tag");
                }
            } else {
                Log.i("IncomingCallListener", "Settings DISABLE Adverts");
            }
        } catch (final Exception e) {
            Log.e("IncomingCallListener", "Big time error occurred: " + e.getMessage());
        } finally {
            listenForOtherStates();
            lastState = state;
        }
    }

    private void listenForOtherStates() {
        // From here until stop passes LISTEN_NONE, onCallStateChanged receives the call-state
        // changes.
        this.telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
        Log.i("IncomingCallListener", "Listening for phone state.");
    }

    /**
     * Starts the workflow manager, then asks it for campaigns 2000 ms later on the handler; stop
     * removes this request if it has not yet run.
     */
    public void start() {
        this.workflowManager.start();
        Log.i("IncomingCallListener", "Started incoming listener, hence making request for campaign");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                workflowManager.requestForCampaign();
            }
        }, 2000);
        Log.i("IncomingCallListener", "Registered for phone state signals.");
    }

    /**
     * LISTEN_NONE unregisters this listener, and its pending callbacks are dropped, before the
     * workflow manager stops.
     */
    public void stop() {
        this.telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
        handler.removeCallbacksAndMessages(null);
        this.workflowManager.stop();
        Log.i("IncomingCallListener", "Stopped registering for phone state signals.");
    }

    @Override
    public void onClick(final View v) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                buttonClicked(v);
            }
        });

    }

    /**
     * Returns null for the unknown-number marker, when no contact matches, or when the lookup
     * throws; otherwise it returns the DISPLAY_NAME of the first matching row.
     */
    private String getContactName(final String incomingNumber) {
        String contactName = null;
        if (PhoneStateReceiver.UNKNOWN_NUMBER.equals(incomingNumber)) {
            return contactName;
        }
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            // Uri.encode keeps characters such as '+' or '#' inside the single path segment
            // appended to the PhoneLookup filter URI.
            final Cursor contactLookupCursor = contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (null != contactLookupCursor) {
                if (contactLookupCursor.moveToFirst()) {
                    contactName = contactLookupCursor.getString(contactLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
                if (!contactLookupCursor.isClosed()) {
                    contactLookupCursor.close();
                }
            }
        } catch (final Exception e) {
            Log.i("IncomingCallListener", "An error occurred in retrieving contact name");
        }
        return contactName;
    }

    /**
     * The Yes button sets viewAdLater true and any other view clears it. RINGING is passed as the
     * current state, so the overlay closes and the choice is logged, but landing pages wait until
     * the call goes OFFHOOK or IDLE.
     */
    private void buttonClicked(final View view) {

        if (view.getId() == R.id.btnYes) {
            viewAdLater = true;
        } else {
            viewAdLater = false;
        }
        dismissView(this.lastState, TelephonyManager.CALL_STATE_RINGING);
    }

    /**
     * Tags and shows the campaign at the current index only when its bitmap is already in the file
     * cache. Otherwise it starts a download and leaves the tag as it was, so phoneRinging shows
     * the earlier campaign, or nothing if no tag was ever set.
     */
    public void updateImageView() {
        try {
            Log.i("IncomingCallListener", "Current campaign index is: " + currentCampaignIndex);
            this.workflowManager.updateCurrentIndex(currentCampaignIndex);
            final Campaign nextCampaign = this.workflowManager.getCampaign(currentCampaignIndex);
            if (null != nextCampaign) {
                final Bitmap bitmap = this.imageLoader.getFromFileCache(nextCampaign.getUrl());
                if (null != bitmap) {
                    this.imageView.setTag(nextCampaign);
                    this.imageView.setImageBitmap(bitmap);
                } else {
                    Log.i("IncomingCallListener", "Bitmap is null, downloading bitmap.");
                    this.imageLoader.downloadImage(nextCampaign.getUrl());
                }
            } else {
                Log.i("IncomingCallListener", "Next campaign is null.");
            }
        } catch (final Exception e) {
            Log.e("IncomingCallListener", "An error occurred in downloading image for next campaign", e);
        }
    }

    /**
     * currentState only decides whether landing pages are shown; previousState is only logged.
     */
    private void dismissView(final int previousState, final int currentState) {
        Log.i("IncomingCallListener", "Dismiss view called: " + currentState + " with previous state: " + previousState);
        // An ad still waiting for its delay is not shown any more.
        handler.removeCallbacksAndMessages(this);
        if (isShowAdLayoutUp) {
            try {
                this.windowManager.removeViewImmediate(this.showAdlayout);
            } catch (final Exception e) {
                Log.e("IncomingCallListener", "An error occurred in removing ad view. " + e.getMessage());
            }
            isShowAdLayoutUp = false;
        }
        // Activity is logged only when campaigns exist and a campaign was shown since the last
        // dismiss.
        if (this.workflowManager.getCampaignsSize() > 0 && null != currentSeenCampaign) {
            Log.i("IncomingCallListener", "Received  current state: " + currentState + " with previous state: " + previousState);
            // The campaign fields are added to the registered user's request parameters before the
            // workflow manager logs them.
            final RequestParams requestParams = Utility.getRegisteredUserPreferences(context).getRequestparams();
            requestParams.put("AdPageLaunched", Boolean.valueOf(this.viewAdLater));
            requestParams.put("CampaignId", this.currentSeenCampaign.getId());
            requestParams.put("TimeSlotId", this.currentSeenCampaign.getTimeSlotId());
            this.workflowManager.logNewActivity(requestParams);
            if (this.viewAdLater) {
                this.viewAdLater = false;
                this.workflowManager.storeLandingUrl(this.currentSeenCampaign.getLandingPageUrl());
                Log.i("IncomingCallListener", "Stored landing url: " + this.currentSeenCampaign.getLandingPageUrl());
            } else {
                Log.i("IncomingCallListener", "View later is false so NOT storing landing url");
            }
            this.currentSeenCampaign = null;

        } else {
            Log.w("IncomingCallListener", "No need to log activity. Received state: " + currentState + " with previous state: " + previousState);
        }
        // The payload is saved on every dismiss, whether or not an activity was logged.
        Utility.storePayload(context, this.payload);

        // Landing pages open only once the call is answered or ended, so a button click, passed as
        // RINGING, never opens them.
        if (TelephonyManager.CALL_STATE_OFFHOOK == currentState || TelephonyManager.CALL_STATE_IDLE == currentState) {
            this.workflowManager.showLandingPages();
        }
    }

    public ServiceBinder getServiceBinder() {
        return serviceBinder;
    }

    /**
     * Receives the four registration callbacks through the Stub's binder. userNotRegistered only
     * logs, while the other three forward to the workflow manager, with userRegistered leading to
     * a campaign request.
     */
    public class ServiceBinder extends LocalServiceBinder.Stub {

        @Override
        public void userNotRegistered() throws RemoteException {
            Log.i("IncomingCallListener", "Received callback that user is not registered");
        }

        @Override
        public void registerUser() throws RemoteException {
            Log.i("IncomingCallListener", "Received callback that user must be registered");
            workflowManager.registerUser();
        }

        @Override
        public void updateUserPreferences() throws RemoteException {
            Log.i("IncomingCallListener", "Received callback that user preferences must be updated");
            workflowManager.updateUserPreferences();
        }

        @Override
        public void userRegistered() throws RemoteException {
            Log.i("IncomingCallListener", "Received callback that user has successfully signed up");
            workflowManager.requestForCampaign();
        }

    }


}
