/*
 * Wraps building an OwnerInfo from the stored Context as a CustomSpiceRequest; loadDataFromNetwork
 * just constructs it.
 */
package com.draronia.android.utils.accounts;

import android.content.Context;

import com.draronia.android.networking.spice.CustomSpiceRequest;

public class OwnerSpice extends CustomSpiceRequest<OwnerInfo> {

    private Context context;

    public OwnerSpice(Context context) {
        super(OwnerInfo.class);
        this.context = context;
    }

    @Override
    public OwnerInfo loadDataFromNetwork() throws Exception {
        return new OwnerInfo(context);
    }
}
