// Stand-in for CC: Tweaked's IPeripheral, which is not served here: the methods this mod's peripherals override.
package dan200.computercraft.api.peripheral;

public interface IPeripheral {
    String getType();

    boolean equals(IPeripheral other);

    default Object getTarget() {
        return null;
    }
}
