package com.ralmelin.arrowgo;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int accent_blue = 0x7f020000;

    public static int black = 0x7f020003;

    public static int ink = 0x7f020006;

    public static int paper = 0x7f020009;

    public static int white = 0x7f02000c;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_background = 0x7f040008;

    public static int ic_launcher_foreground = 0x7f040009;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {

    private string() {}

    public static int app_name = 0x7f090003;
  }

  public static final class style {

    private style() {}

    public static int Theme_ArrowGo = 0x7f0a0010;

    public static int Theme_ArrowGo_Splash = 0x7f0a0011;
  }

  public static final class xml {

    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;
  }
}
