package god.hsuan.choosemaster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import god.hsuan.choosemaster.R;

/**
 * The lottery settings page opened from the lottery menu: image and text switches, an image
 * picked from a picker shown turned by its EXIF orientation, clear text, help and Apply.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LotteryAdvanceActivityTest {

    /**
     * The picked URI below is built on this authority, so its queries reach ImageProvider once it
     * is set up.
     */
    private static final String AUTHORITY = "god.hsuan.choosemaster.test.images";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Stands in for the gallery's provider: answers the picked image's _data path. */
    public static class ImageProvider extends ContentProvider {
        /**
         * Static so the photo can be swapped between cases. query reads it on every call, so it
         * must be set before a result is delivered.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Always one row with only the _data column, holding the current photo's absolute
            // path, whatever URI or projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{image.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert answers null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A 40x20 JPEG, red on the left half and blue on the right, with the given EXIF orientation. */
    private File photo(int orientation) throws Exception {
        // The left 20 columns are red and the right 20 are blue, so after a rotation the colour at
        // the top-left shows which way the image was turned.
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                source.setPixel(x, y, Color.RED);
            }
        }
        File file = folder.newFile("photo" + orientation + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the two halves near pure colour, so the pixel checks below can
            // hold within their tolerance of 40.
            source.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The orientation tag is written after compressing, because Bitmap.compress writes none;
        // saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The page's button showing the given text (the layout binds them by android:onClick). */
    private static View button(Activity activity, int textId) {
        // Views are matched by their label text, and exactly one match is required, so a second
        // view showing the same label fails the check.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void switchesPickedImageTextHelpAndApply() throws Exception {
        MainActivity main = LotteryFragmentTest.openLottery().get();
        shadowOf(main).clickMenuItem(R.id.action_lottery_advance);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LotteryAdvanceActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The activity is built from the intent the menu started for a result, so it sees the same
        // extras as in the app.
        LotteryAdvanceActivity activity = Robolectric.buildActivity(LotteryAdvanceActivity.class, settings.intent)
                .setup().get();
        Switch imageSwitch = (Switch) activity.findViewById(R.id.consider_image_switch);
        Switch textSwitch = (Switch) activity.findViewById(R.id.consider_text_switch);
        ImageView image = (ImageView) activity.findViewById(R.id.lottery_consider_image);
        EditText text = (EditText) activity.findViewById(R.id.lottery_consider_text);

        imageSwitch.performClick();
        assertEquals(View.VISIBLE, image.getVisibility());
        // The provider must exist before the first result is delivered, so that the query for
        // _data reaches it.
        Robolectric.setupContentProvider(ImageProvider.class, AUTHORITY);
        Uri picked = Uri.parse("content://" + AUTHORITY + "/images/1");
        // The same photo from a provider that gives no file path, as a downloads provider does.
        Uri pathless = Uri.parse("content://god.hsuan.choosemaster.test.pathless/1");
        for (Uri uri : new Uri[]{picked, pathless}) {
            // Both URIs open ImageProvider.image at the moment the stream is opened, so swapping
            // the static photo also changes what these supply.
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(ImageProvider.image);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        // EXIF orientation -> expected size of the shown image and the colour near its top-left corner.
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 20, 40, Color.RED},
                {ExifInterface.ORIENTATION_ROTATE_180, 40, 20, Color.BLUE},
                {ExifInterface.ORIENTATION_ROTATE_270, 20, 40, Color.BLUE}};
        // Worked through: rotating 90 clockwise moves the red left half to the top, turning 40x20
        // into 20x40 with red at (2,2). Rotating 180 leaves 40x20 with blue at the top-left.
        // Rotating 270 moves the left half to the bottom, so blue is on top.
        for (int[] c : cases) {
            button(activity, R.string.load_image).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            assertEquals("image/*", picker.intent.getType());
            // The photo is made after the picker starts but before the result arrives, which is
            // when the activity reads it.
            ImageProvider.image = photo(c[0]);
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(c[1], shown.getWidth());
            assertEquals(c[2], shown.getHeight());
            int pixel = shown.getPixel(2, 2);
            // Each channel is compared within 40 to absorb JPEG colour bleed near the sampled
            // corner.
            assertEquals(c[3] == Color.RED ? 255 : 0, Color.red(pixel), 40);
            assertEquals(c[3] == Color.BLUE ? 255 : 0, Color.blue(pixel), 40);
        }
        // An unrotated photo, a picked file that is gone, a photo with no file path: the page
        // stays and still draws.
        ImageProvider.image = photo(ExifInterface.ORIENTATION_NORMAL);
        // The file URI names a file that was never created, so a picked file that no longer exists
        // is covered. The pathless URI can only be read through its stream.
        for (Uri uri : new Uri[]{picked, Uri.fromFile(new File(folder.getRoot(), "gone.jpg")), pathless}) {
            button(activity, R.string.load_image).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(uri));
        }
        // Drawing onto a canvas makes the image view render whatever drawable the failed loads
        // left behind.
        image.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // Turning the image switch off hides the view and puts back the load_image placeholder.
        imageSwitch.performClick();
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(R.mipmap.load_image, shadowOf(image.getDrawable()).getCreatedFromResId());

        textSwitch.performClick();
        assertEquals(View.VISIBLE, text.getVisibility());
        text.setText("lucky");
        button(activity, R.string.clear_text).performClick();
        assertEquals("", text.getText().toString());
        // Text is set again before the switch is turned off, so the empty field afterwards shows
        // that turning it off also clears it.
        text.setText("lucky");
        textSwitch.performClick();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals("", text.getText().toString());

        // The menu is built by hand and passed to the activity's own callbacks instead of going
        // through the action bar.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(HelpActivity.HELP_INDEX_LOTTERY_ADVANCE, help.getIntExtra("data", -1));
        HelpActivity helpPage = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // This index has a single page, matching its row in HelpActivityTest's PAGES.
        assertEquals(1, ((ViewPager) helpPage.findViewById(R.id.viewpager)).getAdapter().getCount());

        button(activity, R.string.apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
