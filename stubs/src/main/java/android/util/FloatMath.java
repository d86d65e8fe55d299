package android.util;

/**
 * Stand-in for the framework's FloatMath, which Android removed in API 23: the float math helpers
 * that the apps call, done with java.lang.Math.
 */
public final class FloatMath {

    private FloatMath() {
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
