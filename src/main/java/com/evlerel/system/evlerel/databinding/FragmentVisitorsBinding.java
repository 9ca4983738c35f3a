/*
 * Gives typed access to the four id-carrying views of the fragment_visitors layout: a
 * LinearLayout, a TextView, a ProgressBar and a RecyclerView. The static inflate and bind
 * factories pass R.layout.fragment_visitors to ViewDataBinding. FragmentVisitorsBindingImpl then
 * finds those views and passes them to the protected constructor, which sets each public final
 * field once.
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

public abstract class FragmentVisitorsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout mainForm;

  @NonNull
  public final TextView permNote;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * The view parameters are in field-name order, so the subclass must pass the found views in this
   * exact order. A swapped slot of the same type would bind silently to the wrong view.
   * FragmentVisitorsBindingImpl passes 0 for _localFieldCount.
   */
  protected FragmentVisitorsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout mainForm, TextView permNote, ProgressBar progress,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mainForm = mainForm;
    this.permNote = permNote;
    this.progress = progress;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static FragmentVisitorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the default DataBindingComponent, which is null unless one was registered with
    // DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVisitorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVisitorsBinding>inflateInternal(inflater, R.layout.fragment_visitors, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentVisitorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVisitorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Without a root, the layout root's layout_ attributes are not resolved against any parent,
    // and the view is returned detached.
    return ViewDataBinding.<FragmentVisitorsBinding>inflateInternal(inflater, R.layout.fragment_visitors, null, false, component);
  }

  public static FragmentVisitorsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentVisitorsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast depends on the view coming from fragment_visitors, so that ViewDataBinding builds a
    // FragmentVisitorsBinding subclass for it.
    return (FragmentVisitorsBinding)bind(component, view, R.layout.fragment_visitors);
  }
}
