/*
 * Declares a client for remote procedure calls, one method per call, and each method takes a
 * maxwait value alongside its request data. Calls that need only authentication take a plain
 * BaseArgument. The others take a dedicated argument type and return a dedicated result type, an
 * array, an int, a String or nothing. Nothing here fixes the unit of maxwait or what an
 * implementation raises on failure.
 */
package org.brarivia.lj;

import org.brarivia.lj.xmlrpc.arguments.BaseArgument;
import org.brarivia.lj.xmlrpc.arguments.CheckFriendsArgument;
import org.brarivia.lj.xmlrpc.arguments.ConsoleCommandArgument;
import org.brarivia.lj.xmlrpc.arguments.EditEventArgument;
import org.brarivia.lj.xmlrpc.arguments.EditFriendGroupsArgument;
import org.brarivia.lj.xmlrpc.arguments.EditFriendsArgument;
import org.brarivia.lj.xmlrpc.arguments.GetDayCountsArgument;
import org.brarivia.lj.xmlrpc.arguments.GetEventsArgument;
import org.brarivia.lj.xmlrpc.arguments.GetFriendOfArgument;
import org.brarivia.lj.xmlrpc.arguments.GetFriendsArgument;
import org.brarivia.lj.xmlrpc.arguments.PostEventArgument;
import org.brarivia.lj.xmlrpc.arguments.SessionExpireArgument;
import org.brarivia.lj.xmlrpc.arguments.SessionGenerateArgument;
import org.brarivia.lj.xmlrpc.arguments.SyncItemsArgument;
import org.brarivia.lj.xmlrpc.results.BlogEntry;
import org.brarivia.lj.xmlrpc.results.Challenge;
import org.brarivia.lj.xmlrpc.results.ConsoleCommandResult;
import org.brarivia.lj.xmlrpc.results.DayCount;
import org.brarivia.lj.xmlrpc.results.Friend;
import org.brarivia.lj.xmlrpc.results.FriendCheckResult;
import org.brarivia.lj.xmlrpc.results.FriendGroup;
import org.brarivia.lj.xmlrpc.results.FriendsResult;
import org.brarivia.lj.xmlrpc.results.PostResult;
import org.brarivia.lj.xmlrpc.results.SyncResult;
import org.brarivia.lj.xmlrpc.results.UserData;

public interface XMLRPCClient {

    /**
     * This is the only call that takes no request data besides maxwait.
     */
    Challenge getchallenge(int maxwait);

    /**
     * Takes the same BaseArgument type as getfriendgroups, so one authentication object can be
     * passed to both.
     */
    UserData login(BaseArgument authData, int maxwait);

    BlogEntry[] getevents(GetEventsArgument arguments, int maxwait);

    /**
     * Returns a bare int rather than a result object.
     */
    int editevent(EditEventArgument arguments, int maxwait);

    FriendGroup[] getfriendgroups(BaseArgument authData, int maxwait);

    DayCount[] getdaycounts(GetDayCountsArgument arguments, int maxwait);

    SyncResult syncitems(SyncItemsArgument arguments, int maxwait);

    /**
     * Like editfriends and sessionexpire, it returns nothing, so the caller gets no result value
     * back.
     */
    void editfriendgroups(EditFriendGroupsArgument arguments, int maxwait);

    FriendsResult getfriends(GetFriendsArgument arguments, int maxwait);

    void editfriends(EditFriendsArgument arguments, int maxwait);

    FriendCheckResult checkfriends(CheckFriendsArgument arguments, int maxwait);

    Friend[] friendof(GetFriendOfArgument arguments, int maxwait);

    void sessionexpire(SessionExpireArgument arguments, int maxwait);

    String sessiongenerate(SessionGenerateArgument arguments, int maxwait);

    ConsoleCommandResult consolecommand(ConsoleCommandArgument arguments, int maxwait);

    /**
     * The explicit public modifier changes nothing, since interface methods are public anyway.
     */
    public PostResult postevent(PostEventArgument arguments, int maxwait);
}
