/*
 * Turns text into speech with Amazon Polly one chunk at a time. startSynthesizer takes the next
 * piece of mText, strips the pause markers and asks Polly for a presigned PCM URL. The Downloader
 * saves that audio as "n.pcm", and its callback appends it through changeSpeed and then starts the
 * next piece on a new thread. The Polly client is built asynchronously once AWSMobileClient
 * finishes initializing. The shared BaseSynthesizer fields mStartIndex, mEndIndex and
 * mSynthesizerCount carry position and chunk number between calls. When mEndIndex reaches the end
 * of the text the last chunk is finalized, timings are logged and end() reports success, while a
 * set isCanceled stops the loop at the next callback.
 */
package com.my.texttomp3.bl.tts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.my.texttomp3.R;
import com.my.texttomp3.bl.settings2.EventLogger;
import com.my.texttomp3.download.Downloader;
import com.my.texttomp3.bl.settings.AppSettings;
import com.my.texttomp3.bl.storage.StoragePaths;
import com.my.util.LocaleFlags;
import com.my.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

public class AmazonSynthesizer extends BaseSynthesizer implements Downloader.DownloadListener {

    private static final String TAG = "AmazonSynthesizer";

    private Context mContext;
    private AmazonPollyPresigningClient mClient;
    private String mCurrentText;
    private List<Voice> voices;

    public AmazonSynthesizer(Context context) {
        super(context);
        mContext = context;
        isWorking = false;
        initSynthesizer();
    }

    @Override
    public void onDownloadSuccess(File file) {
        // firstFrameTime records milliseconds from start() to the first finished download,
        // measured once per run because isFirstFrame is cleared here.
        if (isFirstFrame) {
            isFirstFrame = false;
            firstFrameTime = SystemClock.elapsedRealtime() - startTTSTime;
        }
        // A cancel during the download ends the loop here, and the downloaded chunk is neither
        // appended nor followed by another request.
        if (isCanceled) {
            isWorking = false;
            return;
        }
        // The last chunk is reached once mEndIndex is at least the text length; for example, with
        // 250 characters the third chunk ends at 250 and takes this branch.
        if ((mEndIndex + 1) > mText.length()) {
            changeSpeed(mSynthesizerCount + ".pcm", mCurrentText, true);
            changeFileToRawName();
            mSynthesizerManageListener.onSynthesizeBufferProgress(100);
            endTTSTime = SystemClock.elapsedRealtime() - startTTSTime;
            EventLogger.logEvent(mContext, "ttsSpendTime", LocaleFlags.getCurrentLocale() + "Text length: " + mTtsData.text.length() + " total time:" + endTTSTime + " play time: " + firstFrameTime + " url time:" + urlTime);
            end();
        } else {
            changeSpeed(mSynthesizerCount + ".pcm", mCurrentText, false);
            // Progress uses the start of the chunk just appended; with 250 characters, the chunk
            // starting at 100 reports 100 * 100 / 250 = 40.
            mSynthesizerManageListener.onSynthesizeBufferProgress(mStartIndex * 100 / mText.length());
            // The counter is advanced before the next request so the next download is written to a
            // new "n.pcm" file instead of the current one.
            mSynthesizerCount++;
            continueSynthesizer();
        }
    }

    @Override
    public void onDownloading(int percentage) {
        if (isCanceled) {
            return;
        }
    }

    @Override
    public void onDownloadFailed(Exception e) {
        // When not canceled, the listener gets NetWorkError; a null exception message arrives as
        // the text "null" via String.valueOf.
        isWorking = false;
        if (!isCanceled) {
            mSynthesizerManageListener.onSynthesizeEnd(NetWorkError, String.valueOf(e.getMessage()));
        }
    }

    /**
     * mClient is assigned only in onResult; until then startSynthesizer ends the run with
     * NetWorkError.
     */
    private void initSynthesizer() {
        AWSMobileClient.getInstance().initialize(mContext, new Callback<UserStateDetails>() {
            @Override
            public void onResult(final UserStateDetails userStateDetails) {
                mClient = new AmazonPollyPresigningClient(AWSMobileClient.getInstance());
                Logger.debug(TAG, "onResult: Created polly pre-signing client");
                new AmazonSynthesizer.GetPollyVoices().execute();
            }

            @Override
            public void onError(final Exception e) {
                Logger.warn(TAG, "onError: Initialization error" + e.getMessage());
            }
        });
    }

