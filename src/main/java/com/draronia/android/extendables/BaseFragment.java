/*
 * getBaseActivity casts the host activity, throwing if it isn't a BaseActivity.
 */
package com.draronia.android.extendables;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment
{
	public BaseActivity getBaseActivity(){
		return  (BaseActivity)getActivity();
	}
}
