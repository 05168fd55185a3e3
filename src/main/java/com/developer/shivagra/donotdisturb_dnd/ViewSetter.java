/*
 * Drives the DND settings screen of an Activity: a DND switch, a list of block options, an SMS
 * switch, a SIM picker, a message picker and a Done button. The constructor loads saved values
 * from Utility preferences into plain fields and touches no views. setView must run next to find
 * the views, apply those fields and attach listeners that keep fields and enabled states in step.
 * Done writes the fields back through Utility, changes the ringer mode and starts or stops
 * PhoneCallService, with dialogs when silent-mode or notification access is missing. onDestroy
 * drops the view references.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewSetter {

    /**
     * Field state behind the DND switch, read by Done and saved to preferences; reset to false
     * whenever the permission check fails.
     */
    private boolean mDNDSwitchIsChecked = false;
    private boolean mSMSSwitchIsChecked = false;

    // index of the selected block option
    private int mOptionClicked = 0;
    /**
     * Zero-based index into the SIM option list, or -1 when no SIM has been picked; set from
     * preferences and from setSimSelectText.
     */
    private int mSelectedSimNumber = -1;
    /**
     * Number of active subscriptions found by addSimOptions; decides whether the SIM row is shown
     * and how Done picks the SIM index.
     */
    private int mNumberOfSims;
    private Button mDone;
    private Switch mDndSwitch;
    private Switch mSMSSwitch;
    private Utility mUtilInstance;

    private ListView mListBlock;
    private ImageView mSimDropDown;
    private ImageView mSelectMessageDropDown;
    private TextView mSelectSimTextView;
    private LinearLayout mLinerarLayoutSpinner;
    private BlockOptionsListAdapter mBlockAdapter;
    /**
     * Set just before the silent-permission dialog opens from Done, so that dismissing the dialog
     * shows a toast that DND is on without silencing; cleared by Allow and by the dismiss
     * listener.
     */
    private boolean showToastMessageOnDismissDialog = false;
    /**
     * Built on the first SIM drop-down click and then reused, so menu items are added only once.
     */
    private PopupMenu mPopupMenu;


    /**
     * Only stores the saved values in fields; setView must follow to apply them to the screen.
     */
    ViewSetter(Activity context) {
        mUtilInstance = Utility.getInstance();
        setDNDSwitchChecked(mUtilInstance.isPrefrenceDNDCheck(context));
        setSelectedOption(mUtilInstance.getPrefrenceDNDOption(context));
        setSMSSwitchChecked(mUtilInstance.isPrefrenceSMSCheck(context));
        setSelectedSimOption(mUtilInstance.getPrefrenceDNDSimNumber(context));
    }

    /**
     * Finds views by id, so the Activity's current layout must contain all these ids. The DND
     * listener uses mBlockAdapter, mListBlock and mSMSSwitch, which are assigned further down; the
     * setChecked calls made before each listener is attached do not fire it.
     */
    void setView(final Activity context) {
        LinearLayout linearLayout = context.findViewById(R.id.dnd_linear_layout);
        linearLayout.setVisibility(View.VISIBLE);

        mDndSwitch = context.findViewById(R.id.dnd_switch);
        // Without permission the saved states are ignored and both reset to false, so the screen
        // opens with everything off.
        if (mUtilInstance.checkPermission(context)) {
            mDndSwitch.setChecked(mDNDSwitchIsChecked);
        } else {
            mDNDSwitchIsChecked = false;
            mSMSSwitchIsChecked = false;
            mDndSwitch.setChecked(mDNDSwitchIsChecked);
        }

        mDndSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // Permission is checked again on each toggle; if it is missing,
                        // disableAllViews clears both fields and shows a dialog with
                        // showAllowButton false.
                        if (mUtilInstance.checkPermission(context)) {

                            mDNDSwitchIsChecked = isChecked;

                            //enable radio button
                            mBlockAdapter.setRadioButtonEnable(mDNDSwitchIsChecked);

                            //enable listBlock entry
                            mListBlock.setEnabled(mDNDSwitchIsChecked);
                            // Redraws the rows so their radio buttons pick up the new enabled
                            // state.
                            mBlockAdapter.notifyDataSetChanged();

                        } else {
                            disableAllViews(context);
                        }

                        // turning dnd off also switches sms off
                        if (!mDNDSwitchIsChecked) {
                            mSMSSwitchIsChecked = false;
                            // If the SMS switch was on, this fires its listener, which keeps the
                            // field false and disables the message drop-down.
                            mSMSSwitch.setChecked(mSMSSwitchIsChecked);
                        }
                    }
                });

        List<String> blockOptions = addBlockOptions(context);
        mLinerarLayoutSpinner = context.findViewById(R.id.sms_spinner_linear_layout);
        // The adapter starts with the saved option index and with its radio buttons enabled only
        // while DND is on.
        mBlockAdapter = new BlockOptionsListAdapter(context, blockOptions);
        mBlockAdapter.setRadioButtonEnable(mDNDSwitchIsChecked);
        mBlockAdapter.setSelectedOption(mOptionClicked);

        mListBlock = context.findViewById(R.id.list_block_options);
        mListBlock.setAdapter(mBlockAdapter);
        mListBlock.setOnItemClickListener(mBlockAdapter);
        mListBlock.setEnabled(mDNDSwitchIsChecked);
        // Sets the list height to the summed height of all rows so that every option is laid out.
        setListViewHeightBasedOnChildren(mListBlock);

        mSMSSwitch = context.findViewById(R.id.sms_switch);
        mSMSSwitch.setChecked(mSMSSwitchIsChecked);
        mSMSSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // don't allow to enable switch is dnd is off
                        if (mDNDSwitchIsChecked)
                            mSMSSwitchIsChecked = isChecked;

                        // Writing the field back reverts the switch when DND is off, so SMS can
                        // only be on together with DND.
                        mSMSSwitch.setChecked(mSMSSwitchIsChecked);

                        // if second view is not visible and only one sim in that case do not enable mSimDropDown
                        if (mLinerarLayoutSpinner.getVisibility() != View.GONE) {
                            // mSimDropDown is assigned only when there are two or more SIMs;
                            // otherwise the spinner row is GONE and this block is skipped.
                            mSimDropDown.setEnabled(mDNDSwitchIsChecked);
                            mSimDropDown.setEnabled(mSMSSwitchIsChecked);
                        }
                        mSelectMessageDropDown.setEnabled(mSMSSwitchIsChecked);
                    }
                });
        final List<String> simOptions = addSimOptions(context);

        // addSimOptions returns an empty list when READ_PHONE_STATE is not granted or no
        // subscription is listed, which gives 0 here.
        if (simOptions != null)
            mNumberOfSims = simOptions.size();
        else mNumberOfSims = 0;
        // The picker is shown only for two or more SIMs; with one SIM, Done uses index 0, and with
        // none, the row is hidden.
        if (mNumberOfSims > 1) {
            mSelectSimTextView = context.findViewById(R.id.sim_text_view);
            // The saved index selects the label directly; for example a saved 1 with two SIMs
            // shows " SIM 2 (carrier)".
            if (-1 != mSelectedSimNumber) {
                mSelectSimTextView.setText(simOptions.get(mSelectedSimNumber));
            }

            mSimDropDown = context.findViewById(R.id.sim_drop_down);
            mSimDropDown.setEnabled(mSMSSwitchIsChecked);

            mSimDropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int size = simOptions.size();
                    // Items come from simOptions as captured when setView ran.
                    if (mPopupMenu == null) {
                        mPopupMenu = new PopupMenu(context, view);
                        for (int i = 0; i < size; i++) {
                            mPopupMenu.getMenu().add(simOptions.get(i));
                        }
                    }
                    mPopupMenu.show();

                    // A picked title goes to setSimSelectText, which reads the SIM number out of
                    // the label text.
                    mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            setSimSelectText(item.getTitle().toString());
                            return true;
                        }
                    });

                }

            });
        } else {
            // hide view of spinner
            mLinerarLayoutSpinner.setVisibility(View.GONE);
        }

        mSelectMessageDropDown = context.findViewById(R.id.select_message_drop_down);
        mSelectMessageDropDown.setEnabled(mSMSSwitchIsChecked);
        mSelectMessageDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SelectMessageActivity.class);
                context.startActivityForResult(intent, Utility.SELECT_MESSAGE_ACTIVITY_REQUEST_CODE);
            }
        });
        mDone = context.findViewById(R.id.dnd_done);

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is fetched only while SMS is on, and the cast requires the context
                // to be a DNDActivity.
                String messsageToSend = mSMSSwitchIsChecked ? ((DNDActivity) context).getMessageToSend() : "";

                int simNumber = -1;

                // One SIM is always index 0; two or more use the picked index, which may still be
                // -1.
                switch (mNumberOfSims) {
                    case 1:
                        simNumber = 0;
                        break;

                    default:
                        simNumber = getSelectedSimOption();
                        break;

                    case 0:
                        simNumber = -1;
                        break;
                }

                // Preferences are still saved with -1 after the toast; the warning does not stop
                // the save. It is shown only while SMS is on, since otherwise no SMS is sent anyway.
                if (simNumber == -1 && mSMSSwitchIsChecked) {
                    Toast.makeText(context, context.getResources().getString(R.string.sim_not_selected_message), Toast.LENGTH_SHORT).show();
                }
                // All five values are saved even when simNumber is -1.
                mUtilInstance.setSharedPrefs(mDNDSwitchIsChecked,
                        mOptionClicked, mSMSSwitchIsChecked,
                        messsageToSend, simNumber, context);

                Intent serviceIntent;

                if (mDNDSwitchIsChecked) {
                    // if permission is not given already then do not show toast
                    if (mUtilInstance.checkSilentPermission(context)) {
                        mUtilInstance.silentPhone(context, AudioManager.RINGER_MODE_SILENT);
                        Toast.makeText(context, context.getResources().getString(R.string.dnd_activate), Toast.LENGTH_SHORT).show();
                    } else {
                        Resources resources = context.getResources();
                        //Only if silent permission is not granted show toast message
                        showToastMessageOnDismissDialog = true;
                        // The dialog shows both buttons; Allow opens DND access settings, while
                        // Cancel lets the dismiss listener show the pending toast.
                        showAlertDialog(context, resources.getString(R.string.allow_permission), resources.getString(R.string.allow_permission_silent_message), true);
                    }

                    // start service only if not running already
                    if (!mUtilInstance.isMyServiceRunning(context, PhoneCallService.class)) {

                        serviceIntent = new Intent(context.getBaseContext(), PhoneCallService.class);
                        // newer versions need a notification channel and a foreground service
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                            context.startService(serviceIntent);
                        } else {

                            // The channel is created before it is checked and before
                            // startForegroundService uses it.
                            mUtilInstance.createNotificationChannel(context);

                            boolean isChannelEnable = mUtilInstance.isNotificationChannelEnabled(context);
                            if (!isChannelEnable) {
                                Resources resources = context.getResources();
                                // The dialog does not block: the service is started on the next
                                // line whether or not the user enables notifications.
                                showAlertDialogNotification(context, resources.getString(R.string.enable_notification), resources.getString(R.string.enable_notification_message), true);
                            }
                            context.startForegroundService(serviceIntent);
                        }
                    }
                } else {

                    // stop service if it is running
                    if (mUtilInstance.isMyServiceRunning(context, PhoneCallService.class)) {
                        serviceIntent = new Intent(context.getBaseContext(), PhoneCallService.class);
                        context.stopService(serviceIntent);
                    }
                    // The ringer is restored to normal only with silent-mode access; the
                    // deactivation toast shows either way.
                    if (mUtilInstance.checkSilentPermission(context))
                        mUtilInstance.silentPhone(context, AudioManager.RINGER_MODE_NORMAL);
                    Toast.makeText(context, context.getResources().getString(R.string.dnd_deactivate), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Asks the adapter for every row, passing the previous row as the view to reuse, measures each
     * one with unspecified mode, sums the heights and adds one divider per gap. For example, three
     * rows of 48 px with a 2 px divider give 144 + 2 × 2 = 148. With no adapter the list is left
     * unchanged.
     */
    private static void setListViewHeightBasedOnChildren(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        View view = null;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Reusing the previous view means each row is bound and measured in turn on the same
            // view object where the adapter reuses it.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();

        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    void setDNDSwitchChecked(boolean isDNDCheckd) {
        mDNDSwitchIsChecked = isDNDCheckd;
    }

    boolean isDNDSwitchChecked() {
        return mDNDSwitchIsChecked;
    }

    void setSelectedOption(int order) {
        mOptionClicked = order;
    }

    int getSelectedOption() {
        return mOptionClicked;
    }

    void setSMSSwitchChecked(boolean isSMSCheck) {
        mSMSSwitchIsChecked = isSMSCheck;
    }

    boolean isSMSSwitchIsChecked() {
        return mSMSSwitchIsChecked;
    }

    /**
     * Expects a zero-based index or -1 for none; setSimSelectText converts the one-based menu
     * number before calling this.
     */
    void setSelectedSimOption(int order) {
        mSelectedSimNumber = order;
    }

    int getSelectedSimOption() {
        return mSelectedSimNumber;
    }

    /**
     * Inflates custom_dialog; the buttons are made visible only when showAllowButton is true.
     * Allow opens DND access settings with DO_NOT_DISTURB_ACCESS_CODE so that the Activity gets a
     * result. The dismiss listener reads and clears showToastMessageOnDismissDialog.
     */
    void showAlertDialog(final Activity context, String title, String message, boolean showAllowButton) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
        TextView titleTextView = dialogLayout.findViewById(R.id.alert_title);
        TextView messageTextView = dialogLayout.findViewById(R.id.alert_message);
        final Button allow = dialogLayout.findViewById(R.id.positive);
        Button cancel = dialogLayout.findViewById(R.id.negative);

        titleTextView.setText(title);
        messageTextView.setText(message);
        builder.setView(dialogLayout);
        if (showAllowButton) {
            allow.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
        }

        final AlertDialog dialog = builder.create();
        // The animation style is set on the window before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The flag is consumed on the first dismiss, so the toast appears at most once for
                // each time Done sets it.
                if (showToastMessageOnDismissDialog)
                    Toast.makeText(context, context.getResources().getString(R.string.dnd_activate_no_silent), Toast.LENGTH_SHORT).show();
                showToastMessageOnDismissDialog = false;
            }
        });

        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before dismiss, because dismiss runs the listener, and leaving for
                // settings should not show the not-silenced toast.
                showToastMessageOnDismissDialog = false;
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                context.startActivityForResult(intent, Utility.DO_NOT_DISTURB_ACCESS_CODE);
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss listener shows the toast, once, and clears the flag.
                dialog.dismiss();
            }
        });
    }


    /**
     * Same layout as showAlertDialog but Allow opens this app's notification settings; the
     * not-silenced toast belongs to the permission dialog alone.
     */
    void showAlertDialogNotification(final Activity context, String title, String message, boolean showAllowButton) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
        TextView titleTextView = dialogLayout.findViewById(R.id.alert_title);
        TextView messageTextView = dialogLayout.findViewById(R.id.alert_message);
        final Button allow = dialogLayout.findViewById(R.id.positive);
        Button cancel = dialogLayout.findViewById(R.id.negative);

        titleTextView.setText(title);
        messageTextView.setText(message);
        builder.setView(dialogLayout);
        if (showAllowButton) {
            allow.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
        }

        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();

        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's own notification settings through EXTRA_APP_PACKAGE; no result
                // is requested.
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The fields are cleared before the switch is reverted; the calling DND listener then sees the
     * field false and turns the SMS switch off as well.
     */
    private void disableAllViews(Activity context) {
        Resources resources = context.getResources();

        mDNDSwitchIsChecked = false;
        mSMSSwitchIsChecked = false;

        showAlertDialog(context, resources.getString(R.string.allow_permission), resources.getString(R.string.allow_permission_message), false);

        mDndSwitch.setChecked(mDNDSwitchIsChecked);
    }

    /**
     * Copies the resource array into a mutable list; the position of each entry is the option
     * index the adapter selects.
     */
    private List<String> addBlockOptions(Activity context) {
        String[] optionList = context.getResources().getStringArray(R.array.block_options_list);
        return new ArrayList<String>(Arrays.asList(optionList));
    }

    /**
     * Builds one label per active subscription, such as " SIM 1 (carrier)", numbered from 1.
     * Without READ_PHONE_STATE it returns an empty list. The label format matters because
     * setSimSelectText parses the number back out of it.
     */
    private List<String> addSimOptions(Activity context) {
        List<String> arrayList = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        if (packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            int simCount;
            SubscriptionManager subscriptionManager = null;

            // API levels 22 to 27 use SubscriptionManager.from, and every other level uses
            // getSystemService; the P case and the default case do the same thing.
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.O_MR1:
                case Build.VERSION_CODES.O:
                case Build.VERSION_CODES.N_MR1:
                case Build.VERSION_CODES.N:
                case Build.VERSION_CODES.M:
                case Build.VERSION_CODES.LOLLIPOP_MR1:
                    subscriptionManager = SubscriptionManager.from(context);
                    break;
                case Build.VERSION_CODES.P:
                    subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    break;
                default:
                    subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    break;
            }

            List<SubscriptionInfo> subscriptionInfoList = null;
            if (subscriptionManager != null) {
                // The active list can be null, which leaves the result empty.
                subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            }

            if (subscriptionInfoList != null) {
                simCount = subscriptionInfoList.size();
                for (int simId = 0; simId < simCount; simId++) {
                    SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(simId);
                    arrayList.add(" SIM " + (simId + 1) + " (" + subscriptionInfo.getCarrierName() + ")");
                }
            }

        }
        return arrayList;
    }

    private void setSimSelectText(String message) {
        mSelectSimTextView.setText(message);
        // For " SIM 2 (carrier)", trim and split on spaces give ["SIM", "2", "(carrier)"], so the
        // number is 2 and the stored index is 1; a carrier name with spaces does not affect token
        // 1.
        int simNumber = Integer.parseInt(message.trim().split(" ")[1]);
        // menu titles count sims from 1, the stored index starts from 0
        setSelectedSimOption(simNumber - 1);
    }

    /**
     * setView must run again before this object works with views, because every field it relies on
     * here becomes null.
     */
    void onDestroy() {
        mListBlock = null;
        mSimDropDown = null;
        mSelectMessageDropDown = null;
        mBlockAdapter = null;
        mSelectSimTextView = null;
        mUtilInstance = null;
        mDndSwitch = null;
        mSMSSwitch = null;
        mLinerarLayoutSpinner = null;
        mDone = null;
        mPopupMenu = null;
    }
}
