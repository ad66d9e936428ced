package com.tencent.qqnbg;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int backdrop_shape=0x7f020000;
        public static final int button_bk=0x7f020001;
        public static final int button_down=0x7f020002;
        public static final int button_txt_bk=0x7f020003;
        public static final int button_up=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int logo=0x7f020006;
        public static final int splash_800=0x7f020007;
        public static final int tenpaybar=0x7f020008;
    }
    public static final class id {
        public static final int bt_cancel=0x7f070008;
        public static final int cancel_layout=0x7f070007;
        public static final int linearLayout2=0x7f070002;
        public static final int linearLayout3=0x7f070003;
        public static final int linearLayout4=0x7f070001;
        public static final int pb_download=0x7f070006;
        public static final int progressBar=0x7f07000b;
        public static final int relativeLayout=0x7f07000a;
        public static final int relativeLayout2=0x7f070000;
        public static final int static_textfield=0x7f070009;
        public static final int tip=0x7f070004;
        public static final int tx_dwonload=0x7f070005;
        public static final int webview=0x7f07000c;
    }
    public static final class anim {
        public static final int acticity_in=0x7f040000;
        public static final int acticity_out=0x7f040001;
    }
    public static final class layout {
        public static final int download_activity_view=0x7f030000;
        public static final int main=0x7f030001;
        public static final int tenpay_view=0x7f030002;
        public static final int version_check_view=0x7f030003;
    }
    public static final class string {
        public static final int MIDLET_CLASS=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int bt_cancle=0x7f050004;
        public static final int bt_download=0x7f050002;
        public static final int bt_gotogame=0x7f050003;
        public static final int downloadtip=0x7f050005;
        public static final int version_check_tip=0x7f050006;
        public static final int wtlogin_internal=0x7f050009;
        public static final int wtlogin_needaccount=0x7f050008;
        public static final int wtlogin_neterror=0x7f050007;
    }
    public static final class style {
        public static final int Theme=0x7f060000;
        public static final int noAnimation=0x7f060001;
    }
}
