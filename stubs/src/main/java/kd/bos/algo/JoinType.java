// Stand-in for the Cosmic platform: kinds of data set joins
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
