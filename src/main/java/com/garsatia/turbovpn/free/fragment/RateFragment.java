/*
 * The rate card records the user's choice as a boolean in the app preferences: "rating_client"
 * after rating, "cancel_rate_card" after closing. Rating also opens the app's market page and the
 * hint screen.
 */
package com.garsatia.turbovpn.free.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.activity.RateHintActivity;
import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.util.VersionUtils;

/**
 * The rate card: rating opens the market and the five-star guide, closing turns the card off
 * until the connection counter brings it back. Either way the card removes itself.
 */
public class RateFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate, container, false);
        view.findViewById(R.id.rateButton).setOnClickListener(this);
        view.findViewById(R.id.closeRateImageView).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Every other click, which here is only the close image, counts as closing the card.
        if (view.getId() == R.id.rateButton) {
            VersionUtils.openMarket(getActivity(), getActivity().getPackageName());
            AppContext.getAppPrefs().edit().putBoolean("rating_client", true).apply();
            startActivity(new Intent(getActivity(), RateHintActivity.class));
        } else {
            AppContext.getAppPrefs().edit().putBoolean("cancel_rate_card", true).apply();
        }
        // The loss-allowing commit lets the card be removed even after the activity has saved its
        // state.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
