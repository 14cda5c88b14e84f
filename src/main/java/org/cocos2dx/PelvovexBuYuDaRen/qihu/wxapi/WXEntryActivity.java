/*
 * Hands each launch intent straight to the Matrix SDK and shows nothing itself. A title-less
 * window is requested, the intent's extras are read once, function code 2070 is added, and
 * Matrix.execute gets the intent before the activity finishes.
 */
package org.cocos2dx.PelvovexBuYuDaRen.qihu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class WXEntryActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // Reading an extra unparcels the bundle; bail out if its content can't be read
        try {
        	intent.getStringExtra("try");
        } catch (Throwable e) {
            finish();
            return;
        }
        // The code goes onto the received intent itself, so Matrix sees the original extras plus
        // this one.
        intent.putExtra("function_code", 2070);
        Matrix.execute(WXEntryActivity.this, intent, null);
        finish();
    }
}
