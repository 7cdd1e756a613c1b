// Stand-in for the cast plugin's OVPCastBuilder.
package com.kaltura.playkit.plugins.googlecast;

public class OVPCastBuilder extends BasicCastBuilder {
}
