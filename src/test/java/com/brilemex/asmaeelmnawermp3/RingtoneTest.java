/*
 * Checks setting a track as ringtone, notification or alarm sound from the track context menu,
 * where group 1, 2 or 3 picks the sound type and the index picks the track. The screen refuses
 * some cases with a toast and asks for storage or write-settings permission through dialogs before
 * it starts the service. The service's work runs at the next pump. Tests read its effects from the
 * inserts the content resolver records, from the default sound URIs in RingtoneManager and from
 * broadcasts named with the SERVICE prefix.
 */
package com.brilemex.asmaeelmnawermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A track as ringtone, notification or alarm sound, from the track context menu (groups 1, 2, 3). */
@RunWith( RobolectricTestRunner.class )
public class RingtoneTest
{
	/**
	 * Prefix of the service's broadcast actions and extra names.
	 */
	private static final String SERVICE = "com.brilemex.asmaeelmnawermp3.SetRingtoneService.";
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private AppHost host;
	private ActivityController<Audio153469> controller;
	private Audio153469 activity;

	@Before
	public void setUp()
	{
		host = new AppHost();
		controller = Robolectric.buildActivity( Audio153469.class ).setup();
		activity = controller.get();
		host.pump();
	}

	@Test
	public void grantedSetsEachSoundAndReportsIt()
	{
		shadowOf( host.app ).grantPermissions( STORAGE );
		ByteArrayOutputStream copied = new ByteArrayOutputStream();
		// Writes to the first media URI go into this buffer, so the bytes copied for that sound
		// can be counted.
		shadowOf( host.app.getContentResolver() ).registerOutputStream( Uri.parse( "content://media/external/audio/media/1" ), copied );
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		for ( int group = 1; group <= 3; group++ )
		{
			// Group g sets track g − 1 as the type at index g − 1. Each insert gets the next media
			// id, so the default sound for group g is expected at media/g.
			choose( group, group - 1 );
			host.pump();
			ContentValues values = lastInsert();
			assertEquals( folders[group - 1], values.getAsString( MediaStore.MediaColumns.RELATIVE_PATH ) );
			assertEquals( AppHost.track( activity, group - 1 ).title, values.getAsString( MediaStore.MediaColumns.TITLE ) );
			// Only the notification insert is flagged IS_NOTIFICATION.
			assertEquals( group == 2, values.getAsBoolean( MediaStore.Audio.AudioColumns.IS_NOTIFICATION ) );
			assertEquals( Uri.parse( "content://media/external/audio/media/" + group ),
					RingtoneManager.getActualDefaultRingtoneUri( host.app, types[group - 1] ) );
			Intent broadcast = lastBroadcast();
			assertEquals( SERVICE + "RINGTONE_SET", broadcast.getAction() );
			assertEquals( types[group - 1], broadcast.getIntExtra( SERVICE + "RINGTONE_TYPE", -1 ) );
		}
		// Only bytes written to media/1, the ringtone copy, land in the buffer.
		assertEquals( 32044, copied.size() );

		// A file that is not there cannot be copied.
		AppHost.track( activity, 1 ).uri = "/sdcard/Music/gone.mp3";
		choose( 2, 1 );
		host.pump();
		Intent broadcast = lastBroadcast();
		assertEquals( SERVICE + "ERROR", broadcast.getAction() );
		assertEquals( "Could not set \"Middle Tone\" as the default sound.", broadcast.getStringExtra( SERVICE + "ERROR_MESSAGE" ) );
		// The earlier notification default stays, so a failed copy leaves the setting unchanged.
		assertEquals( Uri.parse( "content://media/external/audio/media/2" ),
				RingtoneManager.getActualDefaultRingtoneUri( host.app, RingtoneManager.TYPE_NOTIFICATION ) );
	}

	@Test
	public void withoutWriteSettingsAsksAndRetriesOnceAllowed()
	{
		shadowOf( host.app ).grantPermissions( STORAGE );
		allowWriteSettings( false );
		choose( 2, 0 );
		// Without write-settings access, a dialog explains why before anything is started.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals( "Setting a sound needs the permission to change system settings.", shadowOf( dialog ).getMessage().toString() );
		click( dialog, DialogInterface.BUTTON_POSITIVE );
		ShadowActivity.IntentForResult settings = shadowOf( activity ).getNextStartedActivityForResult();
		// The positive button opens the system settings screen for this package and still starts
		// no service.
		assertEquals( 50, settings.requestCode );
		assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction() );
		assertEquals( "package:com.brilemex.asmaeelmnawermp3", settings.intent.getDataString() );
		assertNull( shadowOf( host.app ).peekNextStartedService() );

