/*
 * Asks the user to take a photo and sends it to a campaign chat. Tapping the button launches the
 * camera. On success the photo file is uploaded through UploadPhotoService, and the receiver
 * reports progress. The ids of the uploaded photos are then sent as a chat message for
 * driver_campaign_id, and the screen closes when that succeeds. The upload and the send each show
 * a retry button on failure. The back button is disabled.
 */
package com.norrodor.adverdriver.activity.modal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.AbstractActivity;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.UploadImageResponse;
import com.norrodor.adverdriver.datalayer.method.chat.SendMessage;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.norrodor.adverdriver.receiver.AbstractUploadServiceReceiver;
import com.norrodor.adverdriver.service.UploadPhotoService;

/**
 * Класс-модальное окно, предлагающее пользователю сделать фотографию с помощью камеры
 * и отправить её в чат кампании
 *
 */
public class RequestPhotoActivity extends Activity {

	/**
	 * Identifies the camera result in onActivityResult.
	 */
	private static final int REQUEST_SELECT_IMAGE_FROM_CAMERA = 100;

	ProgressBar mUploadingProgress;
	ImageButton mSendPhoto;
	Button mRepeatSend;

	/**
	 * Kept so that the retry button can upload the same file again.
	 */
	String uploadingPhotoPath = null;
	/**
	 * Set when the camera is launched and read when its result arrives.
	 */
	Uri mPhotoUri = null;

	/**
	 * Taken from the "driver_campaign_id" extra; getLong gives 0 if the key is missing.
	 */
	long driver_campaign_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}

		setContentView(R.layout.request_photo);
		
		changeTypeface(new int[] { R.id.header },
				AdverDriverApplication.Fonts.Exo2_0.BOLD);
		
		changeTypeface(new int[] { R.id.noticeRequestPhoto },
				AdverDriverApplication.Fonts.Exo2_0.REGULAR);
		
		changeTypeface(new int[] { R.id.repeatSend },
				AdverDriverApplication.Fonts.Exo2_0.LIGHT);

		driver_campaign_id = getIntent().getExtras().getLong(
				"driver_campaign_id");

		mUploadingProgress = (ProgressBar) findViewById(R.id.progressUploadPhoto);

		mSendPhoto = (ImageButton) findViewById(R.id.senderPhoto);

		mRepeatSend = (Button) findViewById(R.id.repeatSend);

		// The progress bar and retry button stay hidden until an upload starts or fails.
		mUploadingProgress.setVisibility(View.GONE);
		mRepeatSend.setVisibility(View.GONE);

		mSendPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mPhotoUri = AbstractActivity.goToCamera(RequestPhotoActivity.this,
						REQUEST_SELECT_IMAGE_FROM_CAMERA);

			}
		});

	}

	/**
	 * The back button is disabled, so the only exit in this class is finish after a successful
	 * chat send.
	 */
	@Override
	public void onBackPressed() {
		// запрещаем выход из activity по кнопке "назад"
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_SELECT_IMAGE_FROM_CAMERA
				&& resultCode == RESULT_OK) {

			// Relies on mPhotoUri having been set by goToCamera or restored from saved state.
			uploadingPhotoPath = mPhotoUri.getPath();
			uploadPhotoToWebApi(uploadingPhotoPath);

		}
	}

	void uploadPhotoToWebApi(String photoPath) {

		mSendPhoto.setVisibility(View.GONE);
		// Progress restarts from 0 on each attempt, including retries.
		mUploadingProgress.setProgress(0);
                mUploadingProgress.setIndeterminate(false);
                
                mUploadingProgress.setVisibility(View.VISIBLE);

		// The receiver is registered before the upload starts so that no progress event is missed.
		// The error and completion paths both unregister it, so a retry never registers it twice.
		receiver.register(RequestPhotoActivity.this);

		UploadPhotoService.uploadImageToWebApi(RequestPhotoActivity.this,
				new String[] { photoPath }, -1);

	}

	AbstractUploadServiceReceiver receiver = new AbstractUploadServiceReceiver() {

		@Override
		public void onProgress(int uploadId, int progress) {
			mUploadingProgress.setProgress(progress);
		}

		@Override
		public void onError(final int uploadId, int serverResponseCode,
				String serverResponseMessage) {

			Toast.makeText(RequestPhotoActivity.this, serverResponseMessage,
					Toast.LENGTH_LONG).show();

			// Unregistered before the retry button is offered, because a retry registers it again
			// through uploadPhotoToWebApi.
			receiver.unregister(RequestPhotoActivity.this);

			mUploadingProgress.setVisibility(View.GONE);
			mRepeatSend.setVisibility(View.VISIBLE);

			// The old listener is cleared so that only one retry handler is attached.
			mRepeatSend.setOnClickListener(null);
			mRepeatSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mRepeatSend.setOnClickListener(null);
					mRepeatSend.setVisibility(View.GONE);

					uploadPhotoToWebApi(uploadingPhotoPath);

				}

			});

		}

		@Override
		public void onCompleted(int uploadId, EntityObject responseObj) {

			receiver.unregister(RequestPhotoActivity.this);

                         // The chat send reports no progress, so the bar becomes indeterminate
                         // while it runs.
                         mUploadingProgress.setIndeterminate(true);
                                                      
			sendPhotoToChat((UploadImageResponse) responseObj);
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The camera may outlive this instance; its result is read from this URI.
		outState.putParcelable("mPhotoUri", mPhotoUri);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An upload still running reports to no one once this instance is gone.
		receiver.unregister(this);
	}

	/**
	 * Sends a message with empty text that carries only the photo ids from the upload response. A
	 * retry reuses the same ids without uploading again.
	 */
	private void sendPhotoToChat(final UploadImageResponse responseObj) {

		mRepeatSend.setVisibility(View.GONE);

		SendMessage sendMessage = new SendMessage(this);

		sendMessage.start(driver_campaign_id, "",
				responseObj.getAttachedPhotoIdArray(),
				new WebServiceHttpClientProtocol() {

					@Override
					public void successResult(WebServiceHttpClient sender,
							Object entityObject) {

						Toast.makeText(RequestPhotoActivity.this,
								"Фотография успешно отправлена",
								Toast.LENGTH_LONG).show();

						RequestPhotoActivity.this.finish();
					}

					@Override
					public void errorResult(WebServiceHttpClient sender,
							int errorCode, String message) {

						Toast.makeText(RequestPhotoActivity.this, message,
								Toast.LENGTH_LONG).show();

						mRepeatSend.setVisibility(View.VISIBLE);
						mRepeatSend.setOnClickListener(null);
						mRepeatSend.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								mRepeatSend.setVisibility(View.GONE);
								mRepeatSend.setOnClickListener(null);

								sendPhotoToChat(responseObj);

							}

						});

					}
				});
	}

	/**
	 * Applies the typeface to each id that resolves to a TextView, which includes Buttons; other
	 * views and missing ids are skipped.
	 */
	protected void changeTypeface(int[] idArray, final Typeface typeface) {

		for (int id : idArray) {

			View view = findViewById(id);

			if (view instanceof TextView) {
				((TextView) view).setTypeface(typeface);
			}
		}

	}
}
