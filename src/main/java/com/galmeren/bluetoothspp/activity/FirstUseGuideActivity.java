/*
 * Four-page first-run guide shown in a ViewPager, with a row of dot indicators and a start button
 * on the last page that opens ServerActivity. initPages inflates the pages and creates the adapter
 * over the pages list. addPagesToAdapter fills that list, attaches the adapter and page listener,
 * and then sets up the dots. The dot of the current page is disabled. Swipes (onPageSelected) and
 * dot taps both go through selectDot, which keeps currentPage and the dot states in step. Back
 * goes to the home screen, so the guide can only be left through the start button.
 */
package com.galmeren.bluetoothspp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galmeren.bluetoothspp.R;
import com.galmeren.bluetoothspp.ViewPagerAdapter;

import java.util.ArrayList;

public class FirstUseGuideActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener {
	private ViewPager pager;
	private ViewPagerAdapter pagerAdapter;
	/**
	 * Raw list of page views; it is filled only after the adapter is constructed with it, and
	 * before setAdapter is called.
	 */
	private ArrayList pages;
	private Button startButton;
	private ImageView[] dots;
	private View guidePage1, guidePage2, guidePage3, guidePage4;
	private ImageView page1Background, page2Background, page3Background;
	/**
	 * Index of the page whose dot is currently disabled.
	 */
	private int currentPage;

	@SuppressLint("InflateParams")
	private void initPages() {
		/* 加載提示界面 */
		guidePage1 = LayoutInflater.from(this).inflate(R.layout.first_use_guide_view1, null);
		// Pages 1 to 3 share one layout and differ only in the background drawable set below; page
		// 4 uses a layout containing the start button.
		guidePage2 = LayoutInflater.from(this).inflate(R.layout.first_use_guide_view1, null);
		guidePage3 = LayoutInflater.from(this).inflate(R.layout.first_use_guide_view1, null);
		guidePage4 = LayoutInflater.from(this).inflate(R.layout.first_use_guide_view2, null);
		page1Background = (ImageView) guidePage1.findViewById(R.id.guide_view1_bg);
		page2Background = (ImageView) guidePage2.findViewById(R.id.guide_view1_bg);
		page3Background = (ImageView) guidePage3.findViewById(R.id.guide_view1_bg);
		startButton = (Button) guidePage4.findViewById(R.id.first_use_btn);

		page1Background.setBackgroundResource(R.drawable.fisrt_guide_1);
		page2Background.setBackgroundResource(R.drawable.fisrt_guide_2);
		page3Background.setBackgroundResource(R.drawable.fisrt_guide_3);
		
		startButton.setOnTouchListener(this);

		/* 初始化viewPager */
		// new一个集合
		this.pages = new ArrayList();
		pager = (ViewPager) this.findViewById(R.id.first_use_viewpager);
		pagerAdapter = new ViewPagerAdapter(this.pages);

		this.addPagesToAdapter();
	}

	private void addPagesToAdapter() {
		// 添加數據
		this.pages.add(this.guidePage1);
		this.pages.add(this.guidePage2);
		this.pages.add(this.guidePage3);
		this.pages.add(this.guidePage4);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// 初始化dots控件
		this.initDots();
	}

	/**
	 * Takes the first VIEW_COUNT children of first_use_layout as dots, so that layout needs at
	 * least four ImageView children. Each dot's tag stores its index, which onClick reads back.
	 */
	private void initDots() {
		LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.first_use_layout);
		this.dots = new ImageView[VIEW_COUNT];
		for (int i = 0; i < VIEW_COUNT; i++) {
			dots[i] = (ImageView) linearLayout.getChildAt(i);
			dots[i].setEnabled(true);
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);
		}
		currentPage = 0;
		// A disabled dot marks the current page, starting at page 0.
		dots[currentPage].setEnabled(false);
	}

	private void goToPage(int pageIndex) {
		// Indexes outside 0 to 3 are ignored.
		if (pageIndex >= 0 && pageIndex < FirstUseGuideActivity.VIEW_COUNT) {
			this.pager.setCurrentItem(pageIndex);
		}
	}

	/**
	 * Moves the disabled state from the old dot to the new one, e.g. from currentPage 0 to 2: dot
	 * 2 is disabled, dot 0 is enabled and currentPage becomes 2. Choosing the current page changes
	 * nothing.
	 */
	private void selectDot(int pageIndex) {
		if (pageIndex >= 0 && pageIndex <= FirstUseGuideActivity.VIEW_COUNT - 1) {
			if (this.currentPage != pageIndex) {
				this.dots[pageIndex].setEnabled(false);
				this.dots[currentPage].setEnabled(true);
				currentPage = pageIndex;
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		return;
	}

	@Override
	public void onPageSelected(int position) {
		this.selectDot(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		return;
	}

	/** 點擊提示界面的小點，跳轉對應的提示界面 */
	@Override
	public void onClick(View v) {
		// If the pager has already reported the change through onPageSelected, the following
		// selectDot call finds currentPage equal and does nothing.
		int index = (Integer) v.getTag();
		this.goToPage(index);
		this.selectDot(index);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_use_guide);
		this.initPages();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** 屏蔽BACK */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按HOME键掉出主界面
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		// A press shows the pressed image, and a release opens ServerActivity and finishes the
		// guide. Returning true consumes every event on the button.
		switch (v.getId()) {
		case R.id.first_use_btn:
			//设置按下时按钮的背景图
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				this.startButton.setBackgroundResource(R.drawable.fisrt_guide_btn_2);
			} else if (evt.getAction() == MotionEvent.ACTION_UP){
				Intent it = new Intent();
				it.setClass(this, ServerActivity.class);	//跳转到服務端界面
				this.startActivity(it);
				this.finish();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Must equal both the number of pages added and the number of dot children in the layout.
	 */
	private static final int VIEW_COUNT = 4; // 四張提示頁面
}
