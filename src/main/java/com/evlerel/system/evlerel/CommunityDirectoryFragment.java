/*
 * Lists community residents with their name, address and a phone number that can be tapped,
 * filtered by a search box in the menu. onCreateView sets up the RecyclerView and calls
 * getDirectory, which posts a community_directory request. httpReplyGetDirectory turns each
 * returned record into a DirectoryRecord and adds it to two lists. full_items_list keeps every
 * record, while visible_items_list holds the ones that match the current search and is the list
 * the adapter reads. Both lists must change together, and the adapter must be notified afterwards.
 */
package com.evlerel.system.evlerel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityDirectoryFragment extends Fragment {

    private static final String TAG = "CommunityDirectoryFragment";

    private App app;
    private Activity activity;

    /**
     * Every record from the last reply, in server order; this is the list the filter reads from.
     */
    private ArrayList<DirectoryRecord> full_items_list;
    /**
     * The rows on screen; an adapter position maps directly to an index in this list.
     */
    private ArrayList<DirectoryRecord> visible_items_list;

    protected ProgressBar progress;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected DirectoryAdapter directory_adapter;

    public static CommunityDirectoryFragment newInstance() {
        CommunityDirectoryFragment fragment = new CommunityDirectoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        app = (App) getActivity().getApplication();
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity.setTitle(R.string.title_community_directory);

        View v = inflater.inflate(R.layout.fragment_community_directory, container, false);

        // Fresh lists on each view creation; without them the fetch below would append a second
        // copy of every row.
        full_items_list = new ArrayList<>();
        visible_items_list = new ArrayList<>();

        // Progress
        progress = v.findViewById(R.id.progress);


        mRecyclerView = v.findViewById(R.id.directory_recycler_view);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL));


        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());

        setRecyclerViewLayoutManager();

        // specify an adapter
        directory_adapter = new DirectoryAdapter(activity);
        mRecyclerView.setAdapter(directory_adapter);

        getDirectory();

        return v;
    }

    /**
     * On the first call no layout manager is set yet, so the list starts at position 0; a later
     * call keeps the first fully visible row in view.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;
        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.community_directory_menu, menu);

        MenuItem item = menu.findItem(R.id.menu_search_directory);

        SearchView sv = (SearchView) item.getActionView();
        // The query starts empty each time the menu is built, which matches the unfiltered list.
        sv.setQuery("", false);
        sv.setQueryHint(getResources().getString(R.string.directory_search_placeholder));


        sv.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; returning false leaves the SearchView's default
                // handling in place.
                filterDirectoryList(newText);
                return false;
            }
        });

    }



    private void getDirectory() {

        showProgress(true);

        HashMap<String,String> post_data = new HashMap<>();

        app.server.httpPostRequest(activity, "community_directory", post_data, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject obj) throws JSONException {
                httpReplyGetDirectory(obj);
            }
        });

    }

    public void httpReplyGetDirectory(JSONObject reply) throws JSONException {

        // The user may have left this screen before the reply arrived.
        if (!isAdded()) return;

        showProgress(false);

        if (reply.getBoolean("res")) {

            JSONObject data_data = reply.getJSONObject("data");

            if (data_data.getBoolean("res")) {

                int directory_count = data_data.getInt("count");

                // A count below 1 skips the records array and leaves the list empty. Otherwise the
                // loop runs over the array's length, not over count.
                if(directory_count>=1){

                    JSONArray jsonArray = data_data.getJSONArray("records");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject record = jsonArray.getJSONObject(i);

                        String r_name = record.getString("r_name");
                        String a_address = record.getString("a_address");
                        String rd_contact = record.getString("rd_contact");

                        DirectoryRecord r = new DirectoryRecord(r_name, a_address, rd_contact);
                        // The same object goes into both lists, so the filter only chooses among
                        // records and never copies them.
                        full_items_list.add(r);
                        visible_items_list.add(r);
                    }

                    directory_adapter.notifyDataSetChanged();
                }

            } else {
                // Not cancellable; OK pops this screen off the back stack, as in the outer failure
                // branch.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(data_data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).popBackStackImmediate();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(reply.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).popBackStackImmediate();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }



    /**
     * Empty text matches every record, since any string contains "". Matching is a
     * case-insensitive substring test on name or address only, so the phone number is not
     * searched. Example: "ma" matches the name "Maria" because "maria" contains "ma".
     */
    private void filterDirectoryList(String search_text){
        visible_items_list.clear();
        search_text = search_text.toLowerCase();
        for(int i=0;i<full_items_list.size();i++){
            DirectoryRecord r = full_items_list.get(i);
            if(r.name_lower.contains(search_text) || r.address_lower.contains(search_text)) visible_items_list.add(r);
        }
        // Reports a full data change, so every visible row is bound again.
        directory_adapter.notifyDataSetChanged();
    }

    private void showProgress(final boolean show) {
        // Hide keyboard
        App.hideKeyboard(activity);

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // RecyclerView
        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        mRecyclerView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // Progress
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        progress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.ViewHolder> {

        private Context context;

        public class ViewHolder extends RecyclerView.ViewHolder {

            private final ImageView r_icon;
            private final TextView r_name;
            private final TextView r_address;
            private final TextView rd_contact;

            private ViewHolder(View v) {
                super(v);
                r_icon = v.findViewById(R.id.r_icon);
                r_name = v.findViewById(R.id.r_name);
                r_address = v.findViewById(R.id.r_address);
                rd_contact = v.findViewById(R.id.rd_contact);
            }
        }

        private DirectoryAdapter(Context context) {
            super();
            this.context = context;
        }

        // Create new views (invoked by the layout manager)
        @NonNull
        @Override
        public DirectoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.directory_row, viewGroup, false);

            return new DirectoryAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DirectoryAdapter.ViewHolder viewHolder, final int position) {

            // Reads from the filtered list, so positions follow the current search.
            DirectoryRecord r = visible_items_list.get(position);


            viewHolder.r_icon.setImageResource(R.drawable.resident_icon);
            viewHolder.r_icon.setColorFilter(ContextCompat.getColor(context, R.color.directory_resident_icon));

            viewHolder.r_name.setText(r.name);
            viewHolder.r_address.setText(r.address);
            viewHolder.rd_contact.setText(r.contact);
            viewHolder.rd_contact.setClickable(true);
            // The formatted number is stored on the view as its tag, and the click handler reads
            // it back from there rather than from r.
            viewHolder.rd_contact.setTag(r.contact);
            viewHolder.rd_contact.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // Opens the dialer with the number filled in; ACTION_DIAL does not place the
                    // call and needs no call permission.
                    intent.setData(Uri.parse("tel:" + v.getTag().toString()));
                    startActivity(intent);
                }
            });

        }

        // Return the size of dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return visible_items_list.size();
        }


    }

    /**
     * Created together with the fragment, so it exists before any DirectoryRecord uses it.
     */
    PhoneNumberUtil phone_util = PhoneNumberUtil.getInstance();

    /**
     * Holds one row's display text plus lowercase copies of the name and address, made once, so
     * filtering does not lowercase every record on every keystroke.
     */
    class DirectoryRecord {

        public String name;
        private String address;
        private String contact;
        private String name_lower;
        private String address_lower;

        private DirectoryRecord(String name, String address, String contact) {

            this.name = name;
            this.address = address;

            // Lowercased with the default locale, the same way as the search text, so case
            // differences do not block a match.
            this.name_lower = name.toLowerCase();
            this.address_lower = address.toLowerCase();

            // If the user has no "country" entry, parse gets a null region, so only numbers
            // written with a leading + succeed and the rest fall through to the catch.
            try {
                // Numbers are parsed against the user's "country" region so local numbers without
                // a country code still parse; those of the user's country calling code are shown in
                // national format, others in international format with their country code.
                Phonenumber.PhoneNumber contact_number = phone_util.parse(contact, app.user.r_data_vars.get("country"));
                // For a region code with no known calling code, getCountryCodeForRegion returns 0,
                // which no parsed number has, so such numbers are shown in international format.
                boolean national = contact_number.getCountryCode() == phone_util.getCountryCodeForRegion(app.user.r_data_vars.get("country"));
                this.contact = phone_util.format(contact_number, national ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
                // Keep the raw contact when it can't be parsed.
                this.contact = contact;
            }

        }
    }
}
