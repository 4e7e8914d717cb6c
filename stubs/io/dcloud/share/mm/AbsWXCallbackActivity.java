package io.dcloud.share.mm;

import android.app.Activity;

/** Stand-in for the uni-app runtime's WeChat callback activity; the runtime does the handling. */
public class AbsWXCallbackActivity extends Activity {
}
