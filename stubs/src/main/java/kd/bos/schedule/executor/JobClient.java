// Stand-in for the Cosmic platform: hands jobs to the scheduler, which runs them in-process at once
package kd.bos.schedule.executor;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.host.Operations;
import kd.bos.schedule.api.JobInfo;

public final class JobClient {
    private JobClient() {
    }

    public static void dispatch(JobInfo job) {
        AbstractTask task = (AbstractTask) Operations.newInstance(job.getTaskClassname());
        task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
    }
}
