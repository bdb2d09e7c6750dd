/*
 * Turns a list of UserCall records into RecyclerView rows. Each row shows a contact picture or an
 * initials badge, a coloured call-type label and icon, a name or "+number", and a formatted call
 * time. onBindViewHolder first resets each recycled row, then tries the web image, then the local
 * image, and otherwise falls back to handleLetterLayout. The asynchronous loader callbacks
 * re-check the binding before drawing the fallback. A tap either offers add-to-contacts or call
 * for an unnamed caller, or looks up the user and opens a profile dialog. A long press offers
 * clearing one call or all calls, both in storage through CallsSpice and in the shared list, which
 * every callback indexes by position.
 */
package com.draronia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.CallActivity;
import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.database.models.Users;
import com.draronia.android.database.spice.CallsSpice;
import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.dialogs.ChatMsgOptDialog;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.dialogs.UserProfileDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.UserCall;
import com.draronia.android.networking.api.UsersApi;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.Tools;
import com.draronia.android.utils.UserHelper;
import com.draronia.android.views.fonts.TextViewHelveticaRegular;
import com.draronia.android.views.fonts.TextViewHelveticaThin;
import com.draronia.android.views.roundedImageView.RoundImageView;
import com.draronia.android.views.roundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The adapter holds the call list and reads it from bind, click and dialog callbacks. Any change
 * to the list has to be followed by a notify call so that positions stay in step with the rows on
 * screen.
 */
public class CallsAdapter extends RecyclerView.Adapter<CallsAdapter.ViewHolder> {

    /**
     * Used for colours, strings and drawables. The long-press dialog also casts it to BaseActivity
     * to get a fragment manager, so it must be that activity in practice.
     */
    private Context mContext;
    /**
     * Cast to BaseActivity for the spice manager and startActivityForResult, and to HomeActivity
     * for the offline spice manager. Both casts must succeed for taps to work.
     */
    private Activity mActivity;
    /**
     * Fragment manager used for the tap dialogs, the call-choice dialog and the profile dialog.
     * The long-press menu does not use it.
     */
    private FragmentManager frManager;

    /**
     * Starts empty so getItemCount returns 0 before setData is called. setData stores the caller's
     * list itself, so the remove() and clear() calls in the long-press menu change that caller's
     * list too.
     */
    private List<UserCall> mUserCallList;

    public CallsAdapter(Context context, Activity activity, FragmentManager frManager) {
        mUserCallList = new ArrayList<>();
        mContext = context;
        mActivity = activity;
        this.frManager = frManager;
    }

