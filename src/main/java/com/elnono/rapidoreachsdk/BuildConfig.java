package com.elnono.rapidoreachsdk;

/**
 * Automatic resource constant.
 *
 * <p>It is valid only for the current <code>build.gradle</code> project file. For example,
 * if you have a library project with resources and a test project, the resources in the library can
 * be accessed using the library BuildConfig and the test project using its package BuildConfig.
 */
public final class BuildConfig {
    /**
     * Defines whether the current <code>build.gradle</code> file is a
     * debug or release build type.
     */
    public static final boolean DEBUG = false;

    /**
     * Defines the library package name.
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.elnono.rapidoreachsdk";

    /**
     * Defines the <code>build.gradle</code> build type.
     * This is usually <code>"debug"</code> or <code>"release"</code>.
     */
    public static final String BUILD_TYPE = "release";

	/**
	 * Defines the version code.
	 */
	public static final long VERSION_CODE = 2L;

	/**
	 * Defines the version name.
	 */
	public static final String VERSION_NAME = "1.1.0";
}
