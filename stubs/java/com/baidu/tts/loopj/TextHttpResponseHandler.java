// Stand-in for the loopj text response handler repackaged inside the Baidu TTS jar: the body as text.
package com.baidu.tts.loopj;

import org.apache.http.Header;

public abstract class TextHttpResponseHandler {
    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);
}
