/*
 * Gives typed access to the four id-carrying views of the fragment_vehicles layout: a
 * LinearLayout, a TextView, a ProgressBar and a RecyclerView. Callers get an instance from the
 * static inflate or bind factories, which pass R.layout.fragment_vehicles to ViewDataBinding.
 * FragmentVehiclesBindingImpl then finds the views and hands them to the protected constructor,
 * which assigns each public final field once.
 */
package com.evlerel.system.evlerel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerel.system.evlerel.R;

public abstract class FragmentVehiclesBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout mainForm;

  @NonNull
  public final TextView permNote;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * View parameters follow field-name order, not layout order, so a subclass must cast each found
   * view into the matching slot; otherwise a field holds the wrong view or the cast fails.
   * _localFieldCount is the number of observed fields, and FragmentVehiclesBindingImpl passes 0.
   */
  protected FragmentVehiclesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout mainForm, TextView permNote, ProgressBar progress,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mainForm = mainForm;
    this.permNote = permNote;
    this.progress = progress;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static FragmentVehiclesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default DataBindingComponent, which is null unless one was set through
    // DataBindingUtil.setDefaultComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVehiclesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVehiclesBinding>inflateInternal(inflater, R.layout.fragment_vehicles, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentVehiclesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVehiclesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root the inflater has no parent against which to resolve the layout root's
    // layout_ attributes, and the returned view is not attached to anything.
    return ViewDataBinding.<FragmentVehiclesBinding>inflateInternal(inflater, R.layout.fragment_vehicles, null, false, component);
  }

  public static FragmentVehiclesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentVehiclesBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the layout id matching fragment_vehicles, so that ViewDataBinding builds
    // a FragmentVehiclesBinding subclass for this view.
    return (FragmentVehiclesBinding)bind(component, view, R.layout.fragment_vehicles);
  }
}
