// Stand-in for the API gateway client's response: the bytes the gateway sent back, its return
// code and its "data" object. The gateway answers {"ret":"SUCCESS","data":{...}}.
package mtopsdk.mtop.domain;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class MtopResponse {
    private final String api;
    private final String retCode;
    private final byte[] bytedata;
    private JSONObject dataJsonObject;

    /**
     * httpCode below 0 means the request could not be sent.
     */
    public MtopResponse(String api, int httpCode, byte[] bytedata) {
        this.api = api;
        this.bytedata = bytedata;
        String code;
        if (httpCode < 0) {
            code = "NETWORK_ERROR";
        } else if (httpCode != 200) {
            code = "HTTP_" + httpCode;
        } else {
            try {
                JSONObject root = new JSONObject(new String(bytedata, StandardCharsets.UTF_8));
                code = root.optString("ret", "");
                dataJsonObject = root.optJSONObject("data");
            } catch (JSONException e) {
                code = "PARSE_ERROR";
            }
        }
        retCode = code;
    }

    public String getRetCode() {
        return retCode;
    }

    public JSONObject getDataJsonObject() {
        return dataJsonObject;
    }

    @Override
    public String toString() {
        return "MtopResponse[api=" + api + ", retCode=" + retCode + ", body="
                + (bytedata == null ? "" : new String(bytedata, StandardCharsets.UTF_8)) + "]";
    }
}
