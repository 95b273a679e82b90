/*
 * Runs the VerifyPhone request unchanged except the action, which getMethod switches to
 * verify-Change-Phone.
 */
package com.norrodor.adverdriver.datalayer.method;

import android.content.Context;

public class VerifyChangePhone extends VerifyPhone {

    public VerifyChangePhone(Context context) {
        super(context);
    }

    @Override
    protected String getMethod() {
        return "verify-Change-Phone";
    }
}
