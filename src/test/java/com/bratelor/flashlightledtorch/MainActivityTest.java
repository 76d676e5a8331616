/*
 * Drives MainActivity in Robolectric the way a user would: each test builds the activity with
 * start() or startOnPhone(), clicks views by id, and checks the flash mode of the activity's
 * camera, background drawables, toasts, dialogs and fields read directly. Start.device must run
 * before the activity is built, because setup already reads the flash feature and the camera
 * grant. The interstitial is reached by reflection and loads through a task posted on the main
 * looper, so tests idle the looper when they need it loaded again.
 */
package com.bratelor.flashlightledtorch;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.InterstitialAd;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can push the same activity through later lifecycle steps, as the pause and
     * destroy test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs the full setup() sequence up to resumed; calling it again replaces both fields with a
     * new activity.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Order matters: the device is configured first so setup sees the flash feature and the camera
     * grant.
     */
    private void startOnPhone() {
        Start.device(true);
        start();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Reads the live camera parameters, so it throws a NullPointerException if the activity holds
     * no camera.
     */
    private String flash() {
        return activity.camera.getParameters().getFlashMode();
    }

    /**
     * Compares the resource id the background was inflated from, which identifies the drawable
     * without comparing pixels.
     */
    private int drawn(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private InterstitialAd interstitial() {
        // The field is looked up by name at runtime, so renaming it breaks this only when the test
        // runs.
        return ReflectionHelpers.getField(activity, "mInterstitialAd");
    }

    /**
     * The text, the power button and the sun icon must all agree for the off state.
     */
    private void assertOff() {
        assertEquals("LIGHT OFF", activity.on_off_text.getText().toString());
        assertEquals(R.drawable.off_orange, drawn(R.id.on_off));
        assertEquals(R.drawable.ic_sun_off, drawn(R.id.sun));
    }

    @Test
    public void startShowsLightOffInLedModeWithTheCameraOpen() {
        startOnPhone();
        assertOff();
        assertEquals(R.id.led, activity.radioGroup.getCheckedRadioButtonId());
        assertTrue(activity.ad);
        assertNotNull(activity.camera);
        // Camera permission is granted before setup, so no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deviceWithoutFlashGetsTheExitDialog() {
        // Without Start.device the flash feature is never set, which brings up this dialog.
        start();
        assertEquals("Your device doesn't support flash light!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cameraPermissionIsAskedAndTheAnswerFollowed() {
        // The flash is set but camera permission is not granted, so setup asks for it with code
        // 123.
        Start.device(false);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // Both answers go to the same activity: a denial leaves the camera null, and a later grant
        // opens it.
        activity.onRequestPermissionsResult(123, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops you just denied"));
        assertNull(activity.camera);
        activity.onRequestPermissionsResult(123, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission granted"));
        assertNotNull(activity.camera);
    }

    @Test
    public void ledTurnsTheTorchOnAndOff() {
        startOnPhone();
        click(R.id.on_off);
        assertEquals(FLASH_MODE_TORCH, flash());
        assertEquals("LIGHT ON", activity.on_off_text.getText().toString());
        assertEquals(R.drawable.on_orange, drawn(R.id.on_off));
        assertEquals(R.drawable.ic_sun_on, drawn(R.id.sun));
        click(R.id.on_off);
        assertEquals(FLASH_MODE_OFF, flash());
        assertOff();
    }

    @Test
    public void ledWithoutCameraToastsAndGoesBackToOff() {
        // The camera was never opened, so turning the LED on fails, shows a toast and falls back
        // to off.
        Start.device(false);
        start();
        click(R.id.on_off);
        assertEquals("Failed to connect to flash light", ShadowToast.getTextOfLatestToast());
        assertOff();
    }

    /**
     * Keeps the strobe thread before the click so it can still be joined, then waits up to 5000 ms
     * so the check sees the flash after the thread's last change.
     */
    private void stopStrobe() throws InterruptedException {
        Thread strobe = activity.t;
        click(R.id.on_off);
        strobe.join(5000);
        assertEquals(FLASH_MODE_OFF, flash());
        assertEquals(View.INVISIBLE, activity.seekBar.getVisibility());
    }

    @Test
    public void sosStrobesAndEndsWithTheFlashOffAtEverySpeed() throws InterruptedException {
        startOnPhone();
        click(R.id.sos);
        click(R.id.on_off);
        assertEquals(View.VISIBLE, activity.seekBar.getVisibility());
        Set<String> both = Set.of(FLASH_MODE_TORCH, FLASH_MODE_OFF);
        Set<String> seen = new HashSet<>();
        // Busy-polls for up to 5000 ms until both torch and off have been read, which shows the
        // strobe is toggling rather than stuck.
        for (long end = System.currentTimeMillis() + 5000; !seen.containsAll(both) && System.currentTimeMillis() < end; ) {
            seen.add(flash());
        }
        assertTrue(seen.containsAll(both));
        stopStrobe();
        // At speed 0 the strobe keeps the torch on; stopping it used to leave the torch on at times.
        activity.seekBar.setProgress(0);
        // Ten start and stop rounds with a 5 ms gap land the stop at different points in the
        // strobe cycle.
        for (int i = 0; i < 10; i++) {
            click(R.id.on_off);
            Thread.sleep(5);
            stopStrobe();
        }
        // Once it is off, the strobe is over: the LED turned on next stays on.
        activity.seekBar.setProgress(100);
        click(R.id.on_off);
        // Holds the old thread so the join below outlasts it; reading torch afterwards shows that
        // thread made no late switch to off.
        Thread strobe = activity.t;
        Thread.sleep(50);
        click(R.id.on_off);
        click(R.id.led);
        click(R.id.on_off);
        strobe.join(5000);
        assertEquals(FLASH_MODE_TORCH, flash());
    }

    @Test
    public void screenLightShowsWhiteAndHidesTheControlsUntilOff() {
        startOnPhone();
        click(R.id.screen);
        click(R.id.on_off);
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
        assertEquals(View.GONE, activity.sun.getVisibility());
        assertEquals(View.GONE, activity.linearLayout.getVisibility());
        // While the screen light is on, the power button background is dimmed to alpha 50 out of
        // 255.
        assertEquals(50, activity.findViewById(R.id.on_off).getBackground().getAlpha());
        click(R.id.on_off);
        assertEquals(View.GONE, activity.imageView.getVisibility());
        assertEquals(View.VISIBLE, activity.sun.getVisibility());
        assertEquals(View.VISIBLE, activity.linearLayout.getVisibility());
        assertEquals(255, activity.findViewById(R.id.on_off).getBackground().getAlpha());
        // Below API 23 the brightness is set too, and off gives the user's brightness back.
        activity.buildVersionHigher = false;
        // Seeds a known user brightness of 30 so the restore on off can be checked.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
        click(R.id.on_off);
        // 1F is full window brightness; a delta of 0 demands an exact match.
        assertEquals(1F, activity.getWindow().getAttributes().screenBrightness, 0);
        click(R.id.on_off);
        assertEquals(30, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void theModeTurnedOffIsTheOneTurnedOn() {
        startOnPhone();
        click(R.id.sos);
        // radioId follows the selection: sos 2, screen 3, led 1.
        assertEquals(2, activity.radioId);
        click(R.id.screen);
        assertEquals(3, activity.radioId);
        click(R.id.led);
        assertEquals(1, activity.radioId);
        // The LED goes on, the mode switches to screen, and the second click still turns off the
        // LED torch; the screen view stays gone.
        click(R.id.on_off);
        click(R.id.screen);
        click(R.id.on_off);
        assertEquals(FLASH_MODE_OFF, flash());
        assertEquals(View.GONE, activity.imageView.getVisibility());
    }

    @Test
    public void soundSettingIsSavedRestoredAndSilencesTheClicks() {
        startOnPhone();
        click(R.id.sos);
        // Saved before sound is turned off so later clicks can be checked against the same
        // MediaPlayer instance.
        Object player = ReflectionHelpers.getField(activity, "mp");
        assertNotNull(player);
        click(R.id.volume);
        // Sound is stored as 1 for on and 0 for off; -1 would mean the key is missing.
        assertEquals(0, activity.sharedPreferences.getInt("sound", -1));
        assertEquals(R.drawable.ic_volume_off, drawn(R.id.volume));
        click(R.id.led);
        // With sound off, the LED click leaves mp untouched.
        assertSame(player, ReflectionHelpers.getField(activity, "mp"));

        // The new activity reads the saved preference, so it starts with sound off.
        start();
        assertFalse(activity.sound);
        assertEquals(R.drawable.ic_volume_off, drawn(R.id.volume));
        click(R.id.volume);
        assertTrue(activity.sound);
        assertEquals(1, activity.sharedPreferences.getInt("sound", -1));
        assertEquals(R.drawable.ic_volume_on, drawn(R.id.volume));
        click(R.id.sos);
        // With sound back on, clicking SOS leaves a player in mp that is not the saved one.
        assertNotSame(player, ReflectionHelpers.getField(activity, "mp"));
    }

    private void changeModeFourTimes() {
        // isLoaded before each click shows the ad was not shown on any of the first three changes.
        for (int id : new int[] {R.id.sos, R.id.screen, R.id.led, R.id.screen}) {
            assertTrue(interstitial().isLoaded());
            click(id);
        }
    }

    @Test
    public void everyFourthModeChangeShowsTheInterstitialWhenLoaded() {
        startOnPhone();
        changeModeFourTimes();
        // The fourth change called show(), which cleared loaded, and the counter restarted at 0.
        assertFalse(interstitial().isLoaded());
        assertEquals(0, activity.clickCount);
        // Runs the posted load task, which sets ad back to true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.ad);
        // With ad false, the fourth change does not show the interstitial, yet the counter still
        // resets.
        activity.ad = false;
        changeModeFourTimes();
        assertTrue(interstitial().isLoaded());
        assertEquals(0, activity.clickCount);
    }

    @Test
    public void closeShowsTheInterstitialAndFinishes() {
        startOnPhone();
        // Called directly with a null view, as the handler here ignores its argument.
        activity.close(null);
        assertFalse(interstitial().isLoaded());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishesAndShowsTheInterstitial() {
        startOnPhone();
        activity.onBackPressed();
        assertFalse(interstitial().isLoaded());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseClearsTheLoadedFlagAndDestroyReleasesTheCamera() {
        startOnPhone();
        // Pausing clears ad, so a change made while away cannot try to show an ad.
        controller.pause();
        assertFalse(activity.ad);
        // The lifecycle must pass through resume, pause and stop before destroy, which releases
        // the camera.
        controller.resume().pause().stop().destroy();
        assertTrue(shadowOf(activity.camera).isReleased());
    }
}
