// Stand-in for the DAVA engine's Android activity, the host that loads SentryBridge. The engine is
// not rebuilt: this keeps only what the project calls, the running activity through instance().
package com.dava.engine;

import android.app.Activity;
import android.os.Bundle;

public class DavaActivity extends Activity {
    private static DavaActivity activity = null;

    public static DavaActivity instance() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }
}
