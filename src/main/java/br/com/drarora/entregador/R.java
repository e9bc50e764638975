package br.com.drarora.entregador;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034221;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int splash = 2131165440;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int nova_corrida = 2131689474;
        public static int oferta_alerta_curto = 2131689475;
        public static int oferta_alerta_curto_loop = 2131689476;
        public static int oferta_beep_classico = 2131689477;
        public static int oferta_beep_classico_loop = 2131689478;
        public static int oferta_ding_dong = 2131689479;
        public static int oferta_ding_dong_loop = 2131689480;
        public static int oferta_flex = 2131689481;
        public static int oferta_flex_loop = 2131689482;
        public static int oferta_sino_2x = 2131689483;
        public static int oferta_sino_2x_loop = 2131689484;
        public static int oferta_sino_classico = 2131689485;
        public static int oferta_sino_classico_loop = 2131689486;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755076;
        public static int gcm_defaultSenderId = 2131755084;
        public static int google_api_key = 2131755085;
        public static int google_app_id = 2131755086;
        public static int google_crash_reporting_api_key = 2131755087;
        public static int google_storage_bucket = 2131755088;
        public static int package_name = 2131755200;
        public static int project_id = 2131755206;
        public static int title_activity_main = 2131755214;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }
}
