package uk.co.ixnenex.sdk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int icon = 2131230978;
    }

    public static final class layout {
        private layout() {}

        public static final int main = 2131492989;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131755086;
        public static final int hello = 2131755366;
    }
}
