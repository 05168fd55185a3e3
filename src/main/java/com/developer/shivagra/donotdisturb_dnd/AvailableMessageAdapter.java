/*
 * Backs a list of reply messages, one row each, with the message text and a delete icon that shows
 * only for editable entries. Tapping a row hands its text to the hosting SelectMessageActivity as
 * the current message. Tapping the delete icon asks that activity to delete the entry and adjust
 * its current text, then drops the entry from the list and redraws. The adapter keeps and changes
 * the caller's own List object, so the caller's list shrinks with every delete here.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AvailableMessageAdapter extends ArrayAdapter {

    /**
     * Every click handler casts this to SelectMessageActivity, so the adapter must be built by
     * that activity or the first tap throws ClassCastException.
     */
    private Activity mContext;
    /**
     * Read by getCount, getItem and both click handlers, and shrunk by the delete handler.
     */
    private List<AvailableMessageData> mDataList;

    protected AvailableMessageAdapter(Activity context, List<AvailableMessageData> dataList) {
        super(context, R.layout.received_calls_layout);

        mContext = context;
        mDataList = dataList;
    }

    @Override
    public Object getItem(int i) {
        return mDataList.get(i);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a row is inflated and its
        // views are cached in a ViewHolder tag. Recycled rows then skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            convertView = inflater.inflate(R.layout.available_message_layout, null, true);
            viewHolder = new ViewHolder();
            viewHolder.tvMessage = convertView.findViewById(R.id.available_message_tv);
            viewHolder.imvDeleteMessage = convertView.findViewById(R.id.delete_message_iv);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AvailableMessageData availableMessageData = (AvailableMessageData) getItem(position);
        viewHolder.tvMessage.setText(availableMessageData.getMessage());
        viewHolder.id = availableMessageData.getId();
        viewHolder.editable = availableMessageData.getEditable();
        // An editable value of 0 hides the delete icon, and any other value shows it.
        if(viewHolder.editable == 0) {
            viewHolder.imvDeleteMessage.setVisibility(View.GONE);
        }
        else {
            viewHolder.imvDeleteMessage.setVisibility(View.VISIBLE);
            // The listener is set again on every bind because a recycled row would otherwise keep
            // the position it was first bound with.
            viewHolder.imvDeleteMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AvailableMessageData availableMessageData = mDataList.get(position);
                    // An id of -1 goes to deleteAddMessage by text alone, and any other id goes to
                    // deleteAvailMessage with both text and id.
                    if(availableMessageData.getId() == -1) {
                        ((SelectMessageActivity)mContext).deleteAddMessage(availableMessageData.getMessage());
                    }
                    else {
                        ((SelectMessageActivity)mContext).
                                deleteAvailMessage(availableMessageData.getMessage(), availableMessageData.getId());
                    }
                    ((SelectMessageActivity)mContext).upDateCurrentMsgTextIfReq(position, availableMessageData.getMessage());
                    // Removal comes after the activity calls, so upDateCurrentMsgTextIfReq still
                    // sees this message at this position. The redraw then rebinds the rows below
                    // so they capture their shifted positions.
                    mDataList.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
        viewHolder.position = position;
        // The message is read from the list at tap time, not from the bound view.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AvailableMessageData availableMessageData = mDataList.get(position);
                ((SelectMessageActivity)mContext).currentMsgSetText(availableMessageData.getMessage());
            }
        });
        return convertView;
    }

    /**
     * Caches one row's views along with the id, editable flag and position of the item last bound
     * to it.
     */
    class ViewHolder {
        TextView tvMessage;
        ImageView imvDeleteMessage;
        int id;
        int editable;
        int position;
    }
}
