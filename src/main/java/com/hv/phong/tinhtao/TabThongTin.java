/*
 * Shows an info screen whose image background depends on the device language: the nenthongtin
 * drawable when the default locale's language is "vi", nenthongtin_eg otherwise.
 */
package com.hv.phong.tinhtao;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Locale;

public class TabThongTin extends Fragment {

    ImageView img;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_thong_tin, container, false);
        img = (ImageView)rootView.findViewById(R.id.imageView);
        int apiNumber = android.os.Build.VERSION.SDK_INT;
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable.
        if (apiNumber < Build.VERSION_CODES.JELLY_BEAN) {
            img.setBackgroundDrawable(ContextCompat.getDrawable(rootView.getContext(), R.drawable.nenthongtin_eg));
        } else {
            img.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.nenthongtin_eg));
        }
        // The default image is set first and replaced for Vietnamese; Locale reports the language
        // as the ISO code "vi".
        if(Locale.getDefault().getLanguage().equals("vi")) {
            if (apiNumber < Build.VERSION_CODES.JELLY_BEAN) {
                img.setBackgroundDrawable(ContextCompat.getDrawable(rootView.getContext(), R.drawable.nenthongtin));
            } else {
                img.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.nenthongtin));
            }
        }
        return rootView;
    }

}
