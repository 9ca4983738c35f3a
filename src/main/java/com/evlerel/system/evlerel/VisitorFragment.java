/*
 * Shows a form for adding, editing or viewing one visitor record of type 1 to 4, and sends it to a
 * server. onCreateView reads the fragment arguments, picks a permission number and note for the
 * type, shows only the fields that type uses and locks fields when the user lacks the permission
 * or can_edit is false, then calls getRecordForEdit. The reply fills the pass type spinner, builds
 * one notification switch per contact and, for an existing record, fills the fields through
 * populateForm before fw.init runs. Saving and deleting post the field values and, on success,
 * update the visitors list fragment and pop the back stack. For a new visitor, typing a name
 * schedules a delayed suggestion request whose reply feeds the autocomplete adapter.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps widget references plus the chosen date and time parts as plain ints. saveVisitor sends
 * those ints, not the text shown in the date and time fields, so every path that changes a date or
 * time must update both.
 */
public class VisitorFragment extends Fragment {

    private App app;
    private Activity activity;

    private static final String TAG = "VisitorFragment";
    /**
     * Bundle keys written by newInstance and read back at the start of onCreateView; both sides
     * must use the same constants.
     */
    private static final String arg_vi_type    = "vi_type";
    private static final String arg_vi_id      = "vi_id";
    private static final String arg_ev_id      = "ev_id";
    private static final String arg_ev_name    = "ev_name";
    private static final String arg_from_tab_bar   = "from_tab_bar";

    private ProgressBar progress;
    private ScrollView scrollview;
    private LinearLayout form_layout;
    private TextView perm_note;
    private TextView main_error;

    /**
     * Read only while the view and the menu are built, so a change has effect only if made before
     * onCreateView. When false, the previous_visitor title is used, every field is locked and
     * neither save nor delete is made visible.
     */
    public boolean can_edit = true;
    private String title;
    private Menu options_menu;

    // Permissions (values to be set in onCreateView)
    private int permission_ident;
    /**
     * String resource id shown in perm_note when the permission is missing.
     */
    private int permission_note;

    /**
     * Visitor type 1 to 4. Nearly every branch of the form tests it to decide which fields are
     * shown, sent, cleared or filled.
     */
    private int vi_type;
    /**
     * 0 means a new record: it selects the add title, the add_visitor action, enables name
     * suggestions and keeps the delete item hidden.
     */
    private int vi_id;
    /**
     * Non-zero values go to get_visitor_for_edit and make the reply's event name fill
     * vi_ev_name_input; type 3 saves always send it.
     */
    private int ev_id;
    private String ev_name;
    /**
     * Decides what a successful save does: true only pops the back stack, false also updates the
     * visitors list fragment first.
     */
    private boolean from_tab_bar;

    private TextInputLayout vi_ev_name_layout;
    private EditText vi_ev_name_input;

    private AutoCompleteTextView vi_name_field;

    private TextInputLayout vi_pt_layout;
    private EditText vi_pt_field;
    private Spinner vi_pt_spinner;
    /**
     * Filled by httpReplyGetRecordForEdit and kept in step with pt_id_list, so one index names
     * both the pass type text and its id.
     */
    private ArrayAdapter<String> pt_adapter;
    private List<Integer> pt_id_list;
    private List<String> pt_type_list;
    /**
     * Index into pt_id_list and pt_type_list; saveVisitor sends pt_id_list.get(selected_pt) as
     * vi_pt_id.
     */
    int selected_pt = 0;

    private TextInputLayout vi_s_d_layout;
    private EditText vi_s_d_field;
    /**
     * Months here are 1 to 12, not the 0 to 11 of Calendar, so code subtracts 1 whenever it hands
     * a month to Calendar or to DatePickerDialog.
     */
    private int s_d_y;
    private int s_d_m;
    private int s_d_d;
	
    protected AutocompleteArrayAdapter autocomplete_adapter;
    
    /**
     * Bounds for both date pickers; for type 1 they become the community date and the same day one
     * year later.
     */
    private Calendar min_date_calendar = Calendar.getInstance();
    private Calendar max_date_calendar = Calendar.getInstance();

    private TextInputLayout vi_e_d_layout;
    private EditText vi_e_d_field;
    private int e_d_y;
    private int e_d_m;
    private int e_d_d;

    private TextInputLayout vi_s_t_layout;
    private EditText vi_s_t_field;
    /**
     * Hours are 0 to 23 even though the pickers and the sent values use a 12-hour clock.
     */
    private int s_t_h;
    private int s_t_m;

    private TextInputLayout vi_e_t_layout;
    private EditText vi_e_t_field;
    private int e_t_h;
    private int e_t_m;

    private TextInputLayout vi_days_layout;
    private TextView vi_days_label;
    /**
     * Keys mon to sun; saveVisitor sends them as vi_mon and so on, and populateForm looks up the
     * strings of the record's vi_days array in this map.
     */
    private HashMap<String, SwitchMaterial> vi_days_switches;
    private SwitchMaterial vi_mon;
    private SwitchMaterial vi_tue;
    private SwitchMaterial vi_wed;
    private SwitchMaterial vi_thu;
    private SwitchMaterial vi_fri;
    private SwitchMaterial vi_sat;
    private SwitchMaterial vi_sun;

    private EditText vi_plate_input;

    private EditText vi_license_input;

    private EditText vi_notes_input;

    private SwitchMaterial vi_one_time;

    private TextInputLayout vi_email_layout;
    private TextView vi_email_input;

    private LinearLayout notification_layout;
    private TextView vi_notification_label;
    private LinearLayout notification_layout_m;
    private LinearLayout notification_layout_e;
    /**
     * con_id of every notification switch built from the reply; saveVisitor finds each switch
     * again through its tag "vi_noti_" plus this id.
     */
    ArrayList<Integer> notification_contacts;

    /**
     * Arguments go into a Bundle rather than fields so they survive when the system recreates the
     * fragment; onCreateView reads them back.
     */
    public static VisitorFragment newInstance(int vi_type, int vi_id, int ev_id, String ev_name, boolean from_tab_bar) {
        VisitorFragment fragment = new VisitorFragment();
        Bundle args = new Bundle();
        args.putInt(arg_vi_type, vi_type);
        args.putInt(arg_vi_id, vi_id);
        args.putInt(arg_ev_id, ev_id);
        args.putString(arg_ev_name, ev_name);
        args.putBoolean(arg_from_tab_bar, from_tab_bar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The App and Activity are cached here so the later view, menu and reply code can reach
        // app.user, app.server and the title.
        app = (App) getActivity().getApplication();
        activity = getActivity();
    }
	
	@Override
    public void onStop() {
        // formChanged acts only while the flag is false, so clearing it here lets the next edit
        // enable the save item again.
        super.onStop();
		
        // Reset the unsaved changes flag when leaving the form
		((MainActivity) getActivity()).form_has_changed = false;
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Applies again the title computed in onCreateView each time the fragment comes back to
        // the foreground.
        activity.setTitle(title);
    }

	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view makes its own suggestion timer; its thread ends with the view
        visitor_suggestion_timer.cancel();
    }

