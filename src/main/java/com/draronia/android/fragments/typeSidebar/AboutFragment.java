/*
 * Builds the about screen. onCreateView inflates the layout, fills in a version line, underlines
 * the terms and privacy labels, and routes clicks on six views to onClick, which maps each view id
 * to a fixed web address opened through an ACTION_VIEW intent. onAttach requires the host context
 * to implement OnRefreshContentListener and keeps it until onDetach, so onContentChanged reaches
 * the host only while the fragment is attached.
 */
package com.draronia.android.fragments.typeSidebar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draronia.android.R;
import com.draronia.android.extendables.BaseFragment;

/**
 * Use the {@link AboutFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host context and cleared in onDetach, so it is null outside that
     * window.
     */
    private OnRefreshContentListener refreshContentListener;


    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView versionWithText = (TextView) rootView.findViewById(R.id.zipt_version_text);
        String versionString = getString(R.string.keyZiptdialerversionCopyrightZipTel2015).replace("%s", String.format("%s.%d", "2.1.1", 104));
        versionWithText.setText(versionString);


        TextView termsAndConditionsTV = (TextView) rootView.findViewById(R.id.terms_zipt_TV);
        String termsString = termsAndConditionsTV.getText().toString();
        // The underline covers the whole label, from 0 to its length, so an empty label gets an
        // empty span and stays blank.
        Spannable span = new SpannableString(termsString);
        span.setSpan(new UnderlineSpan(), 0, termsString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        termsAndConditionsTV.setText(span);

        TextView privacyPolicyTV = (TextView) rootView.findViewById(R.id.privacy_zipt_TV);
        String privacyString = privacyPolicyTV.getText().toString();
        Spannable spanPrivacy = new SpannableString(privacyString);
        spanPrivacy.setSpan(new UnderlineSpan(), 0, privacyString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        privacyPolicyTV.setText(spanPrivacy);

        // The terms and privacy labels get both an underline and a click handler; the other four
        // views only get the handler.
        rootView.findViewById(R.id.visit_zipt_TV).setOnClickListener(this);
        rootView.findViewById(R.id.terms_zipt_TV).setOnClickListener(this);
        rootView.findViewById(R.id.privacy_zipt_TV).setOnClickListener(this);
        rootView.findViewById(R.id.rate_us_layout).setOnClickListener(this);
        rootView.findViewById(R.id.like_us_layout).setOnClickListener(this);
        rootView.findViewById(R.id.google_plus_layout).setOnClickListener(this);


        return rootView;
    }

    /**
     * Does nothing when the fragment is detached, because the listener is null then.
     */
    public void onContentChanged() {
        if (refreshContentListener != null) {
            refreshContentListener.onContentRefreshed();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attach fail with a ClassCastException
        // that names the context.
        try {
            refreshContentListener = (OnRefreshContentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnRefreshContentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        refreshContentListener = null;
    }

    public interface OnRefreshContentListener {
        void onContentRefreshed();
    }

    @Override
    public void onClick(View v) {
        // Any view id not listed here matches no case and does nothing.
        switch (v.getId()) {
            case R.id.visit_zipt_TV:
                openLinkInBrowser("http://vendor.example");
                break;
            case R.id.terms_zipt_TV:
                openLinkInBrowser("http://vendor.example/terms-of-use");
                break;
            case R.id.privacy_zipt_TV:
                openLinkInBrowser("http://vendor.example/privacy");
                break;
            case R.id.rate_us_layout:
                openLinkInBrowser("https://play.google.com/store/apps/details?id=com.example.app");
                break;
            case R.id.like_us_layout:
                openLinkInBrowser("https://www.facebook.com/example-page/");
                break;
            case R.id.google_plus_layout:
                openLinkInBrowser("https://plus.google.com/000000000000000000000");
                break;
        }
    }

    /**
     * Parses the address into a Uri and lets the system choose the app that handles ACTION_VIEW
     * for it.
     */
    private void openLinkInBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
