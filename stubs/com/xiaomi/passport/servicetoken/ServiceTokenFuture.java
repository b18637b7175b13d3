// Stand-in for the passport SDK's ServiceTokenFuture. The stand-in's results are ready at once.
package com.xiaomi.passport.servicetoken;

public class ServiceTokenFuture {
    private final ServiceTokenResult result;

    public ServiceTokenFuture(ServiceTokenResult result) {
        this.result = result;
    }

    public ServiceTokenResult get() {
        return result;
    }
}