    private Timer visitor_suggestion_timer;
    private TimerTask visitor_suggestion_timer_task;
    /**
     * True from the moment a suggestion task is scheduled until it starts running; used to decide
     * whether there is a pending task to cancel.
     */
    private boolean visitor_suggestion_timer_task_running = false;
	/**
	 * Shown by autocomplete_adapter; visitor_suggestion_data holds the full JSON record at the
	 * same index for the item click.
	 */
	private ArrayList<VisitorSuggestionRecord> visitor_suggestion_list;
    private ArrayList<JSONObject> visitor_suggestion_data;
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu is not called and the save and delete items never
        // appear.
        setHasOptionsMenu(true);

        vi_type   = getArguments().getInt(arg_vi_type);
        vi_id     = getArguments().getInt(arg_vi_id);
        ev_id     = getArguments().getInt(arg_ev_id);
        ev_name   = getArguments().getString(arg_ev_name);
        from_tab_bar   = getArguments().getBoolean(arg_from_tab_bar);

        // Permissions for this view
        switch (vi_type) {
            case 1:
                permission_ident = 700;
                permission_note = R.string.visitor_no_permission_1;
                break;

            case 2:
                permission_ident = 800;
                permission_note = R.string.visitor_no_permission_2;
                break;

            case 3:
                permission_ident = 900;
                permission_note = R.string.visitor_no_permission_3;
                break;

            case 4:
                permission_ident = 1000;
                permission_note = R.string.visitor_no_permission_4;
                break;
        }

