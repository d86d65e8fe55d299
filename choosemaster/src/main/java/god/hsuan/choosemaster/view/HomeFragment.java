/*
 * Inflates the home screen layout and keeps a typed reference to its host MainActivity while
 * attached. It also holds a helper that picks one of the banner ad unit ids stored as string
 * resources, chosen at random on each call.
 */
package god.hsuan.choosemaster.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import god.hsuan.choosemaster.R;

public class HomeFragment extends Fragment {

    private View myFragmentView;
    private MainActivity mainActivity;

    private AdView mAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        myFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        initUI();
        return myFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity once it is detached.
        mainActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //==============================================================================================
    // Private methods
    //==============================================================================================
    private void initUI() {

    }

    private void initAdmob() {

    }


    private String getRandomAdsId() {
        String sId = "";
        // Math.random() is in [0, 1), so times 22 and truncated it gives 0 to 21. For example, 0.5
        // gives 11, which selects banner_ad_num10. Every value from 0 to 21 has a case below.
        int index = (int)(Math.random() * 22);
        switch(index) {
            case 0:
                // getActivity() returns null when the fragment is not attached, so this helper
                // works only between onAttach and onDetach.
                sId = getActivity().getString(R.string.banner_ad_unit_id);
                break;

            case 1:
                sId = getActivity().getString(R.string.banner_ad_num0);
                break;

            case 2:
                sId = getActivity().getString(R.string.banner_ad_num1);
                break;

            case 3:
                sId = getActivity().getString(R.string.banner_ad_num2);
                break;

            case 4:
                sId = getActivity().getString(R.string.banner_ad_num3);
                break;

            case 5:
                sId = getActivity().getString(R.string.banner_ad_num4);
                break;

            case 6:
                sId = getActivity().getString(R.string.banner_ad_num5);
                break;

            case 7:
                sId = getActivity().getString(R.string.banner_ad_num6);
                break;

            case 8:
                sId = getActivity().getString(R.string.banner_ad_num7);
                break;

            case 9:
                sId = getActivity().getString(R.string.banner_ad_num8);
                break;

            case 10:
                sId = getActivity().getString(R.string.banner_ad_num9);
                break;

            case 11:
                sId = getActivity().getString(R.string.banner_ad_num10);
                break;

            case 12:
                sId = getActivity().getString(R.string.banner_ad_num11);
                break;

            case 13:
                sId = getActivity().getString(R.string.banner_ad_num12);
                break;

            case 14:
                sId = getActivity().getString(R.string.banner_ad_num13);
                break;

            case 15:
                sId = getActivity().getString(R.string.banner_ad_num14);
                break;

            case 16:
                sId = getActivity().getString(R.string.banner_ad_num15);
                break;

            case 17:
                sId = getActivity().getString(R.string.banner_ad_num16);
                break;

            case 18:
                sId = getActivity().getString(R.string.banner_ad_num17);
                break;

            case 19:
                sId = getActivity().getString(R.string.banner_ad_num18);
                break;

            case 20:
                sId = getActivity().getString(R.string.banner_ad_num19);
                break;

            case 21:
                sId = getActivity().getString(R.string.banner_ad_num20);
                break;
        }

        return sId;
    }
}
