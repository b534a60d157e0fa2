package com.nortato.tv;

public final class R {

    public static final class drawable {
        public static final int banner=0x7f010000;
        public static final int dialog_background=0x7f010001;
        public static final int icon=0x7f010002;
        public static final int xq_black_cannon=0x7f010003;
        public static final int xq_black_elephant=0x7f010004;
        public static final int xq_black_guard=0x7f010005;
        public static final int xq_black_horse=0x7f010006;
        public static final int xq_black_king=0x7f010007;
        public static final int xq_black_pawn=0x7f010008;
        public static final int xq_black_rook=0x7f010009;
        public static final int xq_red_cannon=0x7f01000a;
        public static final int xq_red_elephant=0x7f01000b;
        public static final int xq_red_guard=0x7f01000c;
        public static final int xq_red_horse=0x7f01000d;
        public static final int xq_red_king=0x7f01000e;
        public static final int xq_red_pawn=0x7f01000f;
        public static final int xq_red_rook=0x7f010010;
    }
    public static final class raw {
        public static final int capture=0x7f020000;
        public static final int check_voice=0x7f020001;
        public static final int music=0x7f020002;
        public static final int place=0x7f020003;
    }
    public static final class style {
        public static final int YaqiDialog=0x7f030000;
        public static final int YaqiTheme=0x7f030001;
    }
}
