// Stand-in for the Amazon Polly model: one voice of the voice list.
package com.amazonaws.services.polly.model;

public class Voice {
}
