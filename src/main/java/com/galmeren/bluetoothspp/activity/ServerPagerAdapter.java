/*
 * Feeds ServerActivity's guidePages list to its view pager. The page count is the list size. Each
 * page is added to the container and registered with the pager by position, and removal looks the
 * view up by position through findPageView. isViewFromObject also accepts a PagerItemWrapper whose
 * first child is the page object.
 */
package com.galmeren.bluetoothspp.activity;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galmeren.bluetoothspp.rewrite.PagerItemWrapper;

//实现ServerActivity内的页面滑动切换
class ServerPagerAdapter extends PagerAdapter {

    final ServerActivity activity;

    ServerPagerAdapter(ServerActivity serverActivity) {
        this.activity = serverActivity;
    }

    @Override
    public int getCount() {
        return activity.guidePages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView((View) activity.guidePages.get(position), 0);
        activity.viewPager.setPageObject(activity.guidePages.get(position), position);
        return activity.guidePages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(activity.viewPager.findPageView(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (view instanceof PagerItemWrapper) {
            // A wrapped view matches through its first child, because instantiateItem returns the
            // raw page from guidePages rather than a wrapper.
            return ((PagerItemWrapper) view).getChildAt(0) == object;
        } else {
            return view == object;
        }
    }

}
