/*
 * Shows one advertising campaign to a driver and lets them apply for it, cancel it, or open its
 * chat, sessions, active run or full-size images. The campaign arrives as a Parcelable intent
 * extra and is drawn by populate. It is later replaced from three sources: the local SQLite copy,
 * a server GetCampaign request, or local broadcasts carrying either a driver-campaign id or a
 * whole campaign. Server calls go through startRequestWithDialog and come back in onActivityResult
 * keyed by request code, where the result is stored and the screen redrawn. The campaign field is
 * the one shared state that all these paths read and overwrite.
 */
package com.norrodor.adverdriver.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.modal.EnterCancelNotice;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.DriverCampaignId;
import com.norrodor.adverdriver.datalayer.method.advert.AcceptCampaign;
import com.norrodor.adverdriver.datalayer.method.advert.CancelCampaign;
import com.norrodor.adverdriver.datalayer.method.advert.GetCampaign;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.ImageDownloader;
import com.norrodor.adverdriver.helper.ServiceTools;
import com.norrodor.adverdriver.onesignal.OneSignalNotificationExtender;
import com.norrodor.adverdriver.service.LocationService;

/**
 * Handles taps on its own action rows and the accept button in onClick, switching on the view id.
 */
public class DetailCampaignActivity extends AbstractActivity implements View.OnClickListener {

    // Management Image
    final ImageDownloader imageDownloader = new ImageDownloader();

    /**
     * Request code handed to goToGallery when the photo or the variant image is opened.
     */
    final private static int REQUEST_SELECT_IMAGE_FROM_GALLERY = 201;

    /**
     * Request codes for server calls and the cancel-reason dialog; each one selects a branch of
     * onActivityResult.
     */
    private static final int API_REQUEST_ACCEPT_CAMPAIGN = 200;
    private static final int REQUEST_CANCEL_NOTICE = 201;
    private static final int API_REQUEST_CANCEL_CAMPAIGN = 202;
    private static final int REQUEST_UPDATE_CAMPAIGN = 203;

    // Main Entity
    Campaign campaign;

    // View Object
    ImageView mPhoto;
    TextView  mIdentifierLabel;
    TextView  mCostPerKMLabel;
    TextView  mNameLabel;
    TextView  mStartDateLabel;
    TextView  mEndDateLabel;
    TextView  mStatusLabel;
    TextView  mCancelReason;
    TextView  mNightlyRateLabel;
    TextView  mCreateDateLabel;
    TextView  mDescription;

    LinearLayout mGoToChatActivity;
    LinearLayout mGoToActiveCampaignActivity;
    LinearLayout mOpenSessions;
    LinearLayout mCancelCampaign;
    Button mAcceptCampaign;

    TextView mStickerPlaceLabel;
    TextView mVariant;

    TextView mEearned;
    TextView mTraveled;
    TextView mPaid;
    TextView mNoPaid;

    /**
     * Cancel reason typed by the driver, held between sending CancelCampaign and its success
     * result so it can be written to the stored campaign; kept in the instance state so it
     * survives recreation while the request is pending.
     */
    String saveCancelReason;

