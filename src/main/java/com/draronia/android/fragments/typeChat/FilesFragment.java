package com.draronia.android.fragments.typeChat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draronia.android.R;

/**
 * Panel for attaching a file: Google Drive, Dropbox or a file on the phone. The pickers themselves
 * are opened by the host, which must implement OnClickListener; onAttach throws otherwise.
 */
public class FilesFragment extends Fragment implements View.OnClickListener {

    private OnClickListener mListener;

    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    /**
     * One callback per file source.
     */
    public interface OnClickListener {
        void onGoogleDriveClick();

        void onDropboxClick();

        void onFileClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_files, container, false);

        rootView.findViewById(R.id.btn_google_drive).setOnClickListener(this);
        rootView.findViewById(R.id.btn_dropbox).setOnClickListener(this);
        rootView.findViewById(R.id.btn_file).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // A click that arrives after detaching is dropped.
        if (mListener == null)
            return;

        switch (v.getId()) {
            case R.id.btn_google_drive:
                mListener.onGoogleDriveClick();
                break;
            case R.id.btn_dropbox:
                mListener.onDropboxClick();
                break;
            case R.id.btn_file:
                mListener.onFileClick();
                break;
        }
    }
}
