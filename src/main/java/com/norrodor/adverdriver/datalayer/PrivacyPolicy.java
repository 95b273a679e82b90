/*
 * Keeps one boolean in a private SharedPreferences file that records whether the privacy policy
 * was accepted, and moves the user from the current activity to the next screen. startApplication
 * picks the target from the stored user record: AuthActivity when no user exists,
 * ChangeProfileActivity when registration is unfinished, and CampaignTabActivity otherwise. Both
 * navigation methods finish the calling activity, so Back does not return to it.
 */
package com.norrodor.adverdriver.datalayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norrodor.adverdriver.activity.AuthActivity;
import com.norrodor.adverdriver.activity.CampaignTabActivity;
import com.norrodor.adverdriver.activity.ChangeProfileActivity;
import com.norrodor.adverdriver.activity.PrivacyPolicyActivity;

public class PrivacyPolicy {
    private static final String SHARED_PREF_PATH = "privacy_policy";

    /**
     * The key has the same string as the file name, but keys and file names are separate
     * namespaces, so the two do not interact.
     */
    private static final String SHARED_PREF_IS_POLICY_ACCEPTED = "privacy_policy";
    private static final int ACCESS_LVL = Context.MODE_PRIVATE;

    public static boolean isPrivacyPolicyAccepted(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_PATH, ACCESS_LVL);
        // Defaults to false when nothing is stored, so a fresh install counts as not accepted.
        return settings.getBoolean(SHARED_PREF_IS_POLICY_ACCEPTED, false);
    }

    public static void accept(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_PATH, ACCESS_LVL);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHARED_PREF_IS_POLICY_ACCEPTED, true);
        // apply writes to disk in the background, but the in-memory value is visible to
        // isPrivacyPolicyAccepted at once.
        editor.apply();
    }

    public static void startApplication(Activity activity) {
        // True only for a stored record with a positive id and a non-null token.
        boolean userExists = User.isExists(activity);

        if (userExists) {

            if (User.get(activity).isRegisterFinished()) {

                Intent intent = new Intent(activity, CampaignTabActivity.class);
                activity.startActivity(intent);

            } else {
                Intent intent = new Intent(activity, ChangeProfileActivity.class);
                activity.startActivity(intent);
            }

            // Shared by both registered-user branches, so neither leaves this activity on the back
            // stack.
            activity.finish();

        } else {
            Intent intent = new Intent(activity, AuthActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public static void startPrivacyPolicyActivity(Activity activity) {
        Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
