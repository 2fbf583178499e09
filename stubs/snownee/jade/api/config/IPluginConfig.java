// Stand-in for Jade's IPluginConfig, which is not served here: passed to tooltips, unused by this mod.
package snownee.jade.api.config;

public interface IPluginConfig {
}
