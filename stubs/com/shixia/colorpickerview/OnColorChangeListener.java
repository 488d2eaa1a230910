// Stand-in for com.shixia.colorpickerview (a colour picker view not served by any reachable registry).
package com.shixia.colorpickerview;

public interface OnColorChangeListener {
    void colorChanged(int color);
}
