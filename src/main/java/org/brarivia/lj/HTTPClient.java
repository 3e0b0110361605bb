/*
 * Declares timeout-bounded lookups that return a UserProfile for users or for communities.
 */
package org.brarivia.lj;

import org.brarivia.lj.http.UserProfile;

public interface HTTPClient {

    UserProfile getUserProfiles(String users, int timeout);

    UserProfile getCommunityProfiles(String userPattern, int timeout);
 
}
