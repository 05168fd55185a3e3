/*
 * Shows one row per blocking-option label, each with a radio button, and tracks one selected
 * index, which starts at 0. The selection changes on a radio-button tap (onClick reads the index
 * from the button's tag) or on a row tap (onItemClick). Both paths pass the index to DNDActivity's
 * viewSetter and redraw, so only the matching button stays checked. The setters change state
 * without redrawing, so callers must refresh the list for them to show.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

public class BlockOptionsListAdapter extends ArrayAdapter implements View.OnClickListener, AdapterView.OnItemClickListener{
    private final Activity mContext;
    private final List<String> mBlockOptions;
    /**
     * Index into mBlockOptions.
     */
    private int mSelectedPos = 0;
    /**
     * Until setRadioButtonEnable(true) is called, buttons are drawn disabled.
     */
    private boolean mIsRadioBtnEnable = false;

    public BlockOptionsListAdapter(Activity context, List<String> blockingOptions){
        super(context, R.layout.list_block_options_layout);

        this.mContext = context;
        mBlockOptions = blockingOptions;
    }

    public int getCount() {
        return mBlockOptions.size();
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * Inflates a fresh row on every call instead of reusing view. For example, with mSelectedPos 2
     * only the third row's button is checked.
     */
    public View getView(int position, View view, ViewGroup parent){
        LayoutInflater inflater = mContext.getLayoutInflater();
        final View rowView = inflater.inflate(R.layout.list_block_options_layout, null, true);
        RadioButton radioButton = rowView.findViewById(R.id.list_rad_btn);
        TextView txtView = rowView.findViewById(R.id.list_text_block);

        radioButton.setChecked(position == mSelectedPos );
        // The row index stored here is what onClick reads back.
        radioButton.setTag(position);
        radioButton.setEnabled(mIsRadioBtnEnable);
        radioButton.setOnClickListener(this);
        txtView.setText(mBlockOptions.get(position));
        return rowView;
    }

    @Override
    public void onClick(View v) {
        mSelectedPos = (Integer)v.getTag();
        ((DNDActivity)mContext).viewSetter.setSelectedOption(mSelectedPos);
        // The redraw unchecks the previously selected button.
        notifyDataSetChanged();
    }

    public void setSelectedOption(int position){
        mSelectedPos = position;
    }

    public int getSelectedOption(){
        return mSelectedPos;
    }

    public void setRadioButtonEnable(boolean isEnable){
        mIsRadioBtnEnable = isEnable;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        mSelectedPos = position;
        ((DNDActivity)mContext).viewSetter.setSelectedOption(mSelectedPos);
        notifyDataSetChanged();
    }
}
