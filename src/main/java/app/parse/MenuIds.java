/*
 * Names two fixed int values so callers can use them by name.
 */
package app.parse;

public final class MenuIds {
    public static final int adapter_menu = 2131558401;
    public static final int menu_webview = 2131558406;
}
