/*
 * Lets the user switch an image and a text note on or off as extra lottery content. The image
 * comes from a system content picker and is shown upright according to its EXIF orientation. The
 * two switches show or hide their fields and reset them when turned off. The load button starts
 * the picker, and onActivityResult decodes, rotates and displays the chosen picture. The apply
 * button returns RESULT_OK to the caller, and the help menu item opens the matching help page.
 */
package god.hsuan.choosemaster.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import god.hsuan.choosemaster.R;
import god.hsuan.speechlauncherLib.system.DebugMessage;
import god.hsuan.choosemasterlib.utils.ImageFilePath;

import java.io.IOException;
import java.io.InputStream;

public class LotteryAdvanceActivity extends AppCompatActivity {

    private static final String TAG = "debug_lottery_advance_activity";
    /**
     * Ties the picker's result back to this screen in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;

    private Switch imageSwitch;
    private Switch textSwitch;
    private ImageView considerImage;
    private EditText considerText;
    /**
     * The latest decoded picture, before rotation, kept so the next pick can recycle it.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lifecycle overrides only log through DebugMessage.
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onCreate()");

        setContentView(R.layout.activity_lottery_advance);

        initUI();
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
        DebugMessage.getInstance().debug(TAG, getClass().getName() + " : onDestroy()");
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lottery_advance, menu);
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_help:
                Intent intent = new Intent(this, HelpActivity.class);
                Bundle bundle = new Bundle();
                // This index makes HelpActivity show its single lottery-advance page.
                bundle.putInt("data", HelpActivity.HELP_INDEX_LOTTERY_ADVANCE);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            default:
                bResult = super.onOptionsItemSelected(item);
                break;
        }

        return bResult;
    }

    //==============================================================================================
    // Private methods
    //==============================================================================================
    private void initUI() {
        imageSwitch = (Switch) findViewById(R.id.consider_image_switch);
        // The listener is registered before considerImage is assigned. This works because it runs
        // only on later toggles, after initUI has finished.
        imageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                if(bChecked) {
                    considerImage.setVisibility(View.VISIBLE);
                } else {
                    // Turning the switch off resets the view to the placeholder, so turning it on
                    // again shows the placeholder rather than the old picture. The bitmap field
                    // still holds that picture until the next pick recycles it.
                    considerImage.setImageResource(R.mipmap.load_image);
                    considerImage.setVisibility(View.GONE);
                }
            }
        });

        textSwitch = (Switch) findViewById(R.id.consider_text_switch);
        textSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                if(bChecked) {
                    considerText.setVisibility(View.VISIBLE);
                } else {
                    // Cleared on switch-off so turning the switch on again starts with empty text.
                    considerText.setText("");
                    considerText.setVisibility(View.GONE);
                }
            }
        });

        considerImage = (ImageView) findViewById(R.id.lottery_consider_image);
        considerText = (EditText) findViewById(R.id.lottery_consider_text);
    }

    public void onClickLoadImageBtn(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code skips straight to the super call.
        if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                // Frees the previously decoded bitmap before a new one replaces it. The preview
                // lets go of it first, so a pick that fails below leaves no freed bitmap shown.
                if(bitmap != null) {
                    considerImage.setImageResource(R.mipmap.load_image);
                    bitmap.recycle();
                }

                InputStream stream = getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                // Shown as decoded now, so it stays shown if the EXIF read below fails.
                considerImage.setImageBitmap(bitmap);

                ExifInterface exifInterface = new ExifInterface(ImageFilePath.getPath(getApplicationContext(), data.getData()));
                // An image without an orientation tag defaults to ORIENTATION_NORMAL and is shown
                // unrotated.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                Bitmap rotateBitmap = bitmap;
                // Any other orientation value, such as a mirrored one, falls through and keeps the
                // unrotated bitmap.
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        // Turns the picture 90 degrees clockwise, so a 4000x3000 image becomes
                        // 3000x4000.
                        rotateBitmap = rotateImage(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateBitmap = rotateImage(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotateBitmap = rotateImage(bitmap, 270);
                        break;
                }

                considerImage.setImageBitmap(rotateBitmap);
            } catch (IOException | NullPointerException e) {
                // ExifInterface throws NullPointerException when ImageFilePath finds no path, as
                // for a downloads provider; the picture then stays as decoded.
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new bitmap from the source through a rotation matrix, with filtering on to smooth
     * the result. The source is left as it is and stays in the bitmap field.
     */
    private Bitmap rotateImage(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return rotateBitmap;
    }

    public void onClickClearTextBtn(View v) {
        considerText.setText("");
    }

    public void onClickApplyBtn(View v) {
        // The result intent carries no extras; the caller gets only RESULT_OK.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
