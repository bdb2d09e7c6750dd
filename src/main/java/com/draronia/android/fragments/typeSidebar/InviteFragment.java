/*
 * Runs the invite-and-earn screen: a list of invite entries, a total earned, the maximum possible
 * bonus and a progress bar drawn by padding an image. onCreate sets up a Tapjoy offerwall
 * placement and preloads it when the SDK is connected. The adapter's offerwall tap either shows
 * ready content at once or sets isOfferwallClicked, so that onContentReady shows it later.
 * Dismissing the offerwall clears the flag and preloads again, and onDetach also clears it.
 */
package com.draronia.android.fragments.typeSidebar;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.adapters.InviteAdapter;
import com.draronia.android.extendables.BaseFragment;
import com.draronia.android.utils.Tools;
import com.draronia.android.views.fonts.TextViewHelveticaBold;

import java.util.HashMap;
import java.util.Map;

/**
 * Use the {@link InviteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InviteFragment extends BaseFragment {

    private RecyclerView recyclerView;

    /**
     * Created once in onCreate and shared by the placement callbacks and the adapter's tap
     * handler.
     */
    private TJPlacement tapJoyPlacement;

    /**
     * Records a tap that came before content was ready; onContentReady reads it to decide whether
     * to show the content.
     */
    private boolean isOfferwallClicked = false;

    public static InviteFragment newInstance() {
        return new InviteFragment();
    }

    public InviteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The placement is named "Offerwall" and bound to the base activity; its callbacks drive
        // the deferred show described above.
        tapJoyPlacement = new TJPlacement(getBaseActivity(), "Offerwall", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {

            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {

            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                // Content that loads without a pending tap stays cached until the next tap shows
                // it directly.
                if(isOfferwallClicked){
                    tapJoyPlacement.showContent();
                }
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {
                Map<String, String> values = new HashMap<>();
                values.put("Type", "Offerwall");
                values.put("Interaction", "Ad showed");
            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                // After dismissal the next offer is preloaded, with the flag cleared so that the
                // new load does not open the wall by itself.
                if (Tapjoy.isConnected()) {
                    isOfferwallClicked = false;
                    tapJoyPlacement.requestContent();
                }
                Map<String, String> values = new HashMap<>();
                values.put("Type", "Offerwall");
                values.put("Interaction", "Ad closed");
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

            }
        });
        if (Tapjoy.isConnected()) {
            tapJoyPlacement.requestContent();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_invite, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // setHasFixedSize lets the RecyclerView skip relayout of its own size when adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);

        // refreshInvites uses recyclerView, so it must run after the lookup above.
        refreshInvites();

        // Read once here; the layout callback below captures this value as the divisor.
        final float maxBonusValue = ZiptApp.getSharedPreferences().getCustomFloat("Max bonus available");

        TextView totalTextPossible = (TextView) rootView.findViewById(R.id.tv_total_possible);
        totalTextPossible.setText(String.format("%s %s", totalTextPossible.getText().toString(), String.valueOf(maxBonusValue)));

        TextViewHelveticaBold totalSum = (TextViewHelveticaBold) rootView.findViewById(R.id.totalSum);
        // The stored float is printed via %s after a dollar sign, so 12.5 shows as "$12.5".
        totalSum.setText(String.format("$%s", ZiptApp.getSharedPreferences().getCustomFloat("Total invite and earn")));

        final ImageView inviteProgress = (ImageView) rootView.findViewById(R.id.inviteProgress);
        inviteProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes the listener on the first layout so the padding is set once;
                // removeOnGlobalLayoutListener exists only from JELLY_BEAN, so older devices use
                // the older method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    inviteProgress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    inviteProgress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int paddingViewWidth = inviteProgress.getWidth();

                // Width is divided by a float, so the result is a float. For example, width 300,
                // max 50 and total 10 give 300/50*10 = 60, so the right padding is 240 and the bar
                // fills the first 60 pixels, or 20%.
                float progressPercent = paddingViewWidth / maxBonusValue
                        * ZiptApp.getSharedPreferences().getCustomFloat("Total invite and earn");

                inviteProgress.setPadding(0, 0, (int) (paddingViewWidth - progressPercent), 0);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Tools.trackScreen("Invite and Earn");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the flag stops content that finishes loading after the user leaves from opening
        // the wall.
        isOfferwallClicked = false;
    }

    /**
     * Each call builds a new adapter and replaces the previous one, and its tap handler reads the
     * shared placement and flag. It needs recyclerView, so it only works after onCreateView.
     */
    public void refreshInvites() {
        InviteAdapter inviteAdapter = new InviteAdapter(getBaseActivity(), getFragmentManager());
        recyclerView.setAdapter(inviteAdapter);
        inviteAdapter.setOfferwallListener(new InviteAdapter.OnOfferwallClicked() {
            @Override
            public void onOfferwallClicked() {
                // Shows the offerwall now if it is loaded; otherwise it marks the tap so
                // onContentReady shows it when loading finishes.
                if (tapJoyPlacement.isContentReady()) {
                    tapJoyPlacement.showContent();
                } else {
                    isOfferwallClicked = true;
                }
            }
        });
    }
}
