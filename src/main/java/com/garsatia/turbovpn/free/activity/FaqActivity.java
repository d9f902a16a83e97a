/*
 * Lists FAQ entries in an expandable list whose content FaqAdapter chooses from the "type" intent
 * extra, defaulting to "general". A footer holding the app icon moves the user on to
 * LeaveMessageActivity. The FAQ screen finishes before that start, so back does not return to it.
 */
package com.garsatia.turbovpn.free.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.adapter.FaqAdapter;

public class FaqActivity extends BaseActivity {

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_app_icon) {
                FaqActivity.this.finish();
                Intent intent = new Intent();
                intent.setClass(FaqActivity.this, LeaveMessageActivity.class);
                FaqActivity.this.startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        setupList();
    }

    /**
     * The footer is added before setAdapter because older ListView versions reject footers added
     * after an adapter is set.
     */
    private void setupList() {
        View footer = getLayoutInflater().inflate(R.layout.layout_other_faq, null);
        ImageView iconView = footer.findViewById(R.id.iv_app_icon);
        iconView.setOnClickListener(clickListener);

        String type = getIntent().getStringExtra("type");
        // A missing extra, as when the screen is opened without "type", falls back to the general
        // category.
        if (type == null) {
            type = "general";
        }
        ExpandableListView listView = this.findViewById(R.id.faq_listview);
        listView.addFooterView(footer);
        FaqAdapter adapter = new FaqAdapter(this, type);
        listView.setAdapter(adapter);
    }


}
