/*
 * Full-screen pager for viewing photos. The caller passes the page count, the starting position
 * and "photo_url", which is either one URL or several joined by semicolons. The adapter builds a
 * PictureSlideFragment for each page, and a hint shows the current page as n/count.
 */
package com.valrimex.xql.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valrimex.xql.R;
import com.valrimex.xql.fragment.PictureSlideFragment;
import com.valrimex.xql.view.HackyViewPager;

public class PhotoViewActivity extends BaseActivity {

    private HackyViewPager viewPager;
    private TextView hint;
    private int count;
    private int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        hint = (TextView) findViewById(R.id.hint);
        Intent intent = getIntent();
        // Defaults to 0 when missing, which gives an empty pager.
        count = intent.getIntExtra("count", 0);
        pos = intent.getIntExtra("photo_pos", 0);
        viewPager.setAdapter(new PictureSlidePagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Updated while scrolling; position is zero-based, so the first page reads "1/5"
                // when count is 5.
                hint.setText((position + 1) + "/" + count);
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        // Runs after the adapter is set, so the pager can jump to the requested photo.
        viewPager.setCurrentItem(pos);
    }

    private class PictureSlidePagerAdapter extends FragmentStatePagerAdapter {

        private String url;
        public PictureSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            url = getIntent().getStringExtra("photo_url");
            PictureSlideFragment fragment;
            // Example: "a;b;c" at position 1 gives "b"; a URL without a semicolon is used for
            // every page.
            if (url.contains(";")) {
                String[] urls = url.split(";");
                fragment = PictureSlideFragment.newInstance(urls[position]);
            } else {
            	fragment = PictureSlideFragment.newInstance(url);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }
    }

	@Override
	public void setListener() {
		
	}

}
