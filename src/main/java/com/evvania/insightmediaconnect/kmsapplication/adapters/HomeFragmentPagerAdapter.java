/*
 * Supplies the home screen's tab pages and the view for each tab. Fragments become pages in the
 * order addFragment receives them. getTabView builds a tab for positions 0 to 2, giving each a
 * string tag and the icon selector at the same index.
 */
package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.evvania.insightmediaconnect.kmsapplication.R;

import java.util.ArrayList;
import java.util.List;

public class HomeFragmentPagerAdapter extends FragmentStatePagerAdapter{
    /**
     * Tags set on the tab views, so a tab can be identified by its tag instead of its index.
     */
    public static final String HOME_TAB = "home_tab";
    public static final String SEARCH_TAB = "search_tab";
    public static final String INSPIRE_ME_TAB = "inspire_me_tab";


    /**
     * Page order matches the order of addFragment calls; getCount and getItem read this list.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final Context mContext;
    /**
     * Index i holds the icon for tab i, in the same order as the tags in getTabView.
     */
    private int[] imageResId = {
            R.drawable.home_icon_selector,
            R.drawable.search_icon_selector ,
            R.drawable.inspire_icon_selector
    };

    public HomeFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFragment(Fragment fragment){
        mFragmentList.add(fragment);

    }

    public View getTabView(int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.home_tab, null);
        // Only positions 0, 1 and 2 get a tag. Any larger position is left untagged and then
        // throws ArrayIndexOutOfBoundsException on the icon lookup.
        switch (position) {
            case 0:
                view.setTag(HOME_TAB);
                break;
            case 1:
                view.setTag(SEARCH_TAB);
                break;
            case 2:
                view.setTag(INSPIRE_ME_TAB);
        }

        ImageView imageView = view.findViewById(R.id.tab_image_view);
        imageView.setImageResource(imageResId[position]);
        return view;
    }
}
