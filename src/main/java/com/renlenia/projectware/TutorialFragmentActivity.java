/*
 * Shows a searchable list of tutorial videos parsed from a playlist JSON response. onCreateView
 * inflates the layout and wires views and listeners in initialize, then _ui styles for day or
 * night, starts the request, binds the adapter to listmap and parses any cached response. Each
 * response is saved under "tutorial" in shared preferences and parsed by
 * _getYoutubePlaylistData_V3, which refills listmap and resets the search text so the watcher
 * rebinds the adapter. Recyclerview1Adapter shows each row's thumbnail, title, date and
 * collapsible description, and opens the video link on tap.
 */
package com.renlenia.projectware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialFragmentActivity extends Fragment {

    /**
     * Scratch reference to the row being tested by the search loop; rebound on every iteration.
     */
    private HashMap<String, Object> map = new HashMap<>();
    /**
     * Row index for the search loop, kept as a double and cast to int; reset to 0 each pass and
     * advanced in step with the loop counter.
     */
    private double searchnum = 0;

    private LinearLayout linear1;
    private LinearLayout linear2;
    private RecyclerView recyclerview1;
    private ProgressBar progressbar1;
    private ImageView imageview1;
    private EditText edittext1;

    /**
     * The row being built during parsing; a fresh map is made for each item so each listmap entry
     * is its own map.
     */
    private HashMap<String, Object> tutorialVm = new HashMap<>();
    /**
     * Full parsed rows. Adapters keep a reference to this list rather than a copy, so clearing or
     * refilling it changes what a bound adapter shows.
     */
    private ArrayList<HashMap<String,Object>> listmap = new ArrayList<>();
    /**
     * Rows matching the current query, rebuilt from listmap on each text change.
     */
    private ArrayList<HashMap<String, Object>> searchmap = new ArrayList<>();

    /**
     * Preferences file whose "tutorial" key holds the last raw response body; it is read back at
     * start-up to show a list before a new response.
     */
    private SharedPreferences data;

    private RequestNetwork videos;
    private RequestNetwork.RequestListener _videos_request_listener;

    /**
     * Reused for every video tap; only action and data are set, so earlier values are overwritten
     * each time.
     */
    private Intent iPlay = new Intent();
    private Intent intent = new Intent();

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState) {
        View _view = _inflater.inflate(R.layout.tutorial_fragment, _container, false);
        // Must run before initializeLogic, because _ui uses the views, videos and data set here.
        initialize(_savedInstanceState, _view);
        initializeLogic();
        return _view;
    }

    private void initialize(Bundle _savedInstanceState, View _view) {
        linear1 = _view.findViewById(R.id.linear1);
        linear2 = _view.findViewById(R.id.linear2);
        recyclerview1 = _view.findViewById(R.id.recyclerview1);
        progressbar1 = _view.findViewById(R.id.progressbar1);
        imageview1 = _view.findViewById(R.id.imageview1);
        edittext1 = _view.findViewById(R.id.edittext1);
        // RequestNetwork takes an Activity, so the host context is cast; the fragment must be
        // attached to an Activity.
        videos = new RequestNetwork((Activity)getContext());
        data = getContext().getSharedPreferences("data", Activity.MODE_PRIVATE);

        imageview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                intent.setClass(getContext().getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            }
        });

        // The filter is recomputed from scratch on every change and bound through a new adapter,
        // not through change notifications.
        edittext1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {
                final String _charSeq = _param1.toString();
                // Cleared first so matches from the previous query do not linger.
                searchmap.clear();
                if (!_charSeq.equals("")) {
                    searchnum = 0;
                    for(int _repeat13 = 0; _repeat13 < listmap.size(); _repeat13++) {
                        map = listmap.get((int)(searchnum));
                        // Case-insensitive substring match on title or description; for example
                        // "intro" matches a title "Introduction to Layouts". Parsed rows always
                        // carry both keys, since a missing one throws before the row is added.
                        if (map.get("title").toString().toLowerCase().contains(_charSeq.toLowerCase()) || map.get("description").toString().toLowerCase().contains(_charSeq.toLowerCase())) {
                            searchmap.add(map);
                        }
                        searchnum++;
                    }
                    recyclerview1.setAdapter(new Recyclerview1Adapter(searchmap));
                }
                else {
                    // An empty query shows the full list again.
                    recyclerview1.setAdapter(new Recyclerview1Adapter(listmap));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence _param1, int _param2, int _param3, int _param4) {}

            @Override
            public void afterTextChanged(Editable _param1) {}
        });

        // The body is written with commit(), which is synchronous, then read back and parsed, so
        // the stored copy and the shown list match. Errors are ignored, leaving the list from the
        // cached body in place.
        _videos_request_listener = new RequestNetwork.RequestListener() {
            @Override
            public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) { data.edit().putString("tutorial", _param2).commit();
                _getYoutubePlaylistData_V3(data.getString("tutorial", "")); }

            @Override
            public void onErrorResponse(String _param1, String _param2) {}
        };
    }

    private void initializeLogic() { _ui();
    }

    public void _ui() {
        // Set the Layout.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            // Day/Night Mode. (Yes)
            GradientDrawable linear2_design = new GradientDrawable();
            // Density is multiplied before the cast. For example, 2.625 gives a radius of 21 px and
            // an elevation of 13 px.
            final int linear2_design_radius = (int)(getContext().getApplicationContext().getResources().getDisplayMetrics().density * 8);
            linear2_design.setColor(0xFF000000);
            linear2_design.setCornerRadius(linear2_design_radius);
            linear2.setElevation((int)(getContext().getApplicationContext().getResources().getDisplayMetrics().density * 5));
            linear2.setBackground(linear2_design);

            // SRC_IN keeps the icon's shape and replaces its colour with white for the dark theme.
            imageview1.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

            edittext1.setTextColor(0xFFFFFFFF);
        }else {
            // Day/Night Mode. (No)
            GradientDrawable linear2_design = new GradientDrawable();
            final int linear2_design_radius = (int)(getContext().getApplicationContext().getResources().getDisplayMetrics().density * 8);
            linear2_design.setColor(0xFFFFFFFF);
            linear2_design.setCornerRadius(linear2_design_radius);
            linear2.setElevation((int)(getContext().getApplicationContext().getResources().getDisplayMetrics().density * 5));
            linear2.setBackground(linear2_design);

            // Light theme mirrors the dark branch with a white card and black icon and text.
            imageview1.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);

            edittext1.setTextColor(0xFF000000);
        }

        // Get the Data
        videos.startRequestNetwork("GET", "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId=PL4U5_Ty6o1glw8jog-ZyRljjO3Oqb_AO8&key=YOUR_API_KEY", "A", _videos_request_listener);

        // Set the Adapter.
        recyclerview1.setAdapter(new Recyclerview1Adapter(listmap));
        recyclerview1.setLayoutManager(new LinearLayoutManager(getContext()));

        // A non-empty cached body is parsed here, so a stored list can show without waiting for
        // the request to answer.
        if (!data.getString("tutorial", "").equals("")) {
            _getYoutubePlaylistData_V3(data.getString("tutorial", ""));
        }
    }

    /**
     * Expects a JSON object with an "items" array; each item's "snippet" supplies title,
     * description, medium thumbnail URL, publish time and an optional video id. A missing required
     * field throws JSONException and stops the loop, keeping the rows already added.
     */
    public void _getYoutubePlaylistData_V3(final String _data) {
        try {
            tutorialVm.clear();
            // Also empties the list held by the bound adapter, since adapters share it.
            listmap.clear();

            JSONArray items = new JSONObject(_data).getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                tutorialVm = new HashMap<>();
                tutorialVm.put("title", item.getJSONObject("snippet").getString("title"));
                tutorialVm.put("description", item.getJSONObject("snippet").getString("description"));
                // Only the "medium" thumbnail size is used; an item without it aborts parsing at
                // this point.
                tutorialVm.put("thumbnail", item.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("medium").getString("url"));

                // A missing resourceId or videoId stores an empty string, so the item is still
                // listed, but the link it opens then carries no id.
                try {
                    tutorialVm.put("videoId", item.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId"));
                } catch (Exception e) {
                    tutorialVm.put("videoId", "");
                }

                // The adapter keeps the first 10 characters, the date part of a timestamp shaped
                // like YYYY-MM-DDThh:mm:ssZ.
                tutorialVm.put("time", item.getJSONObject("snippet").getString("publishedAt"));

                listmap.add(tutorialVm);
            }
            // The search watcher binds listmap again, filtered by any query typed.
            edittext1.setTextKeepState(edittext1.getText());
            recyclerview1.setLayoutManager(new LinearLayoutManager(getContext()));

            // The progress bar stays visible while there are no rows, so an empty items array
            // keeps it spinning.
            if (listmap.size() == 0) {
                progressbar1.setVisibility(View.VISIBLE);
            }
            else {
                progressbar1.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // Shows the rows read before the error, and tells it in place of the progress bar.
            edittext1.setTextKeepState(edittext1.getText());
            progressbar1.setVisibility(View.GONE);
            // The exception message itself is shown as the toast text.
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders a given list by reference; item count and row contents follow later changes to that
     * list.
     */
    public class Recyclerview1Adapter extends RecyclerView.Adapter<Recyclerview1Adapter.ViewHolder> {
        ArrayList<HashMap<String, Object>> _data;

        public Recyclerview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
            _data = _arr;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup _viewGroup, int _i) {
            // Inflated with no parent, so the item's layout params are set by hand below to fill
            // the width and wrap its height.
            LayoutInflater _inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View _view = _inflater.inflate(R.layout.list_video, null);
            RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            _view.setLayoutParams(_lp);
            return new ViewHolder(_view);
        }

        @Override
        public void onBindViewHolder(ViewHolder _holder, final int _position) {
            View _view = _holder.itemView;

            final LinearLayout linear1 = _view.findViewById(R.id.linear1);
            final LinearLayout linear2 = _view.findViewById(R.id.linear2);
            final LinearLayout linear3 = _view.findViewById(R.id.linear3);
            final TextView textview3 = _view.findViewById(R.id.textview3);
            final TextView textview2 = _view.findViewById(R.id.textview2);
            final LinearLayout linear4 = _view.findViewById(R.id.linear4);
            final ImageView imageview1 = _view.findViewById(R.id.imageview1);
            final TextView textview1 = _view.findViewById(R.id.textview1);
            final ImageView imageview2 = _view.findViewById(R.id.imageview2);

            // Height is 0.5625 of the display width, a 16:9 box; a 1080 px wide screen gives 607
            // px after the cast drops the .5.
            linear2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(SketchwareUtil.getDisplayWidthPixels(getContext().getApplicationContext()) * 0.5625)));
            linear2.setOrientation(LinearLayout.VERTICAL);

            // Parsed rows always have every key; these checks only matter for maps built
            // elsewhere.
            if (_data.get(_position).containsKey("thumbnail")) {
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    // Day/Night Mode. (Yes)
                    Glide.with(getContext().getApplicationContext()).load(_data.get(_position).get("thumbnail").toString()).placeholder(R.drawable.placeholder_dark).error(R.drawable.placeholder_dark).into(imageview1);
                    textview1.setTextColor(0xFFFFFFFF);
                    textview2.setTextColor(0xFFFFFFFF);
                }else {
                    // Day/Night Mode. (No)
                    Glide.with(getContext().getApplicationContext()).load(_data.get(_position).get("thumbnail").toString()).placeholder(R.drawable.placeholder_light).error(R.drawable.placeholder_light).into(imageview1);
                    textview1.setTextColor(0xFF000000);
                    textview2.setTextColor(0xFF000000);
                }
            }

            if (_data.get(_position).containsKey("title")) {
                textview1.setText(_data.get(_position).get("title").toString());
            }

            if (_data.get(_position).containsKey("description")) {
               textview2.setText(_data.get(_position).get("description").toString());
            }

            if (_data.get(_position).containsKey("time")) {
                // Expects at least 10 characters; a shorter value throws
                // StringIndexOutOfBoundsException.
                textview3.setText(_data.get(_position).get("time").toString().substring(0, 10));
            }

            linear2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View _view) {
                    // _position is captured at bind time, so the tap reads the row that was bound
                    // to this view.
                    if (_data.get(_position).containsKey("videoId")) {
                        iPlay.setAction(Intent.ACTION_VIEW);
                        iPlay.setData(Uri.parse("https://youtu.be/".concat(_data.get(_position).get("videoId").toString())));
                        startActivity(iPlay);
                    }
                }
            });

            // The description is selectable, with Linkify.ALL turning web, email, phone and map
            // text into links coloured blue.
            textview2.setTextIsSelectable(true);
            textview2.setClickable(true);
            Linkify.addLinks(textview2, Linkify.ALL);
            textview2.setLinkTextColor(Color.parseColor("#2196f3"));
            textview2.setLinksClickable(true);
            // The description starts collapsed, with the down arrow, on every bind. Tapping linear3
            // toggles it and swaps the arrow icon to match.
            textview2.setVisibility(View.GONE);
            imageview2.setImageResource(R.drawable.ic_arrow_drop_down_grey);

            linear3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View _view) {
                    // Visibility decides the toggle: visible collapses and shows the down arrow,
                    // otherwise expands and shows the up arrow.
                    if (textview2.getVisibility() == View.VISIBLE) {
                        textview2.setVisibility(View.GONE);
                        imageview2.setImageResource(R.drawable.ic_arrow_drop_down_grey);
                    } else {
                        textview2.setVisibility(View.VISIBLE);
                        imageview2.setImageResource(R.drawable.ic_arrow_drop_up_grey);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Current size of the shared list, so it changes when the parser clears or refills
            // listmap.
            return _data.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View v) {
                super(v);
            }
        }
    }
}
