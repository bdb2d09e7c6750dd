/*
 * Renders each selected Users contact as a chip in a token-completion text field, labelled with
 * the contact's trimmed first name.
 */
package com.draronia.android.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;
import com.draronia.android.R;
import com.draronia.android.database.models.Users;

public class ContactsCompletionView extends TokenCompleteTextView<Users> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates contact_token without attaching it; passing the parent lets the inflater resolve
     * the root's layout params.
     */
    @Override
    protected View getViewForObject(Users contactToken) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);

        // A null contact or a blank first name keeps whatever text the layout already shows.
        if (contactToken!=null && !TextUtils.isEmpty(contactToken.getFirstName())) {
            ((TextView) view.findViewById(R.id.name)).setText(contactToken.getFirstName().trim());
        }

        return view;
    }

    @Override
    protected Users defaultObject(String completionText) {
        // Typed text is never turned into a contact; any completion text yields null.
        return null;
    }
}
