// Stand-in for the network SDK's request: the URL and how to send it.
package anetwork.channel.entity;

import anetwork.channel.h;

import java.util.ArrayList;
import java.util.List;

public class e implements h {
    public final String url;
    public final List<f> headers = new ArrayList<f>();
    public boolean followRedirects = true;
    public int connectTimeout = 0;
    public int readTimeout = 0;
    public int retryTime = 0;

    public e(String url) {
        this.url = url;
    }

    @Override
    public void a(String name, String value) {
        headers.add(new f(name, value));
    }

    @Override
    public void b(List<f> list) {
        if (list != null) {
            headers.addAll(list);
        }
    }

    @Override
    public void a(boolean follow) {
        followRedirects = follow;
    }

    @Override
    public void b(int timeout) {
        connectTimeout = timeout;
    }

    @Override
    public void c(int timeout) {
        readTimeout = timeout;
    }

    @Override
    public void a(int retry) {
        retryTime = retry;
    }
}
