package com.pelvania.mobile;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int item_pelvania_contract_draw_card = 0x7f0c001f;
        public static int view_pelvania_contract_draw_grid = 0x7f0c002a;

        private layout() {
        }
    }

    public static final class interpolator {
        public static int listen_bond_emphasized = 0x7f0b0007;

        private interpolator() {
        }
    }

    public static final class id {
        public static int pelvania_contract_card_back_side = 0x7f090078;
        public static int pelvania_contract_card_face_image = 0x7f090079;
        public static int pelvania_contract_card_face_info = 0x7f09007a;
        public static int pelvania_contract_card_face_placeholder = 0x7f09007b;
        public static int pelvania_contract_card_face_side = 0x7f09007c;
        public static int pelvania_contract_card_grid = 0x7f09007d;
        public static int pelvania_contract_card_holder_name = 0x7f09007e;
        public static int pelvania_contract_card_number = 0x7f09007f;
        public static int pelvania_contract_easy_flip_view = 0x7f090080;

        private id() {
        }
    }

    public static final class font {
        public static int relationship_handbook_ink = 0x7f080000;

        private font() {
        }
    }

    public static final class drawable {
        public static int bback = 0x7f07004f;
        public static int chat_bubble_ai_avatar = 0x7f070058;
        public static int chat_interaction_angry = 0x7f070059;
        public static int chat_interaction_dislike = 0x7f07005a;
        public static int chat_interaction_hit = 0x7f07005b;
        public static int chat_interaction_hug = 0x7f07005c;
        public static int chat_interaction_miss = 0x7f07005d;
        public static int chat_interaction_pat = 0x7f07005e;
        public static int chat_switcher_ai_avatar = 0x7f07005f;
        public static int countdown_carousel_elapsed_background = 0x7f070073;
        public static int countdown_carousel_future_background = 0x7f070074;
        public static int dayback = 0x7f070075;
        public static int huiyuan1 = 0x7f070078;
        public static int ic_diary = 0x7f07007f;
        public static int ic_pelvania_launcher = 0x7f070080;
        public static int ic_pelvania_notification = 0x7f070081;
        public static int ic_listen_bond_tab_chat = 0x7f070082;
        public static int ic_listen_bond_tab_chat_filled = 0x7f070083;
        public static int ic_listen_bond_tab_home = 0x7f070084;
        public static int ic_listen_bond_tab_home_filled = 0x7f070085;
        public static int ic_listen_bond_tab_pair_world = 0x7f070086;
        public static int ic_listen_bond_tab_pair_world_filled = 0x7f070087;
        public static int ic_listen_bond_tab_personal_tree_hole = 0x7f070088;
        public static int ic_listen_bond_tab_personal_tree_hole_filled = 0x7f070089;
        public static int ic_listen_bond_tab_profile = 0x7f07008a;
        public static int ic_listen_bond_tab_profile_filled = 0x7f07008b;
        public static int ic_read = 0x7f07008c;
        public static int ic_relationship_year = 0x7f07008d;
        public static int ic_ticket = 0x7f07008e;
        public static int life_capsule_detail_partner = 0x7f07008f;
        public static int life_capsule_detail_self = 0x7f070090;
        public static int pelvania_adoption_background = 0x7f070091;
        public static int pelvania_contract_card_back = 0x7f070092;
        public static int pelvania_contract_card_info_scrim = 0x7f070093;
        public static int pelvania_contract_card_surface = 0x7f070094;
        public static int pelvania_contract_task_dual_chat = 0x7f070095;
        public static int pelvania_contract_task_early_wake = 0x7f070096;
        public static int pelvania_contract_task_membership_days = 0x7f070097;
        public static int pelvania_contract_task_membership_open = 0x7f070098;
        public static int pelvania_contract_task_moment = 0x7f070099;
        public static int pelvania_contract_task_private_chat = 0x7f07009a;
        public static int pelvania_contract_task_say_goodnight = 0x7f07009b;
        public static int pelvania_contract_task_say_love = 0x7f07009c;
        public static int pelvania_contract_task_send_membership = 0x7f07009d;
        public static int pelvania_contract_task_shared_read = 0x7f07009e;
        public static int pelvania_contract_task_tacit_quiz = 0x7f07009f;
        public static int pelvania_contract_task_today_topic = 0x7f0700a0;
        public static int pelvania_contract_task_tongpai = 0x7f0700a1;
        public static int pelvania_home_hero_action_blink = 0x7f0700a2;
        public static int pelvania_home_hero_action_look_left = 0x7f0700a3;
        public static int pelvania_home_hero_action_look_right = 0x7f0700a4;
        public static int pelvania_home_hero_classic_atlas = 0x7f0700a5;
        public static int pelvania_home_hero_idle_open = 0x7f0700a6;
        public static int pelvania_home_hero_morph_bexp2 = 0x7f0700a7;
        public static int pelvania_home_hero_morph_bexp3 = 0x7f0700a8;
        public static int pelvania_home_hero_morph_bexp4 = 0x7f0700a9;
        public static int pelvania_home_hero_morph_bexp5 = 0x7f0700aa;
        public static int pelvania_home_hero_morph_bexp6 = 0x7f0700ab;
        public static int pelvania_home_hero_morph_bexp7 = 0x7f0700ac;
        public static int pelvania_home_hero_morph_bexp8 = 0x7f0700ad;
        public static int pelvania_home_hero_shell_default = 0x7f0700ae;
        public static int pelvania_home_icon_life_capsule = 0x7f0700af;
        public static int pelvania_home_icon_pelvania_contract = 0x7f0700b0;
        public static int pelvania_home_icon_memory_album = 0x7f0700b1;
        public static int pelvania_home_icon_relationship_handbook = 0x7f0700b2;
        public static int pelvania_sticker_bqb1 = 0x7f0700b3;
        public static int pelvania_sticker_bqb10 = 0x7f0700b4;
        public static int pelvania_sticker_bqb11 = 0x7f0700b5;
        public static int pelvania_sticker_bqb12 = 0x7f0700b6;
        public static int pelvania_sticker_bqb13 = 0x7f0700b7;
        public static int pelvania_sticker_bqb2 = 0x7f0700b8;
        public static int pelvania_sticker_bqb3 = 0x7f0700b9;
        public static int pelvania_sticker_bqb4 = 0x7f0700ba;
        public static int pelvania_sticker_bqb5 = 0x7f0700bb;
        public static int pelvania_sticker_bqb6 = 0x7f0700bc;
        public static int pelvania_sticker_bqb7 = 0x7f0700bd;
        public static int pelvania_sticker_bqb8 = 0x7f0700be;
        public static int pelvania_sticker_bqb9 = 0x7f0700bf;
        public static int relationship_binding_link_background = 0x7f0700cd;
        public static int relationship_ring_stump = 0x7f0700ce;
        public static int shunjian = 0x7f0700cf;
        public static int tongpai1back = 0x7f0700d1;
        public static int wback = 0x7f0700d4;
        public static int world_feed_ai_avatar = 0x7f0700d5;

        private drawable() {
        }
    }

    public static final class dimen {
        public static int pelvania_contract_card_corner = 0x7f060067;
        public static int pelvania_contract_card_grid_item_horizontal_margin = 0x7f060068;
        public static int pelvania_contract_card_grid_item_vertical_margin = 0x7f060069;
        public static int pelvania_contract_card_grid_label_padding = 0x7f06006a;
        public static int pelvania_contract_card_grid_label_radius = 0x7f06006b;
        public static int pelvania_contract_card_grid_padding = 0x7f06006c;

        private dimen() {
        }
    }

    public static final class color {
        public static int pelvania_contract_card_holder_name = 0x7f050040;
        public static int pelvania_contract_card_info_scrim = 0x7f050041;
        public static int pelvania_contract_card_outline = 0x7f050042;
        public static int pelvania_contract_card_placeholder = 0x7f050043;
        public static int pelvania_contract_card_placeholder_text = 0x7f050044;
        public static int pelvania_launcher_foreground = 0x7f050045;
        public static int pelvania_notification_accent = 0x7f050046;
        public static int pelvania_palette_background = 0x7f050047;
        public static int pelvania_window_background = 0x7f050048;
        public static int memory_album_diary_cover = 0x7f050055;
        public static int memory_album_diary_lines = 0x7f050056;
        public static int memory_album_diary_page = 0x7f050057;
        public static int memory_album_diary_spine = 0x7f050058;
        public static int memory_album_reading_book = 0x7f050059;
        public static int memory_album_reading_detail = 0x7f05005a;
        public static int memory_album_reading_page = 0x7f05005b;
        public static int memory_album_relationship_ring = 0x7f05005c;
        public static int memory_album_relationship_ring_center = 0x7f05005d;
        public static int memory_album_relationship_ring_inner = 0x7f05005e;
        public static int memory_album_ticket = 0x7f05005f;
        public static int memory_album_ticket_detail = 0x7f050060;
        public static int memory_album_ticket_paper = 0x7f050061;

        private color() {
        }
    }

    public static final class anim {
        public static int listen_bond_activity_close_enter = 0x7f010019;
        public static int listen_bond_activity_close_exit = 0x7f01001a;
        public static int listen_bond_activity_open_enter = 0x7f01001b;
        public static int listen_bond_activity_open_exit = 0x7f01001c;

        private anim() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int network_security_config = 0x7f100003;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_Pelvania = 0x7f0e010f;

        private style() {
        }
    }
}
