package app.voltage;

/**
 * Holder of the vehicle voltage reading posted to the web layer as "VEHICLE_VOLTAGE".
 */
public final class VoltageMonitor {

    private VoltageMonitor() {
    }

    /**
     * One reading of the vehicle voltage as MyExport.readVehicleVoltage gives it.
     */
    public static final class VoltageInfo {
        /** Whether the VCI answered the read. */
        public boolean success;
        /** The voltage value the VCI returned. */
        public short voltage;
    }
}
