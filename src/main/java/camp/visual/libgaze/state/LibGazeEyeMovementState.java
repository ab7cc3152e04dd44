package camp.visual.libgaze.state;

/**
 * Enumeration of possible eye movement states
 */
public class LibGazeEyeMovementState {
    /**
     * Values are not contiguous, so compare against these constants rather than ranges.
     */
    public static final int FIXATION = 0;
    public static final int SACCADE = 2;
    public static final int UNKNOWN = 3;
}
