/*
 * Expandable list adapter for an FAQ: each group is one question (key "Q") with exactly one child,
 * its answer (key "A"). The constructor takes a FAQ JSON object from the remote "faq" config,
 * chosen by the device locale, or else from the bundled faq.json asset. It then takes the array
 * stored under the given region key. If no JSON loads or the region is absent, questions stays
 * null and the list shows nothing.
 */
package com.garsatia.turbovpn.free.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.mellevel.lib.stat.AnalyticsManager;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.util.VersionUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    /**
     * Null when no source held the region; every accessor checks this and returns zero counts or
     * empty strings.
     */
    private JSONArray questions;

    public FaqAdapter(Context context, String region) {
        inflater = LayoutInflater.from(context);
        JSONObject json = loadFaqJson();
        // The asset is read only when the remote config yields nothing, including when its lookup
        // threw. An asset failure is printed and leaves json null.
        if (json == null) {
            try {
                json = new JSONObject(VersionUtils.readAssetFile(context, "faq.json"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The region is looked up only in whichever object was loaded, so a remote object without
        // the region leaves the list empty.
        if (json != null && json.has(region)) {
            questions = json.optJSONArray(region);
        }
    }

    private JSONObject loadFaqJson() {
        JSONObject json = null;
        try {
            JSONObject faqJson = AnalyticsManager.getJsonConfig("faq");
            if (faqJson != null) {
                Locale locale = Locale.getDefault();
                // Locale.toString gives forms such as "en_US", and splitting on the underscore
                // gives "en". Lookup order is "en_US", then "en", then "default"; a missing
                // "default" throws, which is caught, and null is returned.
                String langRegion = locale.toString();
                String language = langRegion.split("_")[0];
                if (faqJson.has(langRegion)) {
                    json = faqJson.getJSONObject(langRegion);
                } else if (faqJson.has(language)) {
                    json = faqJson.getJSONObject(language);
                } else {
                    json = faqJson.getJSONObject("default");
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int getGroupCount() {
        return questions == null ? 0 : questions.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every question has a single answer child, whatever groupPosition is.
        return questions == null ? 0 : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Positions past the end of the array return an empty string rather than throwing.
        return questions == null || groupPosition >= questions.length() ? "" : questions.optJSONObject(groupPosition).optString("Q");
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return questions == null || groupPosition >= questions.length() ? "" : questions.optJSONObject(groupPosition).optString("A");
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id reuses the group position because each group has only one child.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String question = getGroup(groupPosition).toString();

        QuestionViewHolder holder;
        if (convertView == null) {
            holder = new QuestionViewHolder();
            // Inflated with a null parent, so layout params from the item root are not applied.
            convertView = inflater.inflate(R.layout.layout_faq_question_item, null);
            holder.questionText = convertView.findViewById(R.id.faq_question_textview);
            convertView.setTag(holder);
        } else {
            holder = (QuestionViewHolder) convertView.getTag();
        }

        holder.questionText.setText(question);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String answer = getChild(groupPosition, childPosition).toString();

        AnswerViewHolder holder;
        if (convertView == null) {
            holder = new AnswerViewHolder();
            convertView = inflater.inflate(R.layout.layout_faq_answer_item, null);
            holder.answerText = convertView.findViewById(R.id.faq_answer_textview);
            convertView.setTag(holder);
        } else {
            holder = (AnswerViewHolder) convertView.getTag();
        }

        holder.answerText.setText(answer);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows cannot be selected; only question rows react to taps.
        return false;
    }

    private static class QuestionViewHolder {
        private TextView questionText;
    }

    private static class AnswerViewHolder {
        private TextView answerText;
    }
}
