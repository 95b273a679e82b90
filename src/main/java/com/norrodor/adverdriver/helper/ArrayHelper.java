/*
 * Copies an Intent's Parcelable array extra into a new array of tClass, or returns null when the
 * extra is absent.
 */
package com.norrodor.adverdriver.helper;

import android.content.Intent;
import android.os.Parcelable;

import java.lang.reflect.Array;

public class ArrayHelper {

    public static <T extends Parcelable> T[] getParcelableArrayExtra(Intent intent, String name, Class<T> tClass) {
        T[] parcelables = null;
        Parcelable[] src = intent.getParcelableArrayExtra(name);
        if (src != null) {
            // A typed array is built with reflection because the Parcelable[] from the Intent
            // cannot be cast to T[] directly.
            parcelables = (T[]) Array.newInstance(tClass, src.length);
            for (int i = 0; i < src.length; i++) {
                parcelables[i] = (T) src[i];
            }
        }
        return parcelables;
    }
}
