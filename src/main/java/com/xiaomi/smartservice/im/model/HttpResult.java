/*
 * Generic envelope with a typed payload; toString nests the base text, as in "HttpResult{code=0,
 * message='ok', data=...}".
 */
package com.xiaomi.smartservice.im.model;

/**
 * The envelope with its payload.
 */
public class HttpResult<T> extends BaseHttpResult {
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // data goes through string concatenation, which prints null as "null".
        return "HttpResult{" + super.toString() + ", data=" + data + '}';
    }
}
