// Stand-in for CC: Tweaked's LuaException, which is not served here: an error a Lua script sees, with its message.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
