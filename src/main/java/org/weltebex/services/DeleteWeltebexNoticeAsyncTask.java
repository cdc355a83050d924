/*
 * Marks a WeltebexFeed as deleted in the local database on a background thread; it sends no server
 * request, returns null and ignores any exception from the database call.
 */
package org.weltebex.services;

import android.os.AsyncTask;

import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.WeltebexFeed;

public class DeleteWeltebexNoticeAsyncTask extends AsyncTask<Void, Void, String > {

    WeltebexFeed feed;

    public DeleteWeltebexNoticeAsyncTask(WeltebexFeed feed) {
        this.feed = feed;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            WeltebexDatabaseHelper.markFeedDeleted(feed);
        } catch (Exception e){
        }
        return null;
    }
}
