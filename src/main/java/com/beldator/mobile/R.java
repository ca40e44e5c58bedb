package com.beldator.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static final int mail_widget_accent = 2131034646;
    public static final int mail_widget_chip = 2131034647;
    public static final int mail_widget_divider = 2131034648;
    public static final int mail_widget_on_accent = 2131034649;
    public static final int mail_widget_surface = 2131034650;
    public static final int mail_widget_text_primary = 2131034651;
    public static final int mail_widget_text_secondary = 2131034652;
    public static final int widget_accent = 2131034896;
    public static final int widget_border = 2131034897;
    public static final int widget_surface = 2131034898;
    public static final int widget_surface_sunken = 2131034899;
    public static final int widget_text_primary = 2131034900;
    public static final int widget_text_secondary = 2131034901;

    private color() {}
  }

  public static final class dimen {
    public static final int mail_widget_inner_radius = 2131100195;
    public static final int mail_widget_radius = 2131100196;

    private dimen() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 2131165329;
    public static final int ic_launcher_foreground = 2131165330;
    public static final int ic_mail_widget_attach = 2131165334;
    public static final int ic_mail_widget_compose = 2131165335;
    public static final int ic_mail_widget_refresh = 2131165336;
    public static final int ic_tile_orca = 2131165342;
    public static final int ic_widget_calendar = 2131165344;
    public static final int mail_widget_accent_pill = 2131165357;
    public static final int mail_widget_agenda_preview = 2131165358;
    public static final int mail_widget_bar = 2131165359;
    public static final int mail_widget_bg = 2131165360;
    public static final int mail_widget_chip_bg = 2131165361;
    public static final int mail_widget_compose_bg = 2131165362;
    public static final int mail_widget_dot = 2131165363;
    public static final int mail_widget_inbox_preview = 2131165364;
    public static final int widget_background = 2131165429;
    public static final int widget_button_bg = 2131165430;

    private drawable() {}
  }

  public static final class id {
    public static final int age_caption = 2131230788;
    public static final int agenda_caption = 2131230789;
    public static final int agenda_date = 2131230790;
    public static final int agenda_empty = 2131230791;
    public static final int agenda_list = 2131230792;
    public static final int agenda_refresh = 2131230793;
    public static final int agenda_title_block = 2131230794;
    public static final int cell_decisions = 2131230822;
    public static final int cell_drafts = 2131230823;
    public static final int cell_followups = 2131230824;
    public static final int cell_scheduling = 2131230825;
    public static final int content = 2131230845;
    public static final int count_decisions = 2131230850;
    public static final int count_drafts = 2131230851;
    public static final int count_followups = 2131230852;
    public static final int count_scheduling = 2131230853;
    public static final int empty_state = 2131230892;
    public static final int empty_text = 2131230893;
    public static final int ev_join = 2131230899;
    public static final int ev_meta = 2131230900;
    public static final int ev_root = 2131230901;
    public static final int ev_subject = 2131230902;
    public static final int ev_time = 2131230903;
    public static final int inbox_caption = 2131230942;
    public static final int inbox_compose = 2131230943;
    public static final int inbox_empty = 2131230944;
    public static final int inbox_filter = 2131230945;
    public static final int inbox_list = 2131230946;
    public static final int inbox_refresh = 2131230947;
    public static final int inbox_title = 2131230948;
    public static final int inbox_unread = 2131230949;
    public static final int meeting_brief = 2131230993;
    public static final int meeting_countdown = 2131230994;
    public static final int meeting_row = 2131230995;
    public static final int meeting_title = 2131230996;
    public static final int row_attach = 2131231090;
    public static final int row_dot = 2131231091;
    public static final int row_mailbox = 2131231093;
    public static final int row_preview = 2131231094;
    public static final int row_root = 2131231095;
    public static final int row_sender = 2131231096;
    public static final int row_subject = 2131231097;
    public static final int row_time = 2131231098;
    public static final int section_title = 2131231119;
    public static final int widget_root = 2131231217;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 2131427356;
    public static final int widget_agenda = 2131427438;
    public static final int widget_agenda_empty_row = 2131427439;
    public static final int widget_agenda_preview = 2131427440;
    public static final int widget_agenda_row = 2131427441;
    public static final int widget_agenda_section = 2131427442;
    public static final int widget_inbox = 2131427443;
    public static final int widget_inbox_preview = 2131427444;
    public static final int widget_inbox_row = 2131427445;
    public static final int widget_layout = 2131427446;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131558400;
    public static final int ic_launcher_foreground = 2131558401;
    public static final int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131689500;
    public static final int mail_widget_agenda_description = 2131689547;
    public static final int mail_widget_agenda_name = 2131689548;
    public static final int mail_widget_all = 2131689549;
    public static final int mail_widget_compose = 2131689550;
    public static final int mail_widget_inbox = 2131689551;
    public static final int mail_widget_inbox_description = 2131689552;
    public static final int mail_widget_inbox_empty = 2131689553;
    public static final int mail_widget_inbox_empty_filtered = 2131689554;
    public static final int mail_widget_inbox_name = 2131689555;
    public static final int mail_widget_join = 2131689556;
    public static final int mail_widget_loading = 2131689557;
    public static final int mail_widget_not_connected = 2131689558;
    public static final int mail_widget_refresh = 2131689559;
    public static final int mail_widget_refreshing = 2131689560;
    public static final int main_activity_title = 2131689561;
    public static final int tile_label = 2131689658;
    public static final int tile_subtitle_clear = 2131689659;
    public static final int tile_subtitle_open = 2131689660;
    public static final int widget_brief_missing = 2131689661;
    public static final int widget_brief_ready = 2131689662;
    public static final int widget_description = 2131689663;
    public static final int widget_empty = 2131689664;
    public static final int widget_name = 2131689665;
    public static final int widget_next_meeting = 2131689666;
    public static final int widget_queue_decisions = 2131689667;
    public static final int widget_queue_drafts = 2131689668;
    public static final int widget_queue_followups = 2131689669;
    public static final int widget_queue_scheduling = 2131689670;

    private string() {}
  }

  public static final class style {
    public static final int Theme_orca_mobile = 2131755636;

    private style() {}
  }

  public static final class xml {
    public static final int file_paths = 2131886080;
    public static final int network_security_config = 2131886082;
    public static final int widget_agenda_info = 2131886083;
    public static final int widget_inbox_info = 2131886084;
    public static final int widget_info = 2131886085;

    private xml() {}
  }
}
