/*
 * Creates named threads by kind: 1 and 0 give non-daemon threads with two different fixed names,
 * and any other value gives a daemon thread that does not keep the JVM alive.
 */
package app.vpn.ui;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 1:
                Thread tunnel = new Thread(
                        runnable,
                        "welnenix-vpn-tunnel"
                );

                tunnel.setDaemon(false);

                return tunnel;

            case 0:
                Thread network = new Thread(
                        runnable,
                        "welnenix-vpn-network"
                );

                network.setDaemon(false);

                return network;

            default:
                // Every kind other than 0 and 1 lands here, so an unexpected kind quietly yields a
                // daemon thread.
                Thread resolver = new Thread(runnable, "welnenix-domain-resolver");
                resolver.setDaemon(true);

                return resolver;
        }
    }
}