    /**
     * Replaces the whole list and rebinds every visible row. The argument must not be null,
     * because getItemCount calls size() on it.
     */
    public void setData(List<UserCall> userCallList) {
        mUserCallList = userCallList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Rows are recycled, so anything a previous item may have set is cleared first. Without
        // this, a badge or picture from an older call could stay visible when this item takes a
        // different branch below.
        holder.imgContact.setImageDrawable(null);
        holder.txtInitials.setVisibility(View.GONE);
        holder.txtContactName.setText("");
        holder.txtCallTime.setText("");
        holder.rlLetterLayout.setVisibility(View.GONE);
        holder.imgContact.setBorderWidth(2.0F);
        holder.imgCallType.setImageDrawable(null);

        final UserCall item = mUserCallList.get(position);

        // A typeZipt of 1 gives the zipt border colour. Any other value, such as 0 or 2, gives
        // contact_blue.
        if (item.getTypeZipt() == 1) {
            holder.imgContact.setBorderColor(ContextCompat.getColor(mContext, R.color.zipt));
        } else {
            holder.imgContact.setBorderColor(ContextCompat.getColor(mContext, R.color.contact_blue));
        }

        // Image sources are tried in a fixed priority: the web URL, then the local URI, then the
        // initials badge. TextUtils.isEmpty treats null and "" alike, so either one skips a
        // source.
        if (!TextUtils.isEmpty(item.getContactWebImage())) {
            ImageLoader.getInstance().displayImage(item.getContactWebImage(), holder.imgContact, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The callback fires after loading ends, when this recycled holder may already
                    // show a different item. The initials are drawn only if Tools.isBoundTo still
                    // pairs this holder with this item.
                    if (Tools.isBoundTo(holder, mUserCallList, item)) handleLetterLayout(holder, item);
                }

                // Nothing to do here: on success, displayImage puts the bitmap into imgContact
                // itself.
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // A cancelled load takes the same guarded fallback as a failed one, so the row
                    // is not left without a picture.
                    if (Tools.isBoundTo(holder, mUserCallList, item)) handleLetterLayout(holder, item);
                }
            });
        } else if (!TextUtils.isEmpty(item.getContactLocalImage())) {
            ImageLoader.getInstance().displayImage(item.getContactLocalImage(), holder.imgContact, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The local-image path uses the same guarded fallback as the web path.
                    if (Tools.isBoundTo(holder, mUserCallList, item)) handleLetterLayout(holder, item);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (Tools.isBoundTo(holder, mUserCallList, item)) handleLetterLayout(holder, item);
                }
            });
        } else {
            // Stops any load still pending from an earlier item bound to this view. Otherwise that
            // load could finish later and cover the initials badge.
            ImageLoader.getInstance().cancelDisplayTask(holder.imgContact);
            handleLetterLayout(holder, item);
        }

        // Set type call
        if (item.getTypeZipt() == 1) {
            // The side stripe and the name colour follow the same typeZipt test as the border, so
            // all three always match.
            holder.viewCallType.setBackgroundColor(mContext.getResources().getColor(R.color.zipt));
            holder.txtContactName.setTextColor(mContext.getResources().getColor(R.color.zipt));
            // typeCall values 1 to 4 each choose a label and an icon. Any other value sets
            // neither, so the icon stays cleared from the reset, while the label keeps whatever
            // text the row had before.
            switch (item.getTypeCall()) {
                case 1:
                    holder.txtZiptCallType.setText(mContext.getResources().getString(R.string.keyZiptcall));
                    holder.imgCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_call_status_incoming));
                    break;
                case 2:
                    holder.txtZiptCallType.setText(mContext.getResources().getString(R.string.keyZiptcall));
                    holder.imgCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_call_status_outgoing));
                    break;
                case 3:
                    holder.txtZiptCallType.setText(mContext.getResources().getString(R.string.keyZiptmissedcall));
                    holder.imgCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_call_status_incoming_missed));
                    break;
                case 4:
                    holder.txtZiptCallType.setText(mContext.getResources().getString(R.string.keyZiptcallfailed));
                    holder.imgCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_call_status_outgoing_failed));
                    break;
            }
        } else {
            holder.viewCallType.setBackgroundColor(mContext.getResources().getColor(R.color.contact_blue));
            holder.txtContactName.setTextColor(mContext.getResources().getColor(R.color.contact_blue));
            // Uses the same four icons as the branch above; only the label strings differ, coming
            // from the keyZiptout resources.
            switch (item.getTypeCall()) {
                case 1:
                    holder.txtZiptCallType.setText(mContext.getResources().getString(R.string.keyZiptoutcall));
                    holder.imgCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_call_status_incoming));
                    break;
                case 2:
                    holder.txtZiptCallType.setText(mContext.getResources().getString(R.string.keyZiptoutcall));
                    holder.imgCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_call_status_outgoing));
                    break;
                case 3:
                    holder.txtZiptCallType.setText(mContext.getResources().getString(R.string.keyZiptoutmissedcall));
                    holder.imgCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_call_status_incoming_missed));
                    break;
                case 4:
                    holder.txtZiptCallType.setText(mContext.getResources().getString(R.string.keyZiptoutcallfailed));
                    holder.imgCallType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_call_status_outgoing_failed));
                    break;
            }
        }

        // Set user name
        if (!TextUtils.isEmpty(item.getContactName())) {
            // With no contact name, the number is shown with a plus prefix. For example, numberId
            // 4412345 is displayed as "+4412345".
            holder.txtContactName.setText(item.getContactName());
        } else {
            holder.txtContactName.setText(String.format("+%d", item.getNumberId()));
        }

        // Set call time
        holder.txtCallTime.setText(Tools.getCallTimeString(item.getTime(), mContext));
    }

    /**
     * Draws the fallback avatar. With a contact name, it shows the initials on a circle filled
     * from contactColorHex and ringed in the type colour. Without a name, it clears that
     * background, hides the initials and puts a type-specific placeholder image into imgContact
     * instead.
     */
    private void handleLetterLayout(ViewHolder holder, UserCall item) {
        holder.txtInitials.setVisibility(View.VISIBLE);
        holder.rlLetterLayout.setVisibility(View.VISIBLE);

        // The layout background must be a GradientDrawable or null, or the cast throws. mutate()
        // gives this row its own drawable state, so changing the colour does not recolour other
        // rows inflated from the same resource.
        GradientDrawable bgShape = (GradientDrawable) holder.rlLetterLayout.getBackground();
        if (bgShape == null) {
            bgShape = new GradientDrawable();
        } else {
            bgShape = (GradientDrawable) bgShape.mutate();
        }

        if (!TextUtils.isEmpty(item.getContactName())) {
            holder.txtInitials.setText(Tools.getInitials(item.getContactName()));
            // Color.parseColor accepts forms such as "#FF8800" or "#80FF8800" and throws
            // IllegalArgumentException for text it cannot parse. When the hex string is empty, the
            // fill keeps whatever colour the drawable already had.
            if (!TextUtils.isEmpty(item.getContactColorHex()))
                bgShape.setColor(Color.parseColor(item.getContactColorHex()));
            // The ring is 2 pixels wide and takes the same colour as the image border set in
            // onBindViewHolder.
            if (item.getTypeZipt() == 1)
                bgShape.setStroke(2, mContext.getResources().getColor(R.color.zipt));
            else
                bgShape.setStroke(2, mContext.getResources().getColor(R.color.contact_blue));
            holder.rlLetterLayout.setBackgroundDrawable(bgShape);
        } else {
            // View.setBackground exists only from API 16. The Tools.isBuildOver(15) test picks it
            // there and falls back to setBackgroundDrawable on older builds.
            if (Tools.isBuildOver(15)) {
                holder.rlLetterLayout.setBackground(null);
            } else {
                holder.rlLetterLayout.setBackgroundDrawable(null);
            }
            holder.txtInitials.setVisibility(View.GONE);
            if (item.getTypeZipt() == 1) {
                // The placeholder image follows the same typeZipt rule as the colours: 1 gives the
                // zipt avatar, and any other value gives the out-call avatar.
                holder.imgContact.setImageResource(R.drawable.img_zipt_call_noimage_avatar);
            } else {
                holder.imgContact.setImageResource(R.drawable.img_zipt_out_call_noimage_avatar);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size of the current list, so it stays correct after setData, a single removal
        // or clearing everything.
        return mUserCallList.size();
    }

    /**
     * The holder is an inner class so that its listeners can read mUserCallList and the adapter's
     * context, activity and fragment manager.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The field has the RoundedImageView type, but the constructor casts the found view to
         * RoundImageView, so the layout must supply that subtype.
         */
        RoundedImageView imgContact;
        TextViewHelveticaThin txtInitials;
        View viewCallType;
        TextViewHelveticaRegular txtContactName;
        TextViewHelveticaThin txtZiptCallType;
        TextViewHelveticaThin txtCallTime;
        ImageView imgCallType;
        RelativeLayout rlLetterLayout;

        Button btnItem;

        public ViewHolder(final View itemView) {
            super(itemView);
            imgContact = (RoundImageView) itemView.findViewById(R.id.img_contact);
            txtInitials = (TextViewHelveticaThin) itemView.findViewById(R.id.txt_contact_initials);
            txtContactName = (TextViewHelveticaRegular) itemView.findViewById(R.id.txt_contact_name);
            txtZiptCallType = (TextViewHelveticaThin) itemView.findViewById(R.id.txt_zipt_call_type);
            txtCallTime = (TextViewHelveticaThin) itemView.findViewById(R.id.txt_call_time);
            imgCallType = (ImageView) itemView.findViewById(R.id.img_call_type);
            rlLetterLayout = (RelativeLayout) itemView.findViewById(R.id.letter_layout);
            viewCallType = itemView.findViewById(R.id.view_call_type);

            // A single button handles both the tap and the long press for the whole row.
            btnItem = (Button) itemView.findViewById(R.id.btn_item_button);
            btnItem.setOnClickListener(this);
            btnItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The layout position indexes the list as it stands at the moment of the
                    // press. The dialog actions below capture this UserCall object rather than the
                    // index.
                    int id = getLayoutPosition();
                    final UserCall userCall = mUserCallList.get(id);

                    List<ChatMsgOptDialog.OptionButton> optBtns = new ArrayList<>();

                    // Clear this call
                    ChatMsgOptDialog.OptionButton btnRemove = new ChatMsgOptDialog.OptionButton(mContext.getString(R.string.keyClear),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deletes the call from storage by its call id, then removes
                                    // that same object from the list. A full refresh follows, so
                                    // later positions shift to match.
                                    CallsSpice.deleteCall(userCall.getCallId());
                                    mUserCallList.remove(userCall);
                                    notifyDataSetChanged();
                                }
                            });

                    String userName;
                    if (!TextUtils.isEmpty(userCall.getContactName())) {
                        userName = userCall.getContactName();
                    } else {
                        userName = String.format("+%d", userCall.getNumberId());
                    }
                    // The helper line names the call, for example "+4412345 - " followed by the
                    // formatted time. It uses the same name-or-number rule as the row itself.
                    btnRemove.setHelper(String.format("%s - %s", userName, Tools.getCallTimeString(userCall.getTime(), mContext)));
                    optBtns.add(btnRemove);

                    // Clear all calls
                    ChatMsgOptDialog.OptionButton btnClearAll = new ChatMsgOptDialog.OptionButton(mContext.getString(R.string.keyClearallrecentcalls),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clears all calls from storage and empties the in-memory
                                    // list, so getItemCount drops to 0 after the refresh.
                                    CallsSpice.deleteAllCalls();
                                    mUserCallList.clear();
                                    notifyDataSetChanged();
                                }
                            });
                    optBtns.add(btnClearAll);

                    ChatMsgOptDialog.showDialog(optBtns, ((BaseActivity) mContext).getSupportFragmentManager());
                    // Returning true consumes the long press, so onClick does not also fire for
                    // the same gesture.
                    return true;
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Reads the item by its current layout position, the same way the long-press handler
            // does.
            int id = getLayoutPosition();
            final UserCall userCall = mUserCallList.get(id);

            switch (v.getId()) {
                case R.id.btn_item_button:
                    // An unnamed caller gets a dialog with two choices: add the number to
                    // contacts, or call it. A named caller leads to a user lookup instead.
                    if (TextUtils.isEmpty(userCall.getContactName())) {
                        final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null,
                                mContext.getString(R.string.keyInfo), mContext.getString(R.string.keyAddtocontactsorcalluser));
                        errorDialog.setButtonLeftText(mContext.getString(R.string.keyAdd));
                        errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                            @Override
                            public void onLeftBtnClick() {
                                // Open the system editor to add the number as a new contact
                                Intent intent = new Intent("android.intent.action.INSERT");
                                // FORCE_CREATE opens a blank new-contact editor instead of
                                // offering existing contacts. phone_type 2 is ContactsContract's
                                // TYPE_MOBILE, and finishActivityOnSaveCompleted returns to the
                                // app once the contact is saved.
                                intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                                intent.setType("vnd.android.cursor.dir/raw_contact");
                                // The number is formatted with the default locale, for example
                                // "+4412345", and pre-filled in the editor.
                                intent.putExtra("phone", String.format(Locale.getDefault(), "+%d", userCall.getNumberId()));
                                intent.putExtra("phone_type", 2);
                                intent.putExtra("finishActivityOnSaveCompleted", true);
                                ((BaseActivity) mActivity).startActivityForResult(intent, 1313);

                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.setButtonRightText(mContext.getString(R.string.keyCall));
                        errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                            @Override
                            public void onRightBtnClick() {
                                // Builds the same "+number" string and hands it to startVoiceCall,
                                // which decides how the call is placed.
                                String number = String.format(Locale.getDefault(), "+%d", userCall.getNumberId());
                                startVoiceCall(number);
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.initPermissionListeners(mActivity);
                        errorDialog.addCloseButton();
                        errorDialog.show(frManager, ErrorDialog.TAG);

                    } else {
                        // contactPhoneId is parsed as a long and looked up by phone id through
                        // HomeActivity's offline spice manager. A null result opens nothing.
                        UsersSpice.GetUser getUser = new UsersSpice.GetUser(Long.parseLong(userCall.getContactPhoneId()), UsersSpice.GetUser.GetType.BY_PHONE_ID);
                        ((HomeActivity) mActivity).getSpiceOfflineManager().execute(getUser, new CustomSpiceListener<Users>(mActivity) {
                            @Override
                            public void onRequestSuccess(Users result) {
                                super.onRequestSuccess(result);
                                if (result != null) {
                                    // A user whose isZipt() is true gets the ONLINE profile mode;
                                    // any other user gets OFFLINE.
                                    UserProfileDialog.getInstance(result.isZipt() ? UserProfileDialog.ProfileMode.ONLINE : UserProfileDialog.ProfileMode.OFFLINE, result, frManager);
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * Finds the local user for the number. If that user is already flagged, the call starts at
     * once. Otherwise the server is asked whether the number qualifies; a yes opens a two-way
     * choice, while a no or a failed request starts the call unchanged.
     */
    private void startVoiceCall(final String number) {
        final Users user = UserHelper.findUser(number);
        if (user.isZipt())
            CallActivity.startActivity(user, number, 0L, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) mActivity).getSpiceManager(), mContext);
        else {
            // This request runs on the regular spice manager, not on the offline one used for the
            // profile lookup.
            UsersApi.CheckIsZiptNumber checkIsZiptNumber = new UsersApi.CheckIsZiptNumber(number);
            ((BaseActivity) mActivity).getSpiceManager().execute(checkIsZiptNumber, new CustomSpiceListener<Boolean>(mActivity) {
                @Override
                public void onRequestSuccess(Boolean isZipt) {
                    super.onRequestSuccess(isZipt);
                    if (isZipt) {
                        // The dialog can be cancelled, and cancelling starts no call. Each of its
                        // two buttons starts the call and then closes the dialog.
                        final ErrorDialog errorDialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.TWO_BTN, null,
                                mContext.getString(R.string.keyChoose), mContext.getString(R.string.string1));
                        errorDialog.setIsCancelable(true);
                        errorDialog.setButtonLeftText(mContext.getString(R.string.keyZiptOut));
                        errorDialog.setButtonLeftListener(new ErrorDialog.ButtonLeftListener() {
                            @Override
                            public void onLeftBtnClick() {
                                // The left button starts the call with the user object unchanged
                                // from findUser.
                                CallActivity.startActivity(user, number, 0L, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) mActivity).getSpiceManager(), mContext);
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.setButtonRightText(mContext.getString(R.string.zipt_free));
                        errorDialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                            @Override
                            public void onRightBtnClick() {
                                // Call the number as a Zipt user
                                user.setZiptType(1);
                                CallActivity.startActivity(user, number, 0L, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) mActivity).getSpiceManager(), mContext);
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.show(frManager, ErrorDialog.TAG);
                    } else {
                        // The number does not qualify, so the call starts with the user unchanged,
                        // as in the left-button path.
                        CallActivity.startActivity(user, number, 0L, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) mActivity).getSpiceManager(), mContext);
                    }
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    super.onRequestFailure(spiceException);
                    // If the check fails, the call still starts, so a network error does not block
                    // calling.
                    CallActivity.startActivity(user, number, 0L, CallActivity.CallMode.IN_CALL_VOICE, ((BaseActivity) mActivity).getSpiceManager(), mContext);
                }
            });
        }
    }
}
