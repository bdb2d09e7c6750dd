/*
 * Shows device images, newest first, in a horizontal list and lets the user choose some to send
 * into the chat, or open the system picker for another image. The adapter reports selection counts
 * back through onImagesSelected and onNoImagesSelected. Those show or hide the send bar and tell
 * the host activity through PhotoFragmentActions. Sending itself is left to the host's
 * MessagesFragment.OnClickListener, which can read the choice through getSelectedPhotos.
 */
package com.draronia.android.fragments.typeChat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.ChatActivity;
import com.draronia.android.R;
import com.draronia.android.adapters.PhotosAdapter;
import com.draronia.android.models.Photo;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class PhotosFragment extends Fragment implements PhotosAdapter.IsSelected {

    /**
     * Item height handed to the adapter once, in onCreate; unless setHeightOfImage ran before
     * then, the adapter gets 0.
     */
    private int heightOfItem;

    private MessagesFragment.OnClickListener mListener;
    private PhotosAdapter adapter;

    private RelativeLayout rlSendLayout;
    private TextView tvSendTxt;

    private PhotoFragmentActions lPhotoActions;


    public static PhotosFragment newInstance() {
        return new PhotosFragment();
    }

    public interface PhotoFragmentActions {
        void showSendMessagesPhotoAction(boolean show, int no);
    }

    public PhotosFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The gallery is read once here, so images added later are not listed until the fragment
        // is created again.
        adapter = new PhotosAdapter(heightOfItem, this);

        adapter.setData(getAllShownImagesPath());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photos, container, false);
        rlSendLayout = (RelativeLayout) rootView.findViewById(R.id.send_btn_layout);
        tvSendTxt = (TextView) rootView.findViewById(R.id.send_text);

        Button btSend = (Button) rootView.findViewById(R.id.btn_send_file);
        // Without an attached listener a tap does nothing and the bar stays visible.
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSendPhotosClick();
                    rlSendLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView mPhotosRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_photos);
        mPhotosRecyclerView.setLayoutManager(layoutManager);
        mPhotosRecyclerView.setAdapter(adapter);

        ImageButton ibOpenGallery = (ImageButton) rootView.findViewById(R.id.ib_open_gallery);
        ibOpenGallery.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // The activity starts the picker, so the result arrives in the activity's
                // onActivityResult, not in this fragment's.
                if (Build.VERSION.SDK_INT > 18) {     // KitKat and above: use the document picker
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");

                    // Both branches use request code GALLERY_RESULT on the activity, so the activity's
                    // result handler must accept results from either picker.
                    getActivity().startActivityForResult(intent, ChatActivity.GALLERY_RESULT);
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    getActivity().startActivityForResult(intent, ChatActivity.GALLERY_RESULT);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Tools.trackScreen("InChat - Gallery");
        try {
            // The host activity must implement both callback interfaces; a missing one fails here,
            // on attach.
            lPhotoActions = (PhotoFragmentActions) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PhotoFragmentActions");
        }
        try {
            mListener = (MessagesFragment.OnClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnClickListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        lPhotoActions = null;
        mListener = null;
    }


    /**
     * Takes effect only if called before onCreate, which passes the value to the adapter.
     */
    public void setHeightOfImage(int height) {
        heightOfItem = height;
    }

    /**
     * Needs onCreate to have run, since the adapter is created there.
     */
    public List<Photo> getSelectedPhotos() {
        return adapter.getSelectedPhotos();
    }

    /**
     * The null checks let this run before onCreate or onCreateView.
     */
    public void clearSelectedPhotos() {
        if (adapter != null) {
            adapter.clearSelectedPhotos();
        }
        if (rlSendLayout != null) {
            rlSendLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queries MediaStore for the file paths of external images, ordered by _ID descending so the
     * newest-indexed images come first. A null cursor yields an empty list; each row becomes a
     * Photo built from its path.
     */
    private ArrayList<Photo> getAllShownImagesPath() {
        ArrayList<Photo> listOfAllImages = new ArrayList<>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null,
                null, MediaStore.Images.Media._ID + " DESC");

        if (cursor != null) {
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                String absolutePathOfImage = cursor.getString(column_index_data);

                Photo p = new Photo(absolutePathOfImage);

                listOfAllImages.add(p);
            }
            cursor.close();
        }

        return listOfAllImages;
    }

    /**
     * The label reads keySend for one photo and keySendall for two or more. A count of 0 leaves
     * the bar as it is but still reports show=true with 0 to the host. Needs the view to exist,
     * since rlSendLayout is set in onCreateView.
     */
    @Override
    public void onImagesSelected(int noOfSelectedPhotos) {
        if (noOfSelectedPhotos > 0) {
            rlSendLayout.setVisibility(View.VISIBLE);

            if (noOfSelectedPhotos > 1) {
                tvSendTxt.setText(getString(R.string.keySendall));
            } else {
                tvSendTxt.setText(getString(R.string.keySend));
            }
        }
        if (lPhotoActions != null) {
            lPhotoActions.showSendMessagesPhotoAction(true, noOfSelectedPhotos);
        }
    }

    /**
     * Hides the bar and tells the host to hide its send action, with a count of 0.
     */
    @Override
    public void onNoImagesSelected() {
        rlSendLayout.setVisibility(View.INVISIBLE);
        if (lPhotoActions != null) {
            lPhotoActions.showSendMessagesPhotoAction(false, 0);
        }
    }
}
