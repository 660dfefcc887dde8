/*
 * Callback that receives each change of a GPI port.
 */
package com.jalrovik.rfid;

public interface ABSGPIChangeListener {

    void stateGPIChanged(ABSGPIChangeEvent event);
}
