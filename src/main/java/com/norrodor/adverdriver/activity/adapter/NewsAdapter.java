/*
 * Adapts News items to rows of the news_item layout, showing a header, an HTML-rendered short
 * description and a publish date. Recycled rows are reused, and typefaces are set only when a row
 * is first inflated, because recycled views keep them.
 */
package com.norrodor.adverdriver.activity.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.entity.News;

import java.util.List;

public class NewsAdapter extends MyArrayAdapter<News> {
    private final LayoutInflater layoutInflater;

    public NewsAdapter(Context context, List<News> storage) {
        // -1 is passed as the superclass resource because getView inflates news_item itself.
        super(context, -1, storage);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        News news = getItem(position);
        boolean inflating = cell == null;
        if (inflating) {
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

        header.setText(news.header);
        // Html.fromHtml turns markup in short_description into styled text, so tags are rendered
        // instead of shown literally.
        shortDescription.setText(Html.fromHtml(news.short_description));
        publishDate.setText(news.getPublishDate());

        return cell;
    }
}
