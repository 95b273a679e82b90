/*
 * Lists Session records in the fixed session_list_item layout. Each row shows a running number,
 * the session id and the formatted start and end times. The adapter starts with an empty list, and
 * typefaces are set only when a row is first inflated.
 */
package com.norrodor.adverdriver.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrodor.adverdriver.AdverDriverApplication;
import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.entity.Session;
import com.norrodor.adverdriver.helper.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class SessionListAdapter extends MyArrayAdapter<Session> {
    private int mResource = R.layout.session_list_item;
    private final LayoutInflater inflater;

    public SessionListAdapter(Context context) {
        super(context, -1, new ArrayList<Session>(0));
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Session session = getItem(position);

        boolean inflating = convertView == null;
        if (inflating) {
            convertView = inflater.inflate(mResource, parent, false);
        }

        TextView date = (TextView) convertView.findViewById(R.id.date);
        if (inflating) {
            date.setTypeface(AdverDriverApplication.Fonts.Exo2_0.REGULAR);
        }

        String startDate, endDate;
        try {
            startDate = DateUtils.formatMySqlDateTime(session.start_time);
        } catch (ParseException e) {
            // If a time cannot be parsed, the parse exception's message is shown in its place, so
            // the row still renders.
            startDate = e.getMessage();
        }
        try {
            endDate = DateUtils.formatMySqlDateTime(session.end_time);
        } catch (ParseException e) {
            endDate = e.getMessage();
        }
        // Numbers rows downward from the count: with 5 sessions, position 0 reads "#5(id) start -
        // end" and position 4 reads "#1(id) start - end".
        date.setText(String.format("#%d(%d) %s - %s", getCount()-position, session.id, startDate, endDate));
        return convertView;
    }
}
