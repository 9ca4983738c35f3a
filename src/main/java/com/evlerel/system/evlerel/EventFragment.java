/*
 * Shows a form for adding an event, when `ev_id` is 0, or editing an existing one, and sends the
 * result to the server. The form holds a name, a pass type chosen from a spinner, start and end
 * dates, and start and end times. `onCreateView` builds the form, fills in default values and then
 * calls `getRecordForEdit`. Its reply supplies the pass types and, for an existing event, the
 * stored values. Date and time parts live in int fields that the pickers and the loaded record
 * write and `saveEvent` reads. After a successful save or delete, the reply handler updates the
 * list fragment tagged "events" and pops the back stack.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFragment extends Fragment {

    private static final String TAG = "EventFragment";

    /**
     * Argument key that `newInstance` writes the id under and `onCreateView` reads it back from.
     */
    private static final String arg_ev_id = "ev_id";
    /**
     * Set to 0 for a new event, otherwise the id of an existing one. This value chooses the title,
     * the save endpoint, whether delete can appear and whether a stored record is read from the
     * reply.
     */
    private int ev_id;
    /**
     * Permission number looked up in `app.user.granted_perms`, both when the view is built and
     * again when the menu is built.
     */
    private int permission_ident = 900;

    private App app;
    private Activity activity;
    private LinearLayout form_view;
    private ProgressBar progress_view;
    private TextView main_error;
    /**
     * Maps field keys in the server's error reply to the input that should show each message. The
     * date keys are `vi_s_d_display` and `vi_e_d_display`, not the `vi_s_d` and `vi_e_d` names
     * that are posted.
     */
    private HashMap<String, TextView> error_fields;
    private TextView permNote;
    /**
     * Public flag read in `onCreateView` and `onCreateOptionsMenu`, so it must be set before the
     * view is created to lock the inputs and keep save and delete from being shown.
     */
    public boolean can_edit = true;

    private EditText ev_name_input;
    private Spinner ev_pt_spinner;
    private EditText ev_pt_input;
    private EditText ev_s_d_input;
    private EditText ev_e_d_input;
    private EditText ev_s_t_input;
    private EditText ev_e_t_input;

    /**
     * Keeps the id in the fragment's arguments rather than a field, so the framework can restore
     * it when it recreates the fragment.
     */
    public static EventFragment newInstance(int ev_id) {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putInt(arg_ev_id, ev_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application and activity are cached here. Later code uses them for the title, server
        // calls and fragment manager lookups.
        app = (App) getActivity().getApplication();
        activity = getActivity();
        // Without this call `onCreateOptionsMenu` is not invoked, and the save and delete items
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // The id is read again on every view creation, so a recreated view keeps the same add or
        // edit mode.
        ev_id = getArguments().getInt(arg_ev_id);

        if(ev_id == 0)
            activity.setTitle(R.string.add_event_title);
        else
            activity.setTitle(R.string.edit_event_title);

        View fragment_view = inflater.inflate(R.layout.fragment_event, container, false);

        permNote = fragment_view.findViewById(R.id.permNote);
        // Without permission_ident, the fields are locked and the save and delete buttons stay
        // hidden.
        if(!app.user.granted_perms.contains(permission_ident)) {
            permNote.setText(R.string.contact_no_permission);
            permNote.setVisibility(View.VISIBLE);
        }
        else
            permNote.setVisibility(View.GONE);

        // Both dates start on the community's current day. Months are kept 1-based (1 to 12),
        // hence the +1 on Calendar's 0-based month.
        s_d_y = app.user.community_time.get(Calendar.YEAR);
        s_d_m = app.user.community_time.get(Calendar.MONTH)+1;
        s_d_d = app.user.community_time.get(Calendar.DAY_OF_MONTH);
        e_d_y = app.user.community_time.get(Calendar.YEAR);
        e_d_m = app.user.community_time.get(Calendar.MONTH)+1;
        e_d_d = app.user.community_time.get(Calendar.DAY_OF_MONTH);
        // Picker bounds run from that day to the same day one year later. Calendar needs the
        // 0-based month back, so a stored month 12 becomes Calendar month 11.
        min_date_calendar.set(s_d_y, s_d_m-1, s_d_d);
        max_date_calendar.set(s_d_y+1, s_d_m-1, s_d_d);

        // Default times cover the whole day, 00:00 to 23:59, stored in 24-hour form.
        s_t_h = 0;
        s_t_m = 0;
        e_t_h = 23;
        e_t_m = 59;

        main_error = fragment_view.findViewById(R.id.main_error);

        // Rebuilt on each view creation so it only refers to the views inflated this time.
        error_fields = new HashMap<>();

        ev_name_input = fragment_view.findViewById(R.id.ev_name_field);
        error_fields.put("ev_name", ev_name_input);
        if(!app.user.granted_perms.contains(permission_ident))
            ev_name_input.setFocusable(false);

        // The pass type input is also disabled, which stops its click listener from opening the
        // spinner for users without permission.
        ev_pt_input = fragment_view.findViewById(R.id.ev_pt_field);
        if(!app.user.granted_perms.contains(permission_ident)) {
            ev_pt_input.setFocusable(false);
            ev_pt_input.setClickable(false);
            ev_pt_input.setEnabled(false);
        }
        // The adapter is backed by `pt_type_list`, which starts empty and is filled from the
        // server reply, followed by `notifyDataSetChanged`.
        ev_pt_spinner = fragment_view.findViewById(R.id.ev_pt_spinner);
        pt_type_list = new ArrayList<>();
        pt_id_list = new ArrayList<>();
        pt_adapter = new ArrayAdapter<>(
                fragment_view.getContext(),
                android.R.layout.simple_spinner_item,
                pt_type_list
        );
        pt_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ev_pt_spinner.setAdapter(pt_adapter);
        // The text input is the visible field. Tapping it opens the spinner's drop-down through
        // `performClick`.
        ev_pt_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ev_pt_spinner.performClick();
            }
        });
        // The chosen index goes into `selected_pt`, which `saveEvent` uses to pick the id from
        // `pt_id_list`. The type text is copied into the input.
        ev_pt_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int select_pt_index, long l) {
                selected_pt = select_pt_index;
                ev_pt_input.setText(pt_type_list.get(select_pt_index));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        // Error key matches the `vi_pt_id` post key, so a server message about the pass type lands
        // on this input.
        error_fields.put("vi_pt_id", ev_pt_input);

        fragment_view.findViewById(R.id.ev_s_d_layout).setVisibility(View.VISIBLE);
        fragment_view.findViewById(R.id.ev_e_d_layout).setVisibility(View.VISIBLE);

        ev_s_d_input = fragment_view.findViewById(R.id.ev_s_d_field);
        if(!app.user.granted_perms.contains(permission_ident)) {
            ev_s_d_input.setFocusable(false);
            ev_s_d_input.setClickable(false);
            ev_s_d_input.setEnabled(false);
        }
        // Shows the default start date until the picker or the loaded record changes it.
        setDateFieldValue(ev_s_d_input, s_d_y, s_d_m, s_d_d);
        ev_s_d_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The picker works with 0-based months, so it is opened with `s_d_m-1`, and the
                // callback adds 1 back. Picking January gives month 0, which is stored as `s_d_m`
                // = 1.
                DatePickerDialog picker = new DatePickerDialog(
                        getActivity(),
                        android.R.style.Theme_DeviceDefault_Light_Dialog,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                s_d_y = year;
                                s_d_m = month+1;
                                s_d_d = dayOfMonth;
                                setDateFieldValue(ev_s_d_input, year, month+1, dayOfMonth);
                            }
                        },
                        s_d_y, s_d_m-1, s_d_d
                );
                picker.setTitle(R.string.ev_s_d_field_label);
                // A pending server error replaces the plain title with a red error view and is
                // then cleared from the field, so it shows only once.
                if(ev_s_d_input.getError() != null) {
                    picker.setCustomTitle(createDialogErrorView(ev_s_d_input.getError().toString()));
                    ev_s_d_input.setError(null);
                }
                // Bounds come from the calendars set in `onCreateView`, so the start date cannot
                // be picked outside that one-year window.
                picker.getDatePicker().setMinDate(min_date_calendar.getTimeInMillis());
                picker.getDatePicker().setMaxDate(max_date_calendar.getTimeInMillis());
                picker.show();
            }
        });
        error_fields.put("vi_s_d_display", ev_s_d_input);

        ev_e_d_input = fragment_view.findViewById(R.id.ev_e_d_field);
        if(!app.user.granted_perms.contains(permission_ident)) {
            ev_e_d_input.setFocusable(false);
            ev_e_d_input.setClickable(false);
            ev_e_d_input.setEnabled(false);
        }
        // End date mirrors the start date: same defaults, same 1-based storage and same bounds.
        setDateFieldValue(ev_e_d_input, e_d_y, e_d_m, e_d_d);
        ev_e_d_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                DatePickerDialog picker = new DatePickerDialog(
                        getActivity(),
                        android.R.style.Theme_DeviceDefault_Light_Dialog,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Same 0-based to 1-based month conversion as for the start date.
                                e_d_y = year;
                                e_d_m = month+1;
                                e_d_d = dayOfMonth;
                                setDateFieldValue(ev_e_d_input, year, month+1, dayOfMonth);
                            }
                        },
                        e_d_y, e_d_m-1, e_d_d
                );
                picker.setTitle(R.string.ev_e_d_field_label);
                if(ev_e_d_input.getError() != null) {
                    picker.setCustomTitle(createDialogErrorView(ev_e_d_input.getError().toString()));
                    ev_e_d_input.setError(null);
                }
                picker.getDatePicker().setMinDate(min_date_calendar.getTimeInMillis());
                picker.getDatePicker().setMaxDate(max_date_calendar.getTimeInMillis());
                picker.show();
            }
        });
        error_fields.put("vi_e_d_display", ev_e_d_input);

        ev_s_t_input = fragment_view.findViewById(R.id.ev_s_t_field);
        if(!app.user.granted_perms.contains(permission_ident)) {
            ev_s_t_input.setFocusable(false);
            ev_s_t_input.setClickable(false);
            ev_s_t_input.setEnabled(false);
        }
        // Time pickers are opened with `false` for 12-hour display, but the values stored and
        // passed around stay in 24-hour form.
        setTimeFieldValue(ev_s_t_input, s_t_h, s_t_m);
        ev_s_t_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                TimePickerDialog picker = new TimePickerDialog(
                        getActivity(),
                        android.R.style.Theme_DeviceDefault_Light_Dialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // `hourOfDay` is 0 to 23 whatever the display mode, so `s_t_h`
                                // keeps the 24-hour value.
                                s_t_h = hourOfDay;
                                s_t_m = minute;
                                setTimeFieldValue(ev_s_t_input, hourOfDay, minute);
                            }
                        },
                        s_t_h, s_t_m, false
                );
                picker.setTitle(R.string.ev_s_t_field_label);
                if(ev_s_t_input.getError() != null) {
                    picker.setCustomTitle(createDialogErrorView(ev_s_t_input.getError().toString()));
                    ev_s_t_input.setError(null);
                }
                picker.show();
            }
        });
        error_fields.put("vi_s_t", ev_s_t_input);

        ev_e_t_input = fragment_view.findViewById(R.id.ev_e_t_field);
        if(!app.user.granted_perms.contains(permission_ident)) {
            ev_e_t_input.setFocusable(false);
            ev_e_t_input.setClickable(false);
            ev_e_t_input.setEnabled(false);
        }
        setTimeFieldValue(ev_e_t_input, e_t_h, e_t_m);
        ev_e_t_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                TimePickerDialog picker = new TimePickerDialog(
                        getActivity(),
                        android.R.style.Theme_DeviceDefault_Light_Dialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                e_t_h = hourOfDay;
                                e_t_m = minute;
                                setTimeFieldValue(ev_e_t_input, hourOfDay, minute);
                            }
                        },
                        e_t_h, e_t_m, false
                );
                picker.setTitle(R.string.ev_e_t_field_label);
                if(ev_e_t_input.getError() != null) {
                    picker.setCustomTitle(createDialogErrorView(ev_e_t_input.getError().toString()));
                    ev_e_t_input.setError(null);
                }
                picker.show();
            }
        });
        error_fields.put("vi_e_t", ev_e_t_input);

        form_view = fragment_view.findViewById(R.id.form_layout);
        progress_view = fragment_view.findViewById(R.id.progress);

        // When editing is switched off, only focus and clicks are turned off here. This keeps the
        // date and time pickers and the pass type drop-down from opening.
        if(!can_edit) {
            ev_name_input.setFocusable(false);

            ev_pt_input.setFocusable(false);
            ev_pt_input.setClickable(false);

            ev_s_d_input.setFocusable(false);
            ev_s_d_input.setClickable(false);

            ev_e_d_input.setFocusable(false);
            ev_e_d_input.setClickable(false);

            ev_s_t_input.setFocusable(false);
            ev_s_t_input.setClickable(false);

            ev_e_t_input.setFocusable(false);
            ev_e_t_input.setClickable(false);
        }

        // Called last because the reply handler writes into the lists, adapter, spinner and inputs
        // created above.
        getRecordForEdit();

        return fragment_view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by other menu owners, so only `event_menu` items
        // remain.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.event_menu, menu);

        MenuItem delete_menu_button = menu.findItem(R.id.menu_delete);
        delete_menu_button.getIcon().setTint(getResources().getColor(R.color.action_menu_delete));
        MenuItem save_menu_button = menu.findItem(R.id.menu_save);
        save_menu_button.getIcon().setTint(getResources().getColor(R.color.action_menu_save));

        // Delete is offered only for an existing event, while save is offered for both new and
        // existing ones. Both also need `can_edit` and the permission; otherwise the items keep
        // the visibility from the menu resource.
        if(can_edit && ev_id != 0 && app.user.granted_perms.contains(permission_ident))
            delete_menu_button.setVisible(true);

        if(can_edit && app.user.granted_perms.contains(permission_ident))
            save_menu_button.setVisible(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save posts at once, while delete first asks for confirmation.
        int id = item.getItemId();
        if(id == R.id.menu_save) {
            saveEvent();
        }
        else if(id == R.id.menu_delete) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setCancelable(true);
            alert.setTitle(R.string.generic_confirm_title);
            alert.setMessage(R.string.confirm_delete_event_msg);
            // Delete sits on the negative button and cancel on the positive one. The cancel button
            // has no listener, so it only closes the dialog.
            alert.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteEvent();
                }
            });
            alert.setPositiveButton(android.R.string.cancel, null);
            AlertDialog alert_dialog = alert.create();
            alert_dialog.show();

            // Button colours are set after `show()` because `AlertDialog` only creates its buttons
            // once the dialog is shown.
            Button deleteButton = alert_dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            deleteButton.setTextColor(getResources().getColor(R.color.alert_button_red));
            Button cancelButton = alert_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            cancelButton.setTextColor(getResources().getColor(R.color.alert_button_blue));
        }
        // Returns false for the save item, the delete item and any other item.
        return false;
    }

    /**
     * Builds the custom picker title used for a pending field error. The 10dp padding is converted
     * to pixels by screen density, so a density of 2.0 gives 20 pixels on each side.
     */
    private TextView createDialogErrorView(String msg) {
        TextView error_view = new TextView(getContext());
        float density = getContext().getResources().getDisplayMetrics().density;
        int padding = (int)(10*density);
        error_view.setPadding(padding, padding, padding, padding);
        error_view.setText(msg);
        error_view.setTextColor(getResources().getColor(R.color.error_color));
        return error_view;
    }

    /**
     * Shared by both date pickers; set once in `onCreateView`.
     */
    private Calendar min_date_calendar = Calendar.getInstance();
    private Calendar max_date_calendar = Calendar.getInstance();

    /**
     * Date parts with 1-based months, written by the defaults, the pickers and the loaded record,
     * and read by `saveEvent`.
     */
    private int s_d_y;
    private int s_d_m;
    private int s_d_d;
    private int e_d_y;
    private int e_d_m;
    private int e_d_d;

    /**
     * Converts the 1-based month back to Calendar's 0-based month and formats the date in the
     * device locale's medium date style.
     */
    private void setDateFieldValue(TextView text_view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month-1, day);
        Date date = calendar.getTime();
        text_view.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
    }

    /**
     * Time parts in 24-hour form: hour 0 to 23 and minute 0 to 59.
     */
    private int s_t_h;
    private int s_t_m;
    private int e_t_h;
    private int e_t_m;

    /**
     * A fixed date is set so that only the hour and minute matter; the text uses the locale's
     * short time format.
     */
    private void setTimeFieldValue(TextView text_view, int hour24, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000, 1, 1, hour24, minute);
        Date date = calendar.getTime();
        text_view.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
    }

    /**
     * `pt_id_list` and `pt_type_list` are parallel lists: the same index refers to the same pass
     * type. The adapter shows the type names, and the id is what gets posted.
     */
    private ArrayAdapter<String> pt_adapter;
    private List<Integer> pt_id_list;
    private List<String> pt_type_list;
    /**
     * Index into both pass type lists. It stays 0 until the reply or the spinner sets it.
     */
    int selected_pt = 0;

    private void getRecordForEdit() {

        ((MainActivity) getActivity()).showProgress(true, form_view, progress_view);

        // The id is posted even when it is 0, because a new event still needs the pass type list
        // from this reply.
        HashMap<String, String> post_data_map = new HashMap<>();
        post_data_map.put("ev_id", String.valueOf(ev_id));
        app.server.httpPostRequest(
                activity,
                "get_event_for_edit",
                post_data_map,
                new Server.HttpReplyCallbackInterface() {
                    @Override
                    public void httpReplyReceived(JSONObject reply) throws JSONException {
                        httpReplyGetRecordForEdit(reply);
                    }
                }
        );
    }

    /**
     * The reply has two levels: an outer `res` for the request itself and `data.res` for the
     * server's result. If either is false, a non-cancelable alert is shown, and its OK button pops
     * the back stack, leaving the form.
     */
    public void httpReplyGetRecordForEdit(JSONObject reply) throws JSONException {

        ((MainActivity) getActivity()).showProgress(false, form_view, progress_view);

        if(!reply.getBoolean("res")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setCancelable(false);
            alert.setTitle(R.string.error_alert_title);
            alert.setMessage(reply.getString("msg"));
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ((MainActivity) getActivity()).popBackStackImmediate();
                }
            });
            alert.create().show();
        }
        else {
            JSONObject data_reply = reply.getJSONObject("data");
            if(!data_reply.getBoolean("res")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setCancelable(false);
                alert.setTitle(R.string.error_alert_title);
                alert.setMessage(data_reply.getString("msg"));
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainActivity) getActivity()).popBackStackImmediate();
                    }
                });
                alert.create().show();
            }
            else {
                // Each pass type is appended to both lists. If more than one has `pt_default` 1,
                // the last one wins; defaults at indexes 1 and 3 leave `selected_pt` at 3.
                JSONArray pass_types = data_reply.getJSONArray("pass_types");
                // An empty array leaves both lists empty and the spinner unchanged.
                if(pass_types.length() >= 1) {
                    for(int x=0; x<pass_types.length(); x++) {
                        JSONObject pass_type = pass_types.getJSONObject(x);
                        int pt_id = pass_type.getInt("pt_id");
                        String pt_type = pass_type.getString("pt_type");
                        pt_id_list.add(pt_id);
                        pt_type_list.add(pt_type);
                        if(pass_type.getInt("pt_default") == 1)
                            selected_pt = x;
                    }
                    pt_adapter.notifyDataSetChanged();
                    // Selecting the index is reported through the listener set in `onCreateView`,
                    // which fills the pass type input.
                    ev_pt_spinner.setSelection(selected_pt);
                }

                // Only an existing record sends a "record" object. Its month M is 1-based, like
                // the s_d_m fields; its times ev_s_t and ev_e_t are {h, m} in 24-hour form.
                if(ev_id != 0) {
                    JSONObject record = data_reply.getJSONObject("record");

                    ev_name_input.setText(record.getString("ev_name"));

                    // Finds the index of the record's pass type id, which overrides the default.
                    // If no id matches, the default selection stays.
                    int ev_pt_id = record.getInt("ev_pt_id");
                    for(int x=0; x<pt_id_list.size(); x++) {
                        if(pt_id_list.get(x) == ev_pt_id) {
                            selected_pt = x;
                            ev_pt_spinner.setSelection(selected_pt);
                        }
                    }

                    // Record dates overwrite the shared fields so that a later save posts them
                    // unless the user changes them.
                    JSONObject ev_s_d = record.getJSONObject("ev_s_d");
                    s_d_y = ev_s_d.getInt("Y");
                    s_d_m = ev_s_d.getInt("M");
                    s_d_d = ev_s_d.getInt("D");
                    setDateFieldValue(ev_s_d_input, s_d_y, s_d_m, s_d_d);

                    JSONObject ev_e_d = record.getJSONObject("ev_e_d");
                    e_d_y = ev_e_d.getInt("Y");
                    e_d_m = ev_e_d.getInt("M");
                    e_d_d = ev_e_d.getInt("D");
                    setDateFieldValue(ev_e_d_input, e_d_y, e_d_m, e_d_d);

                    // Loaded times go into the same 24-hour fields the time pickers use.
                    JSONObject ev_s_t = record.getJSONObject("ev_s_t");
                    s_t_h = ev_s_t.getInt("h");
                    s_t_m = ev_s_t.getInt("m");
                    setTimeFieldValue(ev_s_t_input, s_t_h, s_t_m);

                    JSONObject ev_e_t = record.getJSONObject("ev_e_t");
                    e_t_h = ev_e_t.getInt("h");
                    e_t_m = ev_e_t.getInt("m");
                    setTimeFieldValue(ev_e_t_input, e_t_h, e_t_m);
                }
            }
        }
    }

    /**
     * Clears earlier errors, picks `add_event` or `edit_event` from `ev_id`, and posts the form.
     * Dates are sent as Y-M-D without zero padding, so month 3 and day 5 go out as 3 and 5.
     */
    private void saveEvent() {

        ((MainActivity) getActivity()).showProgress(true, form_view, progress_view);

        main_error.setText(null);
        ev_name_input.setError(null);
        ev_pt_input.setError(null);
        ev_s_d_input.setError(null);
        ev_e_d_input.setError(null);
        ev_s_t_input.setError(null);
        ev_e_t_input.setError(null);

        String endpoint;
        if(ev_id != 0)
            endpoint = "edit_event";
        else
            endpoint = "add_event";

        HashMap<String, String> post_data_map = new HashMap<>();

        if(ev_id != 0)
            post_data_map.put("ev_id", String.valueOf(ev_id));
        post_data_map.put("ev_name", ev_name_input.getText().toString());
        // Sends the id that sits at `selected_pt` in `pt_id_list`, not the displayed type text.
        post_data_map.put("vi_pt_id", pt_id_list.get(selected_pt).toString());
        post_data_map.put("vi_s_d", String.valueOf(s_d_y)+"-"+String.valueOf(s_d_m)+"-"+String.valueOf(s_d_d));
        post_data_map.put("vi_e_d", String.valueOf(e_d_y)+"-"+String.valueOf(e_d_m)+"-"+String.valueOf(e_d_d));

        // The server expects 12-hour times with an am/pm marker
        Calendar calendar1 = Calendar.getInstance();
        // A fixed date is used so `HOUR` (0 to 11) and `AM_PM` come only from the stored 24-hour
        // time. For example, 23:59 gives hour 11, minute 59, pm.
        calendar1.set(2000, 1, 1, s_t_h, s_t_m);
        int hours1 = calendar1.get(Calendar.HOUR);
        int minutes1 = calendar1.get(Calendar.MINUTE);
        int am_pm1 = calendar1.get(Calendar.AM_PM);
        // `HOUR` is 0 for both midnight and noon, so 0 is sent as 12: 00:00 becomes 12 am and
        // 12:30 becomes 12 pm.
        post_data_map.put("vi_s_t_h", (hours1==0) ? "12":String.valueOf(hours1));
        post_data_map.put("vi_s_t_m", String.valueOf(minutes1));
        post_data_map.put("vi_s_t_ampm", (am_pm1==0) ? "am":"pm");

        Calendar calendar2 = Calendar.getInstance();
        // End time goes through the same conversion: the default 23:59 is sent as 11, 59, pm.
        calendar2.set(2000, 1, 1, e_t_h, e_t_m);
        int hours2 = calendar2.get(Calendar.HOUR);
        int minutes2 = calendar2.get(Calendar.MINUTE);
        int am_pm2 = calendar2.get(Calendar.AM_PM);
        post_data_map.put("vi_e_t_h", (hours2==0) ? "12":String.valueOf(hours2));
        post_data_map.put("vi_e_t_m", String.valueOf(minutes2));
        post_data_map.put("vi_e_t_ampm", (am_pm2==0) ? "am":"pm");

        // The reply is handled by `httpReplySaveEvent`.
        app.server.httpPostRequest(
                activity,
                endpoint,
                post_data_map,
                new Server.HttpReplyCallbackInterface() {
                    @Override
                    public void httpReplyReceived(JSONObject reply) throws JSONException {
                        httpReplySaveEvent(reply);
                    }
                }
        );
    }

    /**
     * An outer failure puts its message in `main_error`. A `data` failure carries either an object
     * of field messages or a single string.
     */
    public void httpReplySaveEvent(JSONObject reply) throws JSONException {

        ((MainActivity) getActivity()).showProgress(false, form_view, progress_view);

        if(!reply.getBoolean("res")) {
            main_error.setText(reply.getString("msg"));
        }
        else {
            JSONObject data_reply = reply.getJSONObject("data");
            if(!data_reply.getBoolean("res")) {

                // An object `msg` holds one message per field key. Each message is placed on the
                // matching input through `error_fields`.
                if(data_reply.get("msg") instanceof JSONObject) {
                    JSONObject msgs = data_reply.getJSONObject("msg");
                    for(Iterator<String> iter = msgs.keys(); iter.hasNext();) {
                        String key = iter.next();
                        error_fields.get(key).setError(msgs.getString(key));
                    }
                }
                else {
                    String msg = data_reply.getString("msg");
                    main_error.setText(msg);
                }
            }
            else {
                // On success, the banner text depends on whether a record was added or changed.
                String banner_message;
                if(ev_id == 0)
                    banner_message = getResources().getString(R.string.banner_record_added);
                else
                    banner_message = getResources().getString(R.string.banner_changes_saved);
                ((MainActivity) getActivity()).showNotificationBanner("success", banner_message);

                // The list fragment is found by its "events" tag. An edit updates that one row's
                // name in place and refreshes the adapter before popping back.
                EventsFragment events_fragment = (EventsFragment)((AppCompatActivity) activity)
                        .getSupportFragmentManager()
                        .findFragmentByTag("events");
                if(ev_id != 0) {
                    events_fragment.updateRecord(ev_id, ev_name_input.getText().toString());
                    events_fragment.events_adapter.notifyDataSetChanged();
                    ((MainActivity) getActivity()).popBackStackImmediate();
                }
                else {
                    // A new event has no local row yet, so the list is marked for reload and its
                    // `onResume` is called directly before the back stack is popped.
                    events_fragment.needs_reload = true;
                    events_fragment.onResume();
                    ((AppCompatActivity) activity).getSupportFragmentManager().popBackStackImmediate();
                }

            }
        }
    }

    /**
     * Clears shown errors and posts only the id to `delete_event`. Its reply goes to
     * `httpReplyDeleteEvent`.
     */
    public void deleteEvent() {

        ((MainActivity) getActivity()).showProgress(true, form_view, progress_view);

        main_error.setText(null);
        ev_name_input.setError(null);
        ev_pt_input.setError(null);
        ev_s_d_input.setError(null);
        ev_e_d_input.setError(null);
        ev_s_t_input.setError(null);
        ev_e_t_input.setError(null);

        HashMap<String, String> post_data_map = new HashMap<>();
        post_data_map.put("ev_id", String.valueOf(ev_id));

        app.server.httpPostRequest(
                activity,
                "delete_event",
                post_data_map,
                new Server.HttpReplyCallbackInterface() {
                    @Override
                    public void httpReplyReceived(JSONObject reply) throws JSONException {
                        httpReplyDeleteEvent(reply);
                    }
                }
        );
    }

    /**
     * Uses the same two-level `res` check as the save reply. On success it removes the row from
     * the "events" list, refreshes the adapter, shows a banner and pops back.
     */
    public void httpReplyDeleteEvent(JSONObject reply) throws JSONException {

        ((MainActivity) getActivity()).showProgress(false, form_view, progress_view);

        if(!reply.getBoolean("res")) {
            main_error.setText(reply.getString("msg"));
        }
        else {
            JSONObject data_reply = reply.getJSONObject("data");
            if(!data_reply.getBoolean("res")) {
                String msg = data_reply.getString("msg");
                main_error.setText(msg);
            }
            else {
                String banner_message = getResources().getString(R.string.banner_record_deleted);
                ((MainActivity) getActivity()).showNotificationBanner("success", banner_message);

                EventsFragment events_fragment = (EventsFragment)((AppCompatActivity) activity)
                        .getSupportFragmentManager()
                        .findFragmentByTag("events");
                events_fragment.deleteRecord(ev_id);
                events_fragment.events_adapter.notifyDataSetChanged();

                ((MainActivity) getActivity()).popBackStackImmediate();
            }
        }
    }
}
