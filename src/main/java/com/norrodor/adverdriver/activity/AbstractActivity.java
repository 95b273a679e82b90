/*
 * Base class for the app's screens, adding shared behaviour on top of DataLayerActivity. An
 * API-error broadcast receiver is registered in onCreate and unregistered in onDestroy. While the
 * screen is active, an error sends the user straight to AuthActivity; otherwise the error is held
 * until onResume. It also runs the action-bar menu, including a refresh spinner whose on/off state
 * survives recreation through the saved Bundle. It provides alert and progress dialogs, view and
 * drawable teardown on destroy, and static helpers that launch camera and image-viewer intents.
 */
package com.norrodor.adverdriver.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.activity.DataLayerActivity;
import com.norrodor.adverdriver.datalayer.activity.LoadDialog;
import com.norrodor.adverdriver.datalayer.entity.DAOEntityObject;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.service.LocationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public abstract class AbstractActivity extends DataLayerActivity implements ShareActionProvider.OnShareTargetSelectedListener {
	public static final String ALERT_TITLE = "Pay Drive";

	/**
	 * Assigned in onCreateOptionsMenu and null until then, which is why the no-argument spinner
	 * helpers check getMenu() first.
	 */
	Menu mMenu;
	protected String className = null;

	/**
	 * Reads the code and message extras, so the broadcast must carry extras. When the screen is
	 * not active, the pair is stored and replayed by onResume.
	 */
	BroadcastReceiver errorApiReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int code = intent.getExtras().getInt("code");
			String message = intent.getExtras().getString("message");
			if (mActive) {
				goToAuthActivity(code, message);
			} else {
				receiveErrorCode = code;
				receiveErrorMessage = message;
			}
		}
	};
	/**
	 * Pending error from a broadcast received while inactive. onResume replays it only when both
	 * fields are set.
	 */
	Integer receiveErrorCode = null;
	String receiveErrorMessage = null;

	/**
	 * Set true in onResume and false in onStop, so a paused but still visible screen counts as
	 * active.
	 */
	boolean mActive = false;
	/**
	 * Saved in onSaveInstanceState and read back in onCreate. onCreateOptionsMenu uses it to
	 * restart the spinner on the rebuilt menu.
	 */
	boolean mIsMenuItemLoadingAnimation = false;

	@Override
	public void onCreate(Bundle saveInstanse) {
		// Registered before any subclass setup runs and kept for the whole lifetime, until
		// onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(errorApiReceiver, new IntentFilter(WebServiceHttpClient.BROADCAST_ERROR_NOTIFY_ACTION));
		super.onCreate(saveInstanse);
		// onKeyDown compares this class string form against LoadDialog's, so a subclass of
		// LoadDialog does not match.
		className =  this.getClass().toString();
		// Shows the up arrow. Its android.R.id.home click is turned into onBackPressed in
		// onOptionsItemSelected.
		if (isActionBarShowing()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		 if (saveInstanse!=null)
		    {
		        mIsMenuItemLoadingAnimation = saveInstanse.getBoolean("mIsMenuItemLoadingAnimation");
		    }
	}

	/**
	 * Makes the scroll view able to hold focus in touch mode. Touching it then pulls focus onto
	 * the scroll view itself. The listener returns false so the touch still scrolls normally. Does
	 * nothing when the layout has no rootScrollView.
	 */
	protected void disableAutoFocusInRootScroolView() {
		ScrollView rootScrollView = (ScrollView) findViewById(R.id.rootScrollView);
		if (rootScrollView != null) {
			rootScrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			rootScrollView.setFocusable(true);
			rootScrollView.setFocusableInTouchMode(true);
			rootScrollView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					v.requestFocusFromTouch();
					return false;
				}
			});
		}
	}

	@Override
	protected void onResume() {
		// Replays a deferred error before the screen is marked active.
		if (receiveErrorMessage != null && receiveErrorCode != null) {
			goToAuthActivity(receiveErrorCode, receiveErrorMessage);
		}
		mActive = true;
		super.onResume();
	}

	@Override
	protected void onStop() {
		mActive = false;
		super.onStop();
	}

	public Menu getMenu() {
		return mMenu;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored before inflation so that startMenuItemLoadingAnimation below can find the refresh
		// item through getMenu().
		mMenu = menu;

		if (isActionBarShowing()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.activity_actions, menu);
		}
		
		boolean bRez = super.onCreateOptionsMenu(menu);
		
		// Menu views are rebuilt after recreation, so the spinner is reattached here when the
		// restored flag says it was running.
		if(mIsMenuItemLoadingAnimation)
			startMenuItemLoadingAnimation();
		
		return bRez;
	}

	/**
	 * Starts the chosen share intent from this activity.
	 */
	public boolean onShareTargetSelected (ShareActionProvider source, Intent intent) {
		startActivity(intent);
		return false;
	}

	/**
	 * Wraps an ACTION_SEND intent in a chooser titled with the app name. The second setType
	 * replaces the first, so the shared type is text/plain.
	 */
	private Intent getDefaultIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_share_subject));
		intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_share_title));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_google_play_link));
		intent.setType("image/*");
		intent.setType("text/plain");
		return Intent.createChooser(intent, getString(R.string.app_name));
	}

	public void openShareDialog() {
		startActivity(getDefaultIntent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every id handled here; unknown ids take the superclass result.
		boolean r = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_refresh:
				refreshAction(item);
				break;
			case R.id.action_news:
				Intent intentOfNews = new Intent(this, NewsActivity.class);
				startActivity(intentOfNews);
				break;
			case R.id.action_profile:
				Intent intent = new Intent(this, ProfileActivity.class);
				startActivity(intent);
				break;
			case R.id.action_share:
				openShareDialog();
				break;
			default:
				r = super.onOptionsItemSelected(item);
				break;
		}

		return r;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Makes icons visible in the overflow menu via the hidden MenuBuilder API
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			// Matches the menu class by its simple name and calls the method by reflection. A
			// missing method is ignored, so the menu keeps its default look. Any other reflection
			// failure is rethrown unchecked.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				}
				catch (NoSuchMethodException e) {
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Hook for the refresh action. The base version does nothing, so the item is inert unless a
	 * subclass overrides this.
	 */
	protected void refreshAction(MenuItem menuItem) {

	}

	/**
	 * Acts only on an item that exists and is visible. On HONEYCOMB and later, except the two
	 * excluded API levels, it also calls invalidateOptionsMenu so the action bar redraws.
	 */
	protected void hideActionElement(Menu menu, int res) {
		MenuItem menuItem = menu.findItem(res);
		if (menuItem != null && menuItem.isVisible()) {
			menuItem.setVisible(false);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
					&& android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN) {
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Expects the root of R.layout.action_refresh to be an ImageView; the cast fails otherwise.
	 * The rotation repeats forever until clearMenuItemLoadingAnimation clears it.
	 */
	protected ImageView getAnimateRefreshIcon() {
		LayoutInflater inflater = (LayoutInflater)getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageView iv = (ImageView)inflater.inflate(R.layout.action_refresh, null);
		Animation rotation = AnimationUtils.loadAnimation(getApplication(), R.anim.rotate);
		rotation.setRepeatCount(Animation.INFINITE);
		iv.startAnimation(rotation);
		return iv;
	}

	/**
	 * When no menu exists yet, returns without setting the flag, so no spinner appears later in
	 * onCreateOptionsMenu.
	 */
	protected void startMenuItemLoadingAnimation() {
		if(getMenu() != null)
			startMenuItemLoadingAnimation(getMenu().findItem(R.id.action_refresh));
	}
	protected void clearMenuItemLoadingAnimation() {
		if(getMenu() != null)
			clearMenuItemLoadingAnimation(getMenu().findItem(R.id.action_refresh));
	}

	/**
	 * Sets the flag first so the state is saved even if the menu is rebuilt. Each call installs a
	 * fresh spinning ImageView as the item's action view.
	 */
	protected void startMenuItemLoadingAnimation(MenuItem menuItem) {
		mIsMenuItemLoadingAnimation = true;
		MenuItemCompat.setActionView(menuItem, getAnimateRefreshIcon());
	}
	
	/**
	 * Clears the flag even when no action view is attached. The animation is stopped before the
	 * view is detached.
	 */
	protected void clearMenuItemLoadingAnimation(MenuItem menuItem) {
		mIsMenuItemLoadingAnimation = false;
		if(MenuItemCompat.getActionView(menuItem) != null) {
			MenuItemCompat.getActionView(menuItem).clearAnimation();
			MenuItemCompat.setActionView(menuItem, null);
		}
	}

	protected void setTitle(String title) {
		if (isActionBarShowing())
			getSupportActionBar().setTitle(title);
	}

	/**
	 * False when there is no support action bar or it is hidden; title and menu changes are then
	 * skipped.
	 */
	public boolean isActionBarShowing() {
		return getSupportActionBar() != null && getSupportActionBar().isShowing();
	}

	/**
	 * Passing 0, 0 to overridePendingTransition after finish() suppresses the exit animation.
	 */
	public void finish(boolean withAnimation){
		finish();

		if(!withAnimation)
			overridePendingTransition(0, 0);
	}

	protected void setKeepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	protected void setKeepScreenOff() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	protected void exitApplication() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
				Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("withExit", true);
	}

	private boolean isBaseActivity(Class<?> base) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(10);
		return runningTaskInfo.get(0).baseActivity.getClassName().equals(base.getName());
	}

	/**
	 * Compares by the class string form, so a subclass of the given class does not match.
	 */
	private boolean isClass(Class<?> loginActivityClass) {
		return getClass().toString().equals(loginActivityClass.toString());
	}

	/**
	 * Every alert overload funnels into the seven-argument version; null arguments there select
	 * the default title and labels.
	 */
	public void alert(String message) {
		alert(null, message, null, null, null, null, true);
	}

	public void alert(String message, final DialogInterface.OnClickListener onClickListener) {
		alert(null, message, null, onClickListener, null, null, true);
	}


	/**
	 * Not cancelable, so the only way out is the positive button, which dismisses the dialog and
	 * finishes the activity.
	 */
	public void alertWithFinishEvent(String message) {
		alert(null, message, null, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}, null, null, false);

	}
	/**
	 * Both buttons get fixed labels and the dialog cannot be cancelled, so the user must pick one
	 * of the two.
	 */
	public void alertAfterErrorRequest(String message,DialogInterface.OnClickListener onClickListenerPositiveButton,
			final DialogInterface.OnClickListener onClickListenerNegativeButton)
	{
		alert(null, message, "Повторить?", onClickListenerPositiveButton, "Выйти", onClickListenerNegativeButton,false);
	}
	/**
	 * No positive listener is passed, so the positive button only dismisses the dialog.
	 */
	public void alertAfterErrorRequest(String message,final DialogInterface.OnClickListener onClickListenerNegativeButton)
	{
		alert(null, message, null, null, "Выйти", onClickListenerNegativeButton,false);
	}
	public void alert(final String message, final DialogInterface.OnClickListener onClickListener, boolean isCancelable) {
		alert(null, message, null, onClickListener, null, null, isCancelable);
	}

	public void alert(String message, DialogInterface.OnClickListener onClickListenerPositiveButton,
			final DialogInterface.OnClickListener onClickListenerNegativeButton, boolean isCancelable) {
		alert(null, message, null, onClickListenerPositiveButton, null, onClickListenerNegativeButton, isCancelable);
	}

	/**
	 * The message is parsed as HTML; for example "<b>x</b>" shows x in bold, and a null message
	 * becomes empty text. The positive button always appears. The negative button appears only
	 * when its listener is non-null, so a label alone adds no button.
	 */
	public void alert(String title, final String message, String positiveLabel, final DialogInterface.OnClickListener onClickListenerPositiveButton,
			String negativeLabel, final DialogInterface.OnClickListener onClickListenerNegativeButton, boolean isCancelable) {
		if (title == null)
			title = ALERT_TITLE;

		if (positiveLabel == null)
			positiveLabel = "Ок";

		if (negativeLabel == null)
			negativeLabel = "Отмена";

		String s = (message == null) ? "" : message;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(Html.fromHtml(s));
		builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses the dialog first, then calls the optional listener with the original
				// which value.
				dialog.dismiss();
				if (onClickListenerPositiveButton != null) {
					onClickListenerPositiveButton.onClick(dialog, which);
				}
			}
		});

		if (onClickListenerNegativeButton != null) {
			builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onClickListenerNegativeButton.onClick(dialog, which);
				}
			});
		}

		// Back press or an outside touch is treated like the negative button.
		if (isCancelable) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					// Reports which as 0, not DialogInterface.BUTTON_NEGATIVE (-2), so a shared
					// listener cannot use which to tell a cancel from a button press.
					if(onClickListenerNegativeButton != null)
						onClickListenerNegativeButton.onClick(dialog, 0);
				}
			});
		}

		builder.setCancelable(isCancelable);
		// Skips showing while the activity is finishing, when its window may already be gone.
		if (!isFinishing()) {
			builder.show();
		}

	}

	public void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Scans every network and stops at the first connected WIFI or MOBILE one. Any other type is
	 * ignored, and the result is false if the connectivity service is unavailable.
	 */
	public boolean hasInternetConnection() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);


		if (cm!=null)
        {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo!=null)
             {
                for (NetworkInfo ni : netInfo)
                {
                   if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                   {
                       if (ni.isConnected())
                       {
                    	   result = true;
                    	   Log.d(toString(), "test: wifi conncetion found");
                    	   break;
                       }
                   }
                   else if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                   {
                          if (ni.isConnected())
                          {
                        	  result = true;
                        	  Log.d(toString(), "test: mobile connection found");
                        	  break;
                          }
                    }
                }            
             }

         }
		return result;
	}

	/**
	 * Returns the activity itself; alert uses it as the dialog's context.
	 */
	public Context getContext()
	{
		return this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Inside LoadDialog, every key returns false without the menu-key handling or the
		// superclass handler.
		if (className.equals(LoadDialog.class.toString()))
		{
			result = false;
			return result;
		}
		switch (keyCode) {
		// The hardware menu key opens the options menu and counts as handled.
		case KeyEvent.KEYCODE_MENU:
			openOptionsMenu();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pairs with the read in onCreate so the spinner state survives recreation.
		outState.putBoolean("mIsMenuItemLoadingAnimation", mIsMenuItemLoadingAnimation);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Dismisses the shared progress dialog before the window is torn down.
		progressDismiss();
		super.onDestroy();

		// Only views under R.id.root are cleaned, so layouts without that id skip the cleanup.
		View view = findViewById(R.id.root);
		if (view != null) {
			unbindDrawables(view);
		}
		// Matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(errorApiReceiver);

		System.gc();
	}

	/**
	 * Depth-first: backgrounds lose their callback and children are visited before removeAllViews.
	 * AdapterView subclasses throw UnsupportedOperationException from removeAllViews; that
	 * exception is caught and logged. ImageViews are released without recycling their bitmaps.
	 */
	protected void unbindDrawables(View view) {
		final Drawable background = view.getBackground();
		if (null != background) {
			background.setCallback(null);
		}

		if (view instanceof ViewGroup) {// points to parent View
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (UnsupportedOperationException ex) {
				ex.printStackTrace();
			}
		}

		if (view instanceof ImageView) {
			ImageView refImageView = (ImageView) view;
			releaseImageViewWithBitMap(refImageView);
		}
	}

	/**
	 * Detaches the drawable and clears both image and background. Unlike releaseImageView, it
	 * never calls recycle(), so a bitmap shared with other views stays usable.
	 */
	protected void releaseImageViewWithBitMap(ImageView refImageView) {
		if (null != refImageView) {

			Drawable drawable = refImageView.getDrawable();
			if (null != drawable) {
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if (null != bitmap && !bitmap.isRecycled()) {
					}
				}
				drawable.setCallback(null);
			}
			refImageView.setImageDrawable(null);
			refImageView.setBackgroundDrawable(null);
		}
	}

	/**
	 * Recycles a still-live bitmap. Any other view sharing that bitmap can no longer draw it, so
	 * use this only when the view owns its bitmap.
	 */
	protected void releaseImageView(ImageView refImageView) {
		if (null != refImageView) {
			Drawable drawable = refImageView.getDrawable();
			if (null != drawable) {
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if (null != bitmap && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
				drawable.setCallback(null);
			}
			refImageView.setImageDrawable(null);
			refImageView.setBackgroundDrawable(null);
		}
	}

	/**
	 * On API 17 and later, adds 5dp of left padding converted to pixels and rounded. For example,
	 * density 2.0 gives 5 × 2 + 0.5 = 10.5, which truncates to 10px.
	 */
	protected void fixCustomCheckBoxPadding(CheckBox checkBox) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			final float scale = getResources().getDisplayMetrics().density;
			checkBox.setPadding(
					checkBox.getPaddingLeft() + (int)(5.0f * scale + 0.5f),
					checkBox.getPaddingTop(),
					checkBox.getPaddingRight(),
					checkBox.getPaddingBottom());
		}
	}


	/**
	 * The single progress dialog shared by all progress calls. Access is guarded by synchronizing
	 * on the activity.
	 */
	ProgressDialog _dialog = null;
	public void progress(String message) {
		progress(message, false, null);
	}
	public void progress(String message, boolean cancelable) {
		progress(message, cancelable, null);
	}
	public void progress(String message, DialogInterface.OnCancelListener cancelListener) {
		progress(message, true, cancelListener);
	}
	/**
	 * Reuses an existing dialog. Each call replaces its message, its cancelable flag and its
	 * cancel listener (a null listener clears it), then shows it.
	 */
	public void progress(String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		synchronized(this) {
			if(_dialog == null)
				_dialog = new ProgressDialog(this);
			_dialog.setIndeterminate(true);
			_dialog.setCancelable(cancelable);
			_dialog.setMessage(message);

			_dialog.setOnCancelListener(cancelListener);
			_dialog.show();
		}
	}
	/**
	 * Nulls the reference so the next progress call builds a new dialog.
	 */
	public void progressDismiss() {
		synchronized(this) {
			if(_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An error result from LoadDialog is expected to come with a non-null data intent holding
		// a "message" extra, which is shown as an alert.
		if (resultCode == LoadDialog.RESULT_ERROR) {
			alert(data.getStringExtra("message"));
		}
	}



	/**
	 * Copies into an array created with the component type tClass, because the Parcelable[]
	 * returned by the intent cannot be cast to T[] directly. Returns null when the key is absent.
	 * An element of another type raises ArrayStoreException on assignment.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	static <T extends Parcelable> T[] getParcelableArray(Intent intent, String key, Class<T> tClass) {
		Parcelable[] allParcelables = intent.getParcelableArrayExtra(key);
		T[] allT = allParcelables == null ? null : (T[]) Array.newInstance(tClass, allParcelables.length);
		if (allParcelables != null) {
			for (int i = 0; i < allParcelables.length; i++)
				allT[i] = (T) allParcelables[i];
		}
		return allT;
	}

	/**
	 * Ids that are missing or do not resolve to a TextView are skipped. Buttons and EditTexts are
	 * TextView subclasses, so they are included.
	 */
	protected void changeTypeface(int[] array, Typeface typeface) {
		for (int id : array) {
			View view = findViewById(id);
			if (view instanceof TextView) {
				((TextView) view).setTypeface(typeface);
			}
		}
	}



	/**
	 * Only zero-length text counts as empty; " " is not empty.
	 */
	public static boolean isEmpty(TextView textView) {
		String str = textView.getText().toString();
		return (str == null || str.length() == 0);    
	}	
	
	/**
	 * Requires a selected item and tests the length of its toString() text.
	 */
	public static boolean isEmptySrinner(Spinner spinner){
		String str = spinner.getSelectedItem().toString();
		return (str == null || str.length() == 0);
	}

	protected void registerOnClickContextMenu(View v) {
		v.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showContextMenu(v);
					}
				});
	}
	protected void registerOnClickContextMenu(int id) {
		View v = findViewById(id);
		registerOnClickContextMenu(v);
	}
	/**
	 * Registers the view only for the duration of this opening, so a long press does not show the
	 * menu later. The subclass's onCreateContextMenu supplies the items.
	 */
	protected void showContextMenu(View v) {
		registerForContextMenu(v);
		openContextMenu(v);
		unregisterForContextMenu(v);
	}

	/**
	 * Stops only LocationService.
	 */
	public void stopServices(){
		Intent intent = new Intent(this,LocationService.class);
		this.stopService(intent);
	}

	/**
	 * Truncates the listed tables through the shared DatabaseManager, closing the database
	 * afterwards so each open is paired with a close.
	 */
	public void clearSQLData(){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		DAOEntityObject.TRUNCATE(db, "campaign");
		DAOEntityObject.TRUNCATE(db, "chat_message");
		DAOEntityObject.TRUNCATE(db, "route_point");
		DAOEntityObject.TRUNCATE(db, "session");
		DAOEntityObject.TRUNCATE(db, "chat_counter");
		DAOEntityObject.TRUNCATE(db, "city");
		
		DatabaseManager.getInstance().closeDatabase();
	}
	/**
	 * Order: clear shared preferences, wipe the tables, stop the service, then start AuthActivity.
	 * NEW_TASK with CLEAR_TASK empties the existing task, so Back cannot return to these screens.
	 * The extras are added only when non-null.
	 */
	public void goToAuthActivity(Integer code, String message) {
		User.clearSharedPref(this);
		clearSQLData();
		stopServices();
		Intent intent = new Intent(this, AuthActivity.class);
		if (code != null) {
			intent.putExtra("code", code.intValue());
		}
		if (message != null) {
			intent.putExtra("message", message);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	public void goToAuthActivity() {
		goToAuthActivity(null, null);
	}
	/**
	 * Returns the file Uri the camera is told to write to. The caller must keep it to find the
	 * photo in onActivityResult.
	 */
	public static Uri goToCamera(Activity context, int requestCode) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = createPhotoUri();
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		context.startActivityForResult(cameraIntent, requestCode);
		return uri;
	}
	
	/**
	 * A local path is opened directly in an image viewer. A remote URL is first downloaded into
	 * the cache directory, using the external cache when storage is mounted, and the copy is
	 * opened. Either way the returned Uri is the parsed original path.
	 */
	public static Uri goToGallery(Activity context,String pathToPhoto,int requestCode,boolean isRemote)
	{
		Log.v("URL", pathToPhoto);
		Uri uri=Uri.parse(pathToPhoto);
		if(!isRemote)
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+pathToPhoto), "image/*"); 
			context.startActivityForResult(intent, requestCode);
		}
		else {
			// The last path segment becomes the local file name, so two URLs ending in the same
			// name overwrite each other.
			String nameImage=uri.getLastPathSegment().toString();
			String campaignPath=context.getCacheDir().getAbsolutePath();
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				campaignPath=context.getExternalCacheDir().getAbsolutePath();
			// The trailing separator lets the image name be appended directly below.
			campaignPath+=File.separator+"2131099709"+File.separator+"Campaign"+File.separator;
			try
	        {
	          // The download runs on the calling thread. Any failure, including the network or
	          // file write, ends in the catch block's toast.
	          URL url = new URL(pathToPhoto);
	          InputStream is = url.openStream();
	          byte[] buffer = new byte[1500];
	          // Write to disk
	          (new File(campaignPath)).mkdirs();
	          OutputStream os = new FileOutputStream(campaignPath+nameImage);
	          try
	          {
	        	 
	        	  int bytesRead;
	              // read returns -1 at end of stream. The loop copies the data in chunks of up to
	              // 1500 bytes.
	              while ((bytesRead = is.read(buffer, 0, buffer.length)) >= 0)
	              {
	                os.write(buffer, 0, bytesRead);
	              }
	              // The viewer is started only after the full copy, inside the try, so the streams
	              // are closed by finally after the launch.
	              Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://"+campaignPath+nameImage), "image/*"); 
					context.startActivityForResult(intent, requestCode);
	          }
	          finally
	          {
	            os.close();
	            is.close();
	          }
	        }
	        catch (Exception e)
	        {
	        	Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
	        }
		}
		return uri;
	}
	/**
	 * Uses a folder named ALERT_TITLE on external storage; mkdirs does nothing if it already
	 * exists.
	 */
	private static Uri createPhotoUri () {
		File photo = new File(Environment.getExternalStorageDirectory() +
				File.separator + ALERT_TITLE +
				File.separator);
		photo.mkdirs();
		String photoName = getUniqueImageFilename();
		File sdImageMainDirectory = new File(photo, photoName);
		return Uri.fromFile(sdImageMainDirectory);
	}
	/**
	 * Millisecond timestamp name; for example, 1234 ms gives "img_1234.jpg". Two calls in the same
	 * millisecond produce the same name.
	 */
	private static String getUniqueImageFilename () {
		return "img_" + System.currentTimeMillis() + ".jpg";
	}
	protected InputMethodManager getInputMethodManagerService()
	{
		return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	protected void requestFocus(EditText editText) {
		if(getCurrentFocus() != null) {
			editText.requestFocus();
		} else {
			editText.requestFocus();
		}
	}
}
