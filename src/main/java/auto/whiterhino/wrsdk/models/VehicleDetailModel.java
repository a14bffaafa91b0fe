/*
 * Holds one vehicle's details as read from JSON, with each field matched by its serialized key.
 * Getters expose the stored values, and isDeviceOnline derives an online flag from electricStatus.
 */
package auto.whiterhino.wrsdk.models;

import auto.whiterhino.wrsdk.VehicleStatus;

import com.google.gson.annotations.SerializedName;

public class VehicleDetailModel {

    @SerializedName("vehicleId")
    private int vehicleId;

    @SerializedName("name")
    private String name;

    @SerializedName("userName")
    private String userName;

    @SerializedName("openStatus")
    private VehicleStatus openStatus;

    /**
     * Besides being returned as is, any value of zero or more makes isDeviceOnline report true.
     */
    @SerializedName("electricStatus")
    private int electricStatus;

    @SerializedName("cabinetLocked")
    private boolean cabinetLocked;

    public int getElectricStatus() {
        return electricStatus;
    }

    public String getName() {
        return name;
    }

    public VehicleStatus getOpenStatus() {
        return openStatus;
    }

    public String getUserName() {
        return userName;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public boolean isCabinetLocked() {
        return cabinetLocked;
    }

    /**
     * The device counts as online when electricStatus is zero or positive, so 0 or 5 give true and
     * -1 gives false.
     */
    public boolean isDeviceOnline() {
        return electricStatus >= 0;
    }
}
