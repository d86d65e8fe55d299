/*
 * Pages through a set of help images chosen by the int extra "data", with a RadioGroup serving as
 * the page indicator. initSettings chooses the image set and page count, hides the surplus
 * indicator buttons, and gives the views to HelpPagerAdapter. The page-change listener set up in
 * initUI checks the radio button that matches each selected page. The action bar's home button
 * closes the activity.
 */
package god.hsuan.speechlauncher.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import god.hsuan.speechlauncher.R;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity {

    private static final String TAG = "debug_help_activity";

    /**
     * Values of the "data" extra; HELP_INDEX_APP_LAUNCHER selects the five app-launcher images.
     */
    public static final int HELP_INDEX_NONE = -1;
    public static final int HELP_INDEX_APP_LAUNCHER = 0;

    /**
     * Number of indicator buttons the RadioGroup is expected to hold; initSettings hides the
     * children above the page count.
     */
    private static final int MAX_HELP_PAGE = 8;

    private ViewPager mViewPager;
    private RadioGroup mRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initUI();
        initSettings();
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // The Up arrow is turned on here, after the menu is inflated, and its android.R.id.home
        // press is handled in onOptionsItemSelected.
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initUI() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pages 0 to 7 map to the eight radio buttons in order; any other position leaves
                // the selection unchanged.
                switch(position) {
                    case 0:
                        mRadioGroup.check(R.id.radioButton);
                        break;
                    case 1:
                        mRadioGroup.check(R.id.radioButton2);
                        break;
                    case 2:
                        mRadioGroup.check(R.id.radioButton3);
                        break;
                    case 3:
                        mRadioGroup.check(R.id.radioButton4);
                        break;
                    case 4:
                        mRadioGroup.check(R.id.radioButton5);
                        break;
                    case 5:
                        mRadioGroup.check(R.id.radioButton6);
                        break;
                    case 6:
                        mRadioGroup.check(R.id.radioButton7);
                        break;
                    case 7:
                        mRadioGroup.check(R.id.radioButton8);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initSettings() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        int index = HELP_INDEX_NONE;
        if(bundle != null) {
            // Bundle.getInt returns 0 when the key is absent, so a bundle without "data" picks
            // HELP_INDEX_APP_LAUNCHER.
            index = bundle.getInt("data");
        }
        ArrayList<View> listView = new ArrayList<>();
        int totalPage = 1;
        switch(index) {
            case HELP_INDEX_NONE:
                // finish() only schedules closing, so the rest of the method still runs, with an
                // empty page list and totalPage 1.
                finish();
                break;
            case HELP_INDEX_APP_LAUNCHER:
                listView = loadSimpleHelp();
                totalPage = 5;
                break;
            default:
                break;
        }

        // Hide the page indicators beyond the number of help pages
        for (int i = 0; i < MAX_HELP_PAGE-totalPage; i++) {
            // With totalPage 5, i runs from 0 to 2 and hides children 7, 6 and 5, leaving
            // indicators 0 to 4; the group must have MAX_HELP_PAGE children for these indexes to
            // exist.
            mRadioGroup.getChildAt(MAX_HELP_PAGE-i-1).setVisibility(View.GONE);
        }
        HelpPagerAdapter adapter = new HelpPagerAdapter(listView);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
    }

    private ArrayList<View> loadSimpleHelp() {
        ArrayList<View> listView = new ArrayList<>();
        ImageView view1 = new ImageView(this);
        view1.setImageResource(R.mipmap.help_app_launch1);
        listView.add(view1);
        ImageView view2 = new ImageView(this);
        view2.setImageResource(R.mipmap.help_app_launch2);
        listView.add(view2);
        ImageView view3 = new ImageView(this);
        view3.setImageResource(R.mipmap.help_app_launch3);
        listView.add(view3);
        ImageView view4 = new ImageView(this);
        view4.setImageResource(R.mipmap.help_app_launch4);
        listView.add(view4);
        ImageView view5 = new ImageView(this);
        view5.setImageResource(R.mipmap.help_app_launch5);
        listView.add(view5);
        return listView;
    }

    /**
     * Serves prebuilt views, one per page, and adds each one to the pager as it is needed.
     */
    public class HelpPagerAdapter extends PagerAdapter {

        private ArrayList<View> mListViews;

        public HelpPagerAdapter(ArrayList<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view instance is reused every time a page is created, which works because
            // destroyItem removed it from the container first.
            View view = mListViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }
    }

}
