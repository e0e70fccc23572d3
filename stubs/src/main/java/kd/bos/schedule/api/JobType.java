// Stand-in for the Cosmic platform: kinds of scheduled jobs
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
