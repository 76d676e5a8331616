/*
 * Runs a one-screen light with three modes picked by a radio group: a steady camera-flash torch, a
 * flash that blinks on a background thread at a rate read from a seek bar, or a bright white
 * screen. A toggle-button tap flips isFlashOn, updates the button, sun icon and text, then calls
 * turnOnFlashLight or turnOffFlashLight. Switching on records the started mode in offId, so
 * switching off undoes that mode even if the radio selection changed in between. The camera and
 * its parameters are opened once in onCreate, directly before API 23 and after the runtime
 * permission from API 23, and are shared by every flash path. A banner ad and an interstitial are
 * loaded, and the sound setting persists in shared preferences.
 */
package com.bratelor.flashlightledtorch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {
    /**
     * Read once in openCamera and reused: each mode change edits this object and pushes it back
     * with setParameters; it stays null if opening the camera failed.
     */
    Camera.Parameters parameters;
    Camera camera = null;
    private ToggleButton buttonToggle;
    private boolean isFlashOn = false;
    RadioGroup radioGroup;
    ImageView imageView;
    LinearLayout linearLayout;
    Toast toast;
    /**
     * Selected mode: 1 steady torch, 2 blinking flash, 3 white screen; set by the radio listener
     * and read only when switching on.
     */
    int radioId = 1;
    /**
     * Mode that was last switched on (11, 22 or 33), used by turnOffFlashLight; starting at 11
     * means an early off call just turns the torch off.
     */
    int offId = 11;
    /**
     * System brightness saved by screen mode so switching off can write it back.
     */
    int brightness;
    TextView on_off_text;
    /**
     * Mirrors the seek bar progress; its starting value 10 also sets the bar's initial position.
     */
    int freq = 10;
    private MediaPlayer mp;
    ImageView sun;
    private int sunOn;
    private int sunOff;
    private int drawableOn;
    private int drawableOff;
    CheckBox chek;
    private String MyPREFERENCES = "mypreferences";
    private int volumeOn;
    boolean sound = true;
    SharedPreferences sharedPreferences;
    private static final int CAMERA_PERMISSION_CODE = 123;
    /**
     * Set on API 23 and above, where screen mode skips writing the system brightness.
     */
    boolean buildVersionHigher = false;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private int volumeOff;
    /**
     * True only while an interstitial is loaded and the activity has not paused since.
     */
    boolean ad = false;
    /**
     * Radio changes since the last ad check; reset to 0 on the fourth.
     */
    long clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        //interstitial ad
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // After an interstitial closes, the next one is requested at once and the flag stays false
        // until onAdLoaded fires again.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                ad = false;
            }
            @Override
            public void onAdLoaded() {
                ad = true;
            }});


        sun = (ImageView) findViewById(R.id.sun);
        on_off_text = (TextView) findViewById(R.id.tv_on_off);
        sunOn = R.drawable.ic_sun_on;
        sunOff = R.drawable.ic_sun_off;



        drawableOn = R.drawable.on_orange;
        drawableOff = R.drawable.off_orange;


        volumeOff = R.drawable.ic_volume_off;
        volumeOn = R.drawable.ic_volume_on;

        boolean isFlashAvailable = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // The dialog does not block, so the view setup below still runs; the process ends only
        // when OK is tapped.
        if (!isFlashAvailable) {

            exitDialog();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            buildVersionHigher = true;//for brighter screen method


            // On this path the camera opens here only if the permission is already held; otherwise
            // it opens in onRequestPermissionsResult.
            requestCameraPermission();
        } else {
            openCamera();
        }

        buttonToggle = (ToggleButton) findViewById(R.id.on_off);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        imageView = (ImageView) findViewById(R.id.white_image);
        linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
        chek = (CheckBox) findViewById(R.id.volume);
        sharedPreferences = this.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // A stored 1 means sound on and any other value means muted, shown as a checked box; with
        // no stored key, sound stays on and the box keeps its layout state.
        if (sharedPreferences.contains("sound")) {
            int value = sharedPreferences.getInt("sound", 0);
            if (value == 1) {
                sound = true;
                chek.setBackgroundResource(volumeOn);
            } else {
                sound = false;
                chek.setChecked(true);
                chek.setBackgroundResource(volumeOff);
            }
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

                // Counts every radio change: the fourth triggers an ad only if one is loaded, and
                // the counter resets either way, so the next check is at the eighth change.
                clickCount++;
                if(clickCount ==4){
                    if (ad) {
                        mInterstitialAd.show();
                    }
                    clickCount = 0;
                                    }

                if (sound)

                    playClickSound();

                // Only radioId changes here; a light that is already on keeps running in its old
                // mode until switched off.
                if(checkedId == R.id.sos)

                    radioId = 2;

                else if(checkedId == R.id.screen)

                    radioId = 3;
                else if(checkedId == R.id.led)

                    radioId = 1;

            }

        });
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setProgress(freq);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // freq tracks the slider, but the blinking thread reads the seek bar directly on
                // every cycle.
                freq = progress;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        buttonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sound plays before the mode change, so it is heard even if switching the
                // flash fails.
                if (sound)
                    playOnOffSound();
                try {
                    // Only screen mode can throw this, from reading the system brightness; it is
                    // printed and the tap has no other effect.
                    toggle();
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Any failure opening the camera or reading its parameters is reported by a toast, and the
     * previous toast is cancelled so messages do not queue up.
     */
    private void openCamera() {
        try {
            camera = Camera.open();
            parameters = camera.getParameters();
        } catch (Exception e) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(MainActivity.this, "failed to connect to flash light", Toast.LENGTH_SHORT);
            toast.show();
        }
    }



    /**
     * The visuals change before the hardware call; in torch and blinking modes a failure sets them
     * back to the off state.
     */
    private void toggle() throws Settings.SettingNotFoundException {
        if (!isFlashOn) {

            buttonToggle.setBackgroundResource(drawableOn);
            sun.setBackgroundResource(sunOn);
            on_off_text.setText("LIGHT ON");
            isFlashOn = true;
            turnOnFlashLight();
        } else {

            buttonToggle.setBackgroundResource(drawableOff);
            sun.setBackgroundResource(sunOff);
            on_off_text.setText("LIGHT OFF");
            isFlashOn = false;
            turnOffFlashLight();
        }
    }


    /**
     * OK closes the activity and then ends the whole process with System.exit.
     */
    private void exitDialog() {
        AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
        alert.setTitle("Error !!");
        alert.setMessage("Your device doesn't support flash light!");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                System.exit(0);
            }
        });
        alert.show();
    }

    public void turnOnFlashLight() throws Settings.SettingNotFoundException {
        switch (radioId) {
            case 1:
                // Full opacity restores the button after screen mode dimmed it to 50.
                buttonToggle.getBackground().setAlpha(255);
                try {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    // offId becomes 11 only after the torch really turned on.
                    offId = 11;
                } catch (Exception e) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(MainActivity.this, "Failed to connect to flash light", Toast.LENGTH_SHORT);
                    toast.show();
                    // Setting isFlashOn back to false means the next tap tries to switch on again
                    // instead of off.
                    isFlashOn = false;
                    buttonToggle.setBackgroundResource(drawableOff);
                    sun.setBackgroundResource(sunOff);
                    on_off_text.setText("LIGHT OFF");
                }
                break;

            case 2:
                // offId is set before the try, so it reads 22 even if the flash could not be set.
                offId = 22;
                buttonToggle.getBackground().setAlpha(255);
                try {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    seekBar.setVisibility(View.VISIBLE);
                    // Starts the blinking thread; the torch mode set just above is the first state
                    // it shows.
                    turnOnOff(true);
                } catch (Exception e) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(MainActivity.this, "Failed to connect to flash light", Toast.LENGTH_SHORT);
                    toast.show();
                    isFlashOn = false;
                    buttonToggle.setBackgroundResource(drawableOff);
                    sun.setBackgroundResource(sunOff);
                    on_off_text.setText("LIGHT OFF");
                }
                break;
            case 3:
                // Screen mode shows the white image, hides the sun and the control row, and dims
                // the toggle so the screen stays mostly white.
                imageView.setVisibility(View.VISIBLE);
                sun.setVisibility(View.GONE);
                buttonToggle.getBackground().setAlpha(50);
                linearLayout.setVisibility(View.GONE);
                if (! buildVersionHigher) {
                    // The user's brightness is kept before 100 is written, so off can restore it.
                    brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, 100);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Window brightness runs from 0 to 1, so 1F asks for full brightness for this
                    // window only.
                    lp.screenBrightness = 1F;
                    getWindow().setAttributes(lp);
                }
                offId = 33;
                break;
        }
    }

    /**
     * Needs camera and parameters to be non-null; turnOffFlashLight calls it for mode 11.
     */
    private void lightOff() {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    public void turnOffFlashLight() {
        // Switches on offId rather than radioId, so the mode that was started is the one undone.
        switch (offId) {
            case 11:
                lightOff();
                break;

            case 22:
                turnOnOff(false);
                seekBar.setVisibility(View.INVISIBLE);
                break;

            case 33:
                imageView.setVisibility(View.GONE);
                sun.setVisibility(View.VISIBLE);
                buttonToggle.getBackground().setAlpha(255);
                // Swapping the resource installs a new background drawable, so the alpha is set
                // again on it.
                buttonToggle.setBackgroundResource(drawableOff);
                buttonToggle.getBackground().setAlpha(255);
                linearLayout.setVisibility(View.VISIBLE);
                if (! buildVersionHigher) {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, brightness);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // The window goes back to following the system brightness.
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    getWindow().setAttributes(lp);
                }
                break;
        }
    }

    /**
     * Blinks the flash until stopRunning is set or the thread is interrupted: each cycle turns the
     * torch on, sleeps progress times 2 ms, turns it off and sleeps progress times 3 ms. For
     * example, progress 10 gives 20 ms on and 30 ms off, a 50 ms cycle or 20 blinks a second.
     */
    private class StroboRunner implements Runnable {
        int freq = seekBar.getProgress();
        /**
         * Volatile so the flag written on the UI thread is seen by the loop.
         */
        volatile boolean stopRunning = false;

        public void run() {
            freq = seekBar.getProgress();
            // An interrupt during sleep throws here; the catch-all ends the loop silently, so
            // interrupting the thread stops it.
            try {

                while (!stopRunning) {
                    // Progress is read on every pass, so moving the slider changes the rate live;
                    // at 0 the torch is simply set on again each pass without sleeping.
                    if (seekBar.getProgress() == 0) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();
                        Thread.sleep(seekBar.getProgress() * 2);
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                        camera.startPreview();
                        Thread.sleep(seekBar.getProgress() * 3);
                    }
                }
            } catch (Throwable t) {
            }

        }
    }

    SeekBar seekBar;
    StroboRunner sr;
    /**
     * Non-null only while a blinking thread has been started and not yet joined.
     */
    Thread t;

    private void turnOnOff(boolean turn) {
        // freq never drops below 0 from the slider, so after this increment it is nonzero; the
        // start branch then decrements it back and launches a new thread.
        freq++;
        if (turn) {
            if (freq != 0) {
                freq--;
                sr = new StroboRunner();
                t = new Thread(sr);
                t.start();
                return;
            } else parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        // Stopping sets the flag, wakes the strobe thread from its sleep and waits for it to end,
        // so it cannot switch the torch back on after this returns.
        if (!turn) {
            if (t != null) {
                sr.stopRunning = true;
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) {
                }
                t = null;
                // offId is still 22, so this call re-enters turnOnOff(false) with t now null,
                // which sets FLASH_MODE_OFF and applies it below, leaving the flash off.
                turnOffFlashLight();
                return;
            } else parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        // Reached only when no thread was started or joined: applies the flash mode chosen above.
        camera.setParameters(parameters);
        camera.startPreview();
    }


    /**
     * stopPlaying releases the previous player first, so at most one MediaPlayer is held at a
     * time.
     */
    private void playOnOffSound() {
        stopPlaying();
        mp = MediaPlayer.create(this, R.raw.on_off);
        mp.start();
    }

    private void playClickSound() {
        stopPlaying();
        mp = MediaPlayer.create(this, R.raw.click);
        mp.start();
    }

    private void stopPlaying() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }
    
    /** Called when leaving the activity */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        // The loaded flag is cleared when the activity pauses, so the radio-click ad is skipped
        // until the activity resumes.
        ad = false;

    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // Recomputed from the ad's real state because onPause cleared the flag.
        ad = mInterstitialAd.isLoaded();
    }

    /** Called before the activity is destroyed */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Freeing the camera lets other apps open it; the ad view and media player are released
        // alongside.
        if (camera!=null)
        camera.release();
        stopPlaying();
        radioGroup = null;
        buttonToggle = null;
        imageView = null;
        linearLayout = null;
    }

    public void close(View view) {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }finish();
    }
    /**
     * A checked box means muted: 1 or 0 is written with commit, which saves synchronously and is
     * read back in onCreate.
     */
    public void enableDisableSound(View view) {
        if (!chek.isChecked()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("sound", 1);
            editor.commit();
            sound = true;
            chek.setBackgroundResource(volumeOn);

        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("sound", 0);
            sound = false;
            editor.commit();
            chek.setBackgroundResource(volumeOff);
        }
    }



    /**
     * If the permission is already held, the camera opens at once; otherwise the answer arrives in
     * onRequestPermissionsResult under CAMERA_PERMISSION_CODE.
     */
    private void requestCameraPermission (){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED)
            openCamera();
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            }

            //And finally ask for the permission
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},CAMERA_PERMISSION_CODE);

        }

    }

    //This method will be called when the user will tap on allow or deny
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //Checking the request code of our request
        if (requestCode == CAMERA_PERMISSION_CODE) {


            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(MainActivity.this,"Permission granted now you can use the flash light.", Toast.LENGTH_LONG);
                toast.show();
                // The camera opens here when the user grants the permission at runtime.
                openCamera();
            } else {
                //Displaying another toast if permission is not granted

                if (toast != null) {
                    toast.cancel();
                }
                // When denied, camera and parameters stay null, so the flash modes end in their
                // failure toasts, while screen mode still works.
                toast = Toast.makeText(MainActivity.this,"Oops you just denied the permission Torch require camera permission to use flash light ", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The ad is shown if loaded after the default back handling has already begun closing the
        // activity.
        super.onBackPressed();
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }    finish();
    }



}
