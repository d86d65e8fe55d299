/*
 * Shows a swipeable set of help images chosen by an integer passed under the "data" extra, with a
 * row of radio buttons marking the current page. onCreate wires the pager and radio group in
 * initUI, then initSettings reads the index, builds the matching list of ImageViews through one of
 * the loader methods, and hides the radio buttons beyond that list's size. HelpPagerAdapter then
 * serves those prebuilt views to the ViewPager. The page-change listener set in initUI moves the
 * radio check as the user swipes. The action bar's up arrow closes the screen.
 */
package god.hsuan.choosemaster.view;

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

import god.hsuan.choosemaster.R;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity {

    /**
     * Values callers put under the "data" extra; initSettings maps each one to a loader and a page
     * count.
     */
    public static final int HELP_INDEX_NONE                = -1;
    public static final int HELP_INDEX_SIMPLE              = 0;
    public static final int HELP_INDEX_SIMPLE_ADVANCE      = 1;
    public static final int HELP_INDEX_GROUP               = 2;
    public static final int HELP_INDEX_GROUP_EDIT          = 3;
    public static final int HELP_INDEX_GROUP_RESULT        = 4;
    public static final int HELP_INDEX_LOTTERY             = 5;
    public static final int HELP_INDEX_LOTTERY_ADVANCE     = 6;
    public static final int HELP_INDEX_LOTTERY_RESULT      = 7;

    private static final String TAG = "debug_help_activity";
    /**
     * Number of radio buttons the hiding loop counts from, so the number hidden is MAX_HELP_PAGE
     * minus the page count.
     */
    private static final int MAX_HELP_PAGE                 = 8;

    private ViewPager mViewPager;
    private RadioGroup mRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // initUI must run first because initSettings uses mRadioGroup and mViewPager, which stay
        // null until initUI looks them up.
        initUI();
        initSettings();
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // Turns on the up arrow, whose press reaches onOptionsItemSelected as android.R.id.home.
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;

        int id = item.getItemId();

        switch (id) {
            // The up arrow simply closes this activity and returns to whichever screen started it.
            case android.R.id.home:
                finish();
                break;

            default:
                bResult = super.onOptionsItemSelected(item);
                break;
        }

        return bResult;
    }

    //==============================================================================================
    // Private methods
    //==============================================================================================
    private void initUI() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        // Keeps the radio indicator in step with the page the user swipes to.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 to 3 move the check, and the largest set built here (simple
                // advance) has four pages; any higher position leaves the check where it was.
                switch (position) {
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
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initSettings() {
        // Stays HELP_INDEX_NONE only when there are no extras. If extras exist without
        // "data", Bundle.getInt returns 0 and the simple help is shown.
        int nIndex = HELP_INDEX_NONE;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            nIndex = bundle.getInt("data");
        }

        ArrayList<View> listView = new ArrayList<>();
        int nRadioCount = 1;
        // Each case pairs a loader with a count equal to the number of images it returns. An index
        // with no case keeps the empty list and a count of 1.
        switch(nIndex) {
            case HELP_INDEX_NONE:
                // finish() only schedules the close, so the method goes on to build an empty pager
                // and hide seven radio buttons.
                finish();
                break;

            case HELP_INDEX_SIMPLE:
                listView = loadSimpleHelp();
                nRadioCount = 1;
                break;

            case HELP_INDEX_SIMPLE_ADVANCE:
                listView = loadSimplAdvanceHelp();
                nRadioCount = 4;
                break;

            case HELP_INDEX_GROUP:
                listView = loadGroupHelp();
                nRadioCount = 3;
                break;

            case HELP_INDEX_GROUP_EDIT:
                listView = loadGroupEditHelp();
                nRadioCount = 1;
                break;

            case HELP_INDEX_GROUP_RESULT:
                listView = loadGroupResultHelp();
                nRadioCount = 1;
                break;

            case HELP_INDEX_LOTTERY:
                listView = loadLotteryHelp();
                nRadioCount = 3;
                break;

            case HELP_INDEX_LOTTERY_ADVANCE:
                listView = loadLotteryAdvanceHelp();
                nRadioCount = 1;
                break;

            case HELP_INDEX_LOTTERY_RESULT:
                listView = loadLotteryResultHelp();
                nRadioCount = 1;
                break;
        }

        // Hides buttons from the last child backwards. For nRadioCount 3, i runs 0 to 4 and hides
        // children 7, 6, 5, 4 and 3, leaving 0 to 2. The group needs at least MAX_HELP_PAGE
        // children, or getChildAt returns null.
        for(int i=0; i<MAX_HELP_PAGE - nRadioCount; i++) {
            mRadioGroup.getChildAt(MAX_HELP_PAGE - i - 1).setVisibility(View.GONE);
        }

        HelpPagerAdapter adapter = new HelpPagerAdapter(listView);
        mViewPager.setAdapter(adapter);
        // Opens on the first page of the chosen set.
        mViewPager.setCurrentItem(0);
    }


    /**
     *  Load the help images in view pager
     *  All private methods are for different help contents
     */
    private ArrayList<View> loadSimpleHelp() {
        // Each loader builds new ImageViews with this activity as context, and the order of the
        // adds is the page order.
        ArrayList<View> listView = new ArrayList<>();

        ImageView helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_simple);
        listView.add(helpImage);

        return listView;
    }

    /**
     * Four pages, matching the nRadioCount of 4 set in initSettings.
     */
    private ArrayList<View> loadSimplAdvanceHelp() {
        ArrayList<View> listView = new ArrayList<>();

        ImageView helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_simple_advance1);
        listView.add(helpImage);

        helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_simple_advance2);
        listView.add(helpImage);

        helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_simple_advance3);
        listView.add(helpImage);

        helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_simple_advance4);
        listView.add(helpImage);

        return listView;
    }

    private ArrayList<View> loadGroupHelp() {
        ArrayList<View> listView = new ArrayList<>();

        ImageView helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_group1);
        listView.add(helpImage);

        helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_group2);
        listView.add(helpImage);

        helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_group3);
        listView.add(helpImage);

        return listView;
    }

    private ArrayList<View> loadGroupEditHelp() {
        ArrayList<View> listView = new ArrayList<>();

        ImageView helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_group_edit);
        listView.add(helpImage);

        return listView;
    }

    private ArrayList<View> loadGroupResultHelp() {
        ArrayList<View> listView = new ArrayList<>();

        ImageView helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_group_result);
        listView.add(helpImage);

        return listView;
    }

    private ArrayList<View> loadLotteryHelp() {
        ArrayList<View> listView = new ArrayList<>();

        ImageView helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_lottery1);
        listView.add(helpImage);

        helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_lottery2);
        listView.add(helpImage);

        helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_lottery3);
        listView.add(helpImage);

        return listView;
    }

    private ArrayList<View> loadLotteryAdvanceHelp() {
        ArrayList<View> listView = new ArrayList<>();

        ImageView helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_lottery_advance);
        listView.add(helpImage);

        return listView;
    }

    private ArrayList<View> loadLotteryResultHelp() {
        ArrayList<View> listView = new ArrayList<>();

        ImageView helpImage = new ImageView(this);
        helpImage.setImageResource(R.mipmap.help_lottery_result);
        listView.add(helpImage);

        return listView;
    }

    //==============================================================================================
    // Inner class
    //==============================================================================================
    public class HelpPagerAdapter extends PagerAdapter {

        /**
         * The views are created once by a loader, and the adapter only attaches and detaches them,
         * never rebuilding them.
         */
        private ArrayList<View> mListViews;

        public HelpPagerAdapter (ArrayList<View> listViews) {
            mListViews = listViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page; the view stays in mListViews so instantiateItem can attach it
            // again later.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Re-adds the same View object each time. Because that view is also the returned key,
            // isViewFromObject can compare by identity.
            View view = mListViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // The page count is the list size, so an empty list gives a pager with no pages.
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return (v == obj);
        }
    }
}
