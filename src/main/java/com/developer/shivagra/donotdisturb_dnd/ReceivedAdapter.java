/*
 * Displays the received-calls list and lets the user select rows for deletion. Row views are
 * inflated once, then reused through a ViewHolder kept in the view's tag. A long press on any row
 * switches the hosting ReceivedActivity into delete mode, which shows its delete button and
 * shrinks the list to fit. After that, single taps toggle rows as well. A row's checked state
 * lives in its data item, and its position is kept in mDeletedPosition, which the activity reads
 * through getDeletedPositionList. Tapping a row's message icon shows the message in a toast placed
 * near that icon.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ReceivedAdapter extends ArrayAdapter {
    /**
     * Backing list read directly by getItem and getCount, because the superclass is given no
     * items.
     */
    private List<ReceivedCallsData> mDataList;
    private Activity mContext;
    /**
     * Positions of the rows currently checked; a position is added only when its row goes from
     * unchecked to checked, so it is never listed twice.
     */
    private ArrayList<Integer> mDeletedPosition;
    /**
     * The one toast currently shown; it is replaced on each message tap and cancelled on every row
     * bind.
     */
    private Toast mToast;
    private int divideX, divideY;

    public ReceivedAdapter(Activity context, List<ReceivedCallsData> list) {
        // Only the layout id reaches ArrayAdapter, so its own storage stays empty and the
        // overrides below supply the data.
        super(context, R.layout.received_calls_layout);
        this.mContext = context;
        this.mDataList = list;
        mDeletedPosition = new ArrayList<>();

    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        View rowView = convertView;
        // A fresh row is inflated only when there is no recycled view to reuse; the holder in the
        // tag means findViewById runs once per row view.
        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.received_calls_layout, null, true);
            viewHolder = new ViewHolder();
            viewHolder.tvName = rowView.findViewById(R.id.received_name);
            viewHolder.tvNumber = rowView.findViewById(R.id.received_number);
            viewHolder.tvTime = rowView.findViewById(R.id.received_time);
            viewHolder.imgMessage = rowView.findViewById(R.id.received_message);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        ReceivedCallsData dataObject = (ReceivedCallsData) getItem(position);
        String name = dataObject.getName();
        // With no contact name, the number fills the title line and the second line is cleared,
        // since a recycled row may still hold an earlier number.
        if (name.equals("")) {
            viewHolder.tvName.setText(dataObject.getNumber());
            viewHolder.tvNumber.setText("");
        } else {
            viewHolder.tvName.setText(name);
            viewHolder.tvNumber.setText(dataObject.getNumber());
        }
        viewHolder.tvTime.setText(dataObject.getTime());
        viewHolder.id = dataObject.getId();
        viewHolder.message = dataObject.getMessage();
        // Visibility is set in both branches because a recycled row keeps the icon state of
        // whatever row it showed before.
        if (viewHolder.message.equals("")) {
            viewHolder.imgMessage.setVisibility(View.GONE);
        } else {
            viewHolder.imgMessage.setVisibility(View.VISIBLE);

            // The listener reads viewHolder.message when clicked, so it shows the message of the
            // row currently bound to this view.
            viewHolder.imgMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAToast(viewHolder.message, view);
                }
            });
        }

        // The listeners below find this row's data through the holder in the tapped view's tag.
        viewHolder.position = position;

        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The first long press enters delete mode: it shows the delete button, resizes the
                // list around it, then sets the flag so this runs only once.
                if (!((ReceivedActivity) mContext).isDeleteViewChecked()) {
                    ((ReceivedActivity) mContext).setDeleteButtonVisibility(View.VISIBLE);
                    changeListHeight();
                    ((ReceivedActivity) mContext).setDeleteViewChecked(true);
                }
                ViewHolder tempHolder = (ViewHolder) view.getTag();
                ReceivedCallsData tempData = mDataList.get(tempHolder.position);
                if (tempData.isChecked()) {
                    tempData.setChecked(false);
                    // The Integer cast selects remove(Object), which removes the value;
                    // remove(int) would remove by index.
                    mDeletedPosition.remove((Integer) position);
                } else {
                    tempData.setChecked(true);
                    mDeletedPosition.add(position);
                }
                // Redraws the rows so the background colour below matches the new checked state.
                notifyDataSetChanged();
                // Returning true consumes the long press, so the click listener does not also
                // toggle the row.
                return true;
            }
        });
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside delete mode a plain tap does nothing.
                if (((ReceivedActivity) mContext).isDeleteViewChecked()) {
                    ViewHolder tempHolder = (ViewHolder) view.getTag();
                    ReceivedCallsData tempData = mDataList.get(tempHolder.position);
                    if (tempData.isChecked()) {
                        tempData.setChecked(false);
                        mDeletedPosition.remove((Integer) position);
                    } else {
                        tempData.setChecked(true);
                        mDeletedPosition.add(position);
                    }
                    notifyDataSetChanged();
                }

            }
        });
        // Both colours are set explicitly because recycled rows keep their previous background.
        if (dataObject.isChecked()) {
            rowView.setBackgroundColor(mContext.getColor(R.color.ressd));
        } else {
            rowView.setBackgroundColor(mContext.getColor(R.color.white));
        }
        // Every bind, including binds during scrolling or after a toggle, hides any open message
        // toast.
        cancelToast();
        return rowView;
    }

    class ViewHolder {
        TextView tvName;
        TextView tvNumber;
        TextView tvTime;
        ImageView imgMessage;
        int id;
        String message;
        int position;
    }

    /**
     * Sizes the list to the window height minus the action bar, status bar and delete button; e.g.
     * 1920 - 168 - 72 - 144 = 1536 px.
     */
    public void changeListHeight() {
        int screenHeight = ((ReceivedActivity) mContext).getWindowHeight();
        int screenWidth = ((ReceivedActivity) mContext).getWindowWidth();

        // Remove Action Bar Height
        TypedValue typedValue = new TypedValue();
        int actionBarHeight = 0;
        // If the theme has no action bar size, 0 is subtracted for it.
        if (mContext.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, mContext.getResources().getDisplayMetrics());

        // Remove Status Bar Height
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);

        // Remove Delete Button Height
        int deleteButtonHeight = ((ReceivedActivity) mContext).getHeightDeleteButton();
        ((ReceivedActivity) mContext).setListLayoutParams( screenWidth, (screenHeight - actionBarHeight - statusBarHeight - deleteButtonHeight));
    }

    /**
     * Returns the live list rather than a copy, so callers see later toggles and their changes
     * reach the adapter.
     */
    public ArrayList<Integer> getDeletedPositionList() {
        return mDeletedPosition;
    }

    /**
     * Computes the toast offset from screen centre, since Gravity.CENTER measures offsets from the
     * centre. In portrait it aims at the view's horizontal centre and bottom edge; in landscape it
     * aims at the right edge and vertical centre. Example on a 1080x1920 root in portrait, with
     * the view at left 900, right 1000, bottom 400: x = 950 - 540 = 410 and y = 400 - 960 = -560.
     */
    private void calculateToastOffset(View view) {
        int yOffset = 0, xOffset = 0;
        Rect viewRect = new Rect();
        boolean result = view.getGlobalVisibleRect(viewRect);

        // If the view is not visible, both offsets stay 0 and the toast sits at screen centre.
        if (result) {
            View rootView = view.getRootView();
            int width = rootView.getRight();
            int height = rootView.getBottom();
            int divideX = width / 2;
            int divideY = height / 2;
            int viewCenterX, viewCenterY;

            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                viewCenterX = ((viewRect.right - viewRect.left) / 2) + viewRect.left;
                viewCenterY = viewRect.bottom - viewRect.top + viewRect.top;

            } else {
                viewCenterX = viewRect.right - viewRect.left + viewRect.left;
                viewCenterY = ((viewRect.bottom - viewRect.top) / 2) + viewRect.top;
            }

            if (viewCenterY <= divideY){
                yOffset = -(divideY - viewCenterY);
            }else {
                yOffset = viewCenterY - divideY;
            }

            if (viewCenterX < divideX){
                xOffset = -(divideX - viewCenterX);
            }
            if (viewCenterX >= divideX){
                xOffset = viewCenterX - divideX;
            }

        }
        mToast.setGravity(Gravity.CENTER, xOffset, yOffset);
    }

    /**
     * The old toast is cancelled so repeated taps do not queue toasts, and mToast must exist
     * before calculateToastOffset sets its gravity.
     */
    private void showAToast(String message,View view) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        calculateToastOffset(view);
        mToast.show();
    }

    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }
}
