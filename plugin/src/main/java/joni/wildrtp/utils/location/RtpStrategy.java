package joni.wildrtp.utils.location;

/**
 * How the ground Y of a column is found. AUTO is resolved by RtpProfile from the world's
 * environment.
 */
public enum RtpStrategy {
    AUTO,
    /** The highest block of the column. */
    HIGHEST_BLOCK,
    /** The lowest passing Y, searched from the bottom up (for worlds with a roof). */
    BOTTOM_UP
}
