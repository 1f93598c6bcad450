package net.telnorel.ggcarry;

/**
 * Build settings that the Android build would generate.
 */
public final class BuildConfig {
    public static final String FLAVOR = "production";
}
