package com.developer.shivagra.donotdisturb_dnd;

/**
 * One row of the "MESSAGE" table as the message chooser shows it; id -1 marks a message added
 * since the last save, and editable 0 a built-in one.
 */
public class AvailableMessageData {

    private int mId;
    private int mEditable;
    private String mMessage;

    void setId(int id) {
        mId = id;
    }

    int getId() {
        return mId;
    }

    void setEditable(int editable) {
        mEditable = editable;
    }

    int getEditable() {
        return mEditable;
    }

    void setMessage(String message) {
        mMessage = message;
    }

    String getMessage() {
        return mMessage;
    }
}
