// Stand-in for the network SDK's response: status, headers, whole body and where it came from.
package anetwork.channel;

import java.util.List;
import java.util.Map;

public class i {
    private final int mStatusCode;
    private final String mDesc;
    private final Map<String, List<String>> mHeaders;
    private final byte[] mBytedata;
    private final StatisticData mStatisticData;

    public i(int statusCode, String desc, Map<String, List<String>> headers, byte[] bytedata, StatisticData statisticData) {
        mStatusCode = statusCode;
        mDesc = desc;
        mHeaders = headers;
        mBytedata = bytedata;
        mStatisticData = statisticData;
    }

    /** The HTTP status, or a negative code when no response came. */
    public int getStatusCode() {
        return mStatusCode;
    }

    public String getDesc() {
        return mDesc;
    }

    /** Header names as sent, values in mutable lists. */
    public Map<String, List<String>> getConnHeadFields() {
        return mHeaders;
    }

    public byte[] getBytedata() {
        return mBytedata;
    }

    public StatisticData getStatisticData() {
        return mStatisticData;
    }

    public static class StatisticData {
        public String host;
        public String ip_port;
        public long totalTime;
        public long recDataSize;

        @Override
        public String toString() {
            return "host=" + host + ",ip_port=" + ip_port + ",totalTime=" + totalTime + ",recDataSize=" + recDataSize;
        }
    }
}
