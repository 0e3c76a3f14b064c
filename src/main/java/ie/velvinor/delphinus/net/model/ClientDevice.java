/*
 * Holds the reporting device's OS version, SDK level, device type and model text, and copies all
 * four into a DeviceDiagnostics object when asked.
 */
package ie.velvinor.delphinus.net.model;

import ie.velvinor.delphinus.util.DeviceDiagnostics;

public class ClientDevice {
    private String osVersion;
    private int sdk;
    private String deviceType;
    private String modelAndProduct;

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(final String osVersion) {
        this.osVersion = osVersion;
    }

    public int getSdk() {
        return sdk;
    }

    public void setSdk(final int sdk) {
        this.sdk = sdk;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    public String getModelAndProduct() {
        return modelAndProduct;
    }

    public void setModelAndProduct(final String modelAndProduct) {
        this.modelAndProduct = modelAndProduct;
    }
    
    public DeviceDiagnostics toDeviceDiagnostics() {
    	// The target comes from DeviceDiagnostics.getInstance(), not a constructor, and each of
    	// its four fields is overwritten with this object's values, even when they are null or a
    	// zero sdk.
    	final DeviceDiagnostics result =  DeviceDiagnostics.getInstance();
    	
    	result.setDeviceType(deviceType);
    	result.setModelAndProduct(modelAndProduct);
    	result.setOsVersion(osVersion);
    	result.setSdk(sdk);
    	
    	return result;
    }
    
}
