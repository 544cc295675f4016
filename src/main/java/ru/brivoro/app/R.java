package ru.brivoro.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int gs_accent = 0x7f040032;
        public static int gs_bg = 0x7f040033;
        public static int gs_extreme = 0x7f040034;
        public static int gs_panel = 0x7f040035;
    }

    public static final class drawable {
        private drawable() {}
        public static int ava_alien = 0x7f060056;
        public static int ava_astronaut = 0x7f060057;
        public static int ava_bear = 0x7f060058;
        public static int ava_cat = 0x7f060059;
        public static int ava_cyborg = 0x7f06005a;
        public static int ava_deer = 0x7f06005b;
        public static int ava_diver = 0x7f06005c;
        public static int ava_dragon = 0x7f06005d;
        public static int ava_fox = 0x7f06005e;
        public static int ava_gasmask = 0x7f06005f;
        public static int ava_helmet = 0x7f060060;
        public static int ava_kitsune = 0x7f060061;
        public static int ava_knight = 0x7f060062;
        public static int ava_mecha = 0x7f060063;
        public static int ava_ninja = 0x7f060064;
        public static int ava_operator = 0x7f060065;
        public static int ava_owl = 0x7f060066;
        public static int ava_panda = 0x7f060067;
        public static int ava_phoenix = 0x7f060068;
        public static int ava_pilot = 0x7f060069;
        public static int ava_samurai = 0x7f06006a;
        public static int ava_skull = 0x7f06006b;
        public static int ava_tiger = 0x7f06006c;
        public static int ava_wolf = 0x7f06006d;
        public static int commander_drum_anim = 0x7f060076;
        public static int ic_notification = 0x7f06007d;
        public static int logo_anim = 0x7f06007e;
        public static int poster_rutube = 0x7f06008c;
        public static int poster_tiktok = 0x7f06008d;
        public static int poster_vk = 0x7f06008e;
        public static int poster_youtube = 0x7f06008f;
        public static int react_100 = 0x7f060090;
        public static int react_burst_anim = 0x7f060091;
        public static int react_fire = 0x7f060092;
        public static int react_heart = 0x7f060093;
        public static int react_like = 0x7f060094;
        public static int react_lol = 0x7f060095;
        public static int react_sad = 0x7f060096;
        public static int react_salute = 0x7f060097;
        public static int react_wow = 0x7f060098;
        public static int role_assault = 0x7f060099;
        public static int role_commander = 0x7f06009a;
        public static int role_driver = 0x7f06009b;
        public static int role_generic = 0x7f06009c;
        public static int role_gunner = 0x7f06009d;
        public static int role_medic = 0x7f06009e;
        public static int role_scout = 0x7f06009f;
        public static int role_sniper = 0x7f0600a0;
        public static int splash_mobile_anim = 0x7f0600a1;
        public static int stk_afk = 0x7f0600a2;
        public static int stk_alarm = 0x7f0600a3;
        public static int stk_alien = 0x7f0600a4;
        public static int stk_bye = 0x7f0600a5;
        public static int stk_clap = 0x7f0600a6;
        public static int stk_coffee = 0x7f0600a7;
        public static int stk_coolfire = 0x7f0600a8;
        public static int stk_facepalm = 0x7f0600a9;
        public static int stk_facepalm_anim = 0x7f0600aa;
        public static int stk_flex = 0x7f0600ab;
        public static int stk_gamepad = 0x7f0600ac;
        public static int stk_lolcat = 0x7f0600ad;
        public static int stk_love = 0x7f0600ae;
        public static int stk_onair = 0x7f0600af;
        public static int stk_party = 0x7f0600b0;
        public static int stk_pizza = 0x7f0600b1;
        public static int stk_popcorn = 0x7f0600b2;
        public static int stk_question = 0x7f0600b3;
        public static int stk_rocket = 0x7f0600b4;
        public static int stk_rocket_anim = 0x7f0600b5;
        public static int stk_shush = 0x7f0600b6;
        public static int stk_skull = 0x7f0600b7;
        public static int stk_skull_anim = 0x7f0600b8;
        public static int stk_sleep = 0x7f0600b9;
        public static int stk_thumbdown = 0x7f0600ba;
        public static int stk_thumbup = 0x7f0600bb;
        public static int stk_thumbup_anim = 0x7f0600bc;
        public static int stk_trophy = 0x7f0600bd;
        public static int stk_trophy_anim = 0x7f0600be;
        public static int theme_business = 0x7f0600bf;
        public static int theme_business_anim = 0x7f0600c0;
        public static int theme_community = 0x7f0600c1;
        public static int theme_community_anim = 0x7f0600c2;
        public static int theme_family = 0x7f0600c3;
        public static int theme_family_anim = 0x7f0600c4;
        public static int theme_friends = 0x7f0600c5;
        public static int theme_friends_anim = 0x7f0600c6;
        public static int theme_gaming = 0x7f0600c7;
        public static int theme_gaming_anim = 0x7f0600c8;
        public static int theme_neutral = 0x7f0600c9;
        public static int theme_neutral_anim = 0x7f0600ca;
        public static int tv_banner = 0x7f0600cd;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_fg = 0x7f0b0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_BrivoRo = 0x7f0d010e;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }
}
