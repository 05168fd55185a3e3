/*
 * Lets the user choose the message used while do-not-disturb is on, and manage the stored list of
 * messages. Stored messages come from the "MESSAGE" table on every resume. New messages are held
 * in mAddMessageHashSet, and removed ids in mDeletedMessageId, until onPause writes both to the
 * database through modifyDatabase. The chosen text sits in mCurrentMsgEditText, which is seeded
 * from the saved preference. It is returned as the "message" extra with RESULT_OK, whether the
 * user leaves by the tick or by the back button. The public methods let other code change the
 * pending sets and the current text.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class SelectMessageActivity extends Activity {
    private Toolbar mToolbar;
    private LinearLayout mMsgTvLinearLayout;
    private RelativeLayout mWriteMsgRelativeLayout;
    private ListView mListView;
    private EditText mWriteMsg;
    private EditText mCurrentMsgEditText;
    private ImageView mAddMsg;
    private ImageView mTickDone;
    /**
     * Shared with the adapter and refilled in place, so the adapter keeps the same list reference.
     */
    private ArrayList<AvailableMessageData> mDataList = null;
    private AvailableMessageAdapter mAdapter;
    private DBManager mDbManager;
    private Cursor mCursor = null;
    /**
     * mAvailMessageHashSet holds texts loaded from the database, and mAddMessageHashSet holds
     * texts added since the last save; both are used for duplicate checks and are set to null by
     * modifyDatabase.
     */
    private HashSet<String> mAvailMessageHashSet,mAddMessageHashSet = null;
    private Utility mUtilInstance;
    /**
     * Ids of stored messages removed since the last save; it is null while none are pending.
     */
    private ArrayList<Integer> mDeletedMessageId;
    private Toast mToast;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_message_layout);
        mDeletedMessageId = null;
        mToolbar = findViewById(R.id.toolbar_select_message);
        mTickDone = findViewById(R.id.right_tick_done);
        mUtilInstance = Utility.getInstance();
        mDbManager = new DBManager(this);
        // Opened once here and then used by every load and save.
        mDbManager.open();
        mMsgTvLinearLayout = findViewById(R.id.msg_tv_linear_layout);
        mWriteMsgRelativeLayout = findViewById(R.id.write_msg_linear_layout);
        mCurrentMsgEditText = findViewById(R.id.current_message_edittext);
        // The preference text comes first, and copyDBToList replaces it only when it is empty.
        mCurrentMsgEditText.setText(mUtilInstance.getPrefrenceDNDMessage(this));
        mDataList = new ArrayList<AvailableMessageData>();
        mAdapter = new AvailableMessageAdapter(this,mDataList);
        mListView= findViewById(R.id.list_avail_message);
        mListView.setAdapter(mAdapter);
        setListHeight();
        mWriteMsg = findViewById(R.id.write_message_edittext);
        mAddMsg = findViewById(R.id.add_message_iv);
        mAddMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created lazily because modifyDatabase sets it to null after each save.
                if (mAddMessageHashSet == null){
                    mAddMessageHashSet = new HashSet<String>();
                }
                // The trimmed text decides emptiness and duplicates, while the text saved below is
                // the raw field contents.
                String tempAdd = mWriteMsg.getText().toString().trim();
                String toastMsg = "";
                if (tempAdd.equals("")){
                    toastMsg =  getResources().getString(R.string.message_not_empty);
                } else if (mAvailMessageHashSet.contains(tempAdd) || mAddMessageHashSet.contains(tempAdd)){
                    toastMsg = getResources().getString(R.string.already_message_add);
                }
                if (!toastMsg.equals("")){
                    if (mToast != null){
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(SelectMessageActivity.this,toastMsg,Toast.LENGTH_SHORT);
                    mToast.show();
                } else {
                    AvailableMessageData addObject = new AvailableMessageData();
                    // The new item has no database row yet, so its id is -1; the row is inserted
                    // in modifyDatabase.
                    addObject.setId(-1);
                    addObject.setEditable(1);
                    String messageToWrite = mWriteMsg.getText().toString();
                    addObject.setMessage(messageToWrite);
                    mAddMessageHashSet.add(messageToWrite);
                    // A newly added message also becomes the current choice.
                    currentMsgSetText(messageToWrite);
                    mDataList.add(addObject);
                    mWriteMsg.setText("");
                    mAdapter.notifyDataSetChanged();
                }

            }
        });
        mTickDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The result is whatever the edit text holds, which the user may have typed
                // directly.
                intent.putExtra("message",mCurrentMsgEditText.getText().toString());
                    setResult(RESULT_OK,intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so the list shows what onPause last saved.
        loadDBToList();
    }

    @Override
    protected void onPause() {
        // Pending additions and deletions are written whenever the screen leaves the foreground.
        modifyDatabase();
        super.onPause();
    }

    private void loadDBToList() {
        // Load the stored messages on the UI thread's message queue
        Handler handler = new Handler();
        // The Handler uses the creating thread's looper, so the fetch runs later on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mCursor = mDbManager.fetch(DBHelper.TABLE_NAME_MESSAGE);
                copyDBToList();
                mCursor.close();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * An empty cursor leaves the list and mAvailMessageHashSet empty.
     */
    private void copyDBToList() {
        mDataList.clear();
        mAvailMessageHashSet = new HashSet<String>();
        if (mCursor.moveToFirst()){
            do{
                AvailableMessageData objectData = new AvailableMessageData();
                objectData.setId(mCursor.getInt(mCursor.getColumnIndexOrThrow("_id")));
                objectData.setEditable(mCursor.getInt(mCursor.getColumnIndexOrThrow("editable")));
                String message = mCursor.getString(mCursor.getColumnIndexOrThrow("message"));
                objectData.setMessage(message);
                mAvailMessageHashSet.add(message);
                String currentExsitingText = mCurrentMsgEditText.getText().toString();
                // Only the first stored message can fill an empty edit text; after that the field
                // is no longer empty.
                if (currentExsitingText.equals("")){
                    mCurrentMsgEditText.setText(message);
                }
                mDataList.add(objectData);
            }while (mCursor.moveToNext());
        }
    }
    public void deleteAddMessage(String message){
        mAddMessageHashSet.remove(message);
    }
    /**
     * Removing the text lets the same text be added again, and the id is queued for deletion at
     * the next pause.
     */
    public void deleteAvailMessage(String message,int id){
        mAvailMessageHashSet.remove(message);
        if (mDeletedMessageId == null){
            mDeletedMessageId = new ArrayList<Integer>();
        }
        mDeletedMessageId.add(id);
    }
    /**
     * Posting waits for layout, because view heights read as 0 before it.
     */
    private void setListHeight(){
        mWriteMsgRelativeLayout.post(new Runnable() {
            @Override
            public void run() {
                setListHeightPortrait();
            }
        });
    }

    private void setListHeightPortrait(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        int statusBarHeight = 0;
        // Remove Status Bar Height
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        // e.g. 1920 - 72 status - 168 toolbar - 200 current-message row - 160 write row = 1320 px
        // for the list, placed below the current-message row.
        screenHeight = screenHeight - statusBarHeight - mToolbar.getHeight() - mMsgTvLinearLayout.getHeight() - mWriteMsgRelativeLayout.getHeight() ;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth,screenHeight);
        layoutParams.addRule(RelativeLayout.BELOW,mMsgTvLinearLayout.getId());
        mListView.setLayoutParams(layoutParams);
    }
    public void currentMsgSetText(String msgToSet){
        mCurrentMsgEditText.setText(msgToSet);
    }
    /**
     * If the removed text was the current choice, the message at index pos - 1 takes its place;
     * e.g. pos 3 selects mDataList.get(2), so pos must be at least 1.
     */
    public void upDateCurrentMsgTextIfReq(int pos,String msg){
        if (msg.equals(mCurrentMsgEditText.getText().toString())){
            AvailableMessageData data = mDataList.get(pos - 1);
            currentMsgSetText(data.getMessage());
        }
    }
    private void modifyDatabase(){
        if (mDeletedMessageId != null && !mDeletedMessageId.isEmpty()){
            // Deletes from the head one id at a time until the queue is empty.
            while (! mDeletedMessageId.isEmpty()){
                mDbManager.delete(DBHelper.TABLE_NAME_MESSAGE,mDeletedMessageId.get(0));
                mDeletedMessageId.remove(0);
            }
            mDeletedMessageId = null;
        }
        if (mAddMessageHashSet != null && !mAddMessageHashSet.isEmpty()) {
            Calendar mCalendar = Calendar.getInstance();
            for (Iterator<String> i = mAddMessageHashSet.iterator(); i.hasNext(); ) {
                // The Calendar is read once, so every message in this pass is stored with the same
                // millisecond value.
                long timeInMillis = mCalendar.getTimeInMillis();
                String messageToInsert = i.next();
                mDbManager.insert(DBHelper.TABLE_NAME_MESSAGE,messageToInsert,1,timeInMillis);
            }
            mAddMessageHashSet.clear();
            mAddMessageHashSet = null;
        }
        // Both sets are dropped here; the next add and the next load recreate them.
        mAvailMessageHashSet.clear();
        mAvailMessageHashSet = null;
    }

    @Override
    public void onBackPressed() {
        // Back returns the same result as the tick button.
        Intent intent = new Intent();
        intent.putExtra("message",mCurrentMsgEditText.getText().toString());
        setResult(RESULT_OK,intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mDbManager.close();
        super.onDestroy();
    }
}
