package com.developer.shivagra.donotdisturb_dnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DNDActivityTest {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG};

    @Test
    public void firstLaunchAsksPermissionsThenShowsSettings() {
        DNDActivity activity = Robolectric.buildActivity(DNDActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(201, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(View.GONE, activity.findViewById(R.id.dnd_linear_layout).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(201, PERMISSIONS, new int[]{0, 0, 0, 0});

        assertEquals(View.VISIBLE, activity.findViewById(R.id.dnd_linear_layout).getVisibility());
        assertEquals(3, ((android.widget.ListView) activity.findViewById(R.id.list_block_options)).getAdapter().getCount());
        assertTrue(activity.getSharedPreferences("DNDPrefs", 0).getBoolean("DNDPrefsAsked", false));
    }
}
