/*
 * Holds three public static settings; none is final, so any caller can reassign them at runtime.
 */
package god.hsuan.speechlauncherLib.contants;

public class DefaultSetting {
    public static boolean IS_PRO_VERSION=false;
    public static boolean IS_PAD=true;
    public static int MAX_USE_ITEM_PER_TAB=5;
}
