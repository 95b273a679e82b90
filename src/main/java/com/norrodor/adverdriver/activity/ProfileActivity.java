/*
 * Shows the signed-in driver's profile as read from User.get: identity, contact details, car
 * details, earnings statistics, and a photo fetched by an ImageDownloader. populate fills every
 * view. It runs on each onStart, after a successful profile edit, and after the gallery screen
 * returns an AuthInfo, which is saved before the screen is repainted. The edit button opens
 * ChangeProfileActivity for a result, and the refresh action sends a GetProfile request with a
 * dialog. On destroy, the downloader is purged and the photo view is released.
 */
package com.norrodor.adverdriver.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.method.GetProfile;
import com.norrodor.adverdriver.helper.DateUtils;
import com.norrodor.adverdriver.helper.ImageDownloader;

import java.text.ParseException;

public class ProfileActivity extends AbstractActivity {
    /**
     * Request codes that onActivityResult compares to tell which launched screen replied.
     */
    private static final int REQUEST_CHANGE_PROFILE = 200;
    private static final int REQUEST_SELECT_IMAGE_FROM_GALLERY = 201;
    private static final int REQUEST_API_GET_PROFILE = 201;

    TextView mIdentifierLabel;
    TextView mFioLabel;
    TextView mPhoneLabel;
    TextView mMailLabel;
    TextView mRegisterDateLabel;
    TextView mBalanceLabel;
    TextView mTraveledLabel;
    TextView mEarnedLabel;
    TextView mPerformedLabel;
    TextView mFailedLabel;
    TextView mRatingLabel;
    TextView mBrandLabel;
    TextView mModelLabel;
    TextView mNumberLabel;
    TextView mColorLabel;
    TextView mTypeLabel;
    TextView mYearLabel;
    TextView mCityLabel;

    Button mEdit;
    ImageView mUserPhoto;
    /**
     * One downloader per activity, purged in onDestroy.
     */
    final ImageDownloader imageDownloader = new ImageDownloader();