		allowWriteSettings( true );
		// A result from the settings screen, with access now allowed, retries the request held
		// from before.
		shadowOf( activity ).receiveResult( settings.intent, Activity.RESULT_OK, null );
		host.pump();
		assertEquals( SERVICE + "RINGTONE_SET", lastBroadcast().getAction() );
		assertEquals( "Low Tone", lastInsert().getAsString( MediaStore.MediaColumns.TITLE ) );

		// Cancel drops the request: a later answer from the settings screen sets nothing.
		allowWriteSettings( false );
		choose( 3, 1 );
		click( (AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE );
		// The negative button opens nothing.
		assertNull( shadowOf( activity ).getNextStartedActivityForResult() );
		allowWriteSettings( true );
		shadowOf( activity ).receiveResult( settings.intent, Activity.RESULT_OK, null );
		assertNull( shadowOf( host.app ).peekNextStartedService() );
	}

	@Test
	public void withoutStorageAsksThenSetsTheTrackChosenBefore()
	{
		choose( 3, 1 );
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		// The storage request's code equals the menu group, here 3 for alarm.
		assertEquals( 3, request.requestCode );
		assertEquals( STORAGE, request.requestedPermissions[0] );
		assertNull( shadowOf( host.app ).peekNextStartedService() );
		shadowOf( host.app ).grantPermissions( STORAGE );
		// Delivering the grant sets the track chosen before the request, Middle Tone, as the alarm
		// sound.
		activity.onRequestPermissionsResult( 3, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED } );
		host.pump();
		assertEquals( "Middle Tone", lastInsert().getAsString( MediaStore.MediaColumns.TITLE ) );
		assertEquals( Uri.parse( "content://media/external/audio/media/1" ),
				RingtoneManager.getActualDefaultRingtoneUri( host.app, RingtoneManager.TYPE_ALARM ) );

		// The system asks for the rationale first; a refusal sets nothing.
		shadowOf( host.app ).denyPermissions( STORAGE );
		shadowOf( host.app.getPackageManager() ).setShouldShowRequestPermissionRationale( STORAGE, true );
		choose( 1, 2 );
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals( "Setting a sound needs the permission to save the track to storage.", shadowOf( dialog ).getMessage().toString() );
		click( dialog, DialogInterface.BUTTON_POSITIVE );
		// After the rationale dialog's positive button, the request goes out with code 1. A denied
		// result then starts no service.
		assertEquals( 1, shadowOf( activity ).getLastRequestedPermission().requestCode );
		activity.onRequestPermissionsResult( 1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED } );
		assertNull( shadowOf( host.app ).peekNextStartedService() );
	}

	@Test
	public void refusalsTellWhy()
	{
		shadowOf( host.app ).grantPermissions( STORAGE );
		// Index 3 is the live stream, which cannot be set as a sound.
		choose( 2, 3 );
		assertNull( shadowOf( host.app ).peekNextStartedService() );
		assertEquals( "A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast() );

		// With no phone radio, the ringtone group is refused.
		shadowOf( host.app.getSystemService( TelephonyManager.class ) ).setPhoneType( TelephonyManager.PHONE_TYPE_NONE );
		choose( 1, 0 );
		assertNull( shadowOf( host.app ).peekNextStartedService() );
		assertEquals( "This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast() );

		// With external storage unmounted, the alarm group is refused.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_UNMOUNTED );
		choose( 3, 0 );
		assertEquals( "No external storage is mounted to keep the alarm sound", ShadowToast.getTextOfLatestToast() );
		assertNull( shadowOf( host.app ).peekNextStartedService() );
	}

	/** Chooses the context menu item of the group for the track; the service it starts runs at the next pump. */
	private void choose( int group, int index )
	{
		AppHost.chooseTrackItem( activity, group, index );
		AppHost.idle();
	}

	private void allowWriteSettings( boolean allowed )
	{
		// Switches the write-settings app op for this app's uid and package between allowed and
		// errored.
		shadowOf( host.app.getSystemService( AppOpsManager.class ) ).setMode( AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED );
	}

	private static void click( AlertDialog dialog, int button )
	{
		dialog.getButton( button ).performClick();
		AppHost.idle();
	}

	private ContentValues lastInsert()
	{
		// The last insert the shadow resolver recorded; this throws if nothing was inserted.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf( host.app.getContentResolver() ).getInsertStatements();
		return inserts.get( inserts.size() - 1 ).getContentValues();
	}

	private Intent lastBroadcast()
	{
		List<Intent> broadcasts = shadowOf( host.app ).getBroadcastIntents();
		// Fails the test when the service sent no broadcast.
		assertTrue( broadcasts.size() > 0 );
		return broadcasts.get( broadcasts.size() - 1 );
	}
}
