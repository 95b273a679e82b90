/*
 * Robolectric tests of the routing done by the IndexActivity splash, driven through AppTestCase's
 * launch and follow helpers. One test walks the privacy screen by clicks. The other writes the
 * stored state directly (the policy acceptance, then an AuthInfo saved twice) and checks which
 * activity each new launch reaches.
 */
package com.norrodor.adverdriver;

import android.widget.Button;
import android.widget.CheckedTextView;

import com.norrodor.adverdriver.activity.AuthActivity;
import com.norrodor.adverdriver.activity.CampaignTabActivity;
import com.norrodor.adverdriver.activity.ChangeProfileActivity;
import com.norrodor.adverdriver.activity.IndexActivity;
import com.norrodor.adverdriver.activity.PrivacyPolicyActivity;
import com.norrodor.adverdriver.datalayer.PrivacyPolicy;
import com.norrodor.adverdriver.datalayer.entity.AuthInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1 (start and route) and job 2 (accepting the privacy policy). */
public class StartTest extends AppTestCase {

    @Test
    public void firstStartShowsThePolicyAndAcceptingLeadsToSignIn() {
        PrivacyPolicyActivity policy = follow(launch(IndexActivity.class), PrivacyPolicyActivity.class);
        Button submit = (Button) policy.findViewById(R.id.submit);
        CheckedTextView box = (CheckedTextView) policy.findViewById(R.id.privacy_policy);
        assertFalse(submit.isEnabled());

        // Each click toggles the box, and the submit button's enabled state follows it. The third
        // click leaves the box checked, so the submit click below takes effect.
        box.performClick();
        assertTrue(submit.isEnabled());
        box.performClick();
        assertFalse(submit.isEnabled());
        box.performClick();
        submit.performClick();

        follow(policy, AuthActivity.class);
        // Moving on finishes the policy screen and stores the acceptance that later launches
        // check.
        assertTrue(policy.isFinishing());
        assertTrue(PrivacyPolicy.isPrivacyPolicyAccepted(policy));
    }

    @Test
    public void laterStartsRouteByTheStoredUser() {
        // With the policy accepted but no user stored, the splash goes straight to sign-in.
        PrivacyPolicy.accept(RuntimeEnvironment.getApplication());
        follow(launch(IndexActivity.class), AuthActivity.class);

        AuthInfo user = new AuthInfo();
        user.id = 5;
        user.auth_token = "token";
        user.save(RuntimeEnvironment.getApplication());
        follow(launch(IndexActivity.class), ChangeProfileActivity.class);

        // The same user with register_is_finished = 1 is now routed past ChangeProfileActivity to
        // the campaign tabs.
        user.register_is_finished = 1;
        user.save(RuntimeEnvironment.getApplication());
        follow(launch(IndexActivity.class), CampaignTabActivity.class);
    }
}
