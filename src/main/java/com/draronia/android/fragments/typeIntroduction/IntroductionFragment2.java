/*
 * Inflates the second introduction page layout and keeps no state. newInstance takes no arguments,
 * so nothing has to be restored when the system recreates the fragment.
 */
package com.draronia.android.fragments.typeIntroduction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draronia.android.R;

public class IntroductionFragment2 extends Fragment {

    public static IntroductionFragment2 newInstance() {
        return new IntroductionFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.introduction_item2, container, false);
        return rootView;
    }
}
