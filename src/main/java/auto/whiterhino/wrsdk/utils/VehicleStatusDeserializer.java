/*
 * Maps an integer JSON status code to a VehicleStatus constant for Gson through a fixed switch.
 */
package auto.whiterhino.wrsdk.utils;

import auto.whiterhino.wrsdk.VehicleStatus;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class VehicleStatusDeserializer implements JsonDeserializer<VehicleStatus> {

    @Override
    public VehicleStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {
        // The element must read as an int for the switch to run.
        int statusCode = json.getAsInt();
        switch (statusCode) {
            case 0:
                return VehicleStatus.Shutdown;
            case 1:
                return VehicleStatus.Startup;
            case 11:
                return VehicleStatus.StartupInProgress;
            case 12:
                return VehicleStatus.ShutdownInProgress;
            // Any code not listed, such as 2 or -1, becomes Unknown instead of failing.
            default:
                return VehicleStatus.Unknown;
        }
    }
}
