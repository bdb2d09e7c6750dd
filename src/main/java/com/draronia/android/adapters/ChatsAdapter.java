package com.draronia.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.draronia.android.ChatActivity;
import com.draronia.android.R;
import com.draronia.android.database.models.Chat;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.TextViewHelveticaRegular;
import com.draronia.android.views.fonts.TextViewHelveticaThin;
import com.draronia.android.views.roundedImageView.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the conversation list. Each row shows the chat's avatar or initials,
 * its name, the last message, the time of the last activity and the unread count. SMS chats
 * (type 3) are drawn in contact blue, the others in the app color. Tapping a row opens the chat.
 */
public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ViewHolder> {

    private Context mContext;

    private List<Chat> mChatList;

    /**
     * The list starts empty, so the adapter reports zero rows until setData is called.
     */
    public ChatsAdapter(Context context) {
        mContext = context;
        mChatList = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setData(List<Chat> chatList) {
        mChatList = chatList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Rows are recycled, so what the previous chat left (image, initials) is cleared first.
        holder.imgChat.setImageDrawable(null);
        holder.rlLetterLayout.setVisibility(View.GONE);

        final Chat chat = mChatList.get(position);
        final String chatName = chat.getChatName();
        final int color = ContextCompat.getColor(mContext, chat.getType() == 3 ? R.color.contact_blue : R.color.zipt);

        holder.viewChatType.setBackgroundColor(color);
        holder.imgChat.setBorderColor(color);
        holder.txtChatName.setText(chatName);
        holder.txtChatName.setTextColor(color);
        holder.txtLastMessage.setText(Tools.getPushMessageText(mContext, chat.getLastMessageText(), chat.getLastMessageType(), null));
        holder.txtChatTime.setText(chat.getModified() > 0 ? Tools.getChatTimeString(chat.getModified(), mContext) : "");

        if (chat.getUnreadCount() > 0) {
            GradientDrawable badge = new GradientDrawable();
            badge.setCornerRadius(mContext.getResources().getDisplayMetrics().density * 10);
            badge.setColor(color);
            Tools.setBackgroundDrawable(holder.txtUnreadCount, badge);
            holder.txtUnreadCount.setText(String.valueOf(chat.getUnreadCount()));
            holder.txtUnreadCount.setVisibility(View.VISIBLE);
        } else {
            holder.txtUnreadCount.setVisibility(View.GONE);
        }

        // A value made only of digits is no image URI (as in the chat settings), and an empty one
        // means the chat has no image: both show the initials.
        String image = chat.getChatImage();
        if (!TextUtils.isEmpty(image) && !TextUtils.isDigitsOnly(image)) {
            ImageLoader.getInstance().displayImage(image, holder.imgChat, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (Tools.isBoundTo(holder, mChatList, chat)) handleLetterLayout(holder, chatName, color);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (Tools.isBoundTo(holder, mChatList, chat)) handleLetterLayout(holder, chatName, color);
                }
            });
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.imgChat);
            handleLetterLayout(holder, chatName, color);
        }
    }

    /**
     * Shows the chat name's initials on a circle of the row's color.
     */
    private void handleLetterLayout(ViewHolder holder, String chatName, int color) {
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(GradientDrawable.OVAL);
        bgShape.setColor(color);
        Tools.setBackgroundDrawable(holder.rlLetterLayout, bgShape);
        holder.txtInitials.setText(Tools.getInitials(chatName));
        holder.rlLetterLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mChatList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View viewChatType;
        RoundImageView imgChat;
        RelativeLayout rlLetterLayout;
        TextViewHelveticaThin txtInitials;
        TextViewHelveticaRegular txtChatName;
        TextViewHelveticaThin txtLastMessage;
        TextViewHelveticaThin txtChatTime;
        TextViewHelveticaRegular txtUnreadCount;

        public ViewHolder(View itemView) {
            super(itemView);
            viewChatType = itemView.findViewById(R.id.view_chat_type);
            imgChat = (RoundImageView) itemView.findViewById(R.id.img_chat);
            rlLetterLayout = (RelativeLayout) itemView.findViewById(R.id.letter_layout);
            txtInitials = (TextViewHelveticaThin) itemView.findViewById(R.id.txt_chat_initials);
            txtChatName = (TextViewHelveticaRegular) itemView.findViewById(R.id.txt_chat_name);
            txtLastMessage = (TextViewHelveticaThin) itemView.findViewById(R.id.txt_last_message);
            txtChatTime = (TextViewHelveticaThin) itemView.findViewById(R.id.txt_chat_time);
            txtUnreadCount = (TextViewHelveticaRegular) itemView.findViewById(R.id.txt_unread_count);

            Button btnItem = (Button) itemView.findViewById(R.id.btn_item_button);
            btnItem.setOnClickListener(this);
        }

        /**
         * SMS chats (type 3) open as non-Zipt chats, every other type as a Zipt chat.
         */
        @Override
        public void onClick(View v) {
            int position = getLayoutPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            Chat chat = mChatList.get(position);
            ChatActivity.startActivity(mContext, chat, chat.getType() != 3, "");
        }
    }
}
