/*
 * Shows the user's QR code image, loaded by Glide from the location stored in preferences under
 * the QR code key. onAttach keeps the host activity as the context, and onViewCreated finds the
 * image view and starts the load. No placeholder or error image is set, so the view stays blank
 * while loading or if the load fails.
 */
package com.velravel.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.velravel.R;
import com.velravel.util.Constant;
import com.velravel.util.Utils;

public class ViewQRcodeFragment extends Fragment {

    private Activity mActivity;
    private ImageView qrCodeIv;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity; any other Context would throw here.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_qrcode, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        qrCodeIv = view.findViewById(R.id.qrCodeIv);
        Glide.with(mActivity).load(Utils.getPreferenceValues(mActivity, Constant.QRCODE_PIC)).into(qrCodeIv);
    }

}
