// Stand-in for Jade's IWailaPlugin, which is not served here: the methods this mod's plug-in overrides.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
