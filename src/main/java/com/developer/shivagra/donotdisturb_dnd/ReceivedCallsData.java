package com.developer.shivagra.donotdisturb_dnd;

/**
 * One row of the "CALLS" table as the received calls list shows it; checked marks a row picked
 * for deletion.
 */
public class ReceivedCallsData {

    private int mId;
    private String mName;
    private String mNumber;
    private String mTime;
    private String mMessage;
    private boolean mChecked;

    void setId(int id) {
        mId = id;
    }

    int getId() {
        return mId;
    }

    void setName(String name) {
        mName = name;
    }

    String getName() {
        return mName;
    }

    void setNumber(String number) {
        mNumber = number;
    }

    String getNumber() {
        return mNumber;
    }

    void setTime(String time) {
        mTime = time;
    }

    String getTime() {
        return mTime;
    }

    void setMessage(String message) {
        mMessage = message;
    }

    String getMessage() {
        return mMessage;
    }

    void setChecked(boolean checked) {
        mChecked = checked;
    }

    boolean isChecked() {
        return mChecked;
    }
}
