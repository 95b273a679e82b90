/*
 * Runs photo uploads one intent at a time on the IntentService worker thread. One action sends a
 * single profile photo and stores the returned photo on the saved user record; the other sends an
 * array of files. The static starter methods build the intent with its action, file path extra and
 * upload id. During the upload the multipart progress listener feeds broadcastProgress, which
 * updates a foreground notification and sends local broadcasts. The web method's success or error
 * callback then sends a final broadcast and replaces the progress notification with a result
 * notification, while lastPublishedProgress, the notification builder and the wake lock are
 * instance state reused by each intent.
 */
package com.norrodor.adverdriver.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.IndexActivity;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.ChangeProfileResponse;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.Photo;
import com.norrodor.adverdriver.datalayer.http.AndroidMultiPartEntity;
import com.norrodor.adverdriver.datalayer.method.ChangeProfile;
import com.norrodor.adverdriver.datalayer.method.chat.UploadImage;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

import java.util.concurrent.atomic.AtomicLong;

public class UploadPhotoService extends IntentService {

	private static final String TAG = "UPLOAD_PHOTO_SERVICE";
	/**
	 * Each action and broadcast string is NAMESPACE with a suffix appended, so
	 * getActionUploadFiles returns NAMESPACE followed by ".action.upload_files"; receivers must
	 * filter on getActionBroadcast().
	 */
	private static final String NAMESPACE = "com.norrodor.adverdriver.service.upload_photo";
	private static final String ACTION_CHANGE_PROFILE_PHOTO = ".action.change_profile_photo";
	private static final String ACTION_UPLOAD_FILES = ".action.upload_files";
	private static final String BROADCAST_ACTION_SUFFIX = ".broadcast.status";
	private static final String UPLOAD_PHOTO_SERVICE = "UPLOAD_PHOTO_SERVICE";
	
	/**
	 * Never set to true in this class, so a separate "done" notification is always posted.
	 */
	private boolean isAutoClearOnSuccess = false;	
	private static final String NOTIFICATION_TITLE = "Загрузка фотографии";
	/**
	 * String.format fills in the integer percent, so 37 gives text ending in "(37%)".
	 */
	private static final String NOTIFICATION_MESSAGE = "Идет загрузка на сервер (%d%%)";//(%d%%) – процент выполнения
	private static final String NOTIFICATION_MESSAGE_COMPLETED = "Загрузка завершена";
	private static final int NOTIFICATION_SMALL_ICON_PROCESS = android.R.drawable.stat_sys_upload; // notification icon
	private static final int NOTIFICATION_SMALL_ICON_DONE = android.R.drawable.stat_sys_upload_done; //Built-in notification icon
	private static final int NOTIFICATION_SMALL_ICON_ERROR = android.R.drawable.stat_notify_error; //Built-in notification icon
	/**
	 * The progress notification belongs to the foreground service under this id, while done and
	 * error use the separate id below, so stopForeground(true) removes only the progress one and
	 * the result stays visible.
	 */
	private static final int UPLOAD_NOTIFICATION_ID = 1234;
	private static final int UPLOAD_NOTIFICATION_ID_DONE = 1235;

	
	
	/**
	 * Highest percent already published for the current upload; broadcastProgress sends only
	 * values above it, and both action branches reset it to 0 before starting.
	 */
	long lastPublishedProgress;
	private PowerManager.WakeLock wakeLock;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notification;
	
	
	/**
	 * Values of the STATUS extra: in-progress broadcasts carry PROGRESS, completed ones carry
	 * RESPONSE_OBJ, and error ones carry ERROR_CODE and ERROR_MESSAGE, each alongside UPLOAD_ID.
	 */
	public static final int STATUS_ERROR = -1;
	public static final int STATUS_IN_PROGRESS = 0;
	public static final int STATUS_COMPLETED = 1;
	
	public static final String STATUS = "status";
	public static final String PROGRESS = "progress";
	public static final String UPLOAD_ID = "uploadId";
	public static final String RESPONSE_OBJ = "responseObj";
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String ERROR_CODE = "errorCode";
	public static final String FILE_PATH = "filePath";
	
	public UploadPhotoService() {
		super(UPLOAD_PHOTO_SERVICE);
	}
	
	public static String getActionChangeProfilePhoto(){
		return NAMESPACE + ACTION_CHANGE_PROFILE_PHOTO;
	}
	
	public static String getActionUploadFiles(){
		return NAMESPACE + ACTION_UPLOAD_FILES;
	}
	
	public static String getActionBroadcast() {
		return NAMESPACE + BROADCAST_ACTION_SUFFIX;
	}
	
	/**
	 * Starts the multi-file action; the array goes under FILE_PATH and is read back with
	 * getStringArrayExtra, so a single path must still be wrapped in an array.
	 */
	public static void uploadImageToWebApi(Context context, String[] filePaths, int uploadId) {
        Intent intent = new Intent(context, UploadPhotoService.class);
        intent.setAction(getActionUploadFiles());
        intent.putExtra(FILE_PATH, filePaths);
        intent.putExtra(UPLOAD_ID, uploadId);
        context.startService(intent);
    }
	
