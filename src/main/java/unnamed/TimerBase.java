/*
 * Shared state for timers: a name plus enabled, wake-on-trigger and wake-on-wireless flags, with a
 * copy constructor that subclasses chain to.
 */
package unnamed;

public abstract class TimerBase {

    public TimerBase() {
        super();
    }

    public TimerBase(String nm) {
        super();
        this.name = nm;
    }

    /**
     * Duplicates the name only when non-null; the three flags copy by value.
     */
    public TimerBase(TimerBase o) {
        super();

        if (o.getName() != null)
            this.name = new String(o.getName());
        this.enabled = o.isEnabled();
        this.wakeOnTrigger = o.isWakeOnTrigger();
        this.wakeOnWireless = o.isWakeOnWireless();
    }

    public String getName() {
        return name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setWakeOnWireless(boolean wakeOnWireless) {
        this.wakeOnWireless = wakeOnWireless;
    }

    public boolean isWakeOnWireless() {
        return wakeOnWireless;
    }

    public void setWakeOnTrigger(boolean wakeOnTrigger) {
        this.wakeOnTrigger = wakeOnTrigger;
    }

    public boolean isWakeOnTrigger() {
        return wakeOnTrigger;
    }

    /**
     * Protected so Timer.fromJson can set it from the JSON index.
     */
    protected String name;

    private boolean enabled;

    private boolean wakeOnTrigger;

    private boolean wakeOnWireless;


}
