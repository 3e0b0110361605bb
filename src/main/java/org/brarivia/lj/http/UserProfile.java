package org.brarivia.lj.http;

/**
 * A journal's profile, as HTTPClient returns it.
 */
public class UserProfile {
}
