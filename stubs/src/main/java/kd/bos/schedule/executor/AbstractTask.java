/*
 * Stand-in for the host platform's base of schedule task classes: the scheduler creates the job's
 * task class and calls execute with the job's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);
}
