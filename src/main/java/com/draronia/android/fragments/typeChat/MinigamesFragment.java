package com.draronia.android.fragments.typeChat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draronia.android.R;

/**
 * Mini games panel of the chat action container. It only inflates its layout; no chat action
 * opens it yet.
 */
public class MinigamesFragment extends Fragment {

    public static MinigamesFragment newInstance() {
        return new MinigamesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_minigames, container, false);
    }
}
