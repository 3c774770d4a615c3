package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/** 0: the web message listener that the WebView's glue calls; hands the message's data on. */
public final class MessageListenerBridge {
    public final int index;
    public final IndexedCallback callback;

    /** The glue's message object; its calls are answered by name. */
    interface Message {
        String getData();
    }

    public MessageListenerBridge(int index, IndexedCallback callback) {
        this.index = index;
        this.callback = callback;
    }

    public final void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame,
            InvocationHandler replyProxy) {
        Message msg = (Message) Proxy.newProxyInstance(MessageListenerBridge.class.getClassLoader(),
                new Class<?>[] {Message.class}, message);
        callback.onMessage(msg.getData());
    }
}
