/*
 * Lists the user's contact entries from the server's "contacts" endpoint in a RecyclerView.
 * onCreateView builds one header record and one empty row list per type (initializeDataSet) and
 * then requests data. httpReplyContacts files each returned record under its type and flattens
 * headers and rows into list_items in contact_types order, and the inner ContactsAdapter draws
 * that list. Whether app.user.granted_perms contains 300 decides both the note at the top and the
 * add buttons on headers. Tapping a record row or an add button pushes a ContactFragment onto the
 * back stack, and setting needs_reload makes onResume clear the list and fetch it again.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ContactsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContactsFragment extends Fragment {
    /**
     * Shows the user's contacts grouped by type P, M and E, each group led by a header row. A
     * record of any other type is left out of the list.
     */
    private App app;
    private static final String TAG = "ContactsFragment";
    private Activity activity;
    /**
     * Read in onResume; when true the whole list is cleared and fetched again, and the flag is
     * reset first so this happens once per request.
     */
    public boolean needs_reload = false;

    protected RecyclerView.LayoutManager mLayoutManager;
    protected ContactsAdapter contacts_adapter;
    /**
     * Flat list shared with ContactsAdapter, which reads it by position; header records and their
     * rows are interleaved in section order.
     */
    private ArrayList<ContactRecord> list_items;

    private LinearLayout main_form;
    private ProgressBar progress;
    private TextView perm_note;
    private RecyclerView recycler_view;
    /**
     * Fixed order P, M, E that gives both the order of the sections and the only types kept from
     * the reply.
     */
    private ArrayList<String> contact_types;
    /**
     * One "H" record per type, built by initializeDataSet and reused on every refill of
     * list_items.
     */
    private HashMap<String, ContactRecord> headers_data;

    /**
     * Per-type row lists; initializeDataSet replaces them with empty lists before each fetch.
     */
    private HashMap<String, ArrayList<ContactRecord>> rows_data;

    /**
     * libphonenumber instance used by the adapter to format P and M values.
     */
    PhoneNumberUtil phone_util = PhoneNumberUtil.getInstance();

    public ContactsFragment() {
        // Required empty public constructor
    }

    public static ContactsFragment newInstance() {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        app = (App) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity.setTitle(R.string.title_contacts);

        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        progress = (ProgressBar) view.findViewById(R.id.progress);
        main_form = (LinearLayout) view.findViewById(R.id.main_form);
        perm_note = (TextView) view.findViewById(R.id.perm_note);
        recycler_view = view.findViewById(R.id.recycler_view);

        // The adapter repeats this same check to decide whether headers get an add button.
        if(!app.user.granted_perms.contains(300)) {
            perm_note.setText(R.string.contact_no_permission);
            perm_note.setVisibility(View.VISIBLE);
        }
        else perm_note.setVisibility(View.GONE);

        // The order of these adds is the order of the sections on screen.
        contact_types = new ArrayList<String>();
        contact_types.add("P");
        contact_types.add("M");
        contact_types.add("E");
        headers_data = new HashMap<String, ContactRecord>();
        rows_data = new HashMap<String, ArrayList<ContactRecord>>();
        // Must run after contact_types is filled and both maps exist, because it walks the first
        // and writes into the others.
        initializeDataSet();

        // Stays empty until the reply arrives, so the list first shows no rows at all.
        list_items = new ArrayList();

        recycler_view.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        mLayoutManager = new LinearLayoutManager(getActivity());

        // On this first call no layout manager is set yet, so the scroll position stays 0.
        setRecyclerViewLayoutManager();

        contacts_adapter = new ContactsAdapter(activity);

        recycler_view.setAdapter(contacts_adapter);
        // Sent after the adapter is attached, so the notifyDataSetChanged in the reply reaches it.
        getContacts();
        return view;
    }
    /**
     * Header text is found by resource name, e.g. type "P" looks up the string "contact_type_P"; a
     * type without such a string gives identifier 0, and getString then throws
     * Resources.NotFoundException.
     */
    private void initializeDataSet() {
        headers_data.clear();
        rows_data.clear();
        for(String con_type : contact_types) {
            String header_text = getString(getResources().getIdentifier("contact_type_" + con_type, "string", app.getPackageName()));
            // A header record has row_type "H", id 0 and carries its display text in the con_value
            // field.
            ContactRecord record = new ContactRecord("H", 0, con_type, 0, header_text, "");
            headers_data.put(con_type, record);
            rows_data.put(con_type, new ArrayList<ContactRecord>());
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.title_contacts);
        // The flag is cleared, the maps and list_items emptied, and the adapter told before
        // refetching, so the RecyclerView never binds positions that no longer exist.
        if(needs_reload) {
            needs_reload = false;
            initializeDataSet();
            list_items.clear();
            contacts_adapter.notifyDataSetChanged();
            getContacts();
        }
    }

    /**
     * Keeps the first fully visible item in view when the layout manager is swapped; the cast
     * assumes any earlier manager was a LinearLayoutManager.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (recycler_view.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) recycler_view.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        recycler_view.setLayoutManager(mLayoutManager);
        recycler_view.scrollToPosition(scrollPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shows progress and posts an empty parameter map; the reply goes to httpReplyContacts.
     */
    private void getContacts() {
        ((MainActivity)getActivity()).showProgress(true, main_form, progress);

        HashMap<String, String> params = new HashMap<>();
        app.server.httpPostRequest(activity, "contacts", params, new Server.HttpReplyCallbackInterface() {
            @Override
            public void httpReplyReceived(JSONObject json) throws JSONException {
                httpReplyContacts(json);
            }
        });
    }
    /**
     * Each record must carry con_id, con_type, con_primary, con_value and con_desc, or the getX
     * calls throw JSONException. Example: records P1, E1, P2 become [H(P), P1, P2, H(M), H(E),
     * E1], so an empty section still shows its header.
     */
    public void httpReplyContacts(JSONObject json) throws JSONException {
        ((MainActivity)getActivity()).showProgress(false, main_form, progress);
        if(json.getBoolean("res")) {
            JSONObject data = json.getJSONObject("data");
            if (data.getBoolean("res")) {
                int count = data.getInt("count");
                // With a count of 0 no record is read, but the loop below still adds all three
                // headers.
                if(count >= 1) {
                    JSONArray records = data.getJSONArray("records");
                    for(int i=0; i<records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);

                        int con_id = record.getInt("con_id");
                        String con_type = record.getString("con_type");
                        int con_primary = record.getInt("con_primary");
                        String con_value = record.getString("con_value");
                        String con_desc = record.getString("con_desc");

                        ContactRecord rec = new ContactRecord("R", con_id, con_type, con_primary, con_value, con_desc);
                        // A con_type not in contact_types has no section, so it is not shown.
                        if(rows_data.containsKey(con_type)) {
                            rows_data.get(con_type).add(rec);
                        }
                    }
                }
                // Appends to list_items, so the list must be empty beforehand; onResume clears it
                // before every refetch.
                for(String con_type : contact_types) {
                    list_items.add(headers_data.get(con_type));
                    for(ContactRecord rec : rows_data.get(con_type)) {
                        list_items.add(rec);
                    }
                }
                contacts_adapter.notifyDataSetChanged();
            }
            else {
                // A server-side failure shows a non-cancelable dialog with the server's message;
                // OK pops the back stack.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.error_alert_title);
                builder.setMessage(data.getString("msg"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).popBackStackImmediate();
                    }
                });
                AlertDialog errorDialog = builder.create();
                errorDialog.show();
            }
        }
        else {
            // The outer "res" is false: the same dialog, but with the outer message.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.error_alert_title);
            builder.setMessage(json.getString("msg"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity)getActivity()).popBackStackImmediate();
                }
            });
            AlertDialog errorDialog = builder.create();
            errorDialog.show();
        }
    }

    /**
     * Used both for section headers ("H") and contact rows ("R"); the constructor picks icon and
     * colour from the type, and any type other than P, M or E gets the phone icon with the
     * contact_icon_S colour.
     */
    private class ContactRecord {
        private String row_type;

        private int con_id;
        private String con_type;
        /**
         * The adapter shows the primary marker only when this is 1.
         */
        private int con_primary;
        /**
         * For a header record this holds the header text rather than a contact value.
         */
        private String con_value;
        private String con_desc;

        private int icon;
        private int icon_color;

        private ContactRecord(String row_type, int con_id, String con_type, int con_primary, String con_value, String con_desc) {
            this.row_type = row_type;
            this.con_id = con_id;
            this.con_type = con_type;
            this.con_primary = con_primary;
            this.con_value = con_value;
            this.con_desc = con_desc;

            if (this.con_type.equals("P")) {
                this.icon = R.drawable.contact_icon_phone;
                this.icon_color = R.color.contact_icon_P;
            }
            else if (this.con_type.equals("M")) {
                this.icon = R.drawable.contact_icon_mobile;
                this.icon_color = R.color.contact_icon_M;
            }
            else if (this.con_type.equals("E")) {
                this.icon = R.drawable.contact_icon_email;
                this.icon_color = R.color.contact_icon_E;
            }
            else {
                this.icon = R.drawable.contact_icon_phone;
                this.icon_color = R.color.contact_icon_S;
            }

        }
    }

    /**
     * Has a single view type: every item inflates contact_row, and onBindViewHolder shows either
     * the header parts or the record parts.
     */
    class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        private Context context;
        private ContactsAdapter(Context context) {
            this.context = context;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ContactRecord record = list_items.get(position);

            // Holders are recycled between headers and records, so every part is hidden first;
            // otherwise a record bound into a former header holder would keep the header and add
            // button visible.
            holder.section_header.setVisibility(View.GONE);
            holder.con_add_new.setVisibility(View.GONE);
            holder.record_layout.setVisibility(View.GONE);
            holder.con_value.setVisibility(View.GONE);
            holder.con_desc_layout.setVisibility(View.GONE);
            holder.con_primary.setVisibility(View.GONE);
            holder.con_desc.setVisibility(View.GONE);
            holder.con_icon.setVisibility(View.GONE);
            holder.con_arrow.setVisibility(View.GONE);

            if(record.row_type.equals("H")) {
                holder.section_header.setText(record.con_value);
                holder.section_header.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.section_header.setVisibility(View.VISIBLE);

                // The add button appears only when 300 is in granted_perms; its tag carries the
                // section type for addNewButtonClicked.
                if (app.user.granted_perms.contains(300)) {
                    holder.con_add_new.setText(R.string.add_new_contact_button);
                    holder.con_add_new.setVisibility(View.VISIBLE);
                    holder.con_add_new.setTag(record.con_type);
                    holder.con_add_new.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addNewButtonClicked(v.getTag().toString());
                        }
                    });
                }
            }

            if(record.row_type.equals("R")) {
                holder.record_layout.setVisibility(View.VISIBLE);
                // Phone values are parsed with the user's "country" as default region and shown in
                // NATIONAL format; if parsing throws NumberParseException the raw value is shown.
                if(record.con_type.equals("P") || record.con_type.equals("M")) {
                    Phonenumber.PhoneNumber number = null;
                    try {
                        number = phone_util.parse(record.con_value, app.user.r_data_vars.get("country"));
                        String formatted = phone_util.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        holder.con_value.setText(formatted);
                    } catch (NumberParseException e) {
                        holder.con_value.setText(record.con_value);
                    }
                }
                else holder.con_value.setText(record.con_value);
                holder.con_value.setVisibility(View.VISIBLE);
                holder.con_value.setTypeface(null, Typeface.NORMAL);
                holder.con_desc_layout.setVisibility(View.VISIBLE);
                // Only ever set to VISIBLE here; the reset above hides the marker for non-primary
                // rows.
                if(record.con_primary == 1) holder.con_primary.setVisibility(View.VISIBLE);
                holder.con_desc.setText(record.con_desc);
                holder.con_desc.setVisibility(View.VISIBLE);

                holder.con_icon.setImageResource(record.icon);
                // Tints the icon with the colour chosen for the record's type.
                holder.con_icon.setColorFilter(ContextCompat.getColor(context, record.icon_color));
                holder.con_icon.setVisibility(View.VISIBLE);
                holder.con_arrow.setImageResource(R.drawable.arrow_right);
                holder.con_arrow.setColorFilter(ContextCompat.getColor(context, R.color.list_chevron_color));
                holder.con_arrow.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            return list_items.size();
        }


        /**
         * Holds the parts of both row kinds, header and record, since every item shares one
         * layout.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView section_header;

            private final LinearLayout record_layout;
            private final ImageView con_icon;
            private final TextView con_value;
            private final LinearLayout con_desc_layout;
            private final ImageView con_primary;
            private final TextView con_desc;

            private final Button con_add_new;
            private final ImageView con_arrow;

            private ViewHolder(View view) {
                super(view);
                // The whole row is clickable; rowClicked then ignores header positions.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // getAdapterPosition can be NO_POSITION (-1) during layout changes; such a
                        // tap is ignored, as list_items.get would then throw.
                        if(getAdapterPosition() != RecyclerView.NO_POSITION) {
                            rowClicked(getAdapterPosition());
                        }
                    }
                });

                section_header = (TextView) view.findViewById(R.id.section_header);

                record_layout = (LinearLayout) view.findViewById(R.id.record_layout);
                con_icon = (ImageView) view.findViewById(R.id.con_icon);
                con_value = (TextView) view.findViewById(R.id.con_value);
                con_desc_layout = (LinearLayout) view.findViewById(R.id.con_desc_layout);
                con_primary = (ImageView) view.findViewById(R.id.con_primary);
                con_desc = (TextView) view.findViewById(R.id.con_desc);

                con_add_new = (Button) view.findViewById(R.id.con_add_new);
                con_arrow = (ImageView) view.findViewById(R.id.con_arrow);
            }
        }

        /**
         * Only "R" rows react: a ContactFragment for the record's type and id is added over this
         * one and put on the back stack, so back returns to this list; the cast needs the adapter
         * to be built with an AppCompatActivity.
         */
        public void rowClicked(int position) {
            ContactRecord record = list_items.get(position);
            if(record.row_type.equals("R")) {
                AppCompatActivity context = (AppCompatActivity) this.context;
                ContactFragment newFragment = ContactFragment.newInstance(record.con_type, record.con_id);
                System.out.println(newFragment.getTag());

                context.getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, newFragment, "contact")
                        .addToBackStack("contact")
                        .commit();
            }
        }

        /**
         * Opens ContactFragment with the section's type and id 0, added over this list and put on
         * the back stack in the same way as rowClicked.
         */
        private void addNewButtonClicked(String con_type) {
            AppCompatActivity context = (AppCompatActivity) this.context;

            ContactFragment newFragment = ContactFragment.newInstance(con_type, 0);
            context.getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, newFragment, "contact")
                    .addToBackStack("contact")
                    .commit();
        }
    }
}
