/*
 * The reply of a node's monitor endpoint, {code, msg, data}, where code 0 means success. Read with
 * Jackson; keys it does not know are skipped.
 */
package kd.bos.cbs.openapi.monitor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MonitorForwardResponse<T> {

    private int code;
    private String msg;
    private T data;

    public static <T> MonitorForwardResponse<T> fail(int code, String msg) {
        MonitorForwardResponse<T> response = new MonitorForwardResponse<>();
        response.setCode(code);
        response.setMsg(msg);
        return response;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
