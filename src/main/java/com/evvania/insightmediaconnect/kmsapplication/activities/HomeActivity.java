/*
 * Builds the home screen from three pager tabs and keeps the user button and the subscriptions
 * button in step with sign-in state and configuration. Signing in from the user button stores the
 * new user access, clears cached data, then refreshes both buttons and the Home tab; a user who is
 * already signed in goes to My page instead. Activity results and permission answers arrive here
 * first. Those not started by a fragment are passed on to the Home tab fragment.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.adapters.HomeFragmentPagerAdapter;
import com.evvania.insightmediaconnect.kmsapplication.fragments.HomeFragment;
import com.evvania.insightmediaconnect.kmsapplication.fragments.InspireMeFragment;
import com.evvania.insightmediaconnect.kmsapplication.fragments.SearchFragment;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.QuizConstants;
import com.evvania.insightmediaconnect.kmsapplication.utils.MediaPicker;
import com.evvania.insightmediaconnect.kmsapplication.utils.UploadHelper;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmsapplication.views.MySubscriptionsLayout;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSUserAccessController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;

/**
 * Home screen: the Home, Search and Inspire Me tabs, a user button (sign in, or My page) and a
 * button that brings the subscriptions section of the Home tab into view.
 */
public class HomeActivity extends KMSActivity {

    /**
     * Used only to recognise My page's answer in onActivityResult.
     */
    private static final int MY_PAGE_REQUEST_CODE = 200;

    private ViewPager mViewPager;
    private HomeFragment mHomeFragment;
    private TextView mUserIcon;
    private View mSubscriptionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Kept as a field because the subscriptions button, sign-in and result routing all reach
        // into this tab.
        mHomeFragment = new HomeFragment();
        HomeFragmentPagerAdapter adapter = new HomeFragmentPagerAdapter(getSupportFragmentManager(), this);
        adapter.addFragment(mHomeFragment);
        adapter.addFragment(new SearchFragment());
        adapter.addFragment(new InspireMeFragment());

        mViewPager = findViewById(R.id.home_view_pager);
        // With three pages a limit of 2 keeps every tab's fragment alive, so mHomeFragment stays
        // attached while another tab shows.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.home_tab_layout);
        tabLayout.setupWithViewPager(mViewPager);
        // Custom views are set after setupWithViewPager, which creates the tabs from the adapter;
        // index i follows the order of addFragment.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(adapter.getTabView(i));
        }

        mUserIcon = findViewById(R.id.home_user_icon);
        mUserIcon.setOnClickListener(v -> onUserIconClick());

        mSubscriptionButton = findViewById(R.id.home_subscriptions_button);
        mSubscriptionButton.setOnClickListener(v -> showSubscriptions());

        // Both buttons start from the user access and config known at creation; sign-in and
        // onChannelsDataChanged refresh them later.
        setUserIcon();
        setSubscriptionButton();
    }

    private void onUserIconClick() {
        KMSUserAccess userAccess = KMS.getInstance(this).getUserAccess();
        // A signed-in user opens My page; sign-in is offered only when there is a connection.
        if (userAccess != null && userAccess.isUserLoggedIn()) {
            startActivityForResult(new Intent(this, MyPageActivity.class), MY_PAGE_REQUEST_CODE);
            return;
        }
        if (!hasConnection()) {
            showNoConnectionSnackbar();
            return;
        }
        KMS.getInstance(this).getUserAccessController().login(this, new KMSUserAccessController.OnUserLoginListener() {
            @Override
            public void onUserLoginCompleted(KMSUserAccess userAccess) {
                // The new access is stored before anything reads it, because the cache reset, the
                // saved user id and both buttons all use the signed-in user.
                KMS.getInstance(HomeActivity.this).setUserAccess(userAccess);
                Utils.clearCachedDataAndFetch();
                Utils.setLastUserId(HomeActivity.this, userAccess);
                setUserIcon();
                setSubscriptionButton();
                // The tab may not be attached yet, so it is refreshed only when added.
                if (mHomeFragment.isAdded()) {
                    mHomeFragment.onRefresh();
                }
            }

            @Override
            public void onUserLoginFailed() {
                Utils.generateAlert(HomeActivity.this, R.string.screen_sign_in_failed);
            }

            // A cancelled sign-in changes nothing.
            @Override
            public void onUserLoginCanceled() {
            }
        });
    }

    public void setUserIcon() {
        KMSUserAccess userAccess = KMS.getInstance(this).getUserAccess();
        if (userAccess != null && userAccess.isUserLoggedIn()) {
            String name = userAccess.getUserDisplayName();
            // Falls back to the user id when the display name is null or empty, so a signed-in
            // user never sees the sign-in label.
            mUserIcon.setText(name == null || name.isEmpty() ? userAccess.getUserId() : name);
        } else {
            mUserIcon.setText(R.string.screen_sign_in);
        }
    }

    public void setSubscriptionButton() {
        KMSUserAccess userAccess = KMS.getInstance(this).getUserAccess();
        KMSConfig config = KMS.getInstance(this).getConfig();
        // All four must hold: the access is known, the user is signed in, the config is loaded and
        // it enables the subscriptions section.
        boolean show = userAccess != null && userAccess.isUserLoggedIn() && config != null && config.isShowMySubscriptionSection();
        mSubscriptionButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onChannelsDataChanged() {
        setSubscriptionButton();
    }

    private void showSubscriptions() {
        // Switches to the Home tab first; the scroll below works on its view, which exists only
        // after the fragment has created it.
        mViewPager.setCurrentItem(0);
        View root = mHomeFragment.getView();
        if (root == null) {
            return;
        }
        NestedScrollView scrollView = root.findViewById(R.id.scroll_view);
        ViewGroup page = root.findViewById(R.id.home_page_layout);
        // Scrolls to the top of the first MySubscriptionsLayout among the page's direct children;
        // with none, nothing moves.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof MySubscriptionsLayout) {
                scrollView.smoothScrollTo(0, page.getChildAt(i).getTop());
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UploadHelper.PICK_MEDIA_REQUEST_CODE) {
            MediaPicker.getMediaUriFromResult(this, resultCode, data);
        }
        // My page asks for the Home tab by returning SHOW_HOME_RESULT_CODE.
        if (requestCode == MY_PAGE_REQUEST_CODE && resultCode == MyPageActivity.SHOW_HOME_RESULT_CODE) {
            mViewPager.setCurrentItem(0);
        }
        // Results of screens started by the activity (comments, edit, my page...) also reach the
        // Home tab, which reloads when the application data changed meanwhile.
        if ((requestCode >> 16) == 0 && mHomeFragment.isAdded()) {
            // The support library puts a fragment's index in the upper 16 bits of the request
            // codes that fragment starts and delivers those itself, so only codes below 65536 are
            // passed on by hand; e.g. 200 is forwarded, as is the media pick code.
            mHomeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The quiz write permission is left to the base class, which hands it to the media view;
        // other activity-level codes go to the Home tab, under the same upper-16-bit rule as
        // results.
        if ((requestCode >> 16) == 0 && requestCode != QuizConstants.QUIZ_WRITE_PERMISSION_CODE && mHomeFragment.isAdded()) {
            mHomeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
