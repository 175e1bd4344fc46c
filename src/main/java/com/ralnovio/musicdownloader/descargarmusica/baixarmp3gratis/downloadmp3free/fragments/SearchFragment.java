/*
 * Hosts a search box and a result list, and runs track searches against the SoundCloud tracks API.
 * onCreateView builds the two result lists and their adapters and attaches only the SoundCloud
 * adapter to the list. It also creates the download folder and shows a banner, and it must run
 * before any search, because the editor listener uses the fields it sets. Pressing Done loads and
 * shows a StartApp ad, hides the keyboard and calls getFromSC. getFromSC clears the list, shows a
 * blocking progress dialog, fills the list from the JSON reply and closes the dialog. GetList
 * scrapes a two-page HTML search into the other list.
 */
package com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.R;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SearchFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SearchFragment extends Fragment {

    /**
     * The download folder below external storage that both adapters use as their destination.
     */
    public static final String FOLDER_NAME = "/mYMp3Downloader";
    /**
     * Computed once when the class loads, by plain string joining: an external storage directory
     * of /storage/emulated/0 gives /storage/emulated/0/mYMp3Downloader.
     */
    public static final String FOLDER_URL = Environment.getExternalStorageDirectory()+FOLDER_NAME;

    /**
     * The encoded query goes between the two parts, and GetList adds "&page=2" after them for the
     * second page.
     */
    public static final String SEARCH_URL_PART1 = "http://songlover.mobi/searchnew.php?srch=";
    public static final String SEARCH_URL_PART2 = "&commit1=Search+File";
    /**
     * GetList appends the text after "=" in each result link's href to form a row's download URL.
     */
    public static final String DOWNLOAD_URL = "http://www.songlover.mobi/download2.php?filep=";

    /**
     * Sent both in the track search URL and, by MyListAdapterSC, on each stream URL.
     */
    public static final String SOUNDCLOUD_CLIENT_ID = "YOUR_SOUNDCLOUD_CLIENT_ID";
    /**
     * The query and limit are added with "&", so this base URL must already carry a query string.
     * The host comes from the "soundcloud.host" setting, api.soundcloud.com by default.
     */
    public static final String SOUNDCLOUD_URL = "http://"+System.getProperty("soundcloud.host", "api.soundcloud.com")+"/tracks?client_id="+SOUNDCLOUD_CLIENT_ID;

    /**
     * Both adapters exist, but onCreateView attaches only mAdapterSC to the list; mAdapter is
     * refreshed by GetList.
     */
    private MyListAdapter mAdapter;
    private MyListAdapterSC mAdapterSC;

    /**
     * Owned here and shared by reference with the adapters, so they must be changed in place with
     * clear and add; assigning a new list would leave an adapter holding the old one.
     */
    private ArrayList<ItemData> mListItems;
    private ArrayList<ItemDataSC> mListItemsSC;

    private StartAppAd startAppAd;

    private View mRootView;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private ListView mList;
    private EditText mSearch;

    /**
     * The dialog of the latest getFromSC call; the response callbacks cancel whatever this field
     * holds.
     */
    private ProgressDialog mProgress;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SearchFragment.
     */
    public static SearchFragment newInstance(String param1, String param2) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_search, container, false);

        mList = mRootView.findViewById(R.id.list);
        // The info view stands in while the adapter has no rows, such as before the first search
        // and right after getFromSC clears the list.
        mList.setEmptyView(mRootView.findViewById(R.id.infoContainer));

        // New lists are made on each view creation, and the adapters below keep these exact
        // objects.
        mListItems = new ArrayList<>();
        mListItemsSC = new ArrayList<>();

        mAdapter = new MyListAdapter(mListItems, getActivity());
        mAdapterSC = new MyListAdapterSC(mListItemsSC, getActivity());

        mList.setAdapter(mAdapterSC);

        mSearch = mRootView.findViewById(R.id.search);
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action starts a search and returns true to consume the event;
                // other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // The ad loads alongside the search and is shown as soon as it arrives; a
                    // failure is only logged.
                    startAppAd.loadAd(new AdEventListener() {
                        @Override
                        public void onReceiveAd(Ad ad) {
                            Log.d("startapp","loaded");
                            startAppAd.showAd();
                        }

                        @Override
                        public void onFailedToReceiveAd(Ad ad) {
                            Log.d("startapp", "not loaded");
                        }
                    });

                    getFromSC();
                    handled = true;
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                return handled;
            }
        });

        createFolder();

        Banner banner = mRootView.findViewById(R.id.startAppBanner);
        banner.showBanner();

        startAppAd = new StartAppAd(getActivity());

        return mRootView;
    }

    /**
     * Clearing and notifying first removes the old rows before the request is sent.
     */
    private void getFromSC() {
        mListItemsSC.clear();
        mAdapterSC.notifyDataSetChanged();
        AsyncHttpClient client = new AsyncHttpClient();
        // The query is encoded here, so the client must not decode and re-encode the URL.
        client.setURLEncodingEnabled(false);
        // Uri.encode turns "rock song" into "rock%20song", so the URL ends in
        // &q=rock%20song&limit=100 after the base URL's own query string, asking for at most 100
        // tracks.
        String url = SOUNDCLOUD_URL + "&q="+ Uri.encode(mSearch.getText().toString())+"&limit=100";
        // The user cannot dismiss the dialog, so both branches of onSuccess and onFailure each
        // cancel it.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setCancelable(false);
        mProgress.setMessage("Loading songs. Please wait...");
        mProgress.setTitle("Loading");
        mProgress.show();
        // The response handler delivers its callbacks on the thread that created it, here the main
        // thread, so they update the list, adapter, dialog and toast directly.
        client.get(getActivity(), url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                        super.onPostProcessResponse(instance, response);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // The body is decoded with the platform default charset and must be a JSON
                        // array of track objects. Otherwise the tracks read so far are shown and the
                        // dialog is closed.
                        String resp = new String(bytes);
                        try {
                            // Throws JSONException unless the body parses as a JSON array; an
                            // object body goes straight to the catch with no rows added.
                            JSONArray ar = new JSONArray(resp);
                            int length = ar.length();
                            for (int j=0; j<length; j++) {
                                JSONObject obj = ar.getJSONObject(j);
                                ItemDataSC data = new ItemDataSC();
                                data.title = obj.getString("title");
                                // duration arrives in milliseconds, so 245000 gives "4:05" here and
                                // 245 on the next line.
                                data.duration = readableTime(obj.getLong("duration"));
                                data.durationSeconds = obj.getLong("duration")/1000;
                                data.imageUrl = obj.getString("artwork_url");
                                // optString gives an empty string when stream_url is absent, and
                                // the check below drops such tracks, unlike the getString fields,
                                // which throw.
                                data.url = obj.optString("stream_url");
                                if (!TextUtils.isEmpty(data.url)) {
                                    mListItemsSC.add(data);
                                }
                            }
                            mAdapterSC.notifyDataSetChanged();
                            mProgress.cancel();
                            // The toast shows when the reply held no tracks or when every track
                            // lacked a stream URL.
                            if (mListItemsSC.size() == 0) {
                                Toast.makeText(getActivity(), "No songs found", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mAdapterSC.notifyDataSetChanged();
                            mProgress.cancel();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // The dialog is not cancelable, so close it when the request fails
                        mProgress.cancel();
                    }
                }
        );
    }

    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds and no hours. For example,
     * 65000 gives "1:05" and 3725000 gives "62:05".
     */
    private String readableTime(long duration) {
        int d = (int)(duration/1000);
        int min = d/60;
        int sec = d%60;
        return ""+min+":"+(sec<10 ? "0" : "")+sec;
    }

    /**
     * mkdir makes only the last path element, so the storage root must already exist; an existing
     * folder is left untouched.
     */
    private void createFolder() {
        File file = new File(FOLDER_URL);
        if(!file.exists())
            file.mkdir();
    }

    /**
     * Scrapes an HTML search result page into mListItems. A first-page task clears the list and,
     * when it finishes, starts a second-page task that appends to it; the no-results toast waits
     * until both pages are in.
     */
    private class GetList extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mProgress;
        String url = "";
        boolean mIsPage2 = false;
        public GetList(boolean isPage2) {
            mIsPage2 = isPage2;
            url = SEARCH_URL_PART1 + Uri.encode(mSearch.getText().toString()) + SEARCH_URL_PART2;
            if (mIsPage2) {
                url += "&page=2";
            }
        }

        @Override
        protected void onPreExecute() {
            mProgress = new ProgressDialog(getActivity());
            mProgress.setCancelable(false);
            mProgress.setMessage("Loading songs. Please wait...");
            mProgress.setTitle("Loading");
            mProgress.show();

            // Only the first page clears the list, so page-two rows follow the page-one rows.
            if (!mIsPage2) {
                mListItems.clear();
            }


            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs off the main thread; a failed fetch is only logged and leaves the list as
                // it was.
                Document doc = Jsoup.connect(url).get();
                Elements listItems = doc.getElementsByClass("catRow1");
                for(Element item : listItems) {
                    ItemData data = new ItemData();
                    try {
                        Element td = item.getElementsByTag("td").get(0);
                        Element link = item.getElementsByTag("a").get(0);
                        // Takes the text between the first and second "=" of the href, so a link
                        // "d.php?f=abc" gives "abc". A link without "=" throws, and the empty
                        // catch skips that row, as it does for rows lacking a td or a link.
                        String urlText = link.attr("href").split("=")[1];
                        String downloadUrl = DOWNLOAD_URL+urlText;
                        data.mSongName = link.text();
                        // Keeps what follows the first "Size:" in the cell: "Song Size: 3 MB"
                        // gives "Size:  3 MB".
                        data.mSongSize = "Size: "+td.text().split("Size:")[1];
                        data.mUrl = downloadUrl;
                        mListItems.add(data);
                    } catch (Exception e) {
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mAdapter.notifyDataSetChanged();
            mProgress.cancel();

            // Chaining here makes the two pages run one after the other, never at the same time.
            if (!mIsPage2) {
                new GetList(true).execute(new Void[]{});
            } else {
                if (mListItems.size() == 0) {
                    Toast.makeText(getActivity(), "No songs found", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    private class GetListSoundCloud extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            mProgress = new ProgressDialog(getActivity());
            mProgress.setCancelable(false);
            mProgress.setMessage("Loading songs. Please wait...");
            mProgress.setTitle("Loading");
            mProgress.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mAdapter.notifyDataSetChanged();
            mProgress.cancel();
            if (mListItems.size() == 0) {
                Toast.makeText(getActivity(), "No songs found", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
