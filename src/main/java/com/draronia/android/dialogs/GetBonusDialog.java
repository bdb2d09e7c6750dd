/*
 * Shows one of several bonus-status dialogs, chosen by an integer type and a completed flag.
 * getInstance stores both values in fields and in the arguments Bundle, and onCreate reads them
 * back from the arguments. onCreateView inflates the layout, wires the close and action buttons,
 * then fills the image, title and text for the matching type. The action button either calls into
 * a hosting HomeActivity or launches HomeActivity with deep-link extras.
 */
package com.draronia.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draronia.android.HomeActivity;
import com.draronia.android.R;
import com.draronia.android.extendables.BaseDialog;
import com.draronia.android.views.fonts.TextViewHelveticaBold;
import com.draronia.android.views.fonts.TextViewHelveticaRegular;
import com.draronia.android.views.fonts.TextViewHelveticaThin;

public class GetBonusDialog extends BaseDialog {

    public static String TAG = "GetBonusDialog";

    private RelativeLayout dialogLayout;
    private ImageButton close;
    private ImageView dialogImage;
    private TextViewHelveticaRegular dialogTitle;
    private TextViewHelveticaThin dialogText;
    private TextViewHelveticaBold dialogValue;
    private TextViewHelveticaThin dialogButton;

    /**
     * Values 1 to 8 have branches below; any other value leaves the image, title, text and layout
     * as inflated.
     */
    int type;
    boolean isCompleted;

