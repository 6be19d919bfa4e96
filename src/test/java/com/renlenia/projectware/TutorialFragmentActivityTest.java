/*
 * Robolectric tests that start MainActivity and check the tutorial list screen through its views.
 * Each test either waits for a live load (loaded) or stores an answer in the "data" preferences
 * and makes every HTTPS handshake fail (offline). goOnline puts the default socket factory back
 * after each test. waitFor alternates real sleeps with main-looper time so that callbacks posted
 * from request threads run. row, titles, text and drawableRes read whatever RecyclerView children
 * currently exist.
 */
package com.renlenia.projectware;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The 1000dp-tall screen matters because titles only sees rows the RecyclerView has laid out, so a
 * shorter screen could drop rows from the lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TutorialFragmentActivityTest {

    /**
     * A one-item answer in the playlistItems shape, with an empty description, which offline
     * writes into the preferences.
     */
    private static final String STORED = "{\"items\":[{\"snippet\":{\"title\":\"Stored video\",\"description\":\"\","
            + "\"publishedAt\":\"2020-01-02T00:00:00Z\",\"thumbnails\":{\"medium\":{\"url\":\"https://i.ytimg.com/vi/s1/mqdefault.jpg\"}}}}]}";
    /**
     * Captured at class load, before any test swaps the factory.
     */
    private static final SSLSocketFactory ONLINE = HttpsURLConnection.getDefaultSSLSocketFactory();
    private Activity activity;

    @After
    public void goOnline() {
        // The default factory is static for the whole JVM. Without this reset, the failing factory
        // would carry into later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(ONLINE);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 25 ms, about 5 s. The sleep lets the request thread progress,
        // and idleFor runs what it posted. On timeout it returns quietly, and the next assertion
        // fails instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    private void loaded() throws InterruptedException {
        activity = buildActivity(MainActivity.class).setup().get();
        // A hidden progress bar is taken as the sign that loading finished.
        waitFor(() -> view(R.id.progressbar1).getVisibility() == View.GONE);
    }

    /** Starts with this answer stored ("" is none) and every HTTPS request failing, as offline. */
    private void offline(String stored) throws Exception {
        // commit writes synchronously, so the value is present before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putString("tutorial", stored).commit();
        SSLContext none = SSLContext.getInstance("TLS");
        // An empty trust manager array, unlike null, trusts no certificate. Every handshake then
        // fails, and RequestNetwork reports the failure through onErrorResponse.
        none.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        activity = buildActivity(MainActivity.class).setup().get();
        // A condition that is never true makes waitFor run its full 5 s, giving the failing
        // requests time to be reported.
        waitFor(() -> false);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private View row(int index) {
        // Idling first applies pending layout and posted updates. getChildAt returns null past the
        // last laid-out child, which is what ends the loop in titles.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((RecyclerView) view(R.id.recyclerview1)).getChildAt(index);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            titles.add(text(row(i), R.id.textview1));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int drawableRes(View row, int id) {
        // Robolectric records the resource a drawable was made from. -1 means it was not made from
        // a resource, for example a decoded bitmap.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsDaySearchBarAndProgress() throws Exception {
        // With nothing stored and the request failing, the progress bar stays visible in day
        // colours.
        offline("");
        assertEquals(0xFFFFFFFF, ((GradientDrawable) view(R.id.linear2).getBackground()).getColor().getDefaultColor());
        assertEquals(0xFF000000, ((EditText) view(R.id.edittext1)).getCurrentTextColor());
        assertEquals(View.VISIBLE, view(R.id.progressbar1).getVisibility());
    }

    @Test
    public void loadsPlaylistFromTheApi() throws Exception {
        loaded();
        // Printed only for the test log.
        System.out.println(titles());
        assertEquals(List.of("Getting started", "Lists and adapters", "Night mode"), titles());
        assertEquals("2021-03-04", text(row(0), R.id.textview3));
        assertEquals(View.GONE, row(0).findViewById(R.id.textview2).getVisibility());
        // The fetched answer is saved under the same key that offline writes; a video id from it
        // proves it is stored.
        assertEquals(true, activity.getSharedPreferences("data", 0).getString("tutorial", "").contains("aB3dE5gH7jK"));
        ImageView thumbnail = row(0).findViewById(R.id.imageview1);
        // The row starts with a resource placeholder, so this waits until a loaded bitmap has
        // replaced it.
        waitFor(() -> drawableRes(row(0), R.id.imageview1) == -1);
        assertEquals(BitmapDrawable.class, thumbnail.getDrawable().getClass());
    }

    @Test
    public void refusedRequestReachesOnlyOnErrorResponse() throws Exception {
        loaded();
        List<String> calls = new ArrayList<>();
        // The URL has no key parameter, so the answer is 403. onErrorResponse gets "HTTP 403: "
        // plus the body, and substring(0, 8) keeps "HTTP 403". The single entry "A HTTP 403" shows
        // that onResponse never ran.
        new RequestNetwork(activity).startRequestNetwork("GET", "https://www.googleapis.com/youtube/v3/playlistItems?playlistId=x", "A",
                new RequestNetwork.RequestListener() {
                    @Override
                    public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
                        calls.add("onResponse");
                    }

                    @Override
                    public void onErrorResponse(String _tag, String _message) {
                        calls.add(_tag + " " + _message.substring(0, 8));
                    }
                });
        waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("A HTTP 403"), calls);
    }

    @Test
    public void storedAnswerShowsAtOnceAndStaysWhenRequestFails() throws Exception {
        offline(STORED);
        // The stored answer is shown even though the fresh request fails, and the progress bar is
        // hidden.
        assertEquals(List.of("Stored video"), titles());
        assertEquals(View.GONE, view(R.id.progressbar1).getVisibility());
    }

    @Test
    public void searchMatchesTitleOrDescriptionIgnoringCase() throws Exception {
        loaded();
        EditText search = view(R.id.edittext1);
        search.setText("NIGHT");
        assertEquals(List.of("Night mode"), titles());
        // Matches only the description of the second item.
        search.setText("example.COM");
        assertEquals(List.of("Lists and adapters"), titles());
        search.setText("");
        assertEquals(3, titles().size());
    }

    @Test
    public void tappingThumbnailPlaysVideo() throws Exception {
        loaded();
        // Expects a view intent to youtu.be carrying the second item's video id.
        row(1).findViewById(R.id.linear2).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://youtu.be/Lm9nO1pQ3rS", play.getDataString());
    }

    @Test
    public void tappingRowTogglesLinkifiedDescription() throws Exception {
        loaded();
        TextView description = row(1).findViewById(R.id.textview2);
        // The first click expands the row with an up arrow, and the one URLSpan shows that the
        // description's link became clickable. A second click collapses it again.
        row(1).findViewById(R.id.linear3).performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(R.drawable.ic_arrow_drop_up_grey, drawableRes(row(1), R.id.imageview2));
        assertEquals(1, ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class).length);
        row(1).findViewById(R.id.linear3).performClick();
        assertEquals(View.GONE, description.getVisibility());
        assertEquals(R.drawable.ic_arrow_drop_down_grey, drawableRes(row(1), R.id.imageview2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reboundRowIsCollapsedWithDownArrow() throws Exception {
        loaded();
        RecyclerView list = view(R.id.recyclerview1);
        row(0).findViewById(R.id.linear3).performClick();
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(list.getChildViewHolder(row(0)), 0);
        assertEquals(View.GONE, row(0).findViewById(R.id.textview2).getVisibility());
        assertEquals(R.drawable.ic_arrow_drop_down_grey, drawableRes(row(0), R.id.imageview2));
    }

    @Test
    public void searchIconOpensAbout() throws Exception {
        loaded();
        view(R.id.imageview1).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Starts AboutActivity from the captured intent, where app_name is expected to read
        // "Tutorials".
        activity = buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Tutorials", ((TextView) view(R.id.textview1)).getText().toString());
        assertEquals(activity.getString(R.string.about), ((TextView) view(R.id.textview2)).getText().toString());
    }

    @Test
    @Config(qualifiers = "+night")
    public void nightModeStylesBarAndRows() throws Exception {
        offline(STORED);
        assertEquals(0xFF000000, ((GradientDrawable) view(R.id.linear2).getBackground()).getColor().getDefaultColor());
        assertEquals(0xFFFFFFFF, ((EditText) view(R.id.edittext1)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) row(0).findViewById(R.id.textview1)).getCurrentTextColor());
        assertEquals(R.drawable.placeholder_dark, drawableRes(row(0), R.id.imageview1));
    }

    @Test
    @Config(qualifiers = "+420dpi")
    public void searchBarCornerAndElevationUseExactDensity() throws Exception {
        offline("");
        // At 420dpi the density is 2.625 (420/160), so 21px is 8dp. A density rounded to 3 would
        // give 24px instead.
        assertEquals(21f, ((GradientDrawable) view(R.id.linear2).getBackground()).getCornerRadius(), 0f);
        assertEquals(13f, view(R.id.linear2).getElevation(), 0f);
    }
}
