/*
 * Shows a two-page home screen. One page lists text and images fetched with the "home_text" server
 * call. The other page has a button that requests a barcode with "generate_access_code" and counts
 * down how long that barcode stays valid. onCreateView connects the views, clears the text list
 * with reset() and then starts the text request, and the replies are handled in httpReplyHomeText
 * and httpReplyGenerateAccessCode. The access code button is disabled while a request is pending
 * or a countdown runs, and the countdown is cancelled in onDestroyView. The pager adapter creates
 * no views; it hands out two pages that are already present in the inflated layout.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Application object whose server, config and user record are used by both server requests and
     * by the image URL.
     */
    private App app;
    private Activity activity;

    private static final String TAG = "HomeFragment";

    private Button access_code_button;
    private TextView access_code_counter;
    private Integer access_code_counter_value;
    private ImageView access_code_image_view;
    /**
     * Holds the running countdown so onDestroyView can cancel it; it stays null until the first
     * successful access code reply.
     */
    private CountDownTimer access_code_timer;
    private ProgressBar access_code_progress;
    private TextView home_text;
    private LinearLayout home_text_layout;

    /**
     * The arguments bundle stays empty; this fragment reads no arguments.
     */
    public static HomeFragment newInstance() {

        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Cached here because onCreateView and the reply handlers use it to set the title, build
        // views and send requests.
        activity = getActivity();

        // The cast requires the application class to be App.
        app = (App) getActivity().getApplication();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity.setTitle(R.string.title_home);

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        home_text_layout = (LinearLayout) rootView.findViewById(R.id.home_text_layout);

        access_code_button = (Button) rootView.findViewById(R.id.access_code_button);
        access_code_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                generateAccessCode();
            }
        });
        access_code_counter = (TextView) rootView.findViewById(R.id.access_code_counter);
        access_code_progress = (ProgressBar) rootView.findViewById(R.id.access_code_progress);
        access_code_image_view = (ImageView) rootView.findViewById(R.id.access_code_image_view);

        WizardPagerAdapter adapter = new WizardPagerAdapter();
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.home_pager);
        // A limit above the page count keeps both pages attached, so the pager never needs to
        // destroy either one.
        pager.setOffscreenPageLimit(5);
        pager.setAdapter(adapter);

        // Removes whatever the layout already holds, so the list shows only entries added from the
        // server reply.
        reset();

        getHomeText();

        return rootView;

    }

    /**
     * Empties the home text list; getHomeText does not clear it, so a refill needs this call
     * first.
     */
    public void reset() {

        home_text_layout.removeAllViews();

    }

    @Override
    public void onResume() {

        System.out.println("call to onresume in home fragment");

        super.onResume();

        activity.setTitle(R.string.title_home);

    }

    /**
     * The access code countdown ticks on the views of this screen, so it ends with them.
     */
    @Override
    public void onDestroyView() {

        // Cancelling here stops later ticks from writing into views that no longer belong to a
        // shown screen.
        super.onDestroyView();

        if (access_code_timer != null) {
            access_code_timer.cancel();
        }

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

    }

    @Override
    public void onDetach() {

        super.onDetach();

    }

    /* DEAL WITH VISIBILITY CHANGES */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            if (isResumed()) {

            }
        }
    }

    /**
     * Sends no parameters; the reply is passed on to httpReplyHomeText.
     */
    private void getHomeText() {

        HashMap<String, String> http_post_params = new HashMap<String, String>();

        app.server.httpPostRequest(activity, "home_text", http_post_params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject http_reply) throws JSONException {
                httpReplyHomeText(http_reply);
            }
        });

    }

    public void httpReplyHomeText(JSONObject http_reply) throws JSONException {

        // A reply that arrives after the user left the screen has no screen left to show it on.
        if (!isAdded()) {
            return;
        }

        // Failure is checked on two levels, the outer "res" and then data.res, and each level
        // shows its own "msg". In both cases a non-cancelable dialog appears whose OK button only
        // closes it.
        if (!http_reply.getBoolean("res")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(http_reply.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else {

            JSONObject data = http_reply.getJSONObject("data");

            if (!data.getBoolean("res")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            } else {

                // Entries are drawn only when count is exactly 1. For any other count, including
                // 0, the list stays empty and nothing is shown.
                if (data.getInt("count") == 1) {

                    JSONObject home_text_record = data.getJSONObject("record");

                    // Gson turns pt_text into nested lists, so every element is itself a list read
                    // by position.
                    ArrayList home_text_items = new Gson().fromJson(String.valueOf(home_text_record.getJSONArray("pt_text")), ArrayList.class);

                    // Converts 10 dp to pixels; at a density of 2.0 this gives 20 px, which
                    // becomes the bottom margin after each entry.
                    int separator = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                    // One LayoutParams object is shared by every text body and image. Headings get
                    // none, so each bold heading sits directly on top of its text.
                    LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout_params.setMargins(0, 0, 0, separator);

                    for (int i = 0; i < home_text_items.size(); i++) {

                        ArrayList home_text_item = (ArrayList) home_text_items.get(i);

                        // A two-element item is a heading plus its text. Any other size is treated
                        // as an image whose first element is the file name.
                        if (home_text_item.size() == 2) {

                            String template = home_text_item.get(0).toString();
                            String text = home_text_item.get(1).toString();

                            TextView template_view = new TextView(activity);
                            template_view.setText(template);
                            template_view.setTypeface(null, Typeface.BOLD);
                            home_text_layout.addView(template_view);

                            TextView text_view = new TextView(activity);
                            text_view.setText(text);
                            text_view.setLayoutParams(layout_params);
                            home_text_layout.addView(text_view);

                        } else {

                            ImageView image_view = new ImageView(activity);
                            image_view.setLayoutParams(layout_params);
                            home_text_layout.addView(image_view);

                            // With r_c_id 7 and file name banner.png, the URL is the s_images_url
                            // value followed by "/home/7/banner.png".
                            String image_url = app.config.get("s_images_url") + "/home/" + app.user.record.get("r_c_id") + "/" + home_text_item.get(0);

                            // Binding Glide to the fragment ties the load to its lifecycle. The
                            // placeholder shows until the image arrives, and fitCenter scales the
                            // image to fit the view.
                            Glide.with(this)
                                    .load(image_url)
                                    .apply(new RequestOptions()
                                        .placeholder(R.drawable.default_placeholder)
                                        .fitCenter())
                                    .into(image_view);

                        }
                    }
                }
            }
        }
    }

    /**
     * The button is disabled before the request so extra taps cannot start a second request or
     * countdown. It becomes usable again on an error reply or when the countdown ends.
     */
    private void generateAccessCode() {

        access_code_button.setClickable(false);
        access_code_button.setBackgroundColor(getResources().getColor(R.color.button_disabled));

        HashMap<String, String> http_post_params = new HashMap<String, String>();

        app.server.httpPostRequest(activity, "generate_access_code", http_post_params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject http_reply) throws JSONException {
                httpReplyGenerateAccessCode(http_reply);
            }
        });

    }

    public void httpReplyGenerateAccessCode(JSONObject http_reply) throws JSONException {

        // A reply that arrives after the user left the screen, or after its views were destroyed,
        // would start a countdown that nothing ends.
        if (getView() == null) {
            return;
        }

        if (!http_reply.getBoolean("res")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(http_reply.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // Neither error path starts a countdown, so the button is re-enabled here and nowhere
            // else.
            access_code_button.setClickable(true);
            access_code_button.setBackgroundColor(getResources().getColor(R.color.button_primary));

        } else {

            JSONObject data = http_reply.getJSONObject("data");

            if (!data.getBoolean("res")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                access_code_button.setClickable(true);
                access_code_button.setBackgroundColor(getResources().getColor(R.color.button_primary));

            } else {

                // The decoded bytes are an encoded image that
                // BitmapFactory turns into the barcode bitmap.
                byte[] access_code_bytes = Base64.decode(data.getString("barcode_img_str"), Base64.DEFAULT);
                // BitmapFactory returns null for bytes it cannot decode, and the image view is
                // then left empty.
                Bitmap access_code_bitmap = BitmapFactory.decodeByteArray(access_code_bytes, 0, access_code_bytes.length);
                access_code_image_view.setImageBitmap(access_code_bitmap);

                // The validity is in seconds, and it becomes the progress maximum so the bar
                // starts full and shrinks to zero.
                final int access_code_validity = data.getInt("validity");

                // Resets the colours to the default, because an earlier countdown may have left
                // them in the expiring colour.
                access_code_counter.setTextColor(getResources().getColor(R.color.access_code_progress_default));
                access_code_progress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.access_code_progress_default)));
                access_code_counter.setVisibility(View.VISIBLE);
                access_code_progress.setMax(access_code_validity);
                access_code_progress.setVisibility(View.VISIBLE);

                // The timer runs for validity × 1000 ms and ticks once per second; a validity of
                // 60 gives 60000 ms.
                access_code_timer = new CountDownTimer(access_code_validity * 1000,1000) {

                    // Belongs to each timer, so the colour change happens at most once per
                    // countdown.
                    boolean is_expiring = false;

                    public void onTick(long millisUntilFinished) {

                        // Integer division rounds down, so 29 999 ms left shows as 29.
                        int seconds_left = (int)(millisUntilFinished / 1000);

                        // The colour switches once half the validity has passed. With a validity
                        // of 60 it changes at 30 seconds left; with 7 it changes at 3, because 7 /
                        // 2 is 3.
                        if (!is_expiring && seconds_left <= (access_code_validity / 2)) {

                            access_code_counter.setTextColor(getResources().getColor(R.color.access_code_progress_expiring));
                            access_code_progress.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.access_code_progress_expiring)));

                            is_expiring = true;

                        }

                        access_code_counter.setText(Integer.toString(seconds_left));
                        access_code_progress.setProgress(seconds_left);

                    }

                    // Clears the barcode, hides the counter and the bar, and restores the button
                    // so a new code can be requested.
                    public void onFinish() {

                        access_code_image_view.setImageBitmap(null);
                        access_code_counter.setVisibility(View.GONE);
                        access_code_progress.setVisibility(View.GONE);
                        access_code_button.setClickable(true);
                        access_code_button.setBackgroundColor(getResources().getColor(R.color.button_primary));

                    }

                }.start();

            }
        }
    }

    /**
     * Serves two fixed pages: position 0 is the text scroll view and position 1 is the access code
     * layout. Both are looked up inside the pager rather than inflated.
     */
    class WizardPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            // Stays 0 only for positions above 1, which getCount never allows.
            int resId = 0;

            switch (position) {
                case 0:
                    resId = R.id.home_text_scroll_view;
                    break;
                case 1:
                    resId = R.id.home_access_code_layout;
                    break;
            }

            // Returns the existing child view itself, which also acts as the page key that
            // isViewFromObject compares.
            return collection.findViewById(resId);

        }

        /**
         * Does nothing, so the page views stay in the pager for the whole life of the layout.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A plain identity check, because instantiateItem returns the view itself as the key.
            return view == object;
        }

    }
}
