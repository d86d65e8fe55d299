/*
 * Shows a fixed list of DrawerTab rows, each a localized name and icon built in onCreate, through
 * an inner adapter. Every choice, whether a row click or the one made by setUp, goes through
 * selectItem. selectItem records the position, checks the row, closes the drawer and tells the
 * host through NavigationDrawerCallbacks. The chosen position is kept in the saved-state bundle
 * across recreation. setUp reads the host's views and support action bar, so it runs once the
 * fragment is attached to an AppCompatActivity.
 */
package god.hsuan.speechlauncher.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import god.hsuan.speechlauncher.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;
import god.hsuan.speechlauncherLib.utils.DrawerTab;

import java.util.ArrayList;

/**
 * The navigation drawer of MainActivity. Its rows are the four tabs (Settings, App Launcher, Phone
 * Caller, Map Navigator); picking one closes the drawer and tells the host the 0-based position.
 * The current tab is picked when the drawer is set up: the first one at start, Phone Caller for a
 * search.
 */
public class NavigationDrawerFragment extends Fragment {

    private final static String TAG = "debug_navigation_drawer";

    /**
     * The position passed is a 0-based index into listTabs, so it follows the order in which
     * onCreate adds the tabs.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Bundle key written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks callback;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private ArrayList<DrawerTab> listTabs = new ArrayList<>();
    /**
     * Starts at 0, the first tab. onCreate replaces it with a restored value, and each selectItem
     * replaces it again.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, so the position stays 0. After recreation the
        // saved position is restored before onCreateView, so the right row gets checked.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // The order of these adds fixes the positions: settings 0, app launcher 1, phone caller 2,
        // map navigator 3. The literal 2 in setUp depends on it.
        listTabs.add(new DrawerTab(getString(R.string.title_section_settings), R.mipmap.drawer_settings));
        listTabs.add(new DrawerTab(getString(R.string.title_section_app_launcher), R.mipmap.drawer_app));
        listTabs.add(new DrawerTab(getString(R.string.title_section_phone_caller), R.mipmap.drawer_phone));
        listTabs.add(new DrawerTab(getString(R.string.title_section_map_navigator), R.mipmap.drawer_map));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer toggle in the action bar is an options item, so this fragment takes part in
        // the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setAdapter(new DrawerTabAdapter(getActivity()));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Checks the restored row when the view is built. selectItem checks rows again later,
        // guarded for when the list does not exist yet.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationDrawerCallbacks.
        callback = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem, which tests for null, stops notifying an activity that is
        // gone.
        callback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        // False until setUp has stored the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * The 0-based drawer position gives the tab's name, as shown in the drawer.
     */
    public String getTabName(int position) {
        // A position outside 0 to 3 makes the list throw IndexOutOfBoundsException.
        return listTabs.get(position).getTabName();
    }

    /**
     * Hooks the drawer to the action bar's home button and picks the current tab, the first one at
     * start, Phone Caller for a search.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : setUp()");
        // This container view is the drawer itself, and closeDrawer and isDrawerOpen act on it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity would
                // give null.
                if (isAdded()) {
                    // The host rebuilds its menu and title for the picked tab.
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        };

        // Posting runs syncState after the layout has restored its open or closed state, so the
        // home indicator matches the drawer.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Setting the toggle as the listener lets the home icon follow the drawer as it slides,
        // and makes the two overrides above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // A search's results show on the Phone Caller tab.
        selectItem(Intent.ACTION_SEARCH.equals(getActivity().getIntent().getAction()) ? 2 : mCurrentSelectedPosition);
    }

    /**
     * Each step is null-guarded, so this works before the view exists and after detach. For
     * example, on a search intent it stores 2, checks row 2, closes the drawer and passes 2 to the
     * host.
     */
    private void selectItem(int position) {
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : selectItem() " + position);
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (callback != null) {
            callback.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Reads listTabs directly. The list does not change after onCreate, so notifyDataSetChanged is
     * never needed.
     */
    private class DrawerTabAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DrawerTabAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listTabs.size();
        }

        @Override
        public Object getItem(int position) {
            return listTabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so both the icon and the name are reset on every
            // call to clear the previous tab's values.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_drawer, parent, false);
            }
            DrawerTab tab = listTabs.get(position);
            ((ImageView) convertView.findViewById(R.id.drawer_tab_icon)).setImageResource(tab.getImageSrcId());
            ((TextView) convertView.findViewById(R.id.drawer_tab_name)).setText(tab.getTabName());
            return convertView;
        }
    }
}
