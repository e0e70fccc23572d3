// Stand-in for the Cosmic platform: level of a validation message
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
