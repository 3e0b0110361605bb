/*
 * Base for queued tasks: it holds the context and listener, with a listener that does nothing when
 * none is given. execute() calls the subclass's initTask to build a fresh Task and adds it to the
 * shared Tasks.inst() queue.
 */
package com.cybetro.lj.tasks;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class MainTasks <T>{
    protected Context context;
    protected Tasks.OnCompleteListener<T> listener;

    protected final int TIME_LIMIT = 10000;

    protected Tasks.Task<?> task;

    public MainTasks(Context context) {
        this.context = context;
        this.listener = new Tasks.OnCompleteListener<T>() {
            @Override
            public void onComplete(T result) {

            }

            @Override
            public void onCancel() {

            }
        };
        // init runs inside the base constructor, before any subclass field initializers, so an
        // override sees those fields unset.
        init();
    }

    public MainTasks(Context context, Tasks.OnCompleteListener<T> listener) {
        this.context = context;
        this.listener = listener;
        init();
    }

    protected void init() {

    }

    protected void initTask() {

    }

    public void execute() {
        // Called on every execute, so each run queues a newly built Task.
        initTask();
        Tasks.inst().add(task);
    }



    protected final void putInFile(String content, String name) {
        try {
            // Writes name.txt under a temp folder in external storage; if the folder is missing,
            // the resulting IOException is only logged.
            FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory() + "/temp/" + name + ".txt"));
            out.write(content);
            out.close();
            Log.e("checker", name + " created");
        } catch (IOException e) {
            Log.e("checker", name + " failed");
        }
    }
}
