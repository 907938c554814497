package com.BradeNia.chipread2;

public final class R {
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f010001;
        public static final int buttonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int button_color=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int keys_color=0x7f020002;
        public static final int mainwindow_color=0x7f020003;
    }
    public static final class id {
        public static final int BStart=0x7f0a0017;
        public static final int BStation=0x7f0a0019;
        public static final int ChipInfo=0x7f0a0014;
        public static final int ClearBox=0x7f0a0012;
        public static final int LinearLayoutSC2=0x7f0a0001;
        public static final int LinearLayoutSS2=0x7f0a0005;
        public static final int LoadBaseBut=0x7f0a0010;
        public static final int SaveDNSBut=0x7f0a0013;
        public static final int Settings=0x7f0a000d;
        public static final int StartDelay=0x7f0a0011;
        public static final int TopButton=0x7f0a000a;
        public static final int WriteChipBut=0x7f0a0008;
        public static final int WriteChipInfo=0x7f0a0015;
        public static final int WriteChipSCBut=0x7f0a0003;
        public static final int action_settings=0x7f0a001c;
        public static final int bChip=0x7f0a0018;
        public static final int but_lay=0x7f0a0016;
        public static final int chessTable1=0x7f0a0000;
        public static final int editTextSS1=0x7f0a0007;
        public static final int fullscreen_content_controls=0x7f0a0009;
        public static final int icon=0x7f0a001a;
        public static final int keyNumTable1=0x7f0a0004;
        public static final int label=0x7f0a001b;
        public static final int setChipActivity1=0x7f0a000c;
        public static final int setStationActivity1=0x7f0a000b;
        public static final int textView1=0x7f0a000f;
        public static final int textView2=0x7f0a000e;
        public static final int textViewSC2=0x7f0a0002;
        public static final int textViewSS2=0x7f0a0006;
    }
    public static final class layout {
        public static final int activity_mode_select=0x7f030000;
        public static final int activity_set_chip=0x7f030001;
        public static final int activity_set_station=0x7f030002;
        public static final int activity_sfrchip_read=0x7f030003;
        public static final int activity_xlsfiles=0x7f030004;
    }
    public static final class menu {
        public static final int mode_select=0x7f090000;
        public static final int set_station=0x7f090001;
    }
    public static final class string {
        public static final int action_settings=0x7f070008;
        public static final int app_name=0x7f070000;
        public static final int chip_found=0x7f070004;
        public static final int chip_search=0x7f070003;
        public static final int dummy_button=0x7f070001;
        public static final int dummy_content=0x7f070002;
        public static final int hello_world=0x7f070009;
        public static final int nfc_off=0x7f070006;
        public static final int nfc_on=0x7f070005;
        public static final int title_activity_mode_select=0x7f070007;
        public static final int title_activity_set_station=0x7f07000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int ButtonBar=0x7f080003;
        public static final int ButtonBarButton=0x7f080005;
        public static final int FullscreenActionBarStyle=0x7f080006;
        public static final int FullscreenTheme=0x7f080002;
        public static final int TableButton2=0x7f080004;
    }
    public static final class styleable {
        /** Attributes that can be used with a ButtonBarContainerTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarButtonStyle com.BradeNia.chipread2:buttonBarButtonStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarStyle com.BradeNia.chipread2:buttonBarStyle}</code></td><td></td></tr>
           </table>
           @see #ButtonBarContainerTheme_buttonBarButtonStyle
           @see #ButtonBarContainerTheme_buttonBarStyle
         */
        public static final int[] ButtonBarContainerTheme = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.BradeNia.chipread2.R.attr#buttonBarButtonStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
          @attr name com.BradeNia.chipread2:buttonBarButtonStyle
        */
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        /**
          <p>This symbol is the offset where the {@link com.BradeNia.chipread2.R.attr#buttonBarStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
          @attr name com.BradeNia.chipread2:buttonBarStyle
        */
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
    };
    public static final class xml {
        public static final int filter_nfc=0x7f040000;
    }
}
