package pl.melterel.template;

/**
 * Scroll direction; the ordinal indexes per-direction tables, so dirForward must stay first.
 */
enum Direction { dirForward, dirBackward }
