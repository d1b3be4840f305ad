// Stand-in for the Amazon Polly model: the voice list answer.
package com.amazonaws.services.polly.model;

import java.util.ArrayList;
import java.util.List;

public class DescribeVoicesResult {
    private final List<Voice> voices = new ArrayList<Voice>();

    public List<Voice> getVoices() {
        return voices;
    }
}
