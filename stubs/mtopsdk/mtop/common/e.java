// Stand-in for the API gateway client's finish event, handed to c.b listeners with the response.
package mtopsdk.mtop.common;

import mtopsdk.mtop.domain.MtopResponse;

public class e {
    private final MtopResponse response;

    public e(MtopResponse response) {
        this.response = response;
    }

    public MtopResponse a() {
        return response;
    }
}
