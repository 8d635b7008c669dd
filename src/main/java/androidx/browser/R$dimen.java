/*
 * Holds int constants that name dimension resources, one per field, for code and layouts that look
 * sizes up by identifier rather than by value. The class has only static final fields and no
 * methods or state, and because the fields are compile-time constants their values are inlined
 * into any class that reads them.
 */
package androidx.browser;

/**
 * Each value is an identifier to pass to a resource lookup, not a size; the size itself comes from
 * the resources at run time.
 */
public final class R$dimen
{
    /**
     * The browser_actions entries come first, then the compat_ and notification_ groups, all in
     * ascending identifier order.
     */
    public static final int browser_actions_context_menu_max_width = 2131099723;
    public static final int browser_actions_context_menu_min_padding = 2131099724;
    public static final int compat_button_inset_horizontal_material = 2131099744;
    public static final int compat_button_inset_vertical_material = 2131099745;
    public static final int compat_button_padding_horizontal_material = 2131099746;
    public static final int compat_button_padding_vertical_material = 2131099747;
    public static final int compat_control_corner_material = 2131099748;
    public static final int compat_notification_large_icon_max_height = 2131099749;
    public static final int compat_notification_large_icon_max_width = 2131099750;
    public static final int notification_action_icon_size = 2131099760;
    public static final int notification_action_text_size = 2131099761;
    public static final int notification_big_circle_margin = 2131099762;
    public static final int notification_content_margin_start = 2131099763;
    public static final int notification_large_icon_height = 2131099764;
    public static final int notification_large_icon_width = 2131099765;
    public static final int notification_main_column_padding_top = 2131099766;
    public static final int notification_media_narrow_margin = 2131099767;
    public static final int notification_right_icon_size = 2131099768;
    public static final int notification_right_side_padding_top = 2131099769;
    public static final int notification_small_icon_background_padding = 2131099770;
    public static final int notification_small_icon_size_as_large = 2131099771;
    public static final int notification_subtext_size = 2131099772;
    public static final int notification_top_pad = 2131099773;
    public static final int notification_top_pad_large_text = 2131099774;
}
