package god.hsuan.choosemasterlib.utils.WheelView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter for WheelView rows: each row is inflated from an item layout, and its text view shows
 * getItemText(index). An item text resource of 0 means the row itself is the text view.
 */
public abstract class AbstractWheelTextAdapter {

    private LayoutInflater mInflater;
    private int mItemResourceId;
    private int mItemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        mInflater = LayoutInflater.from(context);
        mItemResourceId = itemResource;
        mItemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        mItemTextResourceId = itemTextResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * Binds the row for index, reusing cachedView when given. An index outside the items gives an
     * empty row.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = cachedView;
        if (view == null) {
            view = mInflater.inflate(mItemResourceId, parent, false);
        }
        TextView text = (TextView) (mItemTextResourceId == 0 ? view : view.findViewById(mItemTextResourceId));
        text.setText(index >= 0 && index < getItemsCount() ? getItemText(index) : "");
        return view;
    }
}
