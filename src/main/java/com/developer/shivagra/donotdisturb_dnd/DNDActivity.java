/*
 * Main settings screen, which builds its view only after the runtime permission prompt has been
 * answered and keeps the SMS text to send. onCreate hands the activity to Utility.setPermissions
 * and checks the PREFASK flag in shared preferences. Until that flag is true there is no
 * ViewSetter, and onRequestPermissionsResult sets the flag and creates one. Switch states, block
 * choice, SIM choice and message go into the bundle in onSaveInstanceState and are put back on the
 * new ViewSetter in onCreate before setView runs. onActivityResult handles returns from the
 * silent-mode permission screen and the message editor.
 */
package com.developer.shivagra.donotdisturb_dnd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class DNDActivity extends AppCompatActivity
{
    /**
     * Shared Utility singleton, fetched in onCreate and cleared in onDestroy; every permission and
     * silent-mode check goes through it.
     */
    public Utility mUtilInstance;
    /**
     * Null until the permission prompt has been answered, so every use is guarded or creates one
     * on demand.
     */
    ViewSetter viewSetter;
    /**
     * SMS text to send. It starts from the saved message, is replaced by the editor result for
     * request code 301 and carried across recreation under the "SMS" bundle key.
     */
    String mMessageToSend = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mUtilInstance = Utility.getInstance();
        mUtilInstance.setPermissions(this);
        // The saved message is read only if non-null, so otherwise mMessageToSend keeps its
        // empty-string default.
        if (mUtilInstance.getPrefrenceDNDMessage(this) != null)
            mMessageToSend = mUtilInstance.getPrefrenceDNDMessage(this);

        SharedPreferences pref = getSharedPreferences(Utility.PREFS, MODE_PRIVATE);
        boolean isPermissionAsked = pref.getBoolean(Utility.PREFASK, false);
        // PREFASK is false on first launch, so no view is built here; onRequestPermissionsResult
        // writes true and builds it once the user answers.
        if(isPermissionAsked)
        {
            viewSetter = new ViewSetter(this);

            // Values go onto the ViewSetter before setView, and the keys must match the ones
            // written in onSaveInstanceState.
            if (savedInstanceState != null)
            {
                viewSetter.setDNDSwitchChecked(savedInstanceState.getBoolean("DNDCheck"));
                viewSetter.setSelectedOption(savedInstanceState.getInt("DNDBlockChoice"));

                viewSetter.setSMSSwitchChecked(savedInstanceState.getBoolean("SMSCheck"));
                viewSetter.setSelectedSimOption(savedInstanceState.getInt("SIMNumber"));

                mMessageToSend = savedInstanceState.getString("SMS");
            }

            viewSetter.setView(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // On API 23 and above, grant results are not read; checkPermission re-queries the live
        // state after the multi-permission request returns.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if(requestCode == Utility.ASK_MULTIPLE_PERMISSION_REQUEST_CODE)
            {
                SharedPreferences pref = getSharedPreferences(Utility.PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(Utility.PREFASK, true);
                // commit writes synchronously, so a recreation right after this already finds
                // PREFASK set to true.
                editor.commit();

                if(!mUtilInstance.checkPermission(this))
                {
                    Toast.makeText(this,getResources().getString(R.string.permission_denied_string),Toast.LENGTH_LONG).show();
                }

                // A view already built in onCreate is kept; one is created only when the prompt
                // answer arrives before any view exists.
                if(viewSetter == null)
                {
                    viewSetter = new ViewSetter(this);
                    viewSetter.setView(this);
                }
            }
        }
        else
        {
            // Older API path: the code is matched against each code from getPermissionsRequest,
            // only the first grant result is checked, and an empty result array shows no toast.
            int[] requestCodes = mUtilInstance.getPermissionsRequest();
            for (int i = 0; i < requestCodes.length; i++)
            {
                if (requestCode == requestCodes[i])
                {
                    if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        Toast.makeText(this,getResources().getString(R.string.permission_denied_string),Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Unlike the branch above, the flag is set here for any request code, not only for a
            // matched one.
            SharedPreferences pref = getSharedPreferences(Utility.PREFS, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(Utility.PREFASK, true);
            editor.commit();

            if(viewSetter == null)
            {
                viewSetter = new ViewSetter(this);
                viewSetter.setView(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no view exists, so the restore in onCreate then finds none of
        // these keys.
        if(viewSetter != null)
        {
            outState.putBoolean("DNDCheck", viewSetter.isDNDSwitchChecked());
            outState.putInt("DNDBlockChoice", viewSetter.getSelectedOption());

            outState.putBoolean("SMSCheck", viewSetter.isSMSSwitchIsChecked());
            outState.putInt("SIMNumber", viewSetter.getSelectedSimOption());

            outState.putString("SMS", mMessageToSend);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dnd_menu_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.rate_us:
                // Opens this app's store page, falling back to a toast.
                launchMarket();
                break;

            case R.id.about:
            {
                // Before the permission prompt is answered there is no viewSetter, so a new one
                // shows the dialog.
                (viewSetter != null ? viewSetter : new ViewSetter(this)).showAlertDialog(this, getResources().getString(R.string.dnd_about),
                        "Do Not Disturb(DND) app help users to silent incoming calls/messages when they are busy according to their preference selected and send a customized SMS to the caller.\n\n" +
                                "Have you ever got disturbed when you are busy and an unwanted call reached your mobile? This app is indented to avoid such problem. \n" +
                                "This application helps you to avoid calls and send a customised SMS in your busiest hours. At the same time notify the caller that you are busy and can not interact with them at that point of time. \n" +
                                "Once the app is activated, user don't have to manually reject the call or send them messages to inform that you are busy. Do Not Disturb app will do that for you automatically. \n" +
                                "So, what are you waiting for.... Download this app to prevent people from disturbing you when you are busy.\n\n\n" +
                                "Features of Do Not Disturb:\n" +
                                "1. Reject Calls when you are busy, according to your preference selected and not get Disturbed.\n" +
                                "2. Set a customised message which gets sent automatically when the call is rejected.\n" +
                                "3. Select which SIM to be used when sending SMS.\n" +
                                "4. Allows you to select whether or not to send SMS. If no message no SMS send.\n" +
                                "5. Get the notification of received calls when DND was activated.\n"+
                                "5. Check the list of received calls when the DND was activated.",
                        false);
            }

                break;

            // Opens the list of calls recorded while DND was on.
            case R.id.received_call:
                Intent receivedActivity = new Intent(this, ReceivedActivity.class);
                startActivity(receivedActivity);
                break;
        }
        return true;
    }

    private void launchMarket()
    {
        // The market scheme is handled only by an installed store app; with none, startActivity
        // throws ActivityNotFoundException, which the catch turns into a toast.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(myAppLinkToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, getResources().getString(R.string.not_find_app), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes come from Utility and must match the ones used when the screens were
        // started.
        switch (requestCode)
        {
            // Returned from the silent-mode permission screen
            case Utility.DO_NOT_DISTURB_ACCESS_CODE:
            {
                // resultCode is not read for this screen; the permission is re-checked directly to
                // decide whether the ringer can be silenced.
                if (mUtilInstance.checkSilentPermission(this))
                {
                    // With access granted, the ringer is switched to silent right away and the
                    // activation toast is shown.
                    mUtilInstance.silentPhone(this, AudioManager.RINGER_MODE_SILENT);

                    Toast.makeText(this, getResources().getString(R.string.dnd_activate), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(this, getResources().getString(R.string.dnd_activate_no_silent), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Returned from the SMS message editor
            case Utility.SELECT_MESSAGE_ACTIVITY_REQUEST_CODE:
            {
                // data is read only on RESULT_OK; its "message" extra replaces the text, so
                // cancelling the editor keeps the previous message.
                if (resultCode == RESULT_OK)
                    mMessageToSend = data.getStringExtra("message");
            }
            break;
        }
    }

    /**
     * Package-private accessor, so other classes in this package read the current text, including
     * edits not yet saved to preferences.
     */
    String getMessageToSend()
    {
        return mMessageToSend;
    }

    @Override
    protected void onDestroy()
    {
        // The ViewSetter is given its own cleanup before the reference is dropped.
        if(viewSetter != null)
            viewSetter.onDestroy();
        viewSetter = null;
        mUtilInstance = null;
        super.onDestroy();
    }
}
