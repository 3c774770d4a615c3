package unnamed;

import vn.ixretor.vivoo.app.Ipc;

/** 7: a web message from the page goes to ipc.postMessage. */
public final class IndexedCallback {
    public final int index;
    public final Ipc ipc;

    public IndexedCallback(int index, Ipc ipc) {
        this.index = index;
        this.ipc = ipc;
    }

    public final void onMessage(String data) {
        ipc.postMessage(data);
    }
}
