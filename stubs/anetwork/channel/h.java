// Stand-in for the network SDK's request interface.
package anetwork.channel;

import anetwork.channel.entity.f;

import java.util.List;

public interface h {

    /** Adds one header. */
    void a(String name, String value);

    /** Adds the given headers; they win over the ones added one by one. */
    void b(List<f> headers);

    /** Follow redirects or hand the 3xx response back. */
    void a(boolean followRedirects);

    /** Connect timeout in ms. */
    void b(int connectTimeout);

    /** Read timeout in ms. */
    void c(int readTimeout);

    /** How many times a failed request is sent again. */
    void a(int retryTime);
}
