/*
 * Shows the fragment_holder_cam layout and nothing else; it keeps no state, reads no arguments and
 * sets up no listeners or views.
 */
package com.draronia.android.fragments.typeChat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draronia.android.R;

public class CamHolderFragment extends Fragment {

    /**
     * Takes no arguments, so the instance is created with no Bundle.
     */
    public static CamHolderFragment newInstance() {
        CamHolderFragment camHolderFragment = new CamHolderFragment();
        return camHolderFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holder_cam, container, false);
        return view;
    }
}
