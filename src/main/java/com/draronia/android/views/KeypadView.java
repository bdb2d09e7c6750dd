/*
 * Provides a twelve-key phone keypad (1 to 9, star, 0, hash) that reports presses to callbacks and
 * can be recoloured. init inflates the keypad layout and wires every key Button to this view; a
 * tap sends the String tag of that button to the OnKeyClicked listener, and a long press on 0
 * sends "+" to the OnKeyLongClick listener. The colour setters reach into each key's rounded
 * LinearLayout, recolouring either its GradientDrawable background or the text of its children.
 * Listeners and colours can be set any time after construction, because init has already resolved
 * every view.
 */
package com.draronia.android.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draronia.android.R;

public class KeypadView extends RelativeLayout implements View.OnClickListener,View.OnLongClickListener {

    /**
     * Each key is held as three views: its outer RelativeLayout, the rounded LinearLayout whose
     * background and children the colour setters change, and the Button that takes the touch.
     */
    RelativeLayout rlBtn1;
    LinearLayout llBtn1;
    Button btn1;

    RelativeLayout rlBtn2;
    LinearLayout llBtn2;
    Button btn2;

    RelativeLayout rlBtn3;
    LinearLayout llBtn3;
    Button btn3;

    RelativeLayout rlBtn4;
    LinearLayout llBtn4;
    Button btn4;

    RelativeLayout rlBtn5;
    LinearLayout llBtn5;
    Button btn5;

    RelativeLayout rlBtn6;
    LinearLayout llBtn6;
    Button btn6;

    RelativeLayout rlBtn7;
    LinearLayout llBtn7;
    Button btn7;

    RelativeLayout rlBtn8;
    LinearLayout llBtn8;
    Button btn8;

    RelativeLayout rlBtn9;
    LinearLayout llBtn9;
    Button btn9;

    RelativeLayout rlBtnStar;
    LinearLayout llBtnStar;
    Button btnStar;

    RelativeLayout rlBtn0;
    LinearLayout llBtn0;
    Button btn0;

    RelativeLayout rlBtnHash;
    LinearLayout llBtnHash;
    Button btnHash;

    /**
     * Zero means no colour chosen. The setters store it but skip recolouring, so fully transparent
     * 0x00000000 can never be applied and the earlier colours stay.
     */
    int borderColorHex = 0;
    int textColorHex = 0;

    /**
     * Null until setOnClickKeyListener is called; taps before that are dropped.
     */
    OnKeyClicked listener;

    /**
     * Receives the key's value as the String tag of the tapped button.
     */
    public interface OnKeyClicked{
        public void onKeyClicked(String value);
    }

    /**
     * Fired only for the 0 key, always with "+".
     */
    public interface OnKeyLongClick{
        public void onKeyLongClick(String value);
    }

    OnKeyLongClick longClickListener;


