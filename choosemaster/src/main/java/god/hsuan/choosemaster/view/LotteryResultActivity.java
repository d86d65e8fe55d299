/*
 * Shows a list of random lottery picks built from the number settings passed in the launching
 * intent, and lets the user sort or redraw them from the menu. onCreate must run initSettings,
 * then initUI, then createResults, because the draw reads the status lists taken from the intent
 * and ends by notifying the adapter. createResults splits the status lists into a normal pool, a
 * must-choose list and a special pool, then fills listResult with distinct picks. The inner
 * adapter reads listResult, numToUse and listSpecialStatus straight from the activity, so any
 * change to them needs a following notifyDataSetChanged.
 */
package god.hsuan.choosemaster.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LotteryResultActivity extends AppCompatActivity {

    private static final String TAG = "debug_lottery_result_activity";

    /**
     * Number of number slots the row layout offers, matching the eight image and text pairs bound
     * in ViewHolder; setItemVisibility hides the slots past numToUse.
     */
    private static final int MAX_NUM = 8;

    /**
     * Shared with the adapter, which reads it by position; it is cleared and refilled in place, so
     * the adapter always sees the same list object.
     */
    private ArrayList<LotteryResult> listResult = new ArrayList<>();
    private ListView listResultView;
    private LotteryResultAdapter resultdapter;
    /**
     * One entry per selectable number. Index i stands for number i + 1, and the value is a status
     * code: STATUS_RESTORE means normal and STATUS_INCLUDE means must-choose.
     */
    private ArrayList<Integer> listRangeStatus = new ArrayList<>();
    /**
     * Indexed like listRangeStatus, one status per special number with index i for number i + 1;
     * only STATUS_RESTORE entries join the special pool.
     */
    private ArrayList<Integer> listSpecialStatus = new ArrayList<>();
    private int numToUse;
    private int resultNum;

    private ProgressDialog loadingDialog;

    /**
     * Starts false, so the first sort tap flips it to true and sorts ascending.
     */
    boolean bAscending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onCreate()");

        setContentView(R.layout.activity_lottery_result);

        initSettings();
        initUI();

        createResults();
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
     * Called from onCreateOptionsMenu; getSupportActionBar returns null when the window has no
     * action bar, hence the check.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // back button on actionbar
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_lottery_result, menu);

        restoreActionBar();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bRet = true;

        int id = item.getItemId();

        switch(id) {
            // The up arrow enabled in restoreActionBar just closes this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_help:
                Intent intentHelpPage = new Intent(this, HelpActivity.class);
                Bundle bundleHelpPage = new Bundle();
                // The help screen picks which page to show from the "data" int extra.
                bundleHelpPage.putInt("data", HelpActivity.HELP_INDEX_LOTTERY_RESULT);
                intentHelpPage.putExtras(bundleHelpPage);
                startActivity(intentHelpPage);
                break;
            case R.id.action_result_sort:
                sortResults(item);
                break;
            case R.id.action_result_refresh:
                // Redraws from the same settings; bAscending is not reset, so new results stay in
                // draw order and the next sort tap flips from the last direction.
                createResults();
                break;
            default:
                // Unhandled ids go to the superclass, and its answer is returned.
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    private void initSettings() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // numToUse sets how many numbers each result holds and how many slots stay visible.
        // resultNum is how many distinct results are built, or all of them when fewer are possible.
        numToUse = bundle.getInt("numUse");
        resultNum = bundle.getInt("resultNum");
        // These replace the empty lists from the field initializers, and every call to
        // createResults reads them again.
        listRangeStatus = bundle.getIntegerArrayList("listRange");
        listSpecialStatus = bundle.getIntegerArrayList("listSpecial");
    }

    private void initUI() {
        listResultView = (ListView)findViewById(R.id.list_lottery_result);
        resultdapter = new LotteryResultAdapter(this);
        listResultView.setAdapter(resultdapter);
    }

    private void showLoadingDialog() {
        // Built once and reused on each refresh; setCancelable(false) stops the back key from
        // dismissing it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getResources().getString(R.string.waiting) + "...");
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        // Does nothing if the dialog was never created or is already hidden.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    private void sortResults(MenuItem item) {

        bAscending = !bAscending;

        if (bAscending) { //ascending order
            item.setIcon(R.mipmap.sort_ascending);
            Collections.sort(listResult, new Comparator<LotteryResult>() {
                @Override
                public int compare(LotteryResult t1, LotteryResult t2) {
                    int iRet = 0;

                    // Compares the sorted number lists slot by slot and decides at the first
                    // difference, so [1,5,9] against [1,7,8] gives 5 - 7 = -2 and [1,5,9] comes
                    // first; special numbers are not compared.
                    for (int i = 0; i < numToUse; i++) {
                        if (t1.listNum.get(i).intValue() != t2.listNum.get(i).intValue()) {
                            iRet = t1.listNum.get(i) - t2.listNum.get(i);
                            break;
                        }
                    }

                    return iRet;
                }
            });
        } else { //descending order
            item.setIcon(R.mipmap.sort_descending);
            Collections.sort(listResult, new Comparator<LotteryResult>() {
                @Override
                public int compare(LotteryResult t1, LotteryResult t2) {
                    int iRet = 0;

                    for (int i = 0; i < numToUse; i++) {
                        if (t1.listNum.get(i).intValue() != t2.listNum.get(i).intValue()) {
                            // Same walk with the operands swapped, which reverses the order.
                            iRet = t2.listNum.get(i) - t1.listNum.get(i);
                            break;
                        }
                    }

                    return iRet;
                }
            });
        }

        // Repaints the list in its new order.
        resultdapter.notifyDataSetChanged();
    }

    private void createResults() {

        listResult.clear();
        showLoadingDialog();

        ArrayList<Integer> listNormalNum = new ArrayList<>();
        ArrayList<Integer> listIncludeNum = new ArrayList<>();
        ArrayList<Integer> listSpecialNum = new ArrayList<>();

        // For statuses [RESTORE, INCLUDE, other, RESTORE] this gives normal [1, 4] and must-choose
        // [2]; any other status puts the number in neither list.
        for (int i = 0; i < listRangeStatus.size(); i++) {
            int iNum = i + 1;
            if (listRangeStatus.get(i) == LotteryFragment.STATUS_RESTORE) { //normal numbers
                listNormalNum.add(iNum);
            }
            if (listRangeStatus.get(i) == LotteryFragment.STATUS_INCLUDE) { //must-choose numbers
                listIncludeNum.add(iNum);
            }
        }
        for (int i = 0; i < listSpecialStatus.size(); i++) {
            if (listSpecialStatus.get(i) == LotteryFragment.STATUS_RESTORE) { //normal numbers
                int iNum = i + 1;
                listSpecialNum.add(iNum);
            }
        }

        // Distinct results possible: C(normal pool, free slots) times the specials (at least 1),
        // counted only up to resultNum so it cannot overflow. C(n, k) equals C(n, n - k), and
        // C(n, i) only grows up to the smaller of k and n - k, so once the count reaches
        // resultNum the full count does too.
        int iFree = numToUse - listIncludeNum.size();
        int iPossible = Math.max(1, listSpecialNum.size());
        // With 10 normal numbers, 3 free slots, 2 specials and resultNum 100: 2*10/1 = 20, 20*9/2
        // = 90, 90*8/3 = 240, so 100 results are drawn. Each step stays an exact integer because
        // it equals the specials count times C(n, i + 1). With no free slots the loop is skipped
        // and only the specials vary.
        for (int i = 0; i < Math.min(iFree, listNormalNum.size() - iFree) && iPossible < resultNum; i++) {
            iPossible = iPossible * (listNormalNum.size() - i) / (i + 1);
        }

        // Draws until resultNum distinct results exist, or every possible one does. A draw equal
        // to an earlier one is thrown away, not counted.
        while (listResult.size() < Math.min(resultNum, iPossible)) {

            // Each draw reshuffles listNormalNum in place; only its contents matter to later
            // draws.
            LotteryResult result = new LotteryResult(getUniqueRandomNumbers(listNormalNum, listIncludeNum, numToUse), getRandomNumber(listSpecialNum));

            boolean bHaveResult = false;
            for (LotteryResult r : listResult) {
                if (r.isEqual(result)) {
                    bHaveResult = true;
                    break;
                }
            }

            if (!bHaveResult) {
                listResult.add(result);
            }
        }

        // Notified once after the loop rather than per added result.
        resultdapter.notifyDataSetChanged();

        dismissLoadingDialog();
    }

    /**
     * Shuffles the pool in place, takes its first numToPick minus the must-choose count, adds
     * every must-choose number and sorts ascending. The pool must hold at least that many numbers
     * or list.get throws IndexOutOfBoundsException. Pool [3,7,1,9], include [5], numToPick 3 may
     * shuffle to [9,1,7,3] and give [1,5,9].
     */
    private ArrayList<Integer> getUniqueRandomNumbers(ArrayList<Integer> list, ArrayList<Integer> listInclude, int numToPick) {

        ArrayList<Integer> result = new ArrayList<>();

        Collections.shuffle(list);
        for (int i = 0; i < numToPick-listInclude.size(); i++) {
            result.add(list.get(i));
        }
        for (int i = 0; i < listInclude.size(); i++) {
            result.add(listInclude.get(i));
        }

        Collections.sort(result, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                return i1-i2;
            }
        });

        return result;
    }

    /**
     * Returns 0 when the pool is empty, and that 0 is then shown as the special number.
     */
    private int getRandomNumber(ArrayList<Integer> list) {

        int iReturnNum;

        if (list.size() == 0) {
            iReturnNum = 0;
        } else {
            // Math.random() lies in [0, 1), so the index runs from 0 to size - 1; with size 5,
            // 0.93 gives index 4.
            int index = (int) (Math.random() * list.size());
            iReturnNum = list.get(index);
        }

        return iReturnNum;
    }

    /**
     * One row per drawn result, using the position as the item id.
     */
    private class LotteryResultAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public LotteryResultAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return listResult.size();
        }

        @Override
        public Object getItem(int position) {
            return listResult.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Inflates and looks up the child views only for a new row; a recycled row brings its
            // ViewHolder through the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_lottery_results, parent, false);
                holder.normal1 = (ImageView) convertView.findViewById(R.id.image1);
                holder.normal2 = (ImageView) convertView.findViewById(R.id.image2);
                holder.normal3 = (ImageView) convertView.findViewById(R.id.image3);
                holder.normal4 = (ImageView) convertView.findViewById(R.id.image4);
                holder.normal5 = (ImageView) convertView.findViewById(R.id.image5);
                holder.normal6 = (ImageView) convertView.findViewById(R.id.image6);
                holder.normal7 = (ImageView) convertView.findViewById(R.id.image7);
                holder.normal8 = (ImageView) convertView.findViewById(R.id.image8);
                holder.special = (ImageView) convertView.findViewById(R.id.image9);
                holder.text1 = (TextView) convertView.findViewById(R.id.normal1);
                holder.text2 = (TextView) convertView.findViewById(R.id.normal2);
                holder.text3 = (TextView) convertView.findViewById(R.id.normal3);
                holder.text4 = (TextView) convertView.findViewById(R.id.normal4);
                holder.text5 = (TextView) convertView.findViewById(R.id.normal5);
                holder.text6 = (TextView) convertView.findViewById(R.id.normal6);
                holder.text7 = (TextView) convertView.findViewById(R.id.normal7);
                holder.text8 = (TextView) convertView.findViewById(R.id.normal8);
                holder.specialNum = (TextView) convertView.findViewById(R.id.special_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            LotteryResult rItem = listResult.get(position);

            // The (i + 1)th number goes into slot i + 1; numbers past the eighth have no slot and
            // are not shown.
            for (int i = 0; i < rItem.listNum.size(); i++) {
                int iNum = rItem.listNum.get(i);
                switch (i+1) {
                    case 1:
                        holder.text1.setText(String.valueOf(iNum));
                        break;
                    case 2:
                        holder.text2.setText(String.valueOf(iNum));
                        break;
                    case 3:
                        holder.text3.setText(String.valueOf(iNum));
                        break;
                    case 4:
                        holder.text4.setText(String.valueOf(iNum));
                        break;
                    case 5:
                        holder.text5.setText(String.valueOf(iNum));
                        break;
                    case 6:
                        holder.text6.setText(String.valueOf(iNum));
                        break;
                    case 7:
                        holder.text7.setText(String.valueOf(iNum));
                        break;
                    case 8:
                        holder.text8.setText(String.valueOf(iNum));
                        break;
                }
            }
            // Shows 0 when the special pool is empty but special statuses were passed.
            holder.specialNum.setText(String.valueOf(rItem.specialNum));

            setItemVisibility(holder);

            return convertView;
        }

        /**
         * Hides MAX_NUM - numToUse slots counting back from slot 8; with numToUse 6, i = 1 hides
         * slot 8, i = 2 hides slot 7, then i equals 8 - 6 and the loop stops. Nothing is ever made
         * visible again, which holds on recycled rows only because numToUse stays fixed for the
         * activity.
         */
        private void setItemVisibility(ViewHolder holder) {

            // hide the unused number slots, starting from the last one
            for (int i = 1; i <= MAX_NUM && numToUse < MAX_NUM; i++) {
                switch (i) {
                    case 1:
                        holder.normal8.setVisibility(View.GONE);
                        holder.text8.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.normal7.setVisibility(View.GONE);
                        holder.text7.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.normal6.setVisibility(View.GONE);
                        holder.text6.setVisibility(View.GONE);
                        break;
                    case 4:
                        holder.normal5.setVisibility(View.GONE);
                        holder.text5.setVisibility(View.GONE);
                        break;
                    case 5:
                        holder.normal4.setVisibility(View.GONE);
                        holder.text4.setVisibility(View.GONE);
                        break;
                    case 6:
                        holder.normal3.setVisibility(View.GONE);
                        holder.text3.setVisibility(View.GONE);
                        break;
                    case 7:
                        holder.normal2.setVisibility(View.GONE);
                        holder.text2.setVisibility(View.GONE);
                        break;
                    case 8:
                        holder.normal1.setVisibility(View.GONE);
                        holder.text1.setVisibility(View.GONE);
                        break;
                }

                if (i == (MAX_NUM-numToUse) || MAX_NUM == numToUse) {
                    break;
                }
            }

            // The special slot is hidden only when no special statuses were passed at all, not
            // when all of them are excluded.
            if (listSpecialStatus.size() == 0) {
                holder.special.setVisibility(View.GONE);
                holder.specialNum.setVisibility(View.GONE);
            }

        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private ImageView normal1;
            private ImageView normal2;
            private ImageView normal3;
            private ImageView normal4;
            private ImageView normal5;
            private ImageView normal6;
            private ImageView normal7;
            private ImageView normal8;
            private ImageView special;
            private TextView text1;
            private TextView text2;
            private TextView text3;
            private TextView text4;
            private TextView text5;
            private TextView text6;
            private TextView text7;
            private TextView text8;
            private TextView specialNum;
        }
    }

    /**
     * One drawn pick: listNum comes sorted ascending from getUniqueRandomNumbers, and specialNum
     * is 0 when there is no special pool.
     */
    private class LotteryResult {

        ArrayList<Integer> listNum;
        int specialNum;

        LotteryResult(ArrayList<Integer> list, int special) {
            listNum = list;
            specialNum = special;
        }

        /**
         * Compares as sets: true when every number of the other result is in this list and the
         * specials match. Both lists hold the same count of distinct numbers, so [1,5,9] with 3
         * equals [9,1,5] with 3, while [1,5,9] with 2 does not.
         */
        boolean isEqual(LotteryResult result) {
            for (int iNum : result.listNum) {
                if (!listNum.contains(iNum)) {
                    return false;
                }
            }
            return specialNum == result.specialNum;
        }
    }
}
