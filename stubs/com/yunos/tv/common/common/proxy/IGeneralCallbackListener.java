// Stand-in for the host's message-bus listener: receives what the host pushes on a channel.
package com.yunos.tv.common.common.proxy;

public interface IGeneralCallbackListener {
    void onReceive(Object data);
}