    public KeypadView(Context context) {
        super(context);
        init();
    }

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeypadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the keypad without attaching it, looks up the three views of each key by id, and
     * registers this view as the click listener on all twelve buttons. Each id must exist in
     * layout_keypad with these view types, or the casts or listener calls throw.
     */
    private void init() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_keypad, this, false);

        rlBtn1 = (RelativeLayout)view.findViewById(R.id.no_1_layout);
        llBtn1 = (LinearLayout)view.findViewById(R.id.no_1_rounded_layout);
        btn1 = (Button)view.findViewById(R.id.no_1_btn);
        btn1.setOnClickListener(this);

        rlBtn2 = (RelativeLayout)view.findViewById(R.id.no_2_layout);
        llBtn2 = (LinearLayout)view.findViewById(R.id.no_2_rounded_layout);
        btn2 = (Button)view.findViewById(R.id.no_2_btn);
        btn2.setOnClickListener(this);

        rlBtn3 = (RelativeLayout)view.findViewById(R.id.no_3_layout);
        llBtn3 = (LinearLayout)view.findViewById(R.id.no_3_rounded_layout);
        btn3 = (Button)view.findViewById(R.id.no_3_btn);
        btn3.setOnClickListener(this);

        rlBtn4 = (RelativeLayout)view.findViewById(R.id.no_4_layout);
        llBtn4 = (LinearLayout)view.findViewById(R.id.no_4_rounded_layout);
        btn4 = (Button)view.findViewById(R.id.no_4_btn);
        btn4.setOnClickListener(this);

        rlBtn5 = (RelativeLayout)view.findViewById(R.id.no_5_layout);
        llBtn5 = (LinearLayout)view.findViewById(R.id.no_5_rounded_layout);
        btn5 = (Button)view.findViewById(R.id.no_5_btn);
        btn5.setOnClickListener(this);

        rlBtn6 = (RelativeLayout)view.findViewById(R.id.no_6_layout);
        llBtn6 = (LinearLayout)view.findViewById(R.id.no_6_rounded_layout);
        btn6 = (Button)view.findViewById(R.id.no_6_btn);
        btn6.setOnClickListener(this);

        rlBtn7 = (RelativeLayout)view.findViewById(R.id.no_7_layout);
        llBtn7 = (LinearLayout)view.findViewById(R.id.no_7_rounded_layout);
        btn7 = (Button)view.findViewById(R.id.no_7_btn);
        btn7.setOnClickListener(this);

        rlBtn8 = (RelativeLayout)view.findViewById(R.id.no_8_layout);
        llBtn8 = (LinearLayout)view.findViewById(R.id.no_8_rounded_layout);
        btn8 = (Button)view.findViewById(R.id.no_8_btn);
        btn8.setOnClickListener(this);

        rlBtn9 = (RelativeLayout)view.findViewById(R.id.no_9_layout);
        llBtn9 = (LinearLayout)view.findViewById(R.id.no_9_rounded_layout);
        btn9 = (Button)view.findViewById(R.id.no_9_btn);
        btn9.setOnClickListener(this);

        rlBtnStar = (RelativeLayout)view.findViewById(R.id.no_star_layout);
        llBtnStar = (LinearLayout)view.findViewById(R.id.no_star_rounded_layout);
        btnStar = (Button)view.findViewById(R.id.no_star_btn);
        btnStar.setOnClickListener(this);

        rlBtn0 = (RelativeLayout)view.findViewById(R.id.no_0_layout);
        llBtn0 = (LinearLayout)view.findViewById(R.id.no_0_rounded_layout);
        btn0 = (Button)view.findViewById(R.id.no_0_btn);
        btn0.setOnClickListener(this);
        // The 0 key is the only one with a long-press handler.
        btn0.setOnLongClickListener(this);

        rlBtnHash = (RelativeLayout)view.findViewById(R.id.no_hash_layout);
        llBtnHash = (LinearLayout)view.findViewById(R.id.no_hash_rounded_layout);
        btnHash = (Button)view.findViewById(R.id.no_hash_btn);
        btnHash.setOnClickListener(this);

        // Added last, after all lookups, so the inflated tree becomes a child of this view with
        // its listeners already in place.
        addView(view);
    }

    /**
     * Replaces any earlier listener; passing null turns tap reporting off.
     */
    public void setOnClickKeyListener(OnKeyClicked listener){
        this.listener = listener;
    }

    public void setOnLongClickKeyListener(OnKeyLongClick listener){
        this.longClickListener = listener;
    }

    /**
     * Applies the colour through GradientDrawable.setColor, which sets the shape's fill, on each
     * of the twelve rounded backgrounds; every background must be a GradientDrawable or the cast
     * throws. For example, setBorderColor(0xFFFF0000) fills all twelve red, while
     * setBorderColor(0) changes nothing.
     */
    public void setBorderColor(int color){
        this.borderColorHex = color;
        if (borderColorHex != 0) {
            GradientDrawable bgShape = (GradientDrawable)llBtn1.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn1.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtn2.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn2.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtn3.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn3.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtn4.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn4.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtn5.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn5.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtn6.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn6.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtn7.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn7.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtn8.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn8.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtn9.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn9.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtnStar.getBackground();
            bgShape.setColor(borderColorHex);
            llBtnStar.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtn0.getBackground();
            bgShape.setColor(borderColorHex);
            llBtn0.setBackgroundDrawable(bgShape);

            bgShape = (GradientDrawable)llBtnHash.getBackground();
            bgShape.setColor(borderColorHex);
            llBtnHash.setBackgroundDrawable(bgShape);
            // Requests a redraw so the new fills show.
            invalidate();
        }
    }

    /**
     * Recolours every direct child of each rounded layout; a value of 0 is stored but leaves the
     * current text colours.
     */
    public void setTextColor(int color){
        this.textColorHex = color;
        if (textColorHex != 0) {
            changeTextColor(llBtn1);
            changeTextColor(llBtn2);
            changeTextColor(llBtn3);
            changeTextColor(llBtn4);
            changeTextColor(llBtn5);
            changeTextColor(llBtn6);
            changeTextColor(llBtn7);
            changeTextColor(llBtn8);
            changeTextColor(llBtn9);
            changeTextColor(llBtn0);
            changeTextColor(llBtnStar);
            changeTextColor(llBtnHash);
        }
    }

    private void changeTextColor(LinearLayout view){
        for (int i=0; i<view.getChildCount(); i++) {
            // Each direct child is cast to TextView, so any other child type throws
            // ClassCastException; Buttons pass because Button extends TextView. Nested views are
            // not reached.
            TextView text = (TextView)view.getChildAt(i);
            text.setTextColor(this.textColorHex);
        }
    }

    /**
     * Nothing happens without a listener. Otherwise the tapped view's id picks the matching
     * button, and that button's tag, cast to String, is sent; a non-String tag throws
     * ClassCastException and a missing tag sends null.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.no_1_btn: {
                    listener.onKeyClicked((String) btn1.getTag());
                }
                break;
                case R.id.no_2_btn: {
                    listener.onKeyClicked((String) btn2.getTag());
                }
                break;
                case R.id.no_3_btn: {
                    listener.onKeyClicked((String) btn3.getTag());
                }
                break;
                case R.id.no_4_btn: {
                    listener.onKeyClicked((String) btn4.getTag());
                }
                break;
                case R.id.no_5_btn: {
                    listener.onKeyClicked((String) btn5.getTag());
                }
                break;
                case R.id.no_6_btn: {
                    listener.onKeyClicked((String) btn6.getTag());
                }
                break;
                case R.id.no_7_btn: {
                    listener.onKeyClicked((String) btn7.getTag());
                }
                break;
                case R.id.no_8_btn: {
                    listener.onKeyClicked((String) btn8.getTag());
                }
                break;
                case R.id.no_9_btn: {
                    listener.onKeyClicked((String) btn9.getTag());
                }
                break;
                case R.id.no_star_btn: {
                    listener.onKeyClicked((String) btnStar.getTag());
                }
                break;
                case R.id.no_0_btn: {
                    listener.onKeyClicked((String) btn0.getTag());
                }
                break;
                case R.id.no_hash_btn: {
                    listener.onKeyClicked((String) btnHash.getTag());
                }
                break;
            }
        }
    }

    /**
     * Returns true only when a long-press listener is set and the 0 key was pressed. Returning
     * true consumes the press, so releasing does not also send 0's tag. With no listener it
     * returns false, and Android performs the normal click on release, reporting the 0 key's tag
     * to onKeyClicked.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        if (longClickListener != null) {
            switch (v.getId()) {

                case R.id.no_0_btn: {
                    longClickListener.onKeyLongClick("+");
                    handled = true;
                }
                break;
            }
        }
        return handled;
    }
}
