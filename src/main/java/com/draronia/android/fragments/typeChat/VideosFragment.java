/*
 * Shows the device's videos in a horizontal, selectable list with a send button and a button that
 * opens a system video picker. onCreate queries MediaStore once, newest first, and hands the paths
 * to a VideosAdapter, which reports selection changes back through IsSelected. On each change the
 * fragment shows or hides the send layout and tells the host through VideoFragmentActions. The
 * send click goes to the host's MessagesFragment.OnClickListener, and the host reads or resets the
 * selection with getSelectedVideos and clearSelectedVideos. setHeightOfImage must be called before
 * onCreate, because the adapter copies the height when it is built.
 */
package com.draronia.android.fragments.typeChat;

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
import com.draronia.android.adapters.VideosAdapter;
import com.draronia.android.models.Video;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class VideosFragment extends Fragment implements VideosAdapter.IsSelected {

    /**
     * Passed to the adapter by value in onCreate; later calls to setHeightOfImage do not reach an
     * existing adapter.
     */
    private int                  heightOfItem;
    /**
     * Host activity, told whether any videos are selected and how many.
     */
    private VideoFragmentActions lVideoActions;

    /**
     * Host activity that handles the send button.
     */
    private MessagesFragment.OnClickListener mListener;

    private VideosAdapter adapter;
    private TextView      tvSendTxt;
    private RelativeLayout rlSendLayout;

    public static VideosFragment newInstance() {
        VideosFragment fragment = new VideosFragment();
        return fragment;
    }

    public VideosFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built in onCreate rather than onCreateView, so the list and its selection
        // survive view recreation for as long as the fragment instance lives.
        adapter = new VideosAdapter(heightOfItem, this);
        // The MediaStore query runs synchronously on the calling thread.
        adapter.setData(getAllShownVideosPath());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_photos, container, false);

        rlSendLayout = (RelativeLayout) rootView.findViewById(R.id.send_btn_layout);
        tvSendTxt = (TextView) rootView.findViewById(R.id.send_text);

        Button btSend = (Button) rootView.findViewById(R.id.btn_send_file);

        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The send layout is hidden only when a listener took the click.
                if (mListener!=null) {
                    mListener.onSendPhotosClick();
                    rlSendLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView mPhotosRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_photos);
        mPhotosRecyclerView.setLayoutManager(layoutManager);
        mPhotosRecyclerView.setAdapter(adapter);

        ImageButton ibOpenGallery = (ImageButton) rootView.findViewById(R.id.ib_open_gallery);
        ibOpenGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // KitKat and above use the document picker, while older versions use
                // ACTION_GET_CONTENT. Both are started from the activity, so request code GALLERY_RESULT
                // arrives in the activity's onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("video/*");
                    getActivity().startActivityForResult(intent, ChatActivity.GALLERY_RESULT);
                } else {
                    Intent intent = new Intent();
                    intent.setType("video/*");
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
            // The host must implement both interfaces; otherwise attach fails with a
            // ClassCastException carrying a message.
            lVideoActions = (VideoFragmentActions) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PhotoFragmentActions");
        }

        try {
            mListener = (MessagesFragment.OnClickListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so adapter callbacks after detach do not reach the old host.
        lVideoActions = null;
        mListener = null;
    }

    public void setHeightOfImage(int height) {
        this.heightOfItem = height;
    }

    /**
     * Requires onCreate to have run, since the adapter is created there.
     */
    public List<Video> getSelectedVideos() {
        return adapter.getSelectedVideos();
    }

    /**
     * The null checks let the host call this before onCreate or onCreateView without failing.
     */
    public void clearSelectedVideos() {
        if (adapter != null) {
            adapter.clearSelectedVideos();
        }

        if (rlSendLayout != null) {
            this.rlSendLayout.setVisibility(View.INVISIBLE);
        }
    }

    private ArrayList<Video> getAllShownVideosPath() {

        ArrayList<Video> listOfAllVideos = new ArrayList<>();
        Cursor           cursor;
        int              column_index_data;
        String           absolutePathOfVideo;
        Uri              uri        = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The DATA column holds each video's file path, which is the only value read below.
        String[]         projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // Descending _ID puts the most recently added videos first.
        cursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Video.Media._ID + " DESC");

        // A null cursor yields an empty list, and the cursor is closed after reading.
        if (cursor != null) {
            column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                absolutePathOfVideo = cursor.getString(column_index_data);

                Video video = new Video(absolutePathOfVideo);

                listOfAllVideos.add(video);

            }

            cursor.close();
        }
        return listOfAllVideos;
    }



    public interface VideoFragmentActions {
        void showSendMessagesVideoAction(boolean videosSelected, int no);
    }

    @Override
    public void onImagesSelected(int no) {
        // With no = 3, the layout becomes visible with the keySendall text and the host receives
        // (true, 3). With no = 0 the layout is left as it is, but the host still receives (true,
        // 0).
        if (no > 0) {
            rlSendLayout.setVisibility(View.VISIBLE);

            if (no > 1) {
                tvSendTxt.setText(getString(R.string.keySendall));
            } else {
                tvSendTxt.setText(getString(R.string.keySend));
            }
        }

        if (lVideoActions != null)
            lVideoActions.showSendMessagesVideoAction(true, no);
    }

    @Override
    public void onNoImagesSelected() {
        // Hides the send layout and reports (false, 0) to the host.
        rlSendLayout.setVisibility(View.INVISIBLE);


        if (lVideoActions != null)
            lVideoActions.showSendMessagesVideoAction(false, 0);
    }
}
