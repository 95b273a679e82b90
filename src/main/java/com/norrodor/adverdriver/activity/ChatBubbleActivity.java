/*
 * Shows the chat of one driver campaign as a list of message bubbles backed by a local SQLite
 * table, which is re-read whenever new data arrives. A long-polling task runs between onStart and
 * onStop and asks for messages newer than the stored timestamp. Its listener writes each batch to
 * the database and reloads the list, which also recomputes that timestamp. Outgoing messages
 * appear at once as "sending", and the send callback updates them in place to "preparing" or
 * "error". A photo from the gallery or camera is uploaded by a background service, and a message
 * carrying its ids is sent when the upload completes.
 */
package com.norrodor.adverdriver.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.activity.adapter.ChatArrayAdapter;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.entity.ChatCounter;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.Message;
import com.norrodor.adverdriver.datalayer.entity.MessageId;
import com.norrodor.adverdriver.datalayer.entity.UploadImageResponse;
import com.norrodor.adverdriver.datalayer.longpool.LongTaskAbstract;
import com.norrodor.adverdriver.datalayer.longpool.chat.ListenChatTask;
import com.norrodor.adverdriver.datalayer.longpool.chat.ListenChatTaskListener;
import com.norrodor.adverdriver.datalayer.method.chat.SendMessage;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.DateUtils;
import com.norrodor.adverdriver.helper.FileUtils;
import com.norrodor.adverdriver.receiver.AbstractUploadServiceReceiver;
import com.norrodor.adverdriver.service.UploadPhotoService;

import java.util.ArrayList;
import java.util.List;

public class ChatBubbleActivity extends AbstractActivity {

	/**
	 * Holds the open chat's id while the activity is started or switched by onNewIntent, and -1
	 * after onStop. It is volatile so that reads on other threads see the latest write.
	 */
	public static volatile Long visibleDriverCampaignId = -1L;
	
	private ChatArrayAdapter chatArrayAdapter;
	private ListView listView;
	private EditText chatText;
	private ImageButton buttonSend;
	
	ListenChatTask listenChatTask;
	
	long driver_campaign_id = -1;
	/**
	 * Starts empty, then is either restored from the saved bundle or replaced by each
	 * loadMessagesFromDataBase call.
	 */
	List<Message> storage = new ArrayList<Message>(0);
	AuthInfo authInfo;
	/**
	 * The micro_timestamp of the newest regular message, handed to the polling task; null means
	 * polling starts without one.
	 */
	String timestamp;
	
	/**
	 * The result of the last finished photo upload, whose files go with the next message;
	 * sendChatMessage sets it back to null once it takes them.
	 */
	UploadImageResponse uploadImageResponse = null;
	
	TextView counterAttachment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		setTitle("Диалог");

		listenChatTask = new ListenChatTask(getContext());

		authInfo = User.get(getContext());

		buttonSend = (ImageButton) findViewById(R.id.buttonSend);
		counterAttachment = (TextView) findViewById(R.id.counterAttachment);
		registerOnClickContextMenu(R.id.attachPhoto);

		listView = (ListView) findViewById(R.id.listView1);

