/*
 * Describes the result of an image upload: a map from integer keys to file path strings, plus a
 * list of Error objects. Both collections are parcelled through helper methods of the base class.
 * The two getters flatten the map into parallel arrays of keys and values.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadImageResponse extends EntityObject
{
    public HashMap<Integer, String> files;
    public ArrayList<Error> errors;
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        writeHashMap(dest, files);
        writeParcelableArrayList(dest, errors, Error.class);
    }

    @Override
    protected void readFromParcel(Parcel source)
    {
        files = readHashMap(source, Integer.class, String.class);
        errors = readParcelableArrayList(source, Error.class);
    }

    public static Parcelable.Creator<UploadImageResponse> CREATOR = new Parcelable.Creator<UploadImageResponse>()
    {
        public UploadImageResponse createFromParcel(Parcel in)
        {
            return new UploadImageResponse(in);
        }

        public UploadImageResponse[] newArray(int size)
        {
            return new UploadImageResponse[size];
        }
    };

    /**
     * Starts with empty collections so the getters work on a fresh instance. The Parcel
     * constructor does not set these fields here.
     */
    public UploadImageResponse()
    {
        files = new HashMap<>(0);
        errors = new ArrayList<>(0);
    }

    public UploadImageResponse(Parcel source)
    {
        super(source);
    }

    /**
     * The order follows HashMap key iteration. That order is unspecified, but it is the same for
     * both getters while the map is unchanged, so element i here matches element i of
     * getAttachedPhotoPathArray.
     */
    public int[] getAttachedPhotoIdArray()
    {
        int[] result = new int[files.size()];
        int index = 0;
        // Each Integer key is unboxed to an int, so a null key would throw a NullPointerException.
        for(int key : files.keySet())
        {
            result[index ++] = key;
        }
        return result;
    }

    /**
     * For files {3="a.jpg", 7="b.jpg"}, this returns the two paths, and the id getter returns 3
     * and 7, both in the map's iteration order.
     */
    public String[] getAttachedPhotoPathArray()
    {
        String[] result = new String[files.size()];
        int index = 0;
        for(int key : files.keySet())
        {
            result[index ++] = files.get(key);
        }
        return result;
    }
}
