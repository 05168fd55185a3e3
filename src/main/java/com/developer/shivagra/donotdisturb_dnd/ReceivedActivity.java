/*
 * Shows the calls stored in the calls table, with multi-select delete and a clear-all menu action.
 * The table is copied into mDataList, which the adapter shares, on every onResume and after
 * clear-all, always from a posted Runnable. Selection mode is tracked by mDeleteViewChecked, while
 * the adapter holds the selected positions; the delete button removes them from the database and
 * the list, and Back leaves the mode without deleting. Configuration changes are handled here by
 * re-inflating the layout and rewiring views. Window size and delete-button height are exposed so
 * the adapter can size the list.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class ReceivedActivity extends AppCompatActivity
{
    private DBManager mDbManager;
    /**
     * Cursor over the calls table; it is closed before each refetch and in onDestroy.
     */
    private Cursor mCursor = null;
    private ArrayList<ReceivedCallsData> mDataList = null;
    private ListView mListView;
    private ReceivedAdapter mAdapter;
    private Button mDeleteButton;
    private LinearLayout mLinearLayout;
    /**
     * True while rows are being selected for deletion; it decides what Back does and whether the
     * delete button reappears after rotation.
     */
    private boolean mDeleteViewChecked;

    /**
     * Screen pixel size, re-read each time setView runs, so it follows rotation.
     */
    private int mWidth;
    private int mHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.received_activity);

        // The database is opened once here and closed in onDestroy.
        mDbManager = new DBManager(this);
        mDbManager.open();

        mDataList = new ArrayList<>();
        // The adapter holds this same list, so clearing or filling mDataList changes what it shows
        // after notifyDataSetChanged.
        mAdapter = new ReceivedAdapter(this, mDataList);

        setView();
        // Opening this screen clears every notification posted by the app, including missed-call
        // alerts.
        cancelNotification();
    }

    private void setView()
    {
        mLinearLayout = findViewById(R.id.received_linear_layout);
        mListView = findViewById(R.id.list_show_calls);

        mListView.setEmptyView(findViewById(R.id.empty));

        mDeleteButton = findViewById(R.id.received_delete);
        mDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is hidden first, so getHeightDeleteButton already returns 0 when the
                // list height is recalculated.
                setDeleteButtonVisibility(View.GONE);
                mAdapter.changeListHeight();

                ArrayList<Integer> list = mAdapter.getDeletedPositionList();
                // Remove from the highest position down so earlier indices stay valid
                Collections.sort(list, Collections.reverseOrder());

                // Example: selected positions [1, 4] become [4, 1]; removing 4 first leaves
                // position 1 pointing at the same row.
                for(int i = 0; i < list.size(); i++)
                {
                    int position = list.get(i);
                    ReceivedCallsData data = mDataList.get(position);
                    // The database row is deleted by its stored id, then the object is removed
                    // from the list.
                    mDbManager.delete(DBHelper.TABLE_NAME_CALLS,data.getId());
                    mDataList.remove(data);
                }

                list.clear();
                setDeleteViewChecked(false);
                mAdapter.notifyDataSetChanged();

                // An empty list centres the empty view; otherwise rows are aligned from the
                // top-left.
                if(mAdapter.getCount() == 0)
                    mLinearLayout.setGravity(Gravity.CENTER);
                else
                    mLinearLayout.setGravity(Gravity.START | Gravity.TOP);
            }
        });

        mListView.setAdapter(mAdapter);

        // Fresh metrics for the current orientation, read by getWindowWidth and getWindowHeight.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        mHeight = metrics.heightPixels;
        mWidth = metrics.widthPixels;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        mAdapter.cancelToast();
        // Re-inflating replaces every view, so setView must rebind all fields; the adapter and its
        // list survive, so the rows stay without a reload.
        setContentView(R.layout.received_activity);
        setView();
        if(isDeleteViewChecked())
        {
            setDeleteButtonVisibility(View.VISIBLE);
        }

        // Posting delays the height change until the new views are attached, so sizes are read
        // from the new layout.
        mDeleteButton.post(new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.changeListHeight();
            }
        });

        if(mAdapter.getCount() == 0)
            mLinearLayout.setGravity(Gravity.CENTER);
        else
            mLinearLayout.setGravity(Gravity.START | Gravity.TOP);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The list is reloaded on every resume, so calls recorded while the screen was away
        // appear.
        loadDBToList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.received_menu_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.clear_log)
        {
            mDbManager.deleteAll(DBHelper.TABLE_NAME_CALLS);
            // The cursor still holds the old rows, so it is refetched in notifyAdapter after the
            // clear.
            notifyAdapter();
        }

        return true;
    }

    private void notifyAdapter()
    {
        // A Handler made on the main thread posts to its queue, so the reload runs after the
        // current callback returns.
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The previous cursor is closed before it is replaced, so only one stays open.
                if(mCursor != null)
                    mCursor.close();
                mCursor = mDbManager.fetch(DBHelper.TABLE_NAME_CALLS);
                copyDBToList();
                mAdapter.notifyDataSetChanged();
                if(mAdapter.getCount() == 0)
                    mLinearLayout.setGravity(Gravity.CENTER);
                else
                    mLinearLayout.setGravity(Gravity.START | Gravity.TOP);
            }
        });
    }

    private void loadDBToList()
    {
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(mCursor != null)
                    mCursor.close();
                mCursor = mDbManager.fetch(DBHelper.TABLE_NAME_CALLS);
                copyDBToList();

                mAdapter.notifyDataSetChanged();
                if(mAdapter.getCount() == 0)
                    mLinearLayout.setGravity(Gravity.CENTER);
                else
                    mLinearLayout.setGravity(Gravity.START | Gravity.TOP);
            }
        });
    }

    /**
     * Needs mCursor already fetched; columns are looked up by name, and getColumnIndexOrThrow
     * throws if one is missing. An empty cursor fails moveToFirst and leaves the list empty.
     */
    private void copyDBToList()
    {
        mDataList.clear();
        if (mCursor.moveToFirst()) {
            do {
                ReceivedCallsData data = new ReceivedCallsData();
                data.setId(mCursor.getInt(mCursor.getColumnIndexOrThrow("_id")));
                data.setName(mCursor.getString(mCursor.getColumnIndexOrThrow("name")));
                data.setNumber(mCursor.getString(mCursor.getColumnIndexOrThrow("number")));
                data.setTime(mCursor.getString(mCursor.getColumnIndexOrThrow("time")));
                data.setMessage(mCursor.getString(mCursor.getColumnIndexOrThrow("message")));

                mDataList.add(data);

            } while (mCursor.moveToNext());
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cursor and database are closed here, and references are dropped, so no method that uses
        // them may run after this.
        if(mCursor != null)
            mCursor.close();
        mCursor = null;

        if(mDbManager != null)
            mDbManager.close();
        mDbManager = null;

        mAdapter = null;
        mListView = null;
        mLinearLayout = null;
        mDeleteButton = null;

        if(mDataList != null)
            mDataList.clear();
        mDataList = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // In selection mode, Back unchecks the selected rows and clears the positions without
        // deleting anything; otherwise the activity closes as normal.
        if(isDeleteViewChecked())
        {
            setDeleteButtonVisibility(View.GONE);
            mAdapter.changeListHeight();

            ArrayList<Integer> list = mAdapter.getDeletedPositionList();

            for(int i = 0; i < list.size(); i++)
            {
                int position = list.get(i);
                mDataList.get(position).setChecked(false);
            }

            list.clear();
            setDeleteViewChecked(false);
            mAdapter.notifyDataSetChanged();
        }
        else
            super.onBackPressed();
    }

    public int getWindowWidth()
    {
        return mWidth;
    }

    public int getWindowHeight()
    {
        return mHeight;
    }

    /**
     * Returns 0 for a hidden button, so height calculations reserve no space for it. A visible
     * button is measured here, since one just shown has not been laid out yet.
     */
    public int getHeightDeleteButton()
    {
        if(mDeleteButton.getVisibility() == View.VISIBLE)
        {
            // The exact screen width and unspecified height measure the button's natural height,
            // even before layout.
            mDeleteButton.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            return mDeleteButton.getMeasuredHeight();
        }
        else
            return 0;
    }

    public void setDeleteButtonVisibility(int visibility)
    {
        mDeleteButton.setVisibility(visibility);
    }

    public void setListLayoutParams(int width, int height)
    {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, height);
        mListView.setLayoutParams(param);
    }

    public void setDeleteViewChecked(boolean isDeleteViewChecked)
    {
        mDeleteViewChecked = isDeleteViewChecked;
    }

    public boolean isDeleteViewChecked()
    {
        return mDeleteViewChecked;
    }

    private void cancelNotification()
    {
        final NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes all of this app's notifications, not just one id.
        notificationManager.cancelAll();
    }
}
