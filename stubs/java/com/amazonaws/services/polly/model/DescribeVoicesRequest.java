// Stand-in for the Amazon Polly model: the voice list request.
package com.amazonaws.services.polly.model;

public class DescribeVoicesRequest {
}
