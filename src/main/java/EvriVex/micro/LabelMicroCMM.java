/*
 * Labels one management module in the top-row style. Its state text and colour follow alive
 * instead of power status, and connected only adds a word to the text.
 */
package EvriVex.micro;

/**
 * A management module, named "CMM 1" or "CMM 2" by its number 0-1. Green when alive; connected
 * marks the one this view talks to. Drawn in the top-row style.
 */
public class LabelMicroCMM extends LabelMicroComponent {

    protected boolean alive;
    protected boolean connected;

    public LabelMicroCMM() {
        super(true);
    }

    @Override
    protected String getModuleName() {
        return "CMM " + (number + 1);
    }

    @Override
    protected String getStateText() {
        if (!exist) {
            return "absent";
        }
        return (alive ? "alive" : "not alive") + (connected ? ", connected" : "");
    }

    /**
     * This override makes the colour grey when absent, red on alert, green when alive and dark
     * otherwise, whatever setPowerStatus was given.
     */
    @Override
    protected boolean isActive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
        refresh();
    }

    public boolean isAlive() {
        return alive;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        refresh();
    }

    public boolean isConnected() {
        return connected;
    }
}
