/*
 * Counts down a recording window in a TextView, then closes MainActivity's AudioRecord and calls
 * its SendMessage. Each tick shows the remaining milliseconds while the recorder is recording, and
 * otherwise the name of its state.
 */
package app.tornelor.fastalk;

import android.media.AudioRecord;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;

public class RecordTimer extends CountDownTimer {

    public final String TAG = "RecordTimer-Wear";
    private String mTime;
    private TextView mTxtViewTimer;
    MainActivity mActivity;

    /**
     * startTime and interval are milliseconds passed straight to CountDownTimer, and the caller
     * still has to call start().
     */
    public RecordTimer(long startTime, long interval, TextView txtView, MainActivity activity) {

        super(startTime, interval);
        mTxtViewTimer = txtView;
        mTxtViewTimer.setText("3000 ms");
        mActivity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {

        mTime = Long.toString(millisUntilFinished) + " ms";
        // The checks run in order, so a recorder that is recording always shows the count, and
        // state names appear only when it is not.
        if (mActivity.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

            mTxtViewTimer.setText(mTime);
            Log.v("AudioRecorder", mTime);
        } else if (mActivity.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            mTxtViewTimer.setText("STATE_INITIALIZED");
            Log.v("AudioRecorder", "STATE_INITIALIZED");
        } else if (mActivity.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            mTxtViewTimer.setText("STATE_UNINITIALIZED");
            Log.v("AudioRecorder", "STATE_UNINITIALIZED");
        } else if (mActivity.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            mTxtViewTimer.setText("RECORDSTATE_STOPPED");
            Log.v("AudioRecorder", "RECORDSTATE_STOPPED");
        }
    }

    @Override
    public void onFinish() {

        mTxtViewTimer.setText("0 ms");
        mActivity.mIsRecording = false;
        // The reference is nulled after release so later code sees that no recorder is open.
        if (mActivity.audioRecord != null) {

            mActivity.audioRecord.stop();
            mActivity.audioRecord.release();
            mActivity.audioRecord = null;
        } else
            Log.v(TAG, "AudioRecorder is null");

        Log.v(TAG, "Finish");
        mActivity.SendMessage();
    }
}
