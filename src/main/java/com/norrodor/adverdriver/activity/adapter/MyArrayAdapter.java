/*
 * Wraps ArrayAdapter so a list screen can read a copy of its rows and swap the whole row set with
 * one redraw. The list passed to the constructor is the adapter's store, so replaceAll also
 * empties and refills that caller's list.
 */
package com.norrodor.adverdriver.activity.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * ArrayAdapter over the caller's list (used as the live backing store) that adds snapshot access
 * and whole-content replacement with a single change notification.
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {

    public MyArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    /**
     * A new list holding the current items, so callers may modify the adapter while iterating it.
     */
    public ArrayList<T> getItems() {
        // Reads through getCount and getItem, so the copy matches what the view shows; an empty
        // adapter gives an empty list.
        int count = getCount();
        ArrayList<T> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            items.add(getItem(i));
        }
        return items;
    }

    /**
     * Replaces the content; null counts as empty. Observers are notified once, also when the new
     * content is empty.
     */
    public void replaceAll(Collection<? extends T> items) {
        // Copied first, so passing the backing list itself is safe.
        List<T> copy = items != null ? new ArrayList<T>(items) : new ArrayList<T>();
        // Suppresses the separate notifications of clear and addAll; notifyDataSetChanged
        // afterwards turns automatic notification back on.
        setNotifyOnChange(false);
        clear();
        addAll(copy);
        notifyDataSetChanged();
    }

    public void replaceAll(T[] items) {
        replaceAll(items != null ? Arrays.asList(items) : null);
    }
}
