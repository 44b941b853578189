/*
 * Application class that installs MultiDex and keeps the application context in a static field,
 * set in onCreate. Its static helpers serve the rest of the app: a write probe using a temporary
 * file, the package name, reflective access to the external files dirs, and an emulator check
 * based on Build fields. getAppPackage and getContext depend on onCreate having run first.
 */
package org.prirerel.mapyourtown;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import androidx.multidex.MultiDex;

public class TownMapApplication extends Application {
    private static TownMapApplication instance;
    private static Context appContext;
    public TownMapApplication() {
        instance = this;
    }

    public static boolean isWritable(File dir) {
        File tempFile = null;
        try {
            // Write access is proved by actually creating a file ("temp" prefix, default suffix)
            // and deleting it. A missing directory or any exception gives false.
            tempFile = File.createTempFile("temp", null, dir);
        } catch (Exception e) { }
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
            return true;
        }
        return false;
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getAppPackage() {
        // This fails if called before onCreate has set appContext.
        return appContext.getPackageName();
    }

    public static File[] getExternalDirs(Context context) {
        try {
            // The method is looked up by reflection. Where Context lacks getExternalFilesDirs, or
            // the call fails, this returns null rather than an array.
            Method method = Context.class.getMethod("getExternalFilesDirs", String.class);
            File[] files = (File[]) method.invoke(context, new Object[]{new String()});
            return files;
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    public static boolean isEmulator(){
        String fingerprint = Build.FINGERPRINT;
        boolean result = false;
        // The checks are joined with non-short-circuit |, so every Build field is read, and any
        // single match makes the result true.
        result = result | (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown"));
        String model = Build.MODEL;
        result = result | (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86"));
        String manufacturer = Build.MANUFACTURER;
        result = result | manufacturer.contains("Genymotion");
        String brand = Build.BRAND;
        result = result | (brand.startsWith("generic") && Build.DEVICE.startsWith("generic"));
        String product = Build.PRODUCT;
        result = result | "google_sdk".equals(product);
        return result;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed as soon as the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (appContext == null) {
            // The context is captured only once; later onCreate calls keep the first value.
            appContext = getApplicationContext();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
