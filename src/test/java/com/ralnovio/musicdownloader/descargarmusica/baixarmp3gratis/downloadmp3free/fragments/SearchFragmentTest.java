/*
 * Drives the search screen in Robolectric against the loopback SoundCloud replacement. Each test
 * launches the manifest's launcher activity, types into the search box and waits for the loading
 * dialog to close. It then checks the list rows, the toasts and the shadow download manager's
 * queue. setUp pins external storage and removes the download folder before starting the server on
 * PORT, and tearDown stops the server, so every test begins without the folder and with a fresh
 * server. The static helpers pinExternalStorage, launch, search, rows and text are also used by
 * Start, which runs the same flow by hand.
 */
package com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.MainActivity;
import com.ralnovio.musicdownloader.descargarmusica.baixarmp3gratis.downloadmp3free.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import soundcloud.SoundCloudServer;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /** The port of the "soundcloud.host" setting that SearchFragment.SOUNDCLOUD_URL is built from. */
    static final int PORT = Integer.parseInt(System.getProperty("soundcloud.host").split(":")[1]);

    /**
     * Static, so every test, and Start, reuse the temp folder made on the first call, while the
     * pinning itself is repeated on each call.
     */
    private static Path storage;
    private HttpServer server;

    /** Like a device's, the external storage stays one folder for the whole run; each test starts without the download folder. */
    static void pinExternalStorage() throws Exception {
        if (storage == null) {
            storage = Files.createTempDirectory("sdcard");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // FOLDER_URL is used as a file path. Its direct files are deleted first because
        // File.delete does nothing to a non-empty folder.
        File folder = new File(SearchFragment.FOLDER_URL);
        // For a missing folder the empty array is used instead of listFiles' null, so the loop is
        // skipped.
        for (File file : folder.exists() ? folder.listFiles() : new File[0]) {
            file.delete();
        }
        folder.delete();
    }

    /** Starts the launcher activity that the manifest names, as the system does. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The class is taken from the manifest's launch intent rather than named here, so
        // launcherOpensSearchScreen really checks that the manifest points at MainActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the fragment is attached
        // and its views exist before the helpers look them up.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Types the query, presses Done, and runs the main looper until the loading dialog closes. */
    static void search(Activity activity, String query) throws InterruptedException {
        EditText box = activity.findViewById(R.id.search);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Taken to be the loading dialog that the Done action just showed.
        Dialog loading = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 30000;
        // The search finishes asynchronously. Each idle runs whatever has been posted to the main
        // looper, and the 10 ms sleeps give other threads time to post. The 30 s deadline turns a
        // search that never ends into the assertion failure below instead of an endless loop.
        while (loading.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("the loading dialog is still showing", loading.isShowing());
    }

    /** The list's rows as the adapter makes them for the list: title and duration. */
    static List<View> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // No convert view is passed, so every row is inflated fresh, including rows the list
            // has not laid out on screen.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static ShadowDownloadManager downloads(Activity activity) {
        // The cast is needed because shadowOf chooses the shadow type from the argument's static
        // type.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Searches "morning", taps the download button of every row, and gives the download queue. */
    private static ShadowDownloadManager searchAndDownloadEveryRow(Activity activity) throws InterruptedException {
        search(activity, "morning");
        for (View row : rows(activity)) {
            // Each click queues one request, so for "morning" the queue holds ids 0 and 1 in row
            // order.
            row.findViewById(R.id.downloadButton).performClick();
        }
        return downloads(activity);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        // Pinning runs before any launch, because launching creates the download folder, as
        // launcherOpensSearchScreen checks.
        pinExternalStorage();
        server = SoundCloudServer.start(PORT);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void launcherOpensSearchScreen() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof MainActivity);
        EditText search = activity.findViewById(R.id.search);
        // Masking with IME_MASK_ACTION keeps only the action bits, so extra IME flags in the
        // options do not break the comparison.
        assertEquals(EditorInfo.IME_ACTION_DONE, search.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        ListView list = activity.findViewById(R.id.list);
        assertTrue(list.getAdapter() instanceof MyListAdapterSC);
        // The info container is the list's empty view and is visible while there are no results.
        assertSame(activity.findViewById(R.id.infoContainer), list.getEmptyView());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        // Launching alone must recreate the download folder that pinExternalStorage removed.
        assertTrue(new File(SearchFragment.FOLDER_URL).isDirectory());
    }

    @Test
    public void searchListsStreamableTracksWithMinutesAndSeconds() throws Exception {
        Activity activity = launch();
        search(activity, "morning");

        List<View> rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals("Morning Light", text(rows.get(0), R.id.songName));
        // Durations are shown as minutes:seconds with two-digit seconds. A duration of 245000 ms
        // reads "4:05", and "1:05" shows the zero padding.
        assertEquals("4:05", text(rows.get(0), R.id.songSize));
        assertEquals("Morning Rain", text(rows.get(1), R.id.songName));
        assertEquals("1:05", text(rows.get(1), R.id.songSize));
        // A search with results must not leave a toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchWithoutHitsSaysNoSongsFound() throws Exception {
        Activity activity = launch();
        search(activity, "nothing like this");

        assertEquals(0, rows(activity).size());
        // An empty result array leaves the list empty and is reported by this toast.
        assertEquals("No songs found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSearchClosesTheDialogAndEmptiesTheList() throws Exception {
        Activity activity = launch();
        search(activity, "morning");
        // The first search fills the list; with the server stopped, the second one fails at the
        // connection. search() itself asserts that the dialog closed after the failure.
        server.stop(0);
        search(activity, "morning");

        ListView list = activity.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        // ListView.getCount only changes when the adapter notifies the list, so this catches
        // results that are emptied without a notification.
        assertEquals("the list was not told of the emptied results", 0, list.getCount());
    }

    @Test
    public void downloadButtonQueuesEachRowsStreamIntoTheFolder() throws Exception {
        Activity activity = launch();
        ShadowDownloadManager downloads = searchAndDownloadEveryRow(activity);
        assertEquals(2, downloads.getRequestCount());
        // Per row: track id, title, and the duration text, which becomes the request's
        // description.
        String[][] expected = {{"1", "Morning Light", "4:05"}, {"2", "Morning Rain", "1:05"}};
        for (int id = 0; id < 2; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            // The stream URL is built from the track id with the app's client id appended, on the
            // loopback host the search used.
            assertEquals("http://127.0.0.1:" + PORT + "/tracks/" + expected[id][0] + "/stream?client_id="
                    + SearchFragment.SOUNDCLOUD_CLIENT_ID, request.getUri().toString());
            // The file is named after the title plus ".mp3", inside the download folder.
            assertEquals(new File(SearchFragment.FOLDER_URL, expected[id][1] + ".mp3").getPath(), request.getDestination().getPath());
            assertEquals(expected[id][1], request.getTitle().toString());
            assertEquals(expected[id][2], request.getDescription().toString());
            assertFalse(request.getAllowedOverRoaming());
        }
    }

    @Test
    public void fileRowReplacesItsFileAndQueuesItsUrl() throws Exception {
        Activity activity = launch();
        File old = new File(SearchFragment.FOLDER_URL, "Old Song.mp3");
        Files.write(old.toPath(), "old content".getBytes());
        ItemData item = new ItemData();
        item.mSongName = "Old Song.mp3";
        item.mSongSize = "Size: 3.2 MB";
        item.mUrl = "http://127.0.0.1:" + PORT + "/tracks/4/stream";
        MyListAdapter adapter = new MyListAdapter(new ArrayList<>(Arrays.asList(item)), activity);
        adapter.getView(0, null, null).findViewById(R.id.downloadButton).performClick();

        // The plain MyListAdapter empties an existing file of the same name to zero bytes before
        // queuing the download to that same path.
        assertEquals(0, old.length());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(activity).getRequest(0));
        assertEquals(item.mUrl, request.getUri().toString());
        assertEquals(old.getPath(), request.getDestination().getPath());
        assertEquals("Old Song.mp3", request.getTitle().toString());
        // Unlike the search rows, this adapter uses the stored name as it is, with no ".mp3"
        // added, and its size text as the description.
        assertEquals("Size: 3.2 MB", request.getDescription().toString());
    }

    @Test
    public void namesThatLeaveTheFolderQueueNothing() throws Exception {
        Activity activity = launch();
        // The parent of the download folder, where a name such as "../x" would resolve.
        File outside = new File(SearchFragment.FOLDER_URL).getParentFile();
        ItemData item = new ItemData();
        item.mSongName = "../x";
        item.mUrl = "http://127.0.0.1:" + PORT + "/tracks/4/stream";
        ItemDataSC track = new ItemDataSC();
        track.title = "../x";
        track.url = item.mUrl;
        // Both adapters get a name that climbs out of the folder. Neither click may queue a
        // request or create a file outside it, whether or not ".mp3" is added.
        new MyListAdapter(new ArrayList<>(Arrays.asList(item)), activity)
                .getView(0, null, null).findViewById(R.id.downloadButton).performClick();
        new MyListAdapterSC(new ArrayList<>(Arrays.asList(track)), activity)
                .getView(0, null, null).findViewById(R.id.downloadButton).performClick();

        assertEquals(0, downloads(activity).getRequestCount());
        assertFalse(new File(outside, "x").exists());
        assertFalse(new File(outside, "x.mp3").exists());
    }

    @Test
    public void finishedDownloadHasItsTagReadAndAMissingFileIsOnlyLogged() throws Exception {
        Activity activity = launch();
        ShadowDownloadManager downloads = searchAndDownloadEveryRow(activity);
        // The download manager's part, for the first request only: fetch, then broadcast each id.
        ShadowDownloadManager.ShadowRequest first = shadowOf(downloads.getRequest(0));
        File fetched = new File(first.getDestination().getPath());
        try (InputStream in = new URL(first.getUri().toString()).openStream()) {
            Files.copy(in, fetched.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The second request's destination, which nothing has written.
        File missing = new File(SearchFragment.FOLDER_URL, "Morning Rain.mp3");

        String read = logOfDownloadComplete(activity, 0);
        // Reading the tag of the fetched file must print no exception to the error stream.
        assertFalse(read, read.contains("Exception"));
        String log = logOfDownloadComplete(activity, 1);
        // The missing file must be reported with its path, and the activity must still not be
        // finishing afterwards.
        assertTrue(log, log.contains(missing.getPath()));
        assertFalse(activity.isFinishing());
    }

    /** What is printed to the error stream while the app handles a download-complete broadcast. */
    private static String logOfDownloadComplete(Activity activity, long id) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer at once. System.err is put back in
        // finally, so a failing receiver cannot leave it redirected for later tests.
        System.setErr(new PrintStream(log, true));
        try {
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Idling delivers the broadcast to the app's receiver on the main looper, so its
            // output is captured before the stream is put back.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }
}
