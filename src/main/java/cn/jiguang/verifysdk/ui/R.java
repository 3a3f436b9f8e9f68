package cn.jiguang.verifysdk.ui;

/**
 * View ids of the auth page LoginUIHelper builds; the click handlers switch on 1001 and 1007.
 */
public final class R {
    public static final class id {
        public static final int return_btn = 1001;
        public static final int nav_bar = 1002;
        public static final int logo_img = 1003;
        public static final int login_area = 1004;
        public static final int number_field = 1005;
        public static final int sub_slogan = 1006;
        public static final int login_button = 1007;
        public static final int privacy_tv = 1008;
        public static final int protocol_cb_layout = 1009;
    }
}
