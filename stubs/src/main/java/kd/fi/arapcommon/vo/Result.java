// Stand-in for the AR/AP common module: result of a service call ("0" = success)
package kd.fi.arapcommon.vo;

public class Result {
    private String code = "0";
    private String errorInfo;
    private Object data;

    public static Result success() {
        return new Result();
    }

    public static Result success(Object data) {
        Result r = new Result();
        r.data = data;
        return r;
    }

    public static Result fail(String code, String errorInfo) {
        Result r = new Result();
        r.code = code;
        r.errorInfo = errorInfo;
        return r;
    }

    public static Result ex(Throwable e) {
        return fail("999", e.getMessage() == null ? e.toString() : e.getMessage());
    }

    public String getCode() {
        return code;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public Object getData() {
        return data;
    }
}
