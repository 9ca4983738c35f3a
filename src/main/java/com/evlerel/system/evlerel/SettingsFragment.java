/*
 * Shows four drop-down settings, loads their current values from the server and posts changed
 * values back. onCreateView binds the spinners and their error labels, connects each spinner to
 * the FormWatcher and calls getRecord. The reply to getRecord sets the selections, and only after
 * that is fw.init called. A change reported by the watcher enables the save menu item and sets
 * form_has_changed on MainActivity; onStop clears that flag. Saving maps spinner positions to the
 * server's strings and posts them. The reply then either shows errors on the form or shows a
 * banner and leaves the screen.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

  private static final String TAG = "SettingsFragment";

  private Activity activity;
  private App app;

  private LinearLayout form_view;
  private ProgressBar progress_bar;
  private TextView main_error;
  private TextView r_setting_1_error, r_setting_2_error, r_setting_3_error, r_setting_4_error;
  private HashMap<String, TextView> error_fields;
  private Spinner r_setting_1, r_setting_2, r_setting_3, r_setting_4;

  private MenuItem menu_save;

  /**
   * Each spinner's listener is fw.spinner_watcher, and the watcher reports changes through this
   * callback to formChanged.
   */
  FormWatcher fw = new FormWatcher(new FormWatcher.FormWatcherCallbackInterface() {

    @Override
    public void formDidChange() {

      formChanged();
    }
  });

  public SettingsFragment() {
  }

  /**
   * The arguments bundle is empty; everything the screen shows comes from the server.
   */
  public static SettingsFragment newInstance() {
    SettingsFragment fragment = new SettingsFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    app = ((App) getActivity().getApplication());
    activity = getActivity();

    // Without this call, onCreateOptionsMenu is never called and the save item never appears.
    setHasOptionsMenu(true);
  }

  @Override
  public void onStop() {
    // Clearing MainActivity's form_has_changed flag once this screen stops means its unsaved edits
    // no longer count as pending.
    super.onStop();

    ((MainActivity) getActivity()).form_has_changed = false;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The title is set here as well as in onCreateView, so it is also set when the screen resumes
    // without its view being rebuilt.
    activity.setTitle(R.string.title_settings);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    activity.setTitle(R.string.title_settings);

    View view = inflater.inflate(R.layout.fragment_settings, container, false);

    form_view = view.findViewById(R.id.form_layout);
    progress_bar = view.findViewById(R.id.progress);
    main_error = view.findViewById(R.id.main_error);

    // Maps the server's field names to their error labels; httpReplySaveSettings looks up the keys
    // of a field-error reply in this map.
    error_fields = new HashMap<String, TextView>();

    r_setting_1 = view.findViewById(R.id.r_setting_1);
    r_setting_1_error = view.findViewById(R.id.r_setting_1_error);
    error_fields.put("r_setting_1", r_setting_1_error);

    r_setting_2 = view.findViewById(R.id.r_setting_2);
    r_setting_2_error = view.findViewById(R.id.r_setting_2_error);
    error_fields.put("r_setting_2", r_setting_2_error);

    r_setting_3 = view.findViewById(R.id.r_setting_3);
    r_setting_3_error = view.findViewById(R.id.r_setting_3_error);
    error_fields.put("r_setting_3", r_setting_3_error);

    r_setting_4 = view.findViewById(R.id.r_setting_4);
    r_setting_4_error = view.findViewById(R.id.r_setting_4_error);
    error_fields.put("r_setting_4", r_setting_4_error);

    // All four spinners share one listener from the watcher.
    r_setting_1.setOnItemSelectedListener(fw.spinner_watcher);
    r_setting_2.setOnItemSelectedListener(fw.spinner_watcher);
    r_setting_3.setOnItemSelectedListener(fw.spinner_watcher);
    r_setting_4.setOnItemSelectedListener(fw.spinner_watcher);

    // Runs each time the view is built, so the form always reloads from the server and does not
    // keep earlier selections.
    getRecord();

    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    super.onCreateOptionsMenu(menu, menuInflater);
    menuInflater.inflate(R.menu.settings_menu, menu);

    menu_save = menu.findItem(R.id.menu_save);
    // The save item starts disabled and tinted grey; formChanged enables it and changes its colour
    // on the first edit.
    menu_save.setEnabled(false);
    menu_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save_disabled));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    switch (item.getItemId()) {

      case R.id.menu_save:

        // Hides the keyboard using the focused view's window token before saving; when no view has
        // focus there is nothing to hide.
        if (activity.getCurrentFocus() != null) imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        saveSettings();
    }
    // Returns false for every item, including save, so the event is not reported as consumed.
    return (false);
  }

  private void formChanged() {

    // Only the first change does any work; later changes find the flag already set.
    if (!((MainActivity) getActivity()).form_has_changed) {
      ((MainActivity) getActivity()).form_has_changed = true;
      menu_save.setEnabled(true);
      menu_save.getIcon().setTint(getResources().getColor(R.color.action_menu_save));
    }
  }

  private void getRecord() {

    ((MainActivity) getActivity()).showProgress(true, form_view, progress_bar);

    // There are no custom fields here: the request carries only the default fields that Server
    // adds.
    HashMap<String, String> params = new HashMap<String, String>();

    app.server.httpPostRequest(activity, "get_settings", params, new Server.HttpReplyCallbackInterface() {

      @Override
      public void httpReplyReceived(JSONObject reply) throws JSONException {

        httpReplyGetRecord(reply);
      }
    });
  }

  public void httpReplyGetRecord(JSONObject reply_data) throws JSONException {

    // A reply that arrives after the user left this screen has nothing to show on
    if (!isAdded()) return;

    ((MainActivity) getActivity()).showProgress(false, form_view, progress_bar);

    // A transport or server failure, which Server has already reduced to res false with a msg,
    // gets an alert that cannot be dismissed except with OK, and OK leaves the screen because
    // there is nothing to edit.
    if (!reply_data.getBoolean("res")) {

      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setCancelable(false);
      builder.setTitle(R.string.error_alert_title);
      builder.setMessage(reply_data.getString("msg"));
      builder.setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

            ((MainActivity) getActivity()).popBackStackImmediate();
          }
        });

      AlertDialog error_dialog = builder.create();
      error_dialog.show();
      return;
    }

    JSONObject data = reply_data.getJSONObject("data");
    // A data-level failure is handled the same way, using the message inside data.
    if (!data.getBoolean("res")) {

      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setCancelable(false);
      builder.setTitle(R.string.error_alert_title);
      builder.setMessage(data.getString("msg"));
      builder.setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

            ((MainActivity) getActivity()).popBackStackImmediate();
          }
        });

      AlertDialog error_dialog = builder.create();
      error_dialog.show();
      return;
    }

    // The record's keys are "1" to "4", one for each spinner in order.
    JSONObject record = data.getJSONObject("record");

    String _r_setting_1 = record.getString("1");
    String _r_setting_2 = record.getString("2");
    String _r_setting_3 = record.getString("3");
    String _r_setting_4 = record.getString("4");

    int r_setting_1_index;
    int r_setting_2_index;
    int r_setting_3_index;
    int r_setting_4_index;

    // Maps stored strings to spinner positions; this order must match each spinner's entries and
    // the reverse mapping in saveSettings. Any value other than Y gives position 1, and any value
    // other than none or primary gives position 2. For example, a record of 1=N, 2=primary, 3=all,
    // 4=Y selects positions 1, 1, 2, 0.
    r_setting_1_index = _r_setting_1.equals("Y") ? 0 : 1;
    r_setting_2_index = _r_setting_2.equals("none") ? 0 : _r_setting_2.equals("primary") ? 1 : 2;
    r_setting_3_index = _r_setting_3.equals("none") ? 0 : _r_setting_3.equals("primary") ? 1 : 2;
    r_setting_4_index = _r_setting_4.equals("Y") ? 0 : 1;

    r_setting_1.setSelection(r_setting_1_index);
    r_setting_2.setSelection(r_setting_2_index);
    r_setting_3.setSelection(r_setting_3_index);
    r_setting_4.setSelection(r_setting_4_index);

    // Called only after the selections are set from the record.
    fw.init();
  }

  private void saveSettings() {

    ((MainActivity) getActivity()).showProgress(true, form_view, progress_bar);

    // Reset errors
    main_error.setText(null);
    r_setting_1_error.setText(null);
    r_setting_2_error.setText(null);
    r_setting_3_error.setText(null);
    r_setting_4_error.setText(null);

    String _r_setting_1;
    String _r_setting_2;
    String _r_setting_3;
    String _r_setting_4;

    HashMap<String, String> params = new HashMap<String, String>();

    int r_setting_1_index = r_setting_1.getSelectedItemPosition();
    int r_setting_2_index = r_setting_2.getSelectedItemPosition();
    int r_setting_3_index = r_setting_3.getSelectedItemPosition();
    int r_setting_4_index = r_setting_4.getSelectedItemPosition();

    // The reverse of the mapping in httpReplyGetRecord; for example, positions 1, 2, 0, 0 send N,
    // all, none, Y.
    _r_setting_1 = r_setting_1_index == 0 ? "Y" : "N";
    _r_setting_2 = r_setting_2_index == 0 ? "none" : r_setting_2_index == 1 ? "primary" : "all";
    _r_setting_3 = r_setting_3_index == 0 ? "none" : r_setting_3_index == 1 ? "primary" : "all";
    _r_setting_4 = r_setting_4_index == 0 ? "Y" : "N";

    // These parameter names match the keys of error_fields, so field errors in the reply appear on
    // the matching label.
    params.put("r_setting_1", _r_setting_1);
    params.put("r_setting_2", _r_setting_2);
    params.put("r_setting_3", _r_setting_3);
    params.put("r_setting_4", _r_setting_4);

    app.server.httpPostRequest(activity, "save_settings", params, new Server.HttpReplyCallbackInterface() {

      @Override
      public void httpReplyReceived(JSONObject reply) throws JSONException {

        httpReplySaveSettings(reply);
      }
    });
  }

  public void httpReplySaveSettings(JSONObject reply_data) throws JSONException {

    // A reply that arrives after the user left this screen has nothing to show on
    if (!isAdded()) return;

    ((MainActivity) getActivity()).showProgress(false, form_view, progress_bar);

    // Here a top-level failure, including Server's generic error, is shown on the form itself, not
    // in a dialog, and the user stays on the screen.
    if (!reply_data.getBoolean("res")) {

      String msg = reply_data.getString("msg");
      main_error.setText(msg);
      return;
    }

    JSONObject data = reply_data.getJSONObject("data");
    if (!data.getBoolean("res")) {

      // msg is either an object of per-field messages or a plain string.
      if (data.get("msg") instanceof JSONObject) {

        JSONObject msg = data.getJSONObject("msg");
        Iterator<String> keys = msg.keys();
        while (keys.hasNext()) {

          String field_name = keys.next();

          // Each key is looked up in error_fields, which holds only the four r_setting names; the
          // label is made visible as well as filled in.
          TextView field_error_view = error_fields.get(field_name);
          field_error_view.setText(msg.getString(field_name));
          field_error_view.setVisibility(View.VISIBLE);
        }
      }
      else {

        String msg = data.getString("msg");
        main_error.setText(msg);
      }
    }
    else {

      ((MainActivity) getActivity()).showNotificationBanner("success", getResources().getString(R.string.banner_changes_saved));
      ((MainActivity) getActivity()).popBackStackImmediate();
    }
  }
}
