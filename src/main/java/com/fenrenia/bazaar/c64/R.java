package com.fenrenia.bazaar.c64;

/**
 * Wrapper class for all resources shipped with the application. Not
 * meant for human consumption
 * 
 */
public final class R {
    public static final class anim {
        public static final int fast_fade_in=0x7f040000;
    }
    public static final class array {
        public static final int set_as_popup_entries=0x7f050000;
        public static final int set_as_popup_values=0x7f050001;
    }
    /**
         * Custom attributes
         */
    public static final class attr {
        public static final int isGoneWithoutAd=0x7f010005;
        public static final int refreshInterval=0x7f010004;
        public static final int keywords=0x7f010003;
        public static final int textColor=0x7f010002;
        public static final int backgroundColor=0x7f010001;
        public static final int testing=0x7f010000;
    }
    public static final class drawable {
        public static final int background_image=0x7f020000;
        public static final int background_listview=0x7f020001;
        public static final int btn_custom=0x7f020002;
        public static final int btn_custom_background=0x7f020003;
        public static final int button_stop=0x7f020004;
        public static final int button_youtube=0x7f020005;
        public static final int c64_asterisks=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int logo_youtube=0x7f020008;
        public static final int orb=0x7f020009;
        public static final int play=0x7f02000a;
        public static final int shape_image_clicked=0x7f02000b;
        public static final int shape_image_normal=0x7f02000c;
        public static final int shape_stop_button_clicked=0x7f02000d;
        public static final int shape_stop_button_normal=0x7f02000e;
        public static final int star_disabled=0x7f02000f;
        public static final int star_enabled=0x7f020010;
        public static final int test_screen=0x7f020011;
        public static final int test_screen_youtube=0x7f020012;
        public static final int test_screen_youtube_clicked=0x7f020013;
        public static final int transparent_pixel=0x7f020014;
    }
    public static final class id {
        public static final int SecondaryProgress=0x01010000;
        public static final int ad=0x7f070002;
        public static final int btn_latest=0x7f070011;
        public static final int btn_popular=0x7f070012;
        public static final int btn_set_as=0x7f07000e;
        public static final int btn_share=0x7f07000d;
        public static final int btn_stop=0x7f070006;
        public static final int hsv_viewer=0x7f070000;
        public static final int hsv_viewer_layout=0x7f070001;
        public static final int img_image=0x7f070016;
        public static final int img_viewer=0x7f070008;
        public static final int img_youtube=0x7f07001a;
        public static final int ll_mini_player=0x7f070005;
        public static final int ll_row_thread=0x7f070015;
        public static final int ll_row_throbber=0x7f07001b;
        public static final int ll_text=0x7f070017;
        public static final int ll_viewer_large=0x7f070007;
        public static final int lst_detail_tunes=0x7f070004;
        public static final int lst_latest=0x7f070013;
        public static final int lst_popular=0x7f070014;
        public static final int pb_buffer=0x7f07000c;
        public static final int pb_throbber=0x7f07001c;
        public static final int rb_rating=0x7f070019;
        public static final int rb_rating_input=0x7f07000b;
        public static final int rg_selector=0x7f070010;
        public static final int txt_description=0x7f070003;
        public static final int txt_please_rate=0x7f07000a;
        public static final int txt_published=0x7f070018;
        public static final int txt_title=0x7f070009;
        public static final int vid_viewer=0x7f07000f;
    }
    public static final class layout {
        public static final int btn_custom_background=0x7f030000;
        public static final int details_viewer=0x7f030001;
        public static final int image_viewer=0x7f030002;
        public static final int layout_image_viewer_item=0x7f030003;
        public static final int layout_stream_player_dialog=0x7f030004;
        public static final int layout_video_viewer=0x7f030005;
        public static final int main=0x7f030006;
        public static final int row_thread=0x7f030007;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
    }
    public static final class styleable {
        /**
           Attributes that can be used with a com_admob_android_ads_AdView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_testing com.admob.android.ads:testing}</code></td><td></td></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_backgroundColor com.admob.android.ads:backgroundColor}</code></td><td></td></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_textColor com.admob.android.ads:textColor}</code></td><td></td></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_keywords com.admob.android.ads:keywords}</code></td><td></td></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_refreshInterval com.admob.android.ads:refreshInterval}</code></td><td></td></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_isGoneWithoutAd com.admob.android.ads:isGoneWithoutAd}</code></td><td></td></tr>
           </table>
           @see #com_admob_android_ads_AdView_testing
           @see #com_admob_android_ads_AdView_backgroundColor
           @see #com_admob_android_ads_AdView_textColor
           @see #com_admob_android_ads_AdView_keywords
           @see #com_admob_android_ads_AdView_refreshInterval
           @see #com_admob_android_ads_AdView_isGoneWithoutAd
         */
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005
        };
        /**
          <p>This symbol is the offset where the {@link com.fenrenia.bazaar.c64.R.attr#isGoneWithoutAd}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name com.admob.android.ads:isGoneWithoutAd
        */
        public static final int com_admob_android_ads_AdView_isGoneWithoutAd = 5;
        /**
          <p> This symbol is the offset where the {@link com.fenrenia.bazaar.c64.R.attr#refreshInterval}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name com.admob.android.ads:refreshInterval
        */
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        /**
          <p> This symbol is the offset where the {@link com.fenrenia.bazaar.c64.R.attr#keywords}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name com.admob.android.ads:keywords
        */
        public static final int com_admob_android_ads_AdView_keywords = 3;
        /**
          <p> This symbol is the offset where the {@link com.fenrenia.bazaar.c64.R.attr#textColor}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name com.admob.android.ads:textColor
        */
        public static final int com_admob_android_ads_AdView_textColor = 2;
        /**
          <p> This symbol is the offset where the {@link com.fenrenia.bazaar.c64.R.attr#backgroundColor}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name com.admob.android.ads:backgroundColor
        */
        public static final int com_admob_android_ads_AdView_backgroundColor = 1;
        /**
          <p> This symbol is the offset where the {@link com.fenrenia.bazaar.c64.R.attr#testing}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name com.admob.android.ads:testing
        */
        public static final int com_admob_android_ads_AdView_testing = 0;
    }
}
