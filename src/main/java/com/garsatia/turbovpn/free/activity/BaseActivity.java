/*
 * Common base for screens. The action bar Up button finishes the activity, onPause records the
 * time in AppContext, and onStart clears the enabled and resumed flags. Because resumed is cleared
 * at every start, the next AppContext.onAppResumed call restores the flag instead of loading
 * return ads.
 */
package com.garsatia.turbovpn.free.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.garsatia.turbovpn.free.application.AppContext;

public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar returns null when the theme has no action bar, so subclasses need a
        // theme that has one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContext app = (AppContext) getApplication();
        app.setBackgroundTime(System.currentTimeMillis());
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppContext app = (AppContext) getApplication();
        app.setEnabled(false);
        app.setResumed(false);
    }
}
