/*
 * Holds path strings computed once, when the class loads. Most values come from
 * StringCipher.decode on fixed numbers, while ROOT comes from Environment.
 */
package app.storage;

import android.os.Environment;

import crypto.StringCipher;

import org.jetbrains.annotations.NotNull;

public final class StoragePaths {
    @NotNull
    public static final String basePath;
    @NotNull
    public static final String nestedPath;
    @NotNull
    public static final String primaryPath;
    @NotNull
    public static final String secondaryPath;
    @NotNull
    public static final String extraPath;
    /** The external storage's root, where the directory picker starts. */
    @NotNull
    public static final String ROOT;

    // Values are built from encoded constants; some decoded results are not used
    static {
        String middlePart = StringCipher.decode(-763093L);
        // basePath joins three decoded parts, and the middle part is decoded first.
        basePath = StringCipher.decode(-42950436053L) + middlePart + StringCipher.decode(-81605141717L);
        StringCipher.decode(-120259847381L);
        // nestedPath always starts with basePath.
        nestedPath = basePath + StringCipher.decode(-274878670037L);
        // Read once at class load, so a later change to external storage is not seen here.
        ROOT = Environment.getExternalStorageDirectory().getPath();
        StringCipher.decode(-300648473813L);
        primaryPath = StringCipher.decode(-356483048661L);
        StringCipher.decode(-498216969429L);
        StringCipher.decode(-721555268821L);
        secondaryPath = StringCipher.decode(-944893568213L);
        extraPath = StringCipher.decode(-1017908012245L);
    }
}
