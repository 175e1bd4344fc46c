/*
 * Shows ItemDataSC rows with a title and a formatted duration, and downloads a track through
 * DownloadManager when its button is pressed. The click path loads an interstitial ad and checks
 * that title plus ".mp3" stays inside the download folder. It then adds the client id to the
 * track's stream URL and enqueues it under that file name. The constructor also registers a
 * receiver on the given context for download-complete broadcasts; the receiver finds the finished
 * file's local path through a DownloadManager query and reads its ID3 tags.
 */
package com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.fragments;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.R;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MyListAdapterSC extends BaseAdapter {

    private ArrayList<ItemDataSC> mListItems;
    private Context mContext;
    private File mCurrentDownload;

    private StartAppAd startAppAd;

    private InterstitialAd mInters;

    /**
     * On download-complete broadcasts, this reads the ID3 metadata of the local file of the download
     * that the EXTRA_DOWNLOAD_ID extra names. An IOException is only logged.
     */
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // The id comes from the broadcast, with -1 when the extra is missing, and the
                // query is filtered to that one download.
                Cursor c = ((DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE)).query(
                        new DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
                // The code expects the cursor to hold a row for the id and reads the first one.
                c.moveToFirst();
                String downloadPath = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                c.close();
                File src = new File(downloadPath);

                try {
                    MyID3 _id3 = new MyID3();
                    MusicMetadataSet src_set = _id3.read(src);

                    if (src_set != null)
                    {
                        MusicMetadata simpleMeta = (MusicMetadata) src_set.getSimplified();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public MyListAdapterSC(ArrayList<ItemDataSC> listItems, Context context) {
        mListItems = listItems;
        mContext = context;

        startAppAd = new StartAppAd(context);

        initInters();
        // The field initializer has already built onComplete when this body runs, so a non-null
        // receiver is registered. It stays on the given context and can receive completions of
        // other downloads from this app, such as those from MyListAdapter.
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mListItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private void initInters(){
        mInters = new InterstitialAd(mContext);
        mInters.setAdUnitId(mContext.getString(R.string.admob_inters));
        mInters.setAdListener(new AdListener(){

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInters.show();
            }
        });
    }

    private void loadAd(){
        mInters.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Inflates and looks up child views once, then reuses them through the ViewHolder in the
     * view's tag; the click listener is rebound on each call so it uses the current position.
     */
    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
            holder = new ViewHolder();
            holder.mSongName = v.findViewById(R.id.songName);
            holder.mSongSize = v.findViewById(R.id.songSize);
            holder.mDownload = v.findViewById(R.id.downloadButton);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final ItemDataSC data = mListItems.get(i);
        holder.mSongName.setText(data.title);
        holder.mSongSize.setText(data.duration);
        holder.mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loadAd();

                final ItemDataSC data = mListItems.get(i);
                // Checked with the same title + ".mp3" name that becomes the destination below, so
                // a title whose canonical path leaves the folder stops the click before anything
                // is enqueued.
                if (!isInsideFolder(new File(SearchFragment.FOLDER_URL), new File(SearchFragment.FOLDER_URL + "/" + data.title + ".mp3"))) {
                    return;
                }
                // The client id is joined with "?", so stream_url is expected to carry no query
                // string of its own: ".../tracks/1/stream" becomes
                // ".../tracks/1/stream?client_id=" followed by the id.
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(data.url + "?client_id=" + SearchFragment.SOUNDCLOUD_CLIENT_ID));

                // The destination is the public directory named by FOLDER_NAME, which resolves to
                // the same folder as FOLDER_URL, with the file name title + ".mp3".
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false)
                        .setTitle(data.title)
                        .setDescription(data.duration)
                        .setDestinationInExternalPublicDir(SearchFragment.FOLDER_NAME,data.title+".mp3");

                DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(req);
            }
        });
        return v;
    }

    /**
     * Canonical paths resolve ".." and links, and the trailing separator keeps a sibling such as
     * mYMp3Downloader2 from matching. An empty title still passes, because ".mp3" remains as a
     * file name; an IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private class ViewHolder {
        private TextView mSongName;
        private TextView mSongSize;
        private ImageView mDownload;
    }
}
