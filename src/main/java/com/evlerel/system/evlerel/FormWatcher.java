/*
 * Tracks whether a form was edited after setup: the text, spinner and switch listeners and
 * controlChanged all set form_has_changed and call the callback, but only once initialized is
 * true. init must run twice to arm them; the first call schedules the second on a Timer one second
 * later, so changes made while the form is first filled in are ignored.
 */
package com.evlerel.system.evlerel;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.Timer;
import java.util.TimerTask;

public class FormWatcher {
    FormWatcherCallbackInterface change_callback;
    private boolean initialized;
    private boolean timed;
    private Timer timer;
    /**
     * Stays true once set; nothing here clears it.
     */
    public boolean form_has_changed;

    public FormWatcher(FormWatcherCallbackInterface cb){
        change_callback = cb;
        initialized = false;
        timed = false;
        form_has_changed = false;
    }

    /**
     * Only afterTextChanged reports, so each edit fires the callback once.
     */
    TextWatcher text_watcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence prior, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable f) {
            if(initialized){
                form_has_changed = true;
                change_callback.formDidChange();
            }
        }

        @Override
        public void onTextChanged(CharSequence cur, int start, int before, int count) {}
    };

    /**
     * A Spinner reports a selection when it is first laid out; the initialized guard keeps that
     * from counting as a change.
     */
    AdapterView.OnItemSelectedListener spinner_watcher = new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(initialized){
                form_has_changed = true;
                change_callback.formDidChange();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {}
    };

    CompoundButton.OnCheckedChangeListener switch_watcher = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if(initialized){
                form_has_changed = true;
                change_callback.formDidChange();
            }
        }
    };

    public void controlChanged() {
        if(initialized){
            form_has_changed = true;
            change_callback.formDidChange();
        }
    }

    public void init() {
        // The first call schedules a second call after 1 sec, which enables the change listeners
        if(! timed){
            timed = true;
            TimerTask task = new TimerTask(){
                @Override
                public void run() {
                    // This second call runs on the Timer's background thread, so initialized is
                    // set off the main thread.
                    init();
                    timer.cancel(); // its only task has run, so its thread ends
                }
            };
            timer = new Timer();
            timer.schedule(task, 1 * 1000L);
        }else{
            // Any later call also lands here and just keeps initialized true.
            initialized = true;
        }
    }

    interface FormWatcherCallbackInterface {
        public void formDidChange();
    }
}
