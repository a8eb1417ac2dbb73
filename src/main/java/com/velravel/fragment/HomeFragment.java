/*
 * Shows the signed-in user's name and profile picture, read from stored preferences, and opens the
 * payment screen when the payment text is tapped. onAttach keeps the host activity, which later
 * serves as the context for preferences, Glide and the intent. onViewCreated binds the views,
 * fills them and wires the click. The click disables the payment text, and onStop enables it
 * again, so a second tap works only after this fragment has stopped, as happens when the payment
 * screen covers it.
 */
package com.velravel.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.zxing.integration.android.IntentIntegrator;
import com.velravel.MakePaymentActivity;
import com.velravel.R;
import com.velravel.util.Constant;
import com.velravel.util.Utils;

public class HomeFragment extends Fragment {
    private String TAG = "HomeFragment";
    private Activity mActivity;
    private ImageView profileHomeIv;
    private TextView userNameTv;
    private TextView makePaymentTv;
    private IntentIntegrator qrScan;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity; any other Context would throw
        // ClassCastException here.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileHomeIv = view.findViewById(R.id.profileHomeIv);
        userNameTv = view.findViewById(R.id.userNameTv);
        makePaymentTv = view.findViewById(R.id.makePaymentTv);

        userNameTv.setText(Utils.getPreferenceValues(mActivity, Constant.FULL_NAME));
        // Glide loads the stored profile picture location, center-cropped; the default user image
        // shows while loading and whenever the load fails.
        Glide.with(mActivity)
                .load(Utils.getPreferenceValues(mActivity, Constant.PROFILE_PIC))
                .centerCrop()
                .placeholder(R.drawable.user_img)
                .error(R.drawable.user_img)
                .into(profileHomeIv);

        makePaymentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled until onStop to prevent opening the payment screen twice
                makePaymentTv.setEnabled(false);
                startActivity(new Intent(mActivity, MakePaymentActivity.class));
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // makePaymentTv is assigned in onViewCreated, so this relies on the view having been
        // created before the fragment stops.
        makePaymentTv.setEnabled(true);
    }

}
