/*
 * Logs in through the client with the name and password from the chained setters, passing
 * TIME_LIMIT as the third argument. A non-null user result stores the account, makes it the
 * current one in Preferences and restores the session. The login broadcast is sent whether or not
 * login succeeded, and the listener receives true only on success.
 */
package com.cybetro.lj.tasks;

import android.content.Context;
import android.content.Intent;

import com.cybetro.lj.LAccountManager;
import com.cybetro.lj.LSession;
import com.cybetro.lj.Preferences;
import com.cybetro.lj.R;

import org.brarivia.lj.ClientsFactory;
import org.brarivia.lj.xmlrpc.results.UserData;

public class LoginTask extends MainTasks<Boolean> {
    private String userName;
    private String password;

    public LoginTask(Context context, Tasks.OnCompleteListener<Boolean> listener) {
        super(context, listener);
    }

    public LoginTask setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public LoginTask setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    protected void initTask() {
        task = new Tasks.Task<Boolean>(context, listener) {

            @Override
            public Boolean runTask() {
                UserData user = ClientsFactory.getLJConvenientClient(context).login(userName, password, TIME_LIMIT);

                if (user != null) {
                    new LAccountManager(context).addAccount(userName, password, null);
                    Preferences.inst(context).setAccount(userName);
                    LSession.restore(context);
                }

                // Sent on failure too, so receivers cannot treat it as proof of a successful
                // login.
                context.sendBroadcast(new Intent(context.getString(R.string.broadcast_login)));
                return user != null;
            }
        };
    }
}
