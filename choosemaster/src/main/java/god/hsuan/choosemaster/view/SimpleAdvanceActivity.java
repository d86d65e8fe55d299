/*
 * Runs a settings screen with three option panels (press, voice and facial), of which
 * changeInclueState shows at most one at a time. The voice panel's button toggles bRecordVoice and
 * then starts or stops a MediaRecorder that writes microphone audio to a fixed file on external
 * storage. While recording, a background thread counts seconds and posts the elapsed time to the
 * UI thread. The facial panel launches a camera app and shows the returned thumbnail. The apply
 * button finishes with RESULT_OK and an empty intent, while the home arrow finishes without
 * setting a result.
 */
package god.hsuan.choosemaster.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;

import java.io.File;
import java.io.IOException;

public class SimpleAdvanceActivity extends AppCompatActivity {
    // tag
    private static final String TAG = "debug_simple_advance_activity";

    // status
    private static final int STATE_INCLUDE_PRESS = 0;
    private static final int STATE_INCLUDE_VOICE = 1;
    private static final int STATE_INCLUDE_FACIAL = 2;

    // audio record
    private volatile MediaRecorder mRecorder;
    /**
     * Flipped by the voice button and cleared by failed starts and onDestroy. The counter thread
     * reads it on another thread, and volatile lets that thread see the change on its next loop
     * check.
     */
    private volatile boolean bRecordVoice = false;
    /**
     * Seconds since the current recording began. It is set to 0 on each successful start and
     * incremented only by the counter thread.
     */
    private volatile int recordTime;

    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private final static int REQ_CAPTURE_CAPTURE__IMAGE = 1;

