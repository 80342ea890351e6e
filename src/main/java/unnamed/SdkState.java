/*
 * Eagerly created singleton holding three independent flags. Each getter and setter touches one
 * flag and checks none of the others, so callers decide the order in which the flags change.
 */
package unnamed;

/**
 * Process-wide flags of the location manager's flow: paused after a session is created, active
 * while user updates are being sent, ready once the user's monitoring state is known.
 */
public class SdkState {

    private static final SdkState instance = new SdkState();

    /**
     * Volatile makes each write visible across threads, but a read followed by a write is not
     * atomic.
     */
    private volatile boolean paused;
    private volatile boolean active;
    private volatile boolean ready;

    private SdkState() {
    }

    public static SdkState getInstance() {
        return instance;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
