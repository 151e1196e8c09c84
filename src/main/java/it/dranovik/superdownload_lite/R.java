package it.dranovik.superdownload_lite;

public final class R {
    public static final class array {
        public static final int choice_downloading=0x7f060001;
        public static final int choice_finished=0x7f060000;
        public static final int choice_other=0x7f060003;
        public static final int choice_paused=0x7f060002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_sysbar_quicksettings=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int icon_big=0x7f020002;
    }
    public static final class id {
        public static final int edit_url=0x7f090001;
        public static final int image_bg=0x7f090010;
        public static final int layout_root=0x7f090000;
        public static final int menu_add=0x7f090014;
        public static final int menu_history=0x7f090015;
        public static final int menu_settings=0x7f090016;
        public static final int no_files=0x7f09000f;
        public static final int notification_icon=0x7f090011;
        public static final int notification_progress_bar=0x7f090013;
        public static final int notification_progress_text=0x7f090012;
        public static final int progress=0x7f090002;
        public static final int progress_bar=0x7f09000d;
        public static final int row_dual_mode=0x7f090009;
        public static final int row_threads=0x7f09000b;
        public static final int row_time=0x7f090007;
        public static final int text_dual_mode=0x7f09000a;
        public static final int text_expand=0x7f09000e;
        public static final int text_filename=0x7f090004;
        public static final int text_progress=0x7f090005;
        public static final int text_speed=0x7f090006;
        public static final int text_status=0x7f090003;
        public static final int text_threads=0x7f09000c;
        public static final int text_time=0x7f090008;
    }
    public static final class layout {
        public static final int dialog_add=0x7f030000;
        public static final int main=0x7f030001;
        public static final int notification=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int about=0x7f050020;
        public static final int about_desc=0x7f050021;
        public static final int app_name=0x7f050000;
        public static final int big_chunks=0x7f05001e;
        public static final int big_chunks_desc=0x7f05001f;
        public static final int buy_text=0x7f050003;
        public static final int buy_text_mess=0x7f050005;
        public static final int buy_text_subj=0x7f050004;
        public static final int cat_about=0x7f050026;
        public static final int cat_general=0x7f050024;
        public static final int cat_network=0x7f050025;
        public static final int download_dir=0x7f050018;
        public static final int download_dir_desc=0x7f050019;
        public static final int dual_mode=0x7f05001a;
        public static final int dual_mode_desc=0x7f05001b;
        public static final int menu_add=0x7f050014;
        public static final int menu_history=0x7f050015;
        public static final int menu_settings=0x7f050013;
        public static final int multi_thread=0x7f05001c;
        public static final int multi_thread_desc=0x7f05001d;
        public static final int need_gingerbread=0x7f050006;
        public static final int no_files=0x7f050001;
        public static final int no_multi_file=0x7f050009;
        public static final int other_apps=0x7f050022;
        public static final int other_apps_desc=0x7f050023;
        public static final int outdir_error=0x7f050007;
        public static final int partial_found=0x7f050008;
        public static final int show_notification=0x7f050016;
        public static final int show_notification_desc=0x7f050017;
        public static final int text_filename=0x7f05000a;
        public static final int text_progress=0x7f05000b;
        public static final int text_speed=0x7f05000d;
        public static final int text_threads=0x7f05000e;
        public static final int text_time=0x7f05000c;
        public static final int ticker_failed=0x7f050011;
        public static final int ticker_finished=0x7f050010;
        public static final int ticker_paused=0x7f050012;
        public static final int ticker_started=0x7f05000f;
        public static final int title_add=0x7f050002;
    }
    public static final class style {
        public static final int NotificationText=0x7f070000;
        public static final int NotificationTitle=0x7f070001;
        public static final int ProgressBar=0x7f070002;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