    public static void changeProfilePhoto(Context context, String filePath, int uploadId) {
        Intent intent = new Intent(context, UploadPhotoService.class);
        intent.setAction(getActionChangeProfilePhoto());
        // The literal key equals FILE_PATH, and the profile branch reads it back with
        // getStringExtra as a single string.
        intent.putExtra("filePath", filePath);
        intent.putExtra(UPLOAD_ID, uploadId);
        context.startService(intent);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created once per service instance, so the same builder and wake lock are reused for each
		// queued intent; the partial wake lock keeps the CPU running while the screen is off.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new NotificationCompat.Builder(this);
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, UPLOAD_PHOTO_SERVICE);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			// The action must be set, since getAction() is dereferenced directly, and both starter
			// methods set it; an intent with any other action does nothing.
			if (intent.getAction().equals(getActionChangeProfilePhoto())) {
				// -1 is the fallback when no id was put on the intent, and it is passed through
				// unchanged to every broadcast.
				final int uploadId = intent.getIntExtra(UPLOAD_ID, -1);
				
				lastPublishedProgress = 0;
				
				// Wake lock powinno być żądane na samym początku pracy usługi i zwolnione na jej końcu.
				wakeLock.acquire();
				//Отобразим нотификацию
				createNotification();
				
				String filePath = intent.getStringExtra("filePath");
	            
				ChangeProfile webMethod = new ChangeProfile(getApplicationContext());
				webMethod.setAsync(false);
				
				// Handed to the web method and read on each progress callback as the total size;
				// while it is still 0 the float division in broadcastProgress gives infinity,
				// which is clamped to 100, or NaN for 0 of 0, which casts to 0 and is skipped.
				final AtomicLong contentLength = new AtomicLong();
				
				webMethod.uploadPhoto(filePath, contentLength, new AndroidMultiPartEntity.ProgressListener() {
	                @Override
	                public void transferred(long num) {
	                	broadcastProgress(uploadId, num, contentLength.get());
	                }}, 

	                new WebServiceHttpClientProtocol(){

						@Override
						public void successResult(WebServiceHttpClient sender,
								Object entityObject) {
							
							// The response is cast to ChangeProfileResponse, and its photo
							// replaces the one on the stored AuthInfo before the completed
							// broadcast, so receivers that read User afterwards see the new photo.
							Photo photo = ((ChangeProfileResponse)entityObject).photo;
							//Изменим фотку
							AuthInfo authInfo = User.get(getApplicationContext());
							authInfo.photo = photo;
							authInfo.save(getApplicationContext());
							broadcastCompleted(uploadId, entityObject);
						}

						@Override
						public void errorResult(WebServiceHttpClient sender,
								int responseCode, String responseMessage) {
							
							broadcastError(uploadId, responseCode, responseMessage);
						}});
				
				// Released right after uploadPhoto returns, matching the acquire at the top of
				// this branch.
				wakeLock.release();
	               
			} else if (intent.getAction().equals(getActionUploadFiles())) {
				// Unlike the profile branch, this branch neither takes the wake lock nor calls
				// createNotification; the first published progress update builds and starts the
				// foreground notification itself.
				final int uploadId = intent.getIntExtra(UPLOAD_ID, -1);
				
				// Reset so each upload publishes progress from its first percent again.
				lastPublishedProgress = 0;
				String[] filePaths = intent.getStringArrayExtra(FILE_PATH);
	            
				UploadImage webMethod = new UploadImage(getApplicationContext());
				webMethod.setAsync(false);
				
				final AtomicLong contentLength = new AtomicLong();
				
				webMethod.start(filePaths, contentLength, new AndroidMultiPartEntity.ProgressListener() {
	                @Override
	                public void transferred(long num) {
	                	broadcastProgress(uploadId, num, contentLength.get());
	                }}, 

	                new WebServiceHttpClientProtocol() {
						@Override
						public void successResult(WebServiceHttpClient sender,
								Object entityObject) {
							broadcastCompleted(uploadId, entityObject);
						}

						@Override
						public void errorResult(WebServiceHttpClient sender,
								int responseCode, String responseMessage) {
							broadcastError(uploadId, responseCode, responseMessage);
						}});
	               
			}
				
		}
	}
	
	/**
	 * Отправка сообщения о статистике
	 * @param now
	 * @param total
	 */
	private void broadcastProgress(int uploadId, long now, long total) {
		// Percent of the total sent so far, truncated: 512 of 2048 bytes gives 0.25*100 = 25, and
		// anything below 1% gives 0 and is not published.
		int progress = (int)((now/(float)total)*100);
		
		// Only a rise is published, so repeated or falling byte counts and many callbacks within
		// the same percent send nothing; clamping comes after this check, so a value above 100
		// still passes and is published as 100.
		if (progress > lastPublishedProgress) {
			if (progress > 100) progress = 100;
			lastPublishedProgress = progress;
	    	updateNotificationProgress(progress);
	    	
			Intent intent = new Intent(getActionBroadcast());
			intent.putExtra(UPLOAD_ID, uploadId); // id задачи
			intent.putExtra(STATUS, STATUS_IN_PROGRESS);
			intent.putExtra(PROGRESS, progress);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    	}
    }
	
    private void broadcastCompleted(int uploadId, Object object) {
    	// The notification is switched before the broadcast is sent.
    	updateNotificationCompleted();
    	
		Intent intent = new Intent(getActionBroadcast());
		intent.setAction(getActionBroadcast());
		intent.putExtra(UPLOAD_ID, uploadId);
		intent.putExtra(STATUS, STATUS_COMPLETED);
		// The response must be an EntityObject, or this cast throws ClassCastException.
		intent.putExtra(RESPONSE_OBJ, (EntityObject)object);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    
    private void broadcastError(int uploadId, int responseCode, String responseMessage) {
    	// The server message becomes the error notification text as well as the ERROR_MESSAGE
    	// extra.
    	updateNotificationError(responseMessage);
    	
		Intent intent = new Intent(getActionBroadcast());
		intent.setAction(getActionBroadcast());
		intent.putExtra(UPLOAD_ID, uploadId);
		intent.putExtra(STATUS, STATUS_ERROR);
		intent.putExtra(ERROR_CODE, responseCode);
		intent.putExtra(ERROR_MESSAGE, responseMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    
	@SuppressWarnings("deprecation")
	private void createNotification() {
		// Sets up the first foreground notification with an indeterminate bar, empty text, the
		// launcher icon and a content intent that broadcasts an empty Intent; the first progress
		// update replaces each of these.
		notification.setContentTitle(NOTIFICATION_TITLE)
		.setContentText("")
		.setContentIntent(
				PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
		.setSmallIcon(R.drawable.ic_launcher) // notification icon
		.setProgress(100, 0, true) // the these params are used when layout
										// is not specified
		.setOngoing(true); // ongoing notification
		// Later progress updates call startForeground with the same id, so this one notification
		// is updated in place rather than duplicated.
		startForeground(UPLOAD_NOTIFICATION_ID, notification.build());
	}

	@SuppressWarnings("deprecation")
	private void updateNotificationProgress(int progress) {
		
		// The builder keeps whatever was set earlier, so each update sets every field it needs
		// again; tapping the notification opens IndexActivity.
		notification
		.setContentTitle(NOTIFICATION_TITLE)
		.setContentText(String.format(NOTIFICATION_MESSAGE, progress))
		.setContentIntent( 
				PendingIntent.getActivity(this, 0, new Intent (this, IndexActivity.class), 0))
		.setAutoCancel(true)
		.setSmallIcon(NOTIFICATION_SMALL_ICON_PROCESS) // notification icon
		.setProgress(100, progress, false)
		.setOngoing(true); // ongoing notification
		
		startForeground(UPLOAD_NOTIFICATION_ID, notification.build());
	}

	@SuppressWarnings("deprecation")
	private void updateNotificationCompleted() {
		// Removes the ongoing progress notification before the done notification is posted.
		stopForeground(true);

		// With the flag false, the completed notification is posted under the done id after the
		// foreground one is removed.
		if (!isAutoClearOnSuccess) {
			notification
			.setContentTitle(NOTIFICATION_TITLE)
			.setContentText(NOTIFICATION_MESSAGE_COMPLETED)
			.setContentIntent( 
					PendingIntent.getActivity(this, 0, new Intent (this, IndexActivity.class), 0))
			.setAutoCancel(true)
			.setSmallIcon(NOTIFICATION_SMALL_ICON_DONE) // notification icon
			.setProgress(0, 0, false) // now its not in progress. hide progress
											// bar and show text only...
			.setOngoing(false); // ongoing notification
			// Uses the same id as the error notification, so a newer result replaces the previous
			// one.
			notificationManager.notify(UPLOAD_NOTIFICATION_ID_DONE,
					notification.build());
		}
	}
	
	@SuppressWarnings("deprecation")
	private void updateNotificationError(String errorMessage) {
		
		// The progress notification is removed, and the error text goes into the separate
		// result notification.
		stopForeground(true);
		
		// Reuses the progress builder, but hides the bar and clears ongoing so the user can
		// dismiss the notification.
		notification
		.setContentTitle(NOTIFICATION_TITLE)
		.setContentText(errorMessage)
		.setContentIntent(
				PendingIntent.getActivity(this, 0, new Intent (this, IndexActivity.class), 0))
		.setAutoCancel(true)
		.setSmallIcon(NOTIFICATION_SMALL_ICON_ERROR) // notification icon
		.setProgress(0, 0, false) // now its not in progress. hide progress
										// bar and show text only...
		.setOngoing(false); // ongoing notification
		
		notificationManager.notify(UPLOAD_NOTIFICATION_ID_DONE,
				notification.build());
	}
	
}
