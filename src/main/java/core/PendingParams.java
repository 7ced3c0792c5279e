package core;

import java.util.ArrayList;
import java.util.List;

import pro.userx.server.model.request.ClientParamsRequest;

/**
 * App events that came while no activity was current, kept until flush writes them to the
 * session.
 */
public class PendingParams {
    private static final List<ClientParamsRequest> pending = new ArrayList<>();

    public static synchronized void add(ClientParamsRequest request) {
        pending.add(request);
    }

    public static synchronized void flush() {
        for (ClientParamsRequest request : pending) {
            SessionStorage.addClientParams(request.getName(), request.getAttributes());
        }
        pending.clear();
    }
}
