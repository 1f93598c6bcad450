package net.telnorel.ggcarry;

/**
 * Permission names used by the app.
 */
public final class Permissions {
  /**
   * Permissions declared by the app.
   */
  public static final class Permission {
    /** Permission for receiving C2D messages. */
    public static final String c2dMessagePermission =
        "net.telnorel.ggcarry.permission.C2D_MESSAGE";
  }
}
