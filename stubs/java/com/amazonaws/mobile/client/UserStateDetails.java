// Stand-in for the AWS Mobile Client's user state: handed to onResult for the signed-in user.
package com.amazonaws.mobile.client;

public class UserStateDetails {
}
