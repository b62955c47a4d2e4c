package net.galderex.wot.blitz.crashreport;

import android.content.Context;

import io.sentry.IConnectionStatusProvider;

import java.io.IOException;

/**
 * The connection status provider that the SDK asks. It wraps the SDK's own Android provider, passed
 * in as the delegate, and answers each call through it.
 */
final class BlitzConnectionStatusProvider implements IConnectionStatusProvider {
    private final IConnectionStatusProvider delegate;

    BlitzConnectionStatusProvider(Context context, IConnectionStatusProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
        return delegate.getConnectionStatus();
    }

    @Override
    public String getConnectionType() {
        return delegate.getConnectionType();
    }

    @Override
    public boolean addConnectionStatusObserver(IConnectionStatusObserver observer) {
        return delegate.addConnectionStatusObserver(observer);
    }

    @Override
    public void removeConnectionStatusObserver(IConnectionStatusObserver observer) {
        delegate.removeConnectionStatusObserver(observer);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
