/*
 * Tests the context-menu entries that set a track as ringtone, notification or alarm sound in the
 * Audio615383 screen. setUp mounts external storage, grants the write permission, binds the player
 * and cache services, and builds the screen. choose() long-presses a row and clicks a menu item by
 * its title, and serviceStart() picks the SetRingtoneService start out of the started-service
 * queue. The first test runs that service and checks the content row and the default sound it
 * sets. The second checks that every refusal path leaves no such start.
 */
package com.brameto.laguboomerangmp3offline;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.telephony.TelephonyManager;
import android.widget.Adapter;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Granted in setUp, then denied partway through refusalsStartNothing.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio615383 activity;

    /** A device with storage and both permissions; the services are bound as Android would. */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // setup() runs the screen through resume, so its recyclerView has laid-out rows before any
        // test long-presses one.
        activity = Robolectric.buildActivity(Audio615383.class).setup().get();
    }

    /** Long-presses a row and picks the context menu entry named by titleResId, if offered. */
    private boolean choose(int position, int titleResId) {
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter entries = shadowOf(menu).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched on their displayed text against the string resource, not on
            // their position in the menu.
            if (activity.getString(titleResId).equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                // Runs what the click posted to the main thread before the caller checks toasts,
                // dialogs or started services.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // False means the menu did not offer that entry, as happens for the ringtone entry once
        // the phone type is none.
        return false;
    }

    /** The next start of SetRingtoneService, or null. */
    private Intent serviceStart() {
        Intent intent;
        // Consumes and skips every other started service, such as the player and cache binds.
        // Returns the first SetRingtoneService start, or null once the queue is empty.
        while (((intent = shadowOf(app).getNextStartedService()) != null)
                && !intent.getComponent().getClassName().endsWith("SetRingtoneService")) {
        }
        return intent;
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        // The four arrays run in parallel: entry i sets sound type i, whose inserted row is
        // expected in folder i with flag i set.
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        for (int i = 0; i < 3; i++) {
            assertTrue(choose(0, entries[i]));
            // The service is run directly with the intent the menu started. The loop then waits up
            // to 500 × 20 ms = 10 s for that type's default sound to appear, since the service
            // sets it after startCommand returns.
            Robolectric.buildService(SetRingtoneService.class, serviceStart()).create().startCommand(0, 1);
            for (int wait = 0; (wait < 500) && (getActualDefaultRingtoneUri(activity, types[i]) == null); wait++) {
                Thread.sleep(20);
            }
            List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
            // Only the newest insert is checked, which is the one this round made.
            ContentValues row = rows.get(rows.size() - 1).getContentValues();
            assertEquals(folders[i], row.getAsString("relative_path"));
            assertTrue(row.getAsBoolean(flags[i]));
            // The file behind the URI now set as default must be as long as the asset
            // sample_1.mp3.
            assertEquals(activity.getAssets().openFd("sample_1.mp3").getLength(), activity.getContentResolver()
                    .openInputStream(getActualDefaultRingtoneUri(activity, types[i])).readAllBytes().length);
        }
        // A track that cannot be copied leaves no entry behind
        ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(1).uri = "missing.mp3";
        assertTrue(choose(1, entries[1]));
        Robolectric.buildService(SetRingtoneService.class, serviceStart()).create().startCommand(0, 1);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Waits up to 10 s for the service to delete the entry it inserted. Exactly one deleted
        // URI is expected across the whole test.
        for (int wait = 0; (wait < 500) && resolver.getDeletedUris().isEmpty(); wait++) {
            Thread.sleep(20);
        }
        assertEquals(1, resolver.getDeletedUris().size());
    }

    @Test
    public void refusalsStartNothing() {
        ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(1).type = AudioItem.Type.LIVE_STREAM;
        // A live-stream row is refused with a toast that names the sound type.
        assertTrue(choose(1, R.string.audio_context_menu_notification_sound));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the refusal toast names the alarm sound.
        assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Storage refused: the system's answer to the request is played here
        shadowOf(app).denyPermissions(STORAGE);
        assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, answered for the request code the screen itself
        // used.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});

        // Write-settings refused on the system's screen
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);

        // Without telephony the ringtone entry is not offered, so choose() returns false.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(0, R.string.audio_context_menu_ringtone));
        // None of the refusals above may have started SetRingtoneService. serviceStart() drains
        // the whole queue to prove it.
        assertNull(serviceStart());
    }
}
