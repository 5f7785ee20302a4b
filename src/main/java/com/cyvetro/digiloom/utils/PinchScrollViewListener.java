/*
 * Callback that receives each pinch step's scale factor from PinchScrollView.
 */
package com.cyvetro.digiloom.utils;

public interface PinchScrollViewListener {
    void didScalingTheView(float scaleFactor);
}
