// Stand-in for the renamed copy com.loopj.android.httppush of android-async-http: a thin subclass of the served 1.4.9 class.
package com.loopj.android.httppush;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
