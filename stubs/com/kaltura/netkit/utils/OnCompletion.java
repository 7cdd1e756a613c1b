// Stand-in for the network kit's OnCompletion callback.
package com.kaltura.netkit.utils;

public interface OnCompletion<T> {
    void onComplete(T response);
}
