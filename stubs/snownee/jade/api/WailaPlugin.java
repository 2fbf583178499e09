// Stand-in for Jade's WailaPlugin, which is not served here: marks a Jade plug-in class.
package snownee.jade.api;

public @interface WailaPlugin {
}
