/*
 * Adapts Notification items to the same news_item row layout used for news. The header goes to the
 * header line, the message to the description line and the creation date to the date line. A
 * recycled row is reused as it is, and typefaces are applied only when a row is newly inflated.
 */
package com.norrodor.adverdriver.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.entity.Notification;

import java.util.List;

public class NotificationAdapter extends MyArrayAdapter<Notification> {
    private final LayoutInflater layoutInflater;

    public NotificationAdapter(Context context, List<Notification> storage) {
        super(context, -1, storage);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        Notification notification = getItem(position);
        boolean inflating = cell == null;
        if (inflating) {
            // Reuses the news row layout, so the header, short_description and publishDate ids are
            // shared with NewsAdapter.
            cell = layoutInflater.inflate(R.layout.news_item, parent, false);
        }

        TextView header = (TextView) cell.findViewById(R.id.header);
        TextView shortDescription = (TextView) cell.findViewById(R.id.short_description);
        TextView publishDate = (TextView) cell.findViewById(R.id.publishDate);

        if (inflating) {
            header.setTypeface(AdverDriverApplication.Fonts.Exo2_0.LIGHT);
            shortDescription.setTypeface(AdverDriverApplication.Fonts.Exo2_0.LIGHT);
            publishDate.setTypeface(AdverDriverApplication.Fonts.Exo2_0.REGULAR);
        }

        header.setText(notification.header);
        // Unlike NewsAdapter, the message is set as plain text with no HTML rendering.
        shortDescription.setText(notification.message);
        publishDate.setText(notification.getCreateDate());

        return cell;
    }
}
