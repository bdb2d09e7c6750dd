/*
 * Shows a three-page swipeable introduction over a parallax background, with three dot images that
 * mark the current page and a sign-up button as the way forward. onCreate finds the dots, fills
 * the pager with the three fragments through the adapter, and keeps the dots in step with the
 * selected page through a page-change listener. The back key is swallowed, so the sign-up button
 * is the way on from here: it opens account creation and finishes this activity.
 */
package com.draronia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.andraskindler.parallaxviewpager.ParallaxViewPager;
import com.draronia.android.adapters.IntroductionPagerAdapter;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.fragments.typeIntroduction.IntroductionFragment1;
import com.draronia.android.fragments.typeIntroduction.IntroductionFragment2;
import com.draronia.android.fragments.typeIntroduction.IntroductionFragment3;

import java.util.ArrayList;
import java.util.List;

public class IntroductionActivity extends BaseActivity {

    /**
     * After a page change exactly one of these is visible, and each one stands for the page at the
     * same index.
     */
    private ImageView imgDotActive1;
    private ImageView imgDotActive2;
    private ImageView imgDotActive3;

    /**
     * Static helper so callers need not build the intent themselves; the intent carries no extras.
     */
    public static void StartActivity(Activity activity) {
        Intent intent = new Intent(activity, IntroductionActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        imgDotActive1 = (ImageView) findViewById(R.id.img_dot_active1);
        imgDotActive2 = (ImageView) findViewById(R.id.img_dot_active2);
        imgDotActive3 = (ImageView) findViewById(R.id.img_dot_active3);

        ParallaxViewPager parallaxViewPager = (ParallaxViewPager) findViewById(R.id.parallax_view_pager);
        parallaxViewPager.setBackgroundResource(R.drawable.img_pattern_intro);
        parallaxViewPager.setOverlapPercentage(0.9f);

        IntroductionFragment1 frIntro1 =  IntroductionFragment1.newInstance();
        IntroductionFragment2 frIntro2 =  IntroductionFragment2.newInstance();
        IntroductionFragment3 frIntro3 =  IntroductionFragment3.newInstance();

        // The order of this list sets the page order: index 0 is the first fragment, and this must
        // match the dot cases in the listener below.
        List<Fragment> mainFragmentList = new ArrayList<>();
        mainFragmentList.add(frIntro1);
        mainFragmentList.add(frIntro2);
        mainFragmentList.add(frIntro3);

        IntroductionPagerAdapter adapter = new IntroductionPagerAdapter(getSupportFragmentManager(), this, mainFragmentList);
        parallaxViewPager.setAdapter(adapter);

        parallaxViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Positions 0 to 2 map to the three dots, and any other position falls to default
                // and leaves the dots unchanged. Until a page change arrives, the dots keep the
                // visibility the layout gives them.
                switch (position) {

                    case 0:
                        imgDotActive1.setVisibility(View.VISIBLE);
                        imgDotActive2.setVisibility(View.INVISIBLE);
                        imgDotActive3.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        imgDotActive1.setVisibility(View.INVISIBLE);
                        imgDotActive2.setVisibility(View.VISIBLE);
                        imgDotActive3.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        imgDotActive1.setVisibility(View.INVISIBLE);
                        imgDotActive2.setVisibility(View.INVISIBLE);
                        imgDotActive3.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        Button btnSignUp = (Button) findViewById(R.id.btn_sign_up);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after starting account creation takes this screen off the back stack,
                // so pressing back on the next screen does not return to the introduction.
                CreateAccountActivity.StartActivity(IntroductionActivity.this);
                finish();
            }
        });

    }

    /**
     * The empty body ignores the back key entirely, so the introduction cannot be dismissed
     * without the sign-up button.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

}
