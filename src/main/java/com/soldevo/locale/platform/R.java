package com.soldevo.locale.platform;

public final class R
{
    public static final class id
    {
        public static final int soldevo_locale_menu_help = 0x7f070010;

        public static final int soldevo_locale_menu_dontsave = 0x7f070011;

        public static final int soldevo_locale_menu_save = 0x7f070012;
    }

    public static final class style
    {
        public static final int Theme_Locale_Dialog = 0x7f0d005b;

        public static final int Theme_Locale_Light = 0x7f0d005a;

        public static final int Theme_Locale_Dark = 0x7f0d0059;
    }

    public static final class string
    {
        public static final int soldevo_locale_marketactivity_dialog_message = 0x7f0c0013;

        public static final int soldevo_locale_marketactivity_dialog_title = 0x7f0c0012;

        public static final int soldevo_locale_menu_save = 0x7f0c0017;

        public static final int soldevo_locale_menu_dontsave = 0x7f0c0015;

        public static final int soldevo_locale_application_not_available = 0x7f0c000f;

        public static final int soldevo_locale_breadcrumb_format = 0x7f0c0010;

        public static final int soldevo_locale_breadcrumb_separator = 0x7f0c0011;

        public static final int soldevo_locale_marketactivity_dialog_button_search = 0x7f0c0014;

        public static final int soldevo_locale_menu_help = 0x7f0c0016;
    }

    public static final class drawable
    {
        public static final int soldevo_locale_ic_menu_dontsave = 0x7f020179;

        public static final int soldevo_locale_ic_menu_save = 0x7f02017b;

        public static final int soldevo_locale_ic_menu_help = 0x7f02017a;
    }

    public static final class menu
    {
        public static final int soldevo_locale_help_save_dontsave = 0x7f0e0000;
    }

    public static final class integer
    {
        public static final int soldevo_locale_maximum_blurb_length = 0x7f0b0001;
    }

}
