/*
 * Edits a driver's profile. When the stored auth info says registration is not finished, the same
 * screen completes registration instead. onCreate restores upload state from the saved bundle and
 * fills the year, type and city spinners; cities come from the local table or from a GetCity
 * request when that table is empty. It then shows current values and, if an upload was running,
 * re-attaches the upload receiver. A photo chosen from the gallery or camera goes to
 * UploadPhotoService, and uploadServiceReceiver reports its progress. isUploading is true only
 * while that receiver is registered. On submit the form is validated and sent as a ChangeProfile
 * request, and onActivityResult applies the response locally, then returns or moves on.
 */
package com.norrodor.adverdriver.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;
import com.norrodor.adverdriver.datalayer.entity.ChangeProfileResponse;
import com.norrodor.adverdriver.datalayer.entity.City;
import com.norrodor.adverdriver.datalayer.entity.DAOEntityObject;
import com.norrodor.adverdriver.datalayer.entity.EntityObject;
import com.norrodor.adverdriver.datalayer.entity.UserInfoChangeable;
import com.norrodor.adverdriver.datalayer.method.ChangeProfile;
import com.norrodor.adverdriver.datalayer.method.GetCity;
import com.norrodor.adverdriver.db.DatabaseManager;
import com.norrodor.adverdriver.helper.ArrayHelper;
import com.norrodor.adverdriver.helper.FileUtils;
import com.norrodor.adverdriver.helper.ServiceTools;
import com.norrodor.adverdriver.helper.Validator;
import com.norrodor.adverdriver.receiver.AbstractUploadServiceReceiver;
import com.norrodor.adverdriver.service.UploadPhotoService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ChangeProfileActivity extends AbstractActivity {
    EditText mPhone;
    EditText mFirstName;
    EditText mLastName;
    EditText mMiddleName;
    EditText mBrand;
    EditText mModel;
    EditText mNumber;
    EditText mColor;
    Spinner mCity;

    Spinner mYear;
    Spinner mType;
    
    Button mSubmit;
    Button mSelectPhoto;
    
    /**
     * Set in onActivityResult from the camera or gallery result. The path is handed to the upload
     * service, and the URI redisplays the photo after a restore. Both are kept in the saved
     * bundle.
     */
    String photoPath = null;
    Uri photoUri = null;
    
    /**
     * isUploading is set only by registerReceiver and cleared only by unregisterReceiver.
     * isUploaded is set by onCompleted and reset when a new upload starts.
     */
    boolean isUploading = false;
    boolean isUploaded = false;
    /**
     * The last percentage shown, saved so a recreated instance redraws the progress bar at the
     * same value.
     */
    int lastProgressValue = 0;

    ProgressBar progressBarUploadPhoto;
    TextView progressValue;

    /**
     * These request codes all differ so that onActivityResult can route each result to its branch.
     */
    private static final int REQUEST_SELECT_IMAGE_FROM_GALLERY = 201;
    private static final int REQUEST_SELECT_IMAGE_FROM_CAMERA = 202;

    private static final int API_CHANGE_PROFILE_REQUEST = 200;
    private static final int API_GET_CITY_REQUEST = 203;

    /**
     * Passed to the upload service. The receiver callbacks get an uploadId but do not compare it
     * with this value.
     */
    private static final int UPLOAD_PHOTO_ID = 1;

    /**
     * True while registration is unfinished. It switches back-button handling, how the form is
     * prefilled, which validation runs and where a successful submit leads.
     */
    boolean isRegisteringContinue = false;

    boolean isFirstOnResume = true;

    /**
     * Target URI returned by goToCamera. It is kept in the bundle because the camera result
     * arrives later, possibly in a new instance.
     */
    private Uri outputFileUri;
    ImageView uploadingImage;

    @Override
    public void onCreate(Bundle saveInstanse) {
        super.onCreate(saveInstanse);

        // State is restored before the views are built so that switchToUploadingState,
        // updateProgress and the photo preview below reflect it.
        if (saveInstanse != null) {
            isUploading = saveInstanse.getBoolean("isUploading");
            isUploaded = saveInstanse.getBoolean("isUploaded");
            photoPath = saveInstanse.getString("photoPath");

            String uriString = saveInstanse.getString("photoUri");
            // photoUri is stored as a string and parsed back. It stays null when no photo had been
            // chosen.
            if(uriString != null) photoUri = Uri.parse(uriString);
            outputFileUri = saveInstanse.getParcelable("outputFileUri");

            lastProgressValue = saveInstanse.getInt("lastProgressValue");
        }

        setContentView(R.layout.change_profile);

        // Labels get the extra-light face, while the buttons and editable fields get the light
        // face.
        changeTypeface(
            new int[] {
                    R.id.photoTV,
                    R.id.phoneTV,
                    R.id.firstNameTV,
                    R.id.middleNameTV,
                    R.id.lastNameTV,
            },
            AdverDriverApplication.Fonts.Exo2_0.EXTRA_LIGHT
        );
        changeTypeface(
            new int[] {
                    R.id.selectPhoto,
                    R.id.submit,
                    R.id.phone,
                    R.id.firstName,
                    R.id.lastName,
                    R.id.middleName,
            },
            AdverDriverApplication.Fonts.Exo2_0.LIGHT
            );
        mPhone  = (EditText) findViewById(R.id.phone);
        mFirstName  = (EditText) findViewById(R.id.firstName);
        mLastName  = (EditText) findViewById(R.id.lastName);
        mMiddleName  = (EditText) findViewById(R.id.middleName);
        mCity  = (Spinner) findViewById(R.id.city);

        mSubmit = (Button) findViewById(R.id.submit);
        mSelectPhoto = (Button) findViewById(R.id.selectPhoto);
        progressBarUploadPhoto = (ProgressBar) findViewById(R.id.progressBarUploadPhoto);
        progressValue = (TextView) findViewById(R.id.progressValue);
        uploadingImage = (ImageView) findViewById(R.id.uploadingImage);

        // Years run from the current year down to 1963 inclusive, newest first. If the current
        // year is Y, the spinner holds Y-1962 entries, and the first entry is the default
        // selection.
        ArrayList<String> years = new ArrayList<String>();
        int thisYear = new GregorianCalendar().get(Calendar.YEAR);
        for (int i = thisYear; i>=1963; i--) {
            years.add(Integer.toString(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            years
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYear = (Spinner) findViewById(R.id.year);
        mYear.setAdapter(adapter);
        mYear.setPrompt(getString(R.string.select_year));

        mType = (Spinner) findViewById(R.id.type);
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(this, R.array.auto_types, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mType.setAdapter(adapterType);
        mType.setPrompt(getString(R.string.select_type));

        // An empty local city table triggers a GetCity request. Its response comes back through
        // onActivityResult under API_GET_CITY_REQUEST, which stores the cities and builds the
        // dropdown. Otherwise the dropdown is built immediately from the table.
        List<City> cityL = getCities();
        if(cityL.size() == 0) {
            startMenuItemLoadingAnimation();
            startRequestWithDialog(GetCity.class, new Intent(), API_GET_CITY_REQUEST);
        }
        else{
            createCityDropDown();
        }

        mBrand = (EditText) findViewById(R.id.brand);
        mModel  = (EditText) findViewById(R.id.model);
        mNumber  = (EditText) findViewById(R.id.number);
        mColor  = (EditText) findViewById(R.id.color);

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                attemptChangeProfile();
            }
        });
        // The menu for this button is inflated in onCreateContextMenu and handled in
        // onContextItemSelected.
        this.registerOnClickContextMenu(mSelectPhoto);


        // The Done action on the last name field submits just like the button. Any other action
        // returns false, so default handling continues.
        mMiddleName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptChangeProfile();
                    handled = true;
                }
                return handled;
            }
        });

        // Registration state is read once here, and populateForm depends on it, so this must run
        // first.
        AuthInfo info = User.get(getContext());
        isRegisteringContinue = !info.isRegisterFinished();

        populateForm();
        switchToUploadingState(isUploading);
        updateProgress(lastProgressValue);
        // A finished upload from the previous instance is shown from photoUri. Otherwise the
        // preview is hidden and cleared.
        if(isUploaded){
            uploadingImage.setVisibility(View.VISIBLE);
            uploadingImage.setImageURI(photoUri);
        }else {
            uploadingImage.setVisibility(View.GONE);
            uploadingImage.setImageDrawable(null);
        }

        // The bundle is written before onDestroy unregisters, so a restored isUploading of true
        // means an upload was still in progress. If the service is no longer running, an
        // IllegalStateException is thrown. Otherwise the receiver is registered again, because the
        // old instance's receiver was removed in its onDestroy.
        synchronized(this) {
            if(isUploading) {
                if(!ServiceTools.isServiceRunning(UploadPhotoService.class, this.getContext())) {
                    throw new IllegalStateException(
                            "onCreate(); isUploading=TRUE; UploadPhoto service no running. \r\n" +
                                    "Last Progress value: " + lastProgressValue
                    );
                }
                registerReceiver();
            }
        }

        disableAutoFocusInRootScroolView();
    }

    /**
     * Rereads the city table sorted by name and builds an adapter of city names. With no cities it
     * does nothing, leaving the spinner as it was. Called from onCreate and after a city fetch is
     * stored.
     */
    public void createCityDropDown()
    {

        List<City> cityL = getCities();
        if (cityL.size() != 0 ) {
            ArrayList<String> CityList = new ArrayList<String>();

            for (City cityItem : cityL) {
                CityList.add(cityItem.name);
            }
            ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_spinner_item,
                    CityList
            );
            adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mCity.setAdapter(adapterCity);
        }
    }

    /**
     * Each openDatabase is paired with closeDatabase in the finally block. A fetch error shows an
     * alert tied to finishing the activity, and the method still returns the initial empty list,
     * never null.
     */
    public List<City> getCities(){
        List<City> cityList = new ArrayList<City>();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            try {
                cityList = City.fetchAll(City.class, database, null, null, "name ASC");
            } catch (Exception err) {
                this.alertWithFinishEvent(err.getMessage());
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return cityList;
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * During registration the task is moved to the background instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        if(isRegisteringContinue) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Safe to call when no upload is running, because unregisterReceiver does nothing while
     * isUploading is false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * During registration the phone is filled as real text. When editing, current values are set
     * only as hints, so the fields stay empty unless typed into; isValidFormForChange relies on
     * this to detect an untouched form. The registration number is locked when editing. The phone
     * field always ends up disabled, so collectForm never copies it and isValidForm skips the
     * phone check.
     */
    public void populateForm() {
        AuthInfo info = User.get(getContext());
        boolean hasPhone = !TextUtils.isEmpty(info.phone);
        if(hasPhone){
            if(isRegisteringContinue) {
                mPhone.setText(info.phone);
            }
            else {
                mPhone.setHint(info.phone);
            }
        }
        if(!isRegisteringContinue) {
            mNumber.setEnabled(false);
            if(!TextUtils.isEmpty(info.first_name))
                mFirstName.setHint(info.first_name);
            if(!TextUtils.isEmpty(info.last_name))
                mLastName.setHint(info.last_name);
            if(!TextUtils.isEmpty(info.middle_name))
                mMiddleName.setHint(info.middle_name);
            if(!TextUtils.isEmpty(info.brand))
                mBrand.setHint(info.brand);
            if(!TextUtils.isEmpty(info.model))
                mModel.setHint(info.model);
            if(!TextUtils.isEmpty(info.color))
                mColor.setHint(info.color);
        }

        mPhone.setEnabled(false);
    }

    private void attemptChangeProfile() {
        // During registration an uploaded photo is required first. While an upload runs the user
        // is told to wait; otherwise performClick opens the photo menu.
        if(isRegisteringContinue && !isUploaded) {
            if(isUploading) {
                toast("Ожидайте завершение загрузки фотографии на сервер");
            }
            else {
                toast("Загрузите фотографию для продолжения");
                mSelectPhoto.performClick();
            }
        }
        else {
            this.clearErrors();

            if(isRegisteringContinue){
                if(isValidForm())
                    apiChangeProfile(collectForm());
            }
            else {
                final short result = isValidFormForChange();
                // FORM_INVALID leads to no action, so the screen stays open for corrections.
                // ALL_FIELDS_EMPTY closes without a result.
                if(result == FORM_VALID){
                    apiChangeProfile(collectForm());
                }
                else if(result == ALL_FIELDS_EMPTY) {
                    finish(); // finishing without activity result [as cancel]
                }
            }
        }
    }

    /**
     * Only non-empty text fields are copied, and the phone only when its field is enabled, so
     * unset members keep UserInfoChangeable's defaults. For example, typing only a brand while
     * editing gives an object with brand set and the other text members unset. Spinner values are
     * added whenever isEmptySrinner reports them non-empty.
     */
    public UserInfoChangeable collectForm(){
        UserInfoChangeable userData = new UserInfoChangeable();

        if(mPhone.isEnabled()) {
            userData.phone = mPhone.getEditableText().toString();
        }
        if(!isEmpty(mFirstName)) {
            userData.first_name = mFirstName.getEditableText().toString();
        }
        if(!isEmpty(mLastName)) {
            userData.last_name = mLastName.getEditableText().toString();
        }
        if(!isEmpty(mMiddleName)) {
            userData.middle_name = mMiddleName.getEditableText().toString();
        }
        if(!isEmpty(mBrand)) {
            userData.brand = mBrand.getEditableText().toString();
        }
        if(!isEmpty(mModel)) {
            userData.model = mModel.getEditableText().toString();
        }
        if(!isEmpty(mNumber)) {
            userData.reg_number = mNumber.getEditableText().toString();
        }
        if(!isEmpty(mColor)) {
            userData.color = mColor.getEditableText().toString();
        }

        if(!isEmptySrinner(mCity)) {
            userData.city = mCity.getSelectedItem().toString();
        }
        if(!isEmptySrinner(mType)) {
            userData.type = mType.getSelectedItem().toString();
        }

        if(!isEmptySrinner(mYear)) {
            userData.year = mYear.getSelectedItem().toString();
        }
        return userData;
    }

    // stops at the first invalid field
    public boolean isValidForm() {
        // The validation order decides which single field gets reported: person fields first, then
        // car fields, then the three spinners.
        if(mPhone.isEnabled()) {
            if (!Validator.isValidPhone(this, mPhone)) {
                return false;
            }
        }
        if (!Validator.isValidName(this, mFirstName)) { return false; }
        if (!Validator.isValidName(this, mLastName)) { return false; }
        if (!Validator.isValidName(this, mMiddleName)) { return false; }
        if (!Validator.isValidName(this, mBrand)) { return false; }
        if (!Validator.isValidName(this, mModel)) { return false; }
        if (!Validator.isValidName(this, mColor)) { return false; }
        if (!Validator.isValidName(this, mNumber)) { return false; }
        if (!Validator.isValidSpinner(this, mYear)) { return false; }
        if (!Validator.isValidSpinner(this, mType)) { return false; }
        if (!Validator.isValidSpinner(this, mCity)) { return false; }

        return true;
    }

    /**
     * Three result codes from isValidFormForChange, compared by attemptChangeProfile.
     */
    final short ALL_FIELDS_EMPTY = -1;
    final short FORM_INVALID = 0;
    final short FORM_VALID = 1;
    
    /**
     * Returns ALL_FIELDS_EMPTY when nothing was entered. Otherwise it validates every non-empty
     * field, and because invalid |= evaluates each validator call, every bad field is checked
     * rather than only the first, unlike isValidForm.
     */
    public short isValidFormForChange() {
        boolean allEmpty =
                isEmpty(mPhone)
                && isEmpty(mFirstName)
                && isEmpty(mLastName)
                && isEmpty(mMiddleName)
                && isEmpty(mBrand)
                && isEmpty(mModel)
                && isEmpty(mColor)
                && isEmpty(mNumber)
                && isEmptySrinner(mYear)
                && isEmptySrinner(mType)
                && isEmptySrinner(mCity);

        if(allEmpty) {
            return ALL_FIELDS_EMPTY;
        }
        else {
            boolean invalid = false;
            if(!isEmpty(mPhone)) {
                invalid |= !Validator.isValidPhone(this, mPhone);
            }
            if(!isEmpty(mFirstName)) {
                invalid |= !Validator.isValidName(this, mFirstName);
            }
            if(!isEmpty(mLastName)) {
                invalid |= !Validator.isValidName(this, mLastName);
            }
            if(!isEmpty(mMiddleName)) {
                invalid |= !Validator.isValidName(this, mMiddleName);
            }
            if(!isEmpty(mBrand)) {
                invalid |= !Validator.isValidName(this, mBrand);
            }
            if(!isEmpty(mModel)) {
                invalid |= !Validator.isValidName(this, mModel);
            }
            if(!isEmpty(mColor)) {
                invalid |= !Validator.isValidName(this, mColor);
            }
            if(!isEmpty(mNumber)) {
                invalid |= !Validator.isValidName(this, mNumber);
            }
            if(!isEmptySrinner(mType)) {
                invalid |= !Validator.isValidSpinner(this, mType);
            }
            if(!isEmptySrinner(mCity)) {
                invalid |= !Validator.isValidSpinner(this, mCity);
            }
            if(!isEmptySrinner(mYear)) {
                invalid |= !Validator.isValidSpinner(this, mYear);
            }
            if(invalid) return FORM_INVALID;
            else return FORM_VALID;
        }
    }

    /**
     * Resets errors on the eight text fields only; the spinners are not touched here.
     */
    public void clearErrors(){
        mPhone.setError(null);
        mFirstName.setError(null);
        mLastName.setError(null);
        mMiddleName.setError(null);
        mBrand.setError(null);
        mModel.setError(null);
        mColor.setError(null);
        mNumber.setError(null);
    }

    /**
     * The form object travels as an intent extra. API_CHANGE_PROFILE_REQUEST routes the response
     * back to onActivityResult.
     */
    public void apiChangeProfile(UserInfoChangeable userData) {
        Intent data = new Intent();
        data.putExtra("userData", userData);
        startRequestWithDialog(ChangeProfile.class, data, API_CHANGE_PROFILE_REQUEST);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.upload_image_mode, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Gallery picks use ACTION_PICK on external images. The camera path keeps the URI returned
        // by goToCamera, because that is where the photo will be read from. Every item returns
        // true, marking the selection as consumed.
        switch (item.getItemId()) {
            case R.id.select_from_gallery:
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, REQUEST_SELECT_IMAGE_FROM_GALLERY);
                break;
            case R.id.select_from_camera:
                outputFileUri = goToCamera(this, REQUEST_SELECT_IMAGE_FROM_CAMERA);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; other result codes fall through with no action.
        if (resultCode == RESULT_OK){
            if(requestCode == API_CHANGE_PROFILE_REQUEST) {
                ChangeProfileResponse smsVerify = data.getParcelableExtra("response");
                // The form is collected again from the current views, because the response carries
                // no copy of the submitted data.
                UserInfoChangeable userData = collectForm();
                
                if(smsVerify != null) {
                    // A positive sms_verify_id starts VerifyCodeActivity with the response, the
                    // form's phone and the isChangePhone flag.
                    if (smsVerify.sms_verify_id > 0) {
                        Intent intent = new Intent(getContext(), VerifyCodeActivity.class);
                        intent.putExtra("smsVerify", smsVerify);
                        intent.putExtra("phone", userData.phone);
                        intent.putExtra("isChangePhone", true);
                        startActivity(intent);
                    }

                    // A photo returned in the response is written into the stored AuthInfo and
                    // saved.
                    if (smsVerify.photo != null) {
                        AuthInfo authInfo = User.get(getContext());

                        authInfo.photo = smsVerify.photo;
                        authInfo.save(getContext());
                    }
                }

                // The phone is nulled before the local User.update, so the form's phone value is
                // not passed into that update.
                userData.phone = null;
                User.update(this, userData);

                // When editing, RESULT_OK goes back to the caller. During registration
                // CampaignTabActivity is opened instead. Both paths finish this screen.
                if(!isRegisteringContinue){
                    setResult(RESULT_OK);
                    finish();
                }
                else{
                    startActivity(new Intent(this, CampaignTabActivity.class));
                    finish();
                }
                return;
            }

            // A camera photo is read from outputFileUri, which may have been restored from the
            // bundle. A gallery photo comes from the returned intent's data, converted to a file
            // path by FileUtils.
            if(requestCode == REQUEST_SELECT_IMAGE_FROM_CAMERA || requestCode == REQUEST_SELECT_IMAGE_FROM_GALLERY) {
                if(requestCode == REQUEST_SELECT_IMAGE_FROM_CAMERA){
                    photoUri = outputFileUri;
                    photoPath = photoUri.getPath();
                }
                else{
                    photoUri = data.getData();
                    photoPath = FileUtils.getFilePathFromUriData(this, photoUri);
                }
                startProcessUploadImage(photoPath);
                return;
            }

            // The city table is truncated and refilled with the fetched array, replacing rather
            // than merging, and then the dropdown is rebuilt from it.
            if (requestCode == API_GET_CITY_REQUEST) {
                this.clearMenuItemLoadingAnimation();
                City[] _citys = ArrayHelper.getParcelableArrayExtra(data, "response", City.class);
                SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
                DAOEntityObject.TRUNCATE(sqLiteDatabase, "city");
                City.insertAll(City.class, sqLiteDatabase, _citys);
                DatabaseManager.getInstance().closeDatabase();
                createCityDropDown();
                return;
            }
        }
    }

    /**
     * Builds a brand/product/device key joined by slashes and checks it for an exact match against
     * the fixed list.
     */
    public boolean hasImageCaptureBug() {
        // list of known devices that have the bug
        ArrayList<String> devices = new ArrayList<String>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");
        return devices.contains(Build.BRAND + "/" + Build.PRODUCT + "/"+ Build.DEVICE);
    }
    
    /**
     * Flags and UI are reset, and the receiver is registered before the service starts, so
     * broadcasts from the new upload already have a listener. Registering also sets isUploading.
     */
    protected void startProcessUploadImage(String photoPath){
        isUploaded = false;
        uploadingImage.setVisibility(View.GONE);
        resetProgress();
        registerReceiver();
        UploadPhotoService.changeProfilePhoto(this, photoPath, UPLOAD_PHOTO_ID);
        switchToUploadingState(true);
    }

    /**
     * Swaps the select button for the progress bar and percentage text. The parameter shadows the
     * field and does not change it.
     */
    protected void switchToUploadingState(boolean isUploading){
        mSelectPhoto.setVisibility(isUploading ? View.GONE : View.VISIBLE);
        progressBarUploadPhoto.setVisibility(isUploading ? View.VISIBLE : View.GONE);
        progressValue.setVisibility(isUploading ? View.VISIBLE : View.GONE);
    }

    /**
     * Formats the value as a percentage, for example 42 becomes "42%". It also records the value
     * for onSaveInstanceState.
     */
    protected void updateProgress(int progress) {
        progressBarUploadPhoto.setProgress(progress);
        progressValue.setText(String.format("%d%%", progress));
        lastProgressValue = progress;
    }

    protected void resetProgress(){
        updateProgress(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("photoPath", photoPath);
        outState.putBoolean("isUploading", isUploading);
        outState.putBoolean("isUploaded", isUploaded);
        outState.putInt("lastProgressValue", lastProgressValue);
        if(photoUri != null)
            outState.putString("photoUri", photoUri.toString());
        // The camera may outlive this instance; its result is read from this URI.
        outState.putParcelable("outputFileUri", outputFileUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * onProgress repeats what updateProgress does. onError and onCompleted both unregister,
     * restore the select button and zero the progress. Only onCompleted sets isUploaded, releases
     * the preview and shows a sampled bitmap decoded from photoPath. After an error isUploaded
     * stays false, so registration still asks for a photo.
     */
    AbstractUploadServiceReceiver uploadServiceReceiver = new AbstractUploadServiceReceiver() {
        @Override
        public void onProgress(int uploadId, int progress) {
            progressBarUploadPhoto.setProgress(progress);
            progressValue.setText(String.format("%d%%", progress));
            lastProgressValue = progress;
        }

        @Override
        public void onError(int uploadId, int serverResponseCode, String serverResponseMessage) {
            unregisterReceiver();
            switchToUploadingState(false);
            resetProgress();
            toast(serverResponseMessage);
        }

        @Override
        public void onCompleted(int uploadId, EntityObject uploadResponse) {
            isUploaded = true;
            unregisterReceiver();
            switchToUploadingState(false);
            resetProgress();

            uploadingImage.setVisibility(View.VISIBLE);
            releaseImageView(uploadingImage);
            uploadingImage.setImageBitmap(FileUtils.decodeSampledBitmap(ChangeProfileActivity.this.getContext(), photoPath));
        }
    };

    /**
     * Both methods lock on the activity, the same monitor as the block in onCreate. Because
     * unregistering is gated on isUploading, a second call from onDestroy after a completed or
     * failed upload does nothing.
     */
    synchronized void registerReceiver(){
        uploadServiceReceiver.register(this);
        isUploading = true;
    }

    synchronized void unregisterReceiver(){
        if(isUploading) {
            isUploading = false;
            uploadServiceReceiver.unregister(this);
        }
    }
}
