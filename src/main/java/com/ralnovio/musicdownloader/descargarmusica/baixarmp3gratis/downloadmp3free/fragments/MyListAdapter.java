/*
 * Shows ItemData rows, each with a name, a size text and a download button, and starts a system
 * download when the button is pressed. getView binds a row and attaches a click listener that
 * reads the item by position and checks that the target stays inside the download folder. The
 * listener then replaces any file there with an empty one and enqueues the URL with
 * DownloadManager. Every click also requests an interstitial ad, which its listener shows once
 * loaded.
 */
package com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.fragments;

import android.app.DownloadManager;
import android.content.Context;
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

public class MyListAdapter extends BaseAdapter {

    private ArrayList<ItemData> mListItems;
    private Context mContext;

    private StartAppAd startAppAd;

    /**
     * One interstitial shared by all rows; it is reloaded on every download click and shows itself
     * from its listener when a load succeeds.
     */
    private InterstitialAd mInters;

    public MyListAdapter(ArrayList<ItemData> listItems, Context context) {
        mListItems = listItems;
        mContext = context;

        startAppAd = new StartAppAd(context);

        initInters();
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


    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mListItems.get(i);
    }

    /**
     * Every row reports id 0, so nothing may rely on ids to tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Rows are recycled: a new view is inflated and its child views looked up once, then the
     * ViewHolder kept in the view's tag lets later calls reuse them. The click listener is set
     * again on each call, so a recycled row downloads the item for its current position i.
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
        final ItemData data = mListItems.get(i);
        holder.mSongName.setText(data.mSongName);
        holder.mSongSize.setText(data.mSongSize);
        holder.mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loadAd();

                // Read again at click time, so a list changed since binding gives the current item
                // at i.
                final ItemData data = mListItems.get(i);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(data.mUrl));
                // The song name is used as the file name as is, so a name such as "../x" resolves
                // above the folder; the check below refuses it and the click then does nothing
                // more.
                final File file = new File(SearchFragment.FOLDER_URL+"/"+data.mSongName);
                if (!isInsideFolder(new File(SearchFragment.FOLDER_URL), file)) {
                    return;
                }
                // Any earlier file of this name is removed and an empty one is created at the path
                // built from the same folder and name that the destination below uses; if creation
                // fails, the error is only logged and the download is still queued.
                if(file.exists()){
                    file.delete();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Roaming is refused.
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false)
                        .setTitle(data.mSongName)
                        .setDescription(data.mSongSize)
                        .setDestinationInExternalPublicDir(SearchFragment.FOLDER_NAME,data.mSongName);

                DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(req);

            }
        });
        return v;
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and links. The added separator keeps
     * prefix siblings out: with base /sd/mYMp3Downloader, /sd/mYMp3Downloader2/a is refused and
     * /sd/mYMp3Downloader/a passes. An empty name yields the folder itself and fails, as does any
     * IOException.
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