    /**
     * Calls describeVoices on an AsyncTask background thread; a RuntimeException from the call is
     * logged and not rethrown.
     */
    private class GetPollyVoices extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DescribeVoicesRequest describeVoicesRequest = new DescribeVoicesRequest();
            try {
                DescribeVoicesResult describeVoicesResult = mClient.describeVoices(describeVoicesRequest);
                for (Voice voice : describeVoicesResult.getVoices()) {
                }
            } catch (RuntimeException e) {
                Logger.warn(TAG, "Unable to get available voices. " + e.getMessage());
            }
            return null;
        }
    }


    @Override
    public void initSpeechParams() {
        Logger.warn(TAG, "init speech params");
    }

    @Override
    public void startSynthesizer() {
        initSpeechParams();
        int synthesisLength = findSynthesizerLength(mText, mEndIndex, ONE_COUNT);
        // mCurrentText keeps its pause markers because changeSpeed later hands it to
        // appendSyncFile, which turns leading markers into silence.
        mCurrentText = mText.substring(mEndIndex, mEndIndex + synthesisLength);

        // The range callback fires only when the text needs more than one chunk.
        if (mText.length() > ONE_COUNT) {
            mSynthesizerManageListener.onSynthesizeRange(mEndIndex, synthesisLength);
        }

        mStartIndex = mEndIndex;
        mEndIndex += synthesisLength;
        isWorking = true;

        // Markers are removed only from the text sent to Polly, so they are not spoken; the audio
        // pauses come from mCurrentText instead.
        String text = mCurrentText.replace(DFLAG1, "");
        text = text.replace(DFLAG2, "");

        // The voice id comes from the person name stored in AppSettings, looked up through
        // VoicePersonManage.
        String voiceId = VoicePersonManage.instance(mContext).getVoiceIdByName(AppSettings.getInstance(mContext).getVoicePersonName());

        SynthesizeSpeechPresignRequest presignRequest = new SynthesizeSpeechPresignRequest()
                .withText(getSynText(text))
                .withVoiceId(voiceId)
                .withOutputFormat(OutputFormat.Pcm);

        if (mClient == null) {
            isWorking = false;
            mSynthesizerManageListener.onSynthesizeEnd(NetWorkError, mContext.getString(R.string.network_error));
            return;
        }
        URL presignedSynthesizeSpeechUrl = mClient.getPresignedSynthesizeSpeechUrl(presignRequest);

        // urlTime is taken only for the first chunk and measures the time until its presigned URL
        // is ready.
        if(isFirstFrame){
            urlTime = SystemClock.elapsedRealtime() - startTTSTime;
        }

        // The chunk is saved under its chunk number in the TTS directory, and this object receives
        // the success, progress or failure callback.
        Downloader.getInstance().download(presignedSynthesizeSpeechUrl, StoragePaths.getTtsDirectory(), mSynthesizerCount + ".pcm", this);
    }

    @Override
    public void stopSpeaking() {
        Logger.warn(TAG, "stopSpeaking");
    }

    @Override
    public void pauseSpeaking() {
        Logger.warn(TAG, "pauseSpeaking");
        // Pausing is a cancel: isCanceled is set so the pending download callback stops, and
        // nothing records where to continue.
        cancel();
    }

    @Override
    public void resumeSpeaking() {
        Logger.warn(TAG, "resumeSpeaking");
        // Resuming calls start on the whole text, which clears the cached PCM files and
        // synthesizes again from index 0.
        start(mText);
    }

    /**
     * Writes content with the platform default charset to filename plus ".txt" in the TTS
     * directory; any exception is printed and not rethrown.
     */
    public static void save(String filename, String content) {
        FileOutputStream os = null;
        try {
            File file = new File(StoragePaths.getTtsDirectory(), filename + ".txt");
            os = new FileOutputStream(file);
            os.write(content.getBytes());
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

        }
    }

}
