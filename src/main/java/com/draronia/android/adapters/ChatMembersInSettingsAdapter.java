/*
 * Lists the members of a conversation on the chat settings screen and carries out leave and remove
 * actions from the rows. The user's own row shows "Me" with a leave action. Other rows show the
 * member's name, with a remove action that appears only when setChatAdminIsMe marked the user as
 * admin. setChatAdminIsMe and setRoomId must be called before rows are bound or tapped, because
 * binding compares each row against the owner id and the requests are built with the room id.
 * Tapping the action sends a request through the ChatSettingsActivity's SpiceManager; a successful
 * leave deletes the chat locally and finishes the activity, while a successful removal drops the
 * member from the list and from the local database.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.ChatSettingsActivity;
import com.draronia.android.R;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.database.spice.ChatSpice;
import com.draronia.android.dialogs.LoadingDialog;
import com.draronia.android.dialogs.UserProfileDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.models.chat.ConversationDefaultModel;
import com.draronia.android.networking.api.chat.ConversationApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class ChatMembersInSettingsAdapter extends RecyclerView.Adapter<ChatMembersInSettingsAdapter.ViewHolder> {
    /**
     * Must be a ChatSettingsActivity, because the click handlers cast it to reach its SpiceManager
     * and to finish it; the name tap casts it to BaseActivity.
     */
    private Context mContext;
    private List<ChatMemberUser> mChatMembersList = new ArrayList<ChatMemberUser>();
    private String roomId;
    /**
     * Server user id of the chat owner, compared against each row to decide where the admin badge
     * goes.
     */
    private String chatOwner;
    /**
     * When true, other members' rows show the remove action and no admin badge is drawn.
     */
    private boolean chatAdminIsMe = false;
    /**
     * Used to show the loading dialog while a leave or remove request runs.
     */
    private FragmentManager frManager;

    public ChatMembersInSettingsAdapter(Context context, FragmentManager frManager) {
        this.mContext = context;
        this.frManager = frManager;
    }

    /**
     * Keeps the given list reference itself, so a removal after a successful request also changes
     * the caller's list.
     */
    public void setData(List<ChatMemberUser> data) {
        this.mChatMembersList = data;
        notifyDataSetChanged();
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setChatAdminIsMe(boolean isAdmin, String ownerUserId) {
        this.chatAdminIsMe = isAdmin;
        this.chatOwner = ownerUserId;
    }

    @Override
    public ChatMembersInSettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_member_in_settings, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ChatMembersInSettingsAdapter.ViewHolder holder, int position) {
        // Resets the recycled row: the image is cleared and the initials badge hidden, and the
        // badge is shown again below when there is no avatar or its load fails or is cancelled.
        holder.imgChatMember.setImageDrawable(null);
        holder.rlLetterLayout.setVisibility(View.GONE);
        final ChatMemberUser chatMember = mChatMembersList.get(position);
        // Made visible again because an earlier bind of this holder may have hidden it for a
        // member the user cannot remove.
        holder.txtContactAction.setVisibility(View.VISIBLE);
        // The own row is found by comparing its phone number with the stored own number;
        // getPhoneNumberId must not return null here.
        if (chatMember.getPhoneNumberId().equals(GlobalMe.getMe().getMyPhoneNumber())) {
            holder.txtContactName.setText(R.string.keyMe);
            holder.txtContactAction.setText(R.string.keyLeavegroup);
        } else {
            holder.txtContactName.setText(chatMember.getName());

            if (chatAdminIsMe){
                holder.txtContactAction.setText(R.string.keyRemove);
            }else {
                holder.txtContactAction.setVisibility(View.GONE);
            }
        }
        // The mutated copy gets a colour only when a hex string exists, e.g. "#3F51B5";
        // Color.parseColor throws IllegalArgumentException for text it cannot parse.
        GradientDrawable bgShape = (GradientDrawable) holder.rlLetterLayout.getBackground().mutate();
        if (chatMember.getLocalHexColor() != null) {
            bgShape.setColor(Color.parseColor(chatMember.getLocalHexColor()));
        }
        holder.rlLetterLayout.setBackgroundDrawable(bgShape);
        holder.txtInitials.setText(Tools.getInitials(chatMember.getName()));
        // The image view is never hidden here: success leaves the badge hidden, while a missing
        // avatar URL or a failed or cancelled load shows the badge.
        if (!TextUtils.isEmpty(chatMember.getAvatar())) {
            ImageLoader.getInstance().displayImage(chatMember.getAvatar(), holder.imgChatMember, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    holder.rlLetterLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    holder.rlLetterLayout.setVisibility(View.VISIBLE);
                }
            });
        }else {
            holder.rlLetterLayout.setVisibility(View.VISIBLE);
        }
        // Tapping the name opens the profile dialog; the boolean it returns is not used here.
        holder.txtContactName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileDialog.getInstance(UserProfileDialog.ProfileMode.ONLINE, chatMember, ((BaseActivity) mContext).getSupportFragmentManager());
            }
        });

        // The admin badge marks the owner's row only for users who are not admin themselves;
        // chatOwner must already be set, since equals is called on it.
        if (chatOwner.equals(mChatMembersList.get(position).getChatServerUserId()) && !chatAdminIsMe) {
            holder.txt_admin.setVisibility(View.VISIBLE);
        } else {
            holder.txt_admin.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mChatMembersList.size();
    }

    /**
     * Handles clicks on the row's action text; the listener is set once in the constructor, and
     * the member is looked up when the click happens.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgChatMember;
        RelativeLayout rlLetterLayout;
        TextView txtInitials;
        TextView txtContactName;
        TextView txtContactAction;
        TextView txt_admin;

        public ViewHolder(View v) {
            super(v);
            imgChatMember = (ImageView) v.findViewById(R.id.img_contact);
            rlLetterLayout = (RelativeLayout) v.findViewById(R.id.letter_layout);
            txtInitials = (TextView) v.findViewById(R.id.txt_contact_initials);
            txtContactName = (TextView) v.findViewById(R.id.txt_contact_name);
            txtContactAction = (TextView) v.findViewById(R.id.txt_contact_action);
            txt_admin = (TextView) v.findViewById(R.id.txt_admin);
            txtContactAction.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position, so the right member is found
            // even after earlier removals shifted the list.
            final ChatMemberUser chatMemberUser = mChatMembersList.get(getAdapterPosition());
            // A new loading dialog for each click, shown before the request and dismissed in both
            // the success and the failure callback.
            final LoadingDialog dialog = new LoadingDialog();
            switch (v.getId()) {
                case R.id.txt_contact_action:
                    // leave chat
                    if (chatMemberUser.getPhoneNumberId().equals(GlobalMe.getMe().getMyPhoneNumber())) {
                        dialog.show(frManager, dialog.getTag());
                        // Leave request for this room. On success with data.ok, the chat is
                        // deleted from the local database and the activity finishes with RESULT_OK
                        // and a leave_conversation extra of true for its caller. A reply without
                        // data.ok only closes the loading dialog.
                        ConversationApi.LeaveConversation leaveConversation = new ConversationApi.LeaveConversation(roomId);
                        ((ChatSettingsActivity) mContext).getSpiceManager().execute(leaveConversation, new CustomSpiceListener<ConversationDefaultModel>((Activity) mContext, false) {
                            @Override
                            public void onRequestSuccess(ConversationDefaultModel conversationDefaultModel) {
                                super.onRequestSuccess(conversationDefaultModel);
                                dialog.dismiss();
                                if (conversationDefaultModel.data.ok) {
                                    ChatSpice.deleteChatFromDb(roomId);
                                    Intent intent = new Intent();
                                    intent.putExtra("leave_conversation", true);
                                    ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                                    ((Activity) mContext).finish();
                                }
                            }

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                super.onRequestFailure(spiceException);
                                dialog.dismiss();
                                spiceException.printStackTrace();
                            }
                        });
                    }
                    // remove Users
                    else {
                        dialog.show(frManager, dialog.getTag());
                        // The request gets the number with every "+" removed, e.g. "+15550100"
                        // becomes "15550100".
                        ConversationApi.RemoveMemberFromConversation removeMemberFromConversation = new ConversationApi.RemoveMemberFromConversation(roomId, chatMemberUser.getPhoneNumberId().replace("+", ""));
                        ((ChatSettingsActivity) mContext).getSpiceManager().execute(removeMemberFromConversation, new CustomSpiceListener<ConversationDefaultModel>((Activity) mContext) {
                            @Override
                            public void onRequestSuccess(ConversationDefaultModel conversationDefaultModel) {
                                super.onRequestSuccess(conversationDefaultModel);
                                dialog.dismiss();
                                // Only a reply with data.ok changes anything; otherwise the list
                                // and the database stay as they were.
                                if (conversationDefaultModel.data.ok) {
                                    // remove(Object) drops the first element equal to this member.
                                    // The local DB row of this room only is deleted.
                                    mChatMembersList.remove(chatMemberUser);
                                    notifyDataSetChanged();
                                    ChatSpice.deleteChatMemberByNumberIdFromDb(chatMemberUser.getPhoneNumberId(), roomId);
                                }
                            }

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                super.onRequestFailure(spiceException);
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
            }
        }
    }
}
