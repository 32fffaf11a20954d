package com.talriro.TowerBloxx.House;

public final class R {
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int class_name=0x7f040001;
    }
    public static final class raw {
        public static final int city=0x7f030000;
        public static final int empty=0x7f030001;
        public static final int fanfare_bad=0x7f030002;
        public static final int fanfare_good=0x7f030003;
        public static final int fanfare_mediocre=0x7f030004;
        public static final int menu=0x7f030005;
        public static final int tower=0x7f030006;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
    }
    public static final class attr {
    }
}