    // ui
    private RelativeLayout pressLayout;
    private ImageButton voiceRecordBtn;
    private TextView voiceCountText;
    private TextView voiceHintText;
    private RelativeLayout voiceLayout;
    private RelativeLayout facacialLayout;
    private ImageView facialImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onCreate()");
        setContentView(R.layout.activity_simple_advance);
        // initUI must run first so the views exist before anything else touches them.
        initUI();
        initSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still running when the screen closes is stopped and released, and its
        // counter thread ends.
        bRecordVoice = false;
        stopRecordAudio();
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onDestroy()");
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_simple_advance, menu);
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        boolean bRet = true;
        switch(id) {
            case R.id.action_help:
                Intent intent = new Intent(SimpleAdvanceActivity.this, HelpActivity.class);
                Bundle bundle = new Bundle();
                // The help screen receives "data" = HELP_INDEX_SIMPLE_ADVANCE in its extras.
                bundle.putInt("data", HelpActivity.HELP_INDEX_SIMPLE_ADVANCE);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            // The home arrow is enabled in restoreActionBar; this path finishes without calling
            // setResult, unlike onClickApplyBtn.
            case android.R.id.home:
                finish();
                break;

            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    private void initUI() {
        pressLayout = (RelativeLayout)findViewById(R.id.include_press_layout);
        voiceLayout = (RelativeLayout)findViewById(R.id.include_voice_layout);
        facacialLayout = (RelativeLayout)findViewById(R.id.include_facial_layout);

        // All three panels start hidden until one of the onClickInclude* handlers picks one.
        pressLayout.setVisibility(View.GONE);
        voiceLayout.setVisibility(View.GONE);
        facacialLayout.setVisibility(View.GONE);

        ImageView pressImage = (ImageView)findViewById(R.id.press_image);
        // A touch hides the press panel and confirms with a toast; returning false leaves the
        // event to the view's own handling.
        pressImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pressLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.include_press_success), Toast.LENGTH_LONG).show();
                return false;
            }
        });

        voiceRecordBtn = (ImageButton)findViewById(R.id.voice_image);
        voiceCountText = (TextView)findViewById(R.id.voice_count_text);
        voiceHintText = (TextView)findViewById(R.id.voice_hint_text);
        // voiceRecordBtn must already be looked up here, because initVoiceScenario attaches its
        // listener to it.
        initVoiceScenario();

        facialImage = (ImageView)findViewById(R.id.facial_image);
    }

    private void initSettings() {
    }

    private void initVoiceScenario() {
        voiceRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before acting, so its new value decides start versus stop,
                // and it is already true when the counter thread first checks it.
                bRecordVoice = !bRecordVoice;
                if(bRecordVoice) {
                    startRecordAudio();
                    // A failed start turned bRecordVoice off again, so the button stays at start.
                    if(!bRecordVoice) {
                        return;
                    }
                    voiceRecordBtn.setImageResource(R.mipmap.audio_record_stop);
                    voiceHintText.setText(getString(R.string.include_voice_stop_hint));
                    voiceCountText.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.include_voice_start_success), Toast.LENGTH_SHORT).show();
                }
                else {
                    // bRecordVoice is already false here, so the counter thread leaves its loop at
                    // its next check, within about a second.
                    stopRecordAudio();
                    voiceRecordBtn.setImageResource(R.mipmap.audio_record_start);
                    voiceHintText.setText(getString(R.string.include_voice_start_hint));
                    voiceCountText.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getString(R.string.include_voice_stop_success), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Synchronized with stopRecordAudio on this activity; it does nothing while a recorder already
     * exists.
     */
    private synchronized void startRecordAudio() {
        if(mRecorder == null) {
            mRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then output format, then encoder, then
            // output file, then prepare, then start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);

            boolean bDirCreated = true;
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/ChooseMaster");
            if(!dir.exists())
                bDirCreated = dir.mkdir();

            // Every recording uses the same path under the ChooseMaster folder.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ChooseMaster/test.3gpp";
            mRecorder.setOutputFile(path);
            try {
                mRecorder.prepare();
                mRecorder.start();

                // counter thread
                recordTime = 0;
                final Activity activity = this;
                // Each thread counts only for its own recorder, so a quick stop and restart does
                // not leave the old thread counting along with the new one.
                final MediaRecorder recorder = mRecorder;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop ends when bRecordVoice turns false or when mRecorder is cleared
                        // or replaced by a newer recorder.
                        while(bRecordVoice && recorder == mRecorder) {
                            // set text
                            final String countText = String.format("%02d:%02d:%02d", recordTime/3600, (recordTime/60)%60, recordTime%60);
                            // Views may only be changed on the UI thread, so the text is posted
                            // there as a final copy that the next tick cannot alter.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    voiceCountText.setText(countText);
                                }
                            });

                            // count time
                            recordTime++;

                            // sleep
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt only logs; the loop goes on and re-checks its
                                // condition.
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing records after a failed prepare, so the recorder is freed and a later
                // tap starts afresh.
                mRecorder.release();
                mRecorder = null;
                bRecordVoice = false;
            }
        }
    }

    private synchronized void stopRecordAudio() {
        // Nothing happens if no recorder exists, for example in onDestroy when nothing was
        // recording.
        if(mRecorder != null) {
            try {
                // Stop comes before release. A stop right after start, before any audio, throws a
                // RuntimeException; the recorder is still released and cleared, so the next start
                // builds a new one.
                mRecorder.stop();
            }catch(RuntimeException e) {
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void onClickIncludePressBtn(View view) {
        changeInclueState(STATE_INCLUDE_PRESS);
    }

    public void onClickIncludeVoiceBtn(View view) {
        changeInclueState(STATE_INCLUDE_VOICE);
    }

    public void onClickIncludeFaceBtn(View view) {
        changeInclueState(STATE_INCLUDE_FACIAL);

        // The resolveActivity check skips the launch when no app handles image capture, since
        // startActivityForResult would otherwise throw ActivityNotFoundException.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQ_CAPTURE_CAPTURE__IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQ_CAPTURE_CAPTURE__IMAGE:
                if(resultCode == RESULT_OK) {
                    // Without EXTRA_OUTPUT, the camera app returns only a small thumbnail bitmap
                    // under the "data" extra.
                    Bundle extras = data.getExtras();
                    Bitmap imageBitmap = (Bitmap)extras.get("data");
                    facialImage.setImageBitmap(imageBitmap);
                    Toast.makeText(getApplicationContext(), getString(R.string.include_facial_image_success), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Hides every panel first, then shows the one matching iState; any other value leaves all
     * three hidden.
     */
    private void changeInclueState(int iState) {
        pressLayout.setVisibility(View.GONE);
        voiceLayout.setVisibility(View.GONE);
        facacialLayout.setVisibility(View.GONE);

        switch(iState) {
            case STATE_INCLUDE_PRESS:
                pressLayout.setVisibility(View.VISIBLE);
                break;
            case STATE_INCLUDE_VOICE:
                voiceLayout.setVisibility(View.VISIBLE);
                break;
            case STATE_INCLUDE_FACIAL:
                facacialLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void onClickApplyBtn(View view) {
        Intent intent = new Intent();
        // The intent carries no extras, so the caller learns only that the result is RESULT_OK.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
