package talretec.PuniPuniSum;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int img000=0x7f020001;
        public static final int img001=0x7f020002;
        public static final int img002=0x7f020003;
        public static final int img003=0x7f020004;
        public static final int img004=0x7f020005;
        public static final int img005=0x7f020006;
        public static final int img006=0x7f020007;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int bgm000=0x7f040000;
        public static final int se000=0x7f040001;
        public static final int se001=0x7f040002;
        public static final int se002=0x7f040003;
        public static final int se003=0x7f040004;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
