/*
 * Runs Robolectric tests of signing in by phone and SMS code, the profile form and the profile
 * screen against the test server from AppTestCase. signIn returns whichever activity the app lands
 * on, and User.get reads the AuthInfo the app stored. Form and camera tests recreate the screen
 * mid-flow and run the started upload service by hand, as Android would.
 */
package com.norrodor.adverdriver;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.norrodor.adverdriver.activity.AuthActivity;
import com.norrodor.adverdriver.activity.CampaignTabActivity;
import com.norrodor.adverdriver.activity.ChangeProfileActivity;
import com.norrodor.adverdriver.activity.ProfileActivity;
import com.norrodor.adverdriver.activity.VerifyCodeActivity;
import com.norrodor.adverdriver.datalayer.User;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 6: sign-in, the SMS code, the profile form and the profile screen. */
public class SignInAndProfileTest extends AppTestCase {

    /**
     * Every test signs in or registers with this phone, and the server's user id and SMS code are
     * looked up by it.
     */
    static final String PHONE = "+79001234567";

    @Test
    public void aNewUserSignsInByCodeAndLandsOnTheProfileForm() {
        // A user new to the server lands on the profile form, stored with register_is_finished 0.
        assertTrue(signIn(PHONE) instanceof ChangeProfileActivity);
        AuthInfo user = User.get(RuntimeEnvironment.getApplication());
        assertEquals(server.userIdByPhone(PHONE), user.id);
        assertEquals(0, user.register_is_finished);
    }

