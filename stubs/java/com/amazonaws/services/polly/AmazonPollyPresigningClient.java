// Stand-in for the Amazon Polly presigning client. The served client signs only https:// URLs that
// no local replacement can answer, so this one presigns the plain http:// speech endpoint of the
// replacement server (stubs/server), carrying what the request holds. describeVoices answers an
// empty list (the app discards it).
package com.amazonaws.services.polly;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class AmazonPollyPresigningClient {
    private static final String ENDPOINT = "http://polly.us-east-1.amazonaws.com/v1/speech";

    public AmazonPollyPresigningClient(AWSMobileClient credentialsProvider) {
    }

    public DescribeVoicesResult describeVoices(DescribeVoicesRequest request) {
        // An empty list, with no call to the service.
        return new DescribeVoicesResult();
    }

    public URL getPresignedSynthesizeSpeechUrl(SynthesizeSpeechPresignRequest request) {
        try {
            // An unsigned http URL with a fixed 16000 sample rate; the SDK signs the request with
            // the credentials.
            return new URL(ENDPOINT + "?Text=" + URLEncoder.encode(request.getText(), "UTF-8")
                    + "&VoiceId=" + URLEncoder.encode(request.getVoiceId(), "UTF-8")
                    + "&OutputFormat=" + request.getOutputFormat() + "&SampleRate=16000");
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
