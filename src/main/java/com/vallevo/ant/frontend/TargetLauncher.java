package com.vallevo.ant.frontend;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Ant;

/**
 * Task queue, for performing the tasks on the queue in Ant.
 */
public class TargetLauncher implements TargetQueue
{
    private Queue<String> targetQueue = new ConcurrentLinkedQueue<String>();
    Thread thread = null;
    private String file = "build.xml";
    private Project project;
    private ProgressListener progressListener;
    private volatile boolean exitFlag = false;


    public void setProject(Project project)
    {
        this.project = project;
    }


    public void setProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
    }

    /**
     * Starts the queue, which simply polls for targets.  Usually run in a
     * thread.
     */
    public void start()
    {
        // Blocks the calling thread until stopPolling is called.
        thread = Thread.currentThread();
        System.out.println("Target queue started");

        while(!exitFlag)
        {
            try
            {
                // Polls once a second, so a queued target starts up to a second late. exitFlag is
                // checked only between runs, so stopping waits for the current target.
                Thread.sleep(1000);
            }
            catch(Exception e)
            {

            }


            String t = targetQueue.poll();
            if( t == null )
            {
                continue;
            }
            // Targets run one at a time on this thread, in queue order.
            performTarget(t, file, project);
        }

        System.out.println("Target queue stopped");
    }

    /**
     * Runs the target in ant, that is calling it in the build file
     * @param t name of the target
     * @param file name of the build file containing the target
     * @param project project used to create the ant task
     */
    public void performTarget(String t, String file, Project project)
    {
        // progressListener must be set. finished and refreshList run even when the target throws,
        // because the exception is caught and printed.
        progressListener.begin();
        Ant ant = (Ant) project.createTask("ant");
        ant.setAntfile( new File(file).getAbsolutePath() );
        ant.setTarget(t);
        // Only user properties pass to the called build, not this project's other properties.
        ant.setInheritAll(false);

        try
        {
            ant.execute();
        }
        catch(Exception e)
        {
            System.err.println(e);
        }

        progressListener.finished();
        progressListener.refreshList();

        System.out.println("Target done");
    }

    public void queueTarget(String name)
    {
        // Added to the tail. The name is not checked against the build file here.
        targetQueue.add(name);
    }


    public void stopPolling()
    {
        exitFlag = true;
    }

}
