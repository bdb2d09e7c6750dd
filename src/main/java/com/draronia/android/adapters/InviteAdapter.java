/*
 * Builds a fixed list of five reward cards from resources and from values read from the app's
 * shared preferences, and shows each card with an animated circular progress bar. Progress is
 * worked out once in the constructor, so the cards reflect the preference values at the time the
 * adapter is created. Binding switches a card between an in-progress look and a finished look,
 * restoring defaults saved in the holder so that recycled rows drop the finished styling. Taps are
 * routed by position: the first card opens the invite dialog, the third opens top-up, and the
 * fifth calls the offerwall listener.
 */
package com.draronia.android.adapters;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.TopUpActivity;
import com.draronia.android.ZiptApp;
import com.draronia.android.dialogs.InviteMoreDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.models.Invite;
import com.draronia.android.models.InviteEarnHelperModel;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter<InviteAdapter.InviteViewHolder> {
    /**
     * Filled only in the constructor. The click handler in onBindViewHolder refers to cards by
     * their index in this list, so reordering or inserting cards changes which card does what.
     */
    private List<InviteEarnHelperModel> data = new ArrayList<>();
    private OnOfferwallClicked offerwallListener;
    private BaseActivity act;
    private FragmentManager fm;

    /**
     * Each card holds an inactive image and an active image, two texts, and an Invite with the
     * amount shown and a progress value, where 100 or more means done.
     */
    public InviteAdapter(BaseActivity act, FragmentManager fm) {
        this.act = act;
        this.fm = fm;
        InviteEarnHelperModel model = new InviteEarnHelperModel();
        model.setImage(R.drawable.img_invite_option_2b);
        model.setImageActive(R.drawable.img_invite_option_2);
        model.setPrimaryString(act.getResources().getString(R.string.keyInvitefriendstojoin));
        model.setSecondaryString(act.getResources().getString(R.string.keyInviteonefriendtojoinZiptappandget010moreeverytime));
        // The amount is the stored register sum as a string, such as "3.0". Progress is ten times
        // that sum, capped at 100 once the sum reaches 10, so 3.0 gives 30 and 9.5 gives 95.
        model.setInvite(new Invite(String.valueOf(ZiptApp.getSharedPreferences().getCustomFloat("Custom register sum")), (ZiptApp.getSharedPreferences().getCustomFloat("Custom register sum") >= 10 ? 100 : 10 * ZiptApp.getSharedPreferences().getCustomFloat("Custom register sum"))));
        data.add(model);

        InviteEarnHelperModel model2 = new InviteEarnHelperModel();
        model2.setImage(R.drawable.img_invite_option_3b);
        model2.setImageActive(R.drawable.img_invite_option_3);
        model2.setPrimaryString(act.getResources().getString(R.string.keyLoyaltybonus));
        model2.setSecondaryString(act.getResources().getString(R.string.keyCheckintoapp30timesduring30daysandget010Onetimeonly));
        // The amount is fixed at "0.5". Progress is 100 once the loyalty flag is set, and
        // otherwise three times the open counter. For example, 20 opens give 60, and 34 give 102,
        // which already counts as done when the card is bound.
        model2.setInvite(new Invite("0.5", (ZiptApp.getSharedPreferences().getCustomBoolean("Login Loyalty") ? 100 : 3 * ZiptApp.getSharedPreferences().getCustomFloat("Open counter"))));
        data.add(model2);

        InviteEarnHelperModel model3 = new InviteEarnHelperModel();
        model3.setImage(R.drawable.img_invite_option_4b);
        model3.setImageActive(R.drawable.img_invite_option_4);
        model3.setPrimaryString(act.getResources().getString(R.string.keyFirsttopupbonus));
        model3.setSecondaryString(act.getResources().getString(R.string.credit_your_account_$25_get_$2_$50_get_$4_$100_get_$10_one_time_only));
        // This card and the bundle card have only two states: 0 until their flag is set, then 100.
        model3.setInvite(new Invite(String.valueOf(ZiptApp.getSharedPreferences().getCustomFloat("First top up sum")), ((ZiptApp.getSharedPreferences().getCustomBoolean("First top up")) ? 100 : 0)));
        data.add(model3);

        InviteEarnHelperModel model5 = new InviteEarnHelperModel();
        model5.setImage(R.drawable.img_invite_option_7b);
        model5.setImageActive(R.drawable.img_invite_option_7a);
        model5.setPrimaryString(act.getResources().getString(R.string.keyBuybundle));
        model5.setSecondaryString(act.getResources().getString(R.string.get_$1_extra_on_top_after_buying_a_bundle_one_time_only));
        model5.setInvite(new Invite(String.valueOf(ZiptApp.getSharedPreferences().getCustomFloat("First bundle sum")), ((ZiptApp.getSharedPreferences().getCustomBoolean("First bundle")) ? 100 : 0)));
        data.add(model5);

        InviteEarnHelperModel model6 = new InviteEarnHelperModel();
        model6.setImage(R.drawable.img_invite_option_8b);
        model6.setImageActive(R.drawable.img_invite_option_8a);
        model6.setPrimaryString(act.getResources().getString(R.string.earn_zipt_credits));
        model6.setSecondaryString(act.getResources().getString(R.string.offerwallBannerDescription));
        // Progress is always 0, so this card never switches to the finished look.
        model6.setInvite(new Invite(String.valueOf(ZiptApp.getSharedPreferences().getCustomFloat("Supersonic bonus sum")), 0));
        data.add(model6);
    }

    public void setOfferwallListener(OnOfferwallClicked offerwallListener) {
        this.offerwallListener = offerwallListener;
    }

    @Override
    public InviteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InviteViewHolder(LayoutInflater.from(act).inflate(R.layout.item_invite, parent, false));
    }

    @Override
    public void onBindViewHolder(InviteViewHolder inviteViewHolder, final int position) {
        inviteViewHolder.primaryText.setText(data.get(position).getPrimaryString());
        inviteViewHolder.secondaryText.setText(data.get(position).getSecondaryString());
        // Set on each bind so that a recycled holder which last showed a finished card goes back
        // to the inactive image. The finished branch below replaces it with the active image.
        inviteViewHolder.mainImage.setImageResource(data.get(position).getImage());
        if (data.get(position).getInvite() != null) {
            inviteViewHolder.moneyText.setText(String.valueOf(data.get(position).getInvite().money));
            // Uses >= rather than ==, so values past 100, such as the loyalty card's 102, still
            // show as finished.
            if (data.get(position).getInvite().progressNum >= 100) {
                inviteViewHolder.progressBar.setVisibility(View.INVISIBLE);
                inviteViewHolder.borderImage.setImageResource(R.drawable.img_invite_done_notification);
                inviteViewHolder.moneyText.setTextColor(ContextCompat.getColor(act, R.color.tw__solid_white));
                inviteViewHolder.dollarText.setTextColor(ContextCompat.getColor(act, R.color.dollar_text));
                inviteViewHolder.primaryText.setTextColor(ContextCompat.getColor(act, R.color.life_progress));
                inviteViewHolder.mainImage.setImageResource(data.get(position).getImageActive());
            } else {
                // Restores the border and text colors captured when the holder was created,
                // undoing any finished styling left over from an earlier item.
                inviteViewHolder.progressBar.setVisibility(View.VISIBLE);
                inviteViewHolder.borderImage.setImageDrawable(inviteViewHolder.defaultBorder);
                inviteViewHolder.moneyText.setTextColor(inviteViewHolder.defaultMoneyColors);
                inviteViewHolder.dollarText.setTextColor(inviteViewHolder.defaultDollarColors);
                inviteViewHolder.primaryText.setTextColor(inviteViewHolder.defaultPrimaryColors);
            }
            // Runs on each bind, including finished cards whose bar is hidden. It animates
            // setProgress from 0 to the progress value truncated to an int, over two seconds,
            // slowing towards the end.
            ObjectAnimator animation = ObjectAnimator.ofInt(inviteViewHolder.progressBar, "progress", 0,
                    (int) data.get(position).getInvite().progressNum);
            animation.setDuration(2000);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        }

        // The bound position is captured here, which matches the card because data never changes
        // after construction. Taps on the cards at positions 1 and 3 do nothing.
        inviteViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 0) {
                    Tools.trackScreen("Invite and Earn - Invite friends");
                    InviteMoreDialog dialogMore = new InviteMoreDialog();
                    dialogMore.InviteMoreDialog(false, "InviteMoreDialog", null);
                    dialogMore.show(fm, act.getResources().getString(R.string.invite_more));
                    Tools.hideKeyboard(act);
                } else if (position == 2) {
                    act.startActivity(new Intent(act, TopUpActivity.class));
                } else if (position == 4) {
                    // The listener is optional; without one, a tap on this card does nothing.
                    if (null != offerwallListener) {
                        offerwallListener.onOfferwallClicked();
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Static because it needs nothing from the adapter. The default border and color lists are
     * read from the freshly inflated layout, before any bind changes them.
     */
    public static class InviteViewHolder extends RecyclerView.ViewHolder {
        ImageView mainImage;
        TextView primaryText;
        TextView secondaryText;
        ProgressBar progressBar;
        ImageView borderImage;
        TextView dollarText;
        TextView moneyText;
        Drawable defaultBorder;
        ColorStateList defaultMoneyColors;
        ColorStateList defaultDollarColors;
        ColorStateList defaultPrimaryColors;

        InviteViewHolder(View itemView) {
            super(itemView);
            mainImage = (ImageView) itemView.findViewById(R.id.mainImage);
            primaryText = (TextView) itemView.findViewById(R.id.primaryText);
            secondaryText = (TextView) itemView.findViewById(R.id.secondaryText);
            progressBar = (ProgressBar) itemView.findViewById(R.id.circularProgressBar);
            borderImage = (ImageView) itemView.findViewById(R.id.borderImage);
            dollarText = (TextView) itemView.findViewById(R.id.dollarText);
            moneyText = (TextView) itemView.findViewById(R.id.moneyText);
            defaultBorder = borderImage.getDrawable();
            defaultMoneyColors = moneyText.getTextColors();
            defaultDollarColors = dollarText.getTextColors();
            defaultPrimaryColors = primaryText.getTextColors();
        }
    }

    /**
     * Lets the host react to a tap on the last card.
     */
    public interface OnOfferwallClicked {
        public void onOfferwallClicked();
    }
}
