package com.jalrovik.rfid;

/**
 * A change of state on one of the reader's GPI ports.
 */
public class ABSGPIChangeEvent {

    /**
     * Port is 0 and state is false until they are set.
     */
    private int port;

    private boolean state;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ABSGPIChangeEvent [port=" + port + ", state=" + state + "]";
    }
}
