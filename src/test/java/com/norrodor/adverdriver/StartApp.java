/*
 * Runs the start path from a plain main method by handing the nested Device test to JUnitCore, so
 * that RobolectricTestRunner sets up the Android runtime around it. The shared backend is started
 * before the run. Afterwards each failure's trace is printed, and the process exits with 0 only
 * when the test passed.
 */
package com.norrodor.adverdriver;

import android.app.Activity;
import android.content.Intent;

import com.norrodor.adverdriver.activity.IndexActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The start example (README "Start"): starts the backend replacement, then launches the app under
 * Robolectric as a device does (the Application, then the launcher activity), lets the splash run
 * and prints the screen it leads to with its visible texts.
 */
public class StartApp {

    public static void main(String[] args) {
        BackendServer.shared();
        org.junit.runner.Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void start() {
            AppTestCase.prepareHost();
            // The package manager resolves this intent for the app's own package, as a home
            // launcher would, so it names the manifest's launcher activity.
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity splash = AppTestCase.launch(IndexActivity.class, launcher);
            System.out.println("Launched " + splash.getClass().getSimpleName() + ": " + AppTestCase.visibleTexts(splash));
            Activity screen = AppTestCase.follow(splash);
            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
            for (String text : AppTestCase.visibleTexts(screen))
                System.out.println("  " + text);
        }
    }
}
