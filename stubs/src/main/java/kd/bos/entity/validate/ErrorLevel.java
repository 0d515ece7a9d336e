// Stand-in for the absent platform: severity of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error
}
