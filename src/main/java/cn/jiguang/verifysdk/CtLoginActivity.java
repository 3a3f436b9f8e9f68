package cn.jiguang.verifysdk;

import cn.jiguang.verifysdk.activity.BaseActivity;
import cn.jiguang.verifysdk.activity.CtLoginActivity2;
import cn.jiguang.verifysdk.activity.CycleActivity;

/**
 * The auth page for CU, CT and the test UI; CtLoginActivity2 holds its logic.
 */
public class CtLoginActivity extends BaseActivity {

    /**
     * Returns a new CtLoginActivity2 on every call; nothing is held here.
     */
    @Override
    public CycleActivity getCycleActivity() {
        return new CtLoginActivity2();
    }
}