    /**
     * Receiver whose only job is to repaint the profile from User; onDestroy unregisters it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populate();
        }
    };

    @Override
    public void onCreate(Bundle saveInstanse) {
        super.onCreate(saveInstanse);
        setContentView(R.layout.profile);

        mIdentifierLabel = (TextView) findViewById(R.id.identifierLabel);
        mFioLabel = (TextView) findViewById(R.id.fioLabel);
        mPhoneLabel = (TextView) findViewById(R.id.phoneLabel);
        mMailLabel = (TextView) findViewById(R.id.mailLabel);

        mRegisterDateLabel = (TextView) findViewById(R.id.registerDateLabel);
        mBalanceLabel = (TextView) findViewById(R.id.balanceLabel);
        mTraveledLabel = (TextView) findViewById(R.id.traveledLabel);
        mEarnedLabel = (TextView) findViewById(R.id.earnedLabel);
        mPerformedLabel = (TextView) findViewById(R.id.performedLabel);
        mFailedLabel = (TextView) findViewById(R.id.failedLabel);
        mRatingLabel = (TextView) findViewById(R.id.ratingLabel);

        mEdit = (Button) findViewById(R.id.edit);
        mBrandLabel = (TextView) findViewById(R.id.brandLabel);
        mModelLabel = (TextView) findViewById(R.id.modelLabel);
        mColorLabel = (TextView) findViewById(R.id.colorLabel);
        mNumberLabel = (TextView) findViewById(R.id.numberLabel);
        mTypeLabel = (TextView) findViewById(R.id.typeLabel);
        mYearLabel = (TextView) findViewById(R.id.yearLabel);
        mCityLabel = (TextView) findViewById(R.id.cityLabel);

        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ChangeProfileActivity.class);
                // Launched for a result, so a RESULT_OK return with this code repaints the screen.
                startActivityForResult(intent, REQUEST_CHANGE_PROFILE);
            }
        });

        // Applies three font weights: extra-light for the ...TV views, light for the ...Label
        // views and the edit button, and regular for the name label.
        changeTypeface(new int[]{
                R.id.phoneTV, R.id.mailTV, R.id.registerDateTV, R.id.balanceTV, R.id.traveledTV, R.id.earnedTV,
                R.id.performedTV, R.id.failedTV, R.id.ratingTV
        }, AdverDriverApplication.Fonts.Exo2_0.EXTRA_LIGHT);
        changeTypeface(new int[]{
                R.id.phoneLabel, R.id.mailLabel, R.id.registerDateLabel, R.id.balanceLabel, R.id.traveledLabel, R.id.earnedLabel,
                R.id.performedLabel, R.id.failedLabel, R.id.ratingLabel, R.id.identifierLabel, R.id.edit
        }, AdverDriverApplication.Fonts.Exo2_0.LIGHT);
        changeTypeface(new int[]{R.id.nameLabel}, AdverDriverApplication.Fonts.Exo2_0.REGULAR);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repopulating in onStart picks up stored user data that changed while the screen was
        // hidden, for example after returning from another activity.
        populate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bRez = super.onCreateOptionsMenu(menu);

        hideActionElement(menu, R.id.action_profile);

        return bRez;
    }

    /**
     * Вставляет данные из User
     */
    public void populate() {
        AuthInfo authInfo = User.get(getContext());

        // The ID is formatted with %d, and the name is shown in last, first, middle order.
        mIdentifierLabel.setText(String.format("ID: %d", authInfo.id));
        mFioLabel.setText(String.format("%s %s %s", authInfo.last_name, authInfo.first_name, authInfo.middle_name));
        mPhoneLabel.setText(authInfo.phone);

        mBrandLabel.setText(authInfo.brand);
        mModelLabel.setText(authInfo.model);
        mNumberLabel.setText(authInfo.reg_number);
        mColorLabel.setText(authInfo.color);
        mTypeLabel.setText(authInfo.type);
        mCityLabel.setText(authInfo.city);
        mYearLabel.setText(authInfo.year);

        // TextUtils.isEmpty treats both null and "" as empty, and either case hides the whole mail
        // row.
        if (!TextUtils.isEmpty(authInfo.mail)) {
            findViewById(R.id.mailWrapper).setVisibility(View.VISIBLE);
            mMailLabel.setText(authInfo.mail);
        } else {
            findViewById(R.id.mailWrapper).setVisibility(View.GONE);
        }

        // If the register date fails to parse, the error is logged and the label keeps its
        // previous text.
        try {
            mRegisterDateLabel.setText(DateUtils.formatMySqlDateTime(authInfo.register_date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mBalanceLabel.setText(Campaign.pointFormatter(authInfo.balance));
        mTraveledLabel.setText(Campaign.distanceFormatter(authInfo.traveled));
        mEarnedLabel.setText(Campaign.pointFormatter(authInfo.earned));

        // Appending an empty string makes text, so setText never gets a number that it would treat
        // as a string resource id.
        mPerformedLabel.setText(authInfo.performed + "");
        mFailedLabel.setText(authInfo.failed + "");
        mRatingLabel.setText(authInfo.rating + "");

        mUserPhoto = (ImageView) findViewById(R.id.photo);
        // The listener reads User again at click time, so it opens the original-size photo that is
        // current when tapped; the gallery is launched for a result.
        mUserPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthInfo authInfo = User.get(getContext());
                String urlImage = authInfo.photo.original.toString();
                AbstractActivity.goToGallery(ProfileActivity.this, urlImage, REQUEST_SELECT_IMAGE_FROM_GALLERY, true);
            }
        });

        // The small variant goes into the view; the original URL is used only when opening the
        // gallery.
        imageDownloader.download(authInfo.photo.mini, mUserPhoto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The animation is cleared for every returning request, whatever its code or result.
        clearMenuItemLoadingAnimation();

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CHANGE_PROFILE) {
                populate();
            } else if (requestCode == REQUEST_SELECT_IMAGE_FROM_GALLERY) {
                // The gallery returns an AuthInfo under "response"; it is saved before populate,
                // which rereads User.get.
                AuthInfo authInfo = data.getParcelableExtra("response");
                authInfo.save(getContext());
                populate();
            }
        }
    }

    @Override
    protected void refreshAction(MenuItem menuItem) {
        startMenuItemLoadingAnimation();
        startRequestWithDialog(GetProfile.class, null, REQUEST_API_GET_PROFILE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets the rest of teardown run.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // The receiver is never registered in this activity
        }

        imageDownloader.purge();

        releaseImageView(mUserPhoto);
    }

}
