/*
 * Gives typed access to the 38 id-carrying views of the fragment_visitor layout, each held in a
 * public final field. These include Material text inputs, eight SwitchMaterial toggles, a Spinner,
 * an AutoCompleteTextView, a ScrollView and a ProgressBar. The static inflate and bind factories
 * pass R.layout.fragment_visitor to ViewDataBinding. FragmentVisitorBindingImpl then locates every
 * view and hands all 38 to the protected constructor in one call, so the fields are fixed once
 * construction ends.
 */
package com.evlerel.system.evlerel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evlerel.system.evlerel.R;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class FragmentVisitorBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout formLayout;

  @NonNull
  public final TextView mainError;

  @NonNull
  public final LinearLayout notificationLayout;

  @NonNull
  public final LinearLayout notificationLayoutE;

  @NonNull
  public final LinearLayout notificationLayoutM;

  @NonNull
  public final TextView permNote;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView viDaysLabel;

  /**
   * Seven inputs appear as a TextInputLayout field plus a TextInputEditText field with the same
   * prefix: viED, viET, viEmail, viEvName, viPt, viSD and viST. In the Material library, hint and
   * error display is set on the TextInputLayout, while the text is read from the edit-text field.
   * viLicenseInput, viNotesInput and viPlateInput have no Layout field.
   */
  @NonNull
  public final TextInputLayout viDaysLayout;

  @NonNull
  public final TextInputEditText viEDField;

  @NonNull
  public final TextInputLayout viEDLayout;

  @NonNull
  public final TextInputEditText viETField;

  @NonNull
  public final TextInputLayout viETLayout;

  @NonNull
  public final TextInputEditText viEmailInput;

  @NonNull
  public final TextInputLayout viEmailLayout;

  @NonNull
  public final TextInputEditText viEvNameInput;

  @NonNull
  public final TextInputLayout viEvNameLayout;

  /**
   * viFri is one of seven weekday switches, viMon through viSun. Sorting by name scatters them
   * among the other fields. viOneTime is the eighth SwitchMaterial.
   */
  @NonNull
  public final SwitchMaterial viFri;

  @NonNull
  public final TextInputEditText viLicenseInput;

  @NonNull
  public final SwitchMaterial viMon;

  /**
   * This is the only AutoCompleteTextView here, and it has no matching TextInputLayout field.
   */
  @NonNull
  public final AutoCompleteTextView viNameField;

  @NonNull
  public final TextInputEditText viNotesInput;

  @NonNull
  public final TextView viNotificationLabel;

  @NonNull
  public final SwitchMaterial viOneTime;

  @NonNull
  public final TextInputEditText viPlateInput;

  @NonNull
  public final TextInputEditText viPtField;

  @NonNull
  public final TextInputLayout viPtLayout;

  /**
   * The only Spinner. It shares the viPt prefix with viPtField and viPtLayout, but all three are
   * separate views.
   */
  @NonNull
  public final Spinner viPtSpinner;

  @NonNull
  public final TextInputEditText viSDField;

  @NonNull
  public final TextInputLayout viSDLayout;

  @NonNull
  public final TextInputEditText viSTField;

  @NonNull
  public final TextInputLayout viSTLayout;

  @NonNull
  public final SwitchMaterial viSat;

  @NonNull
  public final SwitchMaterial viSun;

  @NonNull
  public final SwitchMaterial viThu;

  @NonNull
  public final SwitchMaterial viTue;

  @NonNull
  public final SwitchMaterial viWed;

  /**
   * The 38 view parameters are sorted by name, with uppercase letters before lowercase (viEDField
   * precedes viEmailInput, and viSTLayout precedes viSat). A subclass must supply the found views
   * in exactly this order. Otherwise a field of the same type silently gets the wrong view, or a
   * cast fails.
   */
  protected FragmentVisitorBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout formLayout, TextView mainError, LinearLayout notificationLayout,
      LinearLayout notificationLayoutE, LinearLayout notificationLayoutM, TextView permNote,
      ProgressBar progress, ScrollView scrollView, TextView viDaysLabel,
      TextInputLayout viDaysLayout, TextInputEditText viEDField, TextInputLayout viEDLayout,
      TextInputEditText viETField, TextInputLayout viETLayout, TextInputEditText viEmailInput,
      TextInputLayout viEmailLayout, TextInputEditText viEvNameInput,
      TextInputLayout viEvNameLayout, SwitchMaterial viFri, TextInputEditText viLicenseInput,
      SwitchMaterial viMon, AutoCompleteTextView viNameField, TextInputEditText viNotesInput,
      TextView viNotificationLabel, SwitchMaterial viOneTime, TextInputEditText viPlateInput,
      TextInputEditText viPtField, TextInputLayout viPtLayout, Spinner viPtSpinner,
      TextInputEditText viSDField, TextInputLayout viSDLayout, TextInputEditText viSTField,
      TextInputLayout viSTLayout, SwitchMaterial viSat, SwitchMaterial viSun,
      SwitchMaterial viThu, SwitchMaterial viTue, SwitchMaterial viWed) {
    // _localFieldCount is the number of observed fields. FragmentVisitorBindingImpl passes 0,
    // because nothing in this layout is observed.
    super(_bindingComponent, _root, _localFieldCount);
    this.formLayout = formLayout;
    this.mainError = mainError;
    this.notificationLayout = notificationLayout;
    this.notificationLayoutE = notificationLayoutE;
    this.notificationLayoutM = notificationLayoutM;
    this.permNote = permNote;
    this.progress = progress;
    this.scrollView = scrollView;
    this.viDaysLabel = viDaysLabel;
    this.viDaysLayout = viDaysLayout;
    this.viEDField = viEDField;
    this.viEDLayout = viEDLayout;
    this.viETField = viETField;
    this.viETLayout = viETLayout;
    this.viEmailInput = viEmailInput;
    this.viEmailLayout = viEmailLayout;
    this.viEvNameInput = viEvNameInput;
    this.viEvNameLayout = viEvNameLayout;
    this.viFri = viFri;
    this.viLicenseInput = viLicenseInput;
    this.viMon = viMon;
    this.viNameField = viNameField;
    this.viNotesInput = viNotesInput;
    this.viNotificationLabel = viNotificationLabel;
    this.viOneTime = viOneTime;
    this.viPlateInput = viPlateInput;
    this.viPtField = viPtField;
    this.viPtLayout = viPtLayout;
    this.viPtSpinner = viPtSpinner;
    this.viSDField = viSDField;
    this.viSDLayout = viSDLayout;
    this.viSTField = viSTField;
    this.viSTLayout = viSTLayout;
    this.viSat = viSat;
    this.viSun = viSun;
    this.viThu = viThu;
    this.viTue = viTue;
    this.viWed = viWed;
  }

  @NonNull
  public static FragmentVisitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default DataBindingComponent, which stays null unless
    // DataBindingUtil.setDefaultComponent was called.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVisitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVisitorBinding>inflateInternal(inflater, R.layout.fragment_visitor, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentVisitorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVisitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root leaves the layout root's layout_ attributes without a parent to resolve against,
    // and the view comes back unattached.
    return ViewDataBinding.<FragmentVisitorBinding>inflateInternal(inflater, R.layout.fragment_visitor, null, false, component);
  }

  public static FragmentVisitorBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentVisitorBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when the view was inflated from fragment_visitor, so that
    // ViewDataBinding creates a FragmentVisitorBinding subclass for it.
    return (FragmentVisitorBinding)bind(component, view, R.layout.fragment_visitor);
  }
}
