package god.hsuan.speechlauncherLib.system;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import god.hsuan.speechlauncherLib.interfaces.IShareLogCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * Lazily created singleton. Every debug() call goes to Logcat. While a text field is attached and
 * showing is on, it is also appended on screen and kept in listDebugInfo for the saved report.
 */
public final class DebugMessage {

    private static final int APPEND_MESSAGE=0;
    private static final int SET_MESSAGE=1;
    private static DebugMessage instance=null;

    private LinearLayout mLayout;
    private TextView mText;
    private Button mReportBtn;
    private Button mStartBtn;
    private Activity mActivity;
    private MessageHandler msgHandler;
    private String curFilePath;
    private ArrayList<String> listDebugInfo=new ArrayList<>();

    /**
     * Holds DebugMessage weakly, so queued messages do not keep it alive. Handler() binds to the
     * Looper of the thread that called setShowingText, so text updates run on that thread.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<DebugMessage> mTarget;

        MessageHandler(DebugMessage target){
            mTarget = new WeakReference<DebugMessage>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final DebugMessage target = mTarget.get();

            // The text field may have been removed while messages were still queued
            if(target!=null && target.mText!=null){
                switch (msg.what) {
                    case APPEND_MESSAGE:
                        target.mText.append((String) msg.obj);
                        break;
                    case SET_MESSAGE:
                        target.mText.setText("");
                        break;
                }
            }
        }
    }

    IShareLogCallback callback;
    private boolean bShowing=false;

    public static DebugMessage getInstance() {
        if(instance==null)
            instance=new DebugMessage();
        return instance;
    }

    private DebugMessage()
    {

    }

    /**
     * The activity must implement IShareLogCallback, or the cast below throws ClassCastException.
     * This clears listDebugInfo, so a saved report holds only the lines logged after the latest
     * call.
     */
    public void setShowingText(LinearLayout layout, TextView text, Button startBtn, Button reportBtn, Activity activity){


        listDebugInfo.clear();

        msgHandler=new MessageHandler(this);
        // Remove the oldest showing text field, and assign a new one
        mLayout=layout;
        mText=text;

        mStartBtn=startBtn;
        mStartBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onClickStartBtn();
            }
        });
        mReportBtn=reportBtn;
        mReportBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onClickReportBtn();
            }
        });

        mActivity=activity;
        callback=(IShareLogCallback)activity;

        bShowing=true;


        mLayout.setVisibility(View.VISIBLE);

        // Set the method to show scrolling
        mText.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Does nothing when no field is attached. Afterwards debug() logs only to Logcat.
     * listDebugInfo is kept, so a later save still writes the earlier lines.
     */
    public void removeShowingText(){
        if(mText!=null && mLayout!=null){
            // Clear all the text and set to nothing
            mText.setText("");
            mLayout.setVisibility(android.view.View.GONE);

            // If we want to stop showing debug messages...
            // Set all references to null, which will cause the function does nothing
            mLayout=null;
            mText = null;
            mStartBtn=null;
            mReportBtn=null;

            bShowing=false;
        }
    }

    private void onClickStartBtn(){
        reverseShowingState();
    }

    /**
     * Turning showing off stops both screen output and report collection, because debug() checks
     * bShowing for both.
     */
    private void reverseShowingState()
    {
        bShowing=!bShowing;

        if(bShowing)
        {
            mStartBtn.setText("Stop");
        }
        else
        {
            mStartBtn.setText("Start");
        }
    }

    private void onClickReportBtn(){
      callback.onClickShareBtn();
    }

    /**
     * The toasts use mActivity, so setShowingText must have run first. The file is named by day,
     * so a second save on the same day overwrites the first. Write errors only print a stack
     * trace, with no toast.
     */
    public void saveReportInExternalStorage(){
        // Save the debug message as a text file in Android external storage

        // First ensure that we can write data to external storage
        if(!isExternalStorageWritable())
        {
            // Show a Toast to warn the user
            Toast.makeText(mActivity, "Unable to save report info to external storage", Toast.LENGTH_SHORT).show();
            return;
        }

        // Then get the OMNICONFIG directory under the root of external storage
        String root= Environment.getExternalStorageDirectory().toString();
        File mDir=new File(root+"/OMNICONFIG");
        if(!mDir.exists() && !mDir.mkdirs())
        {
            Toast.makeText(mActivity, "Unable to create file in external storage.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Finally create a new file in external storage
        final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar=Calendar.getInstance();
        // Gives names of the form yyyy-MM-dd_report.txt.
        String fileName=String.format("%s%s", dateFormat.format(calendar.getTime()), "_report.txt");

        File report = new File(mDir, fileName);

        // This is set before writing, so getFilePath returns this path even if the write fails.
        curFilePath=report.getAbsolutePath();

        try(FileOutputStream fos=new FileOutputStream(report)){

            Iterator<String> iterator=listDebugInfo.iterator();

            // Write each line of the text field into the file
            while(iterator.hasNext())
            {
                // Each entry already ends in \n. getBytes uses the platform default charset.
                fos.write(iterator.next().getBytes());
            }
            fos.flush();
            fos.close();

            Toast.makeText(mActivity, "Save log success", Toast.LENGTH_SHORT).show();

        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){
            return true;
        }
        return false;
    }

    public String getFilePath()
    {
        return curFilePath;
    }

    public void debug(String debugTag, String info){
        // First print the debug message in Logcat
        Log.d(debugTag, info);

        // All three must hold. Otherwise the message goes only to Logcat and is not recorded for
        // the report.
        if(mLayout!=null && mText!=null && bShowing){
            // Get the current date
            final SimpleDateFormat dateFormat=new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
            Calendar calendar=Calendar.getInstance();

            // Format the info

            String formatInfo=String.format("%s  %s\n", dateFormat.format(calendar.getTime()), info);

            Message msg=Message.obtain();
            msg.what=APPEND_MESSAGE;
            msg.obj=formatInfo;
            msgHandler.sendMessage(msg);

            // The list grows with every shown message until the next setShowingText clears it.
            listDebugInfo.add(formatInfo);
        }
    }
}