        // Set the case-specific title
        if (!can_edit) {
			int vi_title_id = getResources().getIdentifier("previous_visitor_title_"+String.valueOf(vi_type), "string", app.getPackageName());
			title = getString(vi_title_id);
        } else if (vi_id == 0) {
            int vi_title_id = getResources().getIdentifier("add_visitor_title_"+String.valueOf(vi_type), "string",app.getPackageName());
			title = getString(vi_title_id);
        } else {
            int vi_title_id = getResources().getIdentifier("edit_visitor_title_"+String.valueOf(vi_type), "string",app.getPackageName());
			title = getString(vi_title_id);
        }
        activity.setTitle(title);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_visitor, container, false);

        progress = (ProgressBar) view.findViewById(R.id.progress);
        scrollview = (ScrollView) view.findViewById(R.id.scroll_view);
        form_layout = (LinearLayout) view.findViewById(R.id.form_layout);
        perm_note = (TextView) view.findViewById(R.id.perm_note);
        main_error = (TextView) view.findViewById(R.id.main_error);

        vi_ev_name_layout = (TextInputLayout) view.findViewById(R.id.vi_ev_name_layout);
        vi_ev_name_input = (EditText) view.findViewById(R.id.vi_ev_name_input);

		vi_name_field = (AutoCompleteTextView) view.findViewById(R.id.vi_name_field);

        vi_pt_layout = (TextInputLayout) view.findViewById(R.id.vi_pt_layout);
        vi_pt_field = (EditText) view.findViewById(R.id.vi_pt_field);
        vi_pt_spinner = (Spinner) view.findViewById(R.id.vi_pt_spinner);

        vi_s_d_layout = (TextInputLayout) view.findViewById(R.id.vi_s_d_layout);
        vi_s_d_field = (EditText) view.findViewById(R.id.vi_s_d_field);

        vi_e_d_layout = (TextInputLayout) view.findViewById(R.id.vi_e_d_layout);
        vi_e_d_field = (EditText) view.findViewById(R.id.vi_e_d_field);

        vi_s_t_layout = (TextInputLayout) view.findViewById(R.id.vi_s_t_layout);
        vi_s_t_field = (EditText) view.findViewById(R.id.vi_s_t_field);

        vi_e_t_layout = (TextInputLayout) view.findViewById(R.id.vi_e_t_layout);
        vi_e_t_field = (EditText) view.findViewById(R.id.vi_e_t_field);

        vi_days_layout = (TextInputLayout) view.findViewById(R.id.vi_days_layout);
        vi_days_label = (TextView) view.findViewById(R.id.vi_days_label);
        vi_mon = (SwitchMaterial) view.findViewById(R.id.vi_mon);
        vi_tue = (SwitchMaterial) view.findViewById(R.id.vi_tue);
        vi_wed = (SwitchMaterial) view.findViewById(R.id.vi_wed);
        vi_thu = (SwitchMaterial) view.findViewById(R.id.vi_thu);
        vi_fri = (SwitchMaterial) view.findViewById(R.id.vi_fri);
        vi_sat = (SwitchMaterial) view.findViewById(R.id.vi_sat);
        vi_sun = (SwitchMaterial) view.findViewById(R.id.vi_sun);

        vi_plate_input = (EditText) view.findViewById(R.id.vi_plate_input);

        vi_license_input = (EditText) view.findViewById(R.id.vi_license_input);

        vi_notes_input = (EditText) view.findViewById(R.id.vi_notes_input);

        vi_one_time = (SwitchMaterial) view.findViewById(R.id.vi_one_time);

        vi_email_layout = (TextInputLayout) view.findViewById(R.id.vi_email_layout);
        vi_email_input = (TextView) view.findViewById(R.id.vi_email_input);

        notification_layout = (LinearLayout) view.findViewById(R.id.notification_layout);
        vi_notification_label = (TextView) view.findViewById(R.id.vi_notification_label);
        notification_layout_m = (LinearLayout) view.findViewById(R.id.notification_layout_m);
        notification_layout_e = (LinearLayout) view.findViewById(R.id.notification_layout_e);

        // The note tells the user why the fields below it are locked.
        if (!app.user.granted_perms.contains(permission_ident)) {
            perm_note.setText(permission_note);
            perm_note.setVisibility(View.VISIBLE);
        } else {
            perm_note.setVisibility(View.GONE);
        }

        // Change watchers capture edits to the form
        vi_pt_field.addTextChangedListener(fw.text_watcher);
        vi_s_d_field.addTextChangedListener(fw.text_watcher);
        vi_e_d_field.addTextChangedListener(fw.text_watcher);
        vi_s_t_field.addTextChangedListener(fw.text_watcher);
        vi_e_t_field.addTextChangedListener(fw.text_watcher);
        vi_plate_input.addTextChangedListener(fw.text_watcher);
        vi_license_input.addTextChangedListener(fw.text_watcher);
        vi_notes_input.addTextChangedListener(fw.text_watcher);
        vi_one_time.setOnCheckedChangeListener(fw.switch_watcher);
        vi_email_input.addTextChangedListener(fw.text_watcher);

        // Default start / end dates and allowed date range for type 1 visitors
        if (vi_type == 1) {
            s_d_y = app.user.community_time.get(Calendar.YEAR);
            s_d_m = app.user.community_time.get(Calendar.MONTH) + 1;
            s_d_d = app.user.community_time.get(Calendar.DATE);
			
			e_d_y = app.user.community_time.get(Calendar.YEAR);
            e_d_m = app.user.community_time.get(Calendar.MONTH) + 1;
            e_d_d = app.user.community_time.get(Calendar.DATE);
			
			// Only year, month and day are set, so the hour and minute come from when each
			// Calendar was created; the maximum is the same day one year on.
			min_date_calendar.set(s_d_y, s_d_m - 1, s_d_d);
			
			int s_d_y_max = s_d_y + 1;
			max_date_calendar.set(s_d_y_max, s_d_m - 1, s_d_d);
        }
        // Default start / end times
        if (vi_type == 1 || vi_type == 2) {
            s_t_h = 0;
            s_t_m = 0;
            e_t_h = 23;
            e_t_m = 59;
        }

		// Maps the field keys used in server error replies to the widget that shows each error; a
		// key is added only when its field is used for this type.
		error_fields = new HashMap<>();
		
		// Event visitors show an additional field for the event name
        if (vi_type == 3) {
            vi_ev_name_layout.setVisibility(View.VISIBLE);
            vi_ev_name_input.setText(ev_name);
        }

        // Display applicable fields based on visitor type
        error_fields.put("vi_name", vi_name_field);

        // Without the permission the name can still be read but not typed into.
        if (!app.user.granted_perms.contains(permission_ident)) {
            vi_name_field.setFocusable(false);
        }
		
		// Configure autocomplete
		visitor_suggestion_list = new ArrayList<>();
        visitor_suggestion_data = new ArrayList<>();
        autocomplete_adapter = new AutocompleteArrayAdapter(activity, R.layout.visitor_autocomplete_row);
		// The dropdown opens once two characters are typed, the same minimum getVisitorSuggestions
		// checks before sending a request.
		vi_name_field.setThreshold(2);
        vi_name_field.setAdapter(autocomplete_adapter);
		
		// If the visitor name field is changing, call the nameFieldChanged function. A timer delays the suggestion request while typing
		visitor_suggestion_timer = new Timer();
		vi_name_field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every text change restarts the suggestion delay, including changes made by
				// setText from code.
				nameFieldChanged(s.toString());
			}
			@Override
			public void afterTextChanged(Editable edt) {
				fw.controlChanged();
			}
		});	
		// After a choice is made in the autocomplete, populate the fields with the data for the selected visitor
		vi_name_field.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing and then refilling the name schedules a suggestion task twice; the
                // second replaces the first, and the cancel at the end of this method drops that
                // one too, so no request is sent for the chosen name.
                vi_name_field.setText("");
                // position from the dropdown indexes the data list, which must be in step with
                // visitor_suggestion_list. A JSONException leaves the form partly filled.
                JSONObject selected_data = visitor_suggestion_data.get(position);
				try {
					populateForm("suggestion", selected_data);
				} catch (JSONException e) {
					// Do nothing
				}
				visitor_suggestion_timer_task.cancel();
            }
        });
		

        // Type 1 and 2 visitors can select pass type
        if (vi_type == 1 || vi_type == 2) {
            // Same view as vi_pt_layout, looked up again by id.
            view.findViewById(R.id.vi_pt_layout).setVisibility(View.VISIBLE);

            if (!app.user.granted_perms.contains(permission_ident)) {
                vi_pt_field.setFocusable(false);
                vi_pt_field.setClickable(false);
                vi_pt_field.setEnabled(false);
            }
            
            // Both lists start empty and are filled by httpReplyGetRecordForEdit; the adapter
            // wraps pt_type_list itself, so notifyDataSetChanged there shows the new entries.
            pt_type_list = new ArrayList<>();
            pt_id_list = new ArrayList<>();

            pt_adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, pt_type_list);
            pt_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            vi_pt_spinner.setAdapter(pt_adapter);

			// When the user clicks the pt_field instead of the spinner dropdown arrow, trigger the spinner
            vi_pt_field.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vi_pt_spinner.performClick();
                }
            });

			// Update the pt_field based on the spinner selection
            vi_pt_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                    // selected_pt is what saveVisitor uses to pick the pass type id, whether or
                    // not the field text changes.
                    selected_pt = index;
                    // The form sets the field with each selection it makes, so this callback,
                    // which comes later, changes the field only when the user picks another type.
                    if (!vi_pt_field.getText().toString().equals(pt_type_list.get(index))) {
                        vi_pt_field.setText(pt_type_list.get(index));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            error_fields.put("vi_pt_id", vi_pt_field);
        }

        // Type 1 visitors can select start and end dates
        if (vi_type == 1) {
            vi_s_d_layout.setVisibility(View.VISIBLE);
            vi_e_d_layout.setVisibility(View.VISIBLE);

            if (!app.user.granted_perms.contains(permission_ident)) {
                vi_s_d_field.setFocusable(false);
                vi_s_d_field.setClickable(false);
                vi_s_d_field.setEnabled(false);
            }
            
			// Shows the default date at once, before any reply arrives; for an existing record
			// populateForm overwrites it.
			setDateFieldValue(vi_s_d_field, s_d_y, s_d_m, s_d_d);

			// Launch a DatePickerDialog on click
            vi_s_d_field.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // DatePickerDialog uses 0-based months, so s_d_m - 1 is passed in and
                    // sel_month + 1 is stored; picking month index 11 stores 12.
                    DatePickerDialog mDatePicker = new DatePickerDialog(
						getActivity(), 
						android.R.style.Theme_DeviceDefault_Light_Dialog, 
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker datepicker, int sel_year, int sel_month, int sel_day) {
								s_d_y = sel_year;
								s_d_m = (sel_month + 1);
								s_d_d = sel_day;
								
								setDateFieldValue(vi_s_d_field, s_d_y, s_d_m, s_d_d);
							}
						}, 
						s_d_y, (s_d_m - 1), s_d_d
					);
					
                    mDatePicker.setTitle(R.string.vi_s_d_field_label);
					
					// Show the field's error in the dialog title and clear it from the field
                    if (vi_s_d_field.getError() != null) {
                        mDatePicker.setCustomTitle(createDialogErrorView(vi_s_d_field.getError().toString()));
                        vi_s_d_field.setError(null);
                    }
					
					// Both limits apply to this picker and to the end date picker; the end date is
					// not bounded by the chosen start date here.
					mDatePicker.getDatePicker().setMinDate(min_date_calendar.getTimeInMillis());
					mDatePicker.getDatePicker().setMaxDate(max_date_calendar.getTimeInMillis());
					
                    mDatePicker.show();
                }
            });

            // Server errors for key vi_s_d_display appear on this field.
            error_fields.put("vi_s_d_display", vi_s_d_field);

            if (!app.user.granted_perms.contains(permission_ident)) {
                vi_e_d_field.setFocusable(false);
                vi_e_d_field.setClickable(false);
                vi_e_d_field.setEnabled(false);
            }

            // Shows the default end date, which starts equal to the start date.
            setDateFieldValue(vi_e_d_field, e_d_y, e_d_m, e_d_d);

            vi_e_d_field.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerDialog mDatePicker = new DatePickerDialog(
						getActivity(), 
						android.R.style.Theme_DeviceDefault_Light_Dialog, 
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker datepicker, int sel_year, int sel_month, int sel_day) {
								e_d_y = sel_year;
								e_d_m = (sel_month + 1);
								e_d_d = sel_day;
								
								setDateFieldValue(vi_e_d_field, e_d_y, e_d_m, e_d_d);
							}
						}, 
						e_d_y, (e_d_m - 1), e_d_d
					);

                    mDatePicker.setTitle(R.string.vi_e_d_field_label);
				
					// Show the field's error in the dialog title and clear it from the field
                    if (vi_e_d_field.getError() != null) {
                        mDatePicker.setCustomTitle(createDialogErrorView(vi_e_d_field.getError().toString()));
                        vi_e_d_field.setError(null);
                    }
					
					mDatePicker.getDatePicker().setMinDate(min_date_calendar.getTimeInMillis());
					mDatePicker.getDatePicker().setMaxDate(max_date_calendar.getTimeInMillis());
					
                    mDatePicker.show();
                }
            });

            error_fields.put("vi_e_d_display", vi_e_d_field);
        }

        // Type 1 and 2 visitors can select start and end times
        if (vi_type == 1 || vi_type == 2) {
            vi_s_t_layout.setVisibility(View.VISIBLE);
            vi_e_t_layout.setVisibility(View.VISIBLE);

            if (!app.user.granted_perms.contains(permission_ident)) {
                vi_s_t_field.setFocusable(false);
                vi_s_t_field.setClickable(false);
                vi_s_t_field.setEnabled(false);
            }

            // Shows the default start time, 00:00 formatted for the device locale.
            setTimeFieldValue(vi_s_t_field, s_t_h, s_t_m);
			
			// Launch a TimePickerDialog on click
            vi_s_t_field.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimePickerDialog mTimePicker = new TimePickerDialog(
						getActivity(), 
						android.R.style.Theme_DeviceDefault_Light_Dialog, 
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker timepicker, int sel_h, int sel_m) {
								s_t_h = sel_h;
								s_t_m = sel_m;
								
								setTimeFieldValue(vi_s_t_field, s_t_h, s_t_m);
							}
						}, 
						s_t_h, s_t_m, false
					);
					
                    mTimePicker.setTitle(R.string.vi_s_t_field_label);
					
					// Show the field's error in the dialog title and clear it from the field
                    if (vi_s_t_field.getError() != null) {
                        mTimePicker.setCustomTitle(createDialogErrorView(vi_s_t_field.getError().toString()));
                        vi_s_t_field.setError(null);
                    }
					
                    mTimePicker.show();
                }
            });

            error_fields.put("vi_s_t", vi_s_t_field);

            if (!app.user.granted_perms.contains(permission_ident)) {
                vi_e_t_field.setFocusable(false);
                vi_e_t_field.setClickable(false);
                vi_e_t_field.setEnabled(false);
            }

            // Shows the default end time, 23:59 formatted for the device locale.
            setTimeFieldValue(vi_e_t_field, e_t_h, e_t_m);

            vi_e_t_field.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimePickerDialog mTimePicker = new TimePickerDialog(
						getActivity(), 
						android.R.style.Theme_DeviceDefault_Light_Dialog, 
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker timepicker, int sel_h, int sel_m) {
								e_t_h = sel_h;
								e_t_m = sel_m;
								
								setTimeFieldValue(vi_e_t_field, e_t_h, e_t_m);
							}
						}, 
						e_t_h, e_t_m, false
					);
					
                    mTimePicker.setTitle(R.string.vi_e_t_field_label);
					
					// Show the field's error in the dialog title and clear it from the field
                    if (vi_e_t_field.getError() != null) {
                        mTimePicker.setCustomTitle(createDialogErrorView(vi_e_t_field.getError().toString()));
                        vi_e_t_field.setError(null);
                    }

                    mTimePicker.show();
                }
            });

            error_fields.put("vi_e_t", vi_e_t_field);
        }

        // Day of week switches; shown only for type 1 and 2 visitors
        error_fields.put("vi_days", vi_days_label);
        vi_days_switches = new HashMap<>();
        vi_days_switches.put("mon", vi_mon);
        vi_days_switches.put("tue", vi_tue);
        vi_days_switches.put("wed", vi_wed);
        vi_days_switches.put("thu", vi_thu);
        vi_days_switches.put("fri", vi_fri);
        vi_days_switches.put("sat", vi_sat);
        vi_days_switches.put("sun", vi_sun);

        // Without the permission the switches cannot be toggled by touch, but code can still set
        // them.
        if (!app.user.granted_perms.contains(permission_ident)) {
            for (SwitchMaterial vi_day : vi_days_switches.values()) {
                vi_day.setClickable(false);
            }
        }

        // Any change to a day switch clears the group error and marks the form changed.
        for (SwitchMaterial vi_day : vi_days_switches.values()) {
            vi_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean new_state) {
                    vi_days_label.setError(null);
                    fw.controlChanged();
                }
            });
        }

        if (vi_type == 1 || vi_type == 2) {
            vi_days_layout.setVisibility(View.VISIBLE);
        }

        // All visitors can have plate, license and notes input
        error_fields.put("vi_plate", vi_plate_input);
        error_fields.put("vi_license", vi_license_input);
        error_fields.put("vi_notes", vi_notes_input);

        // Plate, license and notes are shown for every type; without the permission they can be
        // read but not edited.
        if (!app.user.granted_perms.contains(permission_ident)) {
            vi_plate_input.setFocusable(false);
            vi_license_input.setFocusable(false);
            vi_notes_input.setFocusable(false);
        }

        // Only type 1 visitors show a one-time switch option
        if (vi_type == 1) {
            vi_one_time.setVisibility(View.VISIBLE);

            if (!app.user.granted_perms.contains(permission_ident)) {
                vi_one_time.setClickable(false);
            }
        }

        // Types 1 to 3 show and send an email field.
        if (vi_type != 4) {
            vi_email_layout.setVisibility(View.VISIBLE);
            error_fields.put("vi_email", vi_email_input);

            if (!app.user.granted_perms.contains(permission_ident)) {
                vi_email_input.setFocusable(false);
            }
        }

        // Filled by httpReplyGetRecordForEdit as contact switches are built.
        notification_contacts = new ArrayList<>();

        // Make fields read only if can_edit is false
        if (!can_edit) {
            vi_name_field.setFocusable(false);
            vi_name_field.setClickable(false);

            vi_pt_field.setFocusable(false);
            vi_pt_field.setClickable(false);

            vi_s_d_field.setFocusable(false);
            vi_s_d_field.setClickable(false);

            vi_e_d_field.setFocusable(false);
            vi_e_d_field.setClickable(false);

            vi_s_t_field.setFocusable(false);
            vi_s_t_field.setClickable(false);

            vi_e_t_field.setFocusable(false);
            vi_e_t_field.setClickable(false);

            for (SwitchMaterial day_switch: vi_days_switches.values()) {
                day_switch.setClickable(false);
            }

            vi_plate_input.setFocusable(false);
            vi_plate_input.setClickable(false);

            vi_license_input.setFocusable(false);
            vi_license_input.setClickable(false);

            vi_notes_input.setFocusable(false);
            vi_notes_input.setClickable(false);

            if (vi_type == 1) {
                vi_one_time.setClickable(false);
            }

            if (vi_type != 4) {
                vi_email_input.setFocusable(false);
                vi_email_input.setClickable(false);
            }
        }

        // Make the one-time switch read-only when editing an existing visitor
        if (vi_type == 1 && vi_id != 0) {
            vi_one_time.setClickable(false);
        }

        // The request returns at once; the pass types, contacts and record arrive later in
        // httpReplyGetRecordForEdit.
        getRecordForEdit();

        return view;
    }

	// TextView for a custom dialog title and also used to show the error associated with the specific field
    private TextView createDialogErrorView(String message) {
        TextView dialogErrorView = new TextView(getContext());
        float scale = getContext().getResources().getDisplayMetrics().density;
        int padding = (int) (10 * scale);
        dialogErrorView.setPadding(padding, padding, padding, padding);
        dialogErrorView.setText(message);
        dialogErrorView.setTextColor(getResources().getColor(R.color.error_color));
        return dialogErrorView;
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before visitor_menu is inflated so it holds only this form's items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
		
		// Kept so formChanged can find and enable the save item later.
		options_menu = menu;
		
        inflater.inflate(R.menu.visitor_menu, menu);
		
		MenuItem delete_item = menu.findItem(R.id.menu_delete);
        delete_item.getIcon().setTint(getResources().getColor(R.color.action_menu_delete));
		
        // Save starts disabled and grey; formChanged enables and colours it on the first edit.
        MenuItem save_item = menu.findItem(R.id.menu_save);
        save_item.setEnabled(false);
        save_item.getIcon().setTint(getResources().getColor(R.color.action_menu_save_disabled));
		
        // Delete is made visible here only for an existing record the user may edit.
        if (vi_id != 0 && app.user.granted_perms.contains(permission_ident) && can_edit) {
            delete_item.setVisible(true);
        }
		
        if (app.user.granted_perms.contains(permission_ident) && can_edit) {
            save_item.setVisible(true);
        }
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items fall through to return false.
        switch (item.getItemId()) {

            case R.id.menu_save:
                saveVisitor();
                break;

            case R.id.menu_delete:
                AlertDialog.Builder delete_visitor_alert = new AlertDialog.Builder(getContext());
                delete_visitor_alert.setCancelable(true);
                delete_visitor_alert.setTitle(R.string.generic_confirm_title);
                delete_visitor_alert.setMessage(R.string.confirm_delete_visitor_msg);

                // Delete sits on the negative button and cancel on the positive one; only delete
                // calls deleteVisitor.
                delete_visitor_alert.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVisitor();
                    }
                });

                delete_visitor_alert.setPositiveButton(android.R.string.cancel, null);

                AlertDialog dialog = delete_visitor_alert.create();
                dialog.show();

                // The buttons exist only once the dialog is shown, so their colours are set after
                // show().
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alert_button_red));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alert_button_blue));
                break;
        }
		
        return false;
    }
	
	/**
	 * Created with the fragment, before onCreateView attaches its text_watcher and switch_watcher
	 * to the fields; each change it reports reaches formChanged.
	 */
	FormWatcher fw = new FormWatcher(
		new FormWatcher.FormWatcherCallbackInterface() {
			public void formDidChange() {
				formChanged();
			}
		}
	);
	
	/**
	 * The flag lives on MainActivity. Only the first change after a reset enables and colours the
	 * save item; later calls do nothing. options_menu must already be set.
	 */
	private void formChanged() {
		if (!((MainActivity) getActivity()).form_has_changed) {
			((MainActivity) getActivity()).form_has_changed = true;
			
			MenuItem save_item = options_menu.findItem(R.id.menu_save);
			save_item.setEnabled(true);
			save_item.getIcon().setTint(getResources().getColor(R.color.action_menu_save));
		}
	}

    /**
     * m is 1 to 12 and is moved to Calendar's 0-based month; the MEDIUM style follows the device
     * locale.
     */
    private void setDateFieldValue(TextView field, int y, int m, int d) {
        Calendar cal = Calendar.getInstance();
        cal.set(y, m - 1, d);
        Date date = cal.getTime();
        String formattedDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);

        field.setText(formattedDate);
    }

    /**
     * The date part is fixed and only hour and minute matter; the SHORT style follows the device
     * locale, so 13:05 may appear as 13:05 or 1:05 PM.
     */
    private void setTimeFieldValue(TextView field, int h, int m) {
        Calendar cal = Calendar.getInstance();
        cal.set(2000, 1, 1, h, m);
        Date date = cal.getTime();
        String formattedTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);

        field.setText(formattedTime);
    }
	
	/**
	 * vi_id is sent even when 0 because the reply also carries the pass types and contacts a new
	 * record needs; ev_id is added only when non-zero.
	 */
	private void getRecordForEdit() {
		((MainActivity) getActivity()).showProgress(true, form_layout, progress);
  
        HashMap<String, String> args = new HashMap<>();
        args.put("vi_id", String.valueOf(vi_id));
        if (ev_id != 0) {
            args.put("ev_id", String.valueOf(ev_id));
        }
  
        app.server.httpPostRequest(activity, "get_visitor_for_edit", args, new Server.HttpReplyCallbackInterface() {
            public void httpReplyReceived(JSONObject response) throws JSONException {
                httpReplyGetRecordForEdit(response);
            }
        });
    }
	
    /**
     * A reply is checked twice, first its own res, then data.res; either failure shows an alert
     * that cannot be dismissed by tapping outside, and its OK leaves this form.
     */
    public void httpReplyGetRecordForEdit(JSONObject response) throws JSONException {
        ((MainActivity) getActivity()).showProgress(false, form_layout, progress);
		
		if (!response.getBoolean("res")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setCancelable(false);
            alert.setTitle(R.string.error_alert_title);
            alert.setMessage(response.getString("msg"));
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Remove this fragment from history, revealing the prior fragment
                    ((MainActivity) getActivity()).popBackStackImmediate();
                }
            });
            alert.create().show();
			
			return;
        }
		
		JSONObject data = response.getJSONObject("data");
		
		if (!data.getBoolean("res")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setCancelable(false);
            alert.setTitle(R.string.error_alert_title);
            alert.setMessage(data.getString("msg"));
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Remove this fragment from history, revealing the prior fragment
                    ((MainActivity) getActivity()).popBackStackImmediate();
                }
            });
            alert.create().show();
			
			return;
        }
		
		// Response has been validated, populate the fields
		
		if (vi_type == 1 || vi_type == 2) {
			JSONArray pass_types = data.getJSONArray("pass_types");

			if (pass_types.length() >= 1) {
				for (int i = 0; i < pass_types.length(); i++) {
					JSONObject p = pass_types.getJSONObject(i);

					int pt_id = p.getInt("pt_id");
					String pt_type = p.getString("pt_type");

					pt_id_list.add(pt_id);
					pt_type_list.add(pt_type);

					int pt_default = p.getInt("pt_default");
					if (pt_default == 1) {
						selected_pt = i;
						vi_pt_spinner.setSelection(i);
					}
        		}

                pt_adapter.notifyDataSetChanged();
                // The field is set to the same text the spinner selects, so the spinner's later
                // callback leaves it unchanged.
                vi_pt_field.setText(pt_type_list.get(selected_pt));
        	}
		}
		
		// contacts groups its arrays under "M" and "E"; either key may be missing.
		final JSONObject contacts = data.getJSONObject("contacts");
  
        // 10 dp bottom margin; the one LayoutParams object is shared by every contact switch.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        final LinearLayout.LayoutParams switch_params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        switch_params.setMargins(0, 0, 0, margin);

        if (contacts.has("M")) {
            JSONArray m_contacts = contacts.getJSONArray("M");

            if (m_contacts.length() >= 1) {
                for (int i = 0; i < m_contacts.length(); i++) {
                    JSONObject n = m_contacts.getJSONObject(i);

                    Switch new_switch = new Switch(activity);
                    new_switch.setLayoutParams(switch_params);
                    new_switch.setText(n.getString("con_desc"));
                    // The tag is "vi_noti_" plus the con_id, so con_id 7 becomes "vi_noti_7";
                    // saveVisitor and populateForm find switches by this tag.
                    new_switch.setTag("vi_noti_" + String.valueOf(n.getInt("con_id")));
                    notification_contacts.add(n.getInt("con_id"));
                    if (!app.user.granted_perms.contains(permission_ident) || !can_edit) {
                        new_switch.setClickable(false);
                    }
                    notification_layout_m.addView(new_switch);
                    // The listener is attached after the switch is in the layout, so later
                    // setChecked calls from populateForm are reported to fw.
                    new_switch.setOnCheckedChangeListener(fw.switch_watcher);
                }
            }
        }

        if (contacts.has("E")) {
            JSONArray e_contacts = contacts.getJSONArray("E");

            if (e_contacts.length() >= 1) {
                for (int i = 0; i < e_contacts.length(); i++) {
                    JSONObject n = e_contacts.getJSONObject(i);

                    Switch new_switch = new Switch(activity);

                    new_switch.setLayoutParams(switch_params);
                    new_switch.setText(n.getString("con_desc"));
                    new_switch.setTag("vi_noti_" + String.valueOf(n.getInt("con_id")));
                    notification_contacts.add(n.getInt("con_id"));
                    if (!app.user.granted_perms.contains(permission_ident) || !can_edit) {
                        new_switch.setClickable(false);
                    }
                    notification_layout_e.addView(new_switch);
                    new_switch.setOnCheckedChangeListener(fw.switch_watcher);
                }
            }
        }
  
        // Only an existing record has a "record" object to load; ev_name from the event overrides
        // the argument value set earlier.
        if (vi_id != 0) {
			JSONObject record = data.getJSONObject("record");
			populateForm("record", record);
			if (ev_id != 0) {
				JSONObject event_data = data.getJSONObject("event");
				vi_ev_name_input.setText(event_data.getString("ev_name"));
			}
        }

		// Runs after every field has been set from code, including populateForm.
		fw.init();
    }
	
	
	/**
	 * Filled in onCreateView and read by httpReplySaveVisitor.
	 */
	private HashMap<String, TextView> error_fields;
	
	/**
	 * Clears the previous round of errors, then posts every value the type uses; the progress
	 * indicator stays until httpReplySaveVisitor hides it.
	 */
	private void saveVisitor() {
		((MainActivity) getActivity()).showProgress(true, form_layout, progress);  
        main_error.setText(null);
        main_error.setVisibility(View.GONE);

        vi_name_field.setError(null);

        if (vi_type == 1 || vi_type == 2) {
            vi_pt_field.setError(null);
        }

        if (vi_type == 1) {
            vi_s_d_field.setError(null);
            vi_e_d_field.setError(null);
        }

        if (vi_type == 1 || vi_type == 2) {
            vi_s_t_field.setError(null);
            vi_e_t_field.setError(null);
            vi_days_label.setError(null);
        }

        vi_plate_input.setError(null);
        vi_license_input.setError(null);
        vi_notes_input.setError(null);
        if (vi_type != 4) {
            vi_email_input.setError(null);
        }

        String action = vi_id != 0 ? "edit_visitor" : "add_visitor";

        HashMap<String, String> args = new HashMap<>();
        args.put("vi_type", String.valueOf(vi_type));

        if (vi_type == 3) {
            args.put("ev_id", String.valueOf(ev_id));
        }

        if (vi_id != 0) {
            args.put("vi_id", String.valueOf(vi_id));
        }

        args.put("vi_name", vi_name_field.getText().toString());

        if (vi_type == 1 || vi_type == 2) {
            // Needs the pass types from the reply; selected_pt indexes pt_id_list.
            args.put("vi_pt_id", pt_id_list.get(selected_pt).toString());
        }

        if (vi_type == 1) {
            // Parts are joined without zero padding: month 3 and day 7 are sent as "3" and "7".
            args.put("vi_s_d", String.valueOf(s_d_y) + "-" + String.valueOf(s_d_m) + "-" + String.valueOf(s_d_d));
            args.put("vi_e_d", String.valueOf(e_d_y) + "-" + String.valueOf(e_d_m) + "-" + String.valueOf(e_d_d));
            if (vi_one_time.isChecked()) {
                args.put("vi_one_time", "1");
            }
        }

        if (vi_type == 1 || vi_type == 2) {
            // Converts the 24-hour value to 12-hour parts: 0:00 gives HOUR 0, sent as "12", "0",
            // "am"; 12:30 gives "12", "30", "pm"; 23:59 gives "11", "59", "pm". Minutes are not
            // padded.
            Calendar s_t_cal = Calendar.getInstance();
            s_t_cal.set(2000, 1, 1, s_t_h, s_t_m);

            int s_t_h_12 = s_t_cal.get(Calendar.HOUR);
            int s_t_m_12 = s_t_cal.get(Calendar.MINUTE);
            int s_t_ampm = s_t_cal.get(Calendar.AM_PM);

            String s_t_h_12_send = s_t_h_12 == 0 ? "12" : String.valueOf(s_t_h_12);
            String s_t_m_12_send = String.valueOf(s_t_m_12);
            String s_t_ampm_send = s_t_ampm == 0 ? "am" : "pm";

            args.put("vi_s_t_h", s_t_h_12_send);
            args.put("vi_s_t_m", s_t_m_12_send);
            args.put("vi_s_t_ampm", s_t_ampm_send);

            Calendar e_t_cal = Calendar.getInstance();
            e_t_cal.set(2000, 1, 1, e_t_h, e_t_m);

            int e_t_h_12 = e_t_cal.get(Calendar.HOUR);
            int e_t_m_12 = e_t_cal.get(Calendar.MINUTE);
            int e_t_ampm = e_t_cal.get(Calendar.AM_PM);

            String e_t_h_12_send = e_t_h_12 == 0 ? "12" : String.valueOf(e_t_h_12);
            String e_t_m_12_send = String.valueOf(e_t_m_12);
            String e_t_ampm_send = e_t_ampm == 0 ? "am" : "pm";

            args.put("vi_e_t_h", e_t_h_12_send);
            args.put("vi_e_t_m", e_t_m_12_send);
            args.put("vi_e_t_ampm", e_t_ampm_send);

            // Only checked days are sent, each as vi_<day> with value 1; unchecked days are left
            // out.
            for (String day : vi_days_switches.keySet()) {
                if (vi_days_switches.get(day).isChecked()) {
                    args.put("vi_" + day, "1");
                }
            }
        }

        args.put("vi_plate", vi_plate_input.getText().toString());
        args.put("vi_license", vi_license_input.getText().toString());
        args.put("vi_notes", vi_notes_input.getText().toString());
        if (vi_type != 4) {
            args.put("vi_email", vi_email_input.getText().toString());
        }
        // Each checked contact switch is sent as vi_noti_<con_id> with value 1.
        for (int i = 0; i < notification_contacts.size(); i++) {
            Switch con_switch = getView().findViewWithTag("vi_noti_" + String.valueOf(notification_contacts.get(i)));
            if (con_switch.isChecked()) {
                args.put("vi_noti_" + String.valueOf(notification_contacts.get(i)), "1");
            }
        }

        app.server.httpPostRequest(activity, action, args, new Server.HttpReplyCallbackInterface() {
            public void httpReplyReceived(JSONObject response) throws JSONException {
                httpReplySaveVisitor(response);
            }
        });
	}
	
	
	/**
	 * On failure data.msg is either an object mapping field keys to messages, shown on the widgets
	 * in error_fields, or a single string shown in main_error.
	 */
	public void httpReplySaveVisitor(JSONObject response) throws JSONException {
        ((MainActivity) getActivity()).showProgress(false, form_layout, progress);

        if (!response.getBoolean("res")) {
			main_error.setText(response.getString("msg"));
            main_error.setVisibility(View.VISIBLE);
			return;
        }
		
		JSONObject data = response.getJSONObject("data");
		
		if (!data.getBoolean("res")) {
			if (data.get("msg") instanceof JSONObject) {
				JSONObject msg = data.getJSONObject("msg");
            	Iterator<String> keys = msg.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Each key must be present in error_fields for the message to reach a widget.
					error_fields.get(key).setError(msg.getString(key));
				}
			
			} else {
				String msg = data.getString("msg");
				main_error.setText(msg);
            	main_error.setVisibility(View.VISIBLE);
			}
		
		} else {
			String banner_message;
            if (vi_id == 0) {
                banner_message = getResources().getString(R.string.banner_record_added);
            } else {
                banner_message = getResources().getString(R.string.banner_changes_saved);
            }
            ((MainActivity) getActivity()).showNotificationBanner("success", banner_message);

            AppCompatActivity parent_activity = (AppCompatActivity) activity;

            // From the tab bar the form only pops. Otherwise the visitors list fragment is found
            // by the tag "visitors": an edit updates the name in its list, while an add marks it
            // for reload and calls its onResume before popping.
            if (from_tab_bar) {
				((MainActivity) getActivity()).popBackStackImmediate();
            } else {
				// Otherwise update the visitors list fragment before returning to it
                VisitorsFragment parent_fragment = (VisitorsFragment) parent_activity.getSupportFragmentManager().findFragmentByTag("visitors");
                if (vi_id != 0) {
                    parent_fragment.updateRecord(vi_id, vi_name_field.getText().toString());
                    parent_fragment.visitors_adapter.notifyDataSetChanged();
					((MainActivity) getActivity()).popBackStackImmediate();
                } else {
                    parent_fragment.needs_reload = true;
                    parent_fragment.onResume();
                    parent_activity.getSupportFragmentManager().popBackStackImmediate();
                }
            }
		}
	}

    /**
     * Clears the same field errors as saveVisitor, then sends only the type and id.
     */
    public void deleteVisitor() {
		((MainActivity) getActivity()).showProgress(true, form_layout, progress);
        main_error.setText(null);
        main_error.setVisibility(View.GONE);

        vi_name_field.setError(null);

        if (vi_type == 1 || vi_type == 2) {
            vi_pt_field.setError(null);
        }

        if (vi_type == 1) {
            vi_s_d_field.setError(null);
            vi_e_d_field.setError(null);
        }

        if (vi_type == 1 || vi_type == 2) {
            vi_s_t_field.setError(null);
            vi_e_t_field.setError(null);
            vi_days_label.setError(null);
        }

        vi_plate_input.setError(null);
        vi_license_input.setError(null);
        vi_notes_input.setError(null);
        if (vi_type != 4) {
            vi_email_input.setError(null);
        }

        HashMap<String, String> args = new HashMap<>();
        args.put("vi_type", String.valueOf(vi_type));
        args.put("vi_id", String.valueOf(vi_id));

        app.server.httpPostRequest(activity, "delete_visitor", args, new Server.HttpReplyCallbackInterface() {
            public void httpReplyReceived(JSONObject response) throws JSONException {
                httpReplyDeleteVisitor(response);
            }
        });
    }
	
	/**
	 * Uses the same two-level res check as the other replies; on success the row is removed from
	 * the visitors list fragment by vi_id before this form is popped.
	 */
	public void httpReplyDeleteVisitor(JSONObject response) throws JSONException {
        ((MainActivity) getActivity()).showProgress(false, form_layout, progress);

        if (!response.getBoolean("res")) {
			main_error.setText(response.getString("msg"));
            main_error.setVisibility(View.VISIBLE);
			return;
        }
		
		JSONObject data = response.getJSONObject("data");

        if (!data.getBoolean("res")) {
			String msg = data.getString("msg");
			main_error.setText(msg);
            main_error.setVisibility(View.VISIBLE);		
		
		} else {
            ((MainActivity) getActivity()).showNotificationBanner("success", getResources().getString(R.string.banner_record_deleted));
            AppCompatActivity parent_activity = (AppCompatActivity) activity;
            VisitorsFragment parent_fragment = (VisitorsFragment) parent_activity.getSupportFragmentManager().findFragmentByTag("visitors");
            parent_fragment.deleteRecord(vi_id);
            parent_fragment.visitors_adapter.notifyDataSetChanged();

			((MainActivity) getActivity()).popBackStackImmediate();
		}
	}

	public void nameFieldChanged(final String value) {
		// Suggestions are requested only while adding a visitor.
		if (vi_id == 0) {
			visitor_suggestion_list.clear();
			
			// Each keystroke cancels the pending task and schedules a new one 600 ms out, so
			// typing "ab" then "abc" within 600 ms sends a request only for "abc".
			if (visitor_suggestion_timer_task_running) {
				visitor_suggestion_timer_task.cancel();
			}
			
			visitor_suggestion_timer_task_running = true;
			// purge removes cancelled tasks from the Timer's queue.
			visitor_suggestion_timer.purge();

			visitor_suggestion_timer_task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's thread; the flag is cleared first, so the check in
					// getVisitorSuggestions finds no pending task.
					visitor_suggestion_timer_task_running = false;
					getVisitorSuggestions(value);
				}
			};
			
            visitor_suggestion_timer.schedule(visitor_suggestion_timer_task, 600);
		}
	}
	
	private void getVisitorSuggestions(String filter) {
		// The data list is cleared with the display list when a reply arrives, on the UI thread.
		// Both must stay the same length, because an item click indexes the data list by the
		// adapter position.
		
		if (visitor_suggestion_timer_task_running) {
			visitor_suggestion_timer_task.cancel();
		}
		
		// This matches the threshold of 2 set on the name field. Shorter text sends no request.
		if (filter.length() >= 2) {
			
			HashMap<String, String> args = new HashMap<>();
            args.put("vi_type", String.valueOf(vi_type));
            args.put("term", filter);

            app.server.httpPostRequest(activity, "visitor_suggestions", args, new Server.HttpReplyCallbackInterface() {

                public void httpReplyReceived(JSONObject response) throws JSONException {
                    httpReplyGetVisitorSuggestions(response);
                }
            });
		}
	}
	
	/**
	 * The lists are replaced only when the reply succeeds with a count of at least 1, and both are
	 * filled in the same loop so their indexes stay in step.
	 */
	public void httpReplyGetVisitorSuggestions(JSONObject response) throws JSONException {
		if (response.getBoolean("res")) {
            JSONObject data = response.getJSONObject("data");
            if (data.getBoolean("res") && data.getInt("count") >= 1) {
                JSONArray records = data.getJSONArray("records");
                visitor_suggestion_list.clear();
                visitor_suggestion_data.clear();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject s = records.getJSONObject(i);
					
					// These locals shadow the fields; they describe the suggested visitor, not
					// this form.
					int vi_id = s.getInt("vi_id");
                    int vi_type = s.getInt("vi_type");
                    String vi_name = s.getString("vi_name");

                    VisitorSuggestionRecord visitor_suggestion_record = new VisitorSuggestionRecord(
                        vi_id,
                        vi_type,
                        vi_name
                    );
                    visitor_suggestion_list.add(visitor_suggestion_record);
                    visitor_suggestion_data.add(s);
                }
				
                autocomplete_adapter.notifyDataSetChanged();
            }
        }
	}

	/**
	 * type is "record" for a loaded record or "suggestion" for an autocomplete pick; only "record"
	 * fills the dates, all else is filled in both cases. vi_pt_id is read for every type, so the
	 * JSON must carry it.
	 */
	public void populateForm(String type, JSONObject response) throws JSONException {
		vi_name_field.setText(response.getString("vi_name"));

		int vi_pt_id = response.getInt("vi_pt_id");
		
        if (vi_type == 1 || vi_type == 2) {
			for (int i = 0; i < pt_type_list.size(); i++) {
	            // The Integer from the list is unboxed, so ids are compared by value.
	            if (pt_id_list.get(i) == vi_pt_id) {
	                selected_pt = i;
	                vi_pt_spinner.setSelection(i);
	                vi_pt_field.setText(pt_type_list.get(i));
	            }
	        }
        }
          
        if (type.equals("record") && vi_type == 1) {
            JSONObject s_d = response.getJSONObject("vi_s_d");
            s_d_y = s_d.getInt("Y");
            s_d_m = s_d.getInt("M");
            s_d_d = s_d.getInt("D");
            setDateFieldValue(vi_s_d_field, s_d_y, s_d_m, s_d_d);

            JSONObject e_d = response.getJSONObject("vi_e_d");
            e_d_y = e_d.getInt("Y");
            e_d_m = e_d.getInt("M");
            e_d_d = e_d.getInt("D");
            setDateFieldValue(vi_e_d_field, e_d_y, e_d_m, e_d_d);
        }

        if (vi_type == 1 || vi_type == 2) {
            JSONObject s_t = response.getJSONObject("vi_s_t");
            s_t_h = s_t.getInt("h");
            s_t_m = s_t.getInt("m");
            setTimeFieldValue(vi_s_t_field, s_t_h, s_t_m);
			
            JSONObject e_t = response.getJSONObject("vi_e_t");
            e_t_h = e_t.getInt("h");
            e_t_m = e_t.getInt("m");
            setTimeFieldValue(vi_e_t_field, e_t_h, e_t_m);
			
            // All days are switched off first, then each name listed in vi_days is switched on;
            // each entry must be a key of vi_days_switches.
            JSONArray days = response.getJSONArray("vi_days");
			
            for (SwitchMaterial day_switch: vi_days_switches.values()) {
                day_switch.setChecked(false);
            }
			
            for (int i = 0; i < days.length(); i++) {
                vi_days_switches.get(days.get(i)).setChecked(true);
            }
        }

        vi_plate_input.setText(response.getString("vi_plate"));
        vi_license_input.setText(response.getString("vi_license"));
        vi_notes_input.setText(response.getString("vi_notes"));
        if (vi_type == 1) {
            // A value of 1 turns the switch on; any other value turns it off.
            boolean one_time = response.getInt("vi_one_time") == 1;
            vi_one_time.setChecked(one_time);
        }

        if (vi_type != 4) {
            vi_email_input.setText(response.getString("vi_email"));
        }  
         
		// Each entry is a con_id; ids with no matching switch in the view are skipped.
		JSONArray notifications = response.getJSONArray("vi_notification");
		for (int i = 0; i < notifications.length(); i++) {
			Switch con_switch = getView().findViewWithTag("vi_noti_" + String.valueOf(notifications.getInt(i)));
			if (con_switch != null) {
				con_switch.setChecked(true);
			}
        }
	}
	
	
	/**
	 * Holds one suggestion for the dropdown; types 1 to 3 get their own icon colour, and any other
	 * value uses the type 4 colour.
	 */
	class VisitorSuggestionRecord {
        private int vi_id;
        private int vi_type;
        private String vi_name;
        private int icon;
        private int icon_color;

        private VisitorSuggestionRecord(int vi_id, int vi_type, String vi_name) {
            this.vi_id = vi_id;
            this.vi_type = vi_type;
            this.vi_name = vi_name;
            this.icon = R.drawable.visitor_icon;
            
            if (vi_type == 1) {
                this.icon_color = R.color.visitor_icon_1;
            } else if (vi_type == 2) {
                this.icon_color = R.color.visitor_icon_2;
            } else if (vi_type == 3) {
                this.icon_color = R.color.visitor_icon_3;
            } else {
                this.icon_color = R.color.visitor_icon_4;
            }
        }
    }

    /**
     * Backed directly by the fragment's visitor_suggestion_list, so clearing or refilling that
     * list and calling notifyDataSetChanged changes what the dropdown shows.
     */
    class AutocompleteArrayAdapter extends ArrayAdapter<VisitorSuggestionRecord> {
        private Context context;
        private int layout_resource_id;

        public AutocompleteArrayAdapter(Context context, int layout_resource_id) {
            super(context, layout_resource_id, visitor_suggestion_list);
            this.context = context;
            this.layout_resource_id = layout_resource_id;
        }

        @Override
        public int getCount() {
            return visitor_suggestion_list.size();
        }

        @Override
        public VisitorSuggestionRecord getItem(int position) {
            return visitor_suggestion_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, matching how the item click indexes
            // visitor_suggestion_data.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(layout_resource_id, parent, false);

            VisitorSuggestionRecord record = visitor_suggestion_list.get(position);

            ImageView icon = (ImageView) view.findViewById(R.id.vi_icon);
            icon.setImageResource(record.icon);
            icon.setColorFilter(ContextCompat.getColor(context, record.icon_color));

            TextView name = (TextView) view.findViewById(R.id.vi_name);
            name.setText(record.vi_name);

            return view;
        }

        /**
         * The server already chose the matches, so this filter shows them as they are instead of
         * filtering by the typed text.
         */
        @Override
        public Filter getFilter() {
            return new NoFilter();
        }

        // Filter that passes the suggestion list through unchanged
        private class NoFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filter_results = new FilterResults();
                filter_results.values = visitor_suggestion_list;
                filter_results.count = visitor_suggestion_list.size();
                return filter_results;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                notifyDataSetChanged();
            }
        }
    }
    
}