    public void setType(int type) {
        this.type = type;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    /**
     * The fields are set directly and also copied into the arguments. The system rebuilds
     * fragments through the no-argument constructor and restores their arguments, so the copies
     * are what survive recreation.
     */
    public static GetBonusDialog getInstance(int type, boolean isCompleted){
        GetBonusDialog dialog = new GetBonusDialog();
        dialog.setType(type);
        dialog.setIsCompleted(isCompleted);
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("isCompleted", isCompleted);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment adds the returned view to the dialog
        // itself.
        View root = inflater.inflate(R.layout.dialog_invite_succesfull, container, false);

        // requestFeature must run before the window's content is set. This works because the
        // dialog's content view is installed only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        close = (ImageButton) root.findViewById(R.id.closeButton);
        dialogImage = (ImageView) root.findViewById(R.id.dialog_image);
        dialogTitle = (TextViewHelveticaRegular) root.findViewById(R.id.dialog_title);
        dialogLayout = (RelativeLayout) root.findViewById(R.id.imageLayout);
        dialogText = (TextViewHelveticaThin) root.findViewById(R.id.dialog_text);
        dialogValue = (TextViewHelveticaBold) root.findViewById(R.id.dialog_value);
        dialogButton = (TextViewHelveticaThin) root.findViewById(R.id.dialog_button);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                // Inside HomeActivity the existing activity is used. Otherwise HomeActivity is
                // started with from_push_deep_link set to true and Screen set to 10, and
                // FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing
                // HomeActivity instance.
                if(getActivity() instanceof HomeActivity){
                    ((HomeActivity)getActivity()).getInviteFragment();
                }else {
                    Intent i = new Intent(getContext(), HomeActivity.class);
                    i.putExtra("from_push_deep_link", true);
                    i.putExtra("Screen", 10);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        });

        // The type blocks are separate if statements, but they all test one value, so at most one
        // block applies. For types 1 to 6 the completed variant keeps imageLayout visible, while
        // the pending variant hides it. Example: type 2 with isCompleted true shows
        // img_invite_option_4, uses buy_bundle_completed as both title and text, and leaves
        // imageLayout visible.
        if(type == 3 && isCompleted){
            dialogImage.setImageResource(R.drawable.img_invite_option_2);
            dialogTitle.setText(R.string.key10friendssuccessfullyinvited);
            dialogText.setText(R.string.invite_10_friends_text);
        }else if(type == 3){
            dialogImage.setImageResource(R.drawable.img_invite_option_2);
            dialogTitle.setText(R.string.keyInvite10friends);
            dialogText.setText(R.string.keyYourfriendjoinedThankyouforspreadingwordaboutZiptWeaddedasmalltokenofgratitudewith01toyourZiptOUTaccountInvitemorefriendsandwin1);
            dialogLayout.setVisibility(View.GONE);
        }

        if(type == 1 && isCompleted){
            dialogImage.setImageResource(R.drawable.img_invite_option_3);
            dialogTitle.setText(R.string.keyLoyaltybonuscompleted);
            dialogText.setText(R.string.keyAwesomeThanksfortryingusoutforlast30daysHopeyoulikedtheapphereisasmalltokenofourgratitude05ZiptOUTcreditgivesomeoneacallonus);
        }else if(type == 1){
            dialogImage.setImageResource(R.drawable.img_invite_option_3);
            dialogTitle.setText(R.string.login_loyalty);
            dialogText.setText(R.string.login_loyalty_text);
            dialogLayout.setVisibility(View.GONE);
        }

        if(type == 2 && isCompleted){
            dialogImage.setImageResource(R.drawable.img_invite_option_4);
            dialogTitle.setText(R.string.buy_bundle_completed);
            dialogText.setText(R.string.buy_bundle_completed);
        }else if(type == 2){
            dialogImage.setImageResource(R.drawable.img_invite_option_4);
            dialogTitle.setText(R.string.keyBuybundle);
            dialogText.setText(R.string.keyGet1extraontopafterbuyingabundleOnetimeonly);
            dialogLayout.setVisibility(View.GONE);
        }

        // Completed types 4, 5 and 6 show the same image, title and text. Their pending variants
        // share image and title and differ only in the text.
        if(type == 4 && isCompleted){
            dialogImage.setImageResource(R.drawable.img_invite_option_4);
            dialogTitle.setText(R.string.keyFirsttopupbonuscompleted);
            dialogText.setText(R.string.first_topup_text);
        }else if(type == 4){
            dialogImage.setImageResource(R.drawable.img_invite_option_4);
            dialogTitle.setText(R.string.first_topup);
            dialogLayout.setVisibility(View.GONE);
            dialogText.setText(R.string.first_topup_text);
        }

        if(type == 5 && isCompleted){
            dialogImage.setImageResource(R.drawable.img_invite_option_4);
            dialogTitle.setText(R.string.keyFirsttopupbonuscompleted);
            dialogText.setText(R.string.first_topup_text);
        }else if(type == 5){
            dialogImage.setImageResource(R.drawable.img_invite_option_4);
            dialogTitle.setText(R.string.first_topup);
            dialogLayout.setVisibility(View.GONE);
            dialogText.setText(R.string.keyAddcredittouserZiptpremiumwhichallowsyouttocallandmessageusersonanymobileorlandingphoneregradlessofiftheyhaveZiptinstalled);
        }

        if(type == 6 && isCompleted){
            dialogImage.setImageResource(R.drawable.img_invite_option_4);
            dialogTitle.setText(R.string.keyFirsttopupbonuscompleted);
            dialogText.setText(R.string.first_topup_text);
        }else if(type == 6){
            dialogImage.setImageResource(R.drawable.img_invite_option_4);
            dialogTitle.setText(R.string.first_topup);
            dialogLayout.setVisibility(View.GONE);
            dialogText.setText(R.string.keySomethingextraThankyoufortoppingupwearegivingbonusonyourfirst50purchaseExtraXaddedtoyourZiptOUTaccount);
        }

        // Types 7 and 8 ignore isCompleted and always hide imageLayout.
        if(type == 7){
            dialogImage.setImageResource(R.drawable.img_invite_option_4);
            dialogTitle.setText(R.string.first_topup);
            dialogLayout.setVisibility(View.GONE);
            dialogText.setText(R.string.keySomethingextraThankyoufortoppingupwearegivingbonusonyourfirst50purchaseExtraXaddedtoyourZiptOUTaccount);
        }

        if(type == 8){
            dialogImage.setImageResource(R.drawable.img_invite_option_8a);
            dialogTitle.setText(R.string.earn_zipt_credits);
            dialogLayout.setVisibility(View.GONE);
            dialogText.setText(R.string.supersonic_bonus_text);
        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
        Bundle args = getArguments();
        // Type and isCompleted are overwritten only when the arguments contain the type key; an
        // instance built without getInstance keeps its field values.
        if (args != null && args.containsKey("type")) {
            type = args.getInt("type");
            isCompleted = args.getBoolean("isCompleted");
        }
    }

}
