/*
 * Binds Campaign entries to rows of a layout the caller chooses, filling a photo, a start-date or
 * status line, cost per km, name and short description. getView reuses recycled rows and sets
 * typefaces only when a row is first inflated. remove is overridden to delete by campaign id
 * instead of by object identity.
 */
package com.norrodor.adverdriver.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.helper.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class CampaignListAdapter extends MyArrayAdapter<Campaign> {
    LayoutInflater inflater;
    final ImageDownloader imageDownloader = new ImageDownloader();

    private int mResource;

    public CampaignListAdapter(Context context, int resource, List<Campaign> objects) {
        // The superclass gets -1 as its resource because getView inflates mResource itself.
        super(context, -1, objects);
        mResource  = resource;
        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CampaignListAdapter(Context context, int resource) {
        this(context, resource, new ArrayList<Campaign>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Campaign campaign = getItem(position);
        boolean isInflating = convertView == null;
        if (convertView == null) {
            convertView = inflater.inflate(mResource, parent, false);
        }
        ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
        TextView startDate = (TextView) convertView.findViewById(R.id.startDate);
        TextView costPerKm = (TextView) convertView.findViewById(R.id.costPerKm);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        photo.setDrawingCacheEnabled(true);

        // Clears the image left by a recycled row, so a campaign with no photo, or one still
        // downloading, does not show another campaign's picture.
        photo.setImageDrawable(null);

        if (isInflating) {
            startDate.setTypeface(AdverDriverApplication.Fonts.Exo2_0.EXTRA_LIGHT);
            costPerKm.setTypeface(AdverDriverApplication.Fonts.Exo2_0.LIGHT);
            name.setTypeface(AdverDriverApplication.Fonts.Exo2_0.LIGHT);
            description.setTypeface(AdverDriverApplication.Fonts.Exo2_0.THIN);
        }

        if (campaign.photo != null) {
            imageDownloader.download(campaign.photo.mini, photo);
        }

        // A done campaign takes precedence over a cancelled one; only a campaign that is neither
        // shows its formatted start date.
        if (campaign.isDone()) {
            startDate.setText("Кампания завершена");
        } else if (campaign.isCancel()){
            startDate.setText("Кампания отменена");
        } else {
            startDate.setText(campaign.getStartDateFormatted());
        }

        costPerKm.setText(campaign.getCostPerKmFormatted());
        name.setText(campaign.name);
        description.setText(campaign.getShortDescription());
        View root = convertView.findViewById(R.id.root);
        // Stores the row position on the root view's tag, where other code can read it back.
        root.setTag(position);
        return convertView;
    }

    @Override
    public void remove(Campaign object) {
        // Change notifications are suspended during the loop, so several matching removals produce
        // a single notifyDataSetChanged at the end.
        setNotifyOnChange(false);
        for(Campaign equal : getItems()) {
            // Matches by id, so every item sharing the given campaign's id is removed, even when
            // it is a different object.
            if (equal.id == object.id) {
                super.remove(equal);
            }
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }
}
