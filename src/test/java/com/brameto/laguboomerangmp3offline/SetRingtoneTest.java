package com.brameto.laguboomerangmp3offline;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private Audio615383 activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        activity = Robolectric.buildActivity(Audio615383.class).setup().get();
    }

    /** Long-presses a row and picks the context menu entry named by titleResId, if offered. */
    private boolean choose(int position, int titleResId) {
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter entries = shadowOf(menu).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (activity.getString(titleResId).equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        menu.cancel();
        return false;
    }

    private Intent nextServiceIntent() {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private String toastFor(int messageResId, int typeResId) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getString(messageResId, activity.getString(typeResId));
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        final List<String> reports = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getAction());
            }
        }, filter);
        long length = activity.getAssets().openFd("sample_1.mp3").getLength();
        for (int i = 0; i < 3; i++) {
            assertTrue(choose(0, entries[i]));
            Robolectric.buildService(SetRingtoneService.class, nextServiceIntent()).create().startCommand(0, 1);
            for (int wait = 0; (wait < 500) && (reports.size() <= i); wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(SetRingtoneService.RINGTONE_SET, reports.get(i));
            List<?> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
            ContentValues row = ((ShadowContentResolver.InsertStatement) inserts.get(inserts.size() - 1)).getContentValues();
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(row.getAsBoolean(flags[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            assertEquals(length, activity.getContentResolver().openInputStream(uri).readAllBytes().length);
        }
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRingtoneWithoutRadio() {
        ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(1).type = AudioItem.Type.LIVE_STREAM;
        assertTrue(choose(1, R.string.audio_context_menu_notification_sound));
        assertEquals(toastFor(R.string.unable_to_set_live_stream, R.string.notification_sound), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(0, R.string.audio_context_menu_ringtone));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
        assertEquals(toastFor(R.string.unable_to_set_no_external_storage, R.string.alarm_sound), ShadowToast.getTextOfLatestToast());
        assertNull(nextServiceIntent());
    }

    @Test
    public void refusedPermissionsStartNothing() {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertNull(nextServiceIntent());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextServiceIntent());
    }
}
