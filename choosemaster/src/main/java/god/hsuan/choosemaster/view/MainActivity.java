package god.hsuan.choosemaster.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;

/**
 * Hosts four fragments declared in the layout and shows one at a time. The navigation drawer picks
 * which one.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private final static String TAG = "debug_Main_Activity";

    /**
     * Section numbers as delivered through onSectionAttached. They are drawer positions plus one.
     */
    private static final int HOME_FRAG = 1;
    private static final int SIMPLE_FRAG = 2;
    private static final int GROUP_FRAG = 3;
    private static final int LOTTERY_FRAG = 4;

    /**
     * Fragments
     */
    private HomeFragment homeFrag;
    private SimpleFragment simpleFrag;
    private GroupFragment groupFrag;
    private LotteryFragment lotteryFrag;

    private View curView;
    private View homeView;
    private View simpleView;
    private View groupView;
    private View lotteryView;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavDrawerFrag;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar(Menu)}.
     */
    private CharSequence mTitle;

    /**
     * indicate which fragment displays
     */
    private int fragStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onCreate()");


        setContentView(R.layout.activity_main);

        // The drawer fragment comes from the layout, so setContentView must run first.
        mNavDrawerFrag = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavDrawerFrag.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();


        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();

        DebugMessage.getInstance().debug(TAG, getClass().getName() +" : onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onDestroy()");
    }

    /**
     * The placeholder carries position + 1. Its onAttach reports that number back through
     * onSectionAttached, and that call is what switches the visible fragment.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Records the active section, takes the title from the drawer at index number - 1, and shows
     * only that section's view. A number outside 1 to 4 hides the current view and shows nothing,
     * while curView still points at the hidden view.
     */
    public void onSectionAttached(int number) {

        fragStatus = number;

        // A placeholder restored after a rotation attaches in super.onCreate, before the layout
        // and the drawer exist. The drawer's own selection attaches a fresh one once they do.
        if (mNavDrawerFrag == null) {
            return;
        }

        mTitle = mNavDrawerFrag.getChooserName(number-1);

        if (curView != null) {
            curView.setVisibility(View.GONE);
        }
        switch (number) {
            case HOME_FRAG:
                homeView.setVisibility(View.VISIBLE);
                curView = homeView;
                break;
            case SIMPLE_FRAG:
                simpleView.setVisibility(View.VISIBLE);
                curView = simpleView;
                break;
            case GROUP_FRAG:
                groupView.setVisibility(View.VISIBLE);
                curView = groupView;
                break;
            case LOTTERY_FRAG:
                lotteryView.setVisibility(View.VISIBLE);
                curView = lotteryView;
                break;
        }
    }

    /**
     * Each item is reset to a default before being enabled for the matching section. This keeps a
     * rebuilt menu from carrying over another section's actions. Help is shown everywhere except
     * the home section.
     */
    public void restoreActionBar(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);

        //help page
        MenuItem helpPageItem = menu.findItem(R.id.action_help);
        helpPageItem.setVisible(true);
        if (fragStatus == HOME_FRAG) {
            helpPageItem.setVisible(false);
        }

        //simple fragment advance settings
        MenuItem simpleAdvance = menu.findItem(R.id.action_simple_advance);
        simpleAdvance.setVisible(false);
        if (fragStatus == SIMPLE_FRAG) {
            simpleAdvance.setVisible(true);
        }

        //group fragment add group
        MenuItem groupAddItem = menu.findItem(R.id.action_group_add);
        groupAddItem.setVisible(false);
        if (fragStatus == GROUP_FRAG) {
            groupAddItem.setVisible(true);
        }

        //lottery fragment advance settings
        MenuItem lotterySetting = menu.findItem(R.id.action_lottery_advance);
        lotterySetting.setVisible(false);
        if (fragStatus == LOTTERY_FRAG) {
            lotterySetting.setVisible(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated and adjusted only while the drawer is closed.
        if (!mNavDrawerFrag.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);

            restoreActionBar(menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bRet = true;

        if (item.getItemId() == R.id.action_help) {
            goToHelpPage();
        } else if (item.getItemId() == R.id.action_simple_advance) {
            simpleFrag.goToSettingPage();
        } else if (item.getItemId() == R.id.action_group_add) {
            groupFrag.goToGroupAddPage(true);
        } else if (item.getItemId() == R.id.action_lottery_advance) {
            lotteryFrag.goToSettingPage();
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fragments are found by their layout ids. All four views start hidden until a section
     * attaches.
     */
    private void initUI() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        homeFrag = (HomeFragment) fragmentManager.findFragmentById(R.id.home_frag);
        simpleFrag = (SimpleFragment) fragmentManager.findFragmentById(R.id.simple_frag);
        groupFrag = (GroupFragment) fragmentManager.findFragmentById(R.id.group_frag);
        lotteryFrag = (LotteryFragment) fragmentManager.findFragmentById(R.id.lottery_frag);

        homeView = findViewById(R.id.home_frag);
        simpleView = findViewById(R.id.simple_frag);
        groupView = findViewById(R.id.group_frag);
        lotteryView = findViewById(R.id.lottery_frag);

        homeView.setVisibility(View.GONE);
        simpleView.setVisibility(View.GONE);
        groupView.setVisibility(View.GONE);
        lotteryView.setVisibility(View.GONE);

        initActionBar();
    }

    private void initActionBar() {
        getSupportActionBar();
    }

    private void initSettings() {

    }

    /**
     * The help index depends on the active section and stays HELP_INDEX_NONE for home. The help
     * item is hidden on home, though.
     */
    private void goToHelpPage() {
        int iHelpIndex = HelpActivity.HELP_INDEX_NONE;
        switch (fragStatus) {
            case SIMPLE_FRAG:
                iHelpIndex = HelpActivity.HELP_INDEX_SIMPLE;
                break;
            case GROUP_FRAG:
                iHelpIndex = HelpActivity.HELP_INDEX_GROUP;
                break;
            case LOTTERY_FRAG:
                iHelpIndex = HelpActivity.HELP_INDEX_LOTTERY;
                break;
        }
        Intent intentHelpPage = new Intent(this, HelpActivity.class);
        Bundle bundleHelpPage = new Bundle();
        bundleHelpPage.putInt("data", iHelpIndex);
        intentHelpPage.putExtras(bundleHelpPage);
        startActivity(intentHelpPage);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);

            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }

        /**
         * Assumes the host activity is MainActivity, and that the arguments were set through
         * newInstance.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }
}
