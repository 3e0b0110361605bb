/*
 * Sends each request to the service's XML-RPC endpoint through one Apache XmlRpcClient. call()
 * builds a fresh config with the endpoint and the caller's maxwait, prefixes the method name,
 * passes the argument as the only parameter and returns the reply as a Map. The public methods
 * wrap that Map in the result types; for getevents, each struct of its events array is wrapped.
 * Checked failures from the library or the URL come out as LJRuntimeException, so callers deal
 * with one unchecked type.
 */
package org.brarivia.lj;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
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

/**
 * XMLRPCClient over Apache XML-RPC: method LJ.XMLRPC.<name> with one struct argument, each call
 * with its maxwait as connection and reply timeout. A fault or transport error is thrown as
 * LJRuntimeException with its message. Only the calls the app makes are implemented.
 */
class LJXMLRPCClient implements XMLRPCClient {
    static final String SERVER_URL = "http://www.livejournal.com/interface/xmlrpc";

    /**
     * Shared by every call of this instance; only the per-call config differs.
     */
    private final XmlRpcClient client = new XmlRpcClient();

    LJXMLRPCClient() {
        // The type factory is set once, before any call, so every request and reply passes through
        // it.
        client.setTypeFactory(new LJTypeFactory(client));
    }

    private Map call(String method, BaseArgument argument, int maxwait) {
        try {
            // A new config per call lets calls use different timeouts without changing anything
            // shared.
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(SERVER_URL));
            // Both limits take the same maxwait in milliseconds. A call can therefore wait that
            // long to connect and as long again for the reply: 10000 allows about 10 s plus 10 s.
            config.setConnectionTimeout(maxwait);
            config.setReplyTimeout(maxwait);
            // The argument is the call's single parameter. The reply is cast to Map, since the
            // methods here read a struct from it.
            return (Map) client.execute(config, "LJ.XMLRPC." + method, new Object[] {argument});
        } catch (XmlRpcException | MalformedURLException e) {
            // Wrapping keeps the cause and its message, so callers see the service's error text.
            throw new LJRuntimeException(e.getMessage(), e);
        }
    }

    public Challenge getchallenge(int maxwait) {
        // The challenge request carries no auth fields, so it gets a new empty argument.
        return new Challenge(call("getchallenge", new BaseArgument(), maxwait));
    }

    public UserData login(BaseArgument authData, int maxwait) {
        return new UserData(call("login", authData, maxwait));
    }

    public BlogEntry[] getevents(GetEventsArgument arguments, int maxwait) {
        // events holds one struct per entry. Two structs give two BlogEntry objects in the same
        // order, and an empty array gives an empty result.
        Object[] events = (Object[]) call("getevents", arguments, maxwait).get("events");
        BlogEntry[] result = new BlogEntry[events.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new BlogEntry((Map) events[i]);
        }
        return result;
    }

    public void editfriends(EditFriendsArgument arguments, int maxwait) {
        // The reply holds nothing the app reads, so it is dropped.
        call("editfriends", arguments, maxwait);
    }

    public PostResult postevent(PostEventArgument arguments, int maxwait) {
        return new PostResult(call("postevent", arguments, maxwait));
    }

    public int editevent(EditEventArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public FriendGroup[] getfriendgroups(BaseArgument authData, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public DayCount[] getdaycounts(GetDayCountsArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public SyncResult syncitems(SyncItemsArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public void editfriendgroups(EditFriendGroupsArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public FriendsResult getfriends(GetFriendsArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public FriendCheckResult checkfriends(CheckFriendsArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public Friend[] friendof(GetFriendOfArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public void sessionexpire(SessionExpireArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public String sessiongenerate(SessionGenerateArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }

    public ConsoleCommandResult consolecommand(ConsoleCommandArgument arguments, int maxwait) {
        throw new UnsupportedOperationException();
    }
}
