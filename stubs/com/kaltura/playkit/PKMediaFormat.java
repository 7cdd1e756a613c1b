// Stand-in for the player SDK's PKMediaFormat enum.
package com.kaltura.playkit;

public enum PKMediaFormat {
    dash, hls, wvm, mp4, mp3
}
