package com.vallevo.ant.frontend;

/**
 * A simple interface for the class responsible for carrying out sequential
 * execution of targets, in the order they were queued.
 */
public interface TargetQueue
{
    /**
     * Queues a target to run after those already waiting.
     */
    public void queueTarget(String name);

    /**
     * Stops polling the target queue.
     */
    public void stopPolling();
}
