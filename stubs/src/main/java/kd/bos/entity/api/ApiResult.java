/*
 * Stand-in for the platform (kd.bos): the result of a service call and its data.
 */
package kd.bos.entity.api;

public class ApiResult {

    private final Object data;

    public ApiResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