    @Override
    public void onCreate(Bundle saveInstanse) {

        // Restore state members from saved instance
        if(saveInstanse != null) {
            // Restored before anything else so that a CancelCampaign result delivered to the
            // recreated activity can still read the reason.
            saveCancelReason = saveInstanse.getString("cancel_reason");
        }

        // Make construct
        super.onCreate(saveInstanse);

        setContentView(R.layout.detail_campaign);

        changeTypeface(new int[]{
                R.id.goToChatActivity,
                R.id.goToActiveCampaignActivity,
                R.id.cancelCampaign,
                R.id.acceptCampaign,
                R.id.nameLabel,
                R.id.openSessions
            }, AdverDriverApplication.Fonts.Exo2_0.LIGHT);

        changeTypeface(new int[]{
                R.id.identifierLabel,
                R.id.costPerKMLabel,
                R.id.descriptionLabel

            }, AdverDriverApplication.Fonts.Exo2_0.LIGHT);

        changeTypeface(new int[]{
                R.id.captionStartCampaign,
                R.id.captionChat,
                R.id.captionHistory,
                R.id.captionCancelCampaign

            }, AdverDriverApplication.Fonts.Exo2_0.LIGHT);

        /**
         * Get Parcelable object
        */
            campaign = getIntent().getParcelableExtra("campaign");

        /**
         * Initial View Object
         */
            mPhoto = (ImageView) findViewById(R.id.photo);
            // Cleared so no drawable shows until populate has imageDownloader load the thumbnail.
            mPhoto.setImageDrawable(null);
            mPhoto.setDrawingCacheEnabled(true);
            mPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mPhoto = (ImageView) findViewById(R.id.photo);
                    // A campaign without a photo ignores the tap; the gallery gets the
                    // original-size URL, while the screen itself shows the mini image.
                    if (campaign.photo == null) return;
                    String urlImage = campaign.photo.original.toString();

                    goToGallery(DetailCampaignActivity.this, urlImage, REQUEST_SELECT_IMAGE_FROM_GALLERY, true);

                }
            });

            mVariant = (TextView) findViewById(R.id.variantLabel);
            mVariant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The variant image opens the same way, at original size.
                    String urlImage = campaign.variant.original.toString();
                    goToGallery(DetailCampaignActivity.this, urlImage, REQUEST_SELECT_IMAGE_FROM_GALLERY, true);
                }
            });

            mIdentifierLabel     = (TextView) findViewById(R.id.identifierLabel);
            mCostPerKMLabel      = (TextView) findViewById(R.id.costPerKMLabel);
            mNameLabel           = (TextView) findViewById(R.id.nameLabel);
            mStartDateLabel      = (TextView) findViewById(R.id.startDateLabel);
            mEndDateLabel        = (TextView) findViewById(R.id.endDateLabel);
            mStatusLabel         = (TextView) findViewById(R.id.statusLabel);
            mCancelReason        = (TextView) findViewById(R.id.cancelReasonLabel);
            mNightlyRateLabel    = (TextView) findViewById(R.id.nightlyRateLabel);
            mCreateDateLabel     = (TextView) findViewById(R.id.createDateLabel);
            mDescription         = (TextView) findViewById(R.id.description);

            mGoToChatActivity              = (LinearLayout) findViewById(R.id.goToChatActivity);
            mGoToActiveCampaignActivity    = (LinearLayout) findViewById(R.id.goToActiveCampaignActivity);
            mCancelCampaign                = (LinearLayout) findViewById(R.id.cancelCampaign);
            mAcceptCampaign                = (Button) findViewById(R.id.acceptCampaign);

            mOpenSessions                  = (LinearLayout) findViewById(R.id.openSessions);

            mEearned  = (TextView) findViewById(R.id.earnedLabel);
            mTraveled = (TextView) findViewById(R.id.traveledLabel);
            mPaid     = (TextView) findViewById(R.id.paidLabel);
            mNoPaid   = (TextView) findViewById(R.id.noPaidLabel);

        /**
         * Initial Event Object
         */
            mGoToChatActivity.setOnClickListener(this);
            mGoToActiveCampaignActivity.setOnClickListener(this);
            mCancelCampaign.setOnClickListener(this);
            mAcceptCampaign.setOnClickListener(this);
            mOpenSessions.setOnClickListener(this);

            // A push that changed this campaign reloads it from storage; unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(OneSignalNotificationExtender.ACTION_BROADCAST));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so whole-campaign updates from this broadcast are
        // applied only while the screen is visible; the id-only receiver registered in onCreate
        // stays active until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeCampaignNotificatorFromManager, new IntentFilter("com.norrodor.adverdriver.service.core.notifyChangeCampaign"));

        // The first start shows the campaign from the intent; every later start, such as a return
        // from chat or the active campaign screen, reloads it from the database in case another
        // screen saved a newer copy.
        if (isFirstly) {
            populate(campaign);
            isFirstly = false;
        } else {
            updateCampaignFromStorage();
        }
    }

    /**
     * True until the first onStart; a recreated activity starts true again and so draws from the
     * intent extra first.
     */
    boolean isFirstly = true;

    /**
     * Looks the campaign up by its id in the local table and, if a row exists, replaces the field
     * and redraws; with no stored row, as for a campaign never accepted, the current data stays on
     * screen.
     */
    public void updateCampaignFromStorage () {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            Campaign _campaign = Campaign.find(Campaign.class, database, String.valueOf(campaign.id));
            if (_campaign != null) {
                this.campaign = _campaign;
                populate(campaign);
            }

        } catch (Exception ex) {
            // Lookup failures are only logged, and the screen keeps what it showed before.
            ex.printStackTrace();
        } finally {
            // Runs on success and failure alike, so every openDatabase here is matched by a
            // closeDatabase.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Shows the stored copy at once, then asks the server. Silent mode runs GetCampaign in the
     * background with no dialog and ignores errors; otherwise the request runs with a dialog and
     * its answer returns to onActivityResult under REQUEST_UPDATE_CAMPAIGN, which is the path
     * refreshAction uses.
     */
    public void updateCampaignFromRemote (boolean silentMode) {

        updateCampaignFromStorage();

        if(silentMode) {
            (new GetCampaign(getApplicationContext())).start(campaign.id, new WebServiceHttpClientProtocol() {
                @Override
                public void successResult(WebServiceHttpClient sender, Object entityObject) {
                    Campaign newCampaign = (Campaign) entityObject;
                    saveNewCampaignFromRemote(newCampaign);
                }

                @Override
                public void errorResult(WebServiceHttpClient sender, int code, String message) {

                }
            });
        } else {
            startRequestWithDialog(GetCampaign.class, new Intent().putExtra("id", campaign.id), REQUEST_UPDATE_CAMPAIGN);
        }
    }

    public void saveNewCampaignFromRemote (Campaign campaignFromRemote) {
        // Only campaigns the driver has accepted are saved; any other server copy is shown but not
        // stored, so updateCampaignFromStorage will not find it later.
        if (campaignFromRemote.isAcceptedCampaign()) {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            campaignFromRemote.setDatabase(database);
            campaignFromRemote.save();
            // Detaches the handle before the database is closed, so the entity keeps no reference
            // to a closed connection.
            campaignFromRemote.setDatabase(null);
            DatabaseManager.getInstance().closeDatabase();
        }
        campaign = campaignFromRemote;
        populate(campaign);
    }

    /**
     * Redraws every view from the given campaign and is called after each change to the campaign
     * field, so the visibility of the action group, the accept button, the stats block and the
     * cancel-reason block is worked out again from the status each time.
     */
    public void populate (Campaign populateCampaign) {

        // The cancel-reason block appears only when the status string is exactly "cancel".
        if (populateCampaign.status.equals("cancel")) {
            findViewById(R.id.cancelReasonLayout).setVisibility(View.VISIBLE);
            mCancelReason.setText(populateCampaign.cancel_reason);
        } else {
            findViewById(R.id.cancelReasonLayout).setVisibility(View.GONE);
        }
        mIdentifierLabel.setText( populateCampaign.getIdentifierFormatted() );
        mCostPerKMLabel.setText(  populateCampaign.getCostPerKmFormatted() );
        mNameLabel.setText( populateCampaign.name );
        mStartDateLabel.setText(populateCampaign.getStartDateFormatted());
        mEndDateLabel.setText(populateCampaign.getEndDateFormatted());
        mStatusLabel.setText(populateCampaign.getStatusFormatted());
        mNightlyRateLabel.setText(populateCampaign.getNightlyRateFormatted());
        mCreateDateLabel.setText(populateCampaign.getCreateDateFormatted());
        mDescription.setText(Html.fromHtml(populateCampaign.description));

        // An accepted campaign shows the driverCampaignButtonSet group in place of the accept
        // button; any other campaign shows only the accept button.
        if ((populateCampaign.isAcceptedCampaign()) ) {
            findViewById(R.id.driverCampaignButtonSet).setVisibility(View.VISIBLE);
            mAcceptCampaign.setVisibility(View.GONE);
        } else {
            findViewById(R.id.driverCampaignButtonSet).setVisibility(View.GONE);
            mAcceptCampaign.setVisibility(View.VISIBLE);
        }

        // For a finished campaign the group is made INVISIBLE after the step above, which hides it
        // but keeps its space in the layout; the accept button keeps whatever that step set.
        if (populateCampaign.isDone()) {
            findViewById(R.id.driverCampaignButtonSet).setVisibility(View.INVISIBLE);
        }

        // Earned, paid, unpaid and distance figures are filled for every status but shown only for
        // active or finished campaigns.
        findViewById(R.id.statWrapper).setVisibility(populateCampaign.isActiveOrDone() ? View.VISIBLE : View.GONE);
        mEearned.setText(Campaign.pointFormatter(populateCampaign.earned));
        mPaid.setText(Campaign.pointFormatter(populateCampaign.paiding));
        mNoPaid.setText(Campaign.pointFormatter(populateCampaign.no_paid));
        mTraveled.setText(Campaign.distanceFormatter(populateCampaign.traveled));

        // The cancel row and its separator are offered only while the campaign is neither
        // cancelled nor done.
        if (!campaign.isCancel() && !campaign.isDone()) {
            mCancelCampaign.setVisibility(View.VISIBLE);
            findViewById(R.id.separator4).setVisibility(View.VISIBLE);
        } else {
            mCancelCampaign.setVisibility(View.GONE);
            findViewById(R.id.separator4).setVisibility(View.GONE);
        }

        /**
         * Download Photo
         */
        if(campaign.photo !=null) {
            // Only the mini image is downloaded for this screen.
            imageDownloader.download(campaign.photo.mini, mPhoto);
        }

        // Hides the heading and the body together when the description is null or empty.
        if (TextUtils.isEmpty(campaign.description)) {
            findViewById(R.id.descriptionLabel).setVisibility(View.GONE);
            mDescription.setVisibility(View.GONE);
        } else {
            findViewById(R.id.descriptionLabel).setVisibility(View.VISIBLE);
            mDescription.setVisibility(View.VISIBLE);
        }

       setTitle(populateCampaign.name);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("cancel_reason", saveCancelReason);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeCampaignNotificatorFromManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release resources
        this.imageDownloader.purge();

        // Garbage Collector
        releaseImageView(mPhoto);

        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.acceptCampaign:

                Intent intent = new Intent();
                // The id is narrowed to int for the AcceptCampaign request, whose reply returns
                // under API_REQUEST_ACCEPT_CAMPAIGN.
                intent.putExtra("campaign_id", (int) campaign.id);
                startRequestWithDialog(AcceptCampaign.class, intent, API_REQUEST_ACCEPT_CAMPAIGN);

                break;

            case R.id.goToChatActivity:

                Intent i = new Intent(getContext(), ChatBubbleActivity.class);
                // The chat screen gets the whole campaign parcel.
                i.putExtra("campaign", campaign);
                startActivity(i);

                break;

            case R.id.goToActiveCampaignActivity:

                // When the location service is running for a different campaign, the driver gets
                // an alert and nothing opens; a running service with no campaign id, or one
                // tracking this campaign, falls through.
                if (ServiceTools.isServiceRunning(LocationService.class, this.getApplicationContext())) {
                    if (LocationService.RUNNING_CAMPAIGN_ID != null) {
                        if (LocationService.RUNNING_CAMPAIGN_ID != campaign.id) {
                            alert("\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0442\u044c \u044d\u0442\u0443 \u043a\u0430\u043c\u043f\u0430\u043d\u0438\u044e, \u0442\u0430\u043a \u043a\u0430\u043a \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f \u0434\u0440\u0443\u0433\u0430\u044f. \u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435.");
                            break;
                        }
                    }
                }


                // Active and finished campaigns open the active campaign screen; every other
                // status shows an alert chosen from its state.
                if (campaign.isActive() || campaign.isDone()) {
                    intent = new Intent(getContext(), ActiveCampaignActivity.class);
                    intent.putExtra("campaign", campaign);
                    startActivity(intent);
                } else {
                    // The checks run in order, and a later match overwrites an earlier text. The
                    // cancelled text appends cancel_reason, and a status matching none of them
                    // falls back to a text that appends the raw status string.
                    String reasonText = null;
                    if (campaign.isWait()) {
                        reasonText = "\u0412\u0430\u0448\u0430 \u0437\u0430\u044f\u0432\u043a\u0430 \u0440\u0430\u0441\u0441\u043c\u0430\u0442\u0440\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u043c\u043e\u0434\u0435\u0440\u0430\u0442\u043e\u0440\u043e\u043c";
                    }
                    if (campaign.isAccepted()) {
                        reasonText = "\u0412\u0430\u0448\u0430 \u0437\u0430\u044f\u0432\u043a\u0430 \u043f\u0440\u0438\u043d\u044f\u0442\u0430. \u041e\u0436\u0438\u0434\u0430\u0439\u0442\u0435 \u043d\u0430\u0447\u0430\u043b\u0430 \u0420\u0435\u043a\u043b\u0430\u043c\u043d\u043e\u0439 \u041a\u0430\u043c\u043f\u0430\u043d\u0438\u0438";
                    }
                    if (campaign.isCancel()) {
                        reasonText = "\u0412\u0430\u0448\u0430 \u0437\u0430\u044f\u0432\u043a\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430. \u041f\u0440\u0438\u0447\u0438\u043d\u0430: " + campaign.cancel_reason;
                    }

                    if (reasonText == null) {
                        reasonText = "\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0442\u044c \u0420\u0435\u043a\u043b\u0430\u043c\u043d\u0443\u044e \u043a\u0430\u043c\u043f\u0430\u043d\u0438\u044e. \u0421\u0442\u0430\u0442\u0443\u0441 \u0437\u0430\u044f\u0432\u043a\u0438: " + campaign.status;
                    }

                    alert(reasonText);
                }

                break;

            case R.id.cancelCampaign:

                // Cancelling takes two steps: this dialog collects the reason, and its result
                // under REQUEST_CANCEL_NOTICE starts the CancelCampaign request.
                startActivityForResult(new Intent(getContext(), EnterCancelNotice.class), REQUEST_CANCEL_NOTICE);

                break;

            case R.id.openSessions:

                intent = new Intent(getContext(), SessionListActivity.class);
                // Sessions are listed by driver_campaign_id, not by campaign id.
                intent.putExtra("driver_campaign_id", campaign.driver_campaign_id);
                startActivity(intent);

                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stops the refresh animation for any returning result, including cancelled or failed
        // requests.
        clearMenuItemLoadingAnimation();

        // Only successful results change anything; with any other result code the campaign and the
        // screen stay as they were.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == API_REQUEST_ACCEPT_CAMPAIGN) {

                // The accept reply carries the new driver-campaign link; the status is set to
                // "wait" locally, without a fresh server copy, and then saved.
                DriverCampaignId response = data.getParcelableExtra("response");
                campaign.driver_campaign_id = response.driver_campaign_id;
                campaign.status = "wait";
                SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
                campaign.setDatabase(sqLiteDatabase);
                campaign.save();
                DatabaseManager.getInstance().closeDatabase();

                // After accepting, opens the chat, hands the updated campaign back to the caller
                // with RESULT_OK and closes this screen.
                Intent intent = new Intent(getContext(), ChatBubbleActivity.class);
                intent.putExtra("campaign", campaign);
                startActivity(intent);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("campaign", campaign);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();

            } else if (requestCode == REQUEST_CANCEL_NOTICE) {

                // Reason returned by EnterCancelNotice under the extra "notice".
                String cancel_reason = data.getStringExtra("notice");
                Intent intent = new Intent();
                intent.putExtra("id", campaign.id);
                intent.putExtra("cancel_reason", cancel_reason);
                saveCancelReason = cancel_reason; // for save into store after success request
                startRequestWithDialog(CancelCampaign.class, intent, API_REQUEST_CANCEL_CAMPAIGN);

            } else if (requestCode == REQUEST_UPDATE_CAMPAIGN) {

               // Server reply to the manual refresh, saved if accepted and then drawn.
               Campaign newCampaign = data.getParcelableExtra("response");
               saveNewCampaignFromRemote(newCampaign);
               clearMenuItemLoadingAnimation();

           } else if (requestCode == API_REQUEST_CANCEL_CAMPAIGN) {

                // The server confirmed the cancel; the status and reason are set locally from
                // saveCancelReason rather than read from the reply, then saved and drawn.
                campaign.cancel_reason = saveCancelReason;
                campaign.status = "cancel";

                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                campaign.setDatabase(database);
                campaign.save();
                campaign.setDatabase(null);
                DatabaseManager.getInstance().closeDatabase();
                populate(campaign);
            }
        }
    }

    /**
     * Reacts to broadcasts whose long "id" extra names a driver campaign; on a match it reloads
     * from the database rather than reading data from the intent. A missing extra reads as -1.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long id = intent.getLongExtra("id", -1);

            if (campaign.driver_campaign_id == id) {
                updateCampaignFromStorage();
            }
        }
    };

    /**
     * Receives a whole Campaign parcel and, if its id matches, replaces the field and redraws
     * without writing to the database; null payloads and other campaigns are ignored.
     */
    private BroadcastReceiver changeCampaignNotificatorFromManager = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Campaign newCampaign = intent.getParcelableExtra("campaign");

            if (newCampaign != null) {
                if (newCampaign.id == campaign.id) {
                    campaign = newCampaign;
                    populate(campaign);
                }
            }
        }
    };

    @Override
    protected void refreshAction(MenuItem menuItem) {
        // The animation is stopped in onActivityResult when the request returns.
        startMenuItemLoadingAnimation();
        updateCampaignFromRemote(false);
    }
}
