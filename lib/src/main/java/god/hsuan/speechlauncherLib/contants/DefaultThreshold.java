/*
 * Declares an empty class with no fields or methods.
 */
package god.hsuan.speechlauncherLib.contants;

public class DefaultThreshold {
}
