package auto.whiterhino.wrsdk;

/** @noinspection ALL*/
public enum VehicleStatus {
    //关机
    Shutdown,
    //开机
    Startup,
    //开机中
    StartupInProgress,
    //关机中
    ShutdownInProgress,
    //未知
    Unknown
}
