package god.hsuan.choosemasterlib.utils.WheelView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * A wheel of rows from its adapter, shown around the current item, which is the middle row. When
 * cyclic, the rows wrap past the last item to the first.
 */
public class WheelView extends LinearLayout {

    private static final float ROW_ALPHA_OTHER = 0.4f;

    private AbstractWheelTextAdapter mAdapter;
    private int mVisibleItems = 5;
    private boolean mCyclic;
    private int mCurrentItem;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Rows keep their own height and the middle row stays in the middle; rows that do not fit are
     * cut off at both ends.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), resolveSize(getMeasuredHeight(), heightMeasureSpec));
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        buildRows();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        buildRows();
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        mAdapter = adapter;
        mCurrentItem = 0;
        buildRows();
    }

    /**
     * Turns the wheel by itemsToScroll rows (negative turns it the other way) over time ms,
     * slowing down to the new current item.
     */
    public void scroll(int itemsToScroll, int time) {
        final int startItem = mCurrentItem;
        ValueAnimator animator = ValueAnimator.ofInt(0, itemsToScroll);
        animator.setDuration(time);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setCurrentItem(startItem + (Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setCurrentItem(int index) {
        int count = mAdapter.getItemsCount();
        if (mCyclic) {
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(index, count - 1));
        }
        if (index != mCurrentItem) {
            mCurrentItem = index;
            buildRows();
        }
    }

    /**
     * Shows mVisibleItems rows with the current item in the middle, reusing the rows already
     * shown.
     */
    private void buildRows() {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            removeAllViews();
            return;
        }
        int count = mAdapter.getItemsCount();
        int half = mVisibleItems / 2;
        for (int i = 0; i < mVisibleItems; i++) {
            int index = mCurrentItem + i - half;
            if (mCyclic) {
                index = ((index % count) + count) % count;
            }
            View cached = getChildAt(i);
            View row = mAdapter.getItem(index, cached, this);
            row.setAlpha(i == half ? 1f : ROW_ALPHA_OTHER);
            if (cached == null) {
                addView(row);
            }
        }
        while (getChildCount() > mVisibleItems) {
            removeViewAt(getChildCount() - 1);
        }
    }
}
