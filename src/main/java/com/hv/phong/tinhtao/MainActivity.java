/*
 * Shows the app's three tabs as swipeable pages. The anonymous FragmentPagerAdapter builds each
 * tab's fragment by position and takes the page count and titles from TieuDe, so the order of that
 * array must match the branches in getItem.
 */
package com.hv.phong.tinhtao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Start of the app: the three tabs as pages of a ViewPager, titled by its PagerTabStrip.
 */
public class MainActivity extends FragmentActivity {

    public static String IdAdmobApp = "ca-app-pub-0000000000000000~0000000000";
    /**
     * Title resources in page order; its length is also the page count.
     */
    private static final int[] TieuDe = {R.string.TieuDeNguLuon, R.string.TieuDeThoiGianDay, R.string.TieuDeThongTin};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // A new fragment is built only when the adapter has none for that position yet.
                if (position == 0) return new TabNguLuon();
                if (position == 1) return new TabThoiGianDay();
                // Every position other than 0 and 1 gets the info tab, so adding a tab needs both
                // a branch here and a title in TieuDe.
                return new TabThongTin();
            }

            @Override
            public int getCount() {
                return TieuDe.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TieuDe[position]);
            }
        });
    }
}
