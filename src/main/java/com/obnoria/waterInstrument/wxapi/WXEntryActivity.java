/*
 * Declares an activity that adds nothing to the inherited callback handling of its base class.
 */
package com.obnoria.waterInstrument.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
