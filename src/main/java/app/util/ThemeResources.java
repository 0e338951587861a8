/*
 * Holds one integer constant, which CardReader passes to Toast.makeText when reading cannot start.
 */
package app.util;

public final class ThemeResources {

    private ThemeResources() {
    }

    public static final int themeStyle = 2131820708;
}
