/*
 * Stand-in for the 360 game SDK's screen host (see Matrix). The game names it in its intents;
 * Matrix answers them itself, so this screen has nothing to show.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
