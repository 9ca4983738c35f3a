/*
 * Shows the help screen, whose five section rows share one click listener that acts on each row's
 * view tag. Three tags open a web page in an external viewer through ACTION_VIEW. The two support
 * tags swap in a ContactSupportFragment built with that tag, replacing the content_frame container
 * and adding the change to the back stack so Back returns here. onCreate caches the host activity,
 * which onCreateView then uses to set the screen title.
 */
package com.evlerel.system.evlerel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class HelpFragment extends Fragment {
    private LinearLayout section_layout_comm_support;
    private LinearLayout section_layout_resident_tutorial;
    private LinearLayout section_layout_tech_support;
    private LinearLayout section_layout_privacy_policy;
    private LinearLayout section_layout_terms_of_use;

    private App app;
    private Activity activity;

    private static final String TAG = "HelpFragment";

    /**
     * The framework recreates fragments through this public no-argument constructor, so any state
     * must travel in arguments, not constructor parameters.
     */
    public HelpFragment() {

    }

    /**
     * Attaches an empty argument Bundle; nothing in this fragment reads from it.
     */
    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here; onCreateView depends on activity being set, which holds because the
        // fragment lifecycle runs onCreate before onCreateView.
        this.app = (App) this.getActivity().getApplication();
        this.activity = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.activity.setTitle(R.string.title_help);

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        View.OnClickListener help_section_layout_on_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();

                // The host must be an AppCompatActivity for the cast to succeed; only the two
                // support cases use it.
                AppCompatActivity context = (AppCompatActivity) getContext();

                // Dispatch uses the tag each row carries in the layout, not its view id; a tag
                // that matches no case does nothing.
                switch (view.getTag().toString()) {
                    case "resident_tutorial":
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.app-vendor.example/resident-tutorial.html"));
                        // This is the fragment's own startActivity, so the fragment must still be
                        // attached when the row is clicked.
                        startActivity(intent);
                        break;
                    case "comm_support":
                        // Both support rows use the same factory, differing only in the argument,
                        // and they share one transaction tag and back-stack name.
                        Fragment contact_support_fragment = ContactSupportFragment.newInstance("comm_support");

                        FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();

                        // replace removes whatever fragment is in content_frame, this one
                        // included, and addToBackStack lets Back undo the swap and restore this
                        // screen.
                        transaction.replace(R.id.content_frame, contact_support_fragment, "contact_support");

                        transaction.addToBackStack("contact_support");

                        transaction.commit();
                        break;
                    case "tech_support":
                        Fragment contact_support_fragment2 = ContactSupportFragment.newInstance("tech_support");

                        FragmentTransaction transaction2 = context.getSupportFragmentManager().beginTransaction();

                        transaction2.replace(R.id.content_frame, contact_support_fragment2, "contact_support");

                        transaction2.addToBackStack("contact_support");

                        transaction2.commit();
                        break;
                    case "privacy_policy":
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.app-vendor.example/privacy-policy.html"));
                        startActivity(intent);
                        break;
                    case "terms_of_use":
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.app-vendor.example/terms-of-use.html"));
                        startActivity(intent);
                        break;
                }
            }
        };

        // Each row gets the same listener; the action that runs depends on the row's tag, not on
        // which field holds the row.
        this.section_layout_comm_support = view.findViewById(R.id.section_layout_comm_support);
        this.section_layout_comm_support.setOnClickListener(help_section_layout_on_click_listener);

        this.section_layout_tech_support = view.findViewById(R.id.section_layout_tech_support);
        this.section_layout_tech_support.setOnClickListener(help_section_layout_on_click_listener);

        this.section_layout_resident_tutorial = view.findViewById(R.id.section_layout_resident_tutorial);
        this.section_layout_resident_tutorial.setOnClickListener(help_section_layout_on_click_listener);

        this.section_layout_privacy_policy = view.findViewById(R.id.section_layout_privacy_policy);
        this.section_layout_privacy_policy.setOnClickListener(help_section_layout_on_click_listener);

        this.section_layout_terms_of_use = view.findViewById(R.id.section_layout_terms_of_use);
        this.section_layout_terms_of_use.setOnClickListener(help_section_layout_on_click_listener);

        return view;
    }

}