    @Test
    public void badPhonesAndCodesAreRefused() {
        AuthActivity auth = launch(AuthActivity.class);
        EditText phone = (EditText) auth.findViewById(R.id.phone);
        // An empty phone is refused with its own error before any length check.
        auth.findViewById(R.id.submit).performClick();
        assertEquals(auth.getString(R.string.error_empty_phone), String.valueOf(phone.getError()));
        // A number one digit short is refused with the minimum-length message formatted with 11,
        // and no activity starts.
        phone.setText("+7900123456");
        auth.findViewById(R.id.submit).performClick();
        assertEquals(String.format(auth.getString(R.string.error_min_len_phone), 11), String.valueOf(phone.getError()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        phone.setText(PHONE);
        auth.findViewById(R.id.submit).performClick();
        // A valid phone leads, once the request completes, to the code screen.
        VerifyCodeActivity verify = follow(follow(auth), VerifyCodeActivity.class);
        EditText code = (EditText) verify.findViewById(R.id.verifyCode);
        verify.findViewById(R.id.submit).performClick();
        assertEquals(verify.getString(R.string.error_empty_verify_code), String.valueOf(code.getError()));
        code.setText("123");
        verify.findViewById(R.id.submit).performClick();
        // A three-digit code is refused with the message formatted with 4.
        assertEquals(String.format(verify.getString(R.string.error_verify_code_length), 4), String.valueOf(code.getError()));

        String right = server.lastSmsCode(PHONE);
        // Picks a wrong code that surely differs from the one sent: "1111" if the real code is
        // "0000", otherwise "0000".
        code.setText(right.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.submit).performClick();
        follow(verify);
        // The server's refusal shows as an alert with error code 4, and no user is stored.
        assertTrue(alertMessage(), alertMessage().startsWith("[CODE: 4]"));
        assertNull(User.get(verify));
    }

    @Test
    public void theProfileFormLoadsCitiesUploadsAPhotoWithProgressAndSubmits() throws Exception {
        ChangeProfileActivity form = (ChangeProfileActivity) signIn(PHONE);
        follow(form);
        Spinner city = (Spinner) form.findViewById(R.id.city);
        // More than one city means the list came from the server.
        assertTrue(city.getCount() > 1);

        form.findViewById(R.id.submit).performClick();
        // Submitting without a photo is refused by a toast before any field is checked.
        assertEquals("Загрузите фотографию для продолжения", ShadowToast.getTextOfLatestToast());

        // Collected before the upload so every progress value is seen; the last must be 100.
        List<Integer> progress = uploadProgress(form);
        uploadProfilePhoto(form);
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // The stored photo link points at the test server, so the upload's answer was saved.
        assertTrue(User.get(form).photo.mini.startsWith(server.baseUrl()));

        fillProfile(form);
        // A one-letter middle name is refused with the message formatted with 2.
        type(form, R.id.middleName, "С");
        form.findViewById(R.id.submit).performClick();
        assertEquals(String.format(form.getString(R.string.error_less_length), 2), String.valueOf(((EditText) form.findViewById(R.id.middleName)).getError()));

        type(form, R.id.middleName, "Сергеевич");
        form.findViewById(R.id.submit).performClick();
        follow(form);
        // A good form leads to the campaign tabs and stores the user as finished, with the chosen
        // city and last name.
        follow(form, CampaignTabActivity.class);
        AuthInfo user = User.get(form);
        assertEquals(1, user.register_is_finished);
        assertEquals(city.getSelectedItem().toString(), user.city);
        assertEquals("Петров", user.last_name);
    }

    @Test
    public void aPhotoTakenWhileTheFormWasRecreatedIsUploaded() throws Exception {
        ChangeProfileActivity first = (ChangeProfileActivity) signIn(PHONE);
        follow(first);
        // A second form built from the same intent, which the test recreates below.
        ActivityController<ChangeProfileActivity> screen = Robolectric.buildActivity(ChangeProfileActivity.class, first.getIntent()).setup();
        screen.get().onContextItemSelected(new RoboMenuItem(R.id.select_from_camera));
        Intent camera = nextStarted();
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(photoFile("shot.jpg").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        final ChangeProfileActivity form = screen.recreate().get(); // the system recreates the form while the camera is in front
        shadowOf(form).receiveResult(camera, ChangeProfileActivity.RESULT_OK, null);
        runStartedService();
        // The upload counts as finished once the uploaded image view is shown.
        waitFor("the upload to finish", () -> form.findViewById(R.id.uploadingImage).isShown());
    }

    @Test
    public void theProfileShowsTheStoredUserRefreshesFromTheServerAndOpensEdit() {
        signIn(PHONE);
        AuthInfo stale = User.get(RuntimeEnvironment.getApplication());
        stale.last_name = "Старая";
        // A stale name saved locally shows the profile reads the store first.
        stale.save(RuntimeEnvironment.getApplication());

        ProfileActivity profile = launch(ProfileActivity.class);
        assertEquals("ID: " + stale.id, text(profile, R.id.identifierLabel));
        assertTrue(text(profile, R.id.fioLabel).startsWith("Старая"));
        assertEquals(PHONE, text(profile, R.id.phoneLabel));

        shadowOf(profile).clickMenuItem(R.id.action_refresh);
        follow(profile);
        // The refresh replaces the stored name with the server's record, which has none for this
        // user yet.
        assertTrue(text(profile, R.id.fioLabel).startsWith("null"));
        // The refresh keeps the auth token the app already had.
        assertEquals(stale.auth_token, User.get(profile).auth_token);

        profile.findViewById(R.id.edit).performClick();
        follow(profile, ChangeProfileActivity.class);
    }

    @Test
    public void aSignedInUserWhoseCodeIsVerifiedAgainLandsOnTheCampaignTabs() throws Exception {
        register(PHONE);
        // Clearing the stored user signs out on the device only, so the server still knows the
        // finished profile.
        User.clearSharedPref(RuntimeEnvironment.getApplication());
        // Signing in again by code skips the form and goes straight to the campaign tabs.
        assertTrue(signIn(PHONE) instanceof CampaignTabActivity);
        assertEquals(1, User.get(RuntimeEnvironment.getApplication()).register_is_finished);
    }
}