		if(savedInstanceState!=null)
		{
			// The keys must match those written in onSaveInstanceState.
			storage = savedInstanceState.getParcelableArrayList("storage");
			timestamp = savedInstanceState.getString("timestamp");
			uploadImageResponse = savedInstanceState.getParcelable("uploadImageResponse");
			isUploadingPhoto = savedInstanceState.getBoolean("isUploadingPhoto");
			mCameraPhotoUri = savedInstanceState.getParcelable("mCameraPhotoUri");
			if(isUploadingPhoto) {
				receiver.register(this);
			}
		}
		// Shows how many uploaded files are waiting to be sent; setFileCounter hides the counter
		// when the count is zero.
		if(uploadImageResponse!=null)
		{
			setFileCounter(uploadImageResponse.files.size());
		}
		else
		{
			setFileCounter(0);
		}
		chatArrayAdapter = new ChatArrayAdapter(getApplicationContext(), storage);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setStackFromBottom(true);
		listView.setAdapter(chatArrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Message message = chatArrayAdapter.getItem(position);
				// Only messages whose send failed react to a tap.
				if(message.status.equals("error")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChatBubbleActivity.this);
					builder.setTitle("Подтвердите действие");
					builder.setMessage("Повторить отправку?");
					builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							message.status = "sending";
							// The failed bubble is removed without a redraw, because
							// sendChatMessage(Message) adds the same object back at the end and
							// then redraws once, so the retried message moves to the bottom.
							chatArrayAdapter.setNotifyOnChange(false);
							chatArrayAdapter.remove(message);
							sendChatMessage(message);
						}
					});
					builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// The dialog is not shown over an activity that is already closing.
					if(!isFinishing()) {
						builder.show();
					}
				}
			}
		});

		chatText = (EditText) findViewById(R.id.chatText);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				sendChatMessage();
			}
		});

		listView.setAdapter(chatArrayAdapter);

		// After every data change the list jumps to its last row, so the newest message stays in
		// view.
		chatArrayAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				listView.setSelection(chatArrayAdapter.getCount() - 1);
			}
		});

		// This must be read before the database load below, which filters by it; an intent without
		// either extra throws here.
		driver_campaign_id = getDriverCampaignId(getIntent());

		// After recreation the list comes from the bundle, so the database is read only on a fresh
		// start or when the saved list was empty.
		if (storage.isEmpty())
			loadMessagesFromDataBase();
	}

	/**
	 * Returns the "driver_campaign_id" long extra, or else the id held by a "campaign" parcelable;
	 * for example, an intent with only a campaign whose driver_campaign_id is 42 yields 42.
	 */
	protected long getDriverCampaignId(Intent intent) {
		long campaignId = intent.getLongExtra("driver_campaign_id", -1);
		// Fall back to the campaign passed as a parcelable
		if (campaignId == -1) {
			Campaign campaign = intent.getParcelableExtra("campaign");
			if (campaign == null) {
				throw new IllegalArgumentException("driver_campaign_id = -1");
			}
			campaignId = campaign.driver_campaign_id;
		}
		return campaignId;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Switching to another campaign: stop polling for the old chat and drop its messages. The
		// timestamp is reset so the reload does not keep the previous chat's position, and polling
		// starts again for the new chat.
		if (getDriverCampaignId(intent) != driver_campaign_id) {
			driver_campaign_id = getDriverCampaignId(intent);

			listenChatTask.stopTask();
			storage.clear();
			chatArrayAdapter.clear();

			timestamp = null;

			loadMessagesFromDataBase();
			// A new task, so a reply still on its way to the stopped one cannot start a second loop.
			listenChatTask = new ListenChatTask(getContext());
			listenChatTask.startTask(driver_campaign_id, timestamp, listenChatTaskListener);
			visibleDriverCampaignId = Long.valueOf(driver_campaign_id);

		} else {
			// Same campaign: only re-read the database to pick up rows stored since the last load.
			loadMessagesFromDataBase();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean bRez = super.onCreateOptionsMenu(menu);
		// The refresh action is hidden; new messages come through the polling task instead.
		hideActionElement(menu, R.id.action_refresh);
		return bRez;
	}

	/**
	 * Both error callbacks do nothing, so a failed poll leaves the shown list unchanged.
	 */
	ListenChatTaskListener listenChatTaskListener = new ListenChatTaskListener() {

		@Override
		public void errorParsingTask(LongTaskAbstract sender, int errorCode, String errorMsg) {
		}

		@Override
		public void notifySuccessAfterErrorConnection(LongTaskAbstract sender) {

		}

		@Override
		public void onReceiveMessages(ListenChatTask sender, ArrayList<Message> messages) {
			// This value is recomputed by loadMessagesFromDataBase below from the stored rows.
			timestamp = sender.getTimestamp();
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// The batch is stored before the reload, so the list is always rebuilt from the
			// database and never appended to directly.
			Message.insertAll(Message.class,db, messages.toArray(new Message[messages.size()]));
			DatabaseManager.getInstance().closeDatabase();
			loadMessagesFromDataBase();


		}

	};

	@Override
	protected void onStart() {
		super.onStart();
		// Polling resumes from the current timestamp rather than from the start of the chat.
		listenChatTask.startTask(driver_campaign_id, timestamp, listenChatTaskListener);
		visibleDriverCampaignId = Long.valueOf(driver_campaign_id);

		// Opening the chat cancels its system notification and zeroes its unread counter.
		resetNotification();
	}

	@Override
	protected void onStop() {
		super.onStop();
		listenChatTask.stopTask();
		visibleDriverCampaignId = -1L;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listenChatTask.stopTask();
		// A recreated instance registers again for an upload that is still running.
		if(isUploadingPhoto) {
			receiver.unregister(this);
		}
	}

	protected void resetNotification() {

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the campaign id cast to int, so only a notification posted with
		// that same int id is cancelled.
		mNotificationManager.cancel((int) driver_campaign_id);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ChatCounter.resetUnreadCount(db, driver_campaign_id);
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Fetches every message of the campaign, oldest first, and hands the list to the adapter. On
	 * any exception the trace is printed and the adapter keeps its old items. The finally block
	 * closes the database in every case.
	 */
	protected void loadMessagesFromDataBase() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			storage = Message.fetchAll(Message.class,db,"driver_campaign_id = ?", new String[] { String.valueOf(driver_campaign_id) },
					"micro_timestamp ASC");

			// This stays true for an empty list as well, so in that case the timestamp ends up
			// null either way.
			boolean isOnlyPushMessages = true;
			for (Message m : storage) {
				if (m.is_push == 0) {
					isOnlyPushMessages = false;
					break;
				}
			}
			int size = storage.size();
			if (size > 0) {
				// Rows are sorted ascending, so the last row holds the largest micro_timestamp.
				timestamp = storage.get(size - 1).micro_timestamp;
			} else {
				timestamp = null;
			}

			// Without regular messages the listener starts with no timestamp
			if (isOnlyPushMessages) {
				timestamp = null;
			}

			chatArrayAdapter.replaceAll(storage);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * These codes tell onActivityResult which picker is returning.
	 */
	private static final int REQUEST_SELECT_IMAGE_FROM_GALLERY = 201;
	private static final int REQUEST_SELECT_IMAGE_FROM_CAMERA = 202;

	/**
	 * This is saved in the bundle, because the activity can be recreated while the camera app is
	 * open.
	 */
	Uri mCameraPhotoUri = null;
	/**
	 * True from the start of an upload until the receiver reports an error or completion; while it
	 * is set, sending is refused.
	 */
	boolean isUploadingPhoto = false;

	private void sendChatMessage() {

		if(isUploadingPhoto) {
			toast("Ожидайте завершение отправки фото");
			return;
		}

		String messageVal = chatText.getText().toString();

		// The field is cleared even when nothing is sent below.
		chatText.setText("");

		// Either typed text or an uploaded photo is enough to send; a photo-only message has empty
		// text.
		if (TextUtils.isEmpty(messageVal) && uploadImageResponse==null)
			return;

		final Message message = new Message();

		message.message = messageVal;

		AuthInfo authInfo = User.get(this);

		message.sender_id = authInfo.id;
		// The sender name is the first and middle names joined by one space.
		message.sender_name = authInfo.first_name + " " + authInfo.middle_name;
		message.driver_campaign_id = driver_campaign_id;
		message.sender_photo = authInfo.photo;
		message.insert_at = DateUtils.getDateTimeInMysqlFormat();
		message.status = "sending";

		// The attachments move to this message and the pending state is reset, so the next message
		// cannot reuse them.
		if (uploadImageResponse != null) {
			message.attached = uploadImageResponse.getAttachedPhotoPathArray();
			message.attachedIds = uploadImageResponse.getAttachedPhotoIdArray();
			uploadImageResponse= null;
			setFileCounter(0);
		}

		sendChatMessage(message);
	}

	/**
	 * Adds the bubble, redraws once, then sends. Both callbacks change this same Message object,
	 * so notifyDataSetChanged is enough to show its new status.
	 */
	private void sendChatMessage(final Message message) {

		chatArrayAdapter.setNotifyOnChange(false);
		chatArrayAdapter.add(message);
		chatArrayAdapter.setNotifyOnChange(true);
		chatArrayAdapter.notifyDataSetChanged();

		final SendMessage sendMessage = new SendMessage(getContext());
		sendMessage.start(driver_campaign_id, message.message, message.attachedIds, new WebServiceHttpClientProtocol() {

			@Override
			public void successResult(WebServiceHttpClient sender, Object entityObject) {
				// The server's message id is kept on the bubble.
				message.id = ((MessageId)entityObject).message_id;
				message.status = "preparing";
				chatArrayAdapter.notifyDataSetChanged();
			}

			@Override
			public void errorResult(WebServiceHttpClient sender, int errorCode, String errorMessage) {
				toast(errorMessage);
				// The "error" status is what makes the bubble tappable for a resend.
				message.status = "error";
				chatArrayAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves what the adapter currently shows, including bubbles added by sendChatMessage.
		outState.putParcelableArrayList("storage", chatArrayAdapter.getItems());
		outState.putString("timestamp", timestamp);
		outState.putParcelable("uploadImageResponse", uploadImageResponse);
		outState.putBoolean("isUploadingPhoto", isUploadingPhoto);
		outState.putParcelable("mCameraPhotoUri", mCameraPhotoUri);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs for the attach button registered in onCreate and offers the gallery or the camera.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.upload_image_mode, menu);
	 }

	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case R.id.select_from_gallery:

			 Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			 startActivityForResult(photoPickerIntent, REQUEST_SELECT_IMAGE_FROM_GALLERY);
			 break;

		 case R.id.select_from_camera:
			 // The returned URI is where the camera writes the photo; onActivityResult reads it
			 // from here.
			 mCameraPhotoUri = goToCamera(this,REQUEST_SELECT_IMAGE_FROM_CAMERA);
			 break;   
		 } 
		 return true; 
	 }

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		 // Only the two picker requests with RESULT_OK start an upload; cancelled or other results
		 // go straight to super.
		 if ((requestCode == REQUEST_SELECT_IMAGE_FROM_CAMERA|| requestCode == REQUEST_SELECT_IMAGE_FROM_GALLERY) && resultCode == RESULT_OK) {
			 String photoPath ;
			 if (requestCode == REQUEST_SELECT_IMAGE_FROM_CAMERA) {
				 // The camera result path comes from the stored URI, and the gallery path is
				 // resolved from the returned data.
				 photoPath = mCameraPhotoUri.getPath();
			 } else {
				 photoPath = (FileUtils.getFilePathFromUriData(this,imageReturnedIntent.getData()));
			 }
			 isUploadingPhoto = true;
			 UploadPhotoService.uploadImageToWebApi(this, new String[]{photoPath}, -1);
			 // The receiver is registered right after the upload starts, so it gets that upload's
			 // error or completion.
			 receiver.register(this);
		 }
		 super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	 }
	 
	 AbstractUploadServiceReceiver receiver = new AbstractUploadServiceReceiver() {

			@Override
			public void onProgress(int uploadId, int progress) {
			}

			@Override
			public void onError(int uploadId, int serverResponseCode, String serverResponseMessage) {
				// The flag is cleared and the receiver unregistered, so sending is allowed again
				// without an attachment.
				isUploadingPhoto = false;
				receiver.unregister(getContext());
				alert("Загрузка завершилась с ошибкой: "+serverResponseMessage);
			}

			@Override
			public void onCompleted(int uploadId, EntityObject responseObj) {
				receiver.unregister(getContext());
				uploadImageResponse = (UploadImageResponse)responseObj;
				setFileCounter(uploadImageResponse.files.size());
				isUploadingPhoto = false;
				// This runs after isUploadingPhoto is cleared; otherwise sendChatMessage would
				// refuse and show the waiting toast. Any text typed so far goes out with the
				// photo.
				sendChatMessage();
			}
	    };
	    
	    /**
	     * Shows the count as plain text, for example "2", and hides the view when the count is
	     * zero or negative.
	     */
	    public void setFileCounter(int count)
	    {
	    	counterAttachment.setText(count+"");
	    	counterAttachment.setVisibility(count>0? View.VISIBLE : View.GONE);
	    }
}
