/*
 * Synchronises locally stored campaigns with the server as soon as it is constructed. The
 * constructor opens the shared database and sends a JSON map of each stored campaign id to its
 * update_at value through SynchCampaign. The success callback then saves the campaigns the server
 * returns in one transaction. Success, a server error and an exception while building the request
 * each end in finish, which reports to the listener and releases the database opened here.
 */
package com.norrodor.adverdriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrodor.adverdriver.datalayer.entity.Campaign;
import com.norrodor.adverdriver.datalayer.method.advert.SynchCampaign;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClient;
import com.norrodor.adverdriver.datalayer.service.WebServiceHttpClientProtocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SynchCampaignStorage {

    final Context context;
    final Listener listener;
    final SynchCampaign synchCampaign;

    public SynchCampaignStorage(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;

        synchCampaign = new SynchCampaign(context);
        // Opened here and closed only in finish, because the callback below still writes through
        // this database after the constructor has returned.
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            List<Campaign> campaigns = Campaign.fetchAll(Campaign.class, database);
            JSONObject loadedCampaigns = new JSONObject();

            for (Campaign campaign : campaigns) {
                // Keys are ids as strings, so a campaign with id 12 adds an entry "12" whose value
                // is its update_at.
                loadedCampaigns.put(String.valueOf(campaign.id), campaign.update_at);
            }

            WebServiceHttpClientProtocol protocol = new WebServiceHttpClientProtocol() {
                @Override
                public void successResult(WebServiceHttpClient sender, Object entityObject) {

                    final ArrayList<Campaign> campaigns = (ArrayList<Campaign>) entityObject;
                    // The returned list is written in one transaction, committed by
                    // setTransactionSuccessful before endTransaction, so the saves are applied
                    // together.
                    database.beginTransaction();
                    for (Campaign c : campaigns) {
                        c.setDatabase(database);
                        c.save();
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();

                    finish(null);
                }

                @Override
                public void errorResult(WebServiceHttpClient sender, int code, String errorMessage) {
                    finish(errorMessage);
                }
            };

            synchCampaign.start(loadedCampaigns, protocol);

        } catch (Exception ex) {
            finish(ex.getMessage());
        }
    }

    /**
     * Passes null on success or an error message otherwise, then closes the database to pair with
     * the openDatabase call in the constructor.
     */
    void finish(String message) {
        listener.onComplete(message);
        DatabaseManager.getInstance().closeDatabase();
    }

    public interface Listener {
        void onComplete(String message);
    }
}
