/*
 * Shows settings for a group chat. The Chat comes from the "chat" intent extra, and the screen
 * shows its name, members, latest activity time and avatar. Only the chat admin can rename the
 * group, pick a new picture through CameraCropActivity, or open a slide-up AddContactFragment
 * panel to add members. Two fields carry pending edits across callbacks: isGroupChanged and
 * imagePath. Leaving with changes pending opens an UpdateProfileDialog, whose updateChanges
 * callback runs the upload. updateGroupSettings uploads the trimmed name and an optional image.
 * After a successful upload it refetches the conversation detail and finishes with RESULT_OK.
 */
package com.draronia.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.adapters.ChatMembersInSettingsAdapter;
import com.draronia.android.database.models.Chat;
import com.draronia.android.dialogs.ImageDialog;
import com.draronia.android.dialogs.LoadingDialog;
import com.draronia.android.dialogs.UpdateProfileDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeChat.AddContactFragment;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.networking.api.chat.ConversationApi;
import com.draronia.android.networking.api.chat.UploadFileManagement;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.ButtonHelveticaThin;
import com.draronia.android.views.fonts.EditTextHelveticaRegular;
import com.draronia.android.views.fonts.TextViewHelveticaThin;
import com.draronia.android.views.roundedImageView.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatSettingsActivity extends BaseActivity implements AddContactFragment.OnClickListener, View.OnClickListener, UpdateProfileDialog.OnProfileChanged {

    /**
     * Used as the request code for both the gallery and camera launches of CameraCropActivity;
     * onActivityResult accepts a result only when this code matches.
     */
    public static final int RESULT_CODE = 9999;

    SwitchCompat swNotification;
    ImageView ivRight;
    ButtonHelveticaThin bPhoto, bLibrary;
    RelativeLayout rlAvatarPlaceHolder;
    RoundedImageView avatar;
    TextViewHelveticaThin tvEdit;
    EditTextHelveticaRegular groupName;
    FrameLayout flAddContact;
    LinearLayout llTitle;
    ImageButton btnback, btnCloseAddContact;
    /**
     * Holds the local path of the cropped image returned by CameraCropActivity, or null when there
     * is none. onResume displays it, updateGroupSettings uploads it, and clearImage deletes the
     * file and resets the field.
     */
    String imagePath = null;
    /**
     * Set when the admin edits the name or picks a new image. While it is true, back opens the
     * save prompt instead of leaving. It is cleared after the prompt or when an upload starts, and
     * set again if the upload fails.
     */
    boolean isGroupChanged = false;
    List<ChatMemberUser> chatMembers = new ArrayList<>();
    ChatMembersInSettingsAdapter chatMembersInSettingsAdapter;
    FragmentManager frManager;
    RelativeLayout rlAddNewMember;
    Chat chat;
    TextView txtLatestActivity;

    /**
     * Request code for the runtime camera-permission dialog, matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_settings);
        Tools.trackScreen("InChat - Group settings");

        tvEdit = (TextViewHelveticaThin) findViewById(R.id.tvEdit);
        bPhoto = (ButtonHelveticaThin) findViewById(R.id.retake_image);
        bLibrary = (ButtonHelveticaThin) findViewById(R.id.library_image);
        swNotification = (SwitchCompat) findViewById(R.id.switch_setting);
        ivRight = (ImageView) findViewById(R.id.arrow_right);
        rlAvatarPlaceHolder = (RelativeLayout) findViewById(R.id.image_avatar_placeholder);
        avatar = (RoundedImageView) findViewById(R.id.avatar);
        groupName = (EditTextHelveticaRegular) findViewById(R.id.groupName);
        llTitle = (LinearLayout) findViewById(R.id.ll_title);
        btnback = (ImageButton) findViewById(R.id.btn_back);
        txtLatestActivity = (TextView) findViewById(R.id.txt_chat_latest_activity);
        rlAddNewMember = (RelativeLayout) findViewById(R.id.rl_add_new_member);
        flAddContact = (FrameLayout) findViewById(R.id.fl_add_contact);
        btnCloseAddContact = (ImageButton) findViewById(R.id.btn_close_add_contact);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Tools.setStatusBarPadding(llTitle, this);

        // The adapter must exist before initChat runs, because initChat passes it the room id,
        // admin status and member list.
        chatMembersInSettingsAdapter = new ChatMembersInSettingsAdapter(this, getSupportFragmentManager());

        //Get Chat
        initChat();

        frManager = getSupportFragmentManager();
        FragmentTransaction transaction = frManager.beginTransaction();
        // The add-contact fragment is added only on a fresh start; after recreation the manager
        // restores it, and the transaction is committed with nothing in it.
        if (savedInstanceState == null)
            transaction.add(R.id.fl_add_contact, AddContactFragment.newInstance(chat.getRoomId(), chat.getType()));
        transaction.commit();

        recyclerView.setAdapter(chatMembersInSettingsAdapter);

        btnback.setOnClickListener(this);
        bLibrary.setOnClickListener(this);
        bPhoto.setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        rlAddNewMember.setOnClickListener(this);
        btnCloseAddContact.setOnClickListener(this);


        Tools.customizeSwitch(swNotification, getResources());
        // The switch customisation runs again on every toggle, so anything it derives from the
        // switch's state is refreshed.
        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Tools.customizeSwitch(swNotification, getResources());
            }
        });

        // Only an admin's touch makes the name field focusable. Returning false lets the touch go
        // on to normal handling. For other users, focusability stays as the layout sets it.
        groupName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (chat.chatAdminIsMe()) {
                    groupName.setFocusable(true);
                    groupName.setFocusableInTouchMode(true);
                }
                return false;
            }
        });

        // This watcher is added after initChat has already set the chat name, so that first
        // setText does not mark the group as changed.
        groupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (chat.chatAdminIsMe()) {
                    tvEdit.setVisibility(View.VISIBLE);
                    isGroupChanged = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        //Operations only for Chat admin
        if (!chat.chatAdminIsMe()) {
            // INVISIBLE rather than GONE keeps the buttons' space in the layout for non-admins.
            bLibrary.setVisibility(View.INVISIBLE);
            bPhoto.setVisibility(View.INVISIBLE);
            swNotification.setEnabled(false);
        }


        Tools.setStatusBarPadding(llTitle, getActivity());
    }

    /**
     * Requires a non-null Parcelable under "chat". Otherwise isOk stays false and the activity is
     * finished. For a non-admin, the edit action and the add-member row are also hidden.
     */
    private void initChat() {
        boolean isOk = false;
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("chat")) {
            chat = getIntent().getExtras().getParcelable("chat");
            if(chat != null) {
                if(!chat.chatAdminIsMe()) {
                    tvEdit.setVisibility(View.INVISIBLE);
                    tvEdit.setClickable(false);
                    rlAddNewMember.setVisibility(View.GONE);
                }
                // chatMembers is replaced by the chat's own member list, and that same list is
                // handed to the adapter.
                chatMembers = chat.getChatMembers();
                isOk = true;

                groupName.setText(chat.getChatName());

                //Set room id for adapter and set data
                chatMembersInSettingsAdapter.setRoomId(chat.getRoomId());
                chatMembersInSettingsAdapter.setChatAdminIsMe(chat.chatAdminIsMe(), chat.getOwner());
                chatMembersInSettingsAdapter.setData(chatMembers);

                // Produces the latest_activity string and the formatted modified time joined by
                // one space.
                txtLatestActivity.setText(String.format("%s %s", getString(R.string.latest_activity), Tools.getChatTimeString(chat.getModified(), ChatSettingsActivity.this)));

                // The image is loaded, and the avatar made tappable to open ImageDialog, only when
                // the chat image value contains a non-digit character. An all-digit value leaves
                // the avatar as the layout shows it.
                if(!TextUtils.isDigitsOnly(chat.getChatImage())) {
                    avatar.setOnClickListener(this);
                    ImageLoader.getInstance().displayImage(chat.getChatImage(), avatar, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // The placeholder is shown when loading fails or is cancelled, and
                            // hidden once a bitmap is loaded.
                            rlAvatarPlaceHolder.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            rlAvatarPlaceHolder.setVisibility(View.INVISIBLE);

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            rlAvatarPlaceHolder.setVisibility(View.VISIBLE);

                        }
                    });

                }

            }

        }
        if(!isOk) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // With changes pending, back opens UpdateProfileDialog instead of leaving and
                // clears the flag, so a second press leaves without asking again.
                if (isGroupChanged) {
                    UpdateProfileDialog updateProfileDialog = UpdateProfileDialog.getInstance(this);
                    updateProfileDialog.show(getSupportFragmentManager(), "");
                    isGroupChanged = false;
                } else {
                    // RESULT_OK is returned even when nothing was changed.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case R.id.library_image:
                // The gallery and camera launches differ only in the "IntentType" extra; both come
                // back through RESULT_CODE.
                Intent intent = new Intent(this, CameraCropActivity.class);
                intent.putExtra("IntentType", "GalleryIntent");
                startActivityForResult(intent, ChatSettingsActivity.RESULT_CODE);
                break;
            case R.id.avatar:
                ImageDialog imageDialog = ImageDialog.getInstance(null, chat.getChatImage());
                imageDialog.show(getSupportFragmentManager(), "");
                break;
            case R.id.retake_image:
                handleMarshmallowPermissions();
                break;
            case R.id.btn_close_add_contact:
                closeAddContact();
                break;
            case R.id.tvEdit:
                updateGroupSettings();
                break;
            case R.id.rl_add_new_member:
                openAddContact();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(imagePath)) {
            ImageLoader.getInstance().displayImage("file://" + imagePath, avatar);
        }
    }

    //At least 6.0 version
    private void handleMarshmallowPermissions() {
        // Below API 23, permissions are granted at install time, so the camera starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();

            //If permission is denied, then add for permission request
            int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (cameraPermission == PackageManager.PERMISSION_DENIED)
                permissionsList.add(Manifest.permission.CAMERA);

            //If list is not empty then ask for permission
            if (!permissionsList.isEmpty()) {
                // Only permissions still denied are requested; here that can only be CAMERA, so
                // the list has zero or one entry.
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            } else {
                startCamera();
            }
        } else {
            startCamera();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Only the first result is checked because at most one permission is requested. An
                // empty array, as from an interrupted request, counts as a denial and shows the
                // notice dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                    startCamera();
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.camera_permissions_disabled)
                            .setPositiveButton(getString(R.string.okSmall), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
                return;
            }
            default: {
                // Other request codes go to the base class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void startCamera() {
        // Any earlier captured image is cleared before a new capture, so a cancelled camera
        // session does not leave the old path pending.
        clearImage();
        final Intent intent = new Intent(this, CameraCropActivity.class);
        intent.putExtra("IntentType", "CameraIntent");
        startActivityForResult(intent, ChatSettingsActivity.RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code is accepted as long as extras exist. A missing "PathIntent" sets
        // imagePath to null. Only an admin's pick marks the group as changed and shows the edit
        // action.
        if (requestCode == ChatSettingsActivity.RESULT_CODE && data != null && data.getExtras() != null) {
            imagePath = data.getExtras().getString("PathIntent", null);
            if (chat.chatAdminIsMe()) {
                tvEdit.setVisibility(View.VISIBLE);
                isGroupChanged = true;
            }
        }
    }

    private void clearImage() {
        ZiptApp.deleteSamsungPathImage();

        // After ZiptApp.deleteSamsungPathImage runs, the current cropped file, if any, is deleted.
        // The path is then reset so that neither onResume nor the upload uses it.
        if (!TextUtils.isEmpty(imagePath)) {
            new File(imagePath).delete();
            imagePath = null;
        }
    }

    private void openAddContact() {
        // The panel slides from one screen height below to its place over 300 ms while the close
        // button turns from 0 to 90 degrees. The edit action is hidden while the panel is open.
        CustomAnimationUtils.translateY(flAddContact, Tools.getScreenHeight(this), 0, 300, null);
        flAddContact.setVisibility(View.VISIBLE);
        btnCloseAddContact.setVisibility(View.VISIBLE);
        CustomAnimationUtils.rotate(btnCloseAddContact, 300, 0, 90, null);
        tvEdit.setVisibility(View.GONE);
    }

    private void closeAddContact() {
        CustomAnimationUtils.rotate(btnCloseAddContact, 300, 0, -45, null);
        // The panel slides back down over 300 ms. The panel and close button are hidden only in
        // onAnimationEnd, so they stay visible during the slide; the edit action is then shown
        // again.
        CustomAnimationUtils.translateY(flAddContact, 0, Tools.getScreenHeight(this), 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                flAddContact.setVisibility(View.GONE);
                btnCloseAddContact.setVisibility(View.GONE);
                tvEdit.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onFinishAddingContacts() {
        // Called by AddContactFragment when adding is done. The chat's member list is reset and
        // re-read, the adapter is refreshed with it, and the panel is closed.
        chat.resetChatMembers();
        chatMembers = chat.getChatMembers();
        chatMembersInSettingsAdapter.setData(chatMembers);
        closeAddContact();
    }

    private void updateGroupSettings() {
        // file stays null when no new image was picked, so only the trimmed name is sent.
        File file = null;
        if (!TextUtils.isEmpty(imagePath)) {
            file = new File(imagePath);
        }
        final String newGroupName = groupName.getText().toString().trim();
        final LoadingDialog loadingDialog = LoadingDialog.getInstance(null, getString(R.string.updating_profile), "", null);
        final String url = Tools.backend("https://chat.example/api/v1/conversation/update/" + chat.getRoomId());
        UploadFileManagement.BackgroundUploader uploader = new UploadFileManagement.BackgroundUploader(url,
                file, "image/jpeg", newGroupName, false, new UploadFileManagement.OnUploadResponse() {
            @Override
            public void onStart() {
                loadingDialog.show(getSupportFragmentManager(), LoadingDialog.getShowTag());
            }

            @Override
            public void onSetMax(int max) {

            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinishUpload() {

            }

            @Override
            public void onResponse(boolean isSuccess, String response) {
                // A successful upload triggers a fetch of the conversation detail; only when that
                // fetch also succeeds is the dialog dismissed and the screen finished with
                // RESULT_OK.
                if (isSuccess) {
                    ConversationApi.GetConversationDetail getConversationDetail = new ConversationApi.GetConversationDetail(chat.getRoomId());
                    getSpiceManager().execute(getConversationDetail, new CustomSpiceListener<Chat>(ChatSettingsActivity.this) {
                        @Override
                        public void onRequestSuccess(Chat chat) {
                            super.onRequestSuccess(chat);
                            loadingDialog.dismiss();

                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            super.onRequestFailure(spiceException);
                            loadingDialog.dismiss();
                        }
                    });
                } else {
                    // A failed upload sets isGroupChanged back to true, so the next back press
                    // offers to save again.
                    loadingDialog.dismiss();
                    isGroupChanged = true;
                }
            }
        });
        uploader.execute();
        // The flag is cleared right after the upload starts, before any response arrives; the
        // failure branch is what sets it again.
        isGroupChanged = false;
    }

    @Override
    public void onBackPressed() {
        // Mirrors the back button: pending changes open the save prompt once and clear the flag;
        // otherwise normal back handling runs.
        if (isGroupChanged) {
            UpdateProfileDialog updateProfileDialog = UpdateProfileDialog.getInstance(this);
            updateProfileDialog.show(getSupportFragmentManager(), "");
            isGroupChanged = false;
        } else super.onBackPressed();
    }

    @Override
    public void updateChanges() {
        // Called through UpdateProfileDialog.OnProfileChanged when the user chooses to save. It
        // runs the same upload as the edit action.
        updateGroupSettings();
        isGroupChanged = false;
    }
}
