/*
 * Binds chat members into RecyclerView rows, each showing either a coloured initials badge or the
 * member's avatar image, and opens a profile when a row is tapped. setData swaps in a non-empty
 * list, refreshes the rows and reports the new count to the optional width listener, so
 * setListenerWidth must be called before setData for that first report to happen. Each row's tap
 * calls UserProfileDialog. When that returns false for a member whose phone number is set and is
 * not the user's own, a yes/no dialog offers to open the system contact editor with that number
 * filled in. The Activity passed in must be a BaseActivity, because the tap handlers cast it.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.draronia.android.R;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.UserProfileDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeChat.MessagesFragment;
import com.draronia.android.models.ChatMemberUser;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class ChatMembersInChatAdapter extends RecyclerView.Adapter<ChatMembersInChatAdapter.ViewHolder> {
    /**
     * Starts empty so getItemCount returns 0 before any setData call; setData replaces it by
     * reference and does not copy the list.
     */
    private List<ChatMemberUser> data = new ArrayList<ChatMemberUser>();
    private Activity act;
    private MessagesFragment.ChangeHorizontalScrollWidth listenerWidth;

    public ChatMembersInChatAdapter(Activity act) {
        this.act = act;
    }

    public void setListenerWidth(MessagesFragment.ChangeHorizontalScrollWidth listenerWidth) {
        this.listenerWidth = listenerWidth;
    }

    /**
     * A null or empty list is ignored, so the previous rows stay and the width listener is not
     * called; for a list of 5 members the listener receives 5.
     */
    public void setData(List<ChatMemberUser> data) {
        if (data != null && !data.isEmpty()) {
            this.data = data;
            notifyDataSetChanged();
            if (listenerWidth != null) {
                listenerWidth.changeWidth(this.data.size());
            }
        }
    }

    @Override
    public ChatMembersInChatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_member_in_chat, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Cleared first because RecyclerView reuses holders, and a recycled row would otherwise
        // keep the previous member's bitmap until the new load finishes.
        holder.imgChatMember.setImageDrawable(null);
        final ChatMemberUser chatMember = data.get(position);
        holder.txtInitials.setText(Tools.getInitials(chatMember.getName()));
        // With a colour set, the initials badge is shown and the image hidden; a successful avatar
        // load below reverses this.
        if (!TextUtils.isEmpty(chatMember.getLocalHexColor())) {
            holder.rlLetterLayout.setVisibility(View.VISIBLE);
            holder.imgChatMember.setVisibility(View.GONE);
            // mutate() gives this view its own drawable state, so recolouring one row does not
            // recolour every other row that shares the layout's background resource.
            GradientDrawable bgShape = (GradientDrawable) holder.rlLetterLayout.getBackground().mutate();
            bgShape.setColor(Color.parseColor(chatMember.getLocalHexColor()));
            holder.rlLetterLayout.setBackgroundDrawable(bgShape);
        }
        if (!TextUtils.isEmpty(chatMember.getAvatar())) {
            // The listener switches between the two views: success shows the image, while failure
            // or cancellation falls back to the initials badge.
            ImageLoader.getInstance().displayImage(chatMember.getAvatar(), holder.imgChatMember, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    holder.rlLetterLayout.setVisibility(View.VISIBLE);
                    holder.imgChatMember.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                    holder.rlLetterLayout.setVisibility(View.GONE);
                    holder.imgChatMember.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    holder.rlLetterLayout.setVisibility(View.VISIBLE);
                    holder.imgChatMember.setVisibility(View.GONE);
                }
            });
        }
        holder.btItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile dialog; its boolean result decides whether the add-contact
                // offer follows.
                boolean result = UserProfileDialog.getInstance(UserProfileDialog.ProfileMode.ONLINE, chatMember, ((BaseActivity) act).getSupportFragmentManager());
                // The offer needs a non-empty phone number that differs from the user's own
                // number; the emptiness check also keeps isMessageFromMe from being called with
                // null.
                if (!result && !TextUtils.isEmpty(chatMember.getPhoneNumberId()) && !isMessageFromMe(chatMember.getPhoneNumberId())) {
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, act.getString(R.string.add_contact), act.getString(R.string.add_contact_question));
                    dialog.setButtonLeftText(act.getString(R.string.keyNo));
                    dialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                        @Override
                        public void onLeftBtnClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButtonRightText(act.getString(R.string.keyYes));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            // Starts the system insert-contact screen for a new raw contact, with
                            // the member's number filled in as a mobile number; the activity gets
                            // the outcome in onActivityResult with request code 1313.
                            Intent i = new Intent(ContactsContract.Intents.Insert.ACTION);
                            i.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                            i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                            i.putExtra(ContactsContract.Intents.Insert.PHONE, chatMember.getPhoneNumberId());
                            i.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                            i.putExtra("finishActivityOnSaveCompleted", true);
                            act.startActivityForResult(i, 1313);
                            dialog.dismiss();
                        }
                    });
                    dialog.show(((BaseActivity) act).getSupportFragmentManager(), ErrorDialog.TAG);
                }
            }
        });
    }

    /**
     * Exact string match against the stored own number, so "+15550100" and "15550100" count as
     * different numbers.
     */
    private boolean isMessageFromMe(String phoneNumberId) {
        return phoneNumberId.equals(GlobalMe.getMe().getMyPhoneNumber());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the row's four views, looked up once per inflated row so that binding does not search
     * the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgChatMember;
        RelativeLayout rlLetterLayout;
        TextView txtInitials;
        Button btItem;
        public ViewHolder(View v) {
            super(v);
            imgChatMember = (ImageView) v.findViewById(R.id.img_contact);
            rlLetterLayout = (RelativeLayout) v.findViewById(R.id.letter_layout);
            txtInitials = (TextView) v.findViewById(R.id.txt_contact_initials);
            btItem = (Button) v.findViewById(R.id.item_button);
        }
    }
}
