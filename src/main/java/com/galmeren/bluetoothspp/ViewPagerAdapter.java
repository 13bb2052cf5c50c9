/*
 * Supplies a ViewPager with pages drawn from a list of prebuilt views: instantiateItem attaches
 * the view at a position and returns that view as the page key, destroyItem detaches it again, and
 * a null list gives zero pages.
 */
package com.galmeren.bluetoothspp;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

/**
 * @function EN: A view pager adapter that pages through a list of views.
 */
public class ViewPagerAdapter extends PagerAdapter {
    
    private ArrayList views;

    public ViewPagerAdapter (ArrayList views) {
        this.views = views;
    }
    
    @Override
    public int getCount() {
        return (views != null) ? views.size() : 0;
    }
    
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView((View) views.get(position), 0);
        return views.get(position);
    }
    
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) views.get(position));
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Comparing by identity works because instantiateItem returned the view itself as the page
        // object.
        return (view == object);
    }
}
