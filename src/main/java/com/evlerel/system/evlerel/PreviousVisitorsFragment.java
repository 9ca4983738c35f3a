/*
 * Shows a menu of four rows leading to earlier visitor and event lists. A single click listener
 * reads the tapped row's tag to choose the screen. For tags 1, 2 and 4 it opens a
 * VisitorsFragment, whose first argument is the tag's number. For tag 3 it opens an
 * EventsFragment. Each new screen gets current set to false and replaces this screen in
 * content_frame, with a back stack entry so that Back returns here.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PreviousVisitorsFragment extends Fragment
{
    private static final String TAG = "PreviousVisitorsFragment";

    private App app;
    private Activity activity;

    public static PreviousVisitorsFragment newInstance()
    {
        PreviousVisitorsFragment fragment = new PreviousVisitorsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (App)getActivity().getApplication();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity.setTitle(R.string.title_previous_visitors);

        View view = inflater.inflate(R.layout.fragment_previous_visitors, container, false);

        View.OnClickListener rowClicked = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String TAG = null;

                // The host activity must be an AppCompatActivity to supply the support fragment
                // manager.
                AppCompatActivity activity = (AppCompatActivity) getContext();

                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                VisitorsFragment visitors_fragment;

                // The tag is set on each row in the layout; any tag other than "1" to "4" matches
                // no case, so nothing happens.
                switch(view.getTag().toString())
                {
                    case "1":
                        TAG = "temporary_visitors";
                        visitors_fragment = VisitorsFragment.newInstance(1, 0, "");
                        // current is set on the new fragment before the transaction is committed,
                        // while the fragment is not yet attached.
                        visitors_fragment.current = false;
                        // replace removes this screen from content_frame, and the tag names both
                        // the fragment and its back stack entry.
                        ft.replace(R.id.content_frame, visitors_fragment, TAG).addToBackStack(TAG).commit();
                        break;
                    case "2":
                        TAG = "permanent_visitors";
                        visitors_fragment = VisitorsFragment.newInstance(2, 0, "");
                        visitors_fragment.current = false;
                        ft.replace(R.id.content_frame, visitors_fragment, TAG).addToBackStack(TAG).commit();
                        break;
                    case "3":
                        TAG = "events";
                        EventsFragment events_fragment = EventsFragment.newInstance();
                        events_fragment.current = false;
                        ft.replace(R.id.content_frame, events_fragment, TAG).addToBackStack(TAG).commit();
                        break;
                    case "4":
                        TAG = "denied_visitors";
                        visitors_fragment = VisitorsFragment.newInstance(4, 0, "");
                        visitors_fragment.current = false;
                        ft.replace(R.id.content_frame, visitors_fragment, TAG).addToBackStack(TAG).commit();
                        break;
                }
            }
        };

        LinearLayout previous_visitors_1 = (LinearLayout)view.findViewById(R.id.previous_visitors_1);
        LinearLayout previous_visitors_2 = (LinearLayout)view.findViewById(R.id.previous_visitors_2);
        LinearLayout previous_visitors_3 = (LinearLayout)view.findViewById(R.id.previous_visitors_3);
        LinearLayout previous_visitors_4 = (LinearLayout)view.findViewById(R.id.previous_visitors_4);

        // All four rows share one listener, which tells them apart only by their tags.
        previous_visitors_1.setOnClickListener(rowClicked);
        previous_visitors_2.setOnClickListener(rowClicked);
        previous_visitors_3.setOnClickListener(rowClicked);
        previous_visitors_4.setOnClickListener(rowClicked);

        return view;
    }
}
