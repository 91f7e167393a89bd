// Stand-in for the API gateway client's listener holder: c.b is told when a request finishes.
package mtopsdk.mtop.common;

public interface c {
    interface b {
        void onFinished(e event, Object context);
    }
}
