package com.sj.emoji;

/** 具体的表情资源，使用代码生成 */
public final class R {

    public static final class mipmap {
        /** emoji表情资源 */
        public static final int  emoji_0x1f319 = 0x7F0D004A;
        public static final int  emoji_0x1f31f = 0x7F0D004B;
        public static final int  emoji_0x1f339 = 0x7F0D004C;
        public static final int  emoji_0x1f33b = 0x7F0D004D;
        public static final int  emoji_0x1f341 = 0x7F0D004E;
        public static final int  emoji_0x1f343 = 0x7F0D004F;
        public static final int  emoji_0x1f37a = 0x7F0D0050;
        public static final int  emoji_0x1f380 = 0x7F0D0051;
        public static final int  emoji_0x1f381 = 0x7F0D0052;
        public static final int  emoji_0x1f382 = 0x7F0D0053;
        public static final int  emoji_0x1f385 = 0x7F0D0054;
        public static final int  emoji_0x1f3e0 = 0x7F0D0055;
        public static final int  emoji_0x1f431 = 0x7F0D0056;
        public static final int  emoji_0x1f436 = 0x7F0D0057;
        public static final int  emoji_0x1f444 = 0x7F0D0058;
        public static final int  emoji_0x1f446 = 0x7F0D0059;
        public static final int  emoji_0x1f447 = 0x7F0D005A;
        public static final int  emoji_0x1f448 = 0x7F0D005B;
        public static final int  emoji_0x1f449 = 0x7F0D005C;
        public static final int  emoji_0x1f44a = 0x7F0D005D;
        public static final int  emoji_0x1f44c = 0x7F0D005E;
        public static final int  emoji_0x1f44d = 0x7F0D005F;
        public static final int  emoji_0x1f44e = 0x7F0D0060;
        public static final int  emoji_0x1f44f = 0x7F0D0061;
        public static final int  emoji_0x1f457 = 0x7F0D0062;
        public static final int  emoji_0x1f466 = 0x7F0D0063;
        public static final int  emoji_0x1f467 = 0x7F0D0064;
        public static final int  emoji_0x1f468 = 0x7F0D0065;
        public static final int  emoji_0x1f469 = 0x7F0D0066;
        public static final int  emoji_0x1f47b = 0x7F0D0067;
        public static final int  emoji_0x1f47f = 0x7F0D0068;
        public static final int  emoji_0x1f48e = 0x7F0D0069;
        public static final int  emoji_0x1f494 = 0x7F0D006A;
        public static final int  emoji_0x1f4a3 = 0x7F0D006B;
        public static final int  emoji_0x1f4aa = 0x7F0D006C;
        public static final int  emoji_0x1f4f1 = 0x7F0D006D;
        public static final int  emoji_0x1f50d = 0x7F0D006E;
        public static final int  emoji_0x1f559 = 0x7F0D006F;
        public static final int  emoji_0x1f601 = 0x7F0D0070;
        public static final int  emoji_0x1f602 = 0x7F0D0071;
        public static final int  emoji_0x1f603 = 0x7F0D0072;
        public static final int  emoji_0x1f604 = 0x7F0D0073;
        public static final int  emoji_0x1f609 = 0x7F0D0074;
        public static final int  emoji_0x1f60a = 0x7F0D0075;
        public static final int  emoji_0x1f60c = 0x7F0D0076;
        public static final int  emoji_0x1f60d = 0x7F0D0077;
        public static final int  emoji_0x1f60f = 0x7F0D0078;
        public static final int  emoji_0x1f612 = 0x7F0D0079;
        public static final int  emoji_0x1f613 = 0x7F0D007A;
        public static final int  emoji_0x1f614 = 0x7F0D007B;
        public static final int  emoji_0x1f616 = 0x7F0D007C;
        public static final int  emoji_0x1f618 = 0x7F0D007D;
        public static final int  emoji_0x1f61a = 0x7F0D007E;
        public static final int  emoji_0x1f61c = 0x7F0D007F;
        public static final int  emoji_0x1f61d = 0x7F0D0080;
        public static final int  emoji_0x1f61e = 0x7F0D0081;
        public static final int  emoji_0x1f620 = 0x7F0D0082;
        public static final int  emoji_0x1f621 = 0x7F0D0083;
        public static final int  emoji_0x1f622 = 0x7F0D0084;
        public static final int  emoji_0x1f623 = 0x7F0D0085;
        public static final int  emoji_0x1f625 = 0x7F0D0086;
        public static final int  emoji_0x1f628 = 0x7F0D0087;
        public static final int  emoji_0x1f62a = 0x7F0D0088;
        public static final int  emoji_0x1f62d = 0x7F0D0089;
        public static final int  emoji_0x1f630 = 0x7F0D008A;
        public static final int  emoji_0x1f631 = 0x7F0D008B;
        public static final int  emoji_0x1f632 = 0x7F0D008C;
        public static final int  emoji_0x1f633 = 0x7F0D008D;
        public static final int  emoji_0x1f637 = 0x7F0D008E;
        public static final int  emoji_0x1f64f = 0x7F0D008F;
        public static final int  emoji_0x1f697 = 0x7F0D0090;
        public static final int  emoji_0x2600 = 0x7F0D0091;
        public static final int  emoji_0x2601 = 0x7F0D0092;
        public static final int  emoji_0x2614 = 0x7F0D0093;
        public static final int  emoji_0x2615 = 0x7F0D0094;
        public static final int  emoji_0x26a1 = 0x7F0D0095;
        public static final int  emoji_0x26bd = 0x7F0D0096;
        public static final int  emoji_0x270a = 0x7F0D0097;
        public static final int  emoji_0x270c = 0x7F0D0098;
        public static final int  emoji_0x2764 = 0x7F0D0099;
    }
}
