package org.brarivia.lj;

import java.util.Date;

import com.cybetro.lj.LAccount;
import com.cybetro.lj.LSession;

import org.brarivia.lj.xmlrpc.arguments.BaseArgument;
import org.brarivia.lj.xmlrpc.arguments.EditFriendsArgument;
import org.brarivia.lj.xmlrpc.arguments.GetEventsArgument;
import org.brarivia.lj.xmlrpc.arguments.PostEventArgument;
import org.brarivia.lj.xmlrpc.results.BlogEntry;
import org.brarivia.lj.xmlrpc.results.PostResult;
import org.brarivia.lj.xmlrpc.results.UserData;

/**
 * The calls the app makes, each over XMLRPCClient. Authenticated calls fetch a fresh challenge
 * and answer it with md5hex(challenge + md5hex(password)); apart from login they sign with the
 * account of LSession. Failures come out as LJRuntimeException with the service's message.
 */
public class LJConvenientClient {
    private final XMLRPCClient client;

    LJConvenientClient(XMLRPCClient client) {
        this.client = client;
    }

    /**
     * Returns null when the service refuses the name or password.
     */
    public UserData login(String user, String password, int timeout) {
        BaseArgument argument = new BaseArgument();
        authenticate(argument, user, password, timeout);
        try {
            return client.login(argument, timeout);
        } catch (LJRuntimeException e) {
            return null;
        }
    }

    public PostResult addBlogEntry(Date date, String body, String subject, int timeout) {
        PostEventArgument argument = new PostEventArgument();
        argument.setEvent(body);
        argument.setSubject(subject);
        argument.setDate(date);
        argument.put("lineendings", "unix");
        authenticate(argument, timeout);
        return client.postevent(argument, timeout);
    }

    public void addFriend(String journal, int timeout) {
        EditFriendsArgument argument = new EditFriendsArgument();
        argument.setAdd(journal);
        authenticate(argument, timeout);
        client.editfriends(argument, timeout);
    }

    public void removeFriends(String journal, int timeout) {
        EditFriendsArgument argument = new EditFriendsArgument();
        argument.setDelete(journal);
        authenticate(argument, timeout);
        client.editfriends(argument, timeout);
    }

    /**
     * The argument picks the entries; unauthenticated calls carry no auth fields.
     */
    public BlogEntry[] getEvents(boolean authenticated, Date date, GetEventsArgument argument, int timeout) {
        argument.put("ver", 1);
        argument.put("lineendings", "unix");
        if (authenticated) {
            authenticate(argument, timeout);
        }
        return client.getevents(argument, timeout);
    }

    private void authenticate(BaseArgument argument, int timeout) {
        LAccount account = LSession.getAccount();
        authenticate(argument, account.getName(), account.getPassword(), timeout);
    }

    private void authenticate(BaseArgument argument, String user, String password, int timeout) {
        String challenge = client.getchallenge(timeout).getChallenge();
        argument.setAuth(user, challenge, LJHelpers.md5Hex(challenge + LJHelpers.md5Hex(password)));
    }
}
