/*
 * Captures device and OS details once and serves them from a single shared instance. getInstance
 * builds the instance on its first call from Build fields and the os.version system property, and
 * later calls return that same object, so values changed through the setters are seen by every
 * later caller. toString joins the four fields into a multi-line report.
 */
package ie.velvinor.delphinus.util;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * This is a singleton
 * Use getInstance() method to get reference to the singleton
 *
 */
public class DeviceDiagnostics {

    private static DeviceDiagnostics instance;
    private String osVersion;
    private int sdk;
    private String deviceType;
    private String modelAndProduct;

    // returns the singleton
    public static DeviceDiagnostics getInstance() {

        // Created lazily on first use, so the Build values are read only at that moment and not
        // refreshed afterwards.
        if (instance == null) {
            instance = new DeviceDiagnostics();
        }

        return instance;

    }

    // singleton constructor
    private DeviceDiagnostics(){
        // Kernel version from the JVM property, followed by the incremental build id in brackets.
        osVersion = System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        sdk = Build.VERSION.SDK_INT;
        deviceType = Build.MODEL;
        modelAndProduct = Build.MODEL + "(" + Build.PRODUCT + ")";
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /* getters & setters */

    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Overwrites the cached value for every holder of the shared instance.
     */
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public int getSdk() {
        return sdk;
    }

    public void setSdk(int sdk) {
        this.sdk = sdk;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getModelAndProduct() {
        return modelAndProduct;
    }

    public void setModelAndProduct(String modelAndProduct) {
        this.modelAndProduct = modelAndProduct;
    }

    @Override
    public String toString() {
        return "Delphinus Device Diagnostics:\n" +
                "\nOS Version = '" + osVersion + '\'' +
                "\nSDK=" + sdk +
                "\nDevice Type = '" + deviceType + '\'' +
                "\nModel And Product = '" + modelAndProduct;
    }
}
